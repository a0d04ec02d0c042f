package com.dalnevia.office.excel.tableView;

/**
 * The layout of the table's panes (TableView.paneLayout). The first commit declares the field and never reads it.
 */
public class PaneLayout {
}
