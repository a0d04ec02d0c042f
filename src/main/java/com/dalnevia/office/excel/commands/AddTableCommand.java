package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.AutoFilter;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.Table;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;

/**
 * Makes a table over _cellRange (fields set by the table view, then apply(), updateHeaders()
 * when it has a heading row, complete()). The heading cells that were empty get the columns'
 * names; undo takes the table and those cells away again, redo puts them back.
 */
public class AddTableCommand extends SheetCommand {
	public int _commandID;
	public org.apache.poi.hssf.b.CellRangeAddress _cellRange;
	public String _name;
	public String _styleName;
	public boolean _hasHeaders;
	public boolean _hasTotals;
	public boolean _stripeRows;
	public boolean _stripeCols;

	private Table _table;
	/** Set when the command is read back: its range is the table's final range. */
	private boolean _replay;
	/** The cells this command wrote (heading names, the totals label): row, column, text. */
	private final ArrayList<Object[]> _written = new ArrayList<>();

	public final ExcelViewer getExcelViewer() {
		return getViewer();
	}

	/**
	 * Adds the table. When it has headings that the data lacks (doIt false) the heading row is the
	 * row above the range; at the sheet's top the range's first row is. True when a table was added.
	 */
	public final boolean apply(boolean doIt) {
		HSSFSheet sheet = sheet();
		if (sheet == null || _cellRange == null)
			return false;
		if (!_replay) {
			if (_hasHeaders && !doIt && _cellRange.a > 0)
				_cellRange.a--;
			if (_hasTotals)
				_cellRange.c++;
		}
		Table table = new Table();
		table.a(_cellRange.b, _cellRange.a, _cellRange.d, _cellRange.c);
		table.g(_workbook.G.b());
		table.b = _name;
		table.c = _name;
		table.a(_workbook.H.get(_styleName));
		table.f_3 = _hasHeaders;
		table.g_3 = _hasTotals;
		table.j_3 = _stripeRows;
		table.k = _stripeCols;
		if (_hasHeaders) {
			AutoFilter filter = new AutoFilter();
			filter.c(_cellRange.a);
			filter.d(_hasTotals ? _cellRange.c - 1 : _cellRange.c);
			filter.e(_cellRange.b);
			filter.f(_cellRange.d);
			table.a(filter);
		}
		for (int column = _cellRange.b; column <= _cellRange.d; column++) {
			int position = column - _cellRange.b;
			String wanted = _hasHeaders ? Table.a(sheet.d(_cellRange.a, column)) : null;
			table.a(position, table.b(position, wanted));
		}
		table.b();
		if (_hasTotals && table.e.a() > 0)
			table.e.a(0).a("Total");
		_table = table;
		addTable(sheet);
		return true;
	}

	/** Writes the column names into the empty heading cells and the totals label. */
	public final void updateHeaders() {
		HSSFSheet sheet = sheet();
		if (sheet == null || _table == null)
			return;
		for (int column = _cellRange.b; column <= _cellRange.d; column++) {
			HSSFCell cell = sheet.d(_cellRange.a, column);
			if (cell == null || cell.o() == HSSFCell.BLANK)
				_written.add(new Object[] { _cellRange.a, column, _table.c(column - _cellRange.b) });
		}
		if (_hasTotals) {
			HSSFCell cell = sheet.d(_cellRange.c, _cellRange.b);
			if (cell == null || cell.o() == HSSFCell.BLANK)
				_written.add(new Object[] { _cellRange.c, _cellRange.b, "Total" });
		}
		writeCells(sheet);
	}

	/** The table is in place: the formulas and the view take it in. */
	public final void complete() {
		if (_workbook == null)
			return;
		_workbook.A = true;
		_workbook.w();
		refreshViewer();
	}

	private void addTable(HSSFSheet sheet) {
		sheet.a(_table);
		_workbook.G.a(_table, true);
	}

	private void writeCells(HSSFSheet sheet) {
		for (Object[] item : _written) {
			HSSFCell cell = sheet.k((Integer) item[0], (Integer) item[1]);
			cell.a(new HSSFRichTextString((String) item[2]));
		}
	}

	@Override
	public final void redo() {
		try {
			HSSFSheet sheet = sheet();
			if (sheet == null || _table == null)
				return;
			addTable(sheet);
			writeCells(sheet);
			complete();
		} catch (Throwable t) {
			report(t);
		}
	}

	@Override
	public final void undo() {
		HSSFSheet sheet = sheet();
		if (sheet == null || _table == null)
			return;
		sheet.b(_table);
		_workbook.G.a(_table, false);
		for (Object[] item : _written) {
			HSSFCell cell = sheet.d((Integer) item[0], (Integer) item[1]);
			if (cell != null)
				sheet.d((Integer) item[0]).a(cell);
		}
		complete();
	}

	@Override
	public final int getCommandId() {
		return 80;
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_sheetIndex);
		_cellRange.a(stream);
		stream.writeUTF(_name == null ? "" : _name);
		stream.writeUTF(_styleName == null ? "" : _styleName);
		stream.writeBoolean(_hasHeaders);
		stream.writeBoolean(_hasTotals);
		stream.writeBoolean(_stripeRows);
		stream.writeBoolean(_stripeCols);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		super.readState(excelViewer, workbook, stream);
		_cellRange = new org.apache.poi.hssf.b.CellRangeAddress(stream);
		_name = stream.readUTF();
		_styleName = stream.readUTF();
		_hasHeaders = stream.readBoolean();
		_hasTotals = stream.readBoolean();
		_stripeRows = stream.readBoolean();
		_stripeCols = stream.readBoolean();
		_replay = true;
		apply(true);
		if (_hasHeaders)
			updateHeaders();
		complete();
	}

	@Override
	public final void release() {
		super.release();
		_table = null;
		_written.clear();
	}
}
