/*
 * Lays out chart previews from a DataProvider in a table with three per row, and tracks which
 * preview is selected. setDataProvider has to run first: it builds the rows and the previews list
 * that setSelectedPreview, setFocusPreview, updateVisibility and onMeasure read. Each of those
 * returns early or skips work while that list is null. During measuring, each preview is given a
 * third of the offered width, capped by maxCellWidth. Most methods wrap their bodies in catch
 * blocks that discard any error.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

public class MultipleChartPreview extends TableLayout {

    /**
     * Source of the preview count and of each preview's title, visibility and drawing; indexes run
     * from 0 to getPreviewCount() - 1.
     */
    public interface DataProvider {
        int getPreviewCount();
        String getPreviewTitle(int index);
        /**
         * The returned value is passed straight to View.setVisibility, so it must be View.VISIBLE,
         * INVISIBLE or GONE.
         */
        int getPreviewVisibility(int index);
        void drawPreview(int index, Canvas canvas, Rect bounds);
        void onPreviewSelected(int index);
    }

    /**
     * Last cell width sent to the previews; 0 means none has been sent yet, so the next measure
     * pass pushes a width.
     */
    private int cellWidth = 0;
    /**
     * Upper bound for a cell width in pixels; initSizes resets it to 200 scaled by the display's
     * scaledDensity.
     */
    protected int maxCellWidth = 50;
    protected float scaledDensity = 1;
    /**
     * Index of the preview currently marked selected; it starts at 0, and a negative value means
     * none.
     */
    private int selectedIndex;
    private DataProvider dataProvider;
    private List<ChartPreviewView> previews;

    public MultipleChartPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        initSizes();
    }

    public MultipleChartPreview(Context context) {
        super(context);

        initSizes();
    }

    /**
     * If the display lookup fails, the density stays 1 and the cap falls back to 200 px; a
     * scaledDensity of 2.0 gives a maxCellWidth of 400.
     */
    private void initSizes() {
        try {
            scaledDensity = 1;

            WindowManager wm = (WindowManager) getContext().getSystemService(
                    Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);

            scaledDensity = metrics.scaledDensity;
        } catch (Throwable e) {
        }

        maxCellWidth = (int) (200 * scaledDensity);
    }

    /**
     * Replaces the previews list and resets cellWidth to 0, so the next measure pass sizes the new
     * previews.
     */
    public void setDataProvider(DataProvider dataProvider) {
        try {
            this.dataProvider = dataProvider;
            this.previews = new ArrayList<ChartPreviewView>();
            this.cellWidth = 0;

            TableRow currentRow = null;
            int count = this.dataProvider.getPreviewCount();
            for (int i = 0; i < count; i++) {
                // Three previews per row
                if (i % 3 == 0) {
                    // Indexes 0, 3, 6 and so on start a new row, so currentRow is set before any
                    // preview is added to it.
                    currentRow = new TableRow(getContext());
                    this.addView(currentRow, new TableLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                ChartPreviewView preview = new ChartPreviewView(dataProvider, i, getContext());
                // Fixed starting cell size of 200 by 110 px; onMeasure later passes the computed
                // width to each preview through setCalculatedWidth.
                TableRow.LayoutParams lp = new TableRow.LayoutParams(200, 110);

                this.previews.add(preview);
                currentRow.addView(preview, lp);
            }

            invalidate();
        } catch (Throwable e) {
        }
    }

    /**
     * Unmarks the previously selected preview, marks the new one and invalidates both so they
     * redraw; a negative index clears the selection. An index outside the list throws and is
     * swallowed, which leaves selectedIndex unchanged.
     */
    public void setSelectedPreview(int selectedIndex) {
        try {
            if (this.previews == null) {
                return;
            }

            if (this.selectedIndex >= 0) {
                this.previews.get(this.selectedIndex).setSelected(false);
                this.previews.get(this.selectedIndex).invalidate();
            }

            if (selectedIndex >= 0) {
                this.previews.get(selectedIndex).setSelected(true);
                this.previews.get(selectedIndex).invalidate();
            }

            this.selectedIndex = selectedIndex;
        } catch (Throwable e) {
        }
    }


    /**
     * Moves input focus to the preview at focusedIndex; a negative index does nothing.
     */
    public void setFocusPreview(int focusedIndex) {
        try {
            if (this.previews == null) {
                return;
            }

            if (focusedIndex >= 0) {
                this.previews.get(focusedIndex).requestFocus();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Re-reads every preview's visibility from the provider, so call it after the provider's
     * visibility data changes.
     */
    public final void updateVisibility() {
        try {
            if (this.previews == null) {
                return;
            }

            if (dataProvider == null) {
                return;
            }

            int count = this.previews.size();
            for (int i = 0; i < count; i++) {
                ChartPreviewView preview = this.previews.get(i);
                preview.setVisibility(dataProvider.getPreviewVisibility(i));
                preview.invalidate();
            }
        } catch (Throwable e) {
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            // A width of 900 px with a maxCellWidth of 400 gives 300 px cells, while 1500 px is
            // capped at 400. When the raw third equals cellWidth, the previews are left alone and
            // only the table is measured.
            int newWidth = width / 3;
            if(cellWidth == newWidth) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            if (newWidth > maxCellWidth) {
                newWidth = maxCellWidth;
            }

            this.cellWidth = newWidth;

            if (previews != null) {
                for(ChartPreviewView preview : previews) {
                    preview.setCalculatedWidth(newWidth);
                }
            }

            // Runs after the new width is pushed, so the rows measure previews that already carry
            // it.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (Throwable e) {
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        try {
            super.onSizeChanged(w, h, oldw, oldh);
        } catch (Exception e) {
        }
    }
}
