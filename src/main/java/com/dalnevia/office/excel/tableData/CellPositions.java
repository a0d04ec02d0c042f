package com.dalnevia.office.excel.tableData;

/**
 * Places of cells of a sheet (row and column, zero based).
 */
public final class CellPositions {

	private CellPositions() {
	}

	/** The place of one cell. */
	public static final class Entry {

		public final int row;
		public final int column;

		public Entry(int row, int column) {
			this.row = row;
			this.column = column;
		}
	}
}
