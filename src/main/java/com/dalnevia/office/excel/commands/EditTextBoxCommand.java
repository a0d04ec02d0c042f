/*
 * Replaces the FormattedText of one text box shape as an undoable command, keeping the text from
 * before and after the edit. undo and redo each set one of them on the shape through
 * applyFormattedText. restoreSelection then puts the stored selection back if that same text box
 * is being edited on the active sheet. init only stores values, while readState also applies the
 * new text. Only the new text is persisted; the old text is taken from the shape when state is
 * read, before it is overwritten.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.formattedText.FormattedText;
import com.dalnevia.office.excel.formattedText.TextBoxEditManager;
import com.dalnevia.office.excel.drawing.DrawingObject;
import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.drawing.TextBoxShape;
import com.dalnevia.office.excel.tableView.TableView;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class EditTextBoxCommand extends ExcelUndoCommand {

	private WeakReference<ExcelViewer>	_excel;
	private FormattedText				_formattedText;
	private FormattedText				_oldFormattedText;
	private int							_sheetId;
	private int							_textBoxId;
	private int							_selStart;
	private int							_selEnd;
	private HSSFWorkbook							_workbook;

	public final void init(ExcelViewer excel, int sheetId, int textBoxId, FormattedText oldText, FormattedText formattedText, int selStart, int selEnd) {
		_workbook = excel.workbook;
		_excel = new WeakReference<ExcelViewer>(excel);
		_sheetId = sheetId;
		_textBoxId = textBoxId;
		_oldFormattedText = oldText;
		_formattedText = formattedText;
		_selStart = selStart;
		_selEnd = selEnd;
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		// Order must match readState: sheet, text box id, selection start and end, then the text.
		stream.writeInt(_sheetId);
		stream.writeInt(_textBoxId);
		stream.writeInt(_selStart);
		stream.writeInt(_selEnd);
		_formattedText.write(stream);
	}

	@Override
	public final void readState(ExcelViewer excel, HSSFWorkbook workbook, RandomAccessFile stream) {
		if (workbook == null)
			return;
		// The whole record is read before the shape is looked up. Any read or lookup failure is
		// passed on to the caller.
		try {
			_excel = new WeakReference<ExcelViewer>(excel);
			_sheetId = stream.readInt();
			_textBoxId = stream.readInt();
			_selStart = stream.readInt();
			_selEnd = stream.readInt();
			_workbook = workbook;
			_formattedText = new FormattedText();
			_formattedText.read(stream);
			DrawingObject dObject = workbook.f(_sheetId).r().getShape(_textBoxId);
			// A shape that is missing or is not a TextBoxShape leaves _oldFormattedText unchanged.
			if (dObject != null && dObject instanceof TextBoxShape) {
				_oldFormattedText = ((TextBoxShape) dObject).text;
			}
			applyFormattedText(_formattedText);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Any failure, including a dead viewer, is swallowed. Nothing happens unless the table view is
	 * editing a text box. The edit manager's selected shape text is re-applied, and the stored
	 * selection is set only when both the sheet and the text box match this command's.
	 */
	private void restoreSelection() {
		try {
			ExcelViewer excelViewer = _excel.get();
			TableView tView = excelViewer.getTableView();
			if (!tView.isTextBoxEditing())
				return;

			TextBoxEditManager textBoxEdit = tView.getTextBoxEditManager();
			int activeTextBoxId = textBoxEdit.selectedShapeId;
			if (textBoxEdit != null) {
				if (textBoxEdit.selectedShape != null) {
					try {
						FormattedText ft = textBoxEdit.selectedShape.formattedText;
						textBoxEdit.shapeManager.applyFormattedText(ft);
					} catch (Throwable t) {
					}
				}
			}

			if (_sheetId != excelViewer.getActiveSheetIndex() || _textBoxId != activeTextBoxId)
				return;

			textBoxEdit.setSelection(_selStart, _selEnd, true);
		} catch (Throwable t) {
		}
	}

	@Override
	public final void undo() {
		applyFormattedText(_oldFormattedText);
		restoreSelection();
	}

	@Override
	public final void redo() {
		applyFormattedText(_formattedText);
		restoreSelection();
	}

	/**
	 * Returns without change when the viewer is gone or the id is -1. Errors, including a shape
	 * that is not a TextBoxShape, are swallowed.
	 */
	private void applyFormattedText(FormattedText formattedText) {
		try {
			if (_excel == null)
				return;

			if (_excel.get() == null)
				return;

			if (_textBoxId == -1)
				return;

			_excel.get().getTableView();

			DrawingManager shapeManager = _workbook.f(_sheetId).r();
			TextBoxShape textBox = (TextBoxShape) shapeManager.getShape(_textBoxId);
			textBox.text = formattedText;
			shapeManager.updateShape(_textBoxId);
			shapeManager.refresh();
		} catch (Throwable t) {
		}
	}

	@Override
	public final void release() {
		// After release, applyFormattedText returns at once because _excel is null.
		if (_excel != null) {
			_excel.clear();
			_excel = null;
		}
		_oldFormattedText = null;
		_formattedText = null;
	}

	@Override
	public final int getCommandId() {
		return 64;
	}
}
