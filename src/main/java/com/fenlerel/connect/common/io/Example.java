package com.fenlerel.connect.common.io;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Documents an example value of an API type; it has no effect at run time.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface Example {
    String[] value() default {};
}
