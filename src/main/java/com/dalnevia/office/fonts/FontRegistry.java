package com.dalnevia.office.fonts;

/** The registry of fonts (ExcelViewer declares one; nothing calls a member of it yet). */
public class FontRegistry {
}
