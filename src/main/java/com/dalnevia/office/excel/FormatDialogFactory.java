package com.dalnevia.office.excel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.dalnevia.office.excel.ui.GoToCellDialog;

/**
 * Makes the go-to-cell dialog (menu "Go to cell"): a reference such as B12, $C$3, C (a column) or 7
 * (a row) is typed; OK hands its row and column to the listener (a missing part is 0), a text that
 * is no reference does nothing.
 */
public final class FormatDialogFactory {

    private FormatDialogFactory() {
    }

    public static Dialog create(Activity activity, final GoToCellDialog.OnCellSelectedListener listener) {
        final EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        return new AlertDialog.Builder(activity).setTitle(R.string.excel_menu_go_to_cell).setView(field)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int[] cell = org.apache.poi.hssf.b.CellRangeAddress.cell(field.getText().toString().trim());
                        if (cell != null) {
                            listener.onTableScrolled(Math.max(cell[0], 0), Math.max(cell[1], 0));
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).create();
    }
}
