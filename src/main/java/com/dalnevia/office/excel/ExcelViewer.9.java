/*
 * Coordinates a spreadsheet editing screen by routing keyboard, IME, dialog and timer events to
 * whichever editing state is open. Key handling tests the states in a fixed priority order: inline
 * chart edit, range selection, text-box action mode, inline cell text, then the cell edit text. A
 * key is consumed by the first state that matches. Background tasks run while holding the
 * workbook's monitor and post a full table refresh to the UI thread afterwards. Each Timer field
 * is cancelled and recreated before scheduling, so at most one pending task exists per timer.
 */
package com.dalnevia.office.excel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.customUi.BordersButton;
import com.fenlerel.customUi.ColorPickerPopup;
import com.fenlerel.customUi.FormulaEditText;
import com.dalnevia.office.FileNamePrompt;
import com.dalnevia.office.excel.drawing.ShapeEditor;
import com.dalnevia.office.excel.formattedText.TextBoxEditText;
import com.dalnevia.office.excel.formattedText.TextBoxFormatter;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.tableView.ChartView;
import com.dalnevia.office.excel.tableView.RangeModel;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.TableViewState;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.DataValidationDialog;
import com.dalnevia.office.excel.ui.FilterDialog;
import com.dalnevia.office.excel.ui.FormatCellsDialog;
import com.dalnevia.office.excel.ui.GoToDialog;
import com.dalnevia.office.excel.ui.HyperlinkDialog;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.InsertFunctionDialog;
import com.dalnevia.office.excel.ui.ItemPickerDialog;
import com.dalnevia.office.excel.ui.NameManagerDialog;
import com.dalnevia.office.excel.ui.PageSetupDialog;
import com.dalnevia.office.excel.ui.SheetTabsListener;
import com.dalnevia.office.excel.ui.SortDialog;
import com.dalnevia.office.fonts.RetryScheduler;
import com.dalnevia.office.ui.FontPicker;
import com.dalnevia.office.ui.PrintListener;
import com.dalnevia.office.ui.SearchBarListener;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.ui.ToolbarStateListener;
import com.dalnevia.office.ui.ZoomListener;
import com.dalnevia.office.ui.colors.picker.ColorPalette;
import com.dalnevia.office.util.DialogUtils;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment edytora arkusza kalkulacyjnego.
 */
