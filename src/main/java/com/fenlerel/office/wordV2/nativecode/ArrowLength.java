/*
 * Int codes for arrow length, SHORT 0 through LONG 2.
 */
package com.fenlerel.office.wordV2.nativecode;

public final class ArrowLength {
	public final static int SHORT = 0;
	public final static int MEDIUM = 1;
	public final static int LONG = 2;
}
