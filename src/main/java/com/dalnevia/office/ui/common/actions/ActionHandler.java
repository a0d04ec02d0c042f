package com.dalnevia.office.ui.common.actions;

/** The handler of an editor's actions; ExcelViewer is a listener (nothing calls a member of one yet). */
public class ActionHandler {

    public interface Listener {
    }
}
