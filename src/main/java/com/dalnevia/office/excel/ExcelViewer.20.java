/*
 * Hosts the spreadsheet screen. It holds the loaded workbook and its table view, and turns user
 * actions into workbook commands or view refreshes. Those actions include sheet tab drag, reorder
 * and hide, picking a cell range as formula input, PDF export, printing, font list setup and ad
 * banner visibility. Range picking is stateful: selectRangeForInput enters inline edit mode and
 * range highlighting and stores a TableViewState in tableHelper, and finishRangeSelection or
 * clearRangeSelection tears that state down again. Background work locks the workbook and posts
 * grid refreshes back to the UI thread through runOnUi. Most entry points catch every Throwable,
 * so a failing UI action is dropped instead of ending the activity.
 */
package com.dalnevia.office.excel;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.android.AppContext;
import com.fenlerel.customUi.BordersButton;
import com.fenlerel.customUi.ColorPickerPopup;
import com.fenlerel.monetization.ads.AdsConfig;
import com.fenlerel.util.FileUtils;
import com.dalnevia.android.ui.SpinnerProUIOnlyNotify;
import com.dalnevia.office.ExportProgressDialog;
import com.dalnevia.office.PasswordPrompt;
import com.dalnevia.office.ThumbnailCache;
import com.dalnevia.office.excel.commands.HideSheetCommand;
import com.dalnevia.office.excel.commands.ReorderSheetsComand;
import com.dalnevia.office.excel.editing.EditorController;
import com.dalnevia.office.excel.formattedText.FormattedTextHelper;
import com.dalnevia.office.excel.pdfExport.PdfExporter;
import com.dalnevia.office.excel.tableView.FontListAdapters;
import com.dalnevia.office.excel.tableView.RangeModel;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableActionMode;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.TableViewState;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.FontLists;
import com.dalnevia.office.excel.ui.FontSizeAdapter;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.PopupBarController;
import com.dalnevia.office.excel.ui.RangePicker;
import com.dalnevia.office.excel.ui.SheetOptionsDialog;
import com.dalnevia.office.excel.ui.SheetPickerDialog;
import com.dalnevia.office.excel.ui.SheetTab;
import com.dalnevia.office.excel.ui.SheetTabBar;
import com.dalnevia.office.excel.ui.SortRangeDialog;
import com.dalnevia.office.excel.ui.ToolbarSpinner;
import com.dalnevia.office.fonts.FontsBizLogic;
import com.dalnevia.office.fonts.FontsCache;
import com.dalnevia.office.fonts.FontsManager;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.util.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimerTask;

