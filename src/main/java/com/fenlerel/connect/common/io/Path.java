/*
 * Placed on an interface, it gives the path value under which CommandServer registers each
 * executor implementing it.
 */
package com.fenlerel.connect.common.io;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Path {
	/**
	 * Also read by CommandClient from the declaring interface to fill the "path" parameter.
	 */
	String value();
}
