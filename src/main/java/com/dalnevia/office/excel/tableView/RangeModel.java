package com.dalnevia.office.excel.tableView;

/** The cells a search or a replace goes through: its range and the cell it has reached. */
public class RangeModel {

	public int row;
	public int column;
	/** The range searched; none (-1) until a selection sets it: the whole sheet is searched. */
	public int rangeTop = -1;
	public int rangeLeft = -1;
	public int rangeBottom = -1;
	public int rangeRight = -1;
}
