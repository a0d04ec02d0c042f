package com.dalnevia.office.excel.ui;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;

/**
 * The action mode of the viewer's selection: for a selected picture, chart, text box or shape the
 * shape context menu, for cells (cellMode) the cell context menu. An item runs through the
 * viewer's context-menu handler; closing the mode gives the viewer back its formula field.
 */
public class ActionModeCallback implements ActionMode.Callback {
    private final ExcelViewer viewer;
    private final boolean cellMode;

    public ActionModeCallback(ExcelViewer viewer) {
        this(viewer, false);
    }

    public ActionModeCallback(ExcelViewer viewer, boolean cellMode) {
        this.viewer = viewer;
        this.cellMode = cellMode;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(cellMode ? R.menu.excel_context_menu : R.menu.excel_shapecontext_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = viewer.onContextItemSelected(item);
        mode.finish();
        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (viewer.getTableView() != null) {
            viewer.resetEditing();
        }
    }
}
