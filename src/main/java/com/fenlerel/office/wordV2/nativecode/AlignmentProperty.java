/*
 * Int alignment codes whose values differ from declaration order: Centered is 1, Right 2.
 */
package com.fenlerel.office.wordV2.nativecode;

public final class AlignmentProperty {
	public final static int Left = 0;
	public final static int Justified = 3;
	public final static int Right = 2;
	public final static int Centered = 1;
	public final static int Distribute = 4;
}
