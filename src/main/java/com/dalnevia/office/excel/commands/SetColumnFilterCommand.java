/*
 * Changes one column of an existing auto filter and hides the rows that now fail it. redo picks
 * the filter with findFilter and copies its list f and the hidden flags of its rows (through
 * SetFilterCommand.hiddenRows). It then edits the column's slot and lets
 * SetFilterCommand.applyFilter hide and show rows. undo copies the saved list back into f and
 * restores the flags. Only the sheet, column, last row and new filters reach the edit log, and
 * readState replays the edit by calling redo.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.BitSet;

import org.apache.poi.hssf.usermodel.AutoFilter;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.Table;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Sets the filters of one column of an auto filter (the sheet's or a table's: the one over the
 * column that ends at the given row; null filters clear the column) and hides the rows that
 * fail. Undo puts the old filters and the rows' states back.
 */
public class SetColumnFilterCommand extends SheetCommand {
	/**
	 * The new filters of the column; null or an empty list clears its slot instead of setting one.
	 */
	private ArrayList<AutoFilter.ColumnFilter> _filters;
	private int _column;
	private int _lastRow;
	private AutoFilter _filter;
	private ArrayList<AutoFilter.ColumnFilter> _oldFilters;
	private BitSet _oldHidden;

	/**
	 * The sheet index comes from workbook.a(sheet) when a sheet is given, else from the sheetIndex
	 * argument.
	 */
	public final void init(ExcelViewer excelViewer, HSSFWorkbook workbook, HSSFSheet sheet, ArrayList<AutoFilter.ColumnFilter> filters, int column, int lastRow, int sheetIndex) {
		_excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
		_workbook = workbook;
		_sheetIndex = sheet != null ? workbook.a(sheet) : sheetIndex;
		_filters = filters;
		_column = column;
		_lastRow = lastRow;
		execute();
	}

	/** The sheet's filter or a table's filter over the column, the one that ends at lastRow first. */
	static AutoFilter findFilter(HSSFSheet sheet, int column, int lastRow) {
		// The sheet's filter goes into the list first, so it wins a tie. With the sheet's filter
		// ending at row 20 and a table's at row 40 over the same column, lastRow 40 returns the
		// table's filter and lastRow 30 returns the sheet's, the first that covers the column.
		AutoFilter found = null;
		ArrayList<AutoFilter> filters = new ArrayList<>();
		filters.add(sheet.q());
		for (Table table : sheet.tables())
			filters.add(table.f());
		for (AutoFilter filter : filters) {
			// A null from q() or f() is skipped, as is any filter whose c()..d() span leaves out
			// the column.
			if (filter == null || column < filter.c() || column > filter.d())
				continue;
			if (filter.b() == lastRow)
				return filter;
			if (found == null)
				found = filter;
		}
		return found;
	}

	@Override
	public final void redo() {
		try {
			HSSFSheet sheet = sheet();
			if (sheet == null)
				return;
			_filter = findFilter(sheet, _column, _lastRow);
			if (_filter == null)
				return;
			// The copy and the hidden flags are taken before the slot changes, because undo puts
			// them back as they were.
			_oldFilters = new ArrayList<>(_filter.f);
			_oldHidden = SetFilterCommand.hiddenRows(sheet, _filter);
			// The slot is counted from the filter's c(), with a negative c() read as 0: c() 2 and
			// column 5 give slot 3.
			int slot = _column - Math.max(0, _filter.c());
			if (_filters == null || _filters.isEmpty()) {
				// A slot past the end of the list holds no filter already, so nothing needs
				// clearing.
				if (slot < _filter.f.size())
					_filter.f.set(slot, null);
			} else {
				_filter.a(_column, _filters);
			}
			SetFilterCommand.applyFilter(sheet, _filter);
			refreshViewer();
		} catch (Throwable t) {
			report(t);
		}
	}

	@Override
	public final void undo() {
		HSSFSheet sheet = sheet();
		// _filter stays null when redo found no filter, and undo then does nothing.
		if (sheet == null || _filter == null)
			return;
		// The list object is kept and only its contents are replaced with the saved copy.
		_filter.f.clear();
		_filter.f.addAll(_oldFilters);
		SetFilterCommand.setHiddenRows(sheet, _filter, _oldHidden);
		refreshViewer();
	}

