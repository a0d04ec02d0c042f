/*
 * Binds an interface method to the command name clients send in the "command" parameter.
 */
package com.fenlerel.connect.common.io;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {
	/**
	 * Compared with String.equals against the request value, so case must match exactly.
	 */
	String value();
}
