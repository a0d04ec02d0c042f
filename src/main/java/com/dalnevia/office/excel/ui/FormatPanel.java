/*
 * Keeps a white list panel that starts hidden, is attached to the table view's parent and is
 * placed by margins below a cell. A ListSource loads the items for one cell once and writes a pick
 * back: DropDownListSource reads the cell's data validation list, and EditListSource offers the
 * totals functions and writes a SUBTOTAL formula. loadItems copies the source's items into
 * valueAdapter, moveTo attaches and places the panel, and onItemClick hides it and hands the pick
 * to listSource. Hiding may run through hideAnimation, whose end sets the panel GONE and gives
 * focus back to the table.
 */
package com.dalnevia.office.excel.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.exceptions.ErrorReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.Table;
import org.apache.poi.hssf.usermodel.DataValidations;

/**
 * The drop-down list under a cell: the items of the cell's list validation (DropDownListSource),
 * or in a table's totals row the totals functions (EditListSource). ExcelViewer measures the cell
 * (cellLeft .. cellBottom, the table's visibleBounds), picks the source, loadItems fills the list,
 * moveTo places the panel under the cell and the viewer shows it. A tap on an item writes it into
 * the cell and hides the panel.
 */
public class FormatPanel implements AdapterView.OnItemClickListener, Animation.AnimationListener {
    /**
     * Held weakly so the panel does not keep the viewer alive; getViewer can return null, which
     * moveTo and onAnimationEnd check.
     */
    private final WeakReference<ExcelViewer> viewerRef;
    private final LinearLayout popupLayout;
    private final ListView listView;
    /**
     * Set from outside. While it is null, loadItems reports false and a tap applies nothing.
     */
    public ArrayAdapter valueAdapter;
    public AnimationSet showAnimation;
    public AnimationSet hideAnimation;
    public int cellLeft;
    public int cellTop;
    public int cellRight;
    public int cellBottom;
    /**
     * Of these placement fields, only viewLeft and viewRight are read in this class, by moveTo, as
     * the width the panel must fit in.
     */
    public final Rect visibleBounds = new Rect();
    public int viewLeft;
    public int viewTop;
    public int viewRight;
    public int viewBottom;
    public int row;
    public int col;
    public ListSource listSource;

