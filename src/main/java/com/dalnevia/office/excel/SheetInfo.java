package com.dalnevia.office.excel;

/** What the viewer keeps about a sheet (ExcelViewer declares an array of them; nothing reads one yet). */
public class SheetInfo {
}
