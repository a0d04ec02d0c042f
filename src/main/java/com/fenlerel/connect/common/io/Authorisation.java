/*
 * Runtime-visible method marker listing which kinds of caller may invoke a method. An empty array
 * is the default.
 */
package com.fenlerel.connect.common.io;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Authorisation {
	Type [] value() default {};
	
	enum Type {
		application,
		user,
		partner,
		partner_nu,
		partner_sign}
}
