package com.dalnevia.office.excel.tableView;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.tableData.CellTextLayout;
import com.dalnevia.office.excel.tableData.ExcelFontsManager;
import com.dalnevia.office.excel.commands.ExcelUndoCommand;
import com.dalnevia.office.excel.commands.FormatCellsCommand;
import com.dalnevia.office.excel.commands.InsertColumnsCommand;
import com.dalnevia.office.excel.commands.InsertRowsCommand;
import com.dalnevia.office.excel.commands.PasteCommand;
import com.dalnevia.office.excel.commands.SaveCellsRangeCommand;
import com.dalnevia.office.excel.formattedText.FormattedText;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.AutoFilter;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.StyleReader;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.SheetProtection;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Date;

/**
 * The cells a TableView shows: a sheet of a workbook, or nothing (a view without a workbook has
 * an empty table). The view reads sizes, cells and panes through it and edits the sheet through
 * it; each edit is recorded in the workbook's edit history, the steps of an edit between
 * beginUpdate and endUpdate making one step.
 */
public class TableSheet {

	/** The sheet, null for an empty table. */
	protected HSSFSheet sheet;
	protected HSSFWorkbook workbook;
	/** The viewer of the sheet, told of edits that change the view. */
	protected ExcelViewer viewer;
	/** The fonts the cells are drawn with. */
	private ExcelFontsManager fontsManager;

	public TableSheet() {
	}

	public TableSheet(ExcelViewer viewer, HSSFSheet sheet) {
		this.viewer = viewer;
		this.sheet = sheet;
		this.workbook = sheet != null ? sheet.m() : null;
	}

	public HSSFSheet getSheet() {
		return sheet;
	}

	public void setFontsManager(ExcelFontsManager fontsManager) {
		this.fontsManager = fontsManager;
	}

	/** The sheet's drawings (made when it has none yet); null for an empty table. */
	public DrawingManager getShapeManager() {
		if (sheet == null) {
			return null;
		}
		if (sheet.r() == null) {
			sheet.t();
		}
		return sheet.r();
	}

	public boolean isReady() {
		return sheet != null;
	}

	// --- the edit history ---

	public void beginUpdate() {
		if (workbook != null) {
			workbook.n_3.beginGroup();
		}
	}

	public void endUpdate() {
		if (workbook != null) {
			workbook.n_3.endGroup();
		}
	}

	/** Ends the step, taking back what it did. */
	public void cancelUpdate() {
		if (workbook != null) {
			workbook.n_3.cancelGroup();
		}
	}

	/** Records an edit that was done. */
	public void addCommand(ExcelUndoCommand command) {
		if (workbook != null) {
			workbook.a(command);
		}
	}

	/** Does the edit and records it. */
	public void execute(ExcelUndoCommand command) {
		command.redo();
		addCommand(command);
	}

	// --- cells ---

	public HSSFCell getCell(int row, int col) {
		return sheet != null ? sheet.d(row, col) : null;
	}

	public HSSFRow getRow(int row) {
		return sheet != null ? sheet.d(row) : null;
	}

	/** Whether the row has no value at the column. */
	public boolean isCellEmpty(HSSFRow row, int col) {
		if (row == null) {
			return true;
		}
		HSSFCell cell = row.b(col);
		return cell == null || cell.c == HSSFCell.BLANK || (cell.c == HSSFCell.STRING && cell.r().length() == 0);
	}

	/** How the cell looks, or null for an empty cell without a style of its own. */
	public CellDrawable getCellDrawable(HSSFRow row, int rowIndex, int col, UnitConverter converter, float charWidth) {
		if (sheet == null) {
			return null;
		}
		HSSFCell cell = row != null ? row.b(col) : null;
		HSSFCellStyle style = cell != null ? cell.m() : (row != null ? row.e() : null);
		if (style == null) {
			style = getColumnStyle(col);
		}
		if (cell == null && (style == null || style.s() == 0)) {
			return null;
		}
		CellDrawable drawable = isMultiLine(cell, style) ? new CellTextLayout(workbook, cell, style, converter)
				: new CellDrawable(workbook, cell, style, converter);
		drawable.setFontsManager(fontsManager);
		return drawable;
	}

