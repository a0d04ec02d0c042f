/*
 * Records a cell comment edit so it can be undone, redone and saved. applyComment stores the sheet
 * index, row, column, new text and author, and remembers any earlier comment text. It then either
 * replaces the text of the comment already at that cell or builds a new comment and inserts its
 * note records, keeping them in _commentRecords. redo and undo reuse that state through the stored
 * workbook, and writeState and readState save the edit and replay it through applyComment. Each of
 * applyComment, redo and undo returns without change when isSheetProtected reports the sheet as
 * protected.
 */
package com.dalnevia.office.excel.commands;

import android.text.TextUtils;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.exceptions.ExceptionHandledActivity;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.a.SheetModel;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.SheetProtection;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFComment;

public class EditCommentCommand extends ExcelUndoCommand {
	HSSFWorkbook _workbook;
	/**
	 * Set at construction; decides whether the author string is part of the saved state and which
	 * command id getCommandId returns.
	 */
	boolean _saveAuthor;
	int _row;
	int _col;
	int _sheetId;
	String _newtext;
	String _oldtext;
	/**
	 * Becomes true only when an existing comment had text to remember; undo uses it to choose
	 * between deleting the comment and writing _oldtext back.
	 */
	boolean _hasOldComment = false;
	String _editingAuthor;

	/**
	 * Note records created for a newly added comment. It stays null when applyComment only changed
	 * an existing comment, and redo and undo reuse this same list.
	 */
	ArrayList<Record> _commentRecords;

	public EditCommentCommand(boolean saveAuthor) {
		_saveAuthor = saveAuthor;
	}

	@Override
	public final void release() {
		_workbook = null;
	}

	public final void applyComment(ExceptionHandledActivity activity,
			HSSFWorkbook workbook, HSSFSheet sheet, int row, int col, String comment,
			String author) {
		_workbook = workbook;
		_sheetId = _workbook.a(sheet);
		_row = row;
		_col = col;
		// A null or empty author falls back to "anonymous", so "" is stored as "anonymous".
		_editingAuthor = TextUtils.isEmpty(author) ? "anonymous" : author;
		if (comment == null)
			_newtext = "";
		else
			_newtext = comment;
		// Reset before the protection check, so a protected sheet leaves the old text empty and
		// _hasOldComment false.
		_oldtext = "";
		try {
			if (isSheetProtected(sheet))
				return;

			// When the first lookup returns null the second call is used instead, so a non-null
			// row and then cell are available; the cell is needed when a new comment is attached
			// below.
			HSSFRow row1 = sheet.d(_row);
			if (row1 == null) {
				row1 = sheet.c(_row);
			}
			HSSFCell cell = row1.b(_col);
			if (cell == null) {
				cell = row1.a(_col);
			}

			HSSFComment oldComment = sheet.a(_row, _col);
			if (oldComment != null) {
				if (oldComment.u != null) {
					_oldtext = oldComment.u.a.c_3;
					_hasOldComment = true;
				}
				HSSFRichTextString ct = new HSSFRichTextString(_newtext);
				// Only the text is replaced on this path; the author passed in is not applied to
				// an existing comment.
				oldComment.a(ct);
			} else {
				HSSFComment newComment = new HSSFComment(_newtext);
				newComment.a(_editingAuthor);
				sheet.a(cell, _row, _col, newComment);
				SheetModel model = sheet.b;
				_commentRecords = model.createNoteRecords(newComment);
				model.insertNoteRecords(_commentRecords);
			}
		} catch (Throwable e) {
			// Any Throwable from the steps above is reported to the activity when one was given;
			// with a null activity it is dropped.
			if (activity != null)
				ErrorReporter.report(activity, e, null);
		}
	}

	@Override
	public final void redo() {
		// Failures here are dropped silently, unlike in applyComment.
		try {
			HSSFSheet sheet = _workbook.f(_sheetId);
			if (isSheetProtected(sheet))
				return;

			HSSFRow row1 = sheet.d(_row);
			if (row1 == null) {
				row1 = sheet.c(_row);
			}
			HSSFCell cell = row1.b(_col);
			if (cell == null) {
				cell = row1.a(_col);
			}
			HSSFComment newComment = sheet.a(_row, _col);
			if (newComment != null) {
				HSSFRichTextString ct = new HSSFRichTextString(_newtext);
				newComment.a(ct);
			} else {
				newComment = new HSSFComment(_newtext);
				newComment.a(_editingAuthor);
				sheet.a(cell, _row, _col, newComment);
				// Reinserts the note records kept from applyComment rather than creating new ones.
				sheet.b.insertNoteRecords(_commentRecords);
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public final void undo() {
		try {
			HSSFSheet sheet = _workbook.f(_sheetId);
			if (isSheetProtected(sheet))
				return;

			HSSFRow row1 = sheet.d(_row);
			if (row1 == null)
				return;

			HSSFCell cell = row1.b(_col);
			if (cell == null)
				return;

			HSSFComment newComment = sheet.a(_row, _col);
			if (newComment != null) {
				if (!_hasOldComment) {
					// If there was no comment previously, we remove it.
					sheet.b(_row, _col);
				} else {
					// Writes back the text captured by applyComment before the edit.
					HSSFRichTextString ct = new HSSFRichTextString(_oldtext);
					newComment.a(ct);
				}
			} else {
				newComment = new HSSFComment(_newtext);
				sheet.a(cell, _row, _col, newComment);
				sheet.b.removeRecords(_commentRecords);
			}
		} catch (Throwable e) {

		}
	}

	@Override
	public final int getCommandId() {
		if (_saveAuthor)
			return 78;
		else
			return 25;
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook,
			RandomAccessFile raf) throws IOException {
		// Values are read in the order writeState wrote them: sheet index, row, column, text, then
		// the author only when _saveAuthor is set.
		HSSFSheet activeSheet = workbook.f(raf.readInt());

		int pRow = raf.readInt();
		int pCol = raf.readInt();
		String pNewValue = raf.readUTF();
		String pEditingAuthor = null;
		if (_saveAuthor)
			pEditingAuthor = raf.readUTF();

		// Replaying the edit also refills the command's fields, ready for later undo and redo.
		applyComment(excelViewer.activity, workbook, activeSheet, pRow, pCol,
				pNewValue, pEditingAuthor);
	}

	@Override
	public final void writeState(RandomAccessFile raf) throws IOException {
		raf.writeInt(_sheetId);
		raf.writeInt(_row);
		raf.writeInt(_col);
		raf.writeUTF(_newtext);
		if (_saveAuthor)
			raf.writeUTF(_editingAuthor);
	}

	/**
	 * A null sheet or a missing protection object counts as unprotected; otherwise the result is
	 * the protection object's own check.
	 */
	private static boolean isSheetProtected(HSSFSheet sheet) {
		if (sheet == null)
			return false;

		SheetProtection prs = sheet.B();
		if (prs == null)
			return false;

		if (prs.E())
			return true;

		return false;
	}
}
