/*
 * Hosts the spreadsheet viewer and editor as a toolbar fragment and receives callbacks from the
 * table view, dialogs, file loaders and savers. Its inner classes are small callbacks and
 * runnables that act on the enclosing fragment's shared state: the loader in editor, tableState,
 * cellReference, the context menu controller and the progress dialog kept in cachedPassword.
 * Opening flows through the XLSX and ODS password callbacks, which build a WorkbookLoader, store
 * it in editor and start it. Edits flow from the inline cell text through CellTextWatcher into the
 * formula bar. Background work runs through ProgressTask under the workbook's monitor and then
 * posts a table refresh to the UI thread. Most callbacks catch every Throwable, so a failing UI
 * step ends quietly instead of reaching the caller or a Timer thread.
 */
package com.dalnevia.office.excel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenlerel.customUi.BordersButton;
import com.dalnevia.office.excel.formattedText.TextBoxEditText;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableSheet;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.TableViewState;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.CellSelector;
import com.dalnevia.office.excel.ui.ExcelEnterPasswordDialog;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.SheetTab;
import com.dalnevia.office.excel.ui.SheetTabListener;
import com.dalnevia.office.fonts.RetryScheduler;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.FileOpenFragment;
import com.dalnevia.office.ui.ToolbarFragment;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.TimerTask;

public class ExcelViewer extends ToolbarFragment implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnFocusChangeListener, Animation.AnimationListener, com.fenlerel.customUi.ColorPickerPopup.ColorListener, ExcelSettings.Listener, WorkbookLoader.LoadListener, com.dalnevia.office.excel.dialogs.DialogHelper.Callback, ExcelCommands.Callback, TableView.EditListener, TableView.MessageListener, TableView.ViewCallbacks, InlineCellText.HeightChangeListener, InlineCellText.SelectionChangeListener, com.dalnevia.office.excel.ui.InsertFunctionDialog.Listener, com.dalnevia.office.excel.ui.FormatCellsDialog.Listener, com.dalnevia.office.excel.ui.SortDialog.Listener, com.dalnevia.office.excel.ui.BorderCommitter, com.dalnevia.office.excel.ui.PopupBarController.PopupCallback, com.dalnevia.office.excel.ui.ZoomDialog.Listener, SheetTabListener.Callback, CellEditText.ChangeListener, CellEditText.ActionListener, com.dalnevia.office.excel.ui.InsertChartDialog.ChartListener, com.dalnevia.office.excel.ui.InsertChartDialog.DataListener, com.dalnevia.office.excel.ui.GoToDialog.Listener, com.dalnevia.office.ui.ViewerListener, com.dalnevia.office.ui.EditorListener, com.dalnevia.office.ui.FileSaveListener, com.dalnevia.office.ui.FileOpenListener, com.dalnevia.office.ui.FileSaver.Listener, com.dalnevia.office.ui.FileSaver.ProgressListener, com.dalnevia.office.ui.controls.actionbar.ActionBarController.Listener, org.apache.poi.hssf.usermodel.ag.c {
    // Loader for the workbook being opened; XlsxOpenTask.onVerifySuccess and
    // OdsOpenCallback.onPasswordEntered each replace it with a new loader before starting it.
    WorkbookLoader editor;
    private com.dalnevia.office.odf.crypto.OdfEncryption odfEncryption;
    private RetryScheduler fontRetryScheduler = null;
    String pendingText = null;
    boolean initialized = false;
    public boolean modified = false;
    Object lock = new Object();
    private boolean busy = false;
    private int pendingCount = 0;
    // SelectionChangeHandler and ModeChangeListener stop right after clearing the table view's
    // actionPending flag when this is null.
    public TableViewState tableState = null;
    // CellSelectionUpdater moves this to the table selection's top-left cell; while it is null
    // that runnable does nothing.
    CellSelector cellReference = null;
    public com.dalnevia.office.excel.formattedText.TextFormatter textFormatter = null;
    public com.dalnevia.office.excel.tableView.TableController tableController = null;
    public Runnable pendingRunnable = null;

