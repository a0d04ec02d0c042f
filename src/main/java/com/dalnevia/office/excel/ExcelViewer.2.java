/*
 * Runs the spreadsheet screen as a toolbar fragment. It shows the active sheet either in a table
 * view or in a chart view, and keeps the formula bar and a floating inline cell editor in step
 * with the active cell. Widgets are looked up from rootView or secondaryLayout on every call
 * rather than cached, so secondaryLayout-based getters need onCreateView to have run first.
 * Background work locks on the shared workbook field and hands UI updates back through runOnUi.
 * Sheet changes arrive from timers, pickers and the tab bar and end in selectSheet, which picks
 * chart or table display.
 */
package com.dalnevia.office.excel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.compat.views;
import android.text.Editable;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.customUi.BordersButton;
import com.fenlerel.customUi.ColorPicker;
import com.fenlerel.registration2.PremiumManager;
import com.dalnevia.office.FileNamePrompt;
import com.dalnevia.office.excel.commands.EditChartCommand;
import com.dalnevia.office.excel.formattedText.TextBoxEditText;
import com.dalnevia.office.excel.formattedText.TextBoxFormatter;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.progress.ProgressManager;
import com.dalnevia.office.excel.shapes.ChartShape;
import com.dalnevia.office.excel.shapes.DrawingObject;
import com.dalnevia.office.excel.shapes.TextBoxShape;
import com.dalnevia.office.excel.tableView.ChartView;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.TableViewState;
import com.dalnevia.office.excel.ui.BorderCommitter;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.CellEditor;
import com.dalnevia.office.excel.ui.CellPopup;
import com.dalnevia.office.excel.ui.ChartEditor;
import com.dalnevia.office.excel.ui.ChoicePopup;
import com.dalnevia.office.excel.ui.DataValidationDialog;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.InputPanel;
import com.dalnevia.office.excel.ui.ItemPicker;
import com.dalnevia.office.excel.ui.ListPopup;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.SelectionUtils;
import com.dalnevia.office.excel.ui.SheetDialogs;
import com.dalnevia.office.excel.ui.StyleUtils;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.fonts.FontsBizLogic;
import com.dalnevia.office.fonts.RetryScheduler;
import com.dalnevia.office.googleAnaliticsTracker.AnalyticsTracker;
import com.dalnevia.office.ui.DocumentCallback;
import com.dalnevia.office.ui.EditorCallback;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.FragmentHost;
import com.dalnevia.office.ui.ToolbarCallback;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.ui.ViewerCallback;
import com.dalnevia.office.ui.bars.bottom.BottomBarController;
import com.dalnevia.office.util.DialogUtils;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.TimerTask;

/**
 * Fragment that implements every listener and callback its child widgets, dialogs, loaders and
 * popups need, so they all call back into this one object and share its workbook and view state.
 */
public class ExcelViewer extends ToolbarFragment implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnFocusChangeListener, Animation.AnimationListener, ColorPicker.ColorListener, ExcelSettings.Listener, WorkbookLoader.LoadListener, ProgressManager.ProgressHandle, EditActions.Listener, TableView.EditListener, TableView.MessageListener, TableView.ViewCallbacks, InlineCellText.HeightChangeListener, InlineCellText.SelectionChangeListener, SheetDialogs.Listener, SelectionUtils.Callback, StyleUtils.Callback, BorderCommitter, CellPopup.PopupCallback, ListPopup.Listener, ChoicePopup.Listener, CellEditText.ViewerListener, CellEditText.TextListener, ChartEditor.ChartApplyCallback, ChartEditor.ChartEditCallback, InputPanel.Listener, DocumentCallback, EditorCallback, ToolbarCallback, ViewerCallback, FragmentHost.Listener, FragmentHost.Callback, BottomBarController.Listener, org.apache.poi.hssf.usermodel.ag.c {

    /**
     * Single-method callback that carries one boolean to whoever handles the auto-hide toggle.
     */
    public interface BooleanCallback {
        void onAutoHideToggled(boolean value);
    }

    /**
     * Colour listener for the borders button: a new colour is stored on the button and then
     * reapplied to the current selection.
     */
    protected final class BordersColorListener implements ColorPicker.ColorListener {
        @Override
        public final void onColorCleared() {
        }

