package com.dalnevia.office.excel;

/** The viewer's keyboard helper (ExcelViewer declares one; nothing calls a member of it yet). */
public class KeyboardHelper {
}
