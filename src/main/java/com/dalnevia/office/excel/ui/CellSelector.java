/*
 * A single PopupWindow holding a TextView label is created on the first select and reused
 * afterwards. Its position is the table's location in the window plus the start of the cell's
 * column and row. The row and col fields remember the last picked cell, so select can tell whether
 * the marker moved. The dismiss that hide schedules first checks active, so a select made during
 * the hide animation keeps the marker shown.
 */
package com.dalnevia.office.excel.ui;

import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.tableView.TableView;

/**
 * A small marker over the grid that names the picked cell (its A1 reference) at that cell's
 * top-left corner. select(row, col) moves it there and shows it (showSet), hide() plays hideSet
 * and takes it away, dismiss() takes it away at once, clear() hides it and forgets the cell.
 * active tells whether it is on screen.
 */
public class CellSelector {
    private final ExcelViewer viewer;
    public AnimationSet showSet;
    public AnimationSet hideSet;
    public boolean active;
    private PopupWindow popup;
    private TextView label;
    /**
     * -1 means no cell picked, so the first select always counts as a move.
     */
    private int row = -1;
    private int col = -1;

    public CellSelector(ExcelViewer viewer) {
        this.viewer = viewer;
    }

    public final void select(int row, int col) {
        TableView table = viewer.getTableView();
        // Before the table is attached to a window nothing is shown and the stored cell stays as
        // it was.
        if (table == null || table.getWindowToken() == null) {
            return;
        }
        boolean moved = row != this.row || col != this.col;
        this.row = row;
        this.col = col;
        if (popup == null) {
            label = new TextView(table.getContext());
            label.setBackgroundColor(0xE0217346);
            label.setTextColor(0xFFFFFFFF);
            label.setPadding(6, 2, 6, 2);
            popup = new PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Not touchable, so taps pass through to the grid beneath.
            popup.setTouchable(false);
        }
        // Rows are shown counting from 1: row 4 is labelled 5.
        label.setText(org.apache.poi.hssf.b.CellRangeAddressBase.columnName(col) + (row + 1));
        int[] origin = new int[2];
        table.getLocationInWindow(origin);
        int x = origin[0] + table.getColumnStartX(col);
        int y = origin[1] + table.getRowStartY(row);
        if (popup.isShowing()) {
            // -1 for width and height keeps the popup's current size while it moves.
            popup.update(x, y, -1, -1);
        } else {
            popup.showAtLocation(table, Gravity.LEFT | Gravity.TOP, x, y);
        }
        // The show animation replays only on a move or after the marker was hidden, not when the
        // same cell is picked again.
        if (showSet != null && (moved || !active)) {
            label.startAnimation(showSet);
        }
        active = true;
    }

    public final void hide() {
        if (popup == null || !popup.isShowing()) {
            active = false;
            return;
        }
        // active is cleared before the animation so the delayed dismiss can tell whether select
        // ran in the meantime.
        active = false;
        if (hideSet == null) {
            popup.dismiss();
            return;
        }
        label.startAnimation(hideSet);
        label.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!active && popup != null) {
                    popup.dismiss();
                }
            }
        }, hideSet.getDuration());
    }

    public final void dismiss() {
        active = false;
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    public final void clear() {
        hide();
        // Forgetting the cell makes the next select a move, which replays showSet.
        row = -1;
        col = -1;
    }
}
