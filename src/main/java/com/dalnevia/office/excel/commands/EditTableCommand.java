/*
 * Edits an existing spreadsheet table's name, style, cell range, header and totals flags and row
 * and column stripes as an undoable command. init or readState stores the new settings, copies the
 * table's current settings into the Old fields through loadOldValues, then calls redo at once.
 * redo and undo both go through applyTable, which finds the table by its name before the change,
 * writes the settings, writes or clears header cells, and calls fillRowCells when the bottom row
 * moves. Only the new settings are persisted; the old ones are re-read from the workbook when
 * state is read back.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.styles.TableStyles;
import com.dalnevia.office.excel.tableView.TableView;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import com.dalnevia.office.exceptions.ErrorReporter;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.Table;
import org.apache.poi.hssf.usermodel.WorkbookTables;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.SheetProtection;
import org.apache.poi.hssf.usermodel.HSSFCell;

public class EditTableCommand extends ExcelUndoCommand {

	/**
	 * Weak, so the command does not keep the viewer reachable; once it is gone, applyTable skips
	 * the refresh step.
	 */
	private WeakReference<ExcelViewer>	_excelViewerRef = null;
	private HSSFWorkbook							_workbook = null;
	private int								_sheetIndex = -1;
	private int								_commandID = 0;

	private String							_name = null;
	private String							_styleName = null;
	private org.apache.poi.hssf.b.CellRangeAddress _cellRange = null;
	private boolean							_hasHeaders = false;
	private boolean							_hasTotals = false;
	private boolean							_stripeRows = false;
	private boolean							_stripeCols = false;

	/**
	 * Pre-edit settings used by undo; only _nameOld comes from the caller, and the rest come from
	 * loadOldValues.
	 */
	private String							_nameOld = null;
	private String							_styleNameOld = null;
	private org.apache.poi.hssf.b.CellRangeAddress _cellRangeOld = null;
	private boolean							_hasHeadersOld = false;
	private boolean							_hasTotalsOld = false;
	private boolean							_stripeRowsOld = false;
	private boolean							_stripeColsOld = false;


	private ExcelViewer getExcelViewer() {
		if (_excelViewerRef == null) {
			return null;
		} else {
			return _excelViewerRef.get();
		}
	}

	/**
	 * Copies the style name, range and four flags of the table named _nameOld. Must run before
	 * redo changes that table. Throwables are swallowed, so a failure partway leaves the later Old
	 * fields as they were.
	 */
	private void loadOldValues() {
		if (_workbook == null) {
			return;
		}
		try {
			WorkbookTables tables = _workbook.G;
			if (tables == null) {
				return;
			}
			Table tmOld = tables.a(_nameOld);
			if (tmOld == null) {
				return;
			}
			_styleNameOld = tmOld.d.name;
			_cellRangeOld = tmOld.a;
			_hasHeadersOld = tmOld.f_3;
			_hasTotalsOld = tmOld.g_3;
			_stripeRowsOld = tmOld.j_3;
			_stripeColsOld = tmOld.k;
		} catch (Throwable t) {
		}
	}

	/**
	 * Acts only when the top row stays put and the bottom row moves; any other change does
	 * nothing.
	 */
	private void fillRowCells(HSSFSheet sheet, Table tm, int oldTopRow, int oldBottomRow, int newTopRow, int newBottomRow) {
		if (_cellRange == null)
			return;

		if (_cellRangeOld == null)
			return;

		int column = _cellRange.a;
		int headerOffset = 0;
		if (oldTopRow == newTopRow && oldBottomRow < newBottomRow) {

			HSSFRow pRow = sheet.d(column);
			if (pRow == null)
				pRow = sheet.c(column);

			// With top 2, old bottom 4 and new bottom 6, r takes 5 and 6, and dataIndex takes 3
			// and 4.
			for (int r = oldBottomRow + 1; r <= newBottomRow; r++) {
				headerOffset++;

				HSSFCell c = null;
				if (pRow != null) {
					c = pRow.b(r);
				}

				String cellValue = null;
				String strValue = null;
				int dataIndex = r - newTopRow;
				if (c == null) {
					// With no existing cell, tm.b gets null, and a cell is created only when pRow
					// exists.
					strValue = tm.b(dataIndex, (String) null);
					if (pRow != null) {
						c = pRow.a(r, 1);
						c.b(new HSSFRichTextString(strValue));
						_workbook.a(c);
					}

				} else {
					cellValue = Table.a(c);
					strValue = tm.b(dataIndex, cellValue);
					if (c.c != 1) {
						c.a(3);
						c.a(1);
						c.b(new HSSFRichTextString(strValue));
						_workbook.a(c);
					} else if (strValue != cellValue) {
						c.b(new HSSFRichTextString(strValue));
						_workbook.a(c);
					}
				}
				tm.a(dataIndex, strValue);
			}

		} else if (oldTopRow == newTopRow && oldBottomRow > newBottomRow) {
			// Shrinking to bottom row 3 keeps the entries of tm.e for the top row through row 3
			// and clears rows 4 through the old bottom row.
			int limit = newBottomRow - newTopRow + 1;
			// When the new bottom is above the new top, tm.e is left as it is, but the cells are
			// still cleared.
			if (limit > 0) {
				Table.TableColumn[] keptItems = new Table.TableColumn[limit];
				for (int t = 0; t < limit; t++) {
					keptItems[t] = tm.e.a(t);
				}
				tm.e.a(keptItems);
				tm.b();
			}
			clearCells(sheet, column, newBottomRow + 1, oldBottomRow);
		}
	}

	/**
	 * Missing cells are skipped, and rowFrom above rowTo clears nothing.
	 */
	private static void clearCells(HSSFSheet sheet, int column, int rowFrom, int rowTo) {
		if (sheet == null)
			return;

		HSSFRow row = sheet.d(column);

		if (row == null)
			return;

		for (int r = rowFrom; r <= rowTo; r++) {
			HSSFCell c = row.b(r);
			if (c != null) {
				c.a((HSSFRichTextString) null);
				sheet.m().a(c);
			}
		}
	}

	/**
	 * redo passes the old name with the new settings; undo passes _name with the Old settings. A
	 * missing workbook, sheet, name, range, table, table range or style set, or a protected sheet,
	 * ends the call with no change.
	 */
	private void applyTable(String oldName, String name, String styleName, org.apache.poi.hssf.b.CellRangeAddress cellRange, boolean hasHeaders, boolean hasTotals, boolean stripeRows, boolean stripeCols) {
		if (_workbook == null)
			return;

		if (_sheetIndex < 0)
			return;

		if (name == null)
			return;

		if (cellRange == null)
			return;

		HSSFSheet sheet = _workbook.f(_sheetIndex);
		if (sheet == null)
			return;

		WorkbookTables tables = _workbook.G;
		if (tables == null)
			return;

		Table table = tables.a(oldName);
		if (table == null)
			return;

		org.apache.poi.hssf.b.CellRangeAddressBase oldRange = table.a;
		if (oldRange == null)
			return;

		TableStyles tableStyles = _workbook.H;
		if (tableStyles == null)
			return;

		// Skip when the sheet is protected
		boolean protectedSheet = false;
		if (sheet != null) {
			SheetProtection protection = sheet.B();
			if (protection != null && !protection.a)
				protectedSheet = true;
		}
		if (protectedSheet)
			return;

		int newTopRow = cellRange.b;
		int newLeftColumn = cellRange.a;
		int newBottomRow = cellRange.d;
		int newRightColumn = cellRange.c;
		int newColHeaderRow = oldRange.a;

		// Reference test that holds on redo, which passes _nameOld itself. Toggling totals moves
		// the right column by one: old totals on and new off turns 7 into 6, and the reverse turns
		// 7 into 8.
		if (oldName == _nameOld) {
			if (_hasTotalsOld) {
				if (!_hasTotals) {
					newRightColumn--;
				}
			} else {
				if (_hasTotals) {
					newRightColumn++;
				}
			}
		}

		table.a(tableStyles.get(styleName));
		table.b = name;
		table.c = name;
		table.a(newTopRow, newLeftColumn, newBottomRow, newRightColumn);
		table.f_3 = hasHeaders;
		table.g_3 = hasTotals;
		table.j_3 = stripeRows;
		table.k = stripeCols;
		table.a(sheet);

		// The stored header flags choose the case and hasHeaders gives the direction. Adding
		// headers: redo writes column names (third branch) and undo clears them (first). Removing
		// headers: redo clears them (second) and undo writes them back (third). Equal stored flags
		// touch nothing.
		if (!_hasHeadersOld && _hasHeaders && !hasHeaders) {
			clearCells(sheet, newColHeaderRow, newTopRow, newBottomRow);

		} else if (_hasHeadersOld && !_hasHeaders && !hasHeaders) {
			clearCells(sheet, newLeftColumn - 1, newTopRow, newBottomRow);

		} else if ((!_hasHeadersOld && _hasHeaders && hasHeaders) || (_hasHeadersOld && !_hasHeaders && hasHeaders)) {

			if (sheet != null && table != null) {
				HSSFRow pRow = sheet.d(newLeftColumn);
				HSSFCell pCell;
				if (pRow == null)
					pRow = sheet.c(newLeftColumn);
				// Missing cells are created; a null name from table.c leaves the cell as it is.
				for (int i = newTopRow; i <= newBottomRow; i++) {
					pCell = pRow.b(i);
					if (pCell == null) {
						pCell = pRow.a(i);
					}
					String colName = table.c(i - newTopRow);
					if (colName != null) {
						pCell.a(new HSSFRichTextString(colName));
					}
				}
			}
		}

		if (_cellRange != null && _cellRangeOld != null) {
			// True on redo, which passes _cellRange itself, so the range goes from old to new;
			// undo swaps the arguments to go back.
			if (_cellRange == cellRange) {
				fillRowCells(sheet, table, _cellRangeOld.b, _cellRangeOld.d, _cellRange.b, _cellRange.d);
			} else {
				fillRowCells(sheet, table, _cellRange.b, _cellRange.d, _cellRangeOld.b, _cellRangeOld.d);
			}
		}

		final ExcelViewer excelViewer = getExcelViewer();
		// Runs only while the viewer is alive; otherwise the table is changed but nothing is
		// refreshed.
		if (excelViewer != null) {
			_workbook.A = true;
			if (_workbook.x() != 0)
				excelViewer.showStatusRes(R.string.formula_rec);

			TableView tw = excelViewer.getTableView();
			if (tw != null)
				tw.refreshView();
		}
	}


	/*
	 * Command state writting.
	 */
	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		// Order must match readState. Nulls are written as empty strings and come back as "", not
		// null. _cellRange must be set.
		stream.writeInt(_sheetIndex);
		stream.writeInt(_commandID);
		if (_nameOld != null) {
			stream.writeUTF(_nameOld);
		} else {
			stream.writeUTF("");
		}
		if (_name != null) {
			stream.writeUTF(_name);
		} else {
			stream.writeUTF("");
		}
		if (_styleName != null) {
			stream.writeUTF(_styleName);
		} else {
			stream.writeUTF("");
		}
		_cellRange.b(stream);

		stream.writeBoolean(_hasHeaders);
		stream.writeBoolean(_hasTotals);
		stream.writeBoolean(_stripeRows);
		stream.writeBoolean(_stripeCols);
	}

	/*
	 * Restores command state saved to file and reapplies it.
	 */
	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		_excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
		_workbook = workbook;
		_sheetIndex = stream.readInt();
		_commandID = stream.readInt();
		_nameOld = stream.readUTF();
		_name = stream.readUTF();
		_styleName = stream.readUTF();
		_cellRange = new org.apache.poi.hssf.b.CellRangeAddress(stream);
		_hasHeaders = stream.readBoolean();
		_hasTotals = stream.readBoolean();
		_stripeRows = stream.readBoolean();
		_stripeCols = stream.readBoolean();

		// Old settings are not in the stream, so they are taken from the workbook before redo
		// changes the table.
		loadOldValues();
		redo();
	}

	/*
	 * Holder init with command state.
	 */
	public final void init(ExcelViewer excelViewer, HSSFWorkbook workbook, int sheetIndex, String oldName, String name, String styleName, org.apache.poi.hssf.b.CellRangeAddress cellRange, boolean hasHeaders, boolean hasTotals, boolean stripeRows, boolean stripeCols) {
		_excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
		_workbook = workbook;
		_sheetIndex = sheetIndex;
		_commandID = _workbook.n_3._commandPointer;
		_nameOld = oldName;
		_name = name;
		_styleName = styleName;
		_cellRange = cellRange;
		_hasHeaders = hasHeaders;
		_hasTotals = hasTotals;
		_stripeRows = stripeRows;
		_stripeCols = stripeCols;

		loadOldValues();
		redo();
	}

	@Override
	public final void undo() {
		try {
			// The table is found under _name, the name redo gave it. Errors are reported only
			// while the viewer is alive and are dropped otherwise.
			applyTable(_name, _nameOld, _styleNameOld, _cellRangeOld, _hasHeadersOld, _hasTotalsOld, _stripeRowsOld, _stripeColsOld);
		} catch (Throwable t) {
			ExcelViewer excelViewer = getExcelViewer();
			if (excelViewer != null) {
				ErrorReporter.report(excelViewer, t);
			}
		}
	}

	@Override
	public final void redo() {
		try {
			applyTable(_nameOld, _name, _styleName, _cellRange, _hasHeaders, _hasTotals, _stripeRows, _stripeCols);
		} catch (Throwable t) {
			ExcelViewer excelViewer = getExcelViewer();
			if (excelViewer != null) {
				ErrorReporter.report(excelViewer, t);
			}
		}
	}

	@Override
	public final void release() {
		if (_excelViewerRef != null) {
			_excelViewerRef.clear();
			_excelViewerRef = null;
		}
		// Afterwards applyTable returns at once because _workbook is null.
		_workbook = null;
		_name = null;
		_styleName = null;
		_cellRange = null;

		_nameOld = null;
		_styleNameOld = null;
		_cellRangeOld = null;
	}

	@Override
	public final int getCommandId() {
		return 70;
	}

}
