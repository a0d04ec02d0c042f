/*
 * Defines fifteen single-bit masks, bits 0 through 14, and one test method for each mask. A caller
 * ORs masks into one int, and each test ANDs its own mask back out of it. Bits above 14 and the
 * sign bit are never read, so they change no answer.
 */
package com.dalnevia.office.excel.ui;

/**
 * What a protected sheet locks, packed in one int the way the sheet's protection (SheetProtection) keeps it: a
 * set bit locks the action. The protect-sheet dialog builds the value, TableView.protectSheet reads it.
 */
public final class SheetProtectionOptions {

	/**
	 * Each mask is a distinct power of two, so OR-ing masks never merges two of them. FORMAT_CELLS
	 * | SORT = 4 | 2048 = 2052, and all fifteen together give 32767.
	 */
	public static final int OBJECTS = 1;
	public static final int SCENARIOS = 1 << 1;
	public static final int FORMAT_CELLS = 1 << 2;
	public static final int FORMAT_COLUMNS = 1 << 3;
	public static final int FORMAT_ROWS = 1 << 4;
	public static final int INSERT_COLUMNS = 1 << 5;
	public static final int INSERT_ROWS = 1 << 6;
	public static final int INSERT_HYPERLINKS = 1 << 7;
	public static final int DELETE_COLUMNS = 1 << 8;
	public static final int DELETE_ROWS = 1 << 9;
	public static final int SELECT_LOCKED_CELLS = 1 << 10;
	public static final int SORT = 1 << 11;
	public static final int AUTO_FILTER = 1 << 12;
	public static final int PIVOT_TABLES = 1 << 13;
	public static final int SELECT_UNLOCKED_CELLS = 1 << 14;

	/**
	 * All members are static; the private constructor keeps the class from being instantiated.
	 */
	private SheetProtectionOptions() {
	}

	/**
	 * Each test checks exactly one bit. A flags value of 0 makes every test false, and
	 * objects(2052) is false because bit 0 of 2052 is clear.
	 */
	public static boolean objects(int flags) {
		return (flags & OBJECTS) != 0;
	}

	public static boolean scenarios(int flags) {
		return (flags & SCENARIOS) != 0;
	}

	public static boolean formatCells(int flags) {
		return (flags & FORMAT_CELLS) != 0;
	}

	public static boolean formatColumns(int flags) {
		return (flags & FORMAT_COLUMNS) != 0;
	}

	public static boolean formatRows(int flags) {
		return (flags & FORMAT_ROWS) != 0;
	}

	public static boolean insertColumns(int flags) {
		return (flags & INSERT_COLUMNS) != 0;
	}

	public static boolean insertRows(int flags) {
		return (flags & INSERT_ROWS) != 0;
	}

	public static boolean insertHyperlinks(int flags) {
		return (flags & INSERT_HYPERLINKS) != 0;
	}

	public static boolean deleteColumns(int flags) {
		return (flags & DELETE_COLUMNS) != 0;
	}

	public static boolean deleteRows(int flags) {
		return (flags & DELETE_ROWS) != 0;
	}

	public static boolean selectLockedCells(int flags) {
		return (flags & SELECT_LOCKED_CELLS) != 0;
	}

	public static boolean sort(int flags) {
		return (flags & SORT) != 0;
	}

	public static boolean autoFilter(int flags) {
		return (flags & AUTO_FILTER) != 0;
	}

	public static boolean pivotTables(int flags) {
		return (flags & PIVOT_TABLES) != 0;
	}

	/**
	 * SELECT_UNLOCKED_CELLS, 16384, is the highest mask, so any flags value below 32768 covers
	 * every option.
	 */
	public static boolean selectUnlockedCells(int flags) {
		return (flags & SELECT_UNLOCKED_CELLS) != 0;
	}
}
