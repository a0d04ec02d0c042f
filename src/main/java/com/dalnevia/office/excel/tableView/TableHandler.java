package com.dalnevia.office.excel.tableView;

/** The table's handler (ExcelViewer declares one; nothing calls a member of it yet). */
public class TableHandler {
}
