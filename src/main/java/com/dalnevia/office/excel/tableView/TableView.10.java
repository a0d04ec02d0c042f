package com.dalnevia.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.GestureDetector;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.shapes.DrawingObject;
import com.dalnevia.office.excel.shapes.ShapeManager;
import com.dalnevia.office.excel.shapes.TextBoxShape;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.RangeChooser;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.ui.widgets.menu.ActionMenu;
import com.dalnevia.office.util.Counter;
import java.text.DateFormat;
import java.text.Format;
import java.util.TimerTask;

import org.apache.poi.hssf.formats.DefaultDateFormatUtil;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.as;
import org.apache.poi.hssf.usermodel.ax;

public class TableView extends BaseScrollView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ShapeManager.ContentListener, ShapeManager.ContentObserver, ShapeManager.ContentCallback, ScrollBarHost.ViewListener, ActionMenu.ActionListener, ax.a_2
{
    public static boolean sTouchEnabled;
    public boolean extendSelection;
    private int anchorRow;
    private int anchorCol;
    protected Selection selection;
    protected UnitConverter metrics;
    protected ExcelViewer excelViewer;
    private boolean pendingRequestLayout = false;
    protected int defaultRowHeight = 24;
    public int scrollX = 0;
    public int scrollY = 0;
    protected SheetModel sheetModel = new DefaultSheetModel();
    protected int cachedRowHeight = -1;
    protected float defaultCharWidth = -1.0F;
    int cachedMaxScrollX = -1;
    int activeColumn = -1;
    Counter tempOffset = new Counter();
    private int touchMode = 0;
    private float scaleFactor = 1.0F;
    private boolean deleting = false;
    private boolean needsScroll = false;
    protected Rect visibleRect = new Rect();
    protected ShapeManager shapeManager = null;
    protected int savedScrollY = 0;
    protected int savedScrollX = 0;
    public FormulaController activeEditor = null;
    public TableOverlay activeMarker = null;
    protected Rect drawRect = new Rect();
    /**
     * Zoom is a percentage kept within 25 to 150; 75 is also the value resetZoom restores.
     */
    protected int zoomPercent = 75;
    protected ax workbook = null;
    public Canvas currentCanvas = null;
    public int activeSheetIndex = 0;
    public Rect backRect = new Rect();

    private final class ScrollCallback
        implements RangeChooser.ScrollListener
    {

        private int row;
        private int column;

        public ScrollCallback(int i, int j)
        {
            row = i;
            column = j;
        }

        @Override
        public final void applyRange()
        {
            scrollToCell(false, row, column);
        }

        @Override
        public final void applyRangeAll()
        {
            scrollToCell(true, row, column);
        }
    }

    public final class ShowKeysTask
        implements Runnable
    {

        @Override
        public final void run()
        {
            if(excelViewer == null)
                return;
            try
            {
                // Nothing changes in full screen, and any Throwable raised below is swallowed.
                if (excelViewer.fullScreen)
                    return;
                excelViewer.postUpdateLayout();
                excelViewer.keyboardWatcher.setKeyboardHidden(false);
                excelViewer.setKeyboardVisible(true);
                if(!excelViewer.numberKeysEnabled)
                    return;
                NumberKeys number_keys = excelViewer.getNumberKeys();
                // Visibility 0 is View.VISIBLE, and it is set only when the keys exist and are not
                // already shown.
                if(number_keys != null && number_keys.getVisibility() != 0)
                    number_keys.setVisibility(0);
                return;
            }catch(Throwable e) {
                return;
            }
        }
    }

    public final class HideKeysTask
        implements Runnable
    {

        @Override
        public final void run()
        {
            if(excelViewer == null)
                return;
            try
            {
                if (excelViewer.fullScreen)
                    return;
                excelViewer.keyboardWatcher.setKeyboardHidden(true);
                excelViewer.setKeyboardVisible(false);
                // The keyboard-closed handler runs only when autoCommit is off.
                if(!excelViewer.autoCommit)
                    excelViewer.onKeyboardClosed();
                if(!excelViewer.numberKeysEnabled)
                    return;
                // The number keys are hidden only while the view is shorter than getHeightMin.
                if(getHeight()>=getHeightMin())
                    return;
                NumberKeys number_keys = excelViewer.getNumberKeys();
                // Visibility 8 is View.GONE, so the hidden keys take no layout space.
                if(number_keys != null && number_keys.getVisibility() != 8)
                    number_keys.setVisibility(8);
                return;
            }catch(Throwable e) {
                return;
            }
        }
    }