    public FormatPanel(ExcelViewer viewer) {
        viewerRef = new WeakReference<>(viewer);
        popupLayout = new LinearLayout(viewer.activity);
        popupLayout.setOrientation(LinearLayout.VERTICAL);
        popupLayout.setBackgroundColor(0xFFFFFFFF);
        // Starts GONE, so isShowing stays false until the panel is made visible and attached.
        popupLayout.setVisibility(View.GONE);
        listView = new ListView(viewer.activity);
        popupLayout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public final ExcelViewer getViewer() {
        return viewerRef.get();
    }

    public final ListView getValueList() {
        return listView;
    }

    public final ListView getListView() {
        return listView;
    }

    public final LinearLayout getPopupLayout() {
        return popupLayout;
    }

    public final boolean isShowing() {
        // Both conditions are needed, since a panel taken out of its parent can still be VISIBLE.
        return popupLayout.getVisibility() == View.VISIBLE && popupLayout.getParent() != null;
    }

    /** Fills the list with the source's items; false when there are none to show. */
    public final boolean loadItems(TableView table, ListSource source) {
        List<String> items = source.getItems();
        // Nothing to show leaves the adapter as it was, so a false result keeps the old rows.
        if (valueAdapter == null || items.isEmpty()) {
            return false;
        }
        // Cleared first so an earlier cell's items do not stay. The source caches its list, so a
        // second call shows the same items.
        valueAdapter.clear();
        for (String item : items) {
            valueAdapter.add(item);
        }
        valueAdapter.notifyDataSetChanged();
        return true;
    }

    /** Places the panel at (x, y) of the table (below the cell), inside the table's visible width. */
    public final void moveTo(int x, int y) {
        ExcelViewer viewer = getViewer();
        TableView table = viewer != null ? viewer.getTableView() : null;
        if (table == null || !(table.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) table.getParent();
        // The panel is moved into the table's parent once, and later calls only change its
        // margins. It is taken out of any other parent first, because Android throws when adding a
        // view that still has a parent.
        if (popupLayout.getParent() != parent) {
            if (popupLayout.getParent() instanceof ViewGroup) {
                ((ViewGroup) popupLayout.getParent()).removeView(popupLayout);
            }
            parent.addView(popupLayout, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        int width = viewRight - viewLeft;
        int minWidth = table.getUnitConverter().toPixels(150);
        // Keeps 150 units, converted to pixels, of room to the right edge. With a width of 600 px
        // and minWidth 300 px, x = 450 becomes 300. A width below minWidth sets x to 0, and with
        // no width known (0) x is left alone.
        if (width > 0 && x > width - minWidth) {
            x = Math.max(0, width - minWidth);
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) popupLayout.getLayoutParams();
        // The margins count from the parent's edge, so the table's own left and top are added; a
        // negative x or y counts as 0.
        params.leftMargin = table.getLeft() + Math.max(0, x);
        params.topMargin = table.getTop() + Math.max(0, y);
        popupLayout.setLayoutParams(params);
    }

    public final void hide() {
        if (!isShowing()) {
            return;
        }
        // With an animation the panel stays visible until onAnimationEnd hides it. Without one it
        // goes GONE at once, and focus is not moved.
        if (hideAnimation != null) {
            popupLayout.startAnimation(hideAnimation);
        } else {
            popupLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListSource source = listSource;
        Object item = valueAdapter != null ? valueAdapter.getItem(position) : null;
        // Source and item are read before hiding, and the cell is written while any hide animation
        // still runs.
        hide();
        if (source != null && item != null) {
            source.apply(position, item.toString());
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == hideAnimation) {
            popupLayout.setVisibility(View.GONE);
            ExcelViewer viewer = getViewer();
            if (viewer != null && viewer.getTableView() != null) {
                viewer.getTableView().requestFocus();
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /** The items offered for the cell (row, col) and what a pick does. */
    public abstract static class ListSource {
        protected final ExcelViewer viewer;
        protected final int row;
        protected final int col;
        private List<String> items;

        protected ListSource(ExcelViewer viewer, int row, int col) {
            this.viewer = viewer;
            this.row = row;
            this.col = col;
        }

        protected abstract List<String> loadItems();

        /** Writes the picked item (at position) into the cell. */
        protected abstract void apply(int position, String value);

        /**
         * Loads once and caches. A null result, a RuntimeException or a missing viewer all cache
         * an empty list, so a failed load is not retried for this source.
         */
        public final List<String> getItems() {
            if (items == null) {
                List<String> loaded = null;
                try {
                    loaded = viewer != null ? loadItems() : null;
                } catch (RuntimeException e) {
                    loaded = null;
                }
                items = loaded != null ? loaded : new ArrayList<String>();
            }
            return items;
        }

        public final boolean hasItems() {
            return !getItems().isEmpty();
        }

        /**
         * With totals, the three-argument setCellText also passes totalRowOption. Any failure,
         * even an Error, is reported through ErrorReporter and not thrown to the caller.
         */
        protected final void setCellText(String text, int totalRowOption, boolean totals) {
            TableView table = viewer.getTableView();
            if (table == null) {
                return;
            }
            try {
                if (totals) {
                    table.setCellText(viewer.activity, text, totalRowOption);
                } else {
                    table.setCellText(viewer.activity, text);
                }
            } catch (Throwable t) {
                ErrorReporter.report(viewer.activity, t, null);
            }
        }
    }

    /** The list of the cell's data validation (a written list or a range's values). */
    public static class DropDownListSource extends ListSource {
        public DropDownListSource(ExcelViewer viewer, int row, int col) {
            super(viewer, row, col);
        }

        @Override
        protected List<String> loadItems() {
            TableView table = viewer.getTableView();
            DataValidations validations = table != null ? table.getDataValidation() : null;
            HSSFSheet sheet = viewer.getActiveSheet();
            if (validations == null || sheet == null) {
                return null;
            }
            // A missing table, validations or sheet returns null, which getItems turns into an
            // empty list.
            return DataValidations.listItems(validations.b(row, col), row, col, viewer.workbook, sheet);
        }

        @Override
        protected void apply(int position, String value) {
            // The picked text goes in as plain cell text, with no totals option.
            setCellText(value, 0, false);
        }
    }

    /**
     * The totals functions of a table's totals-row cell; the position is the function code the
     * table keeps (0 none, 1 average, 2 count, 3 count numbers, 4 max, 5 min, 6 sum, 7 standard
     * deviation, 8 variance), the cell gets the SUBTOTAL formula over the column's data rows.
     */
    public static class EditListSource extends ListSource {
        /**
         * Indexed by list position: 1 average 101, 2 count 103, 3 count numbers 102, 4 max 104, 5
         * min 105, 6 sum 109, 7 standard deviation 107, 8 variance 110. SUBTOTAL codes above 100
         * leave hidden rows out.
         */
        private static final int[] SUBTOTAL_CODES = {0, 101, 103, 102, 104, 105, 109, 107, 110};

        public EditListSource(ExcelViewer viewer, int row, int col) {
            super(viewer, row, col);
        }

        @Override
        protected List<String> loadItems() {
            // The positions of this list must line up with SUBTOTAL_CODES, since apply indexes the
            // codes by the tapped position.
            return new ArrayList<>(Arrays.asList(viewer.activity.getResources().getStringArray(R.array.excel_total_row_functions)));
        }

        @Override
        protected void apply(int position, String value) {
            TableView table = viewer.getTableView();
            Table tableModel = table != null ? table.getTableForSelectedCell() : null;
            // A position without a code, or no table at the selected cell, changes nothing.
            if (tableModel == null || position < 0 || position >= SUBTOTAL_CODES.length) {
                return;
            }
            String text = "";
            // Position 0 writes empty text with option 0, which clears the total.
            if (position > 0) {
                String column = org.apache.poi.hssf.b.CellRangeAddressBase.columnName(col);
                int first = tableModel.a.a + 2;
                int last = tableModel.a.c;
                // Worked example: position 6, tableModel.a.a = 3, tableModel.a.c = 20 and a column
                // name of C give =SUBTOTAL(109,C5:C20).
                text = "=SUBTOTAL(" + SUBTOTAL_CODES[position] + "," + column + first + ":" + column + last + ")";
            }
            setCellText(text, position, true);
        }
    }
}
