package com.dalnevia.office.excel.tableView;

/** The cells a search or a replace goes through: its range and the cell it has reached. */
public class RangeModel {

	public int row;
	public int column;
	/** The range searched; a negative bottom or right: to the sheet's end. */
	public int rangeTop;
	public int rangeLeft;
	public int rangeBottom = -1;
	public int rangeRight = -1;
}
