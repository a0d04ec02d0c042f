package com.dalnevia.office.ui.controls.actions;

/** The controls' action handler that the spreadsheet viewer names (nothing calls a member of it). */
public class ActionHandler {
}
