package com.dalnevia.office.excel.ui;

/** A dialog picking three values; ExcelViewer's ValuePickedListener answers it. */
public class ValuePickerDialog {

    public interface Listener {
        void onValuesPicked(int first, int second, int third);
    }
}
