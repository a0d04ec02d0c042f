package com.dalnevia.office.excel.tableView;

/**
 * The table's drawing metrics in pixels, read by TableView while it frames a moved block.
 */
public class TableRenderer {

	/** Height of the grid line drawn above each row. */
	public static final int ROW_GRID_LINE = 8;
	/** Width of the grid line drawn left of each column. */
	public static final int COLUMN_GRID_LINE = 5;

	public int getMetric(int id) {
		switch (id) {
		case ROW_GRID_LINE:
		case COLUMN_GRID_LINE:
			// GridPainter draws the grid lines as hairlines: one pixel at every zoom.
			return 1;
		default:
			return 0;
		}
	}
}
