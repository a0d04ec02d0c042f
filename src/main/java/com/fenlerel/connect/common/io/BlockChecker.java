/*
 * A hook that CommandServer consults before running a method annotated @Blockable.
 */
package com.fenlerel.connect.common.io;

public interface BlockChecker {
	
	/**
	 * CommandServer passes Method.toString(), the full signature, rather than the request's
	 * command name.
	 */
	boolean isBlocked(String commandName);
}