	/** Whether the cell's text goes on several lines: wrapped text, justified or distributed. */
	private static boolean isMultiLine(HSSFCell cell, HSSFCellStyle style) {
		if (cell == null || style == null) {
			return false;
		}
		if (StyleReader.g(style)) {
			int type = cell.c == HSSFCell.FORMULA ? cell.o() : cell.c;
			return type == HSSFCell.STRING;
		}
		short align = StyleReader.f(style);
		return align == 5 || align == 7;
	}

	// --- sizes ---

	public int getLastRow() {
		return sheet != null ? Math.max(sheet.g, 0) : 0;
	}

	public int getRowCount() {
		return sheet != null ? sheet.g + 1 : 0;
	}

	public int getLastColumn() {
		return sheet != null ? Math.max(sheet.n() - 1, 0) : 0;
	}

	public int getColumnCount() {
		return sheet != null ? sheet.n() : 0;
	}

	/** The last column that has a cell or a column record of its own. */
	public int getMaxColumn() {
		int last = getLastColumn();
		if (sheet != null) {
			for (int i = 0, count = sheet.b.getColumnInfoCount(); i < count; i++) {
				last = Math.max(last, Math.min(sheet.b.getColumnInfo(i).field_2_last_col, 255));
			}
		}
		return last;
	}

	/** The used cells. */
	public VisibleRange getSheetBounds() {
		return new VisibleRange(0, getLastRow(), 0, getLastColumn());
	}

	/** The row's height in twips, 0 when it is hidden. */
	public int getRowHeightUnits(int row) {
		if (sheet == null) {
			return getDefaultRowUnits();
		}
		HSSFRow model = sheet.d(row);
		if (model == null) {
			return getDefaultRowUnits();
		}
		return model.j() ? 0 : model.d();
	}

	public int getDefaultRowUnits() {
		return sheet != null ? sheet.b.getDefaultRowHeight() : 300;
	}

	/** The column's width in 1/256 of a character, 0 when it is hidden. */
	public int getColumnWidthUnits(int col) {
		return sheet != null ? sheet.b.getColumnWidth(col, true) : getDefaultColUnits();
	}

	public int getDefaultColUnits() {
		return sheet != null ? sheet.b.getDefaultColWidthUnits() : 8 * 256;
	}

	/** The width of the columns before the column, in 1/256 of a character. */
	public int getSpanWidthUnits(int columns) {
		if (sheet == null) {
			return columns * getDefaultColUnits();
		}
		return sheet.b.getColumnsWidthSum(columns, true);
	}

	public boolean isRowHidden(int row) {
		HSSFRow model = getRow(row);
		return model != null && model.j();
	}

	public boolean isColumnHidden(int col) {
		return sheet != null && sheet.b.getColumnWidth(col, true) == 0;
	}

	public void setRowHeight(int row, int twips) {
		if (sheet != null) {
			sheet.c(row).a((short) twips);
			workbook.c(true);
		}
	}

	public void setColumnWidth(int col, int width) {
		if (sheet != null) {
			sheet.setColumnWidth(col, width);
			workbook.c(true);
		}
	}

	/** A row (rows) or column was resized by dragging its edge to the size (twips or 1/256). */
	public void commitResize(boolean rows, int index, int size) {
		if (rows) {
			setRowHeight(index, size);
		} else {
			setColumnWidth(index, size);
		}
	}

	/** Fits the widths of the columns (forColumn) or the heights of the rows first..last to the text. */
	public void autoFit(int first, int last, boolean forSelection, boolean forColumn) {
		if (sheet == null) {
			return;
		}
		HSSFDataFormatter formatter = new HSSFDataFormatter();
		for (int index = first; index <= last; index++) {
			if (forColumn) {
				int longest = 0;
				for (int r = Math.max(sheet.f, 0); r <= sheet.g; r++) {
					HSSFCell cell = sheet.d(r, index);
					if (cell != null) {
						longest = Math.max(longest, formatter.a(cell).length());
					}
				}
				if (longest > 0) {
					setColumnWidth(index, Math.min(255, longest + 1) * 256);
				}
			} else {
				int highest = 0;
				HSSFRow row = sheet.d(index);
				if (row != null) {
					for (int c = Math.max(row.b(), 0); c < row.c(); c++) {
						HSSFCell cell = row.b(c);
						if (cell != null) {
							highest = Math.max(highest, Math.round(cell.m().a(workbook).a() * 20 * 1.3f));
						}
					}
				}
				setRowHeight(index, highest > 0 ? highest : getDefaultRowUnits());
			}
		}
	}

