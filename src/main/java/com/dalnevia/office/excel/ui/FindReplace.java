package com.dalnevia.office.excel.ui;

/** Find and replace; ExcelViewer is its listener and callback (nothing calls a member of either yet). */
public class FindReplace {

    public interface Listener {
    }

    public interface Callback {
    }
}
