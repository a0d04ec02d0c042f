package com.dalnevia.office.ui;

/** Hears a document's password prompt (ExcelViewer imports it; nothing calls a member of it yet). */
public interface PasswordListener {
}
