/*
 * Runtime-visible documentation attached to methods, parameters or fields. It holds free-text
 * lines and a flag marking the element as unused.
 */
package com.fenlerel.connect.common.io;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD,ElementType.PARAMETER,ElementType.FIELD})
public @interface Description {
	String [] value() default {};
	boolean unused() default false;
}