	// --- panes, grid, protection ---

	public boolean isFrozen() {
		org.apache.poi.hssf.b.PaneInformation pane = sheet != null ? sheet.b.getPane() : null;
		return pane != null && pane.f && (pane.a > 0 || pane.b > 0);
	}

	/** The number of frozen rows. */
	public int getFrozenRows() {
		return isFrozen() ? sheet.b.getPane().b : 0;
	}

	/** The number of frozen columns. */
	public int getFrozenColumns() {
		return isFrozen() ? sheet.b.getPane().a : 0;
	}

	/** Freezes the rows above the row and the columns left of the column. */
	public void splitAt(int row, int col) {
		if (sheet != null) {
			sheet.a(row, col, row, col);
		}
	}

	public void splitAtRow(int row) {
		splitAt(row, 0);
	}

	public void splitAtColumn(int col) {
		splitAt(0, col);
	}

	public void removeSplit() {
		if (sheet != null) {
			sheet.a();
		}
	}

	public boolean isGridVisible() {
		return sheet == null || sheet.d();
	}

	public SheetProtection getProtection() {
		return sheet != null ? sheet.B() : null;
	}

	public AutoFilter getAutoFilter() {
		return sheet != null ? sheet.q() : null;
	}

	public AutoFilter getFilterManager() {
		return getAutoFilter();
	}

	public HSSFCellStyle getColumnStyle(int col) {
		return sheet != null ? sheet.b.getColumnStyle(workbook, (short) col) : null;
	}

	public boolean hasTable() {
		return sheet != null && sheet.x();
	}

	/** The sheet of the tables. */
	public HSSFSheet getTable() {
		return sheet;
	}

	/** The active cell that the sheet keeps. */
	public boolean hasActiveCell() {
		return sheet != null && sheet.l() != null;
	}

	public int getActiveRow() {
		org.apache.poi.hssf.b.CellRangeAddressBase active = sheet != null ? sheet.l() : null;
		return active != null ? active.a : 0;
	}

	public int getActiveColumn() {
		org.apache.poi.hssf.b.CellRangeAddressBase active = sheet != null ? sheet.l() : null;
		return active != null ? active.b : 0;
	}

	// --- caches of what is drawn (the sheet is read as it is) ---

	public void prepareDraw() {
	}

	public void refresh() {
	}

	public void refreshIfDirty() {
	}

	// --- edits of cells ---

	/** Saves the cells of the range before an edit, for the edit history. */
	private SaveCellsRangeCommand saveRange(int firstRow, int firstCol, int lastRow, int lastCol) {
		SaveCellsRangeCommand command = new SaveCellsRangeCommand();
		command.saveCellsRange(null, sheet, new org.apache.poi.hssf.b.CellRangeAddressBase(firstRow, lastRow, firstCol, lastCol));
		return command;
	}

	private void recordRange(SaveCellsRangeCommand command) {
		command.saveResult();
		addCommand(command);
		workbook.l();
	}

	/**
	 * Sets the cell from what was typed: "=..." a formula, a number (with a % sign or a date in
	 * the given format), TRUE/FALSE, else text; empty text empties the cell.
	 */
	public void setCellValue(int row, int col, String text, DateFormat dateFormat) {
		if (sheet == null) {
			return;
		}
		SaveCellsRangeCommand command = saveRange(row, col, row, col);
		HSSFCell cell = sheet.k(row, col);
		putValue(cell, text, dateFormat);
		workbook.a(cell);
		recordRange(command);
	}

