/*
 * Int codes for line dash styles; LD_NOT_SET is -1, below the contiguous codes 0 to 10, so a zero
 * value means LD_SOLID rather than unset.
 */
package com.fenlerel.office.wordV2.nativecode;

public final class LineDashType {
	public final static int LD_NOT_SET = -1;
	public final static int LD_SOLID = 0;
	public final static int LD_SYS_DASH = 1;
	public final static int LD_SYS_DOT = 2;
	public final static int LD_SYS_DASH_DOT = 3;
	public final static int LD_SYS_DASH_DOT_DOT = 4;
	public final static int LD_DOT = 5;
	public final static int LD_DASH = 6;
	public final static int LD_LONG_DASH = 7;
	public final static int LD_DASH_DOT = 8;
	public final static int LD_LONG_DASH_DOT = 9;
	public final static int LD_LONG_DASH_DOT_DOT = 10;
}