    public final class ScrollFlags
    {

        public boolean enabled;
        public boolean visible;

        public ScrollFlags()
        {
            enabled = false;
            visible = false;
        }
    }

    protected final class RefreshTask extends TimerTask
    {

        @Override
        public final void run()
        {
            autoSizeHeadings();
        }
    }

    protected static final class BorderStyle
    {

        protected RectF bounds;
        protected boolean drawTop;
        protected boolean drawLeft;
        protected boolean drawRight;
        protected boolean drawBottom;

        protected BorderStyle()
        {
            bounds = null;
            drawTop = true;
            drawLeft = true;
            drawRight = true;
            drawBottom = true;
        }
    }

    public static interface ViewCallbacks
    {

        public abstract DateFormat getDateFormat();

        public abstract void onSheetChanged(org.apache.poi.hssf.usermodel.o o);

        public abstract void onCellSelected(int i, int j);

        public abstract void onError(Throwable throwable);

        public abstract void onMessage(String s);

        public abstract void onColumnChanged(int i);

        public abstract void onZoomChanged(int i);

        public abstract void onRowChanged(int i);

        public abstract void onClose();

        public abstract void onRefresh();
    }

    public static interface EditListener
    {

        public abstract void onNameChanged(String s, String s1);
        public abstract void onFlagChanged(String s, boolean flag);
        public abstract void onModeChanged(boolean flag);
    }

    public static interface MessageListener
    {

        public abstract void onMessage(String s);
    }

    protected static final class ScrollState
    {

        protected int row;
        protected int column;
        protected int count;
        protected boolean dirty;

        protected ScrollState()
        {
            row = 0;
            column = 0;
            count = 0;
            dirty = false;
        }
    }

    @Override
    protected int computeHorizontalScrollRange()
    {
        int i = getMaxScrollX();
        // The range reaches 200 px beyond the right edge of the furthest point reached, capped at
        // the sheet's maximum. For example, a maximum of 10000, a viewportX of 500 and a width of
        // 800 give 1500.
        int j = Math.max(cachedMaxScrollX, viewportX);
        return Math.min(i, getWidth() + (j + 200));
    }

    @Override
    protected int computeVerticalScrollRange()
    {
        int i = getMaxScrollY();
        // The same rule applies vertically. activeColumn is reset to -1 along with the metric
        // caches, so viewportY decides until activeColumn is set again.
        int j = Math.max(activeColumn, viewportY);
        return Math.min(i, getHeight() + (j + 200));
    }

    // Scrolls the viewport so the cell lies inside it, outside the frozen panes.
    private boolean ensureCellVisible(int i, int j)
    {
        int k = getRowOffset(i) - scrollY;
        int l = getColumnOffset(j) - scrollX;
        int j2 = getRowHeight(i);
        int i3 = getColumnWidth(j);
        boolean flag = false;
        int l1 = 0;
        int i2 = 0;
        if(sheetModel.hasFrozenPanes())
        {
            int k1 = sheetModel.getFrozenColumns();
            int j1 = sheetModel.getFrozenRows();
            // The frozen band is subtracted only for cells beyond the frozen columns; cells inside
            // it are tested against the plain viewport.
            if(j >= k1)
                i2 = getColumnOffset(k1) - scrollX;
            if(i >= j1)
                l1 = getRowOffset(j1) - scrollY;
        }
        // The bottom check runs before the top check, so for a cell taller than the view the top
        // edge wins. A margin of three pixels is kept beyond the heading size.
        if(k + j2 > viewportY + getHeight() - getLastHeadingRowHeight() - 3)
        {
            viewportY = (k + j2) - getHeight() + getLastHeadingRowHeight() + 3;
            flag = true;
        }
        if(k < viewportY + l1)
        {
            viewportY = k - l1;
            flag = true;
        }
        if(l + i3 > viewportX + getWidth() - getLastHeadingColumnWidth() - 3)
        {
            viewportX = (l + i3) - getWidth() + getLastHeadingColumnWidth() + 3;
            flag = true;
        }
        if(l < viewportX + i2)
        {
            viewportX = l - i2;
            flag = true;
        }
        if(flag)
        {
            updateScrollState();
            invalidate();
        }
        return flag;
    }

