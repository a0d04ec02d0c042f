package com.dalnevia.office.excel.tableView;

/** The selected chart of the table (ExcelViewer declares one; nothing calls a member of it yet). */
public class ChartSelection {
}
