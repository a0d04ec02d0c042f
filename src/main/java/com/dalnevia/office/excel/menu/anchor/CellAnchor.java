package com.dalnevia.office.excel.menu.anchor;

/** The context menu was opened on the cell at row, column. */
public class CellAnchor extends Anchor {

	public int row;
	public int column;
}