	@Override
	public final int getCommandId() {
		return 77;
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_sheetIndex);
		stream.writeInt(_column);
		stream.writeInt(_lastRow);
		// Null filters are written as count 0; readState then reads back an empty list, which redo
		// treats as a clear, the same as null.
		int count = _filters == null ? 0 : _filters.size();
		stream.writeInt(count);
		for (int i = 0; i < count; i++)
			writeFilter(stream, _filters.get(i));
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		// super.readState reads the sheet index that writeState wrote first, so the remaining
		// fields follow in the same order.
		super.readState(excelViewer, workbook, stream);
		_column = stream.readInt();
		_lastRow = stream.readInt();
		int count = stream.readInt();
		_filters = new ArrayList<>();
		for (int i = 0; i < count; i++)
			_filters.add(readFilter(stream));
		// Replaying the edit also takes fresh copies of the old filters and flags, so undo works
		// after a reload.
		redo();
	}

	private static void writeFilter(RandomAccessFile stream, AutoFilter.ColumnFilter filter) throws IOException {
		// The leading int is read back by readFilter as the kind; each kind's fields follow in the
		// order readFilter reads them.
		stream.writeInt(filter.a());
		if (filter instanceof AutoFilter.Top10Filter) {
			AutoFilter.Top10Filter top = (AutoFilter.Top10Filter) filter;
			stream.writeInt(top.b());
			stream.writeBoolean(top.d());
			stream.writeBoolean(top.c());
			stream.writeDouble(top.h());
		} else if (filter instanceof AutoFilter.ListFilter) {
			AutoFilter.ListFilter list = (AutoFilter.ListFilter) filter;
			stream.writeInt(list.f());
			stream.writeInt(list.c());
			stream.writeBoolean(list.h());
			stream.writeInt(list.g.size());
			for (AutoFilter.Condition value : list.g)
				writeCondition(stream, value);
		} else if (filter instanceof AutoFilter.CustomFilter) {
			AutoFilter.CustomFilter custom = (AutoFilter.CustomFilter) filter;
			stream.writeBoolean(custom.b());
			writeCondition(stream, custom.c());
			writeCondition(stream, custom.d());
		}
	}

	private static AutoFilter.ColumnFilter readFilter(RandomAccessFile stream) throws IOException {
		int kind = stream.readInt();
		// Kind 1 builds a Top10Filter, kind 2 a ListFilter, and any other value a CustomFilter.
		if (kind == 1) {
			AutoFilter.Top10Filter top = new AutoFilter.Top10Filter();
			top.b(stream.readInt());
			top.a(stream.readBoolean());
			top.b(stream.readBoolean());
			top.a(stream.readDouble());
			return top;
		}
		if (kind == 2) {
			AutoFilter.ListFilter list = new AutoFilter.ListFilter();
			list.c(stream.readInt());
			list.d(stream.readInt());
			list.a(stream.readBoolean());
			int count = stream.readInt();
			for (int i = 0; i < count; i++)
				list.a(readCondition(stream));
			return list;
		}
		AutoFilter.CustomFilter custom = new AutoFilter.CustomFilter();
		custom.a(stream.readBoolean());
		custom.a(readCondition(stream));
		custom.b(readCondition(stream));
		return custom;
	}

	private static void writeCondition(RandomAccessFile stream, AutoFilter.Condition condition) throws IOException {
		// A null condition is written as one false flag. Otherwise the flag is true, followed by
		// two ints, a double, a boolean and an optional string behind its own presence flag.
		stream.writeBoolean(condition != null);
		if (condition == null)
			return;
		stream.writeInt(condition.b());
		stream.writeInt(condition.h());
		stream.writeDouble(condition.c());
		stream.writeBoolean(condition.d());
		stream.writeBoolean(condition.i() != null);
		if (condition.i() != null)
			stream.writeUTF(condition.i());
	}

	private static AutoFilter.Condition readCondition(RandomAccessFile stream) throws IOException {
		if (!stream.readBoolean())
			return null;
		AutoFilter.Condition condition = new AutoFilter.Condition();
		condition.b(stream.readInt());
		condition.c(stream.readInt());
		condition.a(stream.readDouble());
		condition.a(stream.readBoolean());
		if (stream.readBoolean())
			condition.a(stream.readUTF());
		return condition;
	}

	@Override
	public final void release() {
		// _filters, _column and _lastRow are kept; only the sheet links and the undo data are
		// dropped.
		super.release();
		_filter = null;
		_oldFilters = null;
		_oldHidden = null;
	}
}