    // Scrolls so the active selection (or the active text box shape) is visible.
    private boolean ensureSelectionVisible(int i, int j)
    {
        // The first argument is the available height and the second is the width, as moveToCell
        // and moveSelection pass them.
        boolean result;
        if(sheetModel == null)
        {
            result = false;
            return result;
        }
        DrawingObject drawingobject = null;
        boolean flag = false;
        if(shapeManager != null)
        {
            drawingobject = getActiveShape();
            if(drawingobject != null && (drawingobject instanceof TextBoxShape))
            {
                flag = true;
            }
        }
        Selection selection = getActiveTouchSelection();
        int l = selection.top;
        int k = selection.left;
        int i1 = selection.bottom;
        int j1 = selection.right;
        if(flag)
        {
            l = drawingobject.getTopRow();
            k = drawingobject.getLeftColumn();
            i1 = drawingobject.getBottomRow();
            j1 = drawingobject.getRightColumn();
        }
        int k1 = getRowOffset(l) - scrollY;
        int l1 = getColumnOffset(k) - scrollX;
        int i2 = getRowOffset(i1) - scrollY;
        int j2 = getColumnOffset(j1) - scrollX;
        int k2 = getRowHeight(i1);
        int l2 = getColumnWidth(j1);
        int i3 = 0;
        int j3 = 0;
        if(sheetModel.hasFrozenPanes())
        {
            int k3 = sheetModel.getFrozenColumns();
            int l3 = sheetModel.getFrozenRows();
            if(selection.right >= k3)
                i3 = getColumnOffset(k3) - scrollX;
            if(selection.bottom >= l3)
                j3 = getRowOffset(l3) - scrollY;
        }
        boolean flag1 = false;
        if(i2 + k2 > viewportY + i - getHeadingRowHeightInPixels() - 3)
        {
            viewportY = (i2 + k2) - i + getHeadingRowHeightInPixels() + 3;
            flag1 = true;
        }
        if(k1 < viewportY + j3)
        {
            viewportY = k1 - j3;
            flag1 = true;
        }
        if(j2 + l2 > viewportX + j - getLastHeadingColumnWidth() - 3)
        {
            viewportX = (j2 + l2) - j + getLastHeadingColumnWidth() + 3;
            flag1 = true;
        }
        if(l1 < viewportX + i3)
        {
            viewportX = l1 - i3;
            flag1 = true;
        }
        // The current cell is checked last, so it stays in view even when the whole selection does
        // not fit.
        if(!flag)
            flag1 |= ensureCellVisible(selection.selRow, selection.selCol);
        else
            flag1 |= ensureCellVisible(l, k);
        if(flag1)
        {
            updateScrollState();
            invalidate();
        }
        return flag1;
    }

    public String getCurrentCellPosition()
    {
        int selCol = selection.selCol;
        int selRow = selection.selRow;
        org.apache.poi.hssf.usermodel.m cell = sheetModel.getCell(selRow, selCol);
        if(cell != null && cell.b() != null)
        {
            selRow = cell.b().a;
            selCol = cell.b().b;
        }
        // Negative indices are clamped to 0, and the row is shown one-based: row index 4 reads as
        // 5 after the column name.
        if(selCol < 0)
            selCol = 0;
        if(selRow < 0)
            selRow = 0;
        String s = getColumnName(selCol);
        selRow++;
        return s + selRow;
    }

    public final String getSelectedCellText(boolean forEditing)
    {
        return getCellText(selection.top, selection.left, false, forEditing, true);
    }

    public final String getCellText(int row, int col, boolean showValues, boolean forEditing, boolean applyFormat)
    {
        org.apache.poi.hssf.usermodel.m cell = sheetModel.getCell(row, col);
        if(cell == null)
            return "";
        // A cell with a b() value is read from the cell at that value's a and b indices. If no
        // cell exists there, the text is empty.
        if(cell.b() != null)
        {
            int firstRow = cell.b().a;
            int firstCol = cell.b().b;
            cell = sheetModel.getCell(firstRow, firstCol);
            if(cell == null)
                return "";
        }
        return formatCellText(cell, showValues, forEditing, applyFormat);
    }