	private void putValue(HSSFCell cell, String text, DateFormat dateFormat) {
		if (text == null || text.length() == 0) {
			cell.a((HSSFRichTextString) null);
			return;
		}
		if (text.length() > 1 && text.charAt(0) == '=') {
			cell.a(text.substring(1));
			return;
		}
		String trimmed = text.trim();
		try {
			if (trimmed.endsWith("%") && trimmed.length() > 1) {
				cell.a(parseNumber(trimmed.substring(0, trimmed.length() - 1).trim()) / 100.0);
				return;
			}
			cell.a(parseNumber(trimmed));
			return;
		} catch (NumberFormatException notNumber) {
			// not a number
		}
		if (dateFormat != null) {
			ParsePosition position = new ParsePosition(0);
			Date date = dateFormat.parse(trimmed, position);
			if (date != null && position.getIndex() == trimmed.length()) {
				cell.a(org.apache.poi.hssf.usermodel.HSSFDateUtil.getExcelDate(date));
				return;
			}
		}
		if ("TRUE".equalsIgnoreCase(trimmed) || "FALSE".equalsIgnoreCase(trimmed)) {
			cell.a(Boolean.parseBoolean(trimmed.toLowerCase()));
			return;
		}
		cell.a(new HSSFRichTextString(text));
	}

	/** Reads a plain decimal number: no type letter at the end, no words for infinity or not-a-number. */
	public static double parseNumber(String s) {
		char last = s.length() > 0 ? s.charAt(s.length() - 1) : ' ';
		if (!Character.isDigit(last) && last != '.') {
			throw new NumberFormatException(s);
		}
		return Double.parseDouble(s);
	}

	/** Puts text (lines of tab separated values) at the cell, one value a cell. */
	public void pasteText(FormattedText text, int row, int col, DateFormat dateFormat) {
		if (sheet == null) {
			return;
		}
		String[] lines = text.text.split("\r?\n", -1);
		int rows = lines.length;
		if (rows > 1 && lines[rows - 1].length() == 0) {
			rows--;
		}
		int cols = 1;
		for (int i = 0; i < rows; i++) {
			cols = Math.max(cols, lines[i].split("\t", -1).length);
		}
		SaveCellsRangeCommand command = saveRange(row, col, row + rows - 1, col + cols - 1);
		for (int i = 0; i < rows; i++) {
			String[] values = lines[i].split("\t", -1);
			for (int j = 0; j < values.length; j++) {
				HSSFCell cell = sheet.k(row + i, col + j);
				putValue(cell, values[j], dateFormat);
				workbook.a(cell);
			}
		}
		recordRange(command);
	}

	/** Gives the range the parts of the style that it flags (format, font, alignment, borders, fill), as one undo step. */
	public void applyStyle(HSSFCellStyle style, org.apache.poi.hssf.b.CellRangeAddress range, org.apache.poi.hssf.usermodel.FontEdit description) {
		if (sheet == null) {
			return;
		}
		FormatCellsCommand command = new FormatCellsCommand();
		command.applyStyle(viewer, style, sheet, range, description);
		addCommand(command);
	}

	/** As applyStyle; with applyAll every part of the style's look goes over, flagged or not. */
	public void applyStyleFlag(HSSFCellStyle style, boolean applyAll, org.apache.poi.hssf.b.CellRangeAddress range) {
		if (applyAll) {
			style.a(true);
			style.b(true);
			style.g(true);
			style.h(true);
			style.i(true);
		}
		applyStyle(style, range, null);
	}

	/** Puts the borders on the range (its inner borders too), as one undo step. */
	public void applyBorder(org.apache.poi.hssf.usermodel.BorderEdit border, org.apache.poi.hssf.b.CellRangeAddress range) {
		if (sheet == null) {
			return;
		}
		FormatCellsCommand command = new FormatCellsCommand();
		command.applyBorderedStyle(viewer, border, sheet, range);
		addCommand(command);
	}

	/** Empties the cells of the selection (values; the cells keep their formats). */
	public void clearCells(Selection selection) {
		if (sheet == null) {
			return;
		}
		SaveCellsRangeCommand command = saveRange(selection.top, selection.left, selection.bottom, selection.right);
		int lastRow = Math.min(selection.bottom, sheet.g);
		for (int r = Math.max(selection.top, 0); r <= lastRow; r++) {
			HSSFRow row = sheet.d(r);
			if (row == null) {
				continue;
			}
			for (int c = Math.max(selection.left, row.b()); c <= selection.right && c < row.c(); c++) {
				HSSFCell cell = row.b(c);
				if (cell != null) {
					cell.a((HSSFRichTextString) null);
					workbook.a(cell);
				}
			}
		}
		recordRange(command);
	}

