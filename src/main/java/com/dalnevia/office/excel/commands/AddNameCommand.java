/*
 * Adds a defined name to the workbook as an undoable command. redo turns the typed definition into
 * tokens on the scope's sheet and builds a NameRecord from them. It adds the record, calls J() on
 * the workbook and has the table view recalculate formulas. It does nothing when the scope sheet
 * is protected or the name already exists in that scope. _added records that this command made the
 * name, so undo removes it only then. Undo finds the name again by name and scope.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.exceptions.ErrorReporter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.a.FormulaConverter;
import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.SheetProtection;

/**
 * Undoable addition of a defined name. _scope 0 means workbook scope, and n means sheet index n-1;
 * undo removes the name again, looked up by name and scope.
 */
public class AddNameCommand extends ExcelUndoCommand {
	public WeakReference<ExcelViewer> _excelViewerRef = null;
	public HSSFWorkbook _workbook = null;
	public String _name = null;
	public int _scope = -1;
	public String _definition = null;
	private boolean _added = false;

	/**
	 * The tokens of a definition as the user types it ("=Sheet1!$A$1:$B$2"), read on the sheet of
	 * the index (-1 for a workbook name).
	 */
	public static Ptg[] parseDefinition(HSSFWorkbook workbook, String definition, int sheetIndex) {
		// Any parse failure thrown here, or an empty result, reaches the catch in redo and is
		// reported.
		Ptg[] tokens = FormulaConverter.b(definition, workbook, sheetIndex);
		if (tokens == null || tokens.length == 0)
			throw new IllegalArgumentException("Invalid definition: " + definition);
		return tokens;
	}

	private ExcelViewer getViewer() {
		return _excelViewerRef == null ? null : _excelViewerRef.get();
	}

	private boolean isScopeProtected() {
		// Workbook scope (0) is never protected here.
		if (_workbook == null || _scope <= 0)
			return false;
		HSSFSheet sheet = _workbook.f(_scope - 1);
		if (sheet == null)
			return false;
		SheetProtection ranges = sheet.B();
		// This is true only when the sheet has a SheetProtection whose a flag is false.
		return ranges != null && !ranges.a;
	}

	private void refreshView() {
		ExcelViewer excelViewer = getViewer();
		TableView tableView = excelViewer == null ? null : excelViewer.getTableView();
		if (tableView != null)
			tableView.recalcFormulas(true);
	}

	private void report(Throwable e) {
		ExcelViewer excelViewer = getViewer();
		if (excelViewer != null)
			ErrorReporter.report(excelViewer, e);
	}

	@Override
	public final void writeState(RandomAccessFile raf) throws IOException {
		raf.writeUTF(_name);
		raf.writeInt(_scope);
		raf.writeUTF(_definition);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile raf) throws IOException {
		_excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
		_workbook = workbook;
		_name = raf.readUTF();
		_scope = raf.readInt();
		_definition = raf.readUTF();
		redo();
	}

	@Override
	public final void redo() {
		// A _scope of -1 is the unset default, so a command never filled in or read stays inert.
		if (_workbook == null || _name == null || _definition == null || _scope < 0)
			return;
		try {
			// An existing name with the same name and scope is left alone, and _added stays false,
			// so undo then removes nothing.
			if (isScopeProtected() || _workbook.b(_name, _scope))
				return;
			NameRecord name = new NameRecord();
			name.a(_name);
			name.field_6_sheetNumber = _scope;
			// The scope maps to a sheet index: 0 gives -1 for a workbook name, and 2 gives sheet
			// index 1.
			name.a(parseDefinition(_workbook, _definition, _scope - 1));
			name._nameDefinitionText = _definition;
			_workbook.a(name);
			// Set before J() and the refresh, so undo still removes the name if either of them
			// throws.
			_added = true;
			_workbook.J();
			refreshView();
		} catch (Throwable e) {
			report(e);
		}
	}

	@Override
	public final void undo() {
		if (!_added || _workbook == null || _name == null || _scope < 0)
			return;
		try {
			if (isScopeProtected())
				return;
			// A negative index means the name is no longer present, and undo returns without
			// change.
			int index = _workbook.a(_name, _scope);
			if (index < 0)
				return;
			_workbook.i(index);
			_added = false;
			_workbook.J();
			refreshView();
		} catch (Throwable e) {
			report(e);
		}
	}

	@Override
	public final void release() {
		// After release, _workbook is null, so redo and undo return at once.
		if (_excelViewerRef != null) {
			_excelViewerRef.clear();
			_excelViewerRef = null;
		}
		_workbook = null;
	}

	@Override
	public final int getCommandId() {
		return 41;
	}
}
