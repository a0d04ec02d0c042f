/*
 * Int codes for arrow head shapes, with NONE as 0 and five shapes numbered 1 to 5.
 */
package com.fenlerel.office.wordV2.nativecode;

public final class ArrowType {
	public final static int NONE = 0;
	public final static int BLOCK = 1;
	public final static int CLASSIC = 2;
	public final static int DIAMOND = 3;
	public final static int OVAL = 4;
	public final static int OPEN = 5;
}
