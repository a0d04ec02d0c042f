/*
 * The constructor turns the selection's bounds into the range and looks up the link at its
 * top-left cell in the sheet's hyperlinks. That link fills the field and picks the title. The
 * dialog is the listener of both buttons. onClick acts only on OK with a non-blank address: it
 * applies a new command, passes it to workbook.a and asks the viewer for a layout update, and any
 * throwable is reported instead of escaping the click.
 */
package com.dalnevia.office.excel.ui;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.commands.EditHyperlinkCommand;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.ui.FileOpenActivity;

import org.apache.poi.hssf.a.SheetHyperlinks;
import org.apache.poi.hssf.b.CellRangeAddress;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;

/**
 * The hyperlink dialog of the selection (insert or edit hyperlink): one address field, filled
 * with the address of the link on the active cell when there is one. OK applies an
 * EditHyperlinkCommand to the selection's range (it edits the link over that range, else adds
 * one) and hands it to the workbook's undo list.
 */
public class CellEditDialog extends AlertDialog implements DialogInterface.OnClickListener {
    /**
     * May be null: then no link is looked up and OK does nothing.
     */
    private final HSSFSheet sheet;
    private final ExcelViewer viewer;
    private final FileOpenActivity activity;
    private final CellRangeAddress range;
    private final EditText field;

    public CellEditDialog(HSSFSheet sheet, ExcelViewer viewer, FileOpenActivity activity, HSSFCell cell, Selection selection) {
        super(activity);
        this.sheet = sheet;
        this.viewer = viewer;
        this.activity = activity;
        // The range is built from the selection's values when the dialog opens, so later selection
        // changes do not move where the link goes.
        this.range = new CellRangeAddress(selection.top, selection.bottom, selection.left, selection.right);
        SheetHyperlinks links = sheet != null ? sheet.z() : null;
        // Only the top-left cell of the selection (top, left) decides whether the dialog edits or
        // inserts.
        SheetHyperlinks.Hyperlink link = links != null ? links.a(selection.top, selection.left) : null;
        field = new EditText(activity);
        field.setSingleLine(true);
        field.setText(link != null ? link.b() : "");
        // Places the cursor after any prefilled address.
        field.setSelection(field.getText().length());
        setTitle(link != null ? R.string.excel_edit_hyperlink : R.string.excel_insert_hyperlink);
        setView(field);
        setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), this);
    }

    public final String getAddress() {
        // Trimmed, so an address made only of spaces counts as empty and OK ignores it.
        return field.getText().toString().trim();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel also comes here and leaves at this check.
        if (which != BUTTON_POSITIVE || getAddress().length() == 0) {
            return;
        }
        try {
            HSSFWorkbook workbook = viewer.workbook;
            if (workbook == null || sheet == null) {
                return;
            }
            EditHyperlinkCommand command = new EditHyperlinkCommand();
            command.applyLink(viewer, workbook, sheet, getAddress(), range);
            workbook.a(command);
            viewer.postUpdateLayout();
        } catch (Throwable t) {
            // The failure is reported to the user and the dialog still closes.
            ErrorReporter.report(activity, t, null);
        }
    }
}
