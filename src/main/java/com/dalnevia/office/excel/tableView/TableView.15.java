package com.dalnevia.office.excel.tableView;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;
import android.widget.Toast;
import com.fenlerel.util.ActivityUtils;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.excel.ExcelFlags;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.commands.DeleteChartShapeCommand;
import com.dalnevia.office.excel.commands.DeleteImageCommand;
import com.dalnevia.office.excel.commands.DeleteTextBoxCommand;
import com.dalnevia.office.excel.commands.FormatCellsCommand;
import com.dalnevia.office.excel.commands.MergeSplitCellsCommand;
import com.dalnevia.office.excel.commands.ResetImageCommand;
import com.dalnevia.office.excel.shapes.ChartShape;
import com.dalnevia.office.excel.shapes.DrawingObject;
import com.dalnevia.office.excel.shapes.DrawingShape;
import com.dalnevia.office.excel.shapes.ImageSizeReader;
import com.dalnevia.office.excel.shapes.ImageStore;
import com.dalnevia.office.excel.shapes.ShapeElement;
import com.dalnevia.office.excel.shapes.ShapeManager;
import com.dalnevia.office.excel.shapes.TextBoxShape;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.ScrollPrompt;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.ui.controls.menu.ActionMenu;
import com.dalnevia.office.util.Counter;
import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.provider.EntryUriProvider;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.aq;
import org.apache.poi.hssf.usermodel.ax;
import org.apache.poi.hssf.usermodel.bb;

