package com.dalnevia.office.excel;

/** Cut, copy and paste actions of the table; ExcelViewer's CutReceiver answers them. */
public class ActionController {

    public interface Callback {
        void onCut();

        void onCopy();

        void onPaste();
    }
}
