package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * An edit of the cells of a range: the range's cells are kept as they were before the edit
 * (saveCellsRange) and as they are after it (saveResult, or on the first undo). Undo puts the
 * cells before back, redo the cells after.
 */
public class SaveCellsRangeCommand extends ExcelUndoCommand {

	public HSSFWorkbook _workbook;
	protected int _sheetId = -1;
	/** The range of the edit. */
	protected org.apache.poi.hssf.b.CellRangeAddressBase _selection;

	private ArrayList<CellValueRecordInterface> before;
	private ArrayList<CellValueRecordInterface> after;

	@Override
	public int getCommandId() {
		return 11;
	}

	/** Keeps the cells of the range on the sheet as they are before the edit. */
	public final void saveCellsRange(ExcelViewer excelViewer, HSSFSheet sheet, org.apache.poi.hssf.b.CellRangeAddressBase range) {
		_workbook = sheet.m();
		_sheetId = _workbook.a(sheet);
		_selection = range.copy();
		before = copyCells(sheet, _selection);
		after = null;
	}

	/** Whether the cells after the edit are kept (the edit was done). */
	protected final boolean hasResult() {
		return after != null;
	}

	/** Keeps the cells of the range as the edit left them. */
	public final void saveResult() {
		after = copyCells(_workbook.f(_sheetId), _selection);
	}

	private static ArrayList<CellValueRecordInterface> copyCells(HSSFSheet sheet, org.apache.poi.hssf.b.CellRangeAddressBase range) {
		ArrayList<CellValueRecordInterface> cells = new ArrayList<CellValueRecordInterface>();
		int lastRow = Math.min(range.c, sheet.g);
		for (int r = Math.max(range.a, 0); r <= lastRow; r++) {
			HSSFRow row = sheet.d(r);
			if (row == null) {
				continue;
			}
			for (int c = Math.max(range.b, row.b()); c <= range.d && c < row.c(); c++) {
				HSSFCell cell = row.b(c);
				if (cell != null) {
					cells.add(cell.d.h());
				}
			}
		}
		return cells;
	}

	/** Empties the range and puts the cells in. */
	private void putCells(ArrayList<CellValueRecordInterface> cells) {
		HSSFSheet sheet = _workbook.f(_sheetId);
		int lastRow = Math.min(_selection.c, sheet.g);
		for (int r = Math.max(_selection.a, 0); r <= lastRow; r++) {
			HSSFRow row = sheet.d(r);
			if (row == null) {
				continue;
			}
			for (int c = Math.max(_selection.b, row.b()); c <= _selection.d && c < row.c(); c++) {
				HSSFCell cell = row.b(c);
				if (cell != null) {
					row.a(cell);
				}
			}
		}
		for (CellValueRecordInterface record : cells) {
			HSSFCell cell = sheet.c(record.e()).a(record.h());
			_workbook.a(cell);
		}
		_workbook.l();
	}

	@Override
	public void undo() {
		if (after == null) {
			saveResult();
		}
		putCells(before);
	}

	@Override
	public void redo() {
		if (after != null) {
			putCells(after);
		}
	}

	@Override
	public void release() {
		before = null;
		after = null;
		_workbook = null;
	}

	@Override
	public void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_sheetId);
		stream.writeInt(_selection.a);
		stream.writeInt(_selection.c);
		stream.writeInt(_selection.b);
		stream.writeInt(_selection.d);
		writeCells(stream, before);
		writeCells(stream, after != null ? after : copyCells(_workbook.f(_sheetId), _selection));
	}

	/** Each cell as row, column, format, type and its value (the formula for a formula). */
	private void writeCells(RandomAccessFile stream, ArrayList<CellValueRecordInterface> cells) throws IOException {
		HSSFSheet scratch = _workbook.f(_sheetId);
		stream.writeInt(cells.size());
		for (CellValueRecordInterface record : cells) {
			HSSFCell cell = new HSSFCell(_workbook, scratch, record);
			stream.writeInt(record.e());
			stream.writeShort(record.f());
			stream.writeShort(record.g());
			stream.writeInt(cell.c);
			stream.writeUTF(cell.c == HSSFCell.FORMULA ? cell.g() : cell.r());
		}
	}

	/** Reads cells written by writeCells: they are put in the emptied range and copied. */
	private ArrayList<CellValueRecordInterface> readCells(RandomAccessFile stream, HSSFSheet sheet) throws IOException {
		putCells(new ArrayList<CellValueRecordInterface>());
		ArrayList<CellValueRecordInterface> cells = new ArrayList<CellValueRecordInterface>();
		for (int i = stream.readInt(); i > 0; i--) {
			int row = stream.readInt();
			short col = stream.readShort();
			short xf = stream.readShort();
			int type = stream.readInt();
			String value = stream.readUTF();
			HSSFCell cell = sheet.k(row, col);
			cell.a(xf);
			if (type == HSSFCell.FORMULA) {
				cell.a(value);
			} else if (type == HSSFCell.NUMERIC) {
				cell.a(Double.parseDouble(value));
			} else if (type == HSSFCell.BOOLEAN) {
				cell.a(Boolean.parseBoolean(value));
			} else if (type == HSSFCell.STRING) {
				cell.a(new HSSFRichTextString(value));
			}
			cells.add(cell.d.h());
		}
		return cells;
	}

	/** Reads the state writeState wrote and does the edit again. */
	@Override
	public void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		_workbook = workbook;
		_sheetId = stream.readInt();
		int firstRow = stream.readInt();
		int lastRow = stream.readInt();
		int firstCol = stream.readInt();
		int lastCol = stream.readInt();
		_selection = new org.apache.poi.hssf.b.CellRangeAddressBase(firstRow, lastRow, firstCol, lastCol);
		HSSFSheet sheet = workbook.f(_sheetId);
		before = readCells(stream, sheet);
		after = readCells(stream, sheet);
		putCells(after);
	}
}
