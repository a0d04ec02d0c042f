package com.dalnevia.office.excel.sort;

import org.apache.poi.hssf.usermodel.SortState;
import org.apache.poi.hssf.usermodel.HSSFSheet;

import java.util.ArrayList;

/**
 * Sorting a range of a sheet: what the sort dialog asks (SortOptions) and the checks before it.
 */
public final class SortHelper {

	private SortHelper() {
	}

	/** Whether a merged region of the sheet overlaps the range (such a range is not sorted). */
	public static boolean hasMergedCells(HSSFSheet sheet, org.apache.poi.hssf.b.CellRangeAddressBase range) {
		for (int i = 0, n = sheet.k(); i < n; i++) {
			org.apache.poi.hssf.b.CellRangeAddress region = sheet.h(i);
			if (region.a <= range.c && range.a <= region.c && region.b <= range.d && range.b <= region.d) {
				return true;
			}
		}
		return false;
	}

	/** A key of the sort: the column (or row, sorting by columns) in the sheet, and the order. */
	public static final class SortKey {
		public int index;
		public boolean descending;

		public SortKey(int index, boolean descending) {
			this.index = index;
			this.descending = descending;
		}
	}

	/** How to sort: the keys in order, whether the range's first line is a heading, and so on. */
	public static final class SortOptions {
		public final ArrayList<SortKey> keys = new ArrayList<SortKey>();
		public boolean hasHeader;
		public boolean byColumns;
		public boolean caseSensitive;

		/** Takes the settings of a sort state kept in the file. */
		public void copyFrom(SortState state) {
			keys.clear();
			caseSensitive = state.a;
			byColumns = state.b;
			for (int i = 0; i < state.a(); i++) {
				SortState.SortCondition condition = state.a(i);
				if (condition.b != null) {
					keys.add(new SortKey(byColumns ? condition.b.a : condition.b.b, condition.a));
				}
			}
		}
	}
}
