package com.dalnevia.office.excel.tableView;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;

/**
 * A selected range of a sheet (rows top..bottom, columns left..right, zero based and inclusive)
 * with its active cell (selRow, selCol). Whole columns (all rows) and whole rows (all columns)
 * are flagged: a range set with a negative row or column stands for them.
 */
public class Selection {

	/** The last row and column of a sheet. */
	public static final int MAX_ROW = 65535;
	public static final int MAX_COLUMN = 255;

	public int top;
	public int left;
	public int bottom;
	public int right;
	public int selRow;
	public int selCol;
	/** Whole columns are selected (the rows run over the sheet). */
	public boolean bColSelected;
	/** Whole rows are selected (the columns run over the sheet). */
	public boolean bRowSelected;
	/** The sheet of the range, -1 for the active one. */
	public int _sheetIndex = -1;
	/** The sheet's name for texts of the range, null for none. */
	private String sheetName;

	public Selection() {
	}

	/** Reads references as "B2", "$A$1:C5", "Sheet1!A:A", "3:4". */
	public static final class Parser {

		private Parser() {
		}

		/** The range of the reference (its sheet's index when it names one), or null. */
		public static Selection parse(String reference, HSSFWorkbook workbook) {
			org.apache.poi.hssf.b.CellRangeAddressBase range = org.apache.poi.hssf.b.CellRangeAddress.a(reference, workbook);
			if (range == null) {
				return null;
			}
			Selection selection = new Selection();
			selection.setRange(range.a, range.b, range.c, range.d, range.a, range.b);
			selection.bColSelected = range.isFullColumnRange();
			selection.bRowSelected = range.isFullRowRange();
			selection._sheetIndex = range.e;
			if (range.e >= 0 && workbook != null) {
				selection.sheetName = workbook.c(range.e);
			}
			return selection;
		}

		/** The range of the text's part from start to end. */
		public static Selection parse(String text, int start, int end, HSSFWorkbook workbook) {
			return parse(text.substring(start, end), workbook);
		}
	}

	/**
	 * Sets the range and its active cell; a negative top or bottom selects whole columns, a
	 * negative left or right whole rows.
	 */
	public void setRange(int top, int left, int bottom, int right, int selRow, int selCol) {
		bColSelected = top < 0 || bottom < 0;
		bRowSelected = left < 0 || right < 0;
		this.top = bColSelected ? 0 : Math.min(top, bottom);
		this.bottom = bColSelected ? MAX_ROW : Math.max(top, bottom);
		this.left = bRowSelected ? 0 : Math.min(left, right);
		this.right = bRowSelected ? MAX_COLUMN : Math.max(left, right);
		this.selRow = selRow < 0 ? this.top : selRow;
		this.selCol = selCol < 0 ? this.left : selCol;
		if (this.top == 0 && this.bottom >= MAX_ROW) {
			bColSelected = true;
		}
		if (this.left == 0 && this.right >= MAX_COLUMN) {
			bRowSelected = true;
		}
	}

	/** Selects the one cell. */
	public void setCell(int row, int col) {
		setRange(row, col, row, col, row, col);
	}

	public void setSheet(int sheetIndex, String name) {
		_sheetIndex = sheetIndex;
		sheetName = name;
	}

	public Selection copy() {
		Selection copy = new Selection();
		copy.copyFrom(this);
		return copy;
	}

	public void copyFrom(Selection other) {
		top = other.top;
		left = other.left;
		bottom = other.bottom;
		right = other.right;
		selRow = other.selRow;
		selCol = other.selCol;
		bColSelected = other.bColSelected;
		bRowSelected = other.bRowSelected;
		_sheetIndex = other._sheetIndex;
		sheetName = other.sheetName;
	}

	public boolean isSingleCell() {
		return top == bottom && left == right;
	}

	public boolean isEntireColumns() {
		return bColSelected;
	}

	public boolean isEntireRows() {
		return bRowSelected;
	}

	public boolean isWholeSheet() {
		return bColSelected && bRowSelected;
	}

