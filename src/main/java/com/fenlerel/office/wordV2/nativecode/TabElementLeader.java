/*
 * Integer codes for tab leader styles, with NOT_SET (0) kept apart from NONE (1).
 */
package com.fenlerel.office.wordV2.nativecode;

public final class TabElementLeader {
	public final static int NOT_SET = 0; 
	public final static int NONE = 1; 
	public final static int DOT = 2; 
	public final static int HYPHEN = 3; 
	public final static int UNDERSCORE = 4; 
	public final static int HEAVY = 5; 
	public final static int MIDDLEDOT = 6; 
	/**
	 * Equals MIDDLEDOT, the highest style.
	 */
	public final static int LEADER_MAX = 6; 
}
