package com.dalnevia.office.ui;

/** An editor's print callbacks (ExcelViewer is one; nothing calls a member of it yet). */
public interface PrintCallbacks {
}
