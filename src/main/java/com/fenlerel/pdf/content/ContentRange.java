/*
 * Plain holder of a start, an end and an index array, with no logic.
 */
package com.fenlerel.pdf.content;

public final class ContentRange
{

	public int		start;

	public int		end;

	public int[]	indices;
}
