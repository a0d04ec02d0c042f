package com.dalnevia.office.excel.ui;

/** ExcelViewer is a listener of the ZoomPicker (nothing calls a member of either yet). */
public class ZoomPicker {

    public interface Listener {
    }
}
