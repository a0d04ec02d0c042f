package com.dalnevia.office.excel.formattedText;

/** The laid-out form of a formatted text (ExcelViewer.textLayout's type; nothing fills it yet). */
public class FormattedTextLayout {
}
