package com.dalnevia.office.excel.tableView;

/** The choice between the internal reader and the PDF export; ExcelViewer's ModeChangeListener answers it. */
public class ReaderModeChooser {

    public interface Listener {
        void onChoice(boolean keepInternalReader);
    }
}
