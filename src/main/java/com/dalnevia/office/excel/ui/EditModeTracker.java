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
    private boolean keyboardShown;

    public EditModeTracker(ExcelViewer viewer) {
        this.viewer = viewer;
    }

    public void start() {
        layout = viewer.getExcelLayout();
        if (layout == null) {
            return;
        }
        keyboardShown = isKeyboardShown();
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
        // only the keyboard's coming and going, not a bar shown over the grid
        boolean shown = isKeyboardShown();
        if (shown != keyboardShown) {
            keyboardShown = shown;
            viewer.ensureInputVisible();
        }
    }

    /** The layout is shorter than half the screen, as the viewer judges the keyboard. */
    private boolean isKeyboardShown() {
        int height = layout.getHeight();
        return height > 0 && height < layout.getResources().getDisplayMetrics().heightPixels / 2;
    }
}
