package com.dalnevia.office.fonts;

/** A cache of loaded fonts (ExcelViewer declares one; nothing calls a member of it yet). */
public class FontsCache {
}
