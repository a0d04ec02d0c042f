package com.dalnevia.office.fonts;

/** A list of fonts (ExcelViewer declares one; nothing calls a member of it yet). */
public class FontList {
}
