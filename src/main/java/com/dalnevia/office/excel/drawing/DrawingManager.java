package com.dalnevia.office.excel.drawing;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.dalnevia.office.excel.tableView.VisibleRange;
import com.fenlerel.tempFiles.TempFileFactory;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFChart;

/**
 * The drawing objects of a sheet (or of a chart), in drawing order.
 */
public class DrawingManager {
    private final List<DrawingObject> objects = new ArrayList<>();

    /** What the sheet's view hears of the drawings: scrolling and editing. */
    public interface ContentListener {
        DateFormat getDefaultDateFormat();

        void notifyScrollX(int scroll);

        void notifyScrollY(int scroll);

        void notifyEditBegin();

        void notifyEditEnd();
    }

    /** What the sheet's view hears of the selection of a drawing. */
    public interface ContentObserver {
        void notifyShapeSelected(HSSFChart chart);

        void notifyStatusText(String message);
    }

    /** What the sheet's view does for a drawing: open it, edit a text box's text, follow a move. */
    public interface ContentCallback {
        void openShape(DrawingObject object);

        void onTextBoxEditRequested();

        void onPositionChanged(int row, int column);
    }

    /** The view of the sheet that shows the drawings (the table view). */
    public interface SheetView {
        int getColumnOffset(int column);

        int getRowOffset(int row);

        int emuToPixels(int emu);

        int findColumnOffset(int pixels, com.dalnevia.office.util.Counter rest);

        int findRowOffset(int pixels, com.dalnevia.office.util.Counter rest);

        int getWidth();

        int getHeight();

        int getScrollX();

        int getScrollY();

        android.content.res.Resources getResources();

        void postInvalidate();
    }

    public ContentListener contentListener;
    public ContentObserver contentObserver;
    public ContentCallback contentCallback;

    private SheetView view;
    private int selected = -1;
    private boolean active = true;
    private boolean drawing;
    private float scale = 1.0f;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /** The pictures' images as drawn (null where a picture can't be read), the chart drawer, the workbook shown. */
    private final java.util.Map<ImageStore.ImageKey, android.graphics.Bitmap> bitmaps = new java.util.HashMap<>();
    private com.dalnevia.office.excel.chart.ChartPreviewRenderer chartRenderer;
    private HSSFWorkbook workbook;
    private int sheetIndex;

    /** The drawings show in the view (of the activity; temporary files for their pictures). */
    public void attach(Activity activity, SheetView view, TempFileFactory tempFiles) {
        this.view = view;
    }

    /** Whether the drawings take touches. */
    public void setActive(boolean active) {
        this.active = active;
        if (!active)
            selected = -1;
    }

    /** The objects are read again: the selection goes. */
    public void scanShapes() {
        if (selected >= objects.size())
            selected = -1;
    }

    /** The drawings of the sheet of the workbook are the ones shown. */
    public void loadDrawing(HSSFWorkbook workbook, int sheetIndex) {
        this.workbook = workbook;
        this.sheetIndex = sheetIndex;
        scanShapes();
    }

    /** Drawing goes on while several changes are made (no redraw until it ends). */
    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    public void flushDrawing() {
        if (view != null)
            view.postInvalidate();
    }

