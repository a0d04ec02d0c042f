package com.dalnevia.office.excel.tableView;

import java.util.ArrayList;

/** The headings of the active sheet's table columns, as the column headings can show them. */
public class ColumnHeaderCache {

	/** A table column's heading: the sheet column and its text. */
	public static final class Entry {
		public final int column;
		public final String text;

		public Entry(int column, String text) {
			this.column = column;
			this.text = text;
		}
	}

	public ArrayList<Entry> entries = new ArrayList<>();

	/** The heading of the table column at the column, or null. */
	public String getText(int column) {
		if (entries != null) {
			for (Entry entry : entries) {
				if (entry.column == column) {
					return entry.text;
				}
			}
		}
		return null;
	}
}