	public boolean isInvalid() {
		return top < 0 || left < 0 || bottom < top || right < left;
	}

	public boolean containsRow(int row) {
		return top <= row && row <= bottom;
	}

	public boolean containsColumn(int col) {
		return left <= col && col <= right;
	}

	/** Whether the sheet has a cell with a value at the place. */
	public static boolean hasContent(HSSFSheet sheet, int row, int col) {
		if (sheet == null) {
			return false;
		}
		HSSFCell cell = sheet.d(row, col);
		return cell != null && cell.c != HSSFCell.BLANK;
	}

	/** Whether a merged region of the sheet is partly inside the range. */
	public boolean touchesMergedCells(HSSFSheet sheet) {
		for (int i = 0, n = sheet.k(); i < n; i++) {
			org.apache.poi.hssf.b.CellRangeAddress region = sheet.h(i);
			boolean overlaps = region.a <= bottom && top <= region.c && region.b <= right && left <= region.d;
			boolean inside = top <= region.a && region.c <= bottom && left <= region.b && region.d <= right;
			if (overlaps && !inside) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Grows the range until no merged region of the sheet lies partly outside it; with
	 * activeOnly the range shrinks to the active cell's merged region first.
	 */
	public void expandToMergedCells(HSSFSheet sheet, boolean activeOnly) {
		if (activeOnly) {
			org.apache.poi.hssf.b.CellRangeAddress region = sheet.j(selRow, selCol);
			if (region != null) {
				top = region.a;
				left = region.b;
				bottom = region.c;
				right = region.d;
			} else {
				top = bottom = selRow;
				left = right = selCol;
			}
		}
		boolean grown = true;
		while (grown) {
			grown = false;
			for (int i = 0, n = sheet.k(); i < n; i++) {
				org.apache.poi.hssf.b.CellRangeAddress region = sheet.h(i);
				if (region.a <= bottom && top <= region.c && region.b <= right && left <= region.d) {
					if (region.a < top || region.c > bottom || region.b < left || region.d > right) {
						top = Math.min(top, region.a);
						bottom = Math.max(bottom, region.c);
						left = Math.min(left, region.b);
						right = Math.max(right, region.d);
						grown = true;
					}
				}
			}
		}
	}

	/** Keeps whole rows and columns to the sheet's used part (trim) and merges whole. */
	public void fitToSheet(HSSFSheet sheet, boolean trim) {
		if (trim) {
			if (bColSelected) {
				bottom = Math.max(top, Math.min(bottom, sheet.g));
			}
			if (bRowSelected) {
				right = Math.max(left, Math.min(right, sheet.n() - 1));
			}
		}
		expandToMergedCells(sheet, false);
	}

	/** The range as a reference: "B2", "A1:C3", "$A:$A", "Sheet1!$A$1:$B$2". */
	public String toRangeString(boolean absolute, boolean withSheet) {
		String dollar = absolute ? "$" : "";
		StringBuilder text = new StringBuilder();
		if (withSheet && sheetName != null) {
			if (sheetName.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
				text.append(sheetName);
			} else {
				text.append('\'').append(sheetName.replace("'", "''")).append('\'');
			}
			text.append('!');
		}
		String first;
		String last;
		if (bColSelected && !bRowSelected) {
			first = dollar + org.apache.poi.hssf.b.CellRangeAddressBase.columnName(left);
			last = dollar + org.apache.poi.hssf.b.CellRangeAddressBase.columnName(right);
		} else if (bRowSelected && !bColSelected) {
			first = dollar + (top + 1);
			last = dollar + (bottom + 1);
		} else {
			first = dollar + org.apache.poi.hssf.b.CellRangeAddressBase.columnName(left) + dollar + (top + 1);
			last = dollar + org.apache.poi.hssf.b.CellRangeAddressBase.columnName(right) + dollar + (bottom + 1);
			if (isSingleCell()) {
				return text.append(first).toString();
			}
		}
		return text.append(first).append(':').append(last).toString();
	}

	@Override
	public String toString() {
		return toRangeString(false, false);
	}
}
