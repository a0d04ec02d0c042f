package com.dalnevia.office.ui.widgets.actionbar;

/** The action bar menu that the spreadsheet viewer names (nothing calls a member of it). */
public class ActionBarMenu {
}