    public final String formatCellText(org.apache.poi.hssf.usermodel.m cell, boolean showValues, boolean forEditing, boolean applyFormat)
    {
        if(workbook == null)
            return "";
        if(cell == null)
            return "";
        try
        {
            int type = cell.c;
            // Formula cells show their cached result type when values are requested.
            switch(type == 2 && showValues ? cell.o() : type)
            {
            case 0:
                {
                    HSSFDataFormatter formatter = new HSSFDataFormatter();
                    String text;
                    if(HSSFDataFormatter.a(cell, workbook.j.a()))
                    {
                        if(showValues)
                        {
                            text = formatter.b(cell);
                        } else
                        {
                            String pattern = as.b(cell.m());
                            text = DefaultDateFormatUtil.a(cell.h(), cell.i(), pattern);
                        }
                    } else
                    if(HSSFDataFormatter.b(cell, workbook.j.a()))
                    {
                        text = formatter.a(cell);
                    } else
                    if(applyFormat)
                    {
                        Format format = null;
                        if(forEditing)
                        {
                            org.apache.poi.hssf.usermodel.n style = cell.m();
                            String pattern = as.b(style);
                            if(pattern != null)
                            {
                                short formatIndex = as.a(style);
                                // For this format kind, only patterns ending in '%' are kept; all
                                // others fall back to index 0 and "General". An empty pattern
                                // leaves format null.
                                if(cell.a.j.a().c(formatIndex) == 2)
                                {
                                    String trimmed = pattern.trim();
                                    int last = trimmed.length() - 1;
                                    if(last >= 0)
                                    {
                                        // Only percentage formats are kept while editing.
                                        if(trimmed.charAt(last) != '%')
                                        {
                                            pattern = "General";
                                            formatIndex = 0;
                                        }
                                        format = formatter.a(cell.h(), formatIndex, pattern, true);
                                    }
                                } else
                                {
                                    format = formatter.a(cell.h(), formatIndex, pattern, true);
                                }
                            }
                            double value = cell.h();
                            text = format == null ? String.valueOf(value) : format.format(Double.valueOf(value));
                        } else
                        {
                            org.apache.poi.hssf.usermodel.n style = cell.m();
                            short formatIndex = as.a(style);
                            String pattern = as.b(style);
                            if(cell.a.j.a().c(formatIndex) == 2)
                            {
                                pattern = "General";
                                formatIndex = 0;
                            }
                            // A null or blank pattern leaves format null, so the raw double is
                            // shown: 3 becomes "3.0".
                            if(pattern != null && pattern.trim().length() != 0)
                                format = formatter.a(cell.h(), formatIndex, pattern, true);
                            double value = cell.h();
                            text = format == null ? String.valueOf(value) : format.format(new Double(value));
                        }
                    } else
                    {
                        text = formatter.c(cell);
                    }
                    return text;
                }

            case 1:
                return cell.j().toString();

            case 2:
                // Editing shows the g() text and display shows the f() text, both prefixed with
                // "=".
                if(forEditing)
                    return "=" + cell.g();
                return "=" + cell.f();

            case 3:
                return "";

            case 4:
                if(cell.k())
                    return "true";
                return "false";

            case 5:
                return org.apache.poi.hssf.record.formula.eval.j.b(cell.l());

            default:
                break;
            }
        }
        catch(Throwable e) {}
        return "";
    }

