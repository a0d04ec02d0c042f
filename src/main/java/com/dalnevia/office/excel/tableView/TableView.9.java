package com.dalnevia.office.excel.tableView;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.View;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.SelectionExtender;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.ui.BaseScrollView;
import java.text.DateFormat;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.ax;
import org.apache.poi.hssf.usermodel.bb;

public class TableView extends BaseScrollView implements GestureDetector.OnDoubleTapListener,
                                                   GestureDetector.OnGestureListener,
                                                   com.dalnevia.office.excel.model.SheetController.ContentListener,
                                                   com.dalnevia.office.excel.model.SheetController.ContentObserver,
                                                   com.dalnevia.office.excel.model.SheetController.ContentCallback, ScrollBarHost.ViewListener,
                                                   com.dalnevia.office.ui.controls.actions.ActionDispatcher.ActionListener, ax.a_2 {

    /**
     * Interface for callbacks to be invoked when the spreadsheet grid needs to
     * communicate some change or event to outside components.
     */
    public interface ViewCallbacks {
        void onMessage(String message);

        void onRefresh();

        void onError(Throwable err);

        void onClose();

        void onRowChanged(int row);

        void onColumnChanged(int col);

        void onCellSelected(int startRow, int startCol);

        DateFormat getDateFormat();

        void onSheetChanged(org.apache.poi.hssf.usermodel.o sheet);

        void onZoomChanged(int zoom);
    }

    public interface MessageListener {
        void onMessage(String msg);
    }

    public interface EditListener {
        void onNameChanged(String a, String b);

        void onFlagChanged(String a, boolean b);

        void onModeChanged(boolean c);
    }
    protected static final class BorderStyle {
        protected RectF bounds = null;
        protected boolean drawTop = true;
        protected boolean drawLeft = true;
        protected boolean drawRight = true;
        protected boolean drawBottom = true;
    }
    protected static final class ScrollState {
        protected int row = 0;
        protected int column = 0;
        protected int count = 0;
        protected boolean dirty = false;
    }
    protected static final class CellBounds {
        protected int startRow;
        protected int left;
        protected int endRow;
        protected int endCol;
        protected int anchorRow;
        protected int anchorCol;
    }

    public static boolean globalFlag;

    private boolean dragging = false;
    public final class HideKeysTask implements Runnable {
        @Override
        public final void run() {
            if (excelViewer == null) {
                return;
            }
            try {
                if (excelViewer.destroyed) {
                    return;
                }
                // The key controller is activated before the keys are hidden. The number keys are
                // hidden only when the view is shorter than getHeightMin().
                excelViewer.keyController.setActive(true);
                excelViewer.setKeysVisible(false);
                if (!excelViewer.ready) {
                    excelViewer.showKeyPanel();
                }
                if (!excelViewer.keysEnabled) {
                    return;
                }
                if (getHeight() >= getHeightMin()) {
                    return;
                }
                final NumberKeys keys = excelViewer.getKeys();
                if (keys != null && keys.getVisibility() != View.GONE) {
                    keys.setVisibility(View.GONE);
                }
            } catch (final Throwable e) {
                // the viewer may be torn down while this runs; ignore
            }
        }
    }

    public final class ShowKeysTask implements Runnable {
        @Override
        public final void run() {
            if (excelViewer == null) {
                return;
            }
            try {
                if (excelViewer.destroyed) {
                    return;
                }
                // The layout is refreshed before the key controller is released and the keys are
                // shown.
                excelViewer.refreshLayout();
                excelViewer.keyController.setActive(false);
                excelViewer.setKeysVisible(true);
                if (!excelViewer.keysEnabled) {
                    return;
                }
                final NumberKeys keys = excelViewer.getKeys();
                if (keys != null && keys.getVisibility() != View.VISIBLE) {
                    keys.setVisibility(View.VISIBLE);
                }
            } catch (final Throwable e) {
                // the viewer may be torn down while this runs; ignore
            }
        }
    }

    protected final class RefreshTask extends TimerTask {
        @Override
        public final void run() {
            autoSizeHeadings();
        }
    }
    /**
     * Measured once from the painter's font, top to bottom. Setting activeRow2 back to -1 forces a
     * new measurement, for example after the font changes.
     */
    public int getHeadingRowHeightInPixels() {
        if (activeRow2 == -1) {
            final Paint paint = new Paint();
            gridPainter.configurePaint(paint);
            final Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            activeRow2 = fm.bottom - fm.top;
        }
        return activeRow2;
    }
    /**
     * The heading column is sized by the digit count of the bottom row index: 2, 3, 4 or 5
     * character widths, plus 5 pixels. Example: bottom row 250 at 7 px per character gives 21 + 5
     * = 26. The width without the 5 is kept in columnCount for getLastHeadingColumnWidth.
     */
    public int computeHeadingColumnWidth(int bottom) {
        if (bottom < 100) {
            this.columnCount = (int) getDefaultCharWidthInPixels() << 1;
        } else if (bottom < 1000) {
            this.columnCount = 3 * (int) getDefaultCharWidthInPixels();
        } else if (bottom < 10000) {
            this.columnCount = (int) getDefaultCharWidthInPixels() << 2;
        } else {
            this.columnCount = 5 * (int) getDefaultCharWidthInPixels();
        }
        return this.columnCount + 5;
    }

    public int getLastHeadingRowHeight() {
        return activeRow2;
    }

    public int getLastHeadingColumnWidth() {
        return columnCount;
    }

    /**
     * Returns 0 when nothing is frozen, so callers can treat it as a row count.
     */
    public int getFreezeRow() {
        if (this.sheetModel.isFrozen()) {
            return this.sheetModel.getFrozenRow();
        }
        return 0;
    }

    public int getFreezeCol() {
        if (this.sheetModel.isFrozen()) {
            return this.sheetModel.getFrozenCol();
        }
        return 0;
    }


    /**
     * Returns the height in pixels of the given row, converted from the
     * sheet's row height.
     *
     * @param index The row index.
     * @return The pixel height of the row at the given index.
     */
    private int computeRowPixels(int index) {
        return metrics.unitsToPixels(this.sheetModel.getRowHeightUnits(index));
    }

    /**
     * Returns the width in pixels of the given column, converted from the
     * sheet's column width using the default character width.
     *
     * @param index The column index.
     * @return The pixel width of the column at the given index.
     */
    private int computeColumnPixels(int index) {
        // Width units are scaled by the character width and divided by 256, and the +128 rounds to
        // nearest. Example: 2560 units at 7 px per character gives (17920 + 128) / 256 = 70.5,
        // truncated to 70.
        return (int) ((this.sheetModel.getColumnWidthUnits(index) * getDefaultCharWidthInPixels() + 128) / 256.0f);
    }

    /**
     * Returns the maximum height of a filter button, in pixels.
     */
    public int getMaxFilterButtonHeight() {
        return metrics.scaleToPixels(14);
    }
    public final int emuToPixels(final int emu) {
        // Without metrics, 914400 EMU map to 144 pixels. With metrics, the conversion is
        // delegated.
        return (this.metrics == null) ? (int) (emu * 144 / 914400.0f) : this.metrics.emuToPixels(emu);
    }

    public final int pixelsToEmu(final int pixels) {
        // The metrics branch also divides by density. Both branches truncate, so a round trip
        // through emuToPixels can drift by a pixel's worth of EMU.
        return (this.metrics == null) ? (int) (pixels * 914400.0f / 144.0f) : (int) (pixels * 914400.0f / (this.metrics.density * 144.0f));
    }

    /**
     * colOffsets holds row start offsets, and a row's height is the distance to the next start
     * less one gap pixel. The last two entries, and any row beyond the array, are measured from
     * the sheet model instead. A negative index gives 0.
     */
    public final int getRowHeight(final int n) {
        if (this.colOffsets == null) {
            return this.metrics.unitsToPixels(this.sheetModel.getRowHeightUnits(n));
        }
        if (n < 0) {
            return 0;
        }
        if (n >= this.colOffsets.length - 2) {
            return this.metrics.unitsToPixels(this.sheetModel.getRowHeightUnits(n));
        }
        return this.colOffsets[n + 1] - this.colOffsets[n] - 1;
    }

    protected GridPainter gridPainter;
    protected UnitConverter metrics;
    protected TableSheet sheetModel = new DefaultTableSheet();

    /**
     * A hidden row, with zero or negative units, adds nothing, not even the gap pixel.
     */
    public final int getRowHeightIncludingGap(final int n) {
        if (this.colOffsets == null) {
            final int n2 = this.sheetModel.getRowHeightUnits(n);
            if (n2 > 0) {
                return this.metrics.unitsToPixels(n2) + 1;
            }
            return 0;
        } else {
            if (n < 0) {
                return 0;
            }
            if (n >= this.colOffsets.length - 2) {
                final int n3 = this.sheetModel.getRowHeightUnits(n);
                if (n3 > 0) {
                    return this.metrics.unitsToPixels(n3) + 1;
                }
                return 0;
            } else {
                return this.colOffsets[n + 1] - this.colOffsets[n];
            }
        }
    }
    public int getDefaultRowHeightInPixels() {
        return this.metrics.unitsToPixels(this.sheetModel.getDefaultRowUnits());
    }

    /**
     * zoomScale holds the cached character width, so this measures it on demand just as
     * getDefaultCharWidthInPixels does.
     */
    public int getDefaultColWidthInPixels() {
        float n2;
        if (zoomScale < 0.0f) {
            n2 = getDefaultCharWidthInPixels();
        } else {
            n2 = zoomScale;
        }
        return (int) ((this.sheetModel.getDefaultColUnits() * n2 + 128.0f) / 256.0f);
    }
    protected int defaultRowHeight = 24;
    public int scrollX = 0;
    public int scrollY = 0;
    public final int getColumnWidth(final int col) {
        float n2 = 0f;
        if (this.columnEdges == null) {
            if (this.zoomScale < 0.0f) {
                n2 = getDefaultCharWidthInPixels();
            } else {
                n2 = this.zoomScale;
            }
            return (int) ((this.sheetModel.getColumnWidthUnits(col) * n2 + 128.0f) / 256.0f);
        }
        if (col < 0) {
            return 0;
        }
        if (col >= this.columnEdges.length - 2) {
            if (this.zoomScale < 0.0f) {
                n2 = getDefaultCharWidthInPixels();
            } else {
                n2 = this.zoomScale;
            }
            return (int) ((this.sheetModel.getColumnWidthUnits(col) * n2 + 128.0f) / 256.0f);
        }
        return this.columnEdges[col + 1] - this.columnEdges[col] - 1;
    }

    /**
     * A column of zero computed width adds no gap pixel, so hidden columns take no space.
     */
    public final int getColumnWidthIncludingGap(final int n) {
        float n2;
        if (this.columnEdges == null) {
            if (this.zoomScale < 0.0f) {
                n2 = getDefaultCharWidthInPixels();
            } else {
                n2 = this.zoomScale;
            }
            final int n3 = (int) ((this.sheetModel.getColumnWidthUnits(n) * n2 + 128.0f) / 256.0f);
            if (n3 > 0) {
                return n3 + 1;
            }
            return n3;
        } else {
            if (n < 0) {
                return 0;
            }
            if (n >= this.columnEdges.length - 2) {
                if (this.zoomScale < 0.0f) {
                    n2 = getDefaultCharWidthInPixels();
                } else {
                    n2 = this.zoomScale;
                }
                final int n4 = (int) ((this.sheetModel.getColumnWidthUnits(n) * n2 + 128.0f) / 256.0f);
                if (n4 > 0) {
                    return n4 + 1;
                }
                return n4;
            } else {
                return this.columnEdges[n + 1] - this.columnEdges[n];
            }
        }
    }
    // cached default character width in pixels; negative until measured
    protected float zoomScale = -1.0f;
    /**
     * Measured lazily from metrics, which must be set before the first call. Setting zoomScale
     * negative forces a new measurement.
     */
    public float getDefaultCharWidthInPixels() {
        if (this.zoomScale < 0.0f) {
            this.zoomScale = this.metrics.sizeToPixels(6.1023f);
        }
        return this.zoomScale;
    }
    private int computeColumnLeft(final int n) {
        final int n2 = getColumnOffset(n);
        final int n3 = this.paddingLeft + this.scrollX;
        final int n4 = this.paddingTop + this.scrollY;
        final int n5 = computeHeadingColumnWidth(getBottomRow(new Rect(n3, n4, n3 + getWidth(), n4 + getHeight())));
        return n2 + (n5 - this.paddingLeft - this.scrollX + 2);
    }
    /**
     * Returns the x-offset coordinate in pixels at which the left edge
     * of the column at the given index should be rendered.
     *
     * @param index The column index.
     * @return The x-offset coordinate of the column at the given index.
     */
    public final int getColumnStartX(final int index) {
        // Frozen columns, those below getFrozenCol, do not subtract paddingLeft. The heading width
        // depends on the bottom visible row, so the whole viewport is used to find it.
        final int left = this.getColumnOffset(index);
        final int n = (this.sheetModel.isFrozen()) ? this.sheetModel.getFrozenCol() : -1;
        final int n2 = this.paddingLeft + this.scrollX;
        final int n3 = this.paddingTop + this.scrollY;
        final int headingColumnWidth = computeHeadingColumnWidth(getBottomRow(new Rect(n2, n3, n2 + getWidth(), n3 + getHeight())));
        if (n > index) {
            return left + (headingColumnWidth + 2 - this.scrollX);
        }
        return left + (headingColumnWidth - this.paddingLeft - this.scrollX + 2);
    }
    public final int computeColumnRight(final int n) {
        final int n2 = getColumnOffset(n);
        final int n3 = this.paddingLeft + this.scrollX;
        final int n4 = this.paddingTop + this.scrollY;
        return n2 + (computeHeadingColumnWidth(getBottomRow(new Rect(n3, n4, n3 + getWidth(), n4 + getHeight()))) + 2 - this.scrollX);
    }
    /**
     * As with columns, frozen rows do not subtract paddingTop. The extra 2 pixels come after the
     * heading row height.
     */
    public final int getRowStartY(final int index) {
        int top = this.getRowOffset(index);
        final int n = (this.sheetModel.isFrozen()) ? this.sheetModel.getFrozenRow() : -1;
        final int a1 = getHeadingRowHeightInPixels();
        if (n > index) {
            return top + (a1 + 2) - this.scrollY;
        }
        return top + (a1 + 2 - this.paddingTop - this.scrollY);
    }
    private int computeRowTop(final int n) {
        return this.getRowOffset(n) + (getHeadingRowHeightInPixels() + 2 - this.paddingTop - this.scrollY);
    }
    public final int getRowBottomY(final int n) {
        return this.getRowOffset(n) + (getHeadingRowHeightInPixels() + 2 - this.scrollY);
    }
    /**
     * Returns the start pixel of row n, counting one gap pixel after every visible row.
     * Integer.MAX_VALUE is returned unchanged so callers can use it as an open end without
     * overflowing. Without colOffsets, every call sums rows 0 to n-1, so the cost grows with n.
     */
    public final int getRowOffset(final int n) {
        if (n == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (this.colOffsets == null) {
            int n2 = 0;
            for (int i = 0; i < n; ++i) {
                n2 += this.getRowHeightIncludingGap(i);
            }
            return n2;
        }
        if (n < 0) {
            return 0;
        }
        if (n >= this.colOffsets.length) {
            // past the cached offsets, continue with the default row height
            final int n3 = this.colOffsets.length - 1;
            final int n4 = this.colOffsets[n3] + this.getRowHeightIncludingGap(n3);
            final int n5 = n3 + 1;
            if (n == n5) {
                return n4;
            }
            // Rows past the last cached entry are assumed to have the default height. Example:
            // with 10 entries, colOffsets[9] = 300 and row 9 at 20 px plus gap, row 10 starts at
            // 321 and row 12 at 321 + 2 * (default height + 1).
            return n4 + (n - n5) * (this.getDefaultRowHeightInPixels() + 1);
        } else {
            return this.colOffsets[n];
        }
    }
    public final int getColumnOffset(final int n) {
        if (n == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (this.columnEdges == null) {
            int n2 = 0;
            for (int i = 0; i < n; ++i) {
                n2 += this.getColumnWidthIncludingGap(i);
            }
            return n2;
        }
        if (n < 0) {
            return 0;
        }
        if (n >= this.columnEdges.length) {
            final int n3 = this.columnEdges.length - 1;
            final int n4 = this.columnEdges[n3] + this.getColumnWidthIncludingGap(n3);
            final int n5 = n3 + 1;
            if (n == n5) {
                return n4;
            }
            // Columns past the last cached edge are assumed to have the default width plus one gap
            // pixel, as for rows in getRowOffset.
            return n4 + (n - n5) * (this.getDefaultColWidthInPixels() + 1);
        } else {
            return this.columnEdges[n];
        }
    }
    /**
     * Returns the row containing sheet offset n. An offset exactly on a row's end pixel belongs to
     * that row. With 20 px rows plus a gap, n = 21 gives row 0 and n = 22 gives row 1. Zero or
     * negative n gives row 0. When frozen, any offset inside the frozen band returns frozenRow
     * itself, the row right after the band.
     */
    public final int getRowIndexAt(final int n) {
        final boolean frozen = this.sheetModel.isFrozen();
        int n2 = 0;
        if (!frozen) {
            if (this.colOffsets == null) {
                int n3 = 0;
                while (n2 < n) {
                    n2 += this.getRowHeightIncludingGap(n3);
                    ++n3;
                }
                if (n3 == 0) {
                    return n3;
                }
                --n3;
                return n3;
            }
            return this.findRowIndex(n);
        }
        final int frozenRow = this.sheetModel.getFrozenRow();
        int n5;
        if (this.colOffsets == null) {
            n5 = 0;
            for (; n2 < frozenRow; ++n2) {
                n5 += this.getRowHeightIncludingGap(n2);
            }
        } else {
            n5 = this.getRowOffset(frozenRow);
        }
        if (n5 >= n) {
            return frozenRow;
        }
        if (this.colOffsets == null) {
            while (n5 < n) {
                n5 += this.getRowHeightIncludingGap(n2);
                ++n2;
            }
            if (n2 == 0) {
                return n2;
            }
            --n2;
            return n2;
        }
        return this.findRowIndex(n);
    }

    private int getRowIndexAtOffset(final int n) {
        if (this.colOffsets == null) {
            int n2 = 0;
            int n3 = 0;
            while (n2 < n) {
                n2 += this.getRowHeightIncludingGap(n3);
                ++n3;
            }
            if (n3 == 0) {
                return n3;
            }
            --n3;
            return n3;
        }
        return this.findRowIndex(n);
    }

    /**
     * Same rules as getRowIndexAt, applied to columnEdges and frozenCol.
     */
    public final int getColumnIndexAt(final int n) {
        final boolean frozen = this.sheetModel.isFrozen();
        int n2 = 0;
        if (!frozen) {
            if (this.columnEdges == null) {
                int n3 = 0;
                while (n2 < n) {
                    n2 += this.getColumnWidthIncludingGap(n3);
                    ++n3;
                }
                if (n3 == 0) {
                    return n3;
                }
                --n3;
                return n3;
            }
            return this.findColumnIndex(n);
        }
        final int frozenCol = this.sheetModel.getFrozenCol();
        int n5;
        if (this.columnEdges == null) {
            n5 = 0;
            for (; n2 < frozenCol; ++n2) {
                n5 += this.getColumnWidthIncludingGap(n2);
            }
        } else {
            n5 = this.getColumnOffset(frozenCol);
        }
        if (n5 >= n) {
            return frozenCol;
        }
        if (this.columnEdges == null) {
            while (n5 < n) {
                n5 += this.getColumnWidthIncludingGap(n2);
                ++n2;
            }
            if (n2 == 0) {
                return n2;
            }
            --n2;
            return n2;
        }
        return this.findColumnIndex(n);
    }
    public final int getColumnIndexAtOffset(final int n) {
        if (this.columnEdges == null) {
            int n2 = 0;
            int n3 = 0;
            while (n2 < n) {
                n2 += this.getColumnWidthIncludingGap(n3);
                ++n3;
            }
            if (n3 == 0) {
                return n3;
            }
            --n3;
            return n3;
        }
        return this.findColumnIndex(n);
    }
    /**
     * Splits an EMU offset into a row index and the remainder inside that row, written to value in
     * EMU. The offset passes through pixels both ways, so the remainder carries pixel rounding.
     * value must not be null.
     */
    public final int findRowOffset(final int n, final com.dalnevia.office.util.Counter value) {
        final int emuToPixels = this.emuToPixels(n);
        int n2;
        int n3;
        if (this.colOffsets == null) {
            n2 = 0;
            n3 = 0;
            while (n2 < emuToPixels) {
                n2 += this.getRowHeightIncludingGap(n3);
                ++n3;
            }
            if (n3 > 0) {
                --n3;
            }
        } else {
            n3 = this.findRowIndex(emuToPixels);
            n2 = this.getRowOffset(n3);
        }
        value.value = this.pixelsToEmu(emuToPixels - n2);
        return n3;
    }
    public final int findColumnOffset(final int n, final com.dalnevia.office.util.Counter value) {
        final int emuToPixels = this.emuToPixels(n);
        int n2;
        int n3;
        if (this.columnEdges == null) {
            n2 = 0;
            n3 = 0;
            while (n2 < emuToPixels) {
                n2 += this.getColumnWidthIncludingGap(n3);
                ++n3;
            }
            if (n3 > 0) {
                --n3;
            }
        } else {
            n3 = this.findColumnIndex(emuToPixels);
            n2 = this.getColumnOffset(n3);
        }
        value.value = this.pixelsToEmu(emuToPixels - n2);
        return n3;
    }

    /**
     * Cached height of the heading row in pixels, -1 until measured.
     */
    protected int activeRow2 = -1;
    /**
     * Like getRowIndexAt, but also writes the start offset of the returned row into value, which
     * must not be null here.
     */
    private int findRowAtPixel(final int n, final com.dalnevia.office.util.Counter value) {
        final boolean frozen = this.sheetModel.isFrozen();
        int n2 = 0;
        if (!frozen) {
            if (this.colOffsets == null) {
                int n3 = 0;
                int n4 = 0;
                while (n2 < n) {
                    n4 = n2;
                    n2 += this.getRowHeightIncludingGap(n3);
                    ++n3;
                }
                value.value = n4;
                if (n3 == 0) {
                    return n3;
                }
                --n3;
                return n3;
            }
            return this.findRowAtPosition(n, value);
        }
        final int frozenRow = this.sheetModel.getFrozenRow();
        int n8;
        int n7;
        if (this.colOffsets == null) {
            n8 = 0;
            n7 = 0;
            for (; n8 < frozenRow; ++n8) {
                n7 += this.getRowHeightIncludingGap(n8);
            }
        } else {
            n7 = this.getRowOffset(frozenRow);
            n8 = 0;
        }
        if (n7 >= n) {
            value.value = n7;
            return frozenRow;
        }
        if (this.colOffsets == null) {
            int n6 = 0;
            while (n7 < n) {
                n6 = n7;
                n7 += this.getRowHeightIncludingGap(n8);
                ++n8;
            }
            value.value = n6;
            if (n8 == 0) {
                return n8;
            }
            --n8;
            return n8;
        }
        return this.findRowAtPosition(n, value);
    }
    /**
     * Column counterpart of findRowAtPixel. Unlike the row version, a null value is tolerated.
     */
    private int findColumnAtPixel(final int n, final com.dalnevia.office.util.Counter value) {
        final boolean frozen = this.sheetModel.isFrozen();
        int n2 = 0;
        if (!frozen) {
            if (this.columnEdges == null) {
                int n3 = 0;
                int n4 = 0;
                while (n2 < n) {
                    n4 = n2;
                    n2 += this.getColumnWidthIncludingGap(n3);
                    ++n3;
                }
                if (value != null) {
                    value.value = n4;
                }
                if (n3 == 0) {
                    return n3;
                }
                --n3;
                return n3;
            }
            return this.findColumnAt(n, value);
        }
        final int i = this.sheetModel.getFrozenCol();
        int n7;
        if (this.columnEdges == null) {
            n7 = 0;
            for (; n2 < i; ++n2) {
                n7 += this.getColumnWidthIncludingGap(n2);
            }
        } else {
            n7 = this.getColumnOffset(i);
        }
        if (n7 >= n) {
            if (value != null) {
                value.value = n7;
            }
            return i;
        }
        if (this.columnEdges == null) {
            int n6 = 0;
            while (n7 < n) {
                n6 = n7;
                n7 += this.getColumnWidthIncludingGap(n2);
                ++n2;
            }
            if (value != null) {
                value.value = n6;
            }
            if (n2 == 0) {
                return n2;
            }
            --n2;
            return n2;
        }
        return this.findColumnAt(n, value);
    }
    protected final int getTopRow(final Rect rect) {
        return this.getRowIndexAt(rect.top);
    }
    protected final int getBottomRow(final Rect rect) {
        return this.getRowIndexAt(rect.bottom);
    }

    protected final int getLeftColumn(final Rect rect) {
        return this.getColumnIndexAt(rect.left);
    }

    protected final int getRightColumn(final Rect rect) {
        return this.getColumnIndexAt(rect.right);
    }

    /**
     * Sets hSplitIndex to -2 when the protected ranges report w(). It is -1 when no row is found,
     * and otherwise the row whose end pixel is nearest at or after the pointer. headingScrollMode
     * then holds the pointer's distance to that end, zero or negative. Example: a row starts at
     * 100 and is 21 px with its gap, and the pointer is at 115: 115 - 100 - 21 = -6.
     */
    protected void setRowToResizeByYScrollAware(final int n) {
        final bb protectedRanges = (this.sheetModel != null) ? this.sheetModel.getProtectedRanges() : null;
        if (protectedRanges != null && protectedRanges.w()) {
            this.hSplitIndex = -2;
            return;
        }
        this.hSplitIndex = -1;
        if (!this.sheetModel.isFrozen()) {
            final int n2 = n + (this.paddingTop + this.scrollY);
            final com.dalnevia.office.util.Counter value = new com.dalnevia.office.util.Counter();
            final int a1 = this.findRowAtPixel(n2, value);
            final int value2 = value.value;
            if (n2 > value2) {
                this.headingScrollMode = n2 - value2 - this.getRowHeightIncludingGap(a1);
                this.hSplitIndex = a1;
            }
            return;
        }
        // Inside the frozen band, y is offset by scrollY only. At i = 0, n5 is still 0, so any y
        // at or above the top selects row 0.
        final int n4 = n + this.scrollY;
        final int frozenRow = this.sheetModel.getFrozenRow();
        int n5 = 0;
        for (int i = 0; i < frozenRow; ++i) {
            final int n6 = this.getRowHeightIncludingGap(i);
            this.getRowHeightIncludingGap(i + 1);
            if (n4 <= n5) {
                this.headingScrollMode = n4 - n5;
                this.hSplitIndex = i;
                return;
            }
            n5 += n6;
            if (n4 <= n5) {
                this.headingScrollMode = n4 - n5;
                this.hSplitIndex = i;
                return;
            }
            if (n5 >= n4) {
                return;
            }
        }
        // paddingTop is added only once y is past the frozen band.
        final int n7 = n4 + this.paddingTop;
        final com.dalnevia.office.util.Counter value3 = new com.dalnevia.office.util.Counter();
        final int a2 = this.findRowAtPixel(n7, value3);
        final int value4 = value3.value;
        if (n7 > value4) {
            this.headingScrollMode = n7 - value4 - this.getRowHeightIncludingGap(a2);
            this.hSplitIndex = a2;
        }
    }
    /**
     * Frozen rows are tested first by their running height, and a y on a frozen row's end pixel
     * belongs to that row. Past the band, the lookup falls back to sheet offsets with padding
     * added.
     */
    protected final int getRowIndexAtViewY(final int n) {
        if (!this.sheetModel.isFrozen()) {
            return getRowIndexAt(n + (this.paddingTop + this.scrollY));
        }
        final int n2 = n + this.scrollY;
        final int frozenRow = this.sheetModel.getFrozenRow();
        int n3 = 0;
        for (int i = 0; i < frozenRow; ++i) {
            n3 += this.getRowHeightIncludingGap(i);
            if (n3 >= n2) {
                return i;
            }
        }
        return getRowIndexAt(n2 + this.paddingTop);
    }

    /**
     * Column counterpart of getRowIndexAtViewY.
     */
    public final int getColumnIndexAtViewX(final int n) {
        if (!this.sheetModel.isFrozen()) {
            return getColumnIndexAt(n + (this.paddingLeft + this.scrollX));
        }
        final int n2 = n + this.scrollX;
        final int frozenCol = this.sheetModel.getFrozenCol();
        int n3 = 0;
        for (int i = 0; i < frozenCol; ++i) {
            n3 += this.getColumnWidthIncludingGap(i);
            if (n3 >= n2) {
                return i;
            }
        }
        return getColumnIndexAt(n2 + this.paddingLeft);
    }

    /**
     * Column counterpart of setRowToResizeByYScrollAware, using v() and columnToResize.
     */
    protected void setColumnToResizeByXScrollAware(final int n) {
        final bb protectedRanges = (this.sheetModel != null) ? this.sheetModel.getProtectedRanges() : null;
        if (protectedRanges != null && protectedRanges.v()) {
            this.columnToResize = -2;
            return;
        }
        this.columnToResize = -1;
        if (!this.sheetModel.isFrozen()) {
            final int n2 = n + (this.paddingLeft + this.scrollX);
            final com.dalnevia.office.util.Counter value = new com.dalnevia.office.util.Counter();
            final int a1 = this.findColumnAtPixel(n2, value);
            final int value2 = value.value;
            if (n2 > value2) {
                this.headingScrollMode = n2 - value2 - this.getColumnWidthIncludingGap(a1);
                this.columnToResize = a1;
            }
            return;
        }
        final int n4 = n + this.scrollX;
        final int frozenCol = this.sheetModel.getFrozenCol();
        int n5 = 0;
        for (int i = 0; i < frozenCol; ++i) {
            final int n6 = this.getColumnWidthIncludingGap(i);
            this.getColumnWidthIncludingGap(i + 1);
            if (n4 <= n5) {
                this.headingScrollMode = n4 - n5;
                this.columnToResize = i;
                return;
            }
            n5 += n6;
            if (n4 <= n5) {
                this.headingScrollMode = n4 - n5;
                this.columnToResize = i;
                return;
            }
            if (n5 >= n4) {
                return;
            }
        }
        final int n7 = n4 + this.paddingLeft;
        final com.dalnevia.office.util.Counter value3 = new com.dalnevia.office.util.Counter();
        final int a2 = this.findColumnAtPixel(n7, value3);
        final int value4 = value3.value;
        if (n7 > value4) {
            this.headingScrollMode = n7 - value4 - this.getColumnWidthIncludingGap(a2);
            this.columnToResize = a2;
        }
    }

    /**
     * Computed once while cachedMaxScrollY is -1. Anything that changes row heights or the row
     * count must reset it to -1, or the cached limit stays in force. The returned limit assumes
     * 65536 rows, so rows past the sheet's count use the default height.
     */
    @Override
    public int getMaxScrollY() {
        if (this.cachedMaxScrollY == -1) {
            final int rowCount = this.sheetModel.getRowCount();
            int n = 0;
            for (int i = 0; i < rowCount; ++i) {
                n += this.getRowHeightIncludingGap(i);
            }
            final int height = getHeight();
            if (n < height) {
                this.cachedMaxScrollY = 0;
            } else {
                this.cachedMaxScrollY = n - (height << 1) / 3;
            }
            // Example: 100 rows of 20 px plus gap give 2100, so the limit is 2100 + 65436 *
            // (default height + 1) - view height.
            this.clampedScrollY = n + (65536 - rowCount) * (this.getDefaultRowHeightInPixels() + 1) - height;
        }
        return this.clampedScrollY;
    }

    /**
     * Used to mark the width of the heading column.
     */
    int columnCount;

    int cachedMaxScrollX = -1;
    int cachedMaxScrollY = -1;
    int clampedScrollX = 0;
    int clampedScrollY = 0;
    private int headingScrollMode = 0;
    private int columnToResize = -2;
    private int hSplitIndex = -2;
    private int touchMode = 0;
    private com.dalnevia.office.util.Counter scratchCounter = new com.dalnevia.office.util.Counter();

    protected HitRegions bitmapCache = new HitRegions(20);
    public final class ScrollFlags {
        public boolean enabled = false;
        public boolean visible = false;
    }

    private final class ScrollCallback implements SelectionExtender.ScrollListener {
        private int row;
        private int column;

        public ScrollCallback(final int row, final int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * Both callbacks forward the row and column captured at construction. Only applyRangeAll
         * passes true.
         */
        @Override
        public final void applyRangeAll() {
            applyScrollSelection(true, this.row, this.column);
        }

        @Override
        public final void applyRange() {
            applyScrollSelection(false, this.row, this.column);
        }
    }

    protected boolean isDragging = false;

    public boolean editMode = false;

    private float scaleFactor = 1.0f;

    private boolean needsRedraw = false;

    private boolean needsScroll = false;

    /**
     * Recomputed while either cache is unset or the stored limit is negative. The limit assumes
     * 256 columns, with columns past the sheet's count at the default width plus gap.
     */
    @Override
    public int getMaxScrollX() {
        if (this.cachedMaxScrollX == -1 || this.clampedScrollX < 0) {
            final int sheetColumns = this.sheetModel.getColumnCount();
            int n2;
            if (sheetColumns > 0) {
                if (this.columnEdges != null && sheetColumns < this.columnEdges.length) {
                    n2 = this.columnEdges[sheetColumns] - this.columnEdges[0];
                } else if (this.sheetModel != null) {
                    // Without cached edges, the span is converted in one step. Adding 128 per
                    // column approximates rounding each column separately.
                    n2 = (int) ((this.sheetModel.getSpanWidthUnits(sheetColumns) * getDefaultCharWidthInPixels() + sheetColumns * 128.0f) / 256.0f);
                } else {
                    n2 = 0;
                }
            } else {
                n2 = 0;
            }
            final int width = getWidth();
            if (n2 < width) {
                this.cachedMaxScrollX = 0;
            } else {
                this.cachedMaxScrollX = n2 - (width << 1) / 3;
            }
            this.clampedScrollX = n2 + (256 - sheetColumns) * (this.getDefaultColWidthInPixels() + 1) - width;
        }
        return this.clampedScrollX;
    }

    /**
     * Returns the smaller of minScrollY and minScrollYLimit.
     */
    @Override
    protected int getMinScrollY() {
        if (this.minScrollY < this.minScrollYLimit) {
            return this.minScrollY;
        }
        return this.minScrollYLimit;
    }

    @Override
    protected int getMinScrollX() {
        return this.minScrollX;
    }

    protected int dragBoxFirstRow = 0;

    protected int dragBoxFirstCol = 0;

    protected int[] colOffsets = null;
    protected int[] columnEdges = null;
    public int minScrollXLimit = 0;
    public int minScrollYLimit = 0;
    private int minScrollY = 0;
    private int minScrollX = 0;

    private boolean needsVisibleCellsRefresh = false;
}
