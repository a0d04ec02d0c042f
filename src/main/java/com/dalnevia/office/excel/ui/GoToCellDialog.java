package com.dalnevia.office.excel.ui;

/** The go-to-cell dialog; ExcelViewer's IndexOpsCallback answers it. */
public class GoToCellDialog {

    public interface OnCellSelectedListener {
        void onTableScrolled(int newRow, int newCol);
    }
}
