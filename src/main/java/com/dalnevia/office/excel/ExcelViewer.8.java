/*
 * Hosts a spreadsheet editor fragment. It takes a workbook from a loader and wires it into the
 * toolbar, the sheet tabs and either the table view or the chart view, then serves edits, searches
 * and activity results against it. Loading reports back through loaded(), which posts an
 * ApplyViewStateRunnable on the shared handler; applyLoadedWorkbook then completes the setup.
 * Activity results that arrive before any workbook exists are parked in the busy and pending
 * fields and replayed at the end of applyLoadedWorkbook. Background tasks lock on the workbook
 * object, and visible changes are posted through runOnUi runnables.
 */
package com.dalnevia.office.excel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.fenlerel.android.AppContext;
import com.fenlerel.customUi.BordersButton;
import com.fenlerel.customUi.ColorPicker;
import com.dalnevia.android.ui.tworowsmenu.ToolbarMenu;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.DocumentRecoveryManager;
import com.dalnevia.office.FileNameDialog;
import com.dalnevia.office.excel.cells.CellAddress;
import com.dalnevia.office.excel.csv.CsvWorkbookLoader;
import com.dalnevia.office.excel.formattedText.TextBoxEditText;
import com.dalnevia.office.excel.formattedText.TextBoxFormatter;
import com.dalnevia.office.excel.images.ImageStore;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.progress.ProgressTracker;
import com.dalnevia.office.excel.tableView.ChartView;
import com.dalnevia.office.excel.tableView.FindOptions;
import com.dalnevia.office.excel.tableView.TableHelper;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.ui.BorderCommitter;
import com.dalnevia.office.excel.ui.ChartEditDialog;
import com.dalnevia.office.excel.ui.ChartPicker;
import com.dalnevia.office.excel.ui.ChartWizard;
import com.dalnevia.office.excel.ui.DataValidationDialog;
import com.dalnevia.office.excel.ui.FilterDialog;
import com.dalnevia.office.excel.ui.FormatCellsDialog;
import com.dalnevia.office.excel.ui.FunctionPicker;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.PopupBarController;
import com.dalnevia.office.excel.ui.SheetTabsBar;
import com.dalnevia.office.excel.ui.SortDialog;
import com.dalnevia.office.excel.ui.ZoomDialog;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.fonts.FontManager;
import com.dalnevia.office.ui.DocumentEditor;
import com.dalnevia.office.ui.FindReplaceBar;
import com.dalnevia.office.ui.KeyboardListener;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.ui.ToolbarListener;
import com.dalnevia.office.ui.ViewModeListener;
import com.dalnevia.office.ui.dialogs.fonts.FontDialog;
import com.dalnevia.office.util.DialogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TimerTask;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.aggregates.RowRecordsAggregate;
import org.apache.poi.hssf.record.aggregates.ValueRecordsAggregate;

/**
 * The fragment is itself the callback target for the loader, the progress tracker, the table view,
 * the dialogs, the toolbar and the find bar. Each of them reports straight into this one object
 * instead of into separate listener objects.
 */