    // Returns the width the cell's text needs, in 1/256 of a character width.
    public final float measureCellWidth(TextPaint paint, int row, int col)
    {
        if(paint == null)
            return 0.0F;
        if(sheetModel == null)
            return 0.0F;
        org.apache.poi.hssf.usermodel.m cell = sheetModel.getCell(row, col);
        if(cell == null)
            return 0.0F;
        String text = formatCellText(cell, true, false, false);
        if(text == null)
            return 0.0F;
        org.apache.poi.hssf.usermodel.n style = cell.m();
        if(workbook == null)
        {
            paint.setTypeface(Typeface.DEFAULT);
            // Without a workbook, the default typeface at 12 px is used.
            paint.setTextSize(12.0F);
        } else
        {
            af font = as.a(style, workbook);
            // A weight of 700 selects the bold styles (1 and 3), and f() selects the italic ones
            // (2 and 3).
            paint.setTypeface(700 == font.a.field_4_bold_weight
                    ? font.a.f() ? Typeface.create(font.a.field_11_font_name, 3)
                    : Typeface.create(font.a.field_11_font_name, 1)
                    : font.a.f() ? Typeface.create(font.a.field_11_font_name, 2)
                    : Typeface.create(font.a.field_11_font_name, 0));
            paint.setTextSize((int) metrics.fontSizeToPixels(font.a()));
        }
        int length = text.length();
        Rect rect = new Rect();
        if(length <= 0)
            return 0.0F;
        paint.getTextBounds(text, 0, length, rect);
        float charWidth;
        // A negative cached width means it has not been computed yet.
        if(defaultCharWidth < 0.0F)
            charWidth = getDefaultCharWidthInPixels();
        else
            charWidth = defaultCharWidth;
        float width = rect.width();
        // When style.p() holds, style.o() times three character widths is added. Half a character
        // is then added and the result is scaled to 1/256 units. For example, 70 px of text at 7
        // px per character gives (70 + 3.5) / 7 * 256 = 2688.
        return ((style.p() ? width + style.o() * 3.0F * charWidth : width) + charWidth / 2.0F)
                / charWidth * 256.0F;
    }

    public final boolean moveToCell(int row, int col)
    {
        selectCell(row, col);
        // ensureSelectionVisible invalidates when it scrolls, so a redraw is posted here only when
        // it did not.
        if(!ensureSelectionVisible(getHeight(), getWidth()))
            postInvalidate();
        // Listeners hear of the change only while no editor or marker is active. The call always
        // returns true.
        if(activeEditor == null && activeMarker == null)
        {
            notifySelectionChanged();
            excelViewer.updateCellInfo();
        }
        return true;
    }

    public final boolean isValidCell(int row, int col)
    {
        if(sheetModel == null)
            return false;
        if(row >= 0 && col >= 0)
        {
            // Only columns 0 to 254 and rows 0 to 65534 are accepted.
            if(col >= 255)
                return false;
            return row < 65535;
        }
        return false;
    }

    private void moveSelection(int dx, int dy, boolean toggleExtend, boolean notify)
    {
        // The flip is undone at the end, so toggleExtend changes extendSelection only for this one
        // move.
        if(toggleExtend)
            extendSelection ^= true;
        Selection touchSelection = getActiveTouchSelection();
        int row = anchorRow;
        int col = anchorCol;
        // Restart from the selection's corners when the anchor lies outside it.
        if(!(touchSelection.top <= row && touchSelection.left <= col && touchSelection.bottom >= row
                && touchSelection.right >= col))
        {
            anchorRow = touchSelection.top;
            anchorCol = touchSelection.left;
            touchSelection.selRow = touchSelection.bottom;
            touchSelection.selCol = touchSelection.right;
        }
        if(!extendSelection)
        {
            // When a whole column or row is selected, the moving cell starts at the first row or
            // column visible in the viewport.
            if(touchSelection.isEntireColumn())
                touchSelection.selRow = getRowAtOffset(viewportY + scrollY);
            if(touchSelection.isEntireRow())
                touchSelection.selCol = getColumnAtOffset(viewportX + scrollX);
        }
        int selRow = touchSelection.selRow;
        int selCol = touchSelection.selCol;
        org.apache.poi.hssf.b.d region = null;
        if(sheetModel != null)
        {
            org.apache.poi.hssf.usermodel.m cell = sheetModel.getCell(selRow, selCol);
            if(cell != null)
                region = cell.b();
        }
        int firstRow;
        int lastRow;
        int firstCol;
        int lastCol;
        if(region == null)
        {
            firstRow = selRow;
            lastRow = firstRow;
            firstCol = selCol;
            lastCol = firstCol;
        } else
        {
            firstRow = region.a;
            lastRow = region.c;
            firstCol = region.b;
            lastCol = region.d;
        }
        // The step starts from the edge of the block given by region, or from the cell itself when
        // region is null.
        selectCell(stepIndex(selRow, dy, firstRow, lastRow, true), stepIndex(selCol, dx, firstCol, lastCol, false));
        if(!ensureSelectionVisible(getHeight(), getWidth()))
            postInvalidate();
        if(toggleExtend)
            extendSelection ^= true;
        if(notify)
            excelViewer.updateCellInfo();
        notifySelectionChanged();
    }

