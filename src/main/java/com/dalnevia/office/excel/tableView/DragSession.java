package com.dalnevia.office.excel.tableView;

/**
 * A drag of cells started from this table: the sheet it left and the last drag event's action, so
 * that a drop back onto the same sheet moves the range and a drop onto another sheet copies it.
 */
public class DragSession {

	public final float scale;
	public String sourceSheetName;
	public int action;

	public DragSession(float scale) {
		this.scale = scale;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public boolean isSameSheet(String sheetName) {
		return sourceSheetName != null && sourceSheetName.equals(sheetName);
	}
}
