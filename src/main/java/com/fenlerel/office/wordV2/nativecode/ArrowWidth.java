/*
 * Int codes for arrow width, NARROW 0 through WIDE 2.
 */
package com.fenlerel.office.wordV2.nativecode;

public final class ArrowWidth {
	public final static int NARROW = 0;
	public final static int MEDIUM = 1;
	public final static int WIDE = 2;
}
