package com.dalnevia.office.excel.ui;

/** The list of sheets; ExcelViewer's SheetChoiceListener answers it. */
public class SheetListDialog {

    public interface Listener {
        void onSheetSelected(int index);
    }
}
