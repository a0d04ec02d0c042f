/*
 * Marks a command method that may be blocked. It names the builder class whose result is sent
 * instead of running the method.
 */
package com.fenlerel.connect.common.io;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Blockable {
	/**
	 * Instantiated through its public no-argument constructor and cached per CommandServer.
	 */
	Class<? extends ResultBuilder.AbstractResultBuilder> value();
}
