package com.dalnevia.office.excel.ui;

/** A popup picking an item by index; ExcelViewer's ChartPickListener answers it. */
public class ItemPickerPopup {

    public interface OnItemPickedListener {
        void onItemPicked(int idx);
    }
}
