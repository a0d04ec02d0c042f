package com.dalnevia.office.excel.ui;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.commands.EditCommentCommand;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.ui.FileOpenActivity;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFComment;

/**
 * The comment dialog of a cell (insert or edit comment, Ctrl+Alt+M): one text field, filled with
 * the comment of the cell at row/col when it has one, else with the given text (the cell itself
 * may be null: the command creates it). OK applies an EditCommentCommand
 * to the cell row/col of the active sheet and hands it to the workbook's undo list.
 */
public class InputBarDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private final ExcelViewer viewer;
    private final FileOpenActivity activity;
    private final int row;
    private final int col;
    private final EditText field;

    public InputBarDialog(ExcelViewer viewer, FileOpenActivity activity, HSSFCell cell, int row, int col, String text) {
        super(activity);
        this.viewer = viewer;
        this.activity = activity;
        this.row = row;
        this.col = col;
        String current = text;
        HSSFSheet sheet = viewer.getActiveSheet();
        HSSFComment comment = sheet != null ? sheet.a(row, col) : null;
        if (comment != null && comment.u != null) {
            current = comment.u.toString();
        }
        field = new EditText(activity);
        field.setMinLines(3);
        field.setText(current != null ? current : "");
        field.setSelection(field.getText().length());
        setTitle(comment != null ? R.string.excel_edit_comment : R.string.excel_insert_comment);
        setView(field);
        setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), this);
    }

    public final String getText() {
        return field.getText().toString();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which != BUTTON_POSITIVE) {
            return;
        }
        try {
            HSSFWorkbook workbook = viewer.workbook;
            HSSFSheet sheet = viewer.getActiveSheet();
            if (workbook == null || sheet == null) {
                return;
            }
            // No author is known to the viewer: the command writes "anonymous" on a new comment.
            EditCommentCommand command = new EditCommentCommand(false);
            command.applyComment(activity, workbook, sheet, row, col, getText(), null);
            workbook.a(command);
            viewer.postUpdateLayout();
        } catch (Throwable e) {
            ErrorReporter.report(activity, e, null);
        }
    }
}
