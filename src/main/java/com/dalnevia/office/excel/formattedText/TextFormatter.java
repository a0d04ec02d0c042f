package com.dalnevia.office.excel.formattedText;

/** Formats text runs (ExcelViewer.textFormatter's type; nothing fills it yet). */
public class TextFormatter {
}
