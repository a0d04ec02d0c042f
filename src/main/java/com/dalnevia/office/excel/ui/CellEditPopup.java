package com.dalnevia.office.excel.ui;

/** The type of ExcelViewer's field (or import) of this name: nothing calls a member of it. */
public class CellEditPopup {
}
