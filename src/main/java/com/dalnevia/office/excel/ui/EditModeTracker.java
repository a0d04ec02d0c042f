package com.dalnevia.office.excel.ui;

import android.view.View;
import android.view.ViewTreeObserver;

import com.dalnevia.office.excel.ExcelViewer;

/**
 * Started when the viewer enters edit mode: it follows the height of the viewer's layout, which
 * shrinks and grows as the soft keyboard comes and goes, and has the viewer keep its input in
 * view after each change. It removes itself once the viewer is back in view mode.
 */
public class EditModeTracker implements ViewTreeObserver.OnGlobalLayoutListener {
    private final ExcelViewer viewer;
    private View layout;
    private int lastHeight = -1;

    public EditModeTracker(ExcelViewer viewer) {
        this.viewer = viewer;
    }

    public void start() {
        layout = viewer.getExcelLayout();
        if (layout == null) {
            return;
        }
        lastHeight = layout.getHeight();
        layout.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void stop() {
        if (layout != null) {
            layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            layout = null;
        }
    }

    @Override
    public void onGlobalLayout() {
        if (layout == null) {
            return;
        }
        if (viewer.isViewMode()) {
            stop();
            return;
        }
        int height = layout.getHeight();
        if (height != lastHeight) {
            lastHeight = height;
            viewer.ensureInputVisible();
        }
    }
}
