/*
 * Int codes for horizontal placement; Absolute is 3, after Left, Center and Right.
 */
package com.fenlerel.office.wordV2.nativecode;

public final class GraphicHorizontalAlignment {
	public final static int Left = 0;
	public final static int Center = 1;
	public final static int Right = 2;
	public final static int Absolute = 3;
}