	/** The text of the selection's cells as shown: tabs between columns, a line a row. */
	public FormattedText getFormattedText(Selection selection) {
		StringBuilder text = new StringBuilder();
		if (sheet != null) {
			HSSFDataFormatter formatter = new HSSFDataFormatter();
			int lastRow = Math.min(selection.bottom, Math.max(sheet.g, selection.top));
			int lastCol = Math.min(selection.right, Math.max(sheet.n() - 1, selection.left));
			for (int r = selection.top; r <= lastRow; r++) {
				for (int c = selection.left; c <= lastCol; c++) {
					HSSFCell cell = sheet.d(r, c);
					if (cell != null) {
						text.append(formatter.a(cell));
					}
					if (c < lastCol) {
						text.append('\t');
					}
				}
				text.append('\n');
			}
		}
		return new FormattedText(text.toString(), null);
	}

	/** Copies the selection's cells into the first sheet of the (clipboard) workbook. */
	public void copyToWorkbook(HSSFWorkbook target, Selection selection) {
		if (sheet == null) {
			return;
		}
		HSSFSheet copy = target.j() > 0 ? target.f(0) : target.b("Sheet1");
		int lastRow = Math.min(selection.bottom, sheet.g);
		for (int r = Math.max(selection.top, 0); r <= lastRow; r++) {
			HSSFRow row = sheet.d(r);
			if (row == null) {
				continue;
			}
			for (int c = Math.max(selection.left, row.b()); c <= selection.right && c < row.c(); c++) {
				HSSFCell cell = row.b(c);
				if (cell != null) {
					CellValueRecordInterface record = cell.d.h();
					HSSFCell pasted = copy.c(r).a(record);
					pasted.a(target.a(cell.m()));
				}
			}
		}
		copy.a(new org.apache.poi.hssf.b.CellRangeAddressBase(selection.top, selection.bottom, selection.left, selection.right));
	}

	// --- structure ---

	public void insertRows(int row, int count) {
		if (sheet == null) {
			return;
		}
		InsertRowsCommand command = new InsertRowsCommand();
		command.insertRows(viewer, sheet, row, count);
		addCommand(command);
	}

	public void insertColumns(int col, int count) {
		if (sheet == null) {
			return;
		}
		InsertColumnsCommand command = new InsertColumnsCommand();
		command.insertColumns(viewer, sheet, col, count);
		addCommand(command);
	}

	public void deleteRows(Selection selection) {
		if (sheet == null) {
			return;
		}
		// the cells come back on undo: the rows are put back (last step first), then their cells
		addCommand(saveRange(selection.top, 0, selection.bottom, Selection.MAX_COLUMN));
		InsertRowsCommand command = new InsertRowsCommand();
		command.insertRows(viewer, sheet, selection.bottom + 1, -(selection.bottom - selection.top + 1));
		addCommand(command);
	}

	public void deleteColumns(Selection selection) {
		if (sheet == null) {
			return;
		}
		addCommand(saveRange(0, selection.left, Math.max(sheet.g, 0), selection.right));
		InsertColumnsCommand command = new InsertColumnsCommand();
		command.insertColumns(viewer, sheet, selection.right + 1, -(selection.right - selection.left + 1));
		addCommand(command);
	}

	/** Inserts empty cells at the selection, the cells there moving right (shiftRight) or down. */
	public void insertCells(Selection selection, boolean shiftRight) {
		if (sheet == null) {
			return;
		}
		int height = selection.bottom - selection.top + 1;
		int width = selection.right - selection.left + 1;
		if (shiftRight) {
			moveCells(selection.top, selection.bottom, selection.left, Selection.MAX_COLUMN, 0, width);
		} else {
			moveCells(selection.top, Math.max(sheet.g, selection.top), selection.left, selection.right, height, 0);
		}
	}