public class TableView extends BaseScrollView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
        ShapeManager.ContentListener, ShapeManager.ContentObserver, ShapeManager.ContentCallback, ScrollBarHost.ViewListener,
        ActionMenu.ActionListener, ax.a_2{

    int baseOffset;
    protected Selection selection;
    protected TableMetrics metrics;
    private boolean initialized = false;
    protected SheetModel sheetModel = new SheetModelImpl();
    /**
     * -1 marks that no index or zoom has been recorded yet.
     */
    protected int lastIndex = -1;
    protected float lastZoom = -1.0f;

    Counter rangeHelper = new Counter();
    int firstVisibleCol = 0;
    private int touchMode = 0;
    private Counter cellHelper = new Counter();
    private float scaleFactor = 1.0f;


    private boolean needsRedraw = false;
    private boolean isDragging = false;
    private boolean needsScroll = false;


    /**
     * -1 means no active cell. setMultipleSelection fills these from the selection.
     */
    private int activeRow = -1, activeCol = -1;
    private int lastHitRow = -1;

    private int lastColMax = -1;

    protected int colHeaderOffset = 0;



    protected HitRegions bitmapCache = new HitRegions(20);

    protected ShapeManager activeRenderer = null;


    protected int freezeX = 0;

    protected CellArea cellStyle = null;

    protected Rect cellBounds = new Rect();


    protected int dragStartRow = -1;
    protected int dragStartCol = -1;

    public FormulaController activeEditor = null;
    public TableOverlay activeMarker = null;

    protected ax workbook = null;
    protected ExcelViewer excelViewer;

    public boolean drawingEnabled = false;

    public int activeSheetIndex = 0;

    public Rect visibleRect2 = new Rect();

    private final class ScrollCallback implements ScrollPrompt.ScrollListener
    {
        private int row;
        private int column;

        public ScrollCallback(int rowIndex, int columnIndex) {
            row = rowIndex;
            column = columnIndex;
        }

        @Override
        public final void onDeclined()
        {
            // Both answers scroll to the stored cell. The flag passes whether the prompt was
            // accepted.
            startScrollThread(false, row, column);
        }

        @Override
        public final void onAccepted() {
            startScrollThread(true, row, column);
        }
    }

    public final class HideKeysTask implements Runnable
    {
        @Override
        public final void run()
        {
            if(excelViewer == null)
                return;

            try
            {
                // The task may run after the viewer started closing, so it stops early in that
                // case. Errors are swallowed because the task runs detached from any caller.
                if(excelViewer.closing)
                    return;

                excelViewer.inputBar.setVisible(true);
                excelViewer.setEditMode(false);

                // Cell text is committed here only when auto commit is off.
                if(!excelViewer.autoCommit)
                    excelViewer.commitCellText();

                if(!excelViewer.numberKeysMode)
                    return;

                // The number keys are hidden only in number keys mode and only while the view is
                // shorter than getHeightMin().
                if(getHeight() >= getHeightMin())
                    return;

                NumberKeys keys = excelViewer.getNumberKeys();
                if(keys != null)
                {
                    if(keys.getVisibility() != View.GONE)
                        keys.setVisibility(View.GONE);
                }
            }
            catch (Throwable e) {
            }
        }
    }

    public final class ScrollFlags
    {
        public boolean enabled = false;
        public boolean visible = false;
    }

    protected static final class ScrollState
    {
        protected int row = 0;
        protected int column = 0;
        protected int count = 0;
        protected boolean dirty = false;
    }

    protected static final class BorderStyle
    {
        protected RectF bounds = null;

        protected boolean drawTop = true;
        protected boolean drawLeft = true;
        protected boolean drawRight = true;
        protected boolean drawBottom = true;
    }

    protected final class RefreshTask extends TimerTask
    {
        @Override
        public final void run()
        {
            autoSizeHeadings();
        }
    }

    protected static final class CellBounds
    {
        protected int startRow;
        protected int left;
        protected int endRow;
        protected int endCol;
        protected int anchorRow;
        protected int anchorCol;
    }

    public interface EditListener
    {
        public void onFlagChanged(String flagName, boolean flagValue);

        public void onNameChanged(String oldName, String newName);

        public void onModeChanged(boolean mode);
    }

    public interface MessageListener
    {

        public void onMessage(String message);
    }


    /********************************************************************************************************************/
    //DRAWING SHAPES
    /********************************************************************************************************************/
    public final void resetSelectedImage()
    {
        try
        {
            if(activeRenderer == null)
                return;

            DrawingObject selObj = activeRenderer.getSelectedObject();
            if(selObj == null)
                return;

            if(!(selObj instanceof DrawingShape))
                return;

			// If getProtection returns an object whose E() is true, the sheet options are shown
			// for the active sheet and the image is left unchanged.
			bb protectedRanges = null;

			if(sheetModel != null)
				protectedRanges = sheetModel.getProtection();

			if (protectedRanges != null && protectedRanges.E())
			{
				if (excelViewer != null)
				{
					int sheetIndex = getActiveSheetIdx();
					excelViewer.showSheetOptions(sheetIndex);
				}
				return;
			}

            int sheetIdx = getActiveSheetIdx();
            // Undo state is saved before the shape changes and redo state after the command is
            // added. beginUpdate and endUpdate must stay paired around both.
            sheetModel.beginUpdate();

            saveUndoState();

            ResetImageCommand cmd = new ResetImageCommand();
            ExcelViewer viewer = excelViewer;
            ax book = workbook;
            DrawingShape selectedShape = (DrawingShape)selObj;

            try
            {
                cmd._workBook = book;
                cmd._sheetIdx = sheetIdx;
                cmd._excelViewerRef = new WeakReference<>(viewer);
                cmd._shape = selectedShape;

                if(cmd._shape != null && !cmd.isExecuted())
                {
                    try
                    {
                        if(cmd._shape != null)
                        {
                            aq sheet = cmd._workBook.f(cmd._sheetIdx);
                            if(sheet != null)
                            {
                                ShapeManager shapes = sheet.r();
                                if(shapes != null)
                                {
                                    cmd._shapeIndex = shapes.indexOf(cmd._shape);
                                    if(cmd._shapeIndex >= 0)
                                    {
                                        ImageStore.ImageKey imageKey = cmd._shape.getImageKey();
                                        if(imageKey != null)
                                        {
                                            ImageStore imageStore = cmd._workBook.z;
                                            RandomAccessFile file = null;
                                            Rect imageRect;
                                            try
                                            {
                                                // The file is closed in finally, so a failure while
                                                // reading the bounds does not leak the handle. The
                                                // exception still reaches the catch below.
                                                file = imageStore.openFile(imageKey);
                                                imageRect = ImageSizeReader.readBounds(file, imageKey.getFilePath());
                                            }
                                            finally
                                            {
                                                if(file != null)
                                                    file.close();
                                            }

                                            // The old anchors and offsets must be read before
                                            // applyBounds moves the shape, so the command holds
                                            // both the old and the new position.
                                            cmd._oldtopCell = cmd._shape.getTopCell();
                                            cmd._oldbottomCell = cmd._shape.getBottomCell();
                                            cmd._oldleftCell = cmd._shape.getLeftCell();
                                            cmd._oldrightCell = cmd._shape.getRightCell();
                                            cmd._oldleftOffset = cmd._shape.getLeftOffset();
                                            cmd._oldtopOffset = cmd._shape.getTopOffset();
                                            cmd._oldrightOffset = cmd._shape.getRightOffset();
                                            cmd._oldbottomOffset = cmd._shape.getBottomOffset();

                                            ExcelViewer ownerViewer = cmd.getExcelViewer();
                                            if(ownerViewer != null)
                                            {
                                                TableView view = ownerViewer.getTableView();
                                                Rect visible = new Rect();
                                                view.getDrawingRect(visible);

                                                // give tiny images a minimal size
                                                if(imageRect.width() <= 5)
                                                    imageRect.right = imageRect.left + visible.width() / 9;
                                                // The fallback height is also derived from the view
                                                // width. With a 900 px view, an image 5 px or
                                                // smaller in either direction becomes 100 px in that
                                                // direction.
                                                if(imageRect.height() <= 5)
                                                    imageRect.bottom = imageRect.top + visible.width() / 9;

                                                int width = imageRect.width();
                                                int height = imageRect.height();

                                                // shrink images wider than the view, keeping the aspect ratio
                                                if(width > visible.width())
                                                {
                                                    // Worked example: with a 900 px wide view, newWidth
                                                    // is (900 << 2) / 5 = 720, so a 1200 x 600 image
                                                    // becomes 720 x 360. Only the width is checked
                                                    // against the view, and the height follows the
                                                    // aspect ratio.
                                                    int newWidth = (visible.width() << 2) / 5;
                                                    imageRect.right = imageRect.left + newWidth;
                                                    imageRect.bottom = imageRect.top + newWidth * height / width;
                                                    width = imageRect.width();
                                                    height = imageRect.height();
                                                }

                                                // center the image in the visible area, but not above or left of a sixth of it
                                                int minTop = visible.top + view.getTableScrollY() + visible.height() / 6;
                                                int minLeft = visible.left + view.getTableScrollX() + visible.width() / 6;

                                                // Example: a view 1200 px high at scroll 0 with a
                                                // 360 px image gives top = (1200 - 360) / 2 = 420.
                                                // minTop is 200, so the image stays centred. A 1000
                                                // px image would give 100 and be pushed down to 200.
                                                imageRect.top = visible.top + view.getTableScrollY() + (visible.height() - height) / 2;
                                                if(imageRect.top < minTop)
                                                    imageRect.top = minTop;

                                                imageRect.left = visible.left + view.getTableScrollX() + (visible.width() - width) / 2;
                                                if(imageRect.left < minLeft)
                                                    imageRect.left = minLeft;

                                                // Right and bottom are rebuilt from the saved size
                                                // after top and left moved, so the clamping above
                                                // shifts the image without resizing it.
                                                imageRect.right = imageRect.left + width;
                                                imageRect.bottom = imageRect.top + height;

                                                ShapeManager.applyBounds(cmd._shape, view, imageRect);
                                                shapes.updateShape(cmd._shapeIndex);

                                                cmd._topCell = cmd._shape.getTopCell();
                                                cmd._bottomCell = cmd._shape.getBottomCell();
                                                cmd._leftCell = cmd._shape.getLeftCell();
                                                cmd._rightCell = cmd._shape.getRightCell();
                                                cmd._leftOffset = cmd._shape.getLeftOffset();
                                                cmd._topOffset = cmd._shape.getTopOffset();
                                                cmd._rightOffset = cmd._shape.getRightOffset();
                                                cmd._bottomOffset = cmd._shape.getBottomOffset();

                                                ownerViewer.updateViews(false);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (Throwable t)
                    {
                        ExcelViewer ownerViewer = cmd.getExcelViewer();
                        if(ownerViewer != null)
                            ErrorReporter.report(ownerViewer, t);
                    }
                }
            }
            catch (Throwable t)
            {
                if(viewer != null)
                    ErrorReporter.report(viewer, t);
            }

            // The command is added even when the sizing block above threw. That exception is only
            // reported and does not stop the undo bracket from closing.
            sheetModel.addCommand(cmd);

            saveRedoState();
            sheetModel.endUpdate();

        } catch (Throwable t) {
            com.g.a.a.a.a.a.a_2.a(t);

            if(excelViewer != null)
            excelViewer.reportError(t);
        }
    }


    public final void deleteSelectedObject()
    {
        try
        {
            if(activeRenderer == null)
                return;

            DrawingObject selObj = activeRenderer.getSelectedObject();
            if(selObj == null)
                return;

            bb protectedRanges = null;

            if(sheetModel != null)
                protectedRanges = sheetModel.getProtection();

            if (protectedRanges != null && protectedRanges.E())
            {
                if (excelViewer != null)
                {
                    int sheetIndex = getActiveSheetIdx();
                    excelViewer.showSheetOptions(sheetIndex);
                }
                return;
            }

            // Each kind of object gets its own delete command inside the same
            // begin/undo/add/redo/end bracket. Other kinds of selected object are ignored.
            if(selObj instanceof DrawingShape)
            {
                DrawingShape selectedShape = (DrawingShape)selObj;
                // selectedShape cannot be null after the instanceof test. This branch and the
                // chart branch do nothing without a workbook and a viewer.
                if(selectedShape != null  && workbook != null && excelViewer != null)
                {
                    if(sheetModel != null)
                        protectedRanges = sheetModel.getProtection();
                    if (protectedRanges != null && protectedRanges.E())
                    {
                        int sheetIndex = getActiveSheetIdx();
                        excelViewer.showSheetOptions(sheetIndex);
                        return;
                    }
                    int sheetIdx = getActiveSheetIdx();
                    sheetModel.beginUpdate();

                    saveUndoState();

                    DeleteImageCommand cmd = new DeleteImageCommand();
                    cmd.init(excelViewer, workbook, sheetIdx, selectedShape);
                    sheetModel.addCommand(cmd);

                    saveRedoState();
                    sheetModel.endUpdate();
                }
            }
            else if(selObj instanceof ChartShape)
            {
                ChartShape selectedShape = (ChartShape)selObj;
                if(selectedShape != null  && workbook != null && excelViewer != null)
                {
                    if(sheetModel != null)
                        protectedRanges = sheetModel.getProtection();
                    if (protectedRanges != null && protectedRanges.E())
                    {
                        int sheetIndex = getActiveSheetIdx();
                        excelViewer.showSheetOptions(sheetIndex);
                        return;
                    }

                    int sheetIdx = getActiveSheetIdx();
                    sheetModel.beginUpdate();

                    saveUndoState();

                    DeleteChartShapeCommand cmd = new DeleteChartShapeCommand();
                    cmd.init(excelViewer, workbook, sheetIdx, selectedShape);
                    sheetModel.addCommand(cmd);

                    saveRedoState();
                    sheetModel.endUpdate();
                }
            }
            else if(selObj instanceof TextBoxShape)
            {
                TextBoxShape textBox = (TextBoxShape)selObj;
                if (textBox == null || workbook == null)
                    return;

                if (excelViewer == null)
                    return;

                if(sheetModel != null)
                    protectedRanges = sheetModel.getProtection();
                if (protectedRanges != null && protectedRanges.E())
                {
                    int sheetIndex = getActiveSheetIdx();
                    excelViewer.showSheetOptions(sheetIndex);
                    return;
                }

                int sheetIndex = getActiveSheetIdx();

                sheetModel.beginUpdate();
                this.saveUndoState();

                DeleteTextBoxCommand cmd = new DeleteTextBoxCommand();
                // The text box command's fields must all be set before init() is called.
                cmd._excelViewerRef = new WeakReference<>(excelViewer);
                cmd._workbook = workbook;
                cmd._sheetIndex = sheetIndex;
                cmd._textBox = textBox;
                cmd.init();
                sheetModel.addCommand(cmd);
                this.saveRedoState();
                sheetModel.endUpdate();
            }
        } catch (Throwable t) {
            com.g.a.a.a.a.a.a_2.a(t);

            if(excelViewer != null)
                excelViewer.reportError(t);
        }
    }

    @Override
    public final void openShape(ShapeElement selectedObj)
    {
        if(excelViewer == null)
            return;

        if(selectedObj == null)
            return;

        try {

            // While cell text mode is on, this call is stored as the viewer's pendingAction and
            // cell text mode is shown instead. The shape opens only when that action is run again.
            if(ExcelFlags.cellTextMode)
            {
                Runnable pendingAction =  (() -> TableView.this.openShape(selectedObj));

                excelViewer.pendingAction = pendingAction;
                excelViewer.showCellTextMode(true);
                return;
            }

            bb protectedRanges = null;

            if(sheetModel != null)
                protectedRanges = sheetModel.getProtection();

            if (protectedRanges != null && protectedRanges.E())
            {
                int sheetIndex = getActiveSheetIdx();
                excelViewer.showSheetOptions(sheetIndex);
                return;
            }


            if(selectedObj instanceof ChartShape)
            {
                ChartShape chartShape = (ChartShape) selectedObj;

                aq sheet = this.getActiveSheet();
                if (sheet == null)
                    return;

                org.apache.poi.hssf.usermodel.o chart = chartShape.getChart();
                if (chart == null)
                    return;

                // The chart's index comes from the active sheet, not from the sheet list, and is
                // passed to openChart.
                int sheetIndex = sheet.c(chart);

                this.getTableViewState();

                excelViewer.prepareChartView();
                excelViewer.openChart(sheetIndex);
            }
            else if(selectedObj instanceof DrawingShape)
            {
                DrawingShape selectedShape = (DrawingShape) selectedObj;

                ImageStore.ImageKey imageKey = selectedShape.getImageKey();

                if (imageKey == null)
                    return;

                if (workbook == null)
                    return;

                ImageStore imageStore = workbook.z;

                if (imageStore == null)
                    return;

                // The image is passed to the external viewer by its store file, with the key's
                // file path given alongside the URI.
                File file = imageStore.getFile(imageKey);

                Uri uri = Uri.fromFile(file);

                String filePath = imageKey.getFilePath();
                Uri uriToImage;

                // From Android O on, a content URI is handed to the viewer app instead of a file
                // URI, because file URIs passed to other apps are rejected on newer platforms.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    uriToImage = EntryUriProvider.toContentUri(uri);
                } else {
                    uriToImage = uri;
                }

                final Intent intent = DialogUtils.createViewIntent(uriToImage, filePath);
                ActivityUtils.startActivity(excelViewer, intent);
            }

        } catch (Throwable t) {
            com.g.a.a.a.a.a.a_2.a(t);
        }
    }


    public final void commitPendingSelection()
    {
        if(activeRenderer == null)
            return;

        if(workbook == null)
            return;

        if(!workbook.A)
            return;

        int sheetIndex = getActiveSheetIdx();

        // After the pending object is placed, A, B and C are reset. A second call then returns
        // early until A is set again.
        activeRenderer.placePendingObject(workbook.B, workbook.C, workbook, sheetIndex);

        workbook.A = false;
        workbook.C = -1;
        workbook.B = -1;
    }


    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if(excelViewer == null)
            return super.onCreateInputConnection(outAttrs);

        CellEditText editText = excelViewer.getCellText();

        if(editText == null)
           return super.onCreateInputConnection(outAttrs);

        // Keyboard input goes to the cell edit text only while it is visible. Otherwise the view's
        // own connection is used.
        if(editText.getVisibility() != View.VISIBLE)
            return super.onCreateInputConnection(outAttrs);

        InputConnection inputConnection = editText.onCreateInputConnection(outAttrs);

        // The selection is copied to the connection only when no formula editor is active. The
        // initial selection reported to the keyboard is then forced to 0..0.
        if(inputConnection != null && activeEditor == null)
        {
            int selStart = editText.getSelectionStart();
            int selEnd = editText.getSelectionEnd();

            inputConnection.setSelection(selStart, selEnd);

            outAttrs.initialSelStart = 0;
            outAttrs.initialSelEnd = 0;
        }

        return inputConnection;
    }

    public String[] getActiveImageData() {
        // Returns the selected image's name and file path, or null when nothing or a non-image
        // object is selected.
        aq sheet = sheetModel.getSheet();
        if (sheet == null)
            return null;

        ShapeManager renderer = sheet.r();
        if (renderer == null)
            return null;

        DrawingObject selObj = renderer.getSelectedObject();
        if (selObj instanceof DrawingShape){
            DrawingShape selectedShape = (DrawingShape) selObj;
            ImageStore.ImageKey imageKey = selectedShape.getImageKey();
            if(imageKey != null)
                return new String[] {imageKey.getName(),imageKey.getFilePath()};
        }
        return null;
    }

    public void setMultipleSelection(FormulaController editor)
    {
        if(activeEditor == editor)
            return;

        activeEditor = editor;

        if(activeEditor != null)
        {
            activeRow = selection.top;
            activeCol = selection.left;

            lastHitRow = selection.bottom;
            // A bottom or right of -1 falls back to the top-left cell, so the hit range is never
            // left at -1 while an editor is attached.
            if (lastHitRow == -1)
                lastHitRow = activeRow;

            lastColMax = selection.right;
            if (lastColMax == -1)
                lastColMax = activeCol;

            // The pending flag stays off while an editor is attached and goes back on when it is
            // cleared. The hit regions are marked dirty in both cases.
            excelViewer.setPendingFlag(false);
        }
        else
            excelViewer.setPendingFlag(true);

        bitmapCache.setDirty(true);
    }

    private int contextMenuType = 0;

    public int getContextMenuType()
    {
        return contextMenuType;
    }

    public final void refreshTable()
    {
        if(activeRenderer == null)
            return;

        int actionBarType = getActionBarType();

        // The selection is kept only while a text box is both selected (type 3) and being edited.
        // Any other state clears it.
        if(actionBarType != 3 || this.isTextBoxEditing() == false) {
            activeRenderer.resetSelection();
        }
        this.postInvalidate();
    }

    public int getActionBarType() {
        // Returns 0 for no selection or cell text mode, 1 for an image, 2 for a chart and 3 for a
        // text box. Any exception also yields 0.
        try {
            if(ExcelFlags.cellTextMode)
                return 0;

            if (activeRenderer == null)
                return 0;

            DrawingObject selObj = activeRenderer.getSelectedObject();
            if (selObj == null) {
                return 0;
            }


            if (excelViewer == null)
                return 0;

            if (selObj instanceof DrawingShape)
                return 1;
            else if (selObj instanceof ChartShape)
                return 2;
            else if (selObj instanceof TextBoxShape)
                return 3;
        } catch (Throwable ignored) {

            return 0;
        }

        return 0;
    }

    /********************************************************************************************************************/
    //SHOW POINTERS
    /********************************************************************************************************************/

    private int lastHandleX = -1, lastHandleY = -1;
    private int mLastTouchX = -1, mLastTouchY = -1;

    public int getPopupXShowPoint()
    {
        return lastHandleX;
    }

    public int getPopupYShowPoint()
    {
        return lastHandleY;
    }

    public int getMoveUpPositionX(){
        return mLastTouchX;
    }

    public int getMoveUpPositionY() {
        return mLastTouchY;
    }

    public final boolean startAutoFill()
    {
        if(activeMarker != null)
            return false;

        // Auto fill is refused for full rows or columns, for selections containing merged cells,
        // and while another auto fill is already active.
        if(selection.isFullRow() || selection.isFullColumn())
            return false;

        aq sheet = this.getActiveSheet();
        if(TableOverlay.containsMergedCells(sheet, selection))
        {
            Toast.makeText(excelViewer.activity, R.string.sortmerge, Toast.LENGTH_LONG).show();
            return false;
        }

        activeMarker = new TableOverlay(excelViewer, sheet, selection);

        // show the auto fill hint once
        TableOverlay overlay = activeMarker;
        // The hint is shown only when the overlay's hintShown flag is false, and the flag is set
        // once the hint is shown. If showing the hint throws, the flag stays false and auto fill
        // continues.
        if(!overlay.hintShown)
        {
            try
            {
                TextView hintView = overlay.getViewer().getHintView();
                hintView.setText(R.string.auto_fill_menu);
                hintView.setVisibility(View.VISIBLE);
                overlay.hintShown = true;
            }
            catch (Throwable ignored)
            {
            }
        }

        // While auto fill runs, hit testing uses the overlay's regions. finishAutoFill replaces
        // them with a fresh HitRegions(20) when it ends.
        bitmapCache = activeMarker.hitRegions;

        excelViewer.setPendingFlag(false);

        postInvalidate();

        return true;
    }

    public final boolean finishAutoFill(boolean apply)
    {
        if(this.activeMarker == null)
            return false;

        try
        {
            // When apply is true the overlay is reverted. Otherwise, a changed overlay's command
            // is recorded as one undo step and the table range grows to the target selection.
            if(apply)
                this.activeMarker.revert();
            else if(activeMarker.changed)
            {
                sheetModel.beginUpdate();

                saveUndoState();
                sheetModel.addCommand(activeMarker.command);
                saveRedoState();

                sheetModel.endUpdate();

                expandTableRange(activeMarker.targetSelection.top, activeMarker.targetSelection.left, activeMarker.targetSelection.bottom, activeMarker.targetSelection.right);
            }
        }
        catch (Throwable e)
        {
            ErrorReporter.report(excelViewer, e);
            return false;
        }
        finally
        {
            // This finally block also runs after the catch returns false, so the overlay is always
            // released, the hit regions and metrics are restored and the pending flag is turned
            // back on.
            bitmapCache = new HitRegions(20);
            bitmapCache.setMetrics(this.metrics);

            this.activeMarker.release();
            this.activeMarker = null;

            excelViewer.setPendingFlag(true);

            this.postInvalidate();
            System.gc();
        }

        return true;
    }

    public final boolean hasCellContent()
    {
        org.apache.poi.hssf.usermodel.m cell = getActiveCell();
        if(cell == null)
            return false;

        // Only a non-null b() on the active cell counts as content. A missing cell gives false.
        return cell.b() != null;
    }

    public final void mergeOrSplitCells(boolean merge)
    {
        // Single cells and full rows or columns are ignored, so the command always gets a bounded
        // rectangle of at least two cells.
        if(selection.isSingleCell())
            return;

        if(selection.isFullColumn())
            return;

        if(selection.isFullRow())
            return;

        try
        {
			bb protectedRanges = null;

			if (sheetModel != null)
				protectedRanges = sheetModel.getProtection();

			// This check blocks when a is false, whereas the other edit paths test E().
			if (protectedRanges != null && !protectedRanges.a)
			{
				if (excelViewer != null)
				{
					int sheetIndex = getActiveSheetIdx();
					excelViewer.showSheetOptions(sheetIndex);
				}
				return;
			}

			// beginUpdate and endUpdate frame the undo state, the command and the redo state as
			// one undoable step.
			sheetModel.beginUpdate();

			this.saveUndoState();

			aq activeSheet = getActiveSheet();
			org.apache.poi.hssf.b.b refs = new org.apache.poi.hssf.b.b(selection.top, selection.bottom, selection.left, selection.right);

			MergeSplitCellsCommand command = new MergeSplitCellsCommand();
			command.applyMerge(workbook, activeSheet, merge, refs);

			sheetModel.addCommand(command);

			this.saveRedoState();
			sheetModel.endUpdate();
        }
        catch (Throwable e)
        {
            ErrorReporter.report(excelViewer, e);
        }
        finally
        {
            // refreshView runs in finally, so it also runs after the protection early return and
            // after a failure.
            this.refreshView();
        }
    }

    public final void formatSelectedCells(boolean setWrap)
    {
        try
        {
            sheetModel.beginUpdate();

            this.saveUndoState();
            org.apache.poi.hssf.usermodel.n selectedStyle = getSelectionStyle();

            // The new style is taken from the workbook and filled from the selection's style
            // before its flags are set, so the command carries its own style object.
            org.apache.poi.hssf.usermodel.n localCellStyle = this.workbook.q();
            localCellStyle.a(selectedStyle);

            localCellStyle.h(false);
            localCellStyle.i(false);
            localCellStyle.b(false);
            localCellStyle.a(false);
            localCellStyle.e(false);
            localCellStyle.g(true);
            localCellStyle.f(setWrap);

            aq activeSheet = getActiveSheet();
            org.apache.poi.hssf.b.b refs = new org.apache.poi.hssf.b.b(selection.top, selection.bottom, selection.left, selection.right, (byte) 0);

            FormatCellsCommand command = new FormatCellsCommand();
            command.init(excelViewer, localCellStyle, activeSheet, refs, null);
            sheetModel.addCommand(command);

            this.saveRedoState();
            sheetModel.endUpdate();
        }
        catch (Throwable e)
        {
            ErrorReporter.report(excelViewer, e);
        }
        finally
        {
            this.refreshView();
        }
    }

    private ViewCallbacks errorListener;

    @Override
    public final void onPositionChanged(int row, int column)
    {
        // Position changes are forwarded only while a listener is set.
        if(errorListener != null)
            errorListener.onCellSelected(row, column);
    }

}
