package com.dalnevia.office.excel.tableView;

/** The type of ExcelViewer.cellSelection: the field is never assigned nor read (the grid's selection is Selection). */
public class CellSelection {
}