	/** Deletes the selection's cells, the cells after them moving left (shiftLeft) or up. */
	public void deleteCells(Selection selection, boolean shiftLeft) {
		if (sheet == null) {
			return;
		}
		int height = selection.bottom - selection.top + 1;
		int width = selection.right - selection.left + 1;
		if (shiftLeft) {
			moveCells(selection.top, selection.bottom, selection.left, Selection.MAX_COLUMN, 0, -width);
		} else {
			moveCells(selection.top, Math.max(sheet.g, selection.bottom), selection.left, selection.right, -height, 0);
		}
	}

	/**
	 * Moves the cells of the block by the rows and columns: a gap opens at the block's start
	 * (moving on), or the block's start is overwritten (moving back), as one recorded edit.
	 */
	private void moveCells(int firstRow, int lastRow, int firstCol, int lastCol, int rows, int cols) {
		int endRow = Math.min(Selection.MAX_ROW, lastRow + Math.max(rows, 0));
		int endCol = Math.min(Selection.MAX_COLUMN, lastCol + Math.max(cols, 0));
		SaveCellsRangeCommand command = saveRange(firstRow, firstCol, endRow, endCol);
		java.util.ArrayList<CellValueRecordInterface> moved = new java.util.ArrayList<CellValueRecordInterface>();
		for (int r = firstRow; r <= Math.min(lastRow, sheet.g); r++) {
			HSSFRow row = sheet.d(r);
			if (row == null) {
				continue;
			}
			for (int c = Math.max(firstCol, row.b()); c <= lastCol && c < row.c(); c++) {
				HSSFCell cell = row.b(c);
				if (cell == null) {
					continue;
				}
				row.a(cell);
				boolean gone = rows < 0 ? r + rows < firstRow : cols < 0 && c + cols < firstCol;
				int toRow = r + rows;
				int toCol = c + cols;
				if (!gone && toRow <= Selection.MAX_ROW && toCol <= Selection.MAX_COLUMN) {
					CellValueRecordInterface record = cell.d.h();
					record.a(toRow);
					record.b((short) toCol);
					moved.add(record);
				}
			}
		}
		for (CellValueRecordInterface record : moved) {
			workbook.a(sheet.c(record.e()).a(record));
		}
		recordRange(command);
	}

	/** Replaces the text find by the replacement in the selection's text cells. */
	public void setRangeValues(String find, String replacement, Selection selection) {
		if (sheet == null || find == null || find.length() == 0) {
			return;
		}
		SaveCellsRangeCommand command = saveRange(selection.top, selection.left, selection.bottom, selection.right);
		for (int r = selection.top; r <= Math.min(selection.bottom, sheet.g); r++) {
			for (int c = selection.left; c <= selection.right; c++) {
				HSSFCell cell = sheet.d(r, c);
				if (cell != null && cell.c == HSSFCell.STRING && cell.r().contains(find)) {
					cell.b(new HSSFRichTextString(cell.r().replace(find, replacement != null ? replacement : "")));
					workbook.a(cell);
				}
			}
		}
		recordRange(command);
	}

	/** Inserts the name into the active cell's text in place of its characters start..end. */
	public void insertNamedItem(String name, int start, int end, String text) {
		if (sheet == null) {
			return;
		}
		String value = text != null ? text : "";
		start = Math.max(0, Math.min(start, value.length()));
		end = Math.max(start, Math.min(end, value.length()));
		setCellValue(getActiveRow(), getActiveColumn(), value.substring(0, start) + name + value.substring(end), null);
	}

	/** Removes the characters start..end of the active cell's text. */
	public void deleteNamedItem(int start, int end) {
		HSSFCell cell = getCell(getActiveRow(), getActiveColumn());
		if (cell == null) {
			return;
		}
		String value = cell.c == HSSFCell.FORMULA ? "=" + cell.g() : cell.r();
		start = Math.max(0, Math.min(start, value.length()));
		end = Math.max(start, Math.min(end, value.length()));
		setCellValue(getActiveRow(), getActiveColumn(), value.substring(0, start) + value.substring(end), null);
	}

	/** Pastes the first sheet of the (clipboard) workbook at the cell. */
	public void pasteWorkbook(Selection selection, HSSFWorkbook source, int row, int col, HSSFSheet target) {
		PasteCommand command = new PasteCommand();
		command.paste(viewer, source, target, row, col, selection.bottom - selection.top + 1, selection.right - selection.left + 1);
		addCommand(command);
	}
}
