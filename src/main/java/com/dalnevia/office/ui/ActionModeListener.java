package com.dalnevia.office.ui;

/** A viewer that answers the action modes it starts (ExcelViewer imports it; nothing calls a member of it yet). */
public interface ActionModeListener {
}