    // Moves delta visible rows or columns from index, skipping hidden ones and the merged range.
    private int stepIndex(int index, int delta, int skipFrom, int skipTo, boolean rows)
    {
        if(delta == 0)
            return index;
        int step = -1;
        int end;
        if(delta < 0)
        {
            end = -1;
        } else
        {
            step = 1;
            end = rows ? 65536 : 256;
        }
        int moved = 0;
        // end is exclusive: -1 going back, and 65536 rows or 256 columns going forward. If fewer
        // visible indices remain than asked for, the last one reached is returned. For example,
        // from row 5 with a delta of 2 and row 6 hidden, rows 7 and 8 are counted and 8 is
        // returned.
        for(int i = index + step; i != end; i += step)
        {
            // Indices inside skipFrom..skipTo are passed over, so a move that starts inside that
            // block leaves it in one step.
            if((skipFrom > i || i > skipTo) && (rows ? !sheetModel.isRowHidden(i) : !sheetModel.isColumnHidden(i)))
            {
                moved += step;
                if(moved == delta)
                    return i;
                index = i;
            }
        }
        return index;
    }

    public final void clearMetricCaches()
    {
        // -1 marks each cached value as not yet computed.
        defaultCharWidth = -1.0F;
        cachedRowHeight = -1;
        cachedMaxScrollX = -1;
        activeColumn = -1;
    }

    private void resetMetrics()
    {
        clearMetricCaches();
        sheetModel.invalidateLayout();
    }

    public final void resetZoom()
    {
        setZoom(75);
    }

    public final void zoomIn()
    {
        try
        {
            savedScrollX = viewportX;
            savedScrollY = viewportY;
            // Truncating after adding ten steps up to the next multiple of ten: 75 gives 80 and 80
            // gives 90. Results above 150 are held at 150.
            int zoom = (zoomPercent + 10) / 10 * 10;
            setZoom(zoom > 150 ? 150 : zoom);
            return;
        }
        catch(Throwable e)
        {
            return;
        }
    }

    public final void zoomOut()
    {
        try
        {
            savedScrollX = viewportX;
            savedScrollY = viewportY;
            // Subtracting one before truncating steps down to the next lower multiple of ten: 75
            // gives 70, 80 gives 70, and 25 gives 20, which the clamp lifts back to 25.
            int zoom = (zoomPercent - 10 + 10 - 1) / 10 * 10;
            setZoom(zoom < 25 ? 25 : zoom);
            return;
        }
        catch(Throwable e)
        {
            return;
        }
    }

    public void setZoomForTumbnail(int zoom)
    {
        // Unlike setZoom, this does not refresh the saved scroll position and requests no redraw.
        applyZoom(zoom);
        rebuildColumnOffsets();
        rebuildRowOffsets();
        updateScrollState();
    }

    public void setZoom(int zoom)
    {
        savedScrollX = viewportX;
        savedScrollY = viewportY;
        applyZoom(zoom);
        rebuildColumnOffsets();
        rebuildRowOffsets();
        updateScrollState();
        invalidate();
    }

    // Changes the zoom keeping the centre of the view in place.
    private void applyZoom(int zoom)
    {
        // Out-of-range values are ignored here rather than clamped, so callers must clamp first.
        // An unchanged zoom returns before any cache is cleared.
        if(zoom > 150)
            return;
        if(zoom < 25)
            return;
        if(zoom == zoomPercent)
            return;
        int halfWidth = getWidth() >> 1;
        int halfHeight = getHeight() >> 1;
        // The centre and the scroll origin are converted to 100% units before the zoom changes.
        // For example, a saved scroll of 300 and a width of 800 at 100% give a centre of 700; at
        // 150% the new viewportX is 700 * 150 / 100 - 400 = 650.
        int centerX = (savedScrollX + halfWidth) * 100 / zoomPercent;
        int centerY = (savedScrollY + halfHeight) * 100 / zoomPercent;
        int originX = scrollX * 100 / zoomPercent;
        int originY = scrollY * 100 / zoomPercent;
        zoomPercent = zoom;
        // The converter must take the new zoom before the caches are cleared, so that sizes
        // recomputed later use it.
        metrics.setZoom(zoomPercent);
        resetMetrics();
        viewportX = centerX * zoomPercent / 100 - halfWidth;
        viewportY = centerY * zoomPercent / 100 - halfHeight;
        scrollX = originX * zoomPercent / 100;
        scrollY = originY * zoomPercent / 100;
    }

