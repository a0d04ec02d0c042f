package com.dalnevia.office.excel.ui;

/** ExcelViewer is a listener of the GoToDialog (nothing calls a member of either yet). */
public class GoToDialog {

    public interface Listener {
    }
}
