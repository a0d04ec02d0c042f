/*
 * Records renaming and redefining a defined name so the change can be undone, redone and saved.
 * redo looks the name up by its old text and scope, keeps the current definition as formula text,
 * checks that the new name does not clash, then writes the new name and parsed definition. undo
 * looks the entry up by the new name and writes the kept values back. Both recalculate formulas
 * through the viewer while it is still alive. readState restores the four saved fields and runs
 * redo, which captures the old definition again.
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
import org.apache.poi.hssf.usermodel.WorkbookTables;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.SheetProtection;

public class EditNameCommand extends ExcelUndoCommand {
	public WeakReference<ExcelViewer> _excelViewerRef = null;
	public HSSFWorkbook _workbook = null;
	public String _nameOld = null;
	/**
	 * Scope 0 is treated as workbook level; a positive scope n refers to sheet n - 1, so scope 2
	 * maps to sheet 1. -1 means unset, and undo and redo return for any negative value.
	 */
	public int _scope = -1;
	private String _definitionOld = null;
	private String _definitionTextOld = null;
	public String _name = null;
	public String _definition = null;

	private ExcelViewer getViewer() {
		if (_excelViewerRef == null)
			return null;
		return _excelViewerRef.get();
	}

	private boolean isScopeProtected() {
		if (_workbook == null)
			return false;
		if (_scope <= 0) // workbook scope can't be protected
			return false;
		HSSFSheet sheet = _workbook.f(_scope - 1);
		if (sheet == null)
			return false;
		SheetProtection ranges = sheet.B();
		if (ranges == null)
			return false;
		// The scope counts as protected when the sheet has a protection object whose flag a is
		// false.
		if (!ranges.a)
			return true;
		return false;
	}

	private void refreshView() {
		ExcelViewer excelViewer = getViewer();
		if (excelViewer == null)
			return;
		TableView tableView = excelViewer.getTableView();
		if (tableView == null)
			return;
		// Recalculating after each change lets dependent cells pick up the new or restored
		// definition.
		tableView.recalcFormulas(true);
	}

	@Override
	public final void writeState(RandomAccessFile raf) throws IOException {
		// The old definition is not saved, because readState runs redo, which reads it again from
		// the workbook.
		raf.writeUTF(_nameOld);
		raf.writeInt(_scope);
		raf.writeUTF(_name);
		raf.writeUTF(_definition);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook,
			RandomAccessFile raf) throws IOException {
		_excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
		_workbook = workbook;
		_nameOld = raf.readUTF();
		_scope = raf.readInt();
		_name = raf.readUTF();
		_definition = raf.readUTF();
		redo();
	}

	@Override
	public final void undo() {
		if (_workbook == null)
			return;
		if (_nameOld == null)
			return;
		if (_scope < 0)
			return;
		// _definitionOld is set only by a redo that gets past its checks, so undo does nothing
		// before one has run.
		if (_definitionOld == null)
			return;
		if (_name == null)
			return;
		try {
			int index = _workbook.a(_name, _scope);
			if (index < 0)
				return;
			NameRecord name = _workbook.h(index);
			if (name == null)
				return;
			if (isScopeProtected())
				return;
			// Clash checks run only when the names differ ignoring case, so undoing a case-only
			// rename skips them.
			if (_name == null || _name.compareToIgnoreCase(_nameOld) != 0) {
				// A true result here, or a non-null entry in the name table below, stops undo
				// before anything is changed.
				if (_workbook.b(_nameOld, _scope))
					return;
				WorkbookTables nameTable = _workbook.G;
				if (nameTable != null) {
					Object p = nameTable.a(_nameOld);
					if (p != null)
						return;
				}
			}
			// The scope is shifted by one for parsing, matching the sheet index used in
			// isScopeProtected.
			Ptg[] definition = AddNameCommand.parseDefinition(_workbook, _definitionOld,
					_scope - 1);
			name.a(_nameOld);
			name.a(definition);
			name._nameDefinitionText = _definitionTextOld;
			refreshView();
		} catch (Throwable e) {
			ExcelViewer excelViewer = getViewer();
			if (excelViewer != null)
				ErrorReporter.report(excelViewer, e);
		}
	}

	@Override
	public final void redo() {
		if (_workbook == null)
			return;
		if (_nameOld == null)
			return;
		if (_scope < 0)
			return;
		if (_name == null)
			return;
		if (_definition == null)
			return;
		try {
			int index = _workbook.a(_nameOld, _scope);
			if (index < 0)
				return;
			NameRecord name = _workbook.h(index);

			if (name == null)
				return;
			if (isScopeProtected())
				return;

			Ptg[] oldDefinition = name.l();
			// The current definition is turned back into text with a leading "=", so undo can
			// parse it the same way as a new definition.
			_definitionOld = "="
					+ FormulaConverter.a(_workbook, oldDefinition,
							false);
			_definitionTextOld = name._nameDefinitionText;
			if (_nameOld == null || _nameOld.compareToIgnoreCase(_name) != 0) {
				if (_workbook.b(_name, _scope))
					return;
				WorkbookTables nameTable = _workbook.G;
				if (nameTable != null) {
					Object p = nameTable.a(_name);
					if (p != null)
						return;
				}
			}
			Ptg[] definition = AddNameCommand.parseDefinition(_workbook, _definition,
					_scope - 1);
			name.a(_name);
			name.a(definition);
			name._nameDefinitionText = _definition;
			// Called only after redo applies a change, never from undo.
			_workbook.J();
			refreshView();
		} catch (Throwable e) {
			ExcelViewer excelViewer = getViewer();
			if (excelViewer != null)
				ErrorReporter.report(excelViewer, e);
		}
	}

	@Override
	public final void release() {
		if (_excelViewerRef != null) {
			_excelViewerRef.clear();
			_excelViewerRef = null;
		}
		_workbook = null;
		_nameOld = null;
		_definitionOld = null;
		_definitionTextOld = null;
		_name = null;
		_definition = null;
	}

	@Override
	public final int getCommandId() {
		return 42;
	}
}