public class ExcelViewer extends ToolbarFragment implements DialogInterface.OnDismissListener, View.OnClickListener,
        View.OnFocusChangeListener, Animation.AnimationListener, ColorPicker.OnColorSelectedListener,
        ExcelSettings.Callback, WorkbookLoader.LoadListener,
        ProgressTracker.ProgressHandle, ExcelOperation.Callback, TableView.EditListener, TableView.MessageListener,
        TableView.ViewCallbacks, InlineCellText.HeightChangeListener, InlineCellText.SelectionChangeListener,
        FunctionPicker.Listener, SheetTabsBar.Listener, SortDialog.Listener,
        BorderCommitter, PopupBarController.PopupCallback,
        FilterDialog.Listener, FormatCellsDialog.Listener, ChartWizard.FinishListener,
        ChartWizard.CancelListener, ChartEditDialog.ChartApplyCallback, ChartEditDialog.ChartEditCallback,
        ZoomDialog.Listener, DocumentEditor, ViewModeListener,
        ToolbarListener, KeyboardListener, FindReplaceBar.Listener,
        FindReplaceBar.Navigator, FontDialog.Listener, org.apache.poi.hssf.usermodel.ag.c {
    /**
     * Holds the loader that is still running. It is cleared both on failure and once a workbook is
     * applied. If it is a CsvWorkbookLoader, its encoding is copied to editingText before it is
     * cleared.
     */
    WorkbookLoader editor;
    /**
     * Stays null until applyLoadedWorkbook runs, and onActivityResult uses that to choose between
     * handling and deferring. It is also the monitor that ProgressTask holds while a task runs.
     */
    public org.apache.poi.hssf.usermodel.ax workbook;
    private FontManager fontManager = null;
    String pendingText = null;
    /**
     * In loaded(), an exception is passed to failed() only while this is false.
     */
    boolean modified = false;
    public boolean readOnly = false;
    Object lock = new Object();
    /**
     * True only between an early onActivityResult and its replay after loading. It guards the
     * three pending fields below, which hold the request code, result code and intent of that
     * result.
     */
    private boolean busy = false;
    private int pendingIndex = 0;
    private int pendingResultCode = 0;
    private Intent pendingData = null;
    public TextBoxFormatter formattedText = null;
    /**
     * Both of these must be non-null for request code 3 to export an image; if either is null, the
     * result is ignored.
     */
    private String activeImageFileName = null;
    private String activeImageMimeType = null;
    public TableHelper tableHelper = null;

    /**
     * Runs on a java.util.Timer thread. Every Throwable is caught because an uncaught one would
     * end the timer thread and with it all later scheduled tasks.
     */
    protected final class RefreshTask extends TimerTask {
        @Override
        public final void run() {
            try {
                refreshState();
                refreshView();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Handles the buttons of a three-button dialog for one range. Neutral (-3) clears the data
     * validation, positive (-1) opens a DataValidationDialog on the stored range and sheet model,
     * and negative does nothing.
     */
    private final class ConfirmClickListener2 implements DialogInterface.OnClickListener {
        private org.apache.poi.hssf.usermodel.h.g sheetModel;
        private org.apache.poi.hssf.b.b range;

        public ConfirmClickListener2(org.apache.poi.hssf.usermodel.h.g b, org.apache.poi.hssf.b.b c) {
            sheetModel = b;
            range = c;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            if (which != -3) {
                if (which == -1) {
                    org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet();
                    DataValidationListener dialogClickListener = new DataValidationListener();
                    DialogUtils.showDialog(new DataValidationDialog(ExcelViewer.this, sheet, range, sheetModel, dialogClickListener));
                }

                return;
            }

            clearDataValidation();
        }
    }

    /**
     * Applies a picked colour to the borders button and redraws it with postInvalidate, which may
     * be called off the UI thread. If the button is absent, the colour is dropped and the borders
     * are not reapplied.
     */
    protected final class BorderColorListener implements ColorPicker.OnColorSelectedListener {
        @Override
        public final void onColorSelected(int color) {
            ExcelViewer viewer = ExcelViewer.this;
            try {
                BordersButton button = viewer.getBordersButton();
                if (button == null) {
                    return;
                }
                button.setBordersColor(color);
                viewer.applyBorders();
                button.postInvalidate();
            } catch (Throwable e) {
            }
        }

        @Override
        public final void onPickerClosed() {}
    }

    /**
     * Runs one ExcelTask while holding the workbook monitor, so it never overlaps other code that
     * synchronizes on the workbook. A table refresh is posted whether the task succeeds or throws,
     * the dialog is dismissed in finally, and any error is handled last, still inside the lock.
     */
    protected final class ProgressTask implements Runnable {
        private ProgressDialog progressDialog;
        private ExcelTask task;

        protected ProgressTask(ProgressDialog b, ExcelTask c) {
            progressDialog = b;
            task = c;
        }

        @Override
        public final void run() {
            synchronized (workbook) {
                if (task == null) {
                    return;
                }

                Throwable error = null;
                try {
                    try {
                        task.execute2();
                        runOnUi(new TableRefreshRunnable());
                    } catch (Throwable e) {
                        error = e;
                        runOnUi(new TableRefreshRunnable());
                    }
                } finally {
                    progressDialog.dismiss();
                }

                if (error != null) {
                    handleTaskError(error);
                }
            }
        }
    }

    /**
     * Wraps selectSheet for a later run, capturing the index at construction.
     */
    protected final class IndexRunnable implements Runnable {
        int sheetIndex = 0;

        public IndexRunnable(int a) {
            sheetIndex = a;
        }

        @Override
        public final void run() {
            selectSheet(sheetIndex);
        }
    }

    /**
     * Posted after every ProgressTask, so the table repaints with whatever state the task left.
     */
    protected final class TableRefreshRunnable implements Runnable {
        @Override
        public final void run() {
            getTableView().refreshAll();
        }
    }

    /**
     * Answers the file-name prompt for a stored uri. Cancelling dismisses the progress and
     * finishes the activity. Choosing a name loads the uri under that name and routes any failure
     * to failed().
     */
    protected final class FileOpenCallback implements FileNameDialog.Listener {
        private Uri fileUri;

        public FileOpenCallback(Uri b) {
            fileUri = b;
        }

        @Override
        public final void onCancel2() {
            activity.dismissProgress();
            activity.finish();
        }

        @Override
        public final void onFileNameChosen(String a) {
            try {
                loadFromUri(fileUri, a);
            } catch (Throwable e) {
                failed(e);
            }
        }
    }

    final class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // 5 is the IME "next" action, 7 the IME "previous" action
            int action = actionId & 0xff;
            try {
                if (action == 5) {
                    handleBackKey(false);
                } else if (action == 7) {
                    handleBackKey(true);
                } else {
                    return false;
                }
            } catch (Throwable e) {
                return false;
            }

            return true;
        }
    }

    final class IndexChangeListener implements ChartPicker.Listener {
        @Override
        public final void onItemPicked(int a) {
            showChartAtIndex(a);
        }
    }

    /**
     * Fires on a timer thread and only hands the index to scheduleSelectSheet.
     */
    private final class DelayedIndexTask extends TimerTask {
        private int sheetIndex = 0;

        public DelayedIndexTask(int b) {
            sheetIndex = b;
        }

        @Override
        public final void run() {
            scheduleSelectSheet(sheetIndex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With a workbook present, the result is acted on here first and then passed on to the
        // superclass.
        if (workbook != null) {
            handleActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // No workbook yet: keep the result and replay it once loading has finished
        busy = true;
        // Only one early result is kept; a second result before loading finishes overwrites the
        // first.
        pendingIndex = requestCode;
        pendingResultCode = resultCode;
        pendingData = data;
        super.deferActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches on request code: 1 applies settings, 3 exports the active image to the chosen
     * target, 4 queues a DeferredResultRunnable until ready, and 5 asks before replacing an image.
     * Any other code is ignored.
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // Activity.RESULT_OK is -1 and RESULT_CANCELED is 0, so only custom codes from 1
            // upward apply the settings. For example, a result of 1 applies them, while -1 does
            // not.
            if (resultCode > 0) {
                applySettings();
            }
        } else if (requestCode == 3) {
            if (data == null) {
                return;
            }

            // Each missing piece below makes the export end silently: intent, target uri, image
            // name, MIME type, image store or the image file.
            Uri target = data.getData();
            if (target == null) {
                return;
            }

            if (activeImageFileName == null) {
                return;
            }

            if (activeImageMimeType == null) {
                return;
            }

            ImageStore imageStore = workbook.z;
            if (imageStore == null) {
                return;
            }

            File imageFile = imageStore.getImageFile(activeImageFileName);
            if (imageFile == null) {
                return;
            }

            // The scheme decides the route. A "file" target is copied locally, an "account" target
            // is uploaded from the image file with its MIME type, and any other scheme only shows
            // a status message.
            if (!"file".equals(FileEntryFactory.getScheme(target))) {
                if ("account".equals(FileEntryFactory.getScheme(target))) {
                    try {
                        FileEntryFactory.getInstance().uploadFile(target, null, imageFile, activeImageMimeType, null);
                    } catch (Throwable e) {
                        ErrorReporter.report(activity, e, null);
                    }

                    return;
                }

                showStatusRes(R.string.dropbox_stderr);
                return;
            }

            String path = target.getPath();
            if (path == null) {
                return;
            }

            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(imageFile);
                out = new FileOutputStream(path);
                // read returns -1 at end of stream, and the loop stops on any value that is not
                // positive. A 10000-byte image is written as 4096, 4096 and 1808 bytes before the
                // -1 ends it.
                byte[] buffer = new byte[4096];
                int read;
                for (read = in.read(buffer); read > 0; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                }

                showStatusRes(R.string.excel_image_saved_msg);
            } catch (Throwable e) {
                ErrorReporter.report(activity, e, null);
            } finally {
                // Each stream is closed in its own try, so a failure closing the input still lets
                // the output close.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Throwable e) {
                    }
                }

                if (out != null) {
                    try {
                        out.close();
                    } catch (Throwable e) {
                    }
                }
            }
        } else if (requestCode == 4) {
            runWhenReady(new DeferredResultRunnable(this));
        } else if (requestCode == 5) {
            // -1 is Activity.RESULT_OK; a cancelled pick does nothing.
            if (resultCode != -1) {
                return;
            }

            if (data == null) {
                return;
            }

            Uri imageUri = data.getData();
            if (imageUri == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            builder.setMessage(R.string.excel_ask_replace_image);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOwnerActivity(activity);
            String okText = activity.getString(R.string.ok);
            String cancelText = activity.getString(R.string.cancel);
            ReplaceImageListener listener = new ReplaceImageListener(imageUri);
            // Both buttons share one ReplaceImageListener, which receives -1 for OK and -2 for
            // cancel as its which argument.
            dialog.setButton(-1, okText, listener);
            dialog.setButton(-2, cancelText, listener);
            DialogUtils.showDialog(dialog);
        }
    }

    /**
     * Hides the loading indicator, then reports. A failure inside the reporter is swallowed so
     * that reporting cannot throw back into the caller.
     */
    public final synchronized void reportError(Throwable e) {
        hideLoading();
        e.printStackTrace();
        System.gc();
        try {
            ErrorReporter.report(activity, e, null);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public synchronized void failed(Throwable e) {
        hideLoading();
        e.printStackTrace();
        this.editor = null;
        this.savedTableState = null;
        this.activeSheet = -1;
        try {
            if (fileStream != null) {
                fileStream.close();
                fileStream = null;
            }
        } catch (IOException ignored) {
        }

        System.gc();
        this.busy = false;
        this.pendingIndex = 0;
        this.pendingResultCode = 0;
        this.pendingData = null;
        if (canUndo) {
            try {
                File documentFile = getDocumentFile();
                String documentName = getDocumentName();
                activity.dismissProgress();
                ErrorReporter.reportWithDocument(activity, e, documentFile, documentName);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void loaded(org.apache.poi.hssf.usermodel.ax workbook, boolean progress) {
        try {
            if (!workbook.a(this)) {
                if (workbook.o != null) {
                    if (workbook.w) {
                        workbook.p_3 = workbook.o.a("state.bin");
                        workbook.s = 1;
                        workbook.r = 0;
                        workbook.q_3 = workbook.o.a("log.bin");
                        workbook.e();
                    }
                }
            }

            TableView.TableViewState state = null;
            if (!isFreshStart()) {
                Object retained = getRetainedState();
                if (retained instanceof TableView.TableViewState) {
                    state = (TableView.TableViewState) retained;
                }
            }

            workbook.B();
            ApplyViewStateRunnable applyRunnable = new ApplyViewStateRunnable(workbook, state);
            // With progress shown, the apply step is posted 5 ms later rather than at once.
            long delay = progress ? 5L : 0L;
            AppContext.handler.postDelayed(applyRunnable, delay);
        } catch (Throwable e) {
            // Once the document has been modified, an exception here is not routed to failed(),
            // which would drop the loader and the pending state.
            if (!modified) {
                failed(e);
            }
        }
    }

    /**
     * Synchronized, so it cannot interleave with failed() or the status posters on the same
     * fragment. It finishes loading in a fixed order: take the workbook, set up the toolbar and
     * tabs, pick the sheet, show the chart or the table, scan for content, then replay any parked
     * activity result.
     */
    public final synchronized void applyLoadedWorkbook(org.apache.poi.hssf.usermodel.ax workbook, TableView.TableViewState tableState) {
        if (editor instanceof CsvWorkbookLoader) {
            editingText = ((CsvWorkbookLoader) editor).getEncoding();
        }

        editor = null;
        this.workbook = workbook;
        // When this flag is set, the importer file type is recorded as ".xlsm".
        if (this.workbook.F) {
            documentInfo._importerFileType = ".xlsm";
        }

        this.workbook.D = this;
        this.pendingTitle = workbook.x;
        // Errors from these workbook calls are printed and ignored, so a partial setup still goes
        // on to show the sheet.
        try {
            if (this.workbook.h) {
                this.workbook.x();
            } else if (this.workbook.i) {
                this.workbook.y();
            }

            this.workbook.E();
            this.workbook.A();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            ToolbarMenu toolbar = getToolbar();

            // On large screens no id list is passed; on smaller ones the three ids are passed to
            // inflate.
            toolbar.inflate(R.menu.excel_menu_toolbar,
                    isLargeScreen() ? null : new int[] { R.id.font_select_style, R.id.section1, R.id.section2 });

            toolbar.setCheckable(R.id.excel_bold);
            toolbar.setCheckable(R.id.excel_italic);
            toolbar.setCheckable(R.id.excel_underline);
            toolbar.setCheckable(R.id.excel_strikethrough);

            toolbar.setCheckable(R.id.excel_align_left);
            toolbar.setCheckable(R.id.excel_align_center);
            toolbar.setCheckable(R.id.excel_align_right);

            toolbar.setCheckable(R.id.excel_valign_top);
            toolbar.setCheckable(R.id.excel_valign_center);
            toolbar.setCheckable(R.id.excel_valign_bottom);

            toolbar.setCheckable(R.id.excel_currency);
            toolbar.setCheckable(R.id.excel_percent);

            toolbar.setCheckable(R.id.excel_wrap_text);
            toolbar.setCheckable(R.id.excel_merge);
            toolbar.setCheckable(R.id.excel_hide_gridlines);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The font list is filled in later through runWhenReady rather than during this call.
        runWhenReady(this::populateFontList);

        refreshLayout();
        refreshSheetTabs();
        hideLoading();

        // The stream is no longer needed once the workbook is in place, so it is closed here and
        // cleared to null.
        if (fileStream != null) {
            try {
                fileStream.close();
            } catch (IOException ignored) {
            }

            fileStream = null;
        }

        TableView tableView = getTableView();
        int sheetIndex;
        // A sheet index saved earlier wins and is used up by resetting it to -1; otherwise the
        // workbook's own choice is used. Both are clamped, so with 3 sheets a value of 7 or -2
        // becomes 0.
        if (this.activeSheet != -1) {
            sheetIndex = this.activeSheet;
            this.activeSheet = -1;
        } else {
            sheetIndex = 0;
            try {
                sheetIndex = workbook.f();
            } catch (Throwable ignored) {
            }
        }

        if (sheetIndex < 0) {
            sheetIndex = 0;
        }

        if (sheetIndex >= workbook.j()) {
            sheetIndex = 0;
        }

        // Skip to the first sheet that is neither hidden nor very hidden
        try {
            // If no sheet passes the check, the loop changes nothing and the clamped index stays.
            if (workbook.d(sheetIndex) || workbook.e(sheetIndex)) {
                int count = workbook.j();
                int i;
                for (i = 0; i < count; ++i) {
                    if (!workbook.d(i) && !workbook.e(i)) {
                        sheetIndex = i;
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        org.apache.poi.hssf.usermodel.aq sheet = workbook.f(sheetIndex);
        selectTab(sheetIndex);

        // The chosen sheet is shown either in the chart view or in the table view. Each path sets
        // the pending flag differently: false for the chart, true for the table.
        if (sheet.b.c_3) {
            ChartView chartView = (ChartView) rootView.findViewById(R.id.excel_chartview);

            // A count of zero or less passes a null chart to showChart; otherwise the first chart
            // on the sheet is shown.
            if (sheet.b.c() <= 0) {
                chartView.showChart(this.workbook, null, sheetIndex, sheetIndex);
            } else {
                org.apache.poi.hssf.usermodel.o chart = sheet.b(0);
                chartView.showChart(this.workbook, chart, sheetIndex, sheetIndex);
            }

            chartView.setGoBackFlag(false);

            showChartView();

            setPendingFlag(false);
        } else {
            tableView.setWorkbook(sheetIndex, this.workbook);

            // The instance's savedTableState takes precedence over the tableState argument and is
            // cleared after use. If the saved sheet fails the check, only its zoom is restored. An
            // exception in the check counts as passing.
            if (savedTableState != null) {
                boolean shouldSelect;

                try {
                    if (workbook.d(savedTableState._sheetIdx) || workbook.e(savedTableState._sheetIdx)) {
                        shouldSelect = false;
                    } else {
                        shouldSelect = true;
                    }
                } catch (Throwable e) {
                    shouldSelect = true;
                }

                try {
                    if (shouldSelect) {
                        tableView.restoreState(savedTableState);
                    } else {
                        tableView.setZoom(savedTableState._zoom);
                    }
                } catch (Throwable ignored) {
                }

                savedTableState = null;

                // Re-syncs the tab strip with whichever sheet the restored table view actually
                // ended on.
                selectTab(tableView.getActiveSheetIdx());
            } else if (tableState != null) {
                boolean shouldSelect;

                try {
                    if (workbook.d(tableState._sheetIdx) || workbook.e(tableState._sheetIdx)) {
                        shouldSelect = false;
                    } else {
                        shouldSelect = true;
                    }
                } catch (Throwable e) {
                    shouldSelect = true;
                }

                try {
                    if (shouldSelect) {
                        tableView.restoreState(tableState);
                    } else {
                        tableView.setZoom(tableState._zoom);
                    }
                } catch (Throwable ignored) {
                }

                selectTab(tableView.getActiveSheetIdx());
            }

            showTableView();
            tableView.requestFocus();
            setPendingFlag(true);
        }

        // Look for any sheet holding a cell value other than a blank record
        org.apache.poi.hssf.usermodel.ax loadedWorkbook = this.workbook;
        int sheetCount = loadedWorkbook.j();
        boolean hasValues = false;
        // The label lets the first real value leave both loops at once. Null links anywhere in the
        // chain skip that sheet, and a workbook holding only blank records leaves hasValues false.
        scan:
        for (int sheetIdx = 0; sheetIdx < sheetCount; sheetIdx++) {
            org.apache.poi.hssf.usermodel.aq scannedSheet = loadedWorkbook.f(sheetIdx);
            if (scannedSheet == null) {
                continue;
            }
            org.apache.poi.hssf.a.n sheetRecords = scannedSheet.b;
            if (sheetRecords == null) {
                continue;
            }
            RowRecordsAggregate rows = sheetRecords.d();
            if (rows == null) {
                continue;
            }
            ValueRecordsAggregate values = rows._valuesAgg;
            if (values == null) {
                continue;
            }
            CellValueRecordInterface[][] records = values.records;
            if (records == null) {
                continue;
            }
            int rowCount = records.length;
            for (int row = 0; row < rowCount; row++) {
                if (records[row] != null) {
                    int cellCount = records[row].length;
                    for (int cell = 0; cell < cellCount; cell++) {
                        if (records[row][cell] != null && !(records[row][cell] instanceof BlankRecord)) {
                            hasValues = true;
                            break scan;
                        }
                    }
                }
            }
        }

        // Content info is set only when some value was found; otherwise it is cleared to null.
        setContentInfo(hasValues ? this.workbook.j.d() : null);

        try {
            boolean needsSync;

            // Formulas are recalculated with false only for documents whose original uri has the
            // "account" scheme. Any error here is ignored.
            if (documentInfo != null && documentInfo._original.uri != null
                    && "account".equals(FileEntryFactory.getScheme(documentInfo._original.uri))) {
                needsSync = true;
            } else {
                needsSync = false;
            }

            if (needsSync) {
                getTableView().recalcFormulas(false);
            }
        } catch (Throwable ignored) {
        }

        tableView.setCellManagementListener(this);
        // Marks the temp root as loaded for recovery, and refreshes the thumbnail only when this
        // is not a fresh start.
        DocumentRecoveryManager.markLoaded(tempFiles.root.getPath());
        if (!isFreshStart()) {
            refreshThumbnail();
        }

        // Replays the result parked by onActivityResult, first locally and then through the
        // superclass. The finally clears the parked fields even if the handler throws, so the
        // result is replayed only once.
        if (busy && busy) {
            try {
                handleActivityResult(pendingIndex, pendingResultCode, pendingData);
                super.replayActivityResult(pendingIndex, pendingResultCode, pendingData);
            } finally {
                busy = false;
                pendingIndex = 0;
                pendingResultCode = 0;
                pendingData = null;
                System.gc();
            }
        }

        try {
            onLoadFinished();
        } catch (Throwable ignored) {
        }
    }

    /**
     * These methods only post runnables through runOnUi, so they can be called from loader or
     * worker threads.
     */
    public final synchronized void showLoading() {
        runOnUi(new ProgressVisibilityRunnable(true));
    }

    private synchronized void hideLoading() {
        runOnUi(new ProgressVisibilityRunnable(false));
    }

    @Override
    public synchronized void setExcelProgress(int progress) {
        runOnUi(new PostPositionRunnable(progress));
    }

    public final synchronized void showStatusRes(int resId) {
        runOnUi(new ShowResToastRunnable(resId));
    }

    public final synchronized void showStatus(String message) {
        runOnUi(new ShowStringToastRunnable(message));
    }

    @Override
    public final void goToCell(CellAddress address) {
        // Scrolls the table view to the address's row and column.
        getTableView().scrollToCell(address.row, address.column);
    }

    @Override
    public void onClick(View view) {
        int viewId;
        int unfreezeId;
        try {
            viewId = view.getId();
            if (viewId == getOkButton().getId()) {
                // Without a chartHelper, the OK button commits the cell editor, returns focus to
                // the table and hides the keyboard. With one, it finishes the inline edit instead.
                if (chartHelper == null) {
                    commitEditor(false, true);
                    getTableView().requestFocus();
                    hideKeyboard2();
                    return;
                }
                finishInlineEdit(false);
                return;
            }
            if (viewId == getFxButton().getId()) {
                getTableView().setSelectionMode(false);
                showReplaceDialog();
                return;
            }
            // The recalculate button here only posts a status message.
            if (viewId == getRecalculateButton().getId()) {
                showStatusRes(R.string.excel_recalculating_formulas);
                return;
            }
            unfreezeId = getUnfreezeButton().getId();
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }

        // The unfreeze button refreshes the view, leaves selection mode and flushes the table
        // model if one exists, ignoring any error.
        if (viewId == unfreezeId) {
            try {
                refreshView();
                TableView tableView = getTableView();
                tableView.setSelectionMode(false);
                if (tableView.hasTableModel()) {
                    tableView.flushTableModel();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public final void onSearchNavigate() {
        try {
            TableView tableView = getTableView();
            // While a text box is being edited, the search runs only inside that text box. Without
            // options in defaultStyle it counts as not found.
            if (tableView.isTextBoxEditing()) {
                TextBoxEditText textBox = getTextBox();
                if (textBox != null) {
                    FindOptions textStyle = defaultStyle;
                    boolean search = fullLayout;
                    boolean found = textStyle != null ? textBox.find(textStyle.query, textStyle.matchCase, search, true, textStyle.wholeWord) : false;
                    if (!found) {
                        showSearchNotFound();
                    }
                    return;
                }
            }
            int activeSheetIndex = getActiveSheetIndex();
            org.apache.poi.hssf.usermodel.aq sheetAtIndex = (workbook == null) ? null : workbook.f(activeSheetIndex);
            org.apache.poi.hssf.usermodel.bb protectedRanges = (sheetAtIndex == null) ? null : sheetAtIndex.B();
            // When the sheet yields this object and its a field is false, sheet options are shown
            // instead of searching.
            if (protectedRanges != null && !protectedRanges.a) {
                showSheetOptions(activeSheetIndex);
                return;
            }
            tableView.prepareSearch(activity, defaultStyle);
            // The flag is reset before every sheet search starts.
            busy2 = false;
            if (fullLayout) {
                searchNext();
                return;
            }
            startFindBackward();
        } catch (Throwable ex) {
            ErrorReporter.report(activity, ex, null);
        }
    }

    /**
     * Loops until isSearching reports false, so calling it with no search running does nothing.
     */
    public final void clearSearchFlags() {
        TableView tableView = getTableView();
        while (tableView.isSearching()) {
            tableView.setSearchFlag(false);
        }
    }

    /**
     * Clears both the replace flag and the search flag on each pass until replacing stops.
     */
    public final void clearReplaceState() {
        TableView tableView = getTableView();
        while (tableView.isReplacing()) {
            tableView.setReplaceFlag(false);
            tableView.setSearchFlag(false);
        }
    }

    /**
     * Both directions clear the search flags and restart the idle timer before a new
     * SheetLoadThread starts. The thread gets true for forward and false for backward.
     */
    void searchNext() {
        clearSearchFlags();
        scheduleIdleTimer();
        new SheetLoadThread(true).start();
    }

    void startFindBackward() {
        clearSearchFlags();
        scheduleIdleTimer();
        new SheetLoadThread(false).start();
    }
}
