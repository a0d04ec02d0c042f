package com.dalnevia.office.ui;

/** Hears a click on an item of an editor's lists (ExcelViewer imports it; nothing calls a member of it yet). */
public interface ItemClickListener {
}
