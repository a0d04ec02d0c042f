/*
 * Hosts a spreadsheet screen: it loads a workbook in the background, shows it through a TableView,
 * and turns toolbar, popup, dialog and action-mode events into edits of the shared workbook. The
 * inner classes move work between threads. Background tasks run while holding the workbook's
 * monitor and post table refreshes back through runOnUi. Several sheet operations first test an
 * object taken from the sheet (B() then E()) or the workbook (M() then n()), and when it matches
 * they open an options or visibility dialog and make no edit. The formula field, the floating cell
 * popup and the action mode share fields such as actionModeStart, cellMenu and chartEditor, so the
 * order in which they are shown and hidden matters.
 */
package com.dalnevia.office.excel;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.customUi.BordersButton;
import com.fenlerel.customUi.ColorPicker;
import com.fenlerel.tasks.BackgroundTask;
import com.fenlerel.util.ActivityUtils;
import com.dalnevia.android.ui.tworowsmenu.TwoRowsMenu;
import com.dalnevia.android.ui.tworowsmenu.TwoRowsMenuController;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.FileOpenPrompt;
import com.dalnevia.office.FileSaver;
import com.dalnevia.office.FileSaverMode;
import com.dalnevia.office.excel.commands.InsertImageCommand;
import com.dalnevia.office.excel.commands.InsertSheetCommand;
import com.dalnevia.office.excel.formattedText.TextBoxFormatter;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.shapes.ChartShape;
import com.dalnevia.office.excel.shapes.DrawingObject;
import com.dalnevia.office.excel.shapes.ShapeManager;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.SheetGridIndex;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.TableViewState;
import com.dalnevia.office.excel.tableView.VisibleRange;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.ChartData;
import com.dalnevia.office.excel.ui.ChartEditDialog;
import com.dalnevia.office.excel.ui.DataValidationDialog;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.PopupBarController;
import com.dalnevia.office.excel.ui.SheetTab;
import com.dalnevia.office.excel.ui.SheetTabListener;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.files.FileTypeUtils;
import com.dalnevia.office.fonts.RetryScheduler;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.NameInputDialog;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.ui.widgets.actionbar.ActionBarMenu;
import com.dalnevia.office.util.DialogUtils;

import java.io.File;
import java.io.Serializable;
import java.util.TimerTask;

/**
 * One instance receives the callbacks of the table view, the editors, the dialogs, the menus and
 * the loader, so all of them act on the same workbook, view and editing state.
 */
