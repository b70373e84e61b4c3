// Stand-in for the absent host framework (org.tornenex.gatk): marks a program for the documentation.
package org.tornenex.gatk.utils.help;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DocumentedGATKFeature {
    String groupName();
    boolean enable() default true;
}