    // Periodic refresh of the status and then the toolbar. Catching Throwable keeps the owning
    // java.util.Timer alive, because an exception escaping a TimerTask ends the Timer's thread and
    // every later task on it.
    protected final class RefreshTask extends TimerTask {
        @Override
        public final void run() {
            try {
                ExcelViewer.this.updateStatus();
                ExcelViewer.this.refreshToolbar();
            } catch (Throwable ignored) {
            }
        }
    }

    // Holds the sheet model and range captured when the confirmation dialog was built, so a later
    // click works on those values rather than on whatever is selected then.
    private final class ConfirmClickListener implements DialogInterface.OnClickListener {
        private org.apache.poi.hssf.usermodel.h.g sheetModel;
        private org.apache.poi.hssf.b.b range;

        public ConfirmClickListener(org.apache.poi.hssf.usermodel.h.g sheetModel, org.apache.poi.hssf.b.b range) {
            this.sheetModel = sheetModel;
            this.range = range;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            // The values are DialogInterface button ids: -3 (neutral) expands the selection to
            // merged cells, -1 (positive) opens the data validation dialog, and any other button,
            // such as -2 (negative), does nothing.
            if (which != -3) {
                if (which == -1) {
                    // The validation dialog gets the active sheet together with the captured range
                    // and sheet model.
                    com.dalnevia.office.excel.ui.DataValidationDialog dataValidationDialog = new com.dalnevia.office.excel.ui.DataValidationDialog(ExcelViewer.this, ExcelViewer.this.getActiveSheet(), this.range, this.sheetModel, new ValidationListener((byte) 0));
                    com.dalnevia.office.util.DialogUtils.show(dataValidationDialog);
                    return;
                }
                return;
            }
            ExcelViewer.this.expandSelectionToMerged();
        }
    }

    // Applies a colour picked in the borders popup. The colour is set on the button before
    // applyBordersToSelection runs, and postInvalidate schedules the button's redraw without
    // needing the UI thread.
    protected final class BordersColorListener implements com.fenlerel.customUi.ColorPickerPopup.ColorListener {
        @Override
        public final void onBordersColorChanged(int color) {
            try {
                BordersButton bordersButton = ExcelViewer.this.getBordersButton();
                // With no borders button, nothing is applied to the selection either.
                if (bordersButton == null) {
                    return;
                }
                bordersButton.setBordersColor(color);
                ExcelViewer.this.applyBordersToSelection();
                bordersButton.postInvalidate();
            } catch (Throwable ignored) {
            }
        }

        /**
         * Clearing the colour leaves the button and the selection's borders as they are.
         */
        @Override
        public final void onColorCleared() {
        }
    }

    // Forwards the picked index unchanged to showChartAtIndex.
    final class IndexChangeListener implements com.dalnevia.office.excel.ui.ItemPicker.Listener {
        @Override
        public final void onItemPicked(int index) {
            ExcelViewer.this.showChartAtIndex(index);
        }
    }

    // Captures the row index when posted, so scheduleUpdate later receives that value even if the
    // selection has moved since.
    final class PostPositionRunnable implements Runnable {
        private int rowIndex;

        public PostPositionRunnable(int rowIndex) {
            this.rowIndex = rowIndex;
        }

        @Override
        public final void run() {
            ExcelViewer.this.scheduleUpdate(this.rowIndex);
        }
    }

    // Handles the table state's toggle result. actionPending is always cleared first so the table
    // view stops waiting; acceptance then releases the action bar and redraws, and rejection
    // closes the action mode.
    private final class SelectionChangeHandler implements TableViewState.ToggleListener {
        private SelectionChangeHandler() {
        }

        /**
         * The byte argument is ignored; this constructor only gives the enclosing class a way to
         * reach the private one.
         */
        SelectionChangeHandler(byte unused) {
            this();
        }