public class ExcelViewer extends ToolbarFragment implements DialogInterface.OnDismissListener, View.OnClickListener,
        View.OnFocusChangeListener, Animation.AnimationListener, ColorPicker.ColorChangeListener,
        ExcelSettings.Callback, WorkbookLoader.LoadListener,
        com.dalnevia.office.excel.export.ProgressTracker.ProgressHandle, ExcelEvents.Listener, TableView.EditListener, TableView.MessageListener,
        TableView.ViewCallbacks, InlineCellText.HeightChangeListener, InlineCellText.SelectionChangeListener, com.dalnevia.office.excel.ui.FontCallbacks.Listener,
        com.dalnevia.office.excel.ui.TableMenuCallbacks.Listener, com.dalnevia.office.excel.ui.SheetMenuCallbacks.Listener,
        com.dalnevia.office.excel.ui.BorderCommitter, PopupBarController.PopupCallback,
        com.dalnevia.office.excel.ui.FormatCallbacks.Listener, SheetTabListener.Listener, CellEditText.Listener,
        CellEditText.Callback, ChartEditDialog.ChartApplyCallback, ChartEditDialog.ChartEditCallback,
        com.dalnevia.office.excel.ui.ColorCallbacks.Listener, com.dalnevia.office.ui.ClipboardCallbacks, com.dalnevia.office.ui.SelectionCallbacks,
        com.dalnevia.office.ui.FileCallbacks, com.dalnevia.office.ui.ViewportCallbacks, NameInputDialog.Listener,
        NameInputDialog.Callback, ActionBarMenu.Listener, org.apache.poi.hssf.usermodel.ag.c {
    private RetryScheduler fontManager = null;
    String pendingText = null;
    boolean modified = false;
    public boolean readOnly = false;
    Object lock = new Object();
    private boolean busy = false;
    private int pendingIndex = 0;
    WorkbookLoader editor;
    public TextBoxFormatter formattedText = null;
    public TableViewState tableHelper = null;
    /**
     * ProgressTask synchronizes on this object, so it must be assigned before such a task runs,
     * because synchronizing on null throws a NullPointerException.
     */
    public org.apache.poi.hssf.usermodel.ax workbook;

    /**
     * Runs on a Timer thread. It cancels the hide timer before refreshing the view, and it catches
     * every Throwable so that an exception cannot end the timer's thread.
     */
    protected final class RefreshTask extends TimerTask {
        @Override
        public final void run() {
            try {
                ExcelViewer.this.cancelHideTimer();
                ExcelViewer.this.refreshView();
                return;
            } catch (Throwable e) {

            }
        }
    }

    /**
     * Handles the buttons of a confirmation dialog. Positive opens a DataValidationDialog for the
     * stored range and sheet model on the active sheet, neutral expands the selection to merged
     * cells, and any other button does nothing.
     */
    private final class ConfirmClickListener2 implements DialogInterface.OnClickListener {
        private org.apache.poi.hssf.usermodel.h.g sheetModel;
        private org.apache.poi.hssf.b.b range;

        public ConfirmClickListener2(org.apache.poi.hssf.usermodel.h.g sheetModel1, org.apache.poi.hssf.b.b range) {
            sheetModel = sheetModel1;
            this.range = range;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    org.apache.poi.hssf.usermodel.aq sheet = ExcelViewer.this.getActiveSheet2();
                    // Each positive click builds a new callback, so separate dialogs never share
                    // one.
                    DataValidationCallback callback = new DataValidationCallback();
                    DialogUtils.show(new DataValidationDialog(ExcelViewer.this, sheet, range, sheetModel,
                            callback));
                    return;
                }

                case DialogInterface.BUTTON_NEUTRAL: {
                    ExcelViewer.this.expandSelectionToMerged();
                    return;
                }

            }
        }
    }

    /**
     * Applies a picked color to the borders button and to the selection.
     */
    protected final class BordersColorListener implements ColorPicker.ColorChangeListener {
        @Override
        public final void onBordersColorChanged(int color) {
            ExcelViewer viewer = ExcelViewer.this;
            try {
                BordersButton button = viewer.getBordersButton();
                // With no borders button on screen, neither the color nor the selection is
                // changed.
                if (button == null) {
                    return;
                }
                button.setBordersColor(color);
                viewer.applyBordersToSelection();
                // postInvalidate is accepted from any thread, unlike invalidate, so the repaint
                // request is valid wherever this listener is called from.
                button.postInvalidate();
                return;
            } catch (Throwable e) {

            }
        }

        /**
         * Clearing the color leaves both the button and the selection unchanged.
         */
        @Override
        public final void onColorCleared() {
        }
    }

    /**
     * Reacts to the grid mode choice. Drawing on the table is always turned off first. Then, when
     * tableState is set, a normal choice releases the action bar and repaints, and the other
     * choice starts a PDF export.
     */
    private final class ModeChangeListener implements SheetGridIndex.Listener {
        @Override
        public final void onChoice(boolean normal) {
            try {
                TableView view = ExcelViewer.this.getTableView();
                if (view != null) {
                    // This runs before the tableState check, so drawing stays off even when the
                    // method returns early.
                    view.drawingEnabled = false;
                }
                if (ExcelViewer.this.tableState == null) {
                    return;
                }
                if (normal) {
                    ExcelViewer.this.releaseActionBar();
                    if (view != null) {
                        view.postInvalidate();
                        return;
                    }
                } else {
                    ExcelViewer.this.exportPdf();
                    return;
                }
                return;
            } catch (Throwable e) {
            }
        }

    }

    /**
     * Runs an ExcelTask while a progress dialog is on screen. The table is refreshed on the UI
     * thread whether the task succeeds or throws, and the dialog is dismissed in the finally block
     * before any error is shown.
     */
    protected final class ProgressTask implements Runnable {
        private ProgressDialog progressDialog;
        private ExcelTask task;

        protected ProgressTask(ProgressDialog progressDialog1, ExcelTask task) {
            this.progressDialog = progressDialog1;
            this.task = task;
        }

        @Override
        public final void run() {
            // Holding the workbook monitor stops this task from running at the same time as any
            // other code that synchronizes on the same workbook.
            synchronized (ExcelViewer.this.workbook) {
                if (task != null) {
                    Throwable ex = null;
                    try {
                        try {
                            task.execute2();
                            ExcelViewer.this.runOnUi(new TableRefreshRunnable());
                        } catch (Throwable e2) {
                            ex = e2;
                            ExcelViewer.this.runOnUi(new TableRefreshRunnable());
                        }
                    } finally {
                        progressDialog.dismiss();
                    }
                    // The error reaches showError only after the dialog has been dismissed, so the
                    // message is not shown underneath the progress dialog.
                    if (ex != null) {
                        ExcelViewer.this.showError(ex);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Captures a sheet index so that selectSheet can be posted and run later with that index.
     */
    protected final class IndexRunnable implements Runnable {
        int sheetIndex = 0;

        public IndexRunnable(int index) {
            sheetIndex = index;
        }

        @Override
        public final void run() {
            ExcelViewer.this.selectSheet(sheetIndex);
        }
    }

    /**
     * Posted through runOnUi from worker code so that refreshAll runs on the UI thread. It calls
     * refreshAll without first checking that the view is non-null.
     */
    protected final class TableRefreshRunnable implements Runnable {
        @Override
        public final void run() {
            TableView view = ExcelViewer.this.getTableView();
            view.refreshAll();
        }
    }

    /**
     * Answers the file-name prompt for one URI. Cancelling clears the temporary path and finishes
     * the activity. Choosing a name loads the URI under that name, and any failure is passed to
     * failed().
     */
    protected final class FileOpenCallback implements FileOpenPrompt.Callback {
        private Uri fileUri;

        public FileOpenCallback(Uri uri) {
            fileUri = uri;
        }

        @Override
        public final void onCancel2() {
            ExcelViewer.this.activity.clearTempPath();
            ExcelViewer.this.activity.finish();
        }

        @Override
        public final void onFileNameChosen(String fileName) {
            try {
                ExcelViewer.this.loadFromUri(fileUri, fileName);
                return;
            } catch (Throwable e) {
                ExcelViewer.this.failed(e);
            }
        }
    }

    /**
     * Loads the default workbook in the background, then completes the load in the post-execute
     * step. Both steps are skipped when the host activity is null or finishing, so a closed screen
     * neither starts nor completes a load.
     */
    private final class FileOpenAsyncTask extends BackgroundTask {
        @Override
        protected final void doInBackground() {
            FileOpenActivity activity = ExcelViewer.this.hostActivity;
            if (activity != null) {
                if (!activity.isFinishing()) {
                    ExcelViewer.this.loadDefaultWorkbook();
                }
            }
        }

        @Override
        protected final void onPostExecute() {
            FileOpenActivity activity = ExcelViewer.this.hostActivity;
            if (activity != null) {
                if (!activity.isFinishing()) {
                    ExcelViewer.this.onLoadComplete();
                }
            }
        }
    }

    @Override
    protected final void insertImageFromUri(Uri uri, final File file, final String mimeType, int point) {
        if (uri == null) {
            return;
        }
        if (file == null) {
            return;
        }
        if (mimeType == null) {
            return;
        }
        try {
            // Only content-scheme URIs are resolved. When resolveUri returns null, the original
            // URI is kept and used.
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                Uri p3 = FileEntryFactory.resolveUri(uri, true);
                if (p3 != null) {
                    uri = p3;
                }
            }
            String fileName = FileEntryFactory.getPath(uri);
            if (fileName == null) {
                return;
            }
            // The unique name is worked out on the calling thread, before anything is posted.
            final String uniqueName = InsertImageCommand.makeUniqueFileName(workbook, fileName);
            if (uniqueName != null) {
                // The runnable captures the final locals file, uniqueName and mimeType. It reads
                // the active sheet and the visible range when it runs, not at the moment the image
                // was picked.
                runOnUi(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            TableView view = ExcelViewer.this.getTableView();
                            if (view == null) {
                                return;
                            }
                            String path = file.getAbsolutePath();
                            int sheetIndex = ExcelViewer.this.getActiveSheetIndex();
                            VisibleRange visibleRange = view.getVisibleRange();
                            ExcelViewer.this.insertImage(path, uniqueName, mimeType, sheetIndex, visibleRange);
                        } catch (Throwable e) {

                        }
                    }
                });
            }
        } catch (Throwable e2) {

        }
    }

    /**
     * Opens the FileSaver Save As screen for the selected image with request code 3, which lets
     * the activity result handler tell this request apart from others.
     */
    private void saveActiveImage() {
        org.apache.poi.hssf.usermodel.bb prs = null;
        int sheetIndex = getActiveSheetIndex();
        org.apache.poi.hssf.usermodel.aq sheet;
        if ((workbook != null) && ((sheet = workbook.f(sheetIndex)) != null)) {
            prs = sheet.B();
        }
        // When the active sheet's B() object exists and E() returns true, sheet options are shown
        // instead and no save starts.
        if ((prs != null) && (prs.E())) {
            showSheetOptions(sheetIndex);
            return;
        }
        // data[0] is used as the image file name and data[1] as its MIME type. Both are kept in
        // fields, so they outlive this call.
        String[] data = getTableView().getActiveImageData();
        if ((data == null) || (data.length < 2)) {
            return;
        }
        activeImageFileName = data[0];
        activeImageMimeType = data[1];
        if ((activeImageFileName == null) || (activeImageMimeType == null)) {
            return;
        }
        // The name must contain a dot that is not its last character. For example, "chart.png"
        // gives the name "chart" and the extension "png". "photo" and "photo." both return early.
        // ".png" has pos 0, so it takes the untitled name with the extension "png".
        int pos = activeImageFileName.lastIndexOf('.');
        if (pos < 0) {
            return;
        }
        if (pos >= activeImageFileName.length() - 1) {
            return;
        }
        String name;
        if (pos == 0) {
            name = getString(R.string.untitled_file_name);
        } else {
            name = activeImageFileName.substring(0, pos);
        }
        // toLowerCase() with no argument uses the default locale.
        String extension = activeImageFileName.substring(pos + 1).toLowerCase();
        try {
            Intent intent = new Intent(activity, FileSaver.class);
            intent.putExtra("name", name);
            intent.putExtra("extension", extension);
            // A starting folder is passed only when storage reports that it is available. The
            // documents URI is added whenever it is non-null.
            if (storage.isAvailable()) {
                intent.putExtra("path", storage._dir.uri);
            }
            Uri sdcard = FileTypeUtils.getMyDocumentsUri();
            if (sdcard != null) {
                intent.putExtra("myDocumentsUri", sdcard);
            }
            intent.putExtra("mode", FileSaverMode.SaveAs);
            intent.putExtra("show_fc_icon", false);
            intent.putExtra("open_selected_files", false);
            ActivityUtils.startForResult(this, intent, 3);
        } catch (Throwable e) {

        }
    }

    /**
     * Opens the chart editor only when the selected shape is a ChartShape that has a model and the
     * active sheet passes the same B()/E() check as saveActiveImage. Any exception closes the
     * dialog path without notice.
     */
    private void showShapeDialog() {
        try {
            DrawingObject selectedShape = getTableView().getActiveShape();
            if (selectedShape == null) {
                return;
            }

            if (!(selectedShape instanceof ChartShape)) {
                return;
            }
            org.apache.poi.hssf.usermodel.o model = ((ChartShape) selectedShape).getChartModel();
            if (model == null)
                return;
            int sheetIndex = getActiveSheetIndex();
            org.apache.poi.hssf.usermodel.bb prs = null;
            if (workbook != null) {
                org.apache.poi.hssf.usermodel.aq sheet = workbook.f(sheetIndex);
                if(sheet != null) {
                    prs = sheet.B();
                }
            }
            if ((prs != null) && (prs.E())) {
                showSheetOptions(sheetIndex);
                return;
            }
            org.apache.poi.hssf.usermodel.o selectedShape1 = getSelectedShape();
            // A new o object is created on every call and given the chart model through a(model).
            // The dialog gets both this object and the current getSelectedShape() result.
            org.apache.poi.hssf.usermodel.o selected = new org.apache.poi.hssf.usermodel.o();
            selected.a(model);
            ChartData data = new ChartData(this.workbook, selected);
            DialogUtils.show(new ChartEditDialog(this, data, selectedShape1, selected, this.workbook, false, -1, getActiveSheetIndex(), this, null));
            return;
        } catch (Throwable e) {

        }
    }

    /**
     * Saves the table view's state as the fragment's state. getTableView() must return a non-null
     * view when this is called.
     */
    @Override
    protected final Serializable getViewState() {
        return getTableView().getTableViewState();
    }

    @Override
    public final void commitCellText() {
        if (chartEditor != null) {
            if (!inlineEditEnabled) {
                return;
            }
            runOnUi(new Runnable() {
                @Override
                public final void run() {
                    try {
                        String text = null;
                        // An open inline editor takes priority: its edit is committed, and the
                        // formula-bar text is then ignored.
                        if (isInlineEditorShown()) {
                            chartEditor.commitEdit();
                            return;
                        }

                        Editable edit = getCellText().getText();
                        if (edit == null) {
                            return;
                        }
                        text = edit.toString();

                        // An empty formula bar commits nothing. This also guards charAt(0) below.
                        if (text == null || text.length() <= 0) {
                            return;
                        }

                        int index = getActiveSheetIndex();
                        org.apache.poi.hssf.usermodel.aq sheet = null;
                        org.apache.poi.hssf.usermodel.bb prs = null;
                        if (workbook != null) {
                            sheet = workbook.f(index);
                            if(sheet != null) {
                                prs = sheet.B();
                            }
                        }

                        // When the active sheet has a B() object and a(sheet, sel) returns true
                        // for the current selection, the commit stops here. sel is null when there
                        // is no table view.
                        if (prs != null) {
                            TableView tb = getTableView();
                            Selection sel = tb != null ? tb.getSelection() : null;
                            if (prs.a(sheet, sel)) {
                                return;
                            }
                        }

                        // Only text that starts with '=' goes further. For example, "=SUM(A1:A3)"
                        // ends formula editing and saves the function edit info while either text
                        // field has focus. "42" changes nothing here.
                        if (text.charAt(0) == '=') {
                            InlineCellText inlineCellText = getInlineCellText();
                            if (getCellText().hasFocus() || inlineCellText.hasFocus()) {
                                if(inlineCellText.getVisibility() == View.VISIBLE) {
                                    // readOnly is set only when the inline field was visible, and
                                    // it is set before that field is hidden.
                                    readOnly = true;
                                    hideInlineCellText();
                                }
                                chartEditor.setEditing(false);
                                getTableView().saveFunctionEditInfo();
                            }
                        }
                    } catch (Throwable e) {


                    }
                }
            });
        }
    }

    /**
     * The view is looked up in rootView on every call instead of being stored.
     */
    public final TextView getZoomText() {
        return (TextView) rootView.findViewById(R.id.excel_zoom_text);
    }

    /**
     * Returns the table's action bar type, or -1 when there is no table, the table is not visible,
     * or the lookup throws. showPopupMenu maps 1, 2 and 3 to menu titles and every other value to
     * the shape title.
     */
    public final int getActionBarType() {
        try {
            TableView table = getTableView();
            if (table != null) {
                if (table.getVisibility() == View.VISIBLE) {
                    return table.getActionBarType();
                }
            }
            return -1;
        } catch (Throwable e) {

            return -1;
        }
    }


    /**
     * Switches between the editable formula field with its fx button and the read-only viewer. It
     * does nothing when ViewerFlags.disabled is set or in embedded mode. A missing view is
     * skipped, not treated as an error.
     */
    public final void setCellTextVisible(boolean visible, boolean commit) {
        if (ViewerFlags.disabled) {
            return;
        }
        if (embeddedMode) {
            return;
        }
        try {
            ImageButton fx = getFxButton();
            CellEditText edit = (CellEditText) rootView.findViewById(R.id.cell_text);
            CellEditText viewer = (CellEditText) rootView.findViewById(R.id.cell_text_viewer);
            if (visible) {
                if (fx != null) {
                    fx.setVisibility(View.VISIBLE);
                }
                if (edit != null) {
                    edit.setVisibility(View.VISIBLE);
                }
                if (viewer != null) {
                    viewer.setVisibility(View.GONE);
                }
            } else {
                if (fx != null) {
                    fx.setVisibility(View.INVISIBLE);
                }
                if (edit != null) {
                    // When hiding, commit=true commits the editor. commit=false puts
                    // lastOpenedName back into the field, selects all of it, and locks the field
                    // against edits.
                    if (commit) {
                        commitEditor(true, false);
                    } else {
                        // dirty is true only while setTextForced runs and is reset straight after.
                        dirty = true;
                        edit.setTextForced(lastOpenedName);
                        dirty = false;
                        edit.selectAll();
                        edit.setEditable(false);
                    }
                    edit.setVisibility(View.GONE);
                }
                if (viewer != null) {
                    // The viewer is emptied before it is shown, so it never displays text left
                    // over from before.
                    viewer.setTextForced("");
                    viewer.setVisibility(View.VISIBLE);
                }
                if (chartEditor != null) {
                    chartEditor.redraw();
                }
                // The OK button is hidden along with the editor, and showButton makes it visible
                // again.
                ImageButton ok = getOkButton();
                if (ok != null) {
                    ok.setVisibility(View.GONE);
                }
            }
        } catch (Throwable e) {

        }
    }

    /**
     * actionModeStart is cleared first, because showPopupMenu returns early while it is non-null.
     * The formula field is then shown without committing. The bottom menu is updated only under
     * autoCommit, and only when ViewerFlags.disabled is false.
     */
    public final void resetEditing() {
        actionModeStart = null;
        getTableView().refreshTable();
        setCellTextVisible(true, false);
        if (!ViewerFlags.disabled) {
            if (autoCommit) {
                TwoRowsMenu bottomMenu = getBottomMenu();
                bottomMenu.update();
            }
        }
    }

    /**
     * Starts an action mode for the current selection. It returns early in embedded mode, when
     * disabled, when tableState is set, or when an action mode is already stored.
     */
    public final void showPopupMenu() {
        try {
            if (embeddedMode) {
                return;
            }
            if (ViewerFlags.disabled) {
                return;
            }
            if (tableState != null) {
                return;
            }
            if (actionModeStart != null) {
                return;
            }

            TwoRowsMenuController refreshView = getToolsMenu();
            // Under autoCommit with the tools menu open, the title comes from getActionBarType():
            // 1 gives the insert image title, 2 the chart tools title, 3 the text box title, and
            // any other value, including -1, the shape title. Without autoCommit, the tools menu
            // is closed and the callback is built with a true flag.
            if (autoCommit) {
                if (refreshView.isOpen()) {
                    String refreshView1 = null;
                    switch (getActionBarType()) {
                        case 1:
                            refreshView1 = activity.getString(R.string.excel_insert_image_menu);
                            break;
                        case 2:
                            refreshView1 = activity.getString(R.string.excel_chart_tools);
                            break;
                        case 3:
                            refreshView1 = activity.getString(R.string.textbox_title);
                            break;
                        default:
                            refreshView1 = activity.getString(R.string.menu_tab_shape);
                            break;
                    }
                    actionModeStart = startActionMode(new com.dalnevia.office.excel.ui.ActionModeCallback(this), refreshView1);
                } else {
                    actionModeStart = startActionMode(new com.dalnevia.office.excel.ui.ActionModeCallback(this));
                }
            } else {
                if (refreshView.isOpen()) {
                    refreshView.close();
                }
                actionModeStart = startActionMode(new com.dalnevia.office.excel.ui.ActionModeCallback(this, true));
            }
            // A null result means no action mode started, so only the active sheet's shape manager
            // is refreshed. Otherwise the formula field is hidden with commit=true, so the pending
            // text is saved before the action mode takes over.
            if (actionModeStart == null) {
                org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet2();
                if (sheet != null) {
                    ShapeManager shapeManager = sheet.r();
                    if (shapeManager != null) {
                        shapeManager.refresh();
                    }
                }
            } else {
                setCellTextVisible(false, true);
                if (autoCommit) {
                    TwoRowsMenu bottomMenu = getBottomMenu();
                    if (bottomMenu != null) {
                        bottomMenu.update();
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Calls c() on the stored action mode. actionModeStart itself is left set here, and
     * resetEditing is the method that clears it.
     */
    public final void dismissPopupMenu() {
        if (actionModeStart == null) {
            return;
        }

        try {
            actionModeStart.c();
        } catch (Throwable e) {

        }
    }

    /**
     * Does its work only while the OK button is hidden: it shows the button and makes the formula
     * field editable. Repeated calls return early.
     */
    protected final void showButton() {
        if (embeddedMode) {
            return;
        }
        if (ViewerFlags.disabled) {
            return;
        }
        ImageButton ok = getOkButton();
        if (ok.getVisibility() == View.VISIBLE) {
            return;
        }
        ok.setVisibility(View.VISIBLE);
        getCellText().setEditable(true);
    }

    /**
     * Asks the cell popup to dismiss itself. Exceptions are passed to a_2.a instead of being
     * dropped.
     */
    public final void hideCellPopup() {
        if (cellMenu == null) {
            return;
        }

        try {
            cellMenu.dismissPopup(true);
        } catch (Throwable e) {
            com.g.a.a.a.a.a.a_2.a(e);
        }
    }

    /**
     * Reports the PopupWindow's real showing state. hideCellPopupIfShown relies on the showing
     * flag instead.
     */
    public final boolean isCellPopupShowing() {
        if (cellMenu == null) {
            return false;
        }
        try {
            PopupBarController popup = cellMenu;
            if (popup.popupWindow == null) {
                return false;
            }
            return popup.popupWindow.isShowing();
        } catch (Throwable e) {
            com.g.a.a.a.a.a.a_2.a(e);
        }
        return false;
    }

    /**
     * On the UI thread, this clears the cell selector, dismisses any current popup, builds the
     * window if needed, updates its buttons for the selected text, then places it above the
     * table's move-up point.
     */
    public final void showCellPopup() {
        runOnUi(new Runnable() {
            @Override
            public final void run() {
                ExcelViewer viewer = ExcelViewer.this;
                if (viewer.cellMenu == null) {
                    return;
                }

                PopupBarController refreshView;
                try {
                    if (viewer.cellSelector != null) {
                        viewer.cellSelector.clear();
                    }
                    refreshView = viewer.cellMenu;
                } catch (Throwable e) {
                    com.g.a.a.a.a.a.a_2.a(e);
                    return;
                }

                try {
                    refreshView.dismissPopup(true);
                    if(refreshView.popupWindow == null) {
                        refreshView.buildPopup();
                        if(refreshView.popupWindow == null)
                            return;
                    }
                    ExcelViewer parent = refreshView.getViewer();
                    if (parent == null) {
                        return;
                    }
                    TableView table = parent.getTableView();
                    if (table == null) {
                        return;
                    }

                    boolean shown = refreshView.updateButtons(table, table.getSelectionText(), 0, null);
                    View popupView = refreshView.popupWindow.getContentView();
                    if (popupView == null) {
                        return;
                    }

                    int popupWidth;
                    int popupHeight;
                    // When updateButtons returns true, the content is measured again with no
                    // constraints. Otherwise the last laid-out size is reused, unless it is zero
                    // (for example, before the first display), in which case it is measured.
                    if (shown) {
                        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        popupWidth = popupView.getMeasuredWidth();
                        popupHeight = popupView.getMeasuredHeight();
                    } else {
                        popupWidth = popupView.getWidth();
                        popupHeight = popupView.getHeight();
                        if(popupWidth <= 0 || popupHeight <= 0) {
                            popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                            popupWidth = popupView.getMeasuredWidth();
                            popupHeight = popupView.getMeasuredHeight();
                        }
                    }

                    int moveUpPosX = table.getMoveUpPositionX();
                    int moveUpPosY = table.getMoveUpPositionY();
                    // Negative move-up coordinates are clamped to 0 before the table's screen
                    // position is added to them.
                    int left = moveUpPosX < 0 ? 0 : moveUpPosX;
                    int top = moveUpPosY < 0 ? 0 : moveUpPosY;
                    // location is zeroed and then filled by getLocationOnScreen, which turns the
                    // table-relative point into screen coordinates.
                    refreshView.location[0] = 0;
                    refreshView.location[1] = 0;
                    table.getLocationOnScreen(refreshView.location);
                    left += refreshView.location[0];
                    top += refreshView.location[1];
                    // Centered horizontally on the move-up position, one and a half popup heights above it
                    int x = left - popupWidth / 2;
                    RelativeLayout relative = parent.getExcelLayout();
                    // Gravity 0 places the window by its top-left corner. For example, with left
                    // 300, top 500 and a popup of 200 by 40, x is 200 and y is 500 - 60 = 440.
                    refreshView.popupWindow.showAtLocation(relative, 0, x, (int) (top - popupHeight * 1.5));
                    // showing becomes true only after showAtLocation returns without throwing.
                    refreshView.showing = true;
                } catch (Throwable e) {

                }
            }
        });
    }

    /**
     * Returns true as soon as the popup is flagged as showing, before the posted hide has actually
     * run on the UI thread.
     */
    public final boolean hideCellPopupIfShown() {
        if (cellMenu == null) {
            return false;
        }

        if (cellMenu.showing) {
            runOnUi(new Runnable() {
                @Override
                public final void run() {
                    hideCellPopup();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Tests the workbook's M()/n() first and shows the visibility dialog instead of inserting when
     * they match. Any failure is sent to ErrorReporter.
     */
    @Override
    public final void insertSheet() {
        try {
            org.apache.poi.hssf.usermodel.be prot = null;
            if (workbook != null) {
                prot = workbook.M();
            }
            if ((prot != null) && (prot.n())) {
                showSheetVisibilityDialog();
                return;
            }
            InsertSheetCommand command = new InsertSheetCommand();
            // Naming starts from j() + 1. For example, when j() is 3 the first candidate is "Sheet
            // 4". Each non-negative result from a(name) moves to the next number, so "Sheet 5" is
            // tried next, until a negative result is returned.
            int count = workbook.j() + 1; // default naming of
            // a new sheet - Sheet N
            // where N is the next index
            StringBuilder builder = new StringBuilder().append("Sheet ").append(count);
            boolean nameChecked = false;// check if default name is
            // available
            while (nameChecked == false) {
                int index = workbook.a(builder.toString());
                if (index < 0) {
                    nameChecked = true;
                    continue;
                }
                builder = new StringBuilder().append("Sheet ").append(++count);
            }

            // The command inserts the sheet and is then handed to workbook.a. The tab bar and the
            // layout are refreshed only afterwards.
            command.insertSheet(this, workbook, builder.toString());
            workbook.a(command);
            SheetTab sheetBar = getSheetTabBar();
            if (sheetBar != null) {
                sheetBar.refresh();
            }
            postUpdateLayout();
            return;
        } catch (Throwable e2) {
            ErrorReporter.report(activity, e2, null);
        }
    }

    /**
     * Makes the same M()/n() check as insertSheet. When k() returns true, confirmation is handled
     * by a new PropertyFlags. Otherwise, a long toast placed 30 px below the top shows the
     * excel_one_sheet_alert message.
     */
    @Override
    public final void deleteSheet(int sheetIndex) {
        org.apache.poi.hssf.usermodel.be prot = null;
        if (workbook != null) {
            prot = workbook.M();
        }
        if ((prot != null) && (prot.n())) {
            showSheetVisibilityDialog();
            return;
        }

        boolean hasMultiple = workbook.k();
        if (hasMultiple) {
            new PropertyFlags().confirmDelete(sheetIndex);
        } else {
            Toast alert = Toast.makeText(activity, R.string.excel_one_sheet_alert, Toast.LENGTH_LONG);
            alert.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 30);
            alert.show();
        }
        System.gc();
    }

    @Override
    public final void renameSheet(int index) {
        org.apache.poi.hssf.usermodel.be prot = null;
        String currentName = null;
        try {
            if (workbook != null) {
                prot = workbook.M();
            }
            if ((prot != null) && (prot.n())) {
                showSheetVisibilityDialog();
                return;
            }
            currentName = workbook.c(index);
        } catch (Throwable e) {

            return;
        }

        if (currentName == null) {
            return;
        }
        // activeSheetIndex is stored before the dialog opens. The dialog gets mode 2, with this
        // instance as both its listener and its callback.
        activeSheetIndex = index;
        DialogUtils.show(new NameInputDialog(activity, 2, this, this, R.string.excel_rename_sheet,
                R.string.excel_sheet_name, currentName));
    }

    /**
     * Returns 0 when the dialog view is null or when the lookup throws, which includes a view that
     * is not an ActionBarMenu and so fails the cast.
     */
    private int getActionBarHeight() {
        try {
            ActionBarMenu view = (ActionBarMenu) getDialogView();
            if (view == null) {
                return 0;
            }
            return view.getBarHeight();
        } catch (Throwable e) {

            return 0;
        }
    }
}
