// Stand-in for the absent host framework (org.tornenex.gatk): declares the data sources a walker needs.
package org.tornenex.gatk.engine.walkers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Requires {
    String[] value() default {};
}