        /**
         * The selection is redrawn with the new colour, then the button is repainted. A missing
         * button or any thrown error ends the call with nothing applied.
         */
        @Override
        public final void onBordersColorChanged(int selectedColor) {
            try {
                BordersButton bb = ExcelViewer.this.getBordersButton();
                if (bb == null) {
                    return;
                }
                bb.setBordersColor(selectedColor);
                ExcelViewer.this.applyBordersToSelection();
                bb.postInvalidate();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Dialog listener that remembers a chart argument and a range argument, and opens the data
     * validation dialog for them when the positive button is pressed.
     */
    private final class ConfirmClickListener implements DialogInterface.OnClickListener {
        private org.apache.poi.hssf.usermodel.h.g chart = null;
        private org.apache.poi.hssf.b.b range = null;

        public ConfirmClickListener(org.apache.poi.hssf.usermodel.h.g _g, org.apache.poi.hssf.b.b _range) {
            this.chart = _g;
            this.range = _range;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // -1 is DialogInterface.BUTTON_POSITIVE. Any other button dismisses without action.
            // The dialog opens on whatever sheet is active at click time, not the one active when
            // this listener was built.
            if (which == -1) {
                org.apache.poi.hssf.usermodel.aq sheet = ExcelViewer.this.getActiveSheet2();
                DialogCloseHandler runnable = new DialogCloseHandler();
                DialogUtils.show(new DataValidationDialog(ExcelViewer.this, sheet, this.range, this.chart, runnable));
            }
        }
    }

    /**
     * Variant of ConfirmClickListener with a third choice: the neutral button grows the selection
     * to cover merged cells instead of opening the validation dialog.
     */
    private final class ConfirmClickListener2 implements DialogInterface.OnClickListener {
        private org.apache.poi.hssf.usermodel.h.g chart = null;
        private org.apache.poi.hssf.b.b range = null;

        public ConfirmClickListener2(org.apache.poi.hssf.usermodel.h.g _g, org.apache.poi.hssf.b.b _range) {
            this.chart = _g;
            this.range = _range;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // -3 is DialogInterface.BUTTON_NEUTRAL and -1 is BUTTON_POSITIVE. The negative button
            // and any other value fall to default and do nothing.
            switch (which) {
                case -3:
                    ExcelViewer.this.expandSelectionToMerged();
                    return;
                case -1:
                    org.apache.poi.hssf.usermodel.aq sheet = ExcelViewer.this.getActiveSheet2();
                    DialogCloseHandler runnable = new DialogCloseHandler();
                    DialogUtils.show(new DataValidationDialog(ExcelViewer.this, sheet, this.range, this.chart, runnable));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Timer task that selects a sheet later. TimerTask runs on a timer thread, so it only posts
     * the work through scheduleSelectSheet rather than touching views itself.
     */
    private final class DelayedIndexTask extends TimerTask {
        private int sheetIndex = 0;

        public DelayedIndexTask(int _sheet) {
            this.sheetIndex = _sheet;
        }

        @Override
        public final void run() {
            ExcelViewer.this.scheduleSelectSheet(this.sheetIndex);
        }
    }

    /**
     * Sheet-tab listener that treats the picked index as a chart index within the active sheet and
     * shows that chart.
     */
    final class IndexChangeListener implements ItemPicker.Listener {
        @Override
        public final void onItemPicked(int index) {
            ExcelViewer.this.showChartAtIndex(index);
        }
    }

    /**
     * Runnable posted to the UI thread by scheduleSelectSheet. It carries the sheet index that
     * selectSheet will switch to.
     */
    protected final class IndexRunnable implements Runnable {
        int sheetIndex = 0;

        public IndexRunnable(int index) {
            this.sheetIndex = index;
        }

        @Override
        public final void run() {
            ExcelViewer.this.selectSheet(this.sheetIndex);
        }
    }

    /**
     * Runs one ExcelTask off the UI thread while a progress dialog is shown, then refreshes the
     * table and reports any error.
     */
    protected final class ProgressTask implements Runnable {
        private ProgressDialog progressDialog = null;
        private ExcelTask task = null;

        protected ProgressTask(ProgressDialog _progress, ExcelTask _task) {
            this.progressDialog = _progress;
            this.task = _task;
        }

        @Override
        public final void run() {
            // Holding the workbook lock keeps other code that also locks on the workbook out while
            // the task changes it. If task is null, the method returns without ever dismissing the
            // dialog.
            synchronized (ExcelViewer.this.workbook) {
                if (this.task != null) {
                    Throwable th = null;
                    try {
                        // The table is refreshed whether or not the task failed.
                        try {
                            this.task.perform();
                            ExcelViewer.this.runOnUi(new TableRefreshRunnable());
                        } catch (Throwable th2) {
                            th = th2;
                            ExcelViewer.this.runOnUi(new TableRefreshRunnable());
                        }
                    } finally {
                        // The dialog is dismissed in finally, so it closes whether perform()
                        // succeeded or threw.
                        this.progressDialog.dismiss();
                    }
                    // The error is reported only after the dialog is gone, and still inside the
                    // workbook lock.
                    if (th != null) {
                        ExcelViewer.this.reportError(th);
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Timer task that stops the hide timer and redraws the view. Any error is swallowed so the
     * timer thread is not disturbed.
     */
    protected final class RefreshTask extends TimerTask {
        @Override
        public final void run() {
            try {
                ExcelViewer.this.cancelHideTimer();
                ExcelViewer.this.refreshView();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Posted to the UI thread after a task so the table view repaints everything from the changed
     * workbook.
     */
    protected final class TableRefreshRunnable implements Runnable {
        @Override
        public final void run() {
            ExcelViewer.this.getTableView().refreshAll();
        }
    }

    /**
     * Handles the file-name prompt for a file opened from a Uri. Cancelling clears the activity's
     * temporary path and closes the activity. A chosen name starts loading from the Uri.
     */
    protected final class FileOpenCallback implements FileNamePrompt.Listener {
        private Uri fileUri = null;

        public FileOpenCallback(Uri uri) {
            this.fileUri = uri;
        }

        @Override
        public final void onCancel2() {
            ExcelViewer.this.activity.clearTempPath();
            ExcelViewer.this.activity.finish();
        }

        @Override
        public final void onFileNameChosen(String filePath) {
            // A load that throws is passed to failed() rather than propagating into the prompt.
            try {
                ExcelViewer.this.loadFromUri(this.fileUri, filePath);
            } catch (Throwable th) {
                ExcelViewer.this.failed(th);
            }
        }
    }

    @Override
    public final DateFormat getDateFormat() {
        return android.text.format.DateFormat.getDateFormat(this.activity);
    }

    /**
     * Loader used to read the workbook.
     */
    WorkbookLoader editor;
    /**
     * Open workbook shared across this class and its tasks. ProgressTask synchronizes on it, so it
     * must be non-null before such a task runs.
     */
    public org.apache.poi.hssf.usermodel.ax workbook;
    private RetryScheduler fontManager = null;
    String pendingText = null;
    boolean modified = false;
    /**
     * Set true only for the duration of the requestFocus call in insertFunction.
     */
    public boolean readOnly = false;
    Object lock = new Object();
    /**
     * Flag for a pending action, paired with pendingIndex.
     */
    private boolean actionPending = false;
    private int pendingIndex = 0;
    private View rootView = null;
    public TextBoxFormatter formattedText = null;
    public TableViewState tableHelper = null;
    public FileOpenActivity activity = null;

    /**
     * Records a chart change as an EditChartCommand handed to workbook.a. When the chart view is
     * hidden, it uses the given sheet and origChart, marks workbook.A true and redraws the table
     * selection. When the chart view is showing, the chart view's own sheet index and chart
     * replace the sheet and origChart arguments. Errors are reported rather than thrown.
     */
    @Override
    public final void onChartEdited(int sheet, org.apache.poi.hssf.usermodel.o origChart, org.apache.poi.hssf.usermodel.o modChart) {
        try {
            EditChartCommand oe;
            ChartView cv = (ChartView) this.rootView.findViewById(R.id.excel_chartview);
            // A missing or hidden chart view means the edit came from a chart embedded in the
            // table.
            if (cv == null || !cv.isShown()) {
                TableView tableView = getTableView();
                // With no workbook loaded, nothing is recorded.
                if (this.workbook != null) {
                    EditChartCommand oe2 = new EditChartCommand();
                    oe2.init(this, this.workbook, sheet, origChart, modChart);
                    this.workbook.a(oe2);
                    this.workbook.A = true;
                    tableView.commitPendingSelection();
                    tableView.invalidate();
                    // Posted rather than called directly, so toolbars refresh on the UI thread
                    // after the command is stored.
                    postUpdateLayout();
                    return;
                }
                return;
            }
            oe = new EditChartCommand();
            oe.init(this, this.workbook, cv.getActiveSheetIndex(), cv.getChart(), modChart);
            this.workbook.a(oe);
            postUpdateLayout();
            return;
        } catch (Throwable th) {
            ErrorReporter.report(this.activity, th, null);
        }
    }

    /**
     * Returns the chart behind the current selection. In the visible table view this is the active
     * shape's chart, but only when that shape is a ChartShape. Otherwise it is the chart shown in
     * a visible chart view. It returns null when no workbook is loaded or nothing matches.
     */
    private org.apache.poi.hssf.usermodel.o getSelectedShape() {
        TableView tableView = getTableView();
        if (this.workbook == null) {
            return null;
        }
        // Visibility 0 is View.VISIBLE.
        if (tableView.getVisibility() == 0) {
            DrawingObject shape = tableView.getActiveShape();
            if (shape == null) {
                return null;
            }
            if (shape instanceof ChartShape) {
                return ((ChartShape) shape).getChart();
            }
            return null;
        }
        ChartView cv = (ChartView) this.rootView.findViewById(R.id.excel_chartview);
        if (cv == null || cv.getVisibility() != 0) {
            return null;
        }
        return cv.getChart();
    }

    /**
     * Puts a function into the cell editor. If the editor does not already hold a formula starting
     * with '=' and a valid cursor, the text is replaced by '=' plus the name and argument part,
     * and the first argument is selected. Otherwise the name and argument part are inserted at the
     * cursor with no selection change. Errors are swallowed.
     */
    @Override
    public final void insertFunction2(String name) {
        try {
            CellEditText editText = getCellText();
            editText.requestFocus();
            String cmdPart = trimFormulaSuffix(org.apache.poi.hssf.record.formula.b.d.a().b(name).c);
            Editable ed = editText.getText();
            String text = null;
            if (ed != null) {
                String tx = ed.toString();
                // A negative selection start means no cursor position, so the text is treated as
                // not being a formula.
                if (tx != null && tx.length() > 0 && tx.charAt(0) == '=' && editText.getSelectionStart() >= 0) {
                    text = tx;
                }
            }
            if (text == null) {
                editText.setTextForced("=" + name + cmdPart);
                // Select the first argument of the inserted function.
                int start = (name.length() + 1) + 1;
                // Without a comma, end drops the closing parenthesis: for cmdPart "(x)", end is
                // 3+5-2=6, so only 'x' at index 5 is selected.
                int end = (cmdPart.length() + start) - 2;
                // 44 is the character code of ','. With a comma, the selection stops at the first
                // argument: for "(a,b)" the comma is at 2, so end is 2+5-1=6 and only "a" is
                // selected.
                int comma = cmdPart.indexOf(44);
                if (comma != -1) {
                    end = (comma + start) - 1;
                }
                editText.setSelection(start, end);
                return;
            }
            editText.insertAtCursor(name + cmdPart);
        } catch (Throwable th) {
        }
    }

    /**
     * Full function insertion used by the input panel. It restarts the input method so the
     * keyboard sees the forced text, inserts the name and argument part, selects the first
     * argument, then pushes the result to the formula bar. Any error is swallowed.
     */
    public final void insertFunction(String name) {
        try {
            int pos = 0;
            int end = 0;
            CellEditText editText = getCellText();
            try {
                // A failure to restart the keyboard is ignored so the insertion still proceeds.
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService("input_method");
                if (imm != null) {
                    imm.restartInput(editText);
                }
            } catch (Throwable th) {
            }
            String cmdPart = trimFormulaSuffix(org.apache.poi.hssf.record.formula.b.d.a().b(name).c);
            Editable ed = editText.getText();
            String text = null;
            if (ed != null) {
                String tx = ed.toString();
                // Only text that starts with '=' counts as an open formula. Anything else is
                // replaced, and pos starts at 0.
                if (tx == null || tx.length() <= 0 || tx.charAt(0) != '=') {
                    pos = 0;
                } else {
                    pos = editText.getSelectionStart();
                    if (pos >= 0) {
                        text = tx;
                    }
                }
            } else {
                pos = 0;
            }
            if (text == null) {
                editText.setTextForced("=" + name + cmdPart);
                // Fresh formula: pos is set exactly as in insertFunction2, just after "=" + name +
                // "(".
                pos = (name.length() + 1) + 1;
                end = (cmdPart.length() + pos) - 2;
                int comma = cmdPart.indexOf(44);
                if (comma != -1) {
                    end = (comma + pos) - 1;
                }
            } else {
                editText.insertAtCursor(name + cmdPart);
                end = name.length();
                // At a cursor of 0 or less, pos is placed after an assumed leading '='. Otherwise
                // pos moves past the name and its opening parenthesis. Example: text "=A1+" with
                // the cursor at 4 gives pos 4+3+1=8 for SUM, the argument index in "=A1+SUM(x)"
                // when insertAtCursor inserts at that cursor.
                if (pos <= 0) {
                    pos = (name.length() + 1) + 1;
                } else {
                    pos += name.length() + 1;
                }
                // end is computed from the same cmdPart rule: the argument part minus its closing
                // parenthesis, or up to the first comma when there is one.
                end = (cmdPart.length() + pos) - 2;
                int comma2 = cmdPart.indexOf(44);
                if (comma2 != -1) {
                    end = (comma2 + pos) - 1;
                }
            }
            // Select the first argument without reporting the selection change.
            editText.setIgnoreSelectionChange(true);
            editText.setSelection(pos, end);
            editText.setIgnoreSelectionChange(false);
            // readOnly is true only while focus is requested, so focus-change handling during this
            // call sees it set.
            this.readOnly = true;
            editText.requestFocus();
            this.readOnly = false;
            updateFormulaBar(editText.getEditableText());
        } catch (Throwable th) {
        }
    }

    /**
     * Safe to call from any thread: selection is posted to the UI thread through an IndexRunnable.
     */
    public final void scheduleSelectSheet(int sheetIndex) {
        runOnUi(new IndexRunnable(sheetIndex));
    }

    /**
     * Switches display to the given sheet. It does nothing without a workbook or while
     * tableView.showZeros is set. It first closes any text box editor, refreshes pending changes
     * and hides the cell popup. When sheet.b.c_3 holds, the chart view is shown; otherwise the
     * table view is. It ends by passing the index to workbook.b.
     */
    public final void selectSheet(int sheetIndex) {
        if (this.workbook != null) {
            TableView tableView = getTableView();
            if (!tableView.showZeros) {
                if (tableView.isTextBoxEditing()) {
                    tableView.closeTextBoxEditor();
                }
                refreshIfDirty();
                hideCellPopup();
                tableView.setSelectionMode(false);
                org.apache.poi.hssf.usermodel.aq sheet = this.workbook.f(sheetIndex);
                // Chart path: when sheet.b.c() is positive, sheet.b(0) is passed to showChart,
                // otherwise null. The previous active index is passed too, and the go-back flag is
                // cleared, unlike showChartAtIndex.
                if (sheet.b.c_3) {
                    ChartView chartView = (ChartView) this.rootView.findViewById(R.id.excel_chartview);
                    if (sheet.b.c() <= 0) {
                        chartView.showChart(this.workbook, null, getActiveSheetIndex(), sheetIndex);
                    } else {
                        org.apache.poi.hssf.usermodel.o c = sheet.b(0);
                        chartView.showChart(this.workbook, c, getActiveSheetIndex(), sheetIndex);
                    }
                    chartView.setGoBackFlag(false);
                    onChartSheetSelected(sheetIndex);
                    showChartView();
                } else {
                    hideInlineCellText();
                    // The cell text is made unfocusable while the table view takes focus, so focus
                    // lands on the table. Both focus flags are restored right after.
                    getCellText().setFocusable(false);
                    showTableView();
                    tableView.setActiveSheet(sheetIndex, this.workbook);
                    tableView.requestFocus();
                    getCellText().setFocusable(true);
                    getCellText().setFocusableInTouchMode(true);
                    if (this.columnHeaderHelper != null) {
                        this.columnHeaderHelper.update();
                    }
                    refreshLayout();
                }
                // After either path, the fullscreen state is reapplied and any open popup menu is
                // dismissed, so neither carries over from the previous sheet.
                if (this.actionMode != null) {
                    applyFullscreen();
                }
                if (this.actionModeStart != null) {
                    dismissPopupMenu();
                }
                this.workbook.b(sheetIndex);
            }
        }
    }

    /**
     * Refreshes the action mode when one is active. The two toolbars are updated only while the
     * loading flag is true.
     */
    public final void updateLayout() {
        if (this.actionModeStart != null) {
            this.actionModeStart.refresh();
        }
        if (this.loading) {
            getPrimaryToolbar().update();
            getSecondaryToolbar().update();
        }
    }

    /**
     * Posts updateLayout to the UI thread so callers on other threads or inside command handling
     * can request a toolbar refresh.
     */
    public final void postUpdateLayout() {
        runOnUi(new Runnable() {
            @Override
            public final void run() {
                ExcelViewer.this.updateLayout();
            }
        });
    }

    /**
     * Opens the chart at the given index on the active sheet in the chart view. With no items,
     * null is shown. The sheet index is passed as both arguments and the go-back flag is set, so
     * the chart view can return to the table. Nothing happens when there is no active sheet.
     */
    public final void showChartAtIndex(int index) {
        hideCellPopup();
        org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet2();
        if (sheet != null) {
            ChartView chartView = (ChartView) this.rootView.findViewById(R.id.excel_chartview);
            int pos = getActiveSheetIndex();
            if (sheet.b.c() <= 0) {
                chartView.showChart(this.workbook, null, pos, pos);
            } else {
                org.apache.poi.hssf.usermodel.o shape = sheet.b(index);
                chartView.showChart(this.workbook, shape, pos, pos);
            }
            chartView.setGoBackFlag(true);
            showChartView();
        }
    }

    /**
     * Takes the sheet index from whichever view is visible, table view first. When neither is
     * visible it falls back to 0.
     */
    public final int getActiveSheetIndex() {
        TableView tableView = getTableView();
        if (tableView.getVisibility() == 0) {
            return tableView.getActiveSheetIdx();
        }
        ChartView cv = (ChartView) this.rootView.findViewById(R.id.excel_chartview);
        if (cv.getVisibility() == 0) {
            return cv.getActiveSheetIndex();
        }
        return 0;
    }

    /**
     * Any exception, including the NullPointerException from a null workbook, yields null instead
     * of a sheet.
     */
    public final org.apache.poi.hssf.usermodel.aq getActiveSheet2() {
        int index = getActiveSheetIndex();
        org.apache.poi.hssf.usermodel.aq sheet = null;
        try {
            return this.workbook.f(index);
        } catch (Throwable th) {
            return sheet;
        }
    }

    public final RelativeLayout getExcelLayout() {
        return (RelativeLayout) this.rootView.findViewById(R.id.excel_layout);
    }

    public final TableView getTableView() {
        return (TableView) this.rootView.findViewById(R.id.excel_view);
    }

    private ImageButton getOkButton() {
        return (ImageButton) this.rootView.findViewById(R.id.excel_OK_button);
    }

    private ImageButton getFxButton() {
        return (ImageButton) this.rootView.findViewById(R.id.excel_fx_button);
    }

    private TextView getCellPositionView() {
        return (TextView) this.rootView.findViewById(R.id.cell_position);
    }

    /**
     * Read-only modes (embedded, or ExcelFlags.restricted) use a separate viewer widget, so
     * callers always get the one that is laid out. This is the same test as isEditingAllowed,
     * inverted.
     */
    public final CellEditText getCellText() {
        CellEditText editText;
        if (this.embeddedMode || ExcelFlags.restricted) {
            editText = (CellEditText) this.rootView.findViewById(R.id.cell_text_viewer);
        } else {
            editText = (CellEditText) this.rootView.findViewById(R.id.cell_text);
        }
        return editText;
    }

    /**
     * Looked up in secondaryLayout, so it needs onCreateView to have run.
     */
    public final NumberKeys getNumberKeys() {
        return (NumberKeys) this.secondaryLayout.findViewById(R.id.excel_numbers);
    }

    public final InlineCellText getInlineCellText() {
        return (InlineCellText) this.rootView.findViewById(R.id.inline_cell_text);
    }

    /**
     * Returns 0 when the text is null or the lookup throws, so callers never see an exception.
     */
    public final int getInlineTextLength() {
        try {
            Editable inlineText = getInlineCellText().getText();
            if (inlineText == null) {
                return 0;
            }
            return inlineText.length();
        } catch (Throwable th) {
            return 0;
        }
    }

    public final boolean isEditingAllowed() {
        if (this.embeddedMode) {
            return false;
        }
        return !ExcelFlags.restricted;
    }

    public final TextBoxEditText getTextBox() {
        return (TextBoxEditText) this.rootView.findViewById(R.id.textbox);
    }

    /**
     * Shows the inline editor over the active cell unless editing is disallowed, it is already
     * shown, or a TextBoxShape is active. It sets inFormulaMode even when it then shows nothing.
     * The editor is filled and styled, placed at the cell's bounds, and the table stops drawing
     * its own active cell. The edited column and row are saved in pendingColumn and anchorRow.
     */
    public final void showInlineCellText() {
        if (!this.embeddedMode && !ExcelFlags.restricted) {
            this.inFormulaMode = true;
            TableView tableView;
            try {
                if (!isInlineEditorShown()) {
                    InlineCellText inlineText = getInlineCellText();
                    tableView = getTableView();
                    if (!(tableView.getActiveShape() instanceof TextBoxShape)) {
                        inlineText.lineCount = 0;
                        inlineText.textChanged = false;
                        int x = tableView.getActiveCellX();
                        int y = tableView.getActiveCellY();
                        int height = tableView.getActiveCellHeight();
                        int width = tableView.getActiveCellWidth();
                        // Negative sizes, or a cell whose right or bottom edge lies above or left
                        // of the origin, skip showing the editor.
                        if (width >= 0 && height >= 0 && x + width >= 0 && y + height >= 0) {
                            // viewOnly is true only for the duration of the updateInlineCellText
                            // call.
                            this.viewOnly = true;
                            updateInlineCellText(width, false);
                            this.viewOnly = false;
                            layoutInlineText(x, y, height, width);
                            tableView.finishAutoFill(true);
                            tableView.setDrawActiveCell(false);
                            tableView.invalidate();
                            inlineText.setVisibility(0);
                            inlineText.setClickable(true);
                            inlineText.setCursorVisible(true);
                            this.pendingColumn = tableView.getActiveCellColumn();
                            this.anchorRow = tableView.getActiveCellRow();
                            // Row resizing is switched off when the cell is shorter than the
                            // editor's current height and on otherwise.
                            if (height < inlineText.getHeight()) {
                                inlineText.setResizeRow(false);
                            } else {
                                inlineText.setResizeRow(true);
                            }
                        }
                    }
                }
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Copies the cell editor's text into the inline editor and styles it like the cell. overTwo
     * adds a trailing "%". Old spans are removed before the text is replaced so styles do not pile
     * up across calls. Errors are swallowed.
     */
    protected final void updateInlineCellText(int cellWidth, boolean overTwo) {
        if (!this.embeddedMode && !ExcelFlags.restricted) {
            try {
                InlineCellText inlineText = getInlineCellText();
                TableView tableView = getTableView();
                org.apache.poi.hssf.usermodel.m activeCell = tableView.getActiveCell();
                String tx = getCellText().getText().toString();
                if (overTwo) {
                    tx = tx + "%";
                }
                inlineText.setSingleLine(true);
                inlineText.setMaxWidth(getTableView().getWidth());
                inlineText.setWordWrapped(false);
                Editable ed = inlineText.getText();
                if (ed != null) {
                    if (this.strikethroughSpan != null) {
                        ed.removeSpan(this.strikethroughSpan);
                        this.strikethroughSpan = null;
                    }
                    if (this.underlineSpan != null) {
                        ed.removeSpan(this.underlineSpan);
                        this.underlineSpan = null;
                    }
                    if (this.appearanceSpan != null) {
                        ed.removeSpan(this.appearanceSpan);
                        this.appearanceSpan = null;
                    }
                }
                ed.replace(0, ed.length(), tx, 0, tx.length());
                // -1 is opaque white and -16777216 is opaque black in ARGB. These defaults apply
                // when there is no workbook or no active cell.
                if (this.workbook == null || activeCell == null) {
                    inlineText.setBackgroundColor(-1);
                    inlineText.setTextColor(-16777216);
                    if (activeCell == null && this.workbook != null) {
                        // Empty cell: use the font of the column's default style.
                        short column = (short) tableView.getActiveCellColumn();
                        org.apache.poi.hssf.usermodel.af font = tableView.getActiveSheet().b.a(this.workbook, column).a(this.workbook);
                        float fontSize = font != null ? font.a() : 11.0F;
                        int fontUnits = (int) tableView.getUnitConverter().toPixels(fontSize);
                        int sl2 = ed.length();
                        this.appearanceSpan = new TextAppearanceSpan("Ariel", 0, fontUnits, null, null);
                        // Flag 18 is Spannable.SPAN_INCLUSIVE_INCLUSIVE, so text typed at either
                        // end keeps the span.
                        ed.setSpan(this.appearanceSpan, 0, sl2, 18);
                        if (sl2 <= 0) {
                            // Unit 0 is TypedValue.COMPLEX_UNIT_PX. For empty text the size is set
                            // on the view directly, since a span over zero characters has no
                            // effect.
                            inlineText.setTextSize(0, (float) fontUnits);
                        }
                    } else {
                        int fontUnits = tableView.getUnitConverter().toPixelsInt(11);
                        int sl = ed.length();
                        if (sl <= 0) {
                            inlineText.setTextSize(0, (float) fontUnits);
                        }
                        this.appearanceSpan = new TextAppearanceSpan("Ariel", 0, fontUnits, null, null);
                        ed.setSpan(this.appearanceSpan, 0, sl, 18);
                    }
                } else {
                    org.apache.poi.hssf.usermodel.n cellStyle = activeCell.m();
                    // Word wrap limited to the cell width applies only when the width is positive
                    // and the value from as.f is 5 or 7, or as.g reports true.
                    if (cellWidth > 0) {
                        short format2 = org.apache.poi.hssf.usermodel.as.f(cellStyle);
                        if (format2 == (short) 5 || format2 == (short) 7 || org.apache.poi.hssf.usermodel.as.g(cellStyle)) {
                            inlineText.setMaxWidth(cellWidth);
                            inlineText.setSingleLine(false);
                            inlineText.setWordWrapped(true);
                        }
                    }
                    org.apache.poi.hssf.usermodel.af font2 = cellStyle.a(this.workbook);
                    if (font2 != null) {
                        this.workbook.j.s();
                        int fontUnits = (int) tableView.getUnitConverter().toPixels(font2.a());
                        int sl = ed.length();
                        if (sl <= 0) {
                            inlineText.setTextSize(0, (float) fontUnits);
                        }
                        // OR-ing with 0xFF000000 forces the stored colour fully opaque.
                        inlineText.setTextColor(-16777216 | font2.a._color);
                        int cellColor = tableView.getActiveCellColor();
                        // A cell colour of 0 is replaced by opaque white so the editor is never
                        // transparent over the grid.
                        if (cellColor == 0) {
                            cellColor = -1;
                        }
                        inlineText.setBackgroundColor(cellColor);
                        if (font2.a.field_6_underline != 0) {
                            this.underlineSpan = new UnderlineSpan();
                            ed.setSpan(this.underlineSpan, 0, ed.length(), 18);
                        }
                        if (font2.a.g()) {
                            this.strikethroughSpan = new StrikethroughSpan();
                            ed.setSpan(this.strikethroughSpan, 0, ed.length(), 18);
                        }
                        // Typeface style: 1 bold, 2 italic, 3 bold italic.
                        int fontStyle = 0;
                        // fontStyle becomes 1 when only the 700 weight holds, 2 when only
                        // font2.a.f() holds, and 3 when both hold, matching the Typeface style
                        // values.
                        if (font2.a.f() || font2.a.field_4_bold_weight == 700) {
                            fontStyle = 1;
                            if (font2.a.f()) {
                                fontStyle = 2;
                                if (font2.a.field_4_bold_weight == 700) {
                                    fontStyle = 3;
                                }
                            }
                        }
                        this.appearanceSpan = new TextAppearanceSpan(font2.a.field_11_font_name, fontStyle, fontUnits, null, null);
                        ed.setSpan(this.appearanceSpan, 0, sl, 18);
                    }
                }
                // When inline editing is enabled, the styled text is forced in and the cursor
                // moved to its end. cellWidth is reused here for the text length.
                if (this.inlineEditEnabled) {
                    inlineText.setTextForced(ed);
                    cellWidth = ed.length();
                    inlineText.setSelection(cellWidth, cellWidth);
                }
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Reverses showInlineCellText: the table draws its own active cell again, the editor is hidden
     * (8 is View.GONE), and pendingColumn and anchorRow go back to -1. It is skipped when
     * ExcelFlags.restricted is set.
     */
    public final void hideInlineCellText() {
        if (!ExcelFlags.restricted) {
            try {
                TableView tableView = getTableView();
                tableView.setDrawActiveCell(true);
                getInlineCellText().setVisibility(8);
                this.pendingColumn = -1;
                this.anchorRow = -1;
                tableView.invalidate();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Sets up the fragment. It takes the host activity, restores a pending file path from saved
     * state, loads premium state and configuration, creates the cell editor, and broadcasts that
     * the editor was launched. Font settings are stored whenever FontsBizLogic delivers them.
     * Analytics and premium failures are ignored so creation continues.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // disableCellEdit is called both before and after super.onCreate.
        disableCellEdit();
        super.onCreate(savedInstanceState);
        views.start();
        disableCellEdit();
        this.activity = this.hostActivity;
        try {
            AnalyticsTracker.init();
            if (savedInstanceState != null) {
                this.pendingFile = savedInstanceState.getString("TAKEPHOTO_KEY_FILE_PATH", null);
            }
        } catch (Throwable th) {
        }
        try {
            PremiumManager.load();
        } catch (Throwable th) {
        }
        loadConfiguration();
        this.cellEditor2 = new CellEditor(this);
        Intent cellEditor = new Intent();
        cellEditor.setAction("com.dalnevia.office.EDITOR_LAUNCHED");
        this.activity.sendBroadcast(cellEditor);
        FontsBizLogic.load(getActivity(), new FontsBizLogic.FontsCallback() {
            @Override
            public final void onResult(FontsBizLogic.FontSelection fontSelection) {
                ExcelViewer.this.fontsLogic = fontSelection;
            }
        });
    }

    /**
     * Inflates the bottom bar layout and returns it as the fragment's view. The sheet tab bar and
     * the bottom bar's tab and ad containers are wired to it. The bottom bar holds those
     * containers through weak references, so it does not keep the views alive.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        this.secondaryLayout = inflater.inflate(R.layout.excel_bottom, container, false);
        this.sheetTab = getSheetTabBar();
        ((BottomBarController) getBottomBar()).tabsContainer = new WeakReference<>(this.secondaryLayout.findViewById(R.id.excel_tabs_container));
        ((BottomBarController) getBottomBar()).adContainer = new WeakReference<>(getAdContainer());
        // The tab bar is given this fragment both as its listener and as its viewer, so tab events
        // reach the selectSheet path.
        this.sheetTab.setListener(this);
        this.sheetTab.setExcelViewer(this);
        return this.secondaryLayout;
    }
}
