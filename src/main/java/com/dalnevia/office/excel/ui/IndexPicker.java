package com.dalnevia.office.excel.ui;

/**
 * The role of a picker that answers with an index (the chart type dialog tells the viewer which
 * chart to show). Its implementer in the viewer is ExcelViewer.IndexChangeListener.
 */
public class IndexPicker {

    public interface Listener {
        void onItemPicked(int index);
    }
}
