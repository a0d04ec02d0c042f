package com.dalnevia.office.ui;

/** An editor's document callbacks (ExcelViewer is one; nothing calls a member of it yet). */
public interface DocumentCallbacks {
}
