package com.dalnevia.office.excel.ui;

/** A popup of choices; ExcelViewer's PopupChoiceListener answers it. */
public class ChoicePopup {

    public interface ChoiceListener {
        void onChoiceMade(int index);
    }
}
