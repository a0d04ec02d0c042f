package com.dalnevia.office.excel.formattedText;

/**
 * A paragraph of formatted text: its alignment (the cell alignment codes: 1 left, 2 centre, 3
 * right, 5 justify, 7 distributed) and its indent in levels.
 */
public class ParagraphInfo {

	public int alignment = 1;
	public int indent;
}