        @Override
        public final void onToggle(boolean accepted) {
            try {
                TableView tableView = ExcelViewer.this.getTableView();
                if (tableView != null) {
                    tableView.actionPending = false;
                }
                if (ExcelViewer.this.tableState == null) {
                    return;
                }
                if (accepted) {
                    ExcelViewer.this.releaseActionBar();
                    if (tableView != null) {
                        tableView.postInvalidate();
                        return;
                    }
                    return;
                }
                // ExcelViewer.super calls the ToolbarFragment implementation, bypassing any
                // override of closeActionMode in this class.
                ExcelViewer.super.closeActionMode();
            } catch (Throwable ignored) {
            }
        }
    }

    // Follows the same steps as SelectionChangeHandler, except that a rejected toggle starts a PDF
    // export instead of closing the action mode.
    private final class ModeChangeListener implements TableViewState.ToggleListener {
        private ModeChangeListener() {
        }

        ModeChangeListener(byte unused) {
            this();
        }

        @Override
        public final void onToggle(boolean accepted) {
            try {
                TableView tableView = ExcelViewer.this.getTableView();
                if (tableView != null) {
                    tableView.actionPending = false;
                }
                if (ExcelViewer.this.tableState == null) {
                    return;
                }
                if (accepted) {
                    ExcelViewer.this.releaseActionBar();
                    if (tableView != null) {
                        tableView.postInvalidate();
                        return;
                    }
                    return;
                }
                ExcelViewer.this.exportPdf();
            } catch (Throwable ignored) {
            }
        }
    }

