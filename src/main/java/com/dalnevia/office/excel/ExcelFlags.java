package com.dalnevia.office.excel;

/**
 * How the spreadsheet editor runs on this device and build. The defaults are a phone with the
 * whole editor.
 */
public final class ExcelFlags {

	private ExcelFlags() {
	}

	/** A tablet: the formula bar shows the cell's position and reads only (editing in the cell). */
	public static boolean isTablet;
	/** Only viewing: no editing at all. */
	public static boolean viewOnly;
	/** The editor starts in view mode. */
	public static boolean viewerMode;
	/** Features of the full editor are cut off. */
	public static boolean restricted;
	/** A limited build: no inserting of objects, no protection. */
	public static boolean limitedMode;
	/** Inserting objects (pictures, links) is offered. */
	public static boolean insertEnabled = true;
	/** Sheet and workbook protection are offered. */
	public static boolean protectionEnabled = true;
	/** The cell text (formula bar) mode is on. */
	public static boolean cellTextMode;
	/** Editing in the cell is forced (no formula bar editing). */
	public static boolean forceCellEditing;
	/** Editing was asked for and waits for the document to be editable. */
	public static boolean editAccessPending;
}
