/*
 * Runtime annotation for fields, methods and types, holding optional example strings and a dontUse
 * flag that defaults to false.
 */
package com.fenlerel.connect.common.push;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/* documents example push messages */
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface PushMessageDoc {
    String[] value() default {};
    boolean dontUse() default false;
}
