/*
 * Hosts the spreadsheet editing screen as a toolbar fragment and acts as the single callback
 * target for the grid, dialogs, toolbar and text editors whose listener interfaces it implements.
 * Most entry points look up the TableView and the focused text input, act on the current
 * selection, shape or sheet, and then either swallow errors or pass them to ExceptionHandler. Work
 * done on the workbook off the UI thread is paired with a Runnable posted back through runOnUi,
 * such as SearchDoneRunnable, FindStepRunnable or TableRefreshRunnable. Static helpers take the
 * viewer as a parameter and read or reset its shared fields, such as workbook, findOptions,
 * pendingAction and exportedPdfUri. Inline caret and range state lives in selectionState and is
 * updated before a view refresh is scheduled.
 */
package com.dalnevia.office.excel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.customUi.BordersButton;
import com.fenlerel.customUi.ColorPickerPopup;
import com.fenlerel.util.FileUtils;
import com.dalnevia.android.ui.tworowsmenu.ToggleButtonWithTooltip;
import com.dalnevia.office.FileNamePrompt;
import com.dalnevia.office.excel.commands.DeleteChartCommand;
import com.dalnevia.office.excel.commands.DeleteSheetCommand;
import com.dalnevia.office.excel.commands.InsertImageCommand;
import com.dalnevia.office.excel.commands.ReplaceImageCommand;
import com.dalnevia.office.excel.contextmenu.AsyncLoader;
import com.dalnevia.office.excel.contextmenu.ContextMenuPopup;
import com.dalnevia.office.excel.formattedText.TextBoxEditText;
import com.dalnevia.office.excel.formattedText.TextBoxFormatter;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.shapes.ImageShape;
import com.dalnevia.office.excel.shapes.Shape;
import com.dalnevia.office.excel.shapes.ShapeManager;
import com.dalnevia.office.excel.shapes.TextBoxShape;
import com.dalnevia.office.excel.tableView.ChartView;
import com.dalnevia.office.excel.tableView.FindOptions;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.TableViewState;
import com.dalnevia.office.excel.tools.ToolHandler;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.ChartEditDialog;
import com.dalnevia.office.excel.ui.DataValidationDialog;
import com.dalnevia.office.excel.ui.FormatCellsDialog;
import com.dalnevia.office.excel.ui.FreezePanesDialog;
import com.dalnevia.office.excel.ui.GoToDialog;
import com.dalnevia.office.excel.ui.IconListAdapter;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.NamePromptDialog;
import com.dalnevia.office.excel.ui.PageSetupDialog;
import com.dalnevia.office.excel.ui.SheetTabBar;
import com.dalnevia.office.excel.ui.SheetTabHost;
import com.dalnevia.office.excel.ui.SortDialog;
import com.dalnevia.office.excel.ui.TableCreateDialog;
import com.dalnevia.office.excel.ui.TableSettingsDialog;
import com.dalnevia.office.exceptions.ExceptionHandler;
import com.dalnevia.office.fonts.RetryScheduler;
import com.dalnevia.office.pdfExport.PdfExportUtils;
import com.dalnevia.office.ui.DocumentListener;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.KeyboardListener;
import com.dalnevia.office.ui.ListPopup;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.ui.ToolbarMenu;
import com.dalnevia.office.ui.UndoListener;
import com.dalnevia.office.ui.ZoomListener;
import com.dalnevia.office.ui.toolbar.presenter.Presenter;
import com.dalnevia.office.ui.toolbar.presenter.ViewerPresenter;
import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.office.util.MimeTypes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Because the class implements every listener itself, a dialog or view can be handed this instance
 * directly. Nested listener classes are used only where a second implementation of the same
 * interface is needed, or where per-call data must be captured.
 */
