package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.BitSet;

import org.apache.poi.hssf.usermodel.AutoFilter;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Sets the sheet's auto filter over a range (its first row holds the buttons), or removes it;
 * the rows the old filter hid show again. Undo puts the old filter and the rows' states back.
 */
public class SetFilterCommand extends SheetCommand {
	private int _left;
	private int _top;
	private int _right;
	private int _bottom;
	private boolean _remove;
	private AutoFilter _oldFilter;
	private AutoFilter _newFilter;
	private BitSet _oldHidden;

	public final void init(ExcelViewer excelViewer, HSSFWorkbook workbook, HSSFSheet sheet, int left, int top, int right, int bottom, boolean remove) {
		_excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
		_workbook = workbook;
		_sheetIndex = workbook.a(sheet);
		_left = left;
		_top = top;
		_right = right;
		_bottom = bottom;
		_remove = remove;
		execute();
	}

	@Override
	public final void redo() {
		try {
			HSSFSheet sheet = sheet();
			if (sheet == null)
				return;
			_oldFilter = sheet.q();
			if (_oldFilter != null) {
				_oldHidden = hiddenRows(sheet, _oldFilter);
				showRows(sheet, _oldFilter);
			}
			if (_remove) {
				_newFilter = null;
			} else {
				_newFilter = new AutoFilter();
				_newFilter.c(_top);
				_newFilter.d(_bottom);
				_newFilter.e(_left);
				_newFilter.f(_right);
			}
			sheet.b.setAutoFilter(_newFilter);
			refreshViewer();
		} catch (Throwable t) {
			report(t);
		}
	}

	@Override
	public final void undo() {
		HSSFSheet sheet = sheet();
		if (sheet == null)
			return;
		sheet.b.setAutoFilter(_oldFilter);
		if (_oldFilter != null && _oldHidden != null)
			setHiddenRows(sheet, _oldFilter, _oldHidden);
		refreshViewer();
	}

	/** The hidden flags of the filter's rows (below its heading row), bit 0 the first of them. */
	static BitSet hiddenRows(HSSFSheet sheet, AutoFilter filter) {
		BitSet hidden = new BitSet();
		for (int row = filter.a() + 1; row <= filter.b(); row++) {
			HSSFRow record = sheet.d(row);
			if (record != null && record.j())
				hidden.set(row - filter.a() - 1);
		}
		return hidden;
	}

	/** Gives the filter's rows the hidden flags that hiddenRows read. */
	static void setHiddenRows(HSSFSheet sheet, AutoFilter filter, BitSet hidden) {
		for (int row = filter.a() + 1; row <= filter.b(); row++) {
			boolean hide = hidden.get(row - filter.a() - 1);
			HSSFRow record = hide ? sheet.c(row) : sheet.d(row);
			if (record != null && record.j() != hide)
				record.c(hide);
		}
	}

	/** Hides the filter's rows that fail a column's filter and shows the others. */
	static void applyFilter(HSSFSheet sheet, AutoFilter filter) {
		BitSet hidden = new BitSet();
		for (int row = filter.a() + 1; row <= filter.b(); row++) {
			if (!filter.a(sheet, row, -1))
				hidden.set(row - filter.a() - 1);
		}
		setHiddenRows(sheet, filter, hidden);
	}

	static void showRows(HSSFSheet sheet, AutoFilter filter) {
		setHiddenRows(sheet, filter, new BitSet());
	}

	@Override
	public final int getCommandId() {
		return 76;
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_sheetIndex);
		stream.writeInt(_left);
		stream.writeInt(_top);
		stream.writeInt(_right);
		stream.writeInt(_bottom);
		stream.writeBoolean(_remove);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		super.readState(excelViewer, workbook, stream);
		_left = stream.readInt();
		_top = stream.readInt();
		_right = stream.readInt();
		_bottom = stream.readInt();
		_remove = stream.readBoolean();
		redo();
	}

	@Override
	public final void release() {
		super.release();
		_oldFilter = null;
		_newFilter = null;
		_oldHidden = null;
	}
}
