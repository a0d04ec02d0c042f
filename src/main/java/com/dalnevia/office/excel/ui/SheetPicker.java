package com.dalnevia.office.excel.ui;

/** ExcelViewer is a listener of the SheetPicker (nothing calls a member of either yet). */
public class SheetPicker {

    public interface Listener {
    }
}