public class ExcelViewer extends ToolbarFragment implements DialogInterface.OnDismissListener, View.OnClickListener,
View.OnFocusChangeListener, Animation.AnimationListener, ColorPickerPopup.Listener,
ExcelSettings.ChangeListener, WorkbookLoader.LoadListener, ToolHandler.Listener, ExcelObjects.Listener,
TableView.EditListener, TableView.MessageListener, TableView.ViewCallbacks,
InlineCellText.HeightChangeListener, InlineCellText.SelectionChangeListener, NamePromptDialog.Listener,
GoToDialog.Listener, SortDialog.Listener, SheetTabHost, SheetTabBar.Listener, PageSetupDialog.Listener,
FreezePanesDialog.Listener, CellEditText.KeyHandler, CellEditText.TextChangeListener,
ChartEditDialog.ChartApplyCallback, ChartEditDialog.ChartEditCallback, FormatCellsDialog.Listener,
DocumentListener, UndoListener, ZoomListener, KeyboardListener, ToolbarMenu.ItemListener,
ToolbarMenu.StateListener, ViewerPresenter.Host, org.apache.poi.hssf.usermodel.ag.c {

    WorkbookLoader editor;

    /**
     * Starts as null and must be assigned before any use.
     */
    private RetryScheduler fontManager = null;
    String pendingText = null;
    boolean modified = false;
    public boolean readOnly = false;
    /**
     * Shared monitor object, separate from the workbook instance that ProgressTask synchronizes
     * on.
     */
    Object lock = new Object();
    private boolean dialogOpen = false;
    private int pendingCount = 0;
    /**
     * Created eagerly, so the null checks on it in selectCell and selectIndex only trigger if it
     * is later cleared.
     */
    public InlineSelectionState selectionState = new InlineSelectionState();
    String sheetName = null;
    Timer fadeTimer = null;
    public TextBoxFormatter formattedText = null;
    private DisplayMetrics displayMetrics = null;
    public TableViewState tableHelper = null;
    public FileOpenActivity activity = null;
    public AsyncLoader contextMenuController = null;

    @Override
    protected final Presenter createPresenter() {
        // The presenter gets this viewer as its host, which this class can serve because it
        // implements ViewerPresenter.Host.
        return new ViewerPresenter(this);
    }

    @Override
    public final void onDocumentClosed() {
    }

    @Override
    public final String getTemplateName() {
        return null;
    }

    @Override
    public final String getMimeType() {
        // The standard Office Open XML spreadsheet MIME type, returned regardless of the format of
        // the file that was actually loaded.
        return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    }

    @Override
    public final String getAppName() {
        return "Excel";
    }

    @Override
    protected final String getDocumentTypeName() {
        return "Book";
    }

    @Override
    public final void onToolbarShown() {
    }

    @Override
    public final void onToolbarHidden() {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Captures a sheet index so that selectSheet can run later, for example when posted to another
     * thread or queue, instead of at construction time.
     */
    protected final class IndexRunnable implements Runnable {
        int pendingIndex = 0;

        public IndexRunnable(int i) {
            pendingIndex = i;
        }

        @Override
        public final void run() {
            ExcelViewer.this.selectSheet(pendingIndex);
        }
    }

    /**
     * Posted to the UI thread after background workbook work, so that the grid redraws every cell
     * from the current model.
     */
    protected final class TableRefreshRunnable implements Runnable {
        @Override
        public final void run() {
            ExcelViewer.this.getTableView().refreshAll();
        }
    }

    /**
     * Every prerequisite, from the controller down to the window's decor view, is checked in turn,
     * and the method returns silently if any is missing. The popup is stored on the controller
     * only after show() succeeds, so the controller never holds a popup that failed to appear.
     */
    private void showPopupAt(View anchor) {
        try {
            if (contextMenuController == null) return;
            if (anchor == null) return;
            ExcelViewer excelViewer = contextMenuController.getViewer();
            if (excelViewer == null) return;
            Activity activity = excelViewer.activity;
            if (activity == null) return;
            Window window = activity.getWindow();
            if (window == null) return;
            View decorView = window.getDecorView();
            if (decorView == null) return;
            ContextMenuPopup popup = new ContextMenuPopup(anchor, decorView, contextMenuController);
            popup.show(Gravity.LEFT | Gravity.TOP);
            contextMenuController.setPopup(popup);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Chooses the input in priority order: the focused formula cell text, then the focused inline
     * editor, then selectionState.target. If none of these applies, it returns the cell text even
     * when unfocused, which may be null. Any exception also yields null.
     */
    public final CellEditText getFocusedInput() {
        try {
            CellEditText result = getCellText();
            if (result != null && result.isFocused()) {
                return result;
            } else {
                InlineCellText inlineText = getInlineCellText();
                if (inlineText != null && inlineText.isFocused()) {
                    return inlineText;
                } else {
                    if (selectionState != null
                            && selectionState.target != null) {
                        return selectionState.target;
                    }
                }
            }
            return result;
        } catch (Throwable ignored) {
        }
        return null;
    }

    public final int getSelectedRow() {
        // Reads selectionState.savedStart directly, with no lookup in the table view.
        return selectionState.savedStart;
    }

    public final int getSelectedColumn() {
        // Reads selectionState.savedEnd directly, with no lookup in the table view.
        return selectionState.savedEnd;
    }

    public final void deferOperation(Runnable runnable) {
        // While the loading flag is set, the task runs synchronously on the caller's thread.
        // Otherwise it is appended to taskQueue, which is created on first use and keeps tasks in
        // FIFO order.
        if (loading) {
            runnable.run();
        } else {
            if (taskQueue == null) {
                taskQueue = new ArrayDeque<Runnable>();
            }
            taskQueue.addLast(runnable);
        }
    }

    /**
     * Moves the grid only when the requested start differs from the selection's top-left. For
     * example, with the selection at (3,2), a call with start (3,2) skips selectCell2 and only
     * updates the text range.
     */
    public final void selectCell(int startRow, int startCol, int focusRow, int focusCol) {
        try {
            if (selectionState == null) return;
            TableView tableView = getTableView();
            if (tableView == null) return;
            Selection sel = tableView.getSelection();
            if (sel == null) return;
            int curTop = sel.top;
            int curLeft = sel.left;
            if (startRow != curTop || startCol != curLeft) {
                tableView.selectCell2(startRow, startCol);
            }
            CellEditText input = getFocusedInput();
            if (input == null) return;
            // The range is set before markEdited and scheduleRefresh, so the refresh sees the new
            // bounds.
            selectionState.setRange(input, focusRow, focusCol);
            selectionState.markEdited();
            scheduleRefresh();
            InlineCellText inlineText = getInlineCellText();
            // Shows the inline editor only when it exists and is not already visible, so repeated
            // calls do not re-show it.
            if (inlineText != null && inlineText.getVisibility() != View.VISIBLE) {
                showInlineCellText();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Places a collapsed caret at the index, meaning start equals end, either in the cell editor
     * or in the text box editor, depending on whether any shapes are selected.
     */
    public final void selectIndex(int index) {
        try {
            TableView tableView = getTableView();
            if (tableView == null) return;
            org.apache.poi.hssf.usermodel.aq sheet = tableView.getActiveSheet();
            if (sheet == null) return;
            ShapeManager mgr = sheet.r();
            // A missing manager is mapped to -1, so it takes the same no-shape path as a count of
            // zero.
            int shapeCount = mgr != null ? mgr.getSelectionCount() : -1;
            if (shapeCount <= 0) {
                if (selectionState == null) return;
                CellEditText input = getFocusedInput();
                if (input == null) return;
                selectionState.setRange(input, index, index);
                selectionState.markEdited();
                scheduleRefresh();
                InlineCellText inlineText = getInlineCellText();
                if (inlineText != null && inlineText.getVisibility() != View.VISIBLE) {
                    showInlineCellText();
                }
                return;
            }
            // When shapes are selected but the selected one is not a text box, or its editor is
            // hidden, nothing happens.
            if (mgr.getSelectedShape() instanceof TextBoxShape) {
                TextBoxEditText textBoxEdit = getTextBox();
                if (textBoxEdit != null && textBoxEdit.getVisibility() == View.VISIBLE) {
                    textBoxEdit.setSelection(index, index);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final boolean hasFormulaBar() {
        return false;
    }

    /**
     * A search limited to the selection is applied only when the selection covers more than one
     * cell. It then clamps all four bounds to the selection and starts at its top-left corner; a
     * single-cell selection searches with the options unchanged.
     */
    static void runSearch(ExcelViewer viewer, FindOptions options) {
        Selection selection = viewer.getTableView().getSelection();
        TableView.SearchScope scope = viewer.getTableView().getSearchScope();
        if (!selection.isSingleCell() && scope.selectionOnly) {
            options.firstRow = selection.top;
            options.lastRow = selection.bottom;
            options.firstColumn = selection.left;
            options.lastColumn = selection.right;
            options.row = selection.top;
            options.column = selection.left;
        }
        boolean hasError = false;
        try {
            viewer.getTableView().search(viewer.activity, options);
        } catch (Throwable e) {
            ExceptionHandler.handle(viewer.activity, e, null);
            hasError = true;
        }
        // Posted even when the search threw an error, so the UI always gets a completion callback,
        // with hasError telling it whether to treat the result as a failure.
        viewer.runOnUi(viewer.new SearchDoneRunnable(options, hasError));
    }

    static void findPreviousMatch(ExcelViewer viewer) {
        viewer.findForward = false;
        // Steps one cell back before searching so the current match is not found again. For
        // example, row 4 column 0 becomes row 3 column 255, while row 4 column 7 becomes row 4
        // column 6.
        if (viewer.findOptions.column > 0) {
            viewer.findOptions.column--;
        } else {
            // wrap to the last column of the previous row
            viewer.findOptions.column = 255;
            viewer.findOptions.row--;
        }
        viewer.getTableView().findPrevious(viewer.findOptions);
        viewer.runOnUi(viewer.new FindStepRunnable(viewer.findOptions, false));
    }

    static void findNextMatch(ExcelViewer viewer) {
        viewer.findForward = true;
        // Advances one column so the forward search begins after the current cell; the row is left
        // for findNext to handle.
        viewer.findOptions.column++;
        viewer.getTableView().findNext(viewer.findOptions, true);
        viewer.runOnUi(viewer.new FindStepRunnable(viewer.findOptions, true));
    }

    static void checkCompatibility(ExcelViewer viewer) {
        // The warning is shown when a workbook exists and any one of the three workbook checks is
        // true; otherwise the caller's action continues without a prompt.
        if (viewer.workbook != null && (viewer.workbook.v() || viewer.workbook.n_3.d() || viewer.workbook.n_3.c())) {
            viewer.showCompatibilityWarning();
            return;
        }
        viewer.proceedWithoutWarning();
    }

    static void deleteChart(ExcelViewer viewer, int chartIndex) {
        if (viewer.workbook == null) return;
        int sheetIndex = viewer.getCurrentSheetIndex();
        org.apache.poi.hssf.usermodel.aq sheet = viewer.workbook.f(sheetIndex);
        if (sheet == null) return;
        org.apache.poi.hssf.usermodel.o chart = sheet.b(chartIndex);
        if (chart == null) return;
        // When both conditions on the sheet hold, the whole sheet is removed with
        // DeleteSheetCommand instead of just the chart, unless the workbook protection check
        // blocks it.
        if (sheet.b.c_3 && sheet.b.c() == 1) {
            try {
                org.apache.poi.hssf.usermodel.be workbookProtection = viewer.workbook.M();
                if (workbookProtection != null && workbookProtection.n()) {
                    viewer.showWorkbookProtectedMessage();
                    return;
                }
                DeleteSheetCommand command = new DeleteSheetCommand();
                command.perform(viewer, viewer.workbook, sheetIndex);
                // The command is passed to the workbook only after perform() has returned without
                // throwing, and the view refresh follows that.
                viewer.workbook.a(command);
                viewer.refreshAfterEdit();
            } catch (Throwable e) {
                ExceptionHandler.handle(viewer.activity, e, null);
            }
            return;
        }
        try {
            org.apache.poi.hssf.usermodel.bb sheetProtection = sheet.B();
            // A chart is never deleted when the sheet protection check is true; the user sees a
            // protected-sheet message for this sheet index instead.
            if (sheetProtection != null && sheetProtection.E()) {
                viewer.showSheetProtectedMessage(sheetIndex);
                return;
            }
            DeleteChartCommand command = new DeleteChartCommand();
            command.perform(viewer.workbook, sheetIndex, chart);
            viewer.workbook.a(command);
            viewer.refreshAfterEdit();
            ChartView chartView = (ChartView) viewer.rootView.findViewById(R.id.excel_chartview);
            // When the chart view is open, the sheet is shown in the grid before the chart view
            // closes, so the table is ready when the view switches back.
            if (chartView != null && chartView.isShown()) {
                viewer.getTableView().showSheet(sheetIndex, viewer.workbook);
                viewer.closeChartView();
            }
        } catch (Throwable e) {
            ExceptionHandler.handle(viewer.activity, e, null);
        }
    }

    static void clearPendingAction(ExcelViewer viewer) {
        // Clears the pending action without running it.
        viewer.pendingAction = null;
    }

    static void updateCellEditorBounds(ExcelViewer viewer) {
        try {
            TableView tableView = viewer.getTableView();
            // Text boxes have their own editor, so the cell editor is not repositioned while one
            // is active.
            if (tableView.getActiveShape() instanceof TextBoxShape) return;
            // Note the argument order: the active cell's height is passed before its width.
            viewer.showCellEditorAt(tableView.getActiveCellX(), tableView.getActiveCellY(),
                    tableView.getActiveCellHeight(), tableView.getActiveCellWidth());
        } catch (Throwable ignored) {
        }
    }

    static void openExportedPdf(ExcelViewer viewer) {
        if (viewer.exportedPdfUri != null) {
            Intent intent;
            if (viewer.exportedPdfUri == null) {
                intent = null;
            } else {
                intent = PdfExportUtils.createViewIntent(viewer.exportedPdfUri, true);
            }
            // The URI is cleared before the activity starts, so a second call finds null and does
            // not open the same PDF again.
            viewer.exportedPdfUri = null;
            if (intent != null) {
                viewer.startActivity(intent);
            }
        }
    }

    static void replaceImage(ExcelViewer viewer, Uri uri) {
        TableView tableView = viewer.getTableView();
        if (tableView == null) return;
        org.apache.poi.hssf.usermodel.aq activeSheet = tableView.getActiveSheet();
        if (activeSheet == null) return;
        Shape activeShape = tableView.getActiveShape();
        if (!(activeShape instanceof ImageShape)) return;
        // The buffer size affects only how many bytes each copy step moves, not which bytes end up
        // in the file.
        byte[] buffer;
        try {
            buffer = new byte[10240];
        } catch (Throwable e) {
            // fall back to a smaller buffer when memory is low
            try {
                buffer = new byte[1024];
            } catch (Throwable e2) {
                ExceptionHandler.handle(viewer.activity, e2, null);
                return;
            }
        }
        try {
            String path = uri.getPath();
            if (path == null) return;
            int length = path.length();
            int lastSlash = path.lastIndexOf('/');
            // Keeps only the text after the last slash when that slash is neither the first nor
            // the last character. For example, "/a/b/pic.png" becomes "pic.png", while "/pic.png"
            // and "/a/" are left whole.
            if (lastSlash > 0 && lastSlash < length - 1) {
                path = path.substring(lastSlash + 1);
                if (path == null) return;
            }
            String imageName = InsertImageCommand.createImageName(viewer.workbook, path);
            File file = viewer.tempFileProvider.createTempFile();
            InputStream stream = null;
            RandomAccessFile output = null;
            String mimeType;
            try {
                ContentResolver contentResolver = viewer.activity.getContentResolver();
                String type = contentResolver.getType(uri);
                // The MIME type comes from the content resolver; only when that yields null is it
                // inferred from the extension of the URI's last path segment.
                mimeType = type == null
                        ? MimeTypes.fromExtension(FileUtils.getExtension(uri.getLastPathSegment()))
                        : type;
                stream = contentResolver.openInputStream(uri);
                output = new RandomAccessFile(file, "rw");
                int count = 0;
                // read() returns -1 at end of stream, which ends the loop. A read of 0 bytes
                // writes nothing and loops again.
                while (count >= 0) {
                    count = stream.read(buffer);
                    if (count > 0) {
                        output.write(buffer, 0, count);
                    }
                }
            } catch (Throwable e) {
                // On a copy failure both handles are closed before the original error is rethrown
                // to the outer handlers, which report it according to its type.
                if (stream != null) stream.close();
                if (output != null) output.close();
                throw e;
            }
            if (stream != null) stream.close();
            output.close();
            String absolutePath = file.getAbsolutePath();
            ImageShape imageShape = (ImageShape) activeShape;
            // A failure in the replace command is reported here and does not reach the outer
            // toast; by this point the temp file has already been written.
            try {
                ReplaceImageCommand command = new ReplaceImageCommand();
                command.perform(viewer, activeSheet, imageShape, absolutePath, imageName, mimeType);
                viewer.workbook.a(command);
            } catch (Throwable e) {
                ExceptionHandler.handle(viewer.activity, e, null);
            }
        } catch (OutOfMemoryError e) {
            ExceptionHandler.handle(viewer.activity, e, null);
        } catch (IOException e) {
            ExceptionHandler.handle(viewer.activity, e, null);
        } catch (Throwable e) {
            // Errors other than out-of-memory and I/O failures are logged and shown as an "unable
            // to insert picture" toast, not passed to ExceptionHandler.
            Log.w("", e);
            Toast.makeText(viewer.activity, R.string.unable_to_insert_picture, Toast.LENGTH_LONG).show();
        }
    }

    static void showStatusText(ExcelViewer viewer) {
        try {
            TextView statusView = viewer.getStatusTextView();
            // Visibility is checked first so that a view already in the target state is not set
            // again.
            if (statusView.getVisibility() == View.VISIBLE) return;
            statusView.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) {
        }
    }

    static void hideStatusText(ExcelViewer viewer) {
        try {
            TextView statusView = viewer.getStatusTextView();
            if (statusView.getVisibility() == View.GONE) return;
            // GONE rather than INVISIBLE, so the hidden status text takes no layout space.
            statusView.setVisibility(View.GONE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Holds the model and range that the validation dialog needs when the positive button is
     * pressed.
     */
    private final class ConfirmClickListener2 implements DialogInterface.OnClickListener {
        private org.apache.poi.hssf.usermodel.h.g sheetModel;
        private org.apache.poi.hssf.b.b range;

        public ConfirmClickListener2(org.apache.poi.hssf.usermodel.h.g model, org.apache.poi.hssf.b.b rangeRef) {
            sheetModel = model;
            range = rangeRef;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The positive button opens data validation for the active sheet and the captured
            // range, and the neutral button expands the selection to merged cells. Any other
            // button, such as negative, does nothing.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet2();
                    DataValidationCallback callback = new DataValidationCallback();
                    DataValidationDialog dlg = new DataValidationDialog(ExcelViewer.this, sheet, range, sheetModel, callback);
                    DialogUtils.show(dlg);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    ExcelViewer.this.expandSelectionToMerged();
                    break;
            }
        }
    }

    private final class SheetItemClickListener2 implements AdapterView.OnItemClickListener {
        private SheetItemClickListener2() {
        }

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 passes true and every other position passes false. In the popup built by
            // showNavigationPopup, 0 is the "next" entry and 1 is "previous".
            boolean enabled = position == 0;
            applySpellCheck(enabled);
        }
    }

    public interface BooleanCallback {
        void onResult(boolean value);
    }

    protected final class BordersColorListener implements ColorPickerPopup.Listener {
        @Override
        public final void onColorCleared() {
        }

        @Override
        public final void onBordersColorChanged(int color) {
            ExcelViewer excelViewer = ExcelViewer.this;
            try {
                BordersButton button = excelViewer.getBordersButton();
                if (button == null) {
                    return;
                }
                // The new color is stored on the button before the borders are applied;
                // postInvalidate then requests a redraw that is safe from any thread.
                button.setBordersColor(color);
                excelViewer.applyBordersToSelection();
                button.postInvalidate();
            } catch (Throwable ignored) {
            }
        }
    }

    protected final class TableCommandListener implements TableCreateDialog.ConfirmListener, TableSettingsDialog.Listener {

        @Override
        public final void onConfirm(boolean checkboxOne, boolean checkboxTwo) {
            try {
                // A fresh listener instance handles the settings dialog's add, edit and remove
                // callbacks, and the two checkbox values are passed through unchanged.
                TableCommandListener listener = new TableCommandListener();
                TableSettingsDialog dlg = new TableSettingsDialog(activity, listener, workbook, checkboxOne, checkboxTwo);
                DialogUtils.show(dlg);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public final void addTable(boolean val1, String name, String ref1, boolean val2, boolean val3, boolean val4, boolean val5) {
            try {
                TableView tableView = getTableView();
                // The add, edit and remove callbacks each forward to the TableView and swallow any
                // error, so a failed table operation produces no message.
                tableView.addTable(val1, name, ref1, val2, val3, val4, val5);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public final void editTable(String currentName, String currentRef, String newName, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
            try {
                TableView tableView = getTableView();
                tableView.editTable(currentName, currentRef, newName, flag1, flag2, flag3, flag4);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public final void removeTable(String tableName) {
            try {
                TableView tableView = getTableView();
                tableView.removeTable(tableName);
            } catch (Throwable ignored) {
            }
        }
    }

    protected final class FileOpenCallback implements FileNamePrompt.Callback {
        private Uri fileUri;

        public FileOpenCallback(Uri uri) {
            fileUri = uri;
        }

        @Override
        public final void onCancel2() {
            // Cancelling the name prompt clears the temporary path and closes the whole activity.
            activity.clearTempPath();
            activity.finish();
        }

        @Override
        public final void onFileNameChosen(String fileName) {
            try {
                loadFromUri(fileUri, fileName);
            } catch (Throwable t) {
                // A load failure goes to failed() instead of propagating into the prompt.
                failed(t);
            }
        }
    }

    final class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // Masking strips IME option flags, so an action combined with extra flag bits still
            // matches NEXT or PREVIOUS.
            int action = actionId & EditorInfo.IME_MASK_ACTION;
            try {
                if (action == EditorInfo.IME_ACTION_NEXT) {
                    ExcelViewer.this.commitAndMove(false);
                } else if (action == EditorInfo.IME_ACTION_PREVIOUS) {
                    ExcelViewer.this.commitAndMove(true);
                } else {
                    // Returns true only for NEXT and PREVIOUS. Other actions, and errors while
                    // moving, return false so that the default editor handling still runs.
                    return false;
                }
            } catch (Throwable ignored) {
                return false;
            }
            return true;
        }
    }

    protected final class ProgressTask implements Runnable {
        private ProgressDialog progressDialog;
        private ExcelTask task;

        protected ProgressTask(ProgressDialog dlg, ExcelTask t) {
            progressDialog = dlg;
            task = t;
        }

        @Override
        public final void run() {
            // Holding the workbook monitor for the whole run serializes this task with any other
            // code that locks the workbook.
            synchronized (workbook) {
                ExcelTask t = task;
                if (t == null) return;
                Throwable error = null;
                try {
                    try {
                        t.execute2();
                        // A full table refresh is posted on both success and failure, so the grid
                        // reflects whatever partial changes the task made.
                        runOnUi(new TableRefreshRunnable());
                    } catch (Throwable e) {
                        error = e;
                        runOnUi(new TableRefreshRunnable());
                    }
                } finally {
                    // The dialog is dismissed in finally, before any failure is reported, so the
                    // error report never appears behind the progress dialog.
                    progressDialog.dismiss();
                }
                if (error != null) {
                    reportFailure(error);
                }
            }
        }
    }

    protected final class RefreshTask extends TimerTask {
        @Override
        public final void run() {
            try {
                // The timer is stopped before refreshing, so each schedule produces a single
                // refresh. This runs on the Timer thread, not the UI thread.
                ExcelViewer.this.stopRefreshTimer();
                ExcelViewer.this.refreshView();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Uses an unchecked generic cast so that any Throwable, including checked exceptions, can be
     * thrown without being declared. The call itself never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private void showNavigationPopup(View anchor) {
        try {
            FileOpenActivity context = activity;
            if (context == null) {
                applySpellCheck(true);
                return;
            }
            if (!(anchor instanceof ToggleButtonWithTooltip)) {
                applySpellCheck(true);
                return;
            }
            ToggleButtonWithTooltip toggle = (ToggleButtonWithTooltip) anchor;
            // Spell check runs directly, with no popup, unless the toggle has premiumFlag set and
            // firstActionFlag clear.
            if (!toggle.premiumFlag) {
                applySpellCheck(true);
                return;
            } else {
                if (((ToggleButtonWithTooltip) anchor).firstActionFlag) {
                    applySpellCheck(true);
                    return;
                }
                Window window = context.getWindow();
                if (window == null) {
                    applySpellCheck(true);
                    return;
                }
                View decorView = window.getDecorView();
                if (decorView == null) {
                    applySpellCheck(true);
                    return;
                }
                Drawable nextDrawable = IconListAdapter.getDrawable(activity, R.drawable.tb_next);
                Drawable prevDrawable = IconListAdapter.getDrawable(activity, R.drawable.tb_prev);
                // The order of labels and drawables must match: index 0 is "next" and index 1 is
                // "previous", which is what SheetItemClickListener2 relies on.
                String[] labels = new String[]{activity.getString(R.string.spell_navigate_next), activity.getString(R.string.spell_navigate_previous)};
                Drawable[] drawables = new Drawable[]{nextDrawable, prevDrawable};
                boolean[] checked = {true, true};
                IconListAdapter adapter = new IconListAdapter(activity, labels, drawables, checked);
                SheetItemClickListener2 listener = new SheetItemClickListener2();
                ListPopup popup = new ListPopup(anchor, decorView, adapter, listener);
                popup.show(Gravity.LEFT | Gravity.TOP);
                // The cell popup is hidden after the list popup is shown, so the two are not both
                // on screen.
                hideCellPopup();
            }
        } catch (Throwable ignored) {
            try {
                // An error while building the popup falls back to running spell check in the
                // default direction, and a failure in that fallback is ignored.
                applySpellCheck(true);
            } catch (Throwable ignored2) {
            }
        }
    }
}
