package com.dalnevia.office.excel.tableView;

/** The type of ExcelViewer.tableController: the field is never assigned nor read. */
public class TableController {
}
