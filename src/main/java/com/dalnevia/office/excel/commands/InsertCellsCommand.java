package com.dalnevia.office.excel.commands;

import android.widget.Toast;

import com.dalnevia.office.R;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableSheet;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.Table;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * The checks made before cells are inserted or deleted with a shift: the block of cells that moves
 * (right of the selection's rows when the shift goes sideways, below its columns otherwise) must not
 * cut through a table or a merged region, which would come apart.
 */
public final class InsertCellsCommand {

	private InsertCellsCommand() {
	}

	/** Whether the shift cuts a table (the user is told). */
	public static boolean hasTableConflict(Selection selection, boolean sideways, HSSFWorkbook workbook, TableSheet sheetModel,
			ExcelViewer viewer) {
		HSSFSheet sheet = sheetModel == null ? null : sheetModel.getSheet();
		if (sheet == null || selection == null)
			return false;
		int[] block = movedBlock(sheet, selection, sideways);
		for (Table table : sheet.tables()) {
			org.apache.poi.hssf.b.CellRangeAddress range = table.a;
			if (cuts(block, range.a, range.c, range.b, range.d)) {
				tell(viewer, R.string.excel_table_shift_error);
				return true;
			}
		}
		return false;
	}

	/** Whether the shift cuts a merged region (the user is told). */
	public static boolean hasMergeConflict(Selection selection, boolean sideways, HSSFWorkbook workbook, TableSheet sheetModel,
			ExcelViewer viewer) {
		HSSFSheet sheet = sheetModel == null ? null : sheetModel.getSheet();
		if (sheet == null || selection == null)
			return false;
		int[] block = movedBlock(sheet, selection, sideways);
		for (int k = 0; k < sheet.k(); k++) {
			org.apache.poi.hssf.b.CellRangeAddress range = sheet.h(k);
			if (cuts(block, range.a, range.c, range.b, range.d)) {
				tell(viewer, R.string.excel_merge_shift_error);
				return true;
			}
		}
		return false;
	}

	/** The moving block {top, bottom, left, right}. */
	private static int[] movedBlock(HSSFSheet sheet, Selection selection, boolean sideways) {
		if (sideways)
			return new int[] {selection.top, selection.bottom, selection.left, Selection.MAX_COLUMN};
		return new int[] {selection.top, Math.max(sheet.g, selection.bottom), selection.left, selection.right};
	}

	/** Whether the range overlaps the block without lying wholly inside it. */
	private static boolean cuts(int[] block, int top, int bottom, int left, int right) {
		boolean overlaps = top <= block[1] && block[0] <= bottom && left <= block[3] && block[2] <= right;
		boolean inside = top >= block[0] && bottom <= block[1] && left >= block[2] && right <= block[3];
		return overlaps && !inside;
	}

	private static void tell(ExcelViewer viewer, int message) {
		if (viewer != null && viewer.getActivity() != null)
			Toast.makeText(viewer.getActivity(), message, Toast.LENGTH_LONG).show();
	}
}
