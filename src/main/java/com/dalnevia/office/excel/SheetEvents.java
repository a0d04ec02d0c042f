package com.dalnevia.office.excel;

/** Events of the sheets; ExcelViewer is a listener (nothing calls a member of one yet). */
public class SheetEvents {

    public interface Listener {
    }
}