    // Drives the progress dialog held in cachedPassword during PDF export. Each callback does
    // nothing while that field is null.
    protected final class PdfExportProgressListener implements com.dalnevia.office.excel.pdfExport.PdfExporter.Listener {
        @Override
        public final void onProgress(int progress) {
            try {
                if (ExcelViewer.this.cachedPassword == null) {
                    return;
                }
                ExcelViewer.this.cachedPassword.setProgress(progress);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public final void onFinished(boolean failure, String filePath) {
            try {
                if (ExcelViewer.this.cachedPassword == null) {
                    return;
                }
                // The bar is forced to 100 whatever the exporter last reported, before the result
                // is examined.
                ExcelViewer.this.cachedPassword.setProgress(100);
                if (failure) {
                    ExcelViewer.this.showStatusRes(R.string.exporttopdf_toast_failed);
                } else if (ExcelViewer.this.cachedFile != null) {
                    com.dalnevia.office.FileSharing.share(ExcelViewer.this.activity, ExcelViewer.this.cachedFile, ExcelViewer.this.cachedFile.getName(), com.dalnevia.office.util.EmailUtils.getMimeType("pdf"), true);
                    ExcelViewer.this.closeAfterPdfShare();
                } else {
                    String string = ExcelViewer.this.getString(R.string.exporttopdf_toast_done);
                    ExcelViewer.this.showStatus(string);
                    // A resumed fragment finishes right away; otherwise the dialog is turned into
                    // a completion notice.
                    if (ExcelViewer.this.resumed) {
                        ExcelViewer.this.finishAfterExport();
                    } else {
                        // 8 is View.GONE and 0 is View.VISIBLE: the cancel button is hidden and
                        // the OK button shown, and the dialog becomes cancelable.
                        ExcelViewer.this.cachedPassword.getButton(-2).setVisibility(8);
                        ExcelViewer.this.cachedPassword.getButton(-1).setVisibility(0);
                        ExcelViewer.this.cachedPassword.setCancelable(true);
                        ExcelViewer.this.cachedPassword.setMessage(String.format(ExcelViewer.this.getString(R.string.msg_pdfexport_done), ExcelViewer.this.getFileTypesResId()));
                    }
                }
                ExcelViewer.this.cachedPassword.dismiss();
            } catch (Throwable ignored) {
            }
        }

        @Override
        public final Activity getActivity() {
            return ExcelViewer.this.activity;
        }

        /**
         * Always true, so the exporter may offer cancellation.
         */
        @Override
        public final boolean canCancel() {
            return true;
        }
    }

    // Animates the recalculate button on a timer. frame is incremented before use and wraps at 8,
    // so the first run shows fx_progress2 and the eighth shows fx_progress1. Runs then cycle
    // through frames 1 to 7 and 0.
    private final class ProgressAnimationTask extends TimerTask {
        int frame = 0;

        public ProgressAnimationTask() {
        }

        @Override
        public final void run() {
            try {
                this.frame++;
                if (this.frame >= 8) {
                    this.frame = 0;
                }
                ImageButton recalculateButton = ExcelViewer.this.getRecalculateButton();
                switch (this.frame) {
                    case 0:
                        recalculateButton.setBackgroundResource(R.drawable.fx_progress1);
                        break;
                    case 1:
                        recalculateButton.setBackgroundResource(R.drawable.fx_progress2);
                        break;
                    case 2:
                        recalculateButton.setBackgroundResource(R.drawable.fx_progress3);
                        break;
                    case 3:
                        recalculateButton.setBackgroundResource(R.drawable.fx_progress4);
                        break;
                    case 4:
                        recalculateButton.setBackgroundResource(R.drawable.fx_progress5);
                        break;
                    case 5:
                        recalculateButton.setBackgroundResource(R.drawable.fx_progress6);
                        break;
                    case 6:
                        recalculateButton.setBackgroundResource(R.drawable.fx_progress7);
                        break;
                    case 7:
                        recalculateButton.setBackgroundResource(R.drawable.fx_progress8);
                        break;
                }
                // Any exception here, for example from a null button, is swallowed so the Timer
                // keeps running.
                recalculateButton.invalidate();
            } catch (Throwable ignored) {
            }
        }
    }

    // Moves the cell reference box to the table's current selection. A null reference, table view
    // or selection at any step makes the run a no-op.
    public final class CellSelectionUpdater implements Runnable {

        private CellSelectionUpdater() {
        }

        CellSelectionUpdater(byte unused) {
            this();
        }

        @Override
        public final void run() {
            try {
                if (ExcelViewer.this.cellReference == null) {
                    return;
                }
                TableView tableView = ExcelViewer.this.getTableView();
                if (tableView == null) {
                    return;
                }
                Selection selection = tableView.getSelection();
                if (selection == null) {
                    return;
                }
                // Only the top-left corner is passed, so a multi-cell range shows as its first
                // cell.
                ExcelViewer.this.cellReference.select(selection.top, selection.left);
            } catch (Throwable ignored) {
            }
        }
    }

    // Runs an ExcelTask while holding the workbook's monitor, so other code synchronized on the
    // workbook waits until the task and its cleanup finish.
    protected final class ProgressTask implements Runnable {
        private ProgressDialog progressDialog;
        private ExcelTask task;

        protected ProgressTask(ProgressDialog progressDialog, ExcelTask excelTask) {
            this.progressDialog = progressDialog;
            this.task = excelTask;
        }

        @Override
        public final void run() {
            synchronized (ExcelViewer.this.workbook) {
                if (this.task != null) {
                    Throwable error = null;
                    try {
                        try {
                            this.task.perform();
                            // A table refresh is posted on both success and failure, so the view
                            // reflects whatever the task changed before failing.
                            ExcelViewer.this.runOnUi(new TableRefreshRunnable());
                        } catch (Throwable th) {
                            error = th;
                            ExcelViewer.this.runOnUi(new TableRefreshRunnable());
                        }
                    } finally {
                        // Dismissing in finally closes the progress dialog even if posting the
                        // refresh throws.
                        this.progressDialog.dismiss();
                    }
                    // The error is reported only after the dialog is gone, and still while the
                    // workbook lock is held.
                    if (error != null) {
                        ExcelViewer.this.handleError(error);
                    }
                }
            }
        }
    }

    // A unit of work for ProgressTask; an IOException it throws is caught there as a Throwable and
    // passed to handleError.
    public interface ExcelTask {
        void perform() throws IOException;
    }

    // Cancels the secondary timer and then ensures the input is visible, swallowing any failure.
    protected final class ReloadRunnable implements Runnable {
        public ReloadRunnable() {
        }

        @Override
        public final void run() {
            try {
                ExcelViewer.this.cancelSecondaryTimer();
                ExcelViewer.this.ensureInputVisible();
            } catch (Throwable ignored) {
            }
        }
    }

    // Shows or hides the sheet tab and its container, and then relayouts the table. Visibility is
    // changed only when it differs, using 0 (VISIBLE) and 8 (GONE).
    protected final class ToolbarVisibilityRunnable implements Runnable {
        boolean visible = true;

        public ToolbarVisibilityRunnable(boolean visible) {
            this.visible = visible;
        }

        @Override
        public final void run() {
            try {
                ExcelViewer.this.cancelDelayedTask();
                if (this.visible) {
                    // Each branch has its own try, so a failure while showing or hiding still
                    // reaches the relayout below.
                    try {
                        SheetTab sheetTab = ExcelViewer.this.getSheetTab();
                        if (sheetTab != null && sheetTab.getVisibility() != 0) {
                            sheetTab.setVisibility(0);
                        }
                        ViewGroup sheetTabContainer = ExcelViewer.this.getSheetTabContainer();
                        if (sheetTabContainer != null && sheetTabContainer.getVisibility() != 0) {
                            sheetTabContainer.setVisibility(0);
                        }
                        ExcelViewer.this.onToolbarShown();
                    } catch (Throwable ignored) {
                    }
                } else {
                    try {
                        SheetTab sheetTab = ExcelViewer.this.getSheetTab();
                        if (sheetTab != null && sheetTab.getVisibility() != 8) {
                            sheetTab.setVisibility(8);
                        }
                        ViewGroup sheetTabContainer = ExcelViewer.this.getSheetTabContainer();
                        if (sheetTabContainer != null && sheetTabContainer.getVisibility() != 8) {
                            sheetTabContainer.setVisibility(8);
                        }
                        ExcelViewer.this.onToolbarHidden();
                    } catch (Throwable ignored) {
                    }
                }
                // A GONE view takes no space, so the table must be laid out again to claim or give
                // up the tab bar's area before it is redrawn.
                ExcelViewer.this.getTableView().requestLayout();
                ExcelViewer.this.getTableView().invalidate();
            } catch (Throwable ignored) {
            }
        }
    }

    // Captures a sheet index so selectSheet runs later with the value given at construction.
    protected final class IndexRunnable implements Runnable {
        int sheetIndex = 0;

        public IndexRunnable(int sheetIndex) {
            this.sheetIndex = sheetIndex;
        }

        @Override
        public final void run() {
            ExcelViewer.this.selectSheet(this.sheetIndex);
        }
    }

    // Only redraws the table; TableRefreshRunnable below calls refreshAll instead.
    protected final class InvalidateRunnable implements Runnable {
        @Override
        public final void run() {
            ExcelViewer.this.getTableView().invalidate();
        }
    }

    protected final class TableRefreshRunnable implements Runnable {
        @Override
        public final void run() {
            ExcelViewer.this.getTableView().refreshAll();
        }
    }

    // Position 1 calls paste(true) and every other position calls paste(false).
    private final class SheetItemClickListener implements AdapterView.OnItemClickListener {
        private SheetItemClickListener() {
        }

        SheetItemClickListener(byte unused) {
            this();
        }

        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            ExcelViewer.this.paste(position == 1);
        }
    }

