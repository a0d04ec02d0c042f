/*
 * Sorts the rows of a range and writes the cells back in sorted order. init reads each row's cell
 * records in the range and its key cells, then sorts the row positions with a comparator over the
 * keys. It removes the range's cells and adds the records back at their new rows, moving formula
 * references by the same row distance. saveCellsRange runs before any cell moves, and saveResult
 * runs last, after workbook.l().
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.sort.SortHelper;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Sorts the rows of a range by the values of its key columns (numbers before text, text before
 * truth values, empty cells last; the heading row stays). The range's cells before and after the
 * sort are kept, so undo and redo put them back.
 */
public class Sort2Command extends SaveCellsRangeCommand {

	private final SortHelper.SortOptions options;

	public Sort2Command(SortHelper.SortOptions options, int column) {
		// Null options become defaults; when they have no keys and column is 0 or more, one key on
		// that column is added.
		this.options = options != null ? options : new SortHelper.SortOptions();
		if (this.options.keys.isEmpty() && column >= 0) {
			this.options.keys.add(new SortHelper.SortKey(column, false));
		}
	}

	@Override
	public int getCommandId() {
		return 58;
	}

	/** Sorts the range of the sheet. */
	public final void init(ExcelViewer viewer, HSSFWorkbook workbook, HSSFSheet sheet, org.apache.poi.hssf.b.CellRangeAddress range) {
		saveCellsRange(viewer, sheet, range);
		int first = range.a + (options.hasHeader ? 1 : 0);
		// The last row is range.c, capped at sheet.g.
		int last = Math.min(range.c, sheet.g);
		ArrayList<ArrayList<CellValueRecordInterface>> lines = new ArrayList<ArrayList<CellValueRecordInterface>>();
		ArrayList<HSSFCell[]> keys = new ArrayList<HSSFCell[]>();
		for (int r = first; r <= last; r++) {
			ArrayList<CellValueRecordInterface> line = new ArrayList<CellValueRecordInterface>();
			HSSFCell[] key = new HSSFCell[options.keys.size()];
			HSSFRow row = sheet.d(r);
			if (row != null) {
				// Columns run from the later of range.b and row.b(), up to range.d and staying
				// below row.c().
				for (int c = Math.max(range.b, row.b()); c <= range.d && c < row.c(); c++) {
					HSSFCell cell = row.b(c);
					if (cell != null) {
						line.add(cell.d.h());
					}
				}
				for (int k = 0; k < key.length; k++) {
					key[k] = row.b(options.keys.get(k).index);
				}
			}
			// A missing row still adds an empty line and all-null keys, and those keys sort as
			// empty.
			lines.add(line);
			keys.add(key);
		}
		final ArrayList<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < lines.size(); i++) {
			order.add(i);
		}
		final ArrayList<HSSFCell[]> sortKeys = keys;
		Collections.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer x, Integer y) {
				for (int k = 0; k < options.keys.size(); k++) {
					int result = compareCells(sortKeys.get(x)[k], sortKeys.get(y)[k]);
					if (result != 0) {
						// The result is flipped for a descending key only when both cells hold
						// values, so empty cells stay last. Values 3, empty and 1 at positions 0,
						// 1 and 2 sort as 2, 0, 1 ascending and 0, 2, 1 descending.
						return options.keys.get(k).descending && !isEmpty(sortKeys.get(x)[k]) && !isEmpty(sortKeys.get(y)[k]) ? -result : result;
					}
				}
				// When every key ties, the original order decides, so equal rows keep their order.
				return x - y;
			}
		});
		// Every cell of the range is removed before any is added back, so a row whose new line has
		// fewer cells keeps none of its old ones.
		for (int r = first; r <= last; r++) {
			HSSFRow row = sheet.d(r);
			if (row == null) {
				continue;
			}
			for (int c = Math.max(range.b, row.b()); c <= range.d && c < row.c(); c++) {
				HSSFCell cell = row.b(c);
				if (cell != null) {
					row.a(cell);
				}
			}
		}
		for (int i = 0; i < order.size(); i++) {
			int row = first + i;
			for (CellValueRecordInterface record : lines.get(order.get(i))) {
				// record.a takes the new row. The shift is the new position minus the old one: a
				// line from position 4 placed at position 1 moves by 1 - 4 = -3 rows.
				record.a(row);
				// a moved formula's relative references move with its row, as a fill moves them
				if (record instanceof FormulaRecordAggregate && org.apache.poi.hssf.record.formula.FormulaShifter.a(
						((FormulaRecordAggregate) record)._formulaRecord.field_8_parsed_expr, row - first - order.get(i), 0))
					((FormulaRecordAggregate) record)._formulaRecord._userInput = null;
				workbook.a(sheet.c(row).a(record));
			}
		}
		workbook.l();
		saveResult();
	}

	private static boolean isEmpty(HSSFCell cell) {
		return cell == null || cell.c == HSSFCell.BLANK;
	}

	/** Numbers, then text, then truth values, then errors; empty cells last whatever the order. */
	private int compareCells(HSSFCell a, HSSFCell b) {
		boolean emptyA = isEmpty(a);
		boolean emptyB = isEmpty(b);
		if (emptyA || emptyB) {
			// Two empty cells tie, and when only one is empty it sorts after the other.
			return emptyA == emptyB ? 0 : (emptyA ? 1 : -1);
		}
		int rankA = rank(a.o());
		int rankB = rank(b.o());
		if (rankA != rankB) {
			return rankA - rankB;
		}
		if (rankA == 0) {
			return Double.compare(a.h(), b.h());
		}
		if (rankA == 2) {
			return Boolean.compare(a.k(), b.k());
		}
		// Ranks 1 and 3 both compare as text, using j() when present and r() otherwise.
		String textA = a.j() != null ? a.j().toString() : a.r();
		String textB = b.j() != null ? b.j().toString() : b.r();
		return options.caseSensitive ? textA.compareTo(textB) : textA.compareToIgnoreCase(textB);
	}

	private static int rank(int type) {
		// NUMERIC gets rank 0, STRING 1, BOOLEAN 2 and any other type 3.
		return type == HSSFCell.NUMERIC ? 0 : type == HSSFCell.STRING ? 1 : type == HSSFCell.BOOLEAN ? 2 : 3;
	}
}
