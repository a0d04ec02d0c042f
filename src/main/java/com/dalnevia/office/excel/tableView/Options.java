package com.dalnevia.office.excel.tableView;

/**
 * The type of ExcelViewer's tableView import of Options: nothing uses it (the validation options are
 * AddDataValidationCommand.Options).
 */
public class Options {
}
