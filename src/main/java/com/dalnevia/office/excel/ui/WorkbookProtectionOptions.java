package com.dalnevia.office.excel.ui;

/** What a protected workbook locks, packed in one int: a set bit locks it. */
public final class WorkbookProtectionOptions {

	public static final int STRUCTURE = 1;
	public static final int WINDOWS = 1 << 1;

	private WorkbookProtectionOptions() {
	}

	public static boolean lockStructure(int flags) {
		return (flags & STRUCTURE) != 0;
	}

	public static boolean lockWindows(int flags) {
		return (flags & WINDOWS) != 0;
	}
}