public class ExcelViewer
        extends ToolbarFragment
        implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnFocusChangeListener,
        Animation.AnimationListener, ColorPickerPopup.ColorListener, ExcelController.Callback,
        EditorController.Listener, com.dalnevia.office.excel.graphics.ShapeController.Listener,
        SheetEvents.Listener, TableView.SelectionListener, TableView.ScrollListener, TableView.ZoomListener,
        InlineCellText.EditListener, InlineCellText.KeyListener,
        com.dalnevia.office.excel.ui.CellFormatDialog.Listener,
        com.dalnevia.office.excel.ui.FindDialog.Listener,
        com.dalnevia.office.excel.ui.FunctionPicker.Listener,
        com.dalnevia.office.excel.ui.SheetActionsHost, PopupBarController.PopupCallback,
        com.dalnevia.office.excel.ui.FilterDialog.Listener, SheetTabBar.SheetTabListener,
        CellEditText.TextListener, CellEditText.FocusListener,
        com.dalnevia.office.excel.ui.ChartEditDialog.ChartTypeListener,
        com.dalnevia.office.excel.ui.ChartEditDialog.ChartRangeListener,
        com.dalnevia.office.excel.ui.ZoomPicker.Listener, com.dalnevia.office.ui.AdContainerHost,
        com.dalnevia.office.ui.DocumentListener, com.dalnevia.office.ui.PrintHost,
        com.dalnevia.office.ui.AdBannerHost, com.dalnevia.office.ui.SearchToolbar.Listener,
        com.dalnevia.office.ui.SearchToolbar.ReplaceListener,
        com.dalnevia.office.ui.common.adapter.ItemListAdapter.Listener, org.apache.poi.hssf.usermodel.ag.c {

    EditorController editor;

    // Null until a document is loaded, and many methods here return early or fall back while it is
    // null. ProgressTask synchronizes on this object, so it must be set before such a task runs,
    // and those tasks run one at a time per workbook.
    public org.apache.poi.hssf.usermodel.ax workbook;

    private FontsCache fontsCache = null;

    String pendingText = null;

    boolean modified = false;

    public boolean readOnly = false;

    Object lock = new Object();

    private boolean busy = false;

    private int pendingIndex = 0;

    public FormattedTextHelper formattedText = null;

    // Non-null only while a range is being picked for input. beginRangeSelection sets it, and
    // clearRangeSelection and finishRangeSelection reset it to null.
    public TableViewState tableHelper = null;

    // Runs on the timer's own thread. Every Throwable is caught because an uncaught exception
    // would end a java.util.Timer thread and cancel all its later tasks.
    protected final class RefreshTask extends TimerTask {

        @Override
        public final void run() {
            try {
                cancelHideTimer();
                refreshView();

            } catch(Throwable ignore) {}
        }
    }

    // Handles the buttons of a sort confirmation dialog, using the sheet model and range captured
    // at construction. The neutral button delegates to handleSortNeutralButton, and the positive
    // button opens SortRangeDialog on the active sheet with the stored range. The negative button
    // and any other button do nothing.
    private final class ConfirmClickListener implements DialogInterface.OnClickListener {

        private org.apache.poi.hssf.usermodel.h.g sheetModel;
        private org.apache.poi.hssf.b.b range;

        public ConfirmClickListener(org.apache.poi.hssf.usermodel.h.g sheetModel1, org.apache.poi.hssf.b.b pr) {
            sheetModel = sheetModel1;
            range = pr;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    handleSortNeutralButton();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    org.apache.poi.hssf.usermodel.aq sh = getActiveSheet();
                    SortResultListener op = new SortResultListener();
                    DialogUtils.show(new SortRangeDialog(ExcelViewer.this, sh, range, sheetModel, op));
                    break;
                default:
                    break;
            }
        }
    }

    // Applies a picked colour to the borders toolbar button and then to the current selection. The
    // colour is stored first so applyBordersToSelection uses the new value.
    protected final class BordersColorListener implements ColorPickerPopup.ColorListener {

        @Override
        public final void onColorSelected(int i) {
            ExcelViewer viewer = ExcelViewer.this;
            try {
                BordersButton borderBtn = viewer.getBordersButton();
                // The button may not be present in the current toolbar, in which case the
                // selection is left unchanged.
                if (borderBtn == null) {
                    return;
                }
                borderBtn.setBordersColor(i);
                viewer.applyBordersToSelection();
                // postInvalidate is used so the redraw request also works if this callback arrives
                // off the UI thread.
                borderBtn.postInvalidate();
            } catch (Throwable ignore) {}
        }

        /**
         * Clearing the colour is ignored, so the borders keep whatever colour the button already
         * holds.
         */
        @Override
        public final void onColorCleared() {
        }
    }

    // Pairs a BackgroundTask with the progress dialog that is shown while it runs. run is meant
    // for a worker thread, because it blocks on the workbook lock and touches views only through
    // runOnUi.
    protected final class ProgressTask implements Runnable {

        private ProgressDialog progress;
        private BackgroundTask asyncTask;

        protected ProgressTask(ProgressDialog progress, BackgroundTask asyncTask) {
            this.progress = progress;
            this.asyncTask = asyncTask;
        }

        @Override
        public final void run() {

            // lock the workbook
            synchronized(workbook) {

                if(this.asyncTask == null) {
                    return;
                }

                Throwable error = null;

                try {
                    // A table refresh is posted after success and after failure alike, so the grid
                    // is redrawn from the workbook whichever way execute ends.
                    try {
                        asyncTask.execute();
                        runOnUi(new TableRefreshRunnable());
                    } catch(Throwable th) {
                        error = th;
                        runOnUi(new TableRefreshRunnable());
                    }
                } catch (Throwable th) {
                    progress.dismiss();
                    throw th;
                }

                progress.dismiss();

                // The error is reported only after the dialog has been dismissed, so the message
                // is not shown underneath the progress dialog.
                if (error != null)
                    showError(error);
            }
        }
    }

    // Captures a sheet index so that selectSheet can run later, for example as a Runnable posted
    // to the UI thread.
    protected final class IndexRunnable implements Runnable {

        int sheetIndex = 0;

        public IndexRunnable(int sheetIndex1) {
            sheetIndex = sheetIndex1;
        }

        @Override
        public final void run() {
            selectSheet(sheetIndex);
        }
    }

    // Redraws every cell of the table view. ProgressTask posts it through runOnUi because the view
    // must be changed on the UI thread.
    protected final class TableRefreshRunnable implements Runnable {

        @Override
        public final void run() {
            getTableView().refreshAll();
        }
    }

    // Receives the outcome of a password prompt for the file at fileUri. Cancelling ends the
    // activity, and an entered password retries loadFromUri with the same Uri.
    protected final class FileOpenCallback implements PasswordPrompt.Listener {

        private Uri fileUri;

        public FileOpenCallback(Uri uri) {
            fileUri = uri;
        }

        @Override
        public final void onCancelled() {
            activity.onOpenCancelled();
            activity.finish();
        }

        @Override
        public final void onPasswordEntered(String password) {
            try {
                loadFromUri(fileUri, password);

            } catch(Throwable err) {
                // A failed retry, for example one caused by a wrong password, is routed to failed
                // rather than thrown back into the prompt.
                failed(err);
            }
        }
    }

    final class CellEditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // Masking with 0xff keeps the action id and drops any extra IME flag bits, so actions
            // that carry flags still compare equal.
            int action = actionId & 0xff;
            try {
                // 5 is IME_ACTION_NEXT, 7 is IME_ACTION_PREVIOUS
                if (action == 5) {
                    // Returning true consumes the action, so the keyboard does not also run its
                    // default behaviour. Actions other than these two return false.
                    moveToNextCell(false);
                    return true;
                }
                if (action == 7) {
                    moveToNextCell(true);
                    return true;
                }
            } catch (Throwable ignore) {
                return false;
            }
            return false;
        }
    }

    // Forwards the index chosen in a sheet picker dialog to showChartAtIndex.
    final class IndexChangeListener implements SheetPickerDialog.Listener {

        @Override
        public final void onItemSelected(int i) {
            showChartAtIndex(i);
        }
    }

    // Runs runRangeLoad for one RangeModel on a separate thread, so the calling thread is not
    // blocked while it loads.
    private final class RangeLoadThread extends Thread {

        private RangeModel rangeModel = null;

        public RangeLoadThread(RangeModel rangeModel2) {
            rangeModel = rangeModel2;
        }

        @Override
        public final void run() {
            runRangeLoad(rangeModel);
        }
    }

    @Override
    public final void onDragSelection(int oldIndex, int newIndex) {
        // Keeps the same sheet active after a tab is dragged from oldIndex to newIndex. For a drag
        // from 1 to 4, min is 1, max is 4 and step is -1. An active sheet 3 becomes 2, because the
        // tabs in between shift left. If the dragged tab itself was active (index 1), index 4 is
        // selected. An active sheet outside 1 to 4 is left alone. For a drag from 4 to 1, step is
        // +1 and an active sheet 2 becomes 3.
        int currIndex = getActiveSheetIndex();

        int minIndex = oldIndex > newIndex ? newIndex : oldIndex;
        int maxIndex = oldIndex > newIndex ? oldIndex : newIndex;
        int step = oldIndex > newIndex ? 1 : -1;

        if (currIndex < minIndex) {
            return;
        }

        if (currIndex > maxIndex) {
            return;
        }

        selectSheet(currIndex != oldIndex ? currIndex + step : newIndex);
    }

    @Override
    public final void reorderSheets(int from, int to, int sheetIndexesCount) {
        // A target equal to the count is ignored, so nothing is reordered and the layout is not
        // redrawn.
        if (to == sheetIndexesCount) {
            return;
        }
        org.apache.poi.hssf.usermodel.be wp = null;
        try {
            if (workbook != null) {
                wp = workbook.M();
            }

            // When the workbook's M() object reports n(), the sheet visibility dialog is shown and
            // no command runs. hideSheet and showSheetOptions use the same guard.
            if (wp != null && wp.n()) {
                showSheetVisibilityDialog();
                return;
            }

            // The command position is derived from the count and both indexes. With a count of 5,
            // from 1 and to 3, the position is 5 - 3 + 1 = 3. A negative result ends the call with
            // no command.
            int position = sheetIndexesCount - to + from;
            if (position < 0) {
                return;
            }

            // Reorder sheet
            ReorderSheetsComand swapCommand = new ReorderSheetsComand();
            swapCommand.a(this, workbook, from, position);
            // The reorder is applied by handing the command to workbook.a rather than moving
            // sheets directly.
            workbook.a(swapCommand);

            // Redraw sheet tab
            postUpdateLayout();
        } catch(Throwable ignore) {}
    }

    protected final void exportPdf() {
        try {
            // A missing document or document name falls back to the untitled file name string, so
            // a file is always named.
            String fileName = docInfo != null && docInfo._name != null
                    ? docInfo._name : getString(R.string.untitled_file_name);

            // The PDF goes into the app's private files directory as the name plus ".pdf", so a
            // document named Budget becomes Budget.pdf there. pendingUri keeps that target for
            // later use.
            File privateFile = new File(AppContext.get().getFilesDir(), fileName + ".pdf");
            pendingUri = Uri.fromFile(privateFile);
            startPdfExport(pendingUri);
        } catch(Throwable ignore) {}
    }

    // Create PDF document
    private void startPdfExport(Uri uri) {
        // The exporter is started before its progress dialog exists. If building the dialog fails,
        // the inner catch only clears exportProgressDialog and the export keeps running without
        // visible progress.
        try {
            pdfExporter = new PdfExporter(this, uri, new PdfExportListener());
            pdfExporter.start();

            String fileName = FileUtils.getFileName(uri.getPath());

            try {
                ExportProgressDialog dialog = new ExportProgressDialog(activity, fileName);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pdfExporter != null) {
                            // Cancelling the dialog only sets the exporter's cancelled flag and
                            // leaves the pdfExporter reference in place. onClosed is the path that
                            // also clears the reference.
                            pdfExporter.cancelled = true;
                        }
                    }
                });

                dialog.listener = new ExportProgressDialog.Listener() {
                    @Override
                    public final void onClosed() {
                        if (exportProgressDialog != null) {
                            try {
                                exportProgressDialog.dismiss();
                                exportProgressDialog = null;
                            } catch (Throwable ignore) {}
                        }
                        if (pdfExporter != null) {
                            pdfExporter.cancelled = true;
                            pdfExporter = null;
                        }
                    }
                };

                exportProgressDialog = dialog;
                DialogUtils.show(exportProgressDialog);
                // The positive button is hidden, so the dialog offers only cancel or close while
                // the export runs.
                exportProgressDialog.getButtonView(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);

            } catch (Throwable err) {
                exportProgressDialog = null;
            }

        } catch (Throwable err) {
            // If starting the exporter itself throws, any dialog is dismissed and both references
            // are cleared, so later closes and cancels see nothing to stop.
            try {
                if (exportProgressDialog != null) {
                    exportProgressDialog.dismiss();
                    exportProgressDialog = null;
                }

            } catch (Throwable ignore) {}

            pdfExporter = null;
        }
    }

    public static boolean isAmazonDevice() {
        // The result depends on Build.MANUFACTURER matching the given string. Any exception while
        // reading the Build fields yields false.
        try {
            if (Build.MANUFACTURER.equals("Amazon")) {
                if (!Build.MODEL.equals("Kindle Fire") && !Build.MODEL.startsWith("KF")) {
                    return true;
                }
                return true;
            }
            return false;
        } catch (Throwable ex) {
            return false;
        }
    }

    protected final void hideAdBanner() {
        // Changes a view, so it must run on the UI thread, and hideAdBannerOnUi posts it there. If
        // setVisibility throws, adBannerShown keeps its previous value.
        try {
            getAdBannerView().setVisibility(View.GONE);
            adBannerShown = false;
        } catch (Throwable ignore) {}
    }

    @Override
    @TargetApi(19)
    protected final void printDocument() {
        // The Android print framework exists from API 19, which is why the method is annotated
        // that way. The current zoom and tableState are passed along to the printer.
        ExcelPrinter.getInstance().print(this, docInfo, zoomPercent, tableState);
    }

    @Override
    protected final void exportPdfToDefaultFolder() {
        // The app's external files directory is created when missing. If it is null, java.io.File
        // treats the null parent as absent and resolves the name on its own.
        File dir = FileUtils.getAppExternalFilesDir();
        if (dir != null) {
            boolean exists = dir.exists();
            if (!exists) {
                dir.mkdirs();
            }
        }

        String name = docInfo._name;

        if (name == null){
            name = getString(R.string.untitled_file_name);
        }

        // cachedFile keeps the export target, named the document name plus ".pdf", for use after
        // the export.
        cachedFile = new File(dir, name + ".pdf");
        startPdfExport(Uri.fromFile(cachedFile));
    }

    @Override
    protected final boolean isTemplateFileName(String extension) {
        // The argument includes the leading dot and matching ignores case. For example, ".XLTX"
        // returns true and ".xlsx" returns false.
        if (extension.equalsIgnoreCase(".xltx")) {
            return true;
        }

        if (extension.equalsIgnoreCase(".xlt")) {
            return true;
        }

        if (extension.equalsIgnoreCase(".ots")) {
            return true;
        }

        return false;
    }

    protected final void saveThumbnail() {
        try {
            // No thumbnail is made before a workbook is loaded. Any failure while rendering or
            // storing the preview is ignored.
            if (workbook == null) {
                return;
            }

            Bitmap preBmp = createPreviewBitmap();

            ThumbnailCache.put(getThumbnailFile(), preBmp);
        } catch (Throwable ignore) {}
    }

    @Override
    protected final void setupPdfExportActionBar() {
        try {
            // A TableActionMode with the PDF export menu replaces tableState. Zoom 25 and
            // previewMode switch the grid into a reduced page preview until the mode ends.
            tableState = new TableActionMode(this, new PdfExportActionListener(), R.menu.excel_export_to_pdf_action_bar);

            TableView tableControl = getTableView();
            if (tableControl != null) {
                tableControl.setZoom(25);
                tableControl.previewMode = true;
                tableControl.postInvalidate();
            }

        } catch (Throwable ignore) {}
    }

    @Override
    protected final void setupPrintActionBar() {
        try {

            // Same preview setup as for PDF export, but with the print listener and the print
            // menu.
            tableState = new TableActionMode(this, new PrintActionListener(), R.menu.excel_print_action_bar);

            TableView tableControl = getTableView();

            if (tableControl != null) {
                tableControl.setZoom(25);
                tableControl.previewMode = true;
                tableControl.postInvalidate();
            }

        } catch (Throwable ignore) {}
    }

    @Override
    protected final boolean hasCustomToolbar() {
        // True only while a password is set on this viewer.
        return password != null;
    }

    public final boolean isInlineEditorShown() {
        boolean isShown;
        try {
            // A missing chart editor counts as not shown. The visible flag is checked first,
            // isOpen() only when that flag is false, and any exception also yields false.
            if (chartEditor == null) {
                return false;
            }

            if (chartEditor.visible) {
                return true;
            }

            isShown = chartEditor.isOpen();
        } catch (Throwable ignore) {
            return false;
        }

        return isShown;
    }

    @Override
    public final void hideSheet(int sheetIndex) {
        org.apache.poi.hssf.usermodel.be wp = null;
        try {
            if (workbook != null) {
                // Hiding is blocked by the same M().n() check as reordering. When allowed, a
                // HideSheetCommand is handed to workbook.a and the tab layout is refreshed.
                wp = workbook.M();
            }

            if (wp != null && wp.n()) {
                showSheetVisibilityDialog();
                return;
            }

            HideSheetCommand hideCommand = new HideSheetCommand();
            hideCommand.a(this, workbook, sheetIndex);

            workbook.a(hideCommand);
            postUpdateLayout();

        } catch (Throwable ignore) {}
    }

    @Override
    public final void showSheetOptions() {
        org.apache.poi.hssf.usermodel.be wp = null;
        // Unlike hideSheet and reorderSheets, this method has no catch, so exceptions from the
        // check or from showing the dialog reach the caller.
        if (workbook != null) {
            wp = workbook.M();
        }

        if (wp != null && wp.n()) {
            showSheetVisibilityDialog();
            return;
        }

        DialogUtils.show(new SheetOptionsDialog(this));
    }

    /**
     * Switches the cell editor between range picking and normal editing.
     * @param isInlineEdit true while a range is being picked
     */
    public final void setInlineEditMode(boolean isInlineEdit) {
        // Viewer-only builds never switch modes, so the text boxes and popup bar keep their
        // current state.
        if (ExcelBuildConfig.viewerOnly) {
            return;
        }

        // A call with the current mode returns early, so the text is not copied between the boxes
        // again and the popup bar is not rebuilt.
        if (inlineEditMode == isInlineEdit) {
            return;
        }

        try {
            inlineEditMode = isInlineEdit;

            // Set sheet tab mode
            if (sheetTab != null) {
                // The sheet tab receives the same mode flag and is redrawn, so its drawing follows
                // the current editing state.
                final SheetTab sheetTab2 = sheetTab;
                sheetTab2.inlineEditMode = isInlineEdit;
                sheetTab2.postInvalidate();
            }

            // Find elements
            ImageButton fxButton = getFxButton();
            CellEditText textBox = (CellEditText) rootView.findViewById(R.id.cell_text);
            CellEditText textBoxViewer = (CellEditText) rootView.findViewById(R.id.cell_text_viewer);

            // Apply text for inline editor
            if (isInlineEdit) {
                // Text moves from the box being hidden into the box being shown, so the visible
                // editor always shows the same contents during the switch.
                textBoxViewer.setTextForced(textBox.getText());
            } else {
                textBox.setTextForced(textBoxViewer.getText());
            }

            // Entering range picking hides the fx button, disables editing, cancels the text box
            // and hides any validation popup. Setting cellMenu to null means no popup bar appears
            // while cells are clicked to pick a range.
            if (isInlineEdit) {
                fxButton.setVisibility(View.INVISIBLE);

                textBox.setVisibility(View.GONE);
                textBoxViewer.setVisibility(View.VISIBLE);
                setEditingEnabled(false);

                cancelTextBox();
                hideValidationPopup();

                cellMenu = null;
            }
            else {
                fxButton.setVisibility(View.VISIBLE);

                textBox.setVisibility(View.VISIBLE);
                textBoxViewer.setVisibility(View.GONE);
                setEditingEnabled(true);

                // Leaving range picking builds a new PopupBarController, so cell popups work
                // again.
                cellMenu = new PopupBarController(this);
            }

            // Call GC
            System.gc();


        } catch(Throwable ignore) {}
    }

    private void beginRangeSelection(RangePicker.Callback callback, String bufferedText, String fixedRange, boolean dependsOnCurrent) {
        // The new TableViewState replaces any previous one in tableHelper. The toast is centred
        // and long so the prompt to pick a range is hard to miss.
        tableHelper = new TableViewState(this, callback, bufferedText, fixedRange, dependsOnCurrent);

        Toast toast = Toast.makeText(activity, R.string.excel_selection_manager_select_range, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public final void selectRangeForInput(RangePicker.Callback callback, String buffertedText, boolean enableCols, boolean enableRows, boolean dependsOnCurrent) {
        // Inline edit mode and range highlighting are switched on before any check, so even the
        // fallback paths below start picking with the editor already swapped.
        try {

            String caption;
            Selection rangeSelection = null;

            // Set inline edit mode
            setInlineEditMode(true);

            // Apply range border
            setRangeHighlight(true);

            // With no workbook, table view or current sheet there is nothing to preselect, so
            // picking starts with the localized select-range caption.
            if (workbook == null) {
                caption = getString(R.string.excel_selection_manager_select_range);
                beginRangeSelection(callback, caption, buffertedText, dependsOnCurrent);
                return;
            }

            TableView tbl = getTableView();
            if (tbl == null) {
                caption = getString(R.string.excel_selection_manager_select_range);
                beginRangeSelection(callback, caption, buffertedText, dependsOnCurrent);
                return;
            }

            // Setup table control
            tbl.restrictToCurrentSheet = !dependsOnCurrent;
            tbl.allowColumnSelection = enableCols;
            tbl.allowRowSelection = enableRows;

            // Get selected sheet
            int selectedSheet = getActiveSheetIndex();
            org.apache.poi.hssf.usermodel.aq cursheet = workbook.f(selectedSheet);
            if (cursheet == null) {
                caption = getString(R.string.excel_selection_manager_select_range);
                beginRangeSelection(callback, caption, buffertedText, dependsOnCurrent);
                return;
            }

            // Parse selection
            rangeSelection = Selection.Parser.parse(buffertedText, workbook);
            if (rangeSelection == null) {

                if (cursheet.b.c_3) {

                    caption = getString(R.string.excel_selection_manager_select_range);
                    beginRangeSelection(callback, caption, buffertedText, dependsOnCurrent);
                    return;
                }

                // Select initial
                selectSheet(selectedSheet);
                setCurrentSheet(selectedSheet);

                // Start range selection
                String curText = tbl.getSelectionRangeAsText();
                beginRangeSelection(callback, curText, buffertedText, dependsOnCurrent);
                return;
            }
            else {

                // Parsed text moves the view to the parsed sheet and selection. For example, a
                // result with _sheetIndex 1, top 2, left 1, bottom 4 and right 3 selects that
                // block on sheet 1. When c_3 is set, a negative sheet index falls back to the
                // caption instead.
                if (cursheet.b.c_3) {

                    if (rangeSelection._sheetIndex < 0) {
                        caption = getString(R.string.excel_selection_manager_select_range);
                        beginRangeSelection(callback, caption, buffertedText, dependsOnCurrent);
                        return;
                    }


                    // Apply selection
                    selectSheet(rangeSelection._sheetIndex);
                    setCurrentSheet(rangeSelection._sheetIndex);

                    // Set current selection
                    tbl.setSelection(rangeSelection.top, rangeSelection.left, rangeSelection.bottom, rangeSelection.right, rangeSelection.selRow, rangeSelection.selCol);

                    // Redraw
                    tbl.postInvalidate();

                    // Start range selection
                    beginRangeSelection(callback, buffertedText, buffertedText, dependsOnCurrent);
                    return;
                }
                else {

                    // Apply selection
                    selectSheet(rangeSelection._sheetIndex);
                    setCurrentSheet(rangeSelection._sheetIndex);

                    // Set current selection
                    tbl.setSelection(rangeSelection.top, rangeSelection.left, rangeSelection.bottom, rangeSelection.right, rangeSelection.selRow, rangeSelection.selCol);

                    // Redraw
                    tbl.postInvalidate();

                    // Start range selection
                    beginRangeSelection(callback, buffertedText, buffertedText, dependsOnCurrent);
                    return;
                }
            }


        } catch (Throwable err) {
            // Any failure abandons picking completely and resets the table and editor state.
            clearRangeSelection();
        }
    }

    public final void clearRangeSelection() {
        // Drops the picking state without reporting to the callback, unlike finishRangeSelection,
        // which marks the callback accepted or not.
        tableHelper = null;

        TableView tbl = getTableView();
        // The table view is used without a null check. Its flags go back to the defaults: any
        // sheet, and columns and rows allowed.
        tbl.restrictToCurrentSheet = false;
        tbl.allowColumnSelection = true;
        tbl.allowRowSelection = true;

        // Disable inline edit
        setInlineEditMode(false);

        // Hide range border
        setRangeHighlight(false);
    }


    private void finishRangeSelection(boolean handled) {
        if (tableHelper != null) {
            // Release handler
            TableViewState state = tableHelper;
            try {
                // The callback is told whether the range was handled and is then detached, so it
                // cannot be reported twice.
                if (state.pendingCallback != null) {
                    state.pendingCallback.accepted = handled;
                    state.pendingCallback = null;
                }
                if (state.hintPopup != null) {
                    state.hintPopup.dismiss();
                    state.hintPopup = null;
                }
            } catch (Throwable ignore) {}
            tableHelper = null;
        }

        // Hide inline editor
        if (inlineEditMode) {
            setInlineEditMode(false);
        }
    }

    // Set range highlight mode
    private void setRangeHighlight(boolean isEnabled) {
        TableView tbl;

        tbl = getTableView();
        if (tbl == null) {
            return;
        }

        // Repeated calls with the same value skip the redraw.
        if (tbl.highlightRange == isEnabled) {
            return;
        }

        tbl.highlightRange = isEnabled;
        tbl.postInvalidate();
    }

    private void releaseActionBar() {

        // tableState is released only after its action mode reports finished. A mode that is still
        // active keeps its reference.
        if (tableState == null) {
            return;
        }

        if (!tableState.finished) {
            return;
        }

        tableState = null;
    }

    @Override
    public final void runOnUi(Runnable toRun) {
        // When the fragment has no activity, the runnable is dropped without running, so posted
        // refreshes are lost after detaching.
        if (activity != null) {
            activity.runOnUiThread(toRun);
        }
    }

    final void scheduleUpdate(final int index) {
        Handler handler = AppContext.handler;
        // Any update still queued is removed first, so a quick series of calls refreshes only the
        // last index. Calls with 2 and then 3 before the handler runs produce only
        // refreshSheet(3).
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }

        pendingRunnable = () -> refreshSheet(index);
        handler.post(pendingRunnable);
    }


    final void refreshLayout(boolean showSheetTab) {
        // The toolbar is always unhidden, whatever the value of showSheetTab.
        setToolbarHidden(false);
        setSheetTabsVisible(showSheetTab);
    }

    @Override
    public final ViewGroup getAdContainer() {
        try {
            // No container is returned when no banner provider is configured or when the found
            // view is not a ViewGroup. Exceptions also yield null.
            if (AdsConfig.getBannerProvider() == null) {
                return null;
            }

            View adView = secondaryLayout.findViewById(R.id.excel_ad_container);

            if (adView instanceof ViewGroup) {
                return (ViewGroup)adView;
            }
            return null;
        } catch (Throwable ignore) {
            return null;
        }
    }

    public final View findViewByIdRes(int id) {
        // Searches only inside rootView, so views outside this fragment's layout are not found.
        return rootView.findViewById(id);
    }

    @Override
    public final void showAdBanner() {
        try {
            // The visibility change is posted to the UI thread, and the shown flag is set only
            // after setVisibility succeeds.
            runOnUi(new Runnable() {
                @Override
                public final void run() {
                    ExcelViewer viewer = ExcelViewer.this;
                    try {
                        viewer.getAdBannerView().setVisibility(View.VISIBLE);
                        viewer.adBannerShown = true;
                    } catch (Throwable ignore) {}
                }
            });
        } catch (Throwable ignore) {}
    }

    @Override
    public final void hideAdBannerOnUi() {
        try {
            runOnUi(new Runnable() {
                @Override
                public final void run() {
                    hideAdBanner();
                }
            });
        } catch (Throwable ignore) {}
    }

    public final SpinnerProUIOnlyNotify getFontNameSpinner() {
        // The lookup is cached on first use, so the toolbar must already contain the item. After
        // that the same view is reused even if the toolbar is rebuilt.
        if (fontNameSpinner == null) {
            fontNameSpinner = (SpinnerProUIOnlyNotify) getToolbar().findItemView(R.id.excel_font_name);
        }
        return fontNameSpinner;
    }

    private ToolbarSpinner getFontSizeSpinner() {
        // Cached in the same way as the font name spinner.
        if (fontSizeSpinner == null) {
            fontSizeSpinner = (ToolbarSpinner) getToolbar().findItemView(R.id.excel_font_size);
        }
        return fontSizeSpinner;
    }

    public final BordersButton getBordersButton() {
        // Cached in the same way. BordersColorListener copes with a null result here.
        if(bordersButton == null){
            bordersButton = (BordersButton) getToolbar().findItemView(R.id.excel_border);
        }

        return bordersButton;
    }

    final void populateFontList() {
        try {
            // The array is sized for the worst case: built-in names from index 1 onward, every
            // workbook font and every system font. count tracks the filled prefix. Say there are 4
            // built-in entries, so 3 are used. Add 2 workbook fonts, one of which repeats a
            // built-in, and 1 new system font. The array holds 3 + 2 + 1 = 6 slots, and count ends
            // at 5.
            short xf_c = workbook.o();
            int maxFontsCount = (FontLists.fontNames.length - 1) + xf_c;
            ArrayList<String> sysFonts = FontsManager.getAvailableFontNames();
            String[] fonts2 = new String[maxFontsCount + sysFonts.size()];
            short i = 1;
            // Index 0 of FontLists.fontNames is skipped, so built-in names go into the array from
            // slot 0.
            while (i < FontLists.fontNames.length) {
                fonts2[i - 1] = FontLists.fontNames[i];
                i = (short) (i + 1);
            }

            short count = (short) (FontLists.fontNames.length - 1);

            for (int i2 = 0; i2 < xf_c; i2++) {

                String fontName = workbook.a((short) i2).a.field_11_font_name;
                boolean add = true;

                if (fontName != null) {
                    // The duplicate test scans only the first count slots, which are always
                    // filled, so compareToIgnoreCase never meets an empty slot. Matching ignores
                    // case.
                    for (short j = 0; j < count; j = (short) (j + 1)) {
                        if (fonts2[j].compareToIgnoreCase(fontName) == 0) {
                            add = false;
                            break;
                        }
                    }
                } else {
                    // Workbook fonts without a name are skipped rather than added as null entries.
                    add = false;
                }

                if (add) {
                    count = (short) (count + 1);
                    fonts2[count - 1] = fontName;
                }
            }

            int size = sysFonts.size();
            for ( int i2 = 0; i2 < size; i2++) {

                String fontName = sysFonts.get(i2);

                boolean add = true;

                if (fontName != null) {
                    for (short j = 0; j < count; j = (short) (j + 1)) {
                        if (fonts2[j].compareToIgnoreCase(fontName) == 0) {
                            add = false;
                            break;
                        }
                    }
                } else {
                    add = false;
                }

                // System fonts go through the same case-insensitive check, so a name already
                // present as built-in or from the workbook is listed once.
                if (add) {
                    count = (short) (count + 1);
                    fonts2[count - 1] = fontName;
                }
            }

            final SpinnerProUIOnlyNotify spinner = getFontNameSpinner();

            // Only the filled prefix is copied out, so the spinner list has no null slots before
            // sorting.
            fontNames = new String[count];
            for (int i3 = 0; i3 < count; i3++) {
                fontNames[i3] = fonts2[i3];
            }

            Arrays.sort(fontNames, new FontNameComparator());

            SpinnerAdapter srca = spinner.getAdapter();
            // The adapter's items are set to null, so it does not keep showing the old list.
            if (srca instanceof FontListAdapters.FontNameAdapter) {
                ((FontListAdapters.FontNameAdapter) srca).items = null;
            }

            // Font logic loads asynchronously the first time and is cached in fontsLogic. Later
            // calls set up the spinner right away with the cached value.
            if (fontsLogic == null) {

                FontsBizLogic.load(getActivity(), new FontsBizLogic.Callback() {
                    @Override
                    public final void onLoaded(FontsBizLogic.FontsInfo actions) {
                        ExcelViewer.this.fontsLogic = actions;
                        ExcelViewer.this.setupFontNameSpinner(spinner, ExcelViewer.this.fontsLogic);
                    }
                });
            } else {
                setupFontNameSpinner(spinner, fontsLogic);
            }

            ToolbarSpinner spinner2 = getFontSizeSpinner();
            // The size spinner gets a fresh adapter and listener on every call, and selects entry
            // 4 through setSelectionByCode. pendingRequest is reset to -1 afterwards.
            spinner2.setAdapter(new FontSizeAdapter(activity, R.layout.excel_fontsize_bar_item, R.id.spinnerTarget, FontLists.fontSizes));
            spinner2.setOnItemSelectedListener(new FontSizeSelectedListener());
            spinner2.setSelectionByCode(4);
            pendingRequest = -1;

        } catch (Throwable ignore) {}
    }
}
