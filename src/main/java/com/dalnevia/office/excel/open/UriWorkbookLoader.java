package com.dalnevia.office.excel.open;

/**
 * The workbook loader that the spreadsheet viewer names (nothing calls a member of it: the viewer
 * opens its files through excel.loader.WorkbookLoader and the format loaders).
 */
public class UriWorkbookLoader {
}