    // Pushes text into the formula bar and settles its selection. Afterwards it refreshes the
    // context menu if that menu is anchored to what is now selected.
    protected final class InlineTextRunnable implements Runnable {
        /**
         * Keeps the text as given, possibly null, for pendingTitle, while text is normalised to an
         * empty string.
         */
        String originalText = null;
        String text = "";
        boolean selectAllText = false;

        public InlineTextRunnable(String text, boolean selectAllText) {
            this.text = text;
            this.originalText = text;
            if (this.text == null) {
                this.text = "";
            }
            this.selectAllText = selectAllText;
        }

        @Override
        public final void run() {
            com.dalnevia.office.excel.menu.ContextMenuController controller;
            try {
                InlineCellText inlineCellText = ExcelViewer.this.getInlineCellText();
                CellEditText cellText = ExcelViewer.this.getCellText();
                // The old selection is read before setTextForced replaces the text, because the
                // non-inline branch restores these positions.
                int selectionStart = cellText.getSelectionStart();
                int selectionEnd = cellText.getSelectionEnd();
                cellText.setTextForced(this.text);
                ExcelViewer.this.pendingTitle = this.originalText;
                ExcelViewer.this.updateFormulaBar(cellText.getText());
                if (ExcelViewer.this.inlineEditEnabled) {
                    if (this.selectAllText) {
                        cellText.selectAll();
                    } else {
                        // text is never null here because the constructor replaced null with "".
                        // Text "abc" gives a cursor at (3,3), after the last character.
                        int length = this.text != null ? this.text.length() : 0;
                        cellText.setSelection(length, length);
                    }
                } else {
                    cellText.setSelection(selectionStart, selectionEnd);
                }
                // Clears the inline editor's change flag after this text was set here.
                inlineCellText.textChanged = false;
                ExcelViewer.this.postUpdateLayout();
                if (ExcelViewer.this.contextMenuController == null) {
                    return;
                }
                // The controller is captured inside the first try so the second stage runs only
                // when one exists.
                controller = ExcelViewer.this.contextMenuController;
            } catch (Throwable ignored) {
                return;
            }
            // Refresh the controller when its anchor is the selected cell or the visible text box
            try {
                if (controller.pendingAction == null) {
                    return;
                }
                // The pending action is consumed before the remaining checks, so it is handled at
                // most once even when a later check returns early.
                controller.pendingAction = null;
                if (controller.target == null) {
                    return;
                }
                ExcelViewer viewer = controller.getViewer();
                if (viewer == null) {
                    return;
                }
                TableView tableView = viewer.getTableView();
                if (tableView == null) {
                    return;
                }
                TableSheet tableSheet = tableView.getTableSheet();
                if (tableSheet == null) {
                    return;
                }
                org.apache.poi.hssf.usermodel.aq sheet = tableSheet.getSheet();
                if (sheet == null) {
                    return;
                }
                Selection selection = tableView.getSelection();
                if (selection == null) {
                    return;
                }
                int top = selection.top;
                int left = selection.left;
                com.dalnevia.office.excel.drawing.ShapeSelection shapeSelection = sheet.r();
                // shapeIndex is -1 when no ShapeSelection is returned; the cell-anchor branch
                // requires that.
                int shapeIndex = shapeSelection != null ? shapeSelection.getIndex() : -1;
                com.dalnevia.office.excel.menu.anchor.Anchor anchor = controller.target.anchor;
                if (anchor instanceof com.dalnevia.office.excel.menu.anchor.CellAnchor) {
                    com.dalnevia.office.excel.menu.anchor.CellAnchor cellAnchor = (com.dalnevia.office.excel.menu.anchor.CellAnchor) anchor;
                    int row = cellAnchor.row;
                    int column = cellAnchor.column;
                    // Anchor (3,2) with selection top 3, left 2 and no shape triggers
                    // update(true); a selection at (4,2) leaves the controller alone.
                    if (shapeIndex < 0 && top == row && left == column) {
                        controller.update(true);
                        return;
                    }
                    return;
                }
                // A shape anchor needs the same shape index and a visible text box editor (0 is
                // View.VISIBLE).
                if (anchor instanceof com.dalnevia.office.excel.menu.anchor.ShapeAnchor) {
                    if (shapeIndex != ((com.dalnevia.office.excel.menu.anchor.ShapeAnchor) anchor).shapeIndex) {
                        return;
                    }
                    TextBoxEditText textBox = viewer.getTextBoxEditText();
                    if (textBox == null || textBox.getVisibility() != 0) {
                        return;
                    }
                    controller.update(true);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    // Receives the outcome of the file name dialog: cancelling abandons the open and finishes the
    // activity, and a chosen name loads the URI under that name.
    protected final class FileOpenCallback implements com.dalnevia.office.NameDialog.Listener {
        private Uri fileUri;

        public FileOpenCallback(Uri uri) {
            this.fileUri = uri;
        }

        @Override
        public final void onCancelled() {
            ExcelViewer.this.activity.cancelOpening();
            ExcelViewer.this.activity.finish();
        }

        @Override
        public final void onFileNameChosen(String name) {
            try {
                ExcelViewer.this.loadFromUri(this.fileUri, name);
            } catch (Throwable th) {
                // Any failure while loading goes to failed instead of escaping the dialog
                // callback.
                ExcelViewer.this.failed(th);
            }
        }
    }

    // Password step for encrypted XLSX files. verifyPassword stores the decryptor's result in
    // cryptoHelper, and onVerifySuccess then uses it to build the loader.
    protected final class XlsxOpenTask extends FileOpenFragment.PasswordTask {
        private String password;
        private com.fenlerel.tempFiles.TempFileFactory tempFile;

        public XlsxOpenTask(RandomAccessFile randomAccessFile, com.dalnevia.office.OOXML.crypt.Decryptor decryptor, com.fenlerel.tempFiles.TempFileFactory tempFileFactory) {
            super(randomAccessFile, decryptor);
            this.tempFile = tempFileFactory;
        }

        @Override
        protected final void verifyPassword(com.dalnevia.office.OOXML.crypt.Decryptor decryptor, String password, com.dalnevia.office.OOXML.crypt.KeyData keyData) throws IOException {
            ExcelViewer.this.cryptoHelper = decryptor.decrypt(password, keyData);
            // The password is kept only after decrypt returns, so a throwing decrypt leaves the
            // field unchanged.
            this.password = password;
        }

        @Override
        protected final void onVerifySuccess() {
            ExcelViewer.this.showLoading();
            ExcelViewer.this.editor = new com.dalnevia.office.excel.xlsx.XLSXOpenTask(ExcelViewer.this.cryptoHelper, ExcelViewer.this, this.tempFile, this.password);
            // The XLSX loader is called directly through run(), while the ODS path below calls
            // start().
            ExcelViewer.this.editor.run();
        }

        @Override
        protected final void onVerifyError(Exception exc) {
            ExcelViewer.this.failed(exc);
        }
    }

    // Password step for ODS files. It passes itself to the password dialog, so the entered text
    // comes back to onPasswordEntered, which builds and starts a new loader.
    public final class OdsOpenCallback implements com.dalnevia.office.excel.ods.OdsOpenTask.PasswordListener {
        private Uri uri;

        public OdsOpenCallback(Uri uri) {
            this.uri = uri;
        }

        @Override
        public final void onPasswordRequired() {
            // The URI's last path segment is shown as the file name in the password dialog.
            ExcelEnterPasswordDialog.show(ExcelViewer.this.activity, this, this.uri.getLastPathSegment());
        }

        @Override
        public final void onPasswordEntered(String password) {
            // Each attempt replaces editor with a fresh OdsOpenTask that carries the entered
            // password and odfEncryption.
            ExcelViewer.this.editor = new com.dalnevia.office.excel.ods.OdsOpenTask(this.uri, ExcelViewer.this, ExcelViewer.this.getTempFiles(), ExcelViewer.this.odfEncryption, password, null);
            ExcelViewer.this.editor.start();
        }

        @Override
        public final void onCancel() {
            ExcelViewer.this.activity.cancelOpening();
            ExcelViewer.this.activity.finish();
        }
    }

    // Loads the default workbook in the background. Both stages re-read activityRef into a local
    // and stop if it is null or finishing, since the activity can close between the two stages.
    private final class FileOpenAsyncTask extends com.fenlerel.tasks.BackgroundTask {
        private FileOpenAsyncTask() {
        }

        FileOpenAsyncTask(byte unused) {
            this();
        }

        @Override
        protected final void doInBackground() {
            FileOpenActivity fileOpenActivity = ExcelViewer.this.activityRef;
            if (fileOpenActivity == null || fileOpenActivity.isFinishing()) {
                return;
            }
            ExcelViewer.this.loadDefaultWorkbook();
        }

        @Override
        protected final void onPostExecute() {
            FileOpenActivity fileOpenActivity = ExcelViewer.this.activityRef;
            if (fileOpenActivity == null || fileOpenActivity.isFinishing()) {
                return;
            }
            ExcelViewer.this.refreshAfterTask();
        }
    }

    // Maps keyboard action keys to cell moves. actionId is masked with 255
    // (EditorInfo.IME_MASK_ACTION) to drop flags, so 0x10000005 becomes 5.
    final class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            int action = actionId & 255;
            // 5 is IME_ACTION_NEXT and calls handleBackKey(false); 7 is IME_ACTION_PREVIOUS and
            // calls handleBackKey(true). Other actions return false so default handling runs.
            if (action != 5) {
                if (action != 7) {
                    return false;
                }
                try {
                    ExcelViewer.this.handleBackKey(true);
                    return true;
                } catch (Throwable ignored) {
                    return false;
                }
            }
            try {
                ExcelViewer.this.handleBackKey(false);
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    // Only afterTextChanged does work: it tells the context menu controller the edited text
    // changed.
    final class InlineTextWatcher implements TextWatcher {
        @Override
        public final void afterTextChanged(Editable editable) {
            if (ExcelViewer.this.contextMenuController != null) {
                ExcelViewer.this.contextMenuController.onEditTextChanged();
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }
    }

    // Mirrors the inline cell editor's text into the formula bar. It is skipped in view-only mode
    // and while the inline editor's suppressChanges is set.
    final class CellTextWatcher implements TextWatcher {
        @Override
        public final void afterTextChanged(Editable editable) {
            InlineCellText inlineCellText;
            if (ExcelViewer.this.viewOnly) {
                return;
            }
            try {
                inlineCellText = ExcelViewer.this.getInlineCellText();
                try {
                    if (inlineCellText.suppressChanges) {
                        return;
                    }
                } catch (Throwable ignored) {
                }
            } catch (Throwable ignored) {
                // If getting the inline editor fails, the context menu is still notified, but the
                // mirroring below throws on the null reference and is swallowed.
                inlineCellText = null;
            }
            if (ExcelViewer.this.contextMenuController != null) {
                ExcelViewer.this.contextMenuController.onEditTextChanged();
            }
            // Holds the fragment's monitor, so code synchronized on the same instance cannot run
            // during the formula bar update.
            synchronized (ExcelViewer.this) {
                try {
                    // The OK button and edit mode are turned on only when the change comes from a
                    // focused inline editor.
                    if (inlineCellText.hasFocus()) {
                        ExcelViewer.this.getOkButton().setVisibility(0);
                        ExcelViewer.this.getCellText().setEditMode(true);
                    }
                    String cellValue = inlineCellText.getText().toString();
                    // dirty is true only while the formula bar's text is being replaced and is
                    // reset straight after.
                    ExcelViewer.this.dirty = true;
                    // The length is taken before any percent sign is added, so "12" becomes "12%"
                    // in the formula bar with the cursor at 2, just before the '%'.
                    int length = cellValue != null ? cellValue.length() : 0;
                    boolean percent = inlineCellText.needsPercentSign(ExcelViewer.this.getTableView());
                    if (percent) {
                        cellValue = cellValue + "%";
                    }
                    CellEditText cellText = ExcelViewer.this.getCellText();
                    cellText.setTextForced(cellValue);
                    cellText.setSelection(length, length);
                    ExcelViewer.this.dirty = false;
                    if (percent) {
                        // The inline editor's cursor is moved to match, before the appended
                        // percent sign.
                        inlineCellText.moveCursorBeforePercent();
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }
    }
}
