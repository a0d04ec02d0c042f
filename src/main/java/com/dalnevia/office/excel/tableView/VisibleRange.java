package com.dalnevia.office.excel.tableView;

/**
 * The cells a table view shows: its first and last row and column (zero based, inclusive).
 */
public class VisibleRange {

	public int firstRow;
	public int lastRow;
	public int firstColumn;
	public int lastColumn;

	public VisibleRange() {
	}

	public VisibleRange(int firstRow, int lastRow, int firstColumn, int lastColumn) {
		this.firstRow = firstRow;
		this.lastRow = lastRow;
		this.firstColumn = firstColumn;
		this.lastColumn = lastColumn;
	}
}
