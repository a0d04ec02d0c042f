/*
 * Names a command parameter. The name is the request map key on the client and the lookup key on
 * the server.
 */
package com.fenlerel.connect.common.io;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Param {
	/**
	 * Must match on both sides; parameter order plays no part.
	 */
	String value();
}
