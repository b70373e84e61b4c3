// Stand-in for the absent host framework (org.tornenex.gatk): a marker annotation.
package org.tornenex.gatk.utils.commandline;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface ArgumentCollection {
}