    // Changes the zoom keeping the cell under the focus point in place.
    private void zoomAround(int zoom, int focusX, int focusY)
    {
        if(zoom > 150)
            zoom = 150;
        if(zoom < 25)
            zoom = 25;
        if(zoom == zoomPercent)
            return;
        int oldZoom = zoomPercent;
        int posX = savedScrollX + scrollX + focusX;
        int posY = savedScrollY + scrollY + focusY;
        // The cell index and the offset inside that cell are read at the old zoom, before anything
        // changes, because they anchor the focus point.
        int column = findColumnAtOffset(posX, tempOffset);
        int insideX = posX - tempOffset.value;
        int row = findRowAtOffset(posY, tempOffset);
        int insideY = posY - tempOffset.value;
        int originX = scrollX * 100 / oldZoom;
        int originY = scrollY * 100 / oldZoom;
        scrollX = originX * zoom / 100;
        scrollY = originY * zoom / 100;
        zoomPercent = zoom;
        metrics.setZoom(zoomPercent);
        resetMetrics();
        // Offsets are rebuilt before getColumnOffset and getRowOffset are read below, so the cell
        // positions are those of the new zoom.
        rebuildColumnOffsets();
        rebuildRowOffsets();
        // Adding half the old zoom rounds to the nearest pixel: 10 px inside a cell at 75% becomes
        // (1000 + 37) / 75 = 13 px at 100%.
        int half = oldZoom / 2;
        int scaledX = (insideX * zoom + half) / oldZoom;
        int scaledY = (insideY * zoom + half) / oldZoom;
        viewportX = getColumnOffset(column) - scrollX + scaledX - focusX;
        viewportY = getRowOffset(row) - scrollY + scaledY - focusY;
        savedScrollX = viewportX;
        savedScrollY = viewportY;
        updateScrollState();
    }

    public final void zoomBy(float f)
    {
        // The factor counts tens of percent: 1.5 adds 15 points and -0.4 removes 4. The result is
        // held within 25 to 150, and the focus point (0, 0) keeps the view's top-left point fixed.
        int round = Math.round(f * 10.0F);
        int zoom = zoomPercent + round;
        int clamped = 150;
        if(zoom < 25)
            clamped = 25;
        else
        if(zoom <= 150)
            clamped = zoom;
        stopScrolling();
        zoomAround(clamped, 0, 0);
        postInvalidate();
    }

    private boolean matchesSearch(org.apache.poi.hssf.usermodel.m cell, SearchState state)
    {
        int type = cell.c;
        // Unless formulas are searched, formula cells are matched by their cached result type.
        int effectiveType = !state.searchFormulas && type == 2 ? cell.o() : type;
        String text = null;
        switch(effectiveType)
        {
        case 0:
            if(HSSFDataFormatter.a(cell, workbook.j.a()))
            {
                text = state.formatter.b(cell);
                break;
            }
            text = state.formatter.c(cell);
            break;

        case 1:
            text = cell.j().toString();
            break;

        case 2:
            text = cell.f();
            break;

        // Blank cells never match.
        case 3:
            return false;

        case 4:
            text = cell.k() ? "true" : "false";
            break;

        case 5:
            text = org.apache.poi.hssf.record.formula.eval.j.b(cell.l());
            break;

        default:
            break;
        }
        String query = state.query;
        if(!state.matchCase)
        {
            text = text.toLowerCase();
            // The lower-case query is computed once and kept in the state, so a new query requires
            // lowerQuery to be cleared.
            if(state.lowerQuery == null)
                state.lowerQuery = state.query.toLowerCase();
            query = state.lowerQuery;
        }
        boolean equals;
        if(state.wholeCell)
        {
            equals = query.equals(text);
            // A whole-cell match reports offset 0; otherwise the offset is the index of the first
            // hit, or -1 if there is none.
            state.matchOffset = 0;
        } else
        {
            state.matchOffset = text.indexOf(query);
            if(state.matchOffset != -1)
                equals = true;
            else
                equals = false;
        }
        // matchCount is set only on a match; a miss leaves it unchanged.
        if(equals)
            state.matchCount = 1;
        return equals;
    }
}