public class ExcelViewer extends ToolbarFragment implements DialogInterface.OnDismissListener, View.OnClickListener,
        View.OnFocusChangeListener, Animation.AnimationListener, ColorPickerPopup.OnColorListener,
        ExcelController.Listener, WorkbookLoader.Listener,
        ShapeEditor.Listener, FindReplace.Listener, TableView.SelectionListener, TableView.EditListener,
        TableView.MessageListener, InlineCellText.CommitListener, InlineCellText.KeyListener, FilterDialog.Listener,
        SortDialog.Listener, GoToDialog.Listener,
        SheetTabsListener, PageSetupDialog.Listener,
        NameManagerDialog.Listener, HyperlinkDialog.Listener, CellEditText.CommitListener,
        CellEditText.SelectionListener, FormatCellsDialog.Listener, FormatCellsDialog.PreviewListener,
        InsertFunctionDialog.Listener, SearchBarListener, ZoomListener,
        PrintListener, ToolbarStateListener, FontPicker.Listener,
        FontPicker.SizeListener, ColorPalette.Listener, org.apache.poi.hssf.usermodel.ag.c {
    WorkbookLoader editor;
    private RetryScheduler fontManager = null;

    String pendingText = null;
    /**
     * Set to true just before each onSaveRequested call made when back navigation leaves the
     * screen or the chart view.
     */
    boolean modified = false;
    public boolean readOnly = false;
    Object lock = new Object();
    private boolean busy = false;
    private int pendingIndex = 0;
    /**
     * Replaced only through scheduleIdleTimer and cleared by cancelIdleTimer; a cancelled
     * java.util.Timer cannot accept new tasks, so it is always discarded rather than reused.
     */
    Timer idleTimer = null;
    Timer delayTimer = null;
    Timer blinkTimer = null;
    public TextBoxFormatter formattedText = null;
    public TableViewState tableHelper = null;

    /**
     * Forwards the index picked in an item picker straight to showChartAtIndex.
     */
    final class IndexChangeListener implements ItemPickerDialog.Listener {

        @Override
        public final void onItemPicked(int index) {
            showChartAtIndex(index);
        }

    }

    /**
     * Runs loadRange on its own thread for the model given at construction; the work starts only
     * when start() is called, not run().
     */
    private final class RangeLoadThread extends Thread {
        private RangeModel rangeModel;

        public RangeLoadThread(RangeModel rangeModel1) {
            rangeModel = null;
            rangeModel = rangeModel1;
        }

        @Override
        public final void run() {
            loadRange(rangeModel);
        }
    }

    /**
     * Debounces index changes: any earlier delay timer is cancelled before a new one is created.
     * For example, calls at 0 ms and 50 ms leave only the second task, which fires at about 150
     * ms.
     */
    private void scheduleDelayedTask(int index) {
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer.purge();
            delayTimer = null;
        }
        delayTimer = new Timer();
        delayTimer.schedule(new DelayedIndexTask(index), 100L);
    }

    /**
     * Maps the keyboard's Next and Previous actions onto handleBackKey, with false and true
     * respectively, so they behave like the vertical commit-and-move keys.
     */
    final class EditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            boolean flag;
            // Any exception raised while handling the action is swallowed and reported as not
            // handled, so the IME falls back to its default behaviour.
            try {
                // Masking with 0xff keeps only the action bits and drops any flag bits set above
                // them. Only the two matched actions return true.
                flag = false;
                // 5 = IME_ACTION_NEXT, 7 = IME_ACTION_PREVIOUS
                switch (actionId & 0xff) {
                    case 5:
                        handleBackKey(false);
                        flag = true;
                        break;

                    case 7:
                        handleBackKey(true);
                        flag = true;
                        break;

                    default:
                        break;
                }
            } catch (Throwable throwable) {
                return false;
            }
            return flag;
        }
    }

    /**
     * Holds the URI chosen before the file-name prompt. Cancelling finishes the activity, and
     * choosing a name loads that URI under the name, with any failure passed to failed().
     */
    protected final class FileOpenCallback implements FileNamePrompt.Listener {
        private Uri fileUri;

        public FileOpenCallback(Uri uri) {
            fileUri = null;
            fileUri = uri;
        }

        @Override
        public final void onCancel2() {
            activity.onOpenCancelled();
            activity.finish();
        }

        @Override
        public final void onFileNameChosen(String fileName) {
            try {
                loadFromUri(fileUri, fileName);
            } catch (Throwable throwable) {
                failed(throwable);
            }
        }
    }

    /**
     * Executes an ExcelTask while holding the workbook's monitor, so other code synchronizing on
     * the same workbook waits until it finishes.
     */
    protected final class ProgressTask implements Runnable {
        private ProgressDialog progressDialog;
        private ExcelTask task;

        protected ProgressTask(ProgressDialog progressDialog1, ExcelTask task1) {
            progressDialog = null;
            task = null;
            progressDialog = progressDialog1;
            task = task1;
        }

        @Override
        public final void run() {
            synchronized (workbook) {
                if (task == null) {
                    return;
                }
                Throwable throwable = null;
                try {
                    // A table refresh is posted whether the task succeeds or throws, so the view
                    // never shows a half-applied state.
                    try {
                        task.execute2();
                        runOnUi(new TableRefreshRunnable());
                    } catch (Throwable throwable1) {
                        throwable = throwable1;
                        runOnUi(new TableRefreshRunnable());
                    }
                } finally {
                    // Dismissal sits in finally so the dialog closes even if posting the refresh
                    // throws. The saved error is reported only after that.
                    progressDialog.dismiss();
                }
                if (throwable != null) {
                    reportError(throwable);
                }
                return;
            }
        }
    }

    /**
     * Runs on the Timer's own thread. All exceptions are swallowed because an uncaught exception
     * would end that thread and every task queued on it.
     */
    protected final class RefreshTask extends TimerTask {
        @Override
        public final void run() {
            try {
                cancelHideTimer();
                refreshView();
                return;
            } catch (Throwable throwable) {
                return;
            }
        }
    }

    /**
     * Posted through runOnUi after background tasks, because the table view must be redrawn on the
     * UI thread.
     */
    protected final class TableRefreshRunnable implements Runnable {
        @Override
        public final void run() {
            getTableView().refreshAll();
        }
    }

    /**
     * Applies a picked border colour: it stores the colour on the borders button, reapplies
     * borders to the current selection, then redraws the button. Nothing happens when no button is
     * found.
     */
    protected final class BordersColorListener implements ColorPickerPopup.OnColorListener {

        @Override
        public final void onBordersColorChanged(int color) {
            ExcelViewer viewer = ExcelViewer.this;
            try {
                BordersButton button = viewer.getBordersButton();
                if (button == null) {
                    return;
                }
                button.setBordersColor(color);
                viewer.applyBordersToSelection();
                // postInvalidate is used because it can be called from any thread, unlike
                // invalidate.
                button.postInvalidate();
                return;
            } catch (Throwable throwable) {
                return;
            }
        }

        @Override
        public final void onColorCleared() {
        }
    }

    protected final class IndexRunnable implements Runnable {
        int sheetIndex;

        public IndexRunnable(int sheetIndex1) {
            sheetIndex = 0;
            sheetIndex = sheetIndex1;
        }

        @Override
        public final void run() {
            selectSheet(sheetIndex);
        }
    }

    /**
     * Handles a confirmation dialog about the stored range. BUTTON_NEUTRAL (-3) expands the
     * selection to merged cells, and BUTTON_POSITIVE (-1) opens the data validation dialog for the
     * range. Any other button, such as negative (-2), does nothing.
     */
    private final class ConfirmClickListener2 implements DialogInterface.OnClickListener {
        private org.apache.poi.hssf.usermodel.h.g sheetModel;
        private org.apache.poi.hssf.b.b range;

        public ConfirmClickListener2(org.apache.poi.hssf.usermodel.h.g sheetModel1, org.apache.poi.hssf.b.b range1) {
            sheetModel = sheetModel1;
            range = range1;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case -3:
                    expandSelectionToMerged();
                    return;

                case -1:
                    org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet2();
                    DataValidationCallback callback = new DataValidationCallback();
                    DialogUtils.showDialog(new DataValidationDialog(ExcelViewer.this, sheet, range, sheetModel, callback));
                    return;

                default:
                    return;
            }
        }
    }

    /**
     * Cancels, purges and nulls the idle timer. It is safe to call repeatedly, since a null timer
     * is skipped.
     */
    void cancelIdleTimer() {
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer.purge();
            idleTimer = null;
        }
    }

    /**
     * Restarts the idle countdown, so DefaultTimerTask fires only after 1.5 s with no further call
     * to this method.
     */
    private void scheduleIdleTimer() {
        cancelIdleTimer();
        idleTimer = new Timer();
        idleTimer.schedule(new DefaultTimerTask(), 1500L);
    }

    /**
     * Nulls the field after dismissing so later calls are no-ops and the dialog is not dismissed
     * twice.
     */
    void dismissProgressDialog() {
        if (progressDialog2 == null) {
            return;
        } else {
            progressDialog2.dismiss();
            progressDialog2 = null;
            return;
        }
    }

    /**
     * Always stops the idle timer first, even when there is no progress dialog to close.
     */
    void cancelTimerAndDismiss() {
        cancelIdleTimer();
        if (progressDialog == null) {
            return;
        } else {
            progressDialog.dismiss();
            progressDialog = null;
            return;
        }
    }

    void showSearchNotFound() {
        Toast.makeText(activity, R.string.search_not_found, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the new name, passing whether the selection state is inactive. It then updates the
     * position label only when the flag is on and the label is visible (0 is View.VISIBLE).
     * Finally it hides the OK button and collapses the cell editor back to one line.
     */
    @Override
    public final void onNameChanged(String name, String position) {
        applyFileName(name, !selectionState.isActive());
        if (ExcelFlags.enabled) {
            TextView textView = getCellPositionView();
            if (textView.getVisibility() == 0) {
                textView.setText(position);
            }
        }
        getOkButton().setVisibility(View.GONE);
        CellEditText cellEditText = getCellText();
        // dirty is raised only for the duration of setSingleLine and cleared right after it
        // returns.
        dirty = true;
        cellEditText.setSingleLine(true);
        dirty = false;
        cellEditText.setExpanded(false);
    }

    /**
     * Returns true when one of the editing states consumed the key. The commit argument is passed
     * on as the direction flag for moveSelectionVertical, and in text-box action mode true cancels
     * while false commits.
     */
    public final boolean handleBackKey(boolean commit) {
        boolean retVal = true;

        if (chartHelper != null) {
            finishInlineEdit(false);
            return retVal;
        }

        if (tableHelper != null) {
            finishRangeSelection(false);
            return retVal;
        }

        if (actionMode != null) {
            if (commit) {
                cancelTextBox();
            } else {
                commitTextBox();
            }
            return retVal;
        }

        FormulaEditText editText = getInlineCellText();

        // A focused editor is marked pending, committed with both flags true, and then the table
        // selection moves one step vertically.
        if (editText != null && editText.isFocused()) {
            editText.pending = true;
            commitEditor(true, true);
            TableView tv = getTableView();
            if (tv != null) {
                tv.moveSelectionVertical(commit);
            }
            return retVal;
        }


        editText = getCellText();
        if (editText == null) {
            return false;
        }

        if (editText.isFocused()) {
            editText.pending = true;
            commitEditor(true, true);
            TableView tv = getTableView();
            if (tv != null) {
                tv.moveSelectionVertical(commit);
            }
            return retVal;
        }

        // Bez fokusu: przenieś fokus do pola komórki i pokaż klawiaturę
        boolean flag;
        // The flag is true when running embedded or when ExcelFlags is enabled; in that case the
        // key is left unhandled.
        if (!embeddedMode && !ExcelFlags.enabled) {
            flag = false;
        } else {
            flag = true;
        }
        if (flag) {
            return false;
        }

        // Otherwise focus moves to the cell editor and the soft keyboard opens, yet false is still
        // returned, so the caller also processes the key.
        editText.requestFocus();
        editText.pending = true;
        CellEditText cellEditText = getCellText();
        inputMethodManager.showSoftInput(cellEditText, 0);
        return false;
    }

    /**
     * Mirrors handleBackKey in the same priority order, but moves the selection horizontally after
     * committing a focused cell editor.
     */
    public final boolean handleTabKey(boolean commit) {
        if (chartHelper != null) {
            finishInlineEdit(false);
            return true;
        }

        if (tableHelper != null) {
            finishRangeSelection(false);
            return true;
        }

        if (actionMode != null) {
            if (commit) {
                cancelTextBox();
            } else {
                commitTextBox();
            }
            return true;
        }

        FormulaEditText inlineCellText = getInlineCellText();

        if (inlineCellText != null && inlineCellText.isFocused()) {
            inlineCellText.pending = true;
            commitEditor(true, true);
            com.dalnevia.office.excel.tableView.TableView tv = getTableView();
            if (tv != null) tv.moveSelectionHorizontal(commit);
            return true;
        }

        FormulaEditText cellText = getCellText();

        if (cellText != null && cellText.isFocused()) {
            cellText.pending = true;
            commitEditor(true, true);
            com.dalnevia.office.excel.tableView.TableView tv = getTableView();
            if (tv != null) tv.moveSelectionHorizontal(commit);
            return true;
        }

        // As the last case, a focused text box gets a literal tab that replaces its selection. For
        // example, a selection from 3 to 5 becomes one tab character at 3, and with no selection
        // the tab is inserted at the cursor.
        TextBoxEditText textBox = getTextBox();
        if (textBox == null || !textBox.isFocused()) return false;
        textBox.replaceRange(textBox.getSelectionStart(), textBox.getSelectionEnd(), "\t");
        return true;
    }

    /**
     * Each back press closes only the first open state found, in this order, and returns true.
     * Save is requested only when nothing else is open, and the method never returns false.
     */
    private boolean handleBackNavigation() {
        // While the guard reports protection, the key is consumed and nothing else changes.
        if (guard.isProtected()) {
            return true;
        }

        TableView _tm = getTableView();

        // Clearing an active cell selector does not consume the key; checking continues with the
        // popups below.
        if (cellSelector != null && cellSelector.active) {
            cellSelector.clear();

            if (_tm != null) {
                _tm.requestFocus();
            }
        }

        if (closeOpenPopups()) {
            return true;
        }

        if (chartHelper != null) {
            finishInlineEdit(true);
            return true;
        }

        if (tableHelper != null) {
            finishRangeSelection(true);
            return true;
        }

        if (tableState != null && tableState.active != null) {
            tableState.commit(true);
            return true;
        }

        if (actionMode != null) {
            cancelInlineEdit();
            return true;
        }

        if (actionModeStart != null) {
            dismissPopupMenu();
            return true;
        }

        if (actionModeEnd != null) {
            if (actionModeEnd != null) {
                try {
                    actionModeEnd.c();
                    getTableView().hidePopup();
                } catch (Throwable _th) {
                }

                actionModeEnd = null;
            }

            return true;
        }

        ChartView chartView = (ChartView) rootView.findViewById(R.id.excel_chartview);
        // wychodzenie z widoku wykresu
        if (chartView != null && chartView.isShown()) {
            // A chart view that is not ready is left by saving, the same way as leaving the whole
            // screen.
            if (!chartView.isChartReady()) {
                modified = true;
                onSaveRequested();
                return true;
            }

            int chartSheetIndex = chartView.getActiveSheetIndex();
            int chartIndex = chartView.getSheetIndex();
            org.apache.poi.hssf.usermodel.aq sheet = workbook.f(chartIndex);

            // A flag on the sheet at chartIndex decides the target. When set, the chart view is
            // reshown with the sheet's first item, or with null when its count is zero or less.
            // Otherwise that sheet is loaded into the table view.
            if (sheet.b.c_3) {
                if (sheet.b.c() <= 0) {
                    chartView.showChart(workbook, null, chartSheetIndex, chartIndex);

                } else {
                    org.apache.poi.hssf.usermodel.o _c = sheet.b(0);
                    chartView.showChart(workbook, _c, chartSheetIndex, chartIndex);
                }

                chartView.setGoBackFlag(false);
                showChartView();

            } else if (_tm != null) {
                _tm.loadSheet(chartIndex, workbook);
                showTableView();
                _tm.requestFocus();
            }

            return true;
        }

        if (_tm != null && _tm.isTextBoxEditing()) {
            _tm.closeTextBoxEditor();
            _tm.refreshTable();
            return true;
        }

        // potwierdzenie danych w edytorze komórki
        final com.dalnevia.office.excel.ui.CellEditText cellEditText = getCellText();
        if (cellEditText != null && cellEditText.isFocused()) {
            applyEditorText();
            return true;
        }

        final com.dalnevia.office.excel.ui.InlineCellText _ict = getInlineCellText();
        if (_ict != null && _ict.isFocused()) {
            applyEditorText();
            return true;
        }

        // The inline editor can be shown without either text field holding focus, so its text is
        // applied here as well.
        if (isInlineEditorShown()) {
            applyEditorText();
            return true;
        }

        if (toolbarHelper != null && toolbarHelper.isVisible()) {
            hideFilterPopup();
            if (_tm != null) {
                _tm.requestFocus();
            }
            return true;
        }

        if (cellEditor != null && cellEditor.isShowing()) {
            hideValidationPopup();
            if (_tm != null) {
                _tm.requestFocus();
            }
            return true;
        }

        // An auto-fill drag in progress is ended with false instead of leaving the screen.
        if (_tm != null && _tm.activeMarker != null) {
            _tm.finishAutoFill(false);
            return true;
        }

        modified = true;
        onSaveRequested();
        return true;
    }

    /**
     * Hides the soft keyboard using the cell editor's window token. It requires getCellText to
     * return a non-null view.
     */
    private void hideKeyboard2() {
        final com.dalnevia.office.excel.ui.CellEditText cellEditText = getCellText();
        final IBinder windowToken = cellEditText.getWindowToken();
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
    }
}