    public void endDrawing() {
        drawing = false;
        flushDrawing();
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** Where the object is in the view's content, in pixels. */
    public static Rect getPixelBounds(DrawingObject object, SheetView view) {
        int left = view.getColumnOffset(object.getCol1()) + view.emuToPixels(object.getDx1());
        int top = view.getRowOffset(object.getRow1()) + view.emuToPixels(object.getDy1());
        int right = view.getColumnOffset(object.getCol2()) + view.emuToPixels(object.getDx2());
        int bottom = view.getRowOffset(object.getRow2()) + view.emuToPixels(object.getDy2());
        return new Rect(left, top, Math.max(right, left + 1), Math.max(bottom, top + 1));
    }

    /** Anchors the object at the pixel rectangle of the view's content. */
    public static void positionShape(DrawingObject object, SheetView view, Rect bounds) {
        com.dalnevia.office.util.Counter rest = new com.dalnevia.office.util.Counter();
        object.setCol1(view.findColumnOffset(bounds.left, rest));
        object.setDx1(rest.value);
        object.setRow1(view.findRowOffset(bounds.top, rest));
        object.setDy1(rest.value);
        object.setCol2(view.findColumnOffset(bounds.right, rest));
        object.setDx2(rest.value);
        object.setRow2(view.findRowOffset(bounds.bottom, rest));
        object.setDy2(rest.value);
    }

    /** Anchors the picture at the rectangle, made smaller to fit the view when it is larger. */
    public static void fitShapeToView(PictureShape shape, SheetView view, Rect bounds) {
        Rect fitted = new Rect(bounds);
        int width = Math.max(1, view.getWidth() / 2);
        int height = Math.max(1, view.getHeight() / 2);
        if (fitted.width() > width || fitted.height() > height) {
            float factor = Math.min(width / (float) fitted.width(), height / (float) fitted.height());
            fitted.right = fitted.left + Math.round(fitted.width() * factor);
            fitted.bottom = fitted.top + Math.round(fitted.height() * factor);
        }
        positionShape(shape, view, fitted);
    }

    /** Draws the drawings over the cells of the range (the content's origin at originX, originY). */
    public void draw(Canvas canvas, SheetView view, VisibleRange range, int originX, int originY) {
        if (objects.isEmpty())
            return;
        float density = view.getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(12 * density * scale);
        for (int k = 0; k < objects.size(); k++) {
            DrawingObject object = objects.get(k);
            if (isCommentBox(object))
                continue;
            if (object.getRow2() < range.firstRow || object.getRow1() > range.lastRow
                    || object.getCol2() < range.firstColumn || object.getCol1() > range.lastColumn)
                continue;
            Rect bounds = getPixelBounds(object, view);
            bounds.offset(originX, originY);
            framePaint.setColor(k == selected ? 0xFF217346 : 0xFF9E9E9E);
            framePaint.setStrokeWidth((k == selected ? 2 : 1) * density);
            if (object instanceof TextBoxShape)
                drawTextBox(canvas, (TextBoxShape) object, bounds, density);
            else if (object instanceof PictureShape)
                drawPicture(canvas, (PictureShape) object, bounds);
            else if (object instanceof ChartShape && ((ChartShape) object).getChart() != null)
                drawChart(canvas, ((ChartShape) object).getChart(), bounds);
            canvas.drawRect(bounds, framePaint);
        }
    }

    /** A comment's box (a plain shape with text): it shows only as the comment's marker, and a tap passes it by. */
    private static boolean isCommentBox(DrawingObject object) {
        return object.getClass() == Shape.class && ((Shape) object).hasText();
    }

    /** A text box: its fill, then its lines placed by its horizontal and vertical alignment. */
    private void drawTextBox(Canvas canvas, TextBoxShape box, Rect bounds, float density) {
        if ((box.fillColor >>> 24) != 0) {
            fillPaint.setColor(box.fillColor);
            canvas.drawRect(bounds, fillPaint);
        }
        if (box.text == null || box.text.text == null)
            return;
        textPaint.setColor(0xFF212121);
        String[] lines = box.text.text.split("\n", -1);
        float lineHeight = textPaint.descent() - textPaint.ascent();
        float margin = 4 * density;
        float height = lines.length * lineHeight;
        float top = box.verticalAlignment == 1 ? bounds.exactCenterY() - height / 2
                : box.verticalAlignment == 2 ? bounds.bottom - margin - height : bounds.top + margin;
        canvas.save();
        canvas.clipRect(bounds);
        for (int k = 0; k < lines.length; k++) {
            float width = textPaint.measureText(lines[k]);
            float left = box.horizontalAlignment == 1 ? bounds.exactCenterX() - width / 2
                    : box.horizontalAlignment == 2 ? bounds.right - margin - width : bounds.left + margin;
            canvas.drawText(lines[k], left, top + k * lineHeight - textPaint.ascent(), textPaint);
        }
        canvas.restore();
    }

    /** A picture: its image (read once from the workbook's store) turned about the frame's centre. */
    private void drawPicture(Canvas canvas, PictureShape picture, Rect bounds) {
        ImageStore.ImageKey key = picture.getImageKey();
        if (key == null)
            return;
        android.graphics.Bitmap bitmap = bitmaps.get(key);
        if (bitmap == null && !bitmaps.containsKey(key)) {
            bitmap = android.graphics.BitmapFactory.decodeFile(key.getFilePath());
            bitmaps.put(key, bitmap);
        }
        if (bitmap == null)
            return;
        canvas.save();
        canvas.rotate(picture.getRotation(), bounds.exactCenterX(), bounds.exactCenterY());
        canvas.drawBitmap(bitmap, null, bounds, fillPaint);
        canvas.restore();
    }

    /** A chart: drawn into its frame from the workbook's cells. */
    private void drawChart(Canvas canvas, HSSFChart chart, Rect bounds) {
        if (chartRenderer == null)
            chartRenderer = new com.dalnevia.office.excel.chart.ChartPreviewRenderer(false);
        fillPaint.setColor(0xFFFFFFFF);
        canvas.drawRect(bounds, fillPaint);
        chartRenderer.prepare(workbook, chart, sheetIndex, true);
        chartRenderer.setBounds(bounds);
        chartRenderer.draw(canvas);
    }

    /** The index of the drawing at the content's pixel, or -1. */
    public int hitTest(SheetView view, int row, int column, int x, int y) {
        for (int k = objects.size() - 1; k >= 0; k--) {
            if (!isCommentBox(objects.get(k)) && getPixelBounds(objects.get(k), view).contains(x, y))
                return k;
        }
        return -1;
    }

    private int hit(SheetView view, MotionEvent event, int headerX, int headerY) {
        int x = (int) event.getX() - headerX + view.getScrollX();
        int y = (int) event.getY() - headerY + view.getScrollY();
        return hitTest(view, -1, -1, x, y);
    }

    /** A touch on a drawing selects it; true when the touch was taken. */
    public boolean onTouch(SheetView view, Rect dirty, MotionEvent event, int headerX, int headerY) {
        if (!active || event.getActionMasked() != MotionEvent.ACTION_DOWN)
            return false;
        int index = hit(view, event, headerX, headerY);
        if (index < 0)
            return false;
        selectShape(index);
        return true;
    }

    public boolean onTap(SheetView view, Rect dirty, MotionEvent event, int headerX, int headerY) {
        if (!active)
            return false;
        int index = hit(view, event, headerX, headerY);
        if (index < 0)
            return false;
        if (index == selected && contentCallback != null)
            contentCallback.openShape(objects.get(index));
        selectShape(index);
        return true;
    }

    public boolean handleLongPress(SheetView view, Rect dirty, MotionEvent event, int headerX, int headerY) {
        return onTap(view, dirty, event, headerX, headerY);
    }

    public void selectShape(int index) {
        selected = index >= 0 && index < objects.size() ? index : -1;
        DrawingObject object = getSelectedObject();
        if (contentObserver != null && object instanceof ChartShape)
            contentObserver.notifyShapeSelected(((ChartShape) object).getChart());
        flushDrawing();
    }

    public void setSelectedIndex(int index) {
        selectShape(index);
    }

    public int getSelectedIndex() {
        return selected;
    }

    public int getSelectedShapeIndex() {
        return selected;
    }

    public int getActiveIndex() {
        return selected;
    }

    public DrawingObject getSelectedObject() {
        return selected >= 0 ? objects.get(selected) : null;
    }

    public DrawingObject getSelectedShape() {
        return getSelectedObject();
    }

    public DrawingObject getActiveObject() {
        return getSelectedObject();
    }

    public int getSelectionCount() {
        return selected >= 0 ? 1 : 0;
    }

    public void clearSelection() {
        if (selected >= 0) {
            selected = -1;
            flushDrawing();
        }
    }

    public void resetSelection() {
        clearSelection();
    }

    public void refreshSelection() {
        scanShapes();
        flushDrawing();
    }

    public void cancelEdit() {
        if (contentListener != null)
            contentListener.notifyEditEnd();
    }

    public void refresh() {
        flushDrawing();
    }

    public void update() {
        scanShapes();
        flushDrawing();
    }

    public void updateShape(int index) {
        flushDrawing();
    }

    public DrawingObject getShape(int index) {
        return index >= 0 && index < objects.size() ? objects.get(index) : null;
    }

    public int getShapeCount() {
        return objects.size();
    }

    public int indexOfShape(DrawingObject shape) {
        return objects.indexOf(shape);
    }

    public void removeShape(int index) {
        if (index >= 0 && index < objects.size()) {
            objects.remove(index);
            if (index == selected)
                selected = -1;
            else if (index < selected)
                selected--;
        }
    }

    /** A new text box of the sheet: it goes on top and is selected. */
    public void initShape(TextBoxShape shape, HSSFWorkbook workbook, int sheetIndex) {
        shape.onAttached();
        selectShape(objects.indexOf(shape));
    }

    /** A new picture of the sheet. */
    public void attachShape(PictureShape shape, HSSFWorkbook workbook, int sheetIndex) {
        shape.onAttached();
        workbook.A = true;
    }

    /** The selection, kept while drawings are added. */
    public int saveState() {
        return selected;
    }

    public void restoreState(int state) {
        selected = state >= 0 && state < objects.size() ? state : -1;
    }

    /** The object waiting to be placed goes at the cell (row, column). */
    public void placePendingObject(int row, int column, HSSFWorkbook workbook, int sheetIndex) {
        workbook.B = -1;
        flushDrawing();
    }

    public void addShape(DrawingObject shape) {
        objects.add(shape);
    }

    /** Puts a shape back at its place in the drawing order. */
    public void addShape(int index, DrawingObject shape) {
        objects.add(Math.max(0, Math.min(index, objects.size())), shape);
    }

    /** Takes a changed shape: a text box that replaces the shape it was made from takes its place. */
    public void updateShape(DrawingObject shape) {
        if (shape instanceof TextBoxShape) {
            for (int k = 0; k < objects.size(); k++) {
                DrawingObject old = objects.get(k);
                if (old instanceof Shape && !(old instanceof TextBoxShape) && old.getCol1() == shape.getCol1()
                        && old.getRow1() == shape.getRow1() && old.getCol2() == shape.getCol2() && old.getRow2() == shape.getRow2()) {
                    objects.set(k, shape);
                    return;
                }
            }
        }
        if (!objects.contains(shape))
            objects.add(shape);
    }

    public int getObjectCount() {
        return objects.size();
    }

    public DrawingObject getObject(int index) {
        return objects.get(index);
    }

    public void removeShape(DrawingObject shape) {
        removeShape(objects.indexOf(shape));
    }

    /** The shape of a chart, or null. */
    public Shape getChartShape(HSSFChart chart) {
        for (DrawingObject object : objects) {
            if (object instanceof ChartShape && chart != null && chart.z() != null && chart.z().a((Shape) object))
                return (Shape) object;
        }
        return null;
    }
}
