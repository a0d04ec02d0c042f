/*
 * Hosts the spreadsheet editing screen and turns callbacks from dialogs, the toolbar, sheet tabs,
 * the IME and the cell editors into operations on the shared workbook and on the TableView
 * returned by getTableView(). Most actions follow one sequence: resolve the active sheet, ask an
 * object taken from that sheet whether to divert to showSheetOptions or showSheetVisibilityDialog,
 * otherwise build a dialog or command, apply it, and post a layout update. Work done off the UI
 * thread, in ProgressTask and RefreshTask, hands table invalidation back through runOnUi. Failures
 * are mostly reported through ErrorReporter with the activity; a few handlers drop them silently.
 */
package com.dalnevia.office.excel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.customUi.BordersButton;
import com.fenlerel.customUi.ColorPicker;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.android.ui.menu.MenuUtils;
import com.dalnevia.office.FileNameDialog;
import com.dalnevia.office.clipboard.ClipboardProvider;
import com.dalnevia.office.clipboard.ClipboardTarget;
import com.dalnevia.office.excel.clipboard.ClipboardBridge;
import com.dalnevia.office.excel.clipboard.ExcelClipboard;
import com.dalnevia.office.excel.commands.InsertSheetCommand;
import com.dalnevia.office.excel.commands.RenameSheetCommand;
import com.dalnevia.office.excel.formattedText.FormattedText;
import com.dalnevia.office.excel.formattedText.FormattedTextBuilder;
import com.dalnevia.office.excel.formattedText.TextBoxEditManager;
import com.dalnevia.office.excel.formattedText.TextBoxFormatter;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.progress.ProgressTracker;
import com.dalnevia.office.excel.shapes.BaseShape;
import com.dalnevia.office.excel.shapes.DrawingShape;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableSheet;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.TableViewState;
import com.dalnevia.office.excel.ui.AlignmentDialog;
import com.dalnevia.office.excel.ui.BordersPanel;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.CellPopup;
import com.dalnevia.office.excel.ui.CellSelector;
import com.dalnevia.office.excel.ui.ChartData;
import com.dalnevia.office.excel.ui.ChartEditDialog;
import com.dalnevia.office.excel.ui.DataValidationDialog;
import com.dalnevia.office.excel.ui.FilterBar;
import com.dalnevia.office.excel.ui.FontFormatDialog2;
import com.dalnevia.office.excel.ui.FormatBorderDialog;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.NumberFormatDialog;
import com.dalnevia.office.excel.ui.SearchBar;
import com.dalnevia.office.excel.ui.SheetEditorHost;
import com.dalnevia.office.excel.ui.SheetNameDialog;
import com.dalnevia.office.excel.ui.SheetTabs;
import com.dalnevia.office.excel.ui.ZoomControl;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.fonts.RetryScheduler;
import com.dalnevia.office.ui.ActionBarController;
import com.dalnevia.office.ui.KeyboardListener;
import com.dalnevia.office.ui.MenuHost;
import com.dalnevia.office.ui.SystemUiListener;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.ui.ToolbarHost;
import com.dalnevia.office.ui.dialogs.pickers.PickerDialog;
import com.dalnevia.office.util.DialogUtils;
import com.shared.runtime.errors.reporting.crash.util.CrashReporter;
import java.util.Comparator;
import java.util.TimerTask;
import org.apache.poi.hssf.record.BoundSheetRecord;

public class ExcelViewer extends ToolbarFragment
    implements
    DialogInterface.OnDismissListener,
    View.OnClickListener,
    View.OnFocusChangeListener,
    Animation.AnimationListener,
    ColorPicker.BorderColorListener,
    ExcelSettings.ChangeListener, WorkbookLoader.LoadListener,
    ProgressTracker.ProgressHandle,
    ViewerActions.Handler,
    TableView.EditListener, TableView.MessageListener, TableView.ViewCallbacks,
    InlineCellText.HeightChangeListener, InlineCellText.SelectionChangeListener,
    BordersPanel.BorderCommitter,
    SheetTabs.SheetTabListener,
    SheetNameDialog.NameListener,
    SheetEditorHost,
    CellPopup.PopupCallback,
    SearchBar.SearchListener,
    FilterBar.FilterListener,
    CellEditText.TextChangeListener, CellEditText.CommitListener,
    ChartEditDialog.ChartEditCallback, ChartEditDialog.ChartApplyCallback,
    ZoomControl.ZoomListener,
    ToolbarHost, MenuHost, KeyboardListener, SystemUiListener,
    ActionBarController.ItemListener, ActionBarController.StateListener,
    PickerDialog.PickerListener,
    org.apache.poi.hssf.usermodel.ag.c {

    WorkbookLoader editor;
    private RetryScheduler fontManager = null;
    String pendingText = null;
    boolean modified = false;
    /**
     * Workbook model that every action here reads or changes. ProgressTask also locks on this
     * object, so background tasks run one at a time against each other and against any other code
     * that synchronizes on it.
     */
    public org.apache.poi.hssf.usermodel.ax workbook;
    public boolean readOnly = false;
    Object lock = new Object();
    /**
     * Kept apart from getActiveSheetIndex(). Sheet-name action 2 validates and renames the sheet
     * at this index, not the sheet currently shown.
     */
    private int activeSheetIndex = 0;
    private boolean busy = false;
    private int pendingIndex = 0;
    CellSelector cellSelector = null;
    /**
     * Created on demand by copySelectionToClipboard through initFormattedText(). It then receives
     * each FormattedText that is copied.
     */
    public TextBoxFormatter formattedText = null;
    public TableViewState tableHelper = null;



    /**
     * Applies a colour picked for borders. The colour is stored on the borders button first, then
     * the borders are reapplied to the selection, then the button is redrawn. If there is no
     * button, nothing happens. Any exception is dropped, so a failed colour change has no visible
     * effect.
     */
    protected final class BordersColorListener implements ColorPicker.BorderColorListener {

        @Override
        public void onColorCleared() {
        }

        @Override
        public void onBordersColorChanged(final int color) {
            try {
                final BordersButton bordersButton = getBordersButton();
                if (bordersButton == null) {
                    return;
                }
                bordersButton.setBordersColor(color);

                applyBordersToSelection();
                // postInvalidate, unlike invalidate, is allowed from a non-UI thread; the redraw
                // runs on the next UI frame.
                bordersButton.postInvalidate();
            } catch (Throwable t) {
            }
        }
    }


    /**
     * Raw Comparator that casts both arguments to String, so non-String elements throw
     * ClassCastException. The first argument is tested for null before the second, so two nulls
     * give -1. Example: ("apple", "Banana") is negative and ("abc", "ABC") is 0.
     */
    private static final class CaseInsensitiveComparator implements
        Comparator {

        private CaseInsensitiveComparator() {
        }

        @Override
        public int compare(Object o1, Object o2) {
            final String value1 = (String) o1;
            final String value2 = (String) o2;
            if (value1 == null) {
                return -1;

            }
            if (value2 == null) {
                return 1;

            }
            return value1.compareToIgnoreCase(value2);
        }
    }

    /**
     * Handles the three-button confirmation shown before data validation. The sheet model and
     * range are captured when the listener is built, so the dialog works on that range even if the
     * selection changes later.
     */
    private final class ConfirmClickListener2 implements
        android.content.DialogInterface.OnClickListener {

        private org.apache.poi.hssf.usermodel.h.g sheetModel;
        private org.apache.poi.hssf.b.b range;


        public ConfirmClickListener2(org.apache.poi.hssf.usermodel.h.g baseSheetModel, org.apache.poi.hssf.b.b rangeRef) {
            sheetModel = baseSheetModel;
            range = rangeRef;
        }


        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // Positive opens a DataValidationDialog for the captured range on the sheet
                // current at click time. Neutral expands the selection to merged cells. Negative,
                // and any other value, does nothing.
                case DialogInterface.BUTTON_POSITIVE:
                    final org.apache.poi.hssf.usermodel.aq sheet = getCurrentSheet();
                    DataValidationListener callback = new DataValidationListener();
                    final DataValidationDialog dialog2 = new DataValidationDialog(ExcelViewer.this,
                        sheet, range, sheetModel, callback);
                    DialogUtils.show(dialog2);
                    return;

                case DialogInterface.BUTTON_NEUTRAL:
                    expandSelectionToMerged();
                    return;
                case DialogInterface.BUTTON_NEGATIVE:
                    return;
            }

        }
    }

    /**
     * Runs a BackgroundTask while holding the workbook monitor. A table refresh is posted whether
     * the task succeeds or throws.
     */
    protected final class ProgressTask implements
        Runnable {

        private ProgressDialog progDialog = null;

        private BackgroundTask task = null;

        protected ProgressTask(ProgressDialog progress, BackgroundTask taskToPerform) {
            progDialog = progress;
            task = taskToPerform;
        }

        @Override
        public void run() {
            // The lock is held across the dismiss and the error report, so another ProgressTask
            // cannot start until the failure has been reported. With a null task the whole body is
            // skipped, including the dismiss.
            synchronized (workbook) {
                if (task != null) {
                    Throwable t = null;
                    try {
                        try {
                            task.perform();
                            // Invalidate the table
                            runOnUi(new TableRefreshRunnable());
                        } catch (Throwable e) {
                            // The error is kept rather than rethrown so the dialog is dismissed in
                            // finally before reportError runs.
                            t = e;
                            runOnUi(new TableRefreshRunnable());
                        }
                    } finally {
                        progDialog.dismiss();
                    }
                    if (t != null) {
                        reportError(t);
                    }
                }
            }
        }
    }

    /**
     * Posted through runOnUi so the table is invalidated on the UI thread even when the request
     * comes from a worker.
     */
    protected final class TableRefreshRunnable implements
        Runnable {

        @Override
        public void run() {
            getTableView().invalidateTable();
        }
    }

    /**
     * Receives the result of the file-name prompt for a pending open of fileUri.
     */
    protected final class FileOpenCallback implements FileNameDialog.Listener {
        private Uri fileUri;


        public FileOpenCallback(Uri uri) {
            this.fileUri = uri;
        }

        @Override
        public void onCancel() {
            // Cancelling the name prompt ends the whole activity, not just the dialog.
            activity.onOpenCancelled();
            activity.finish();
        }

        @Override
        public void onFileNameChosen(final String s) {
            try {
                // Any failure while loading is routed to failed(t) instead of escaping into the
                // dialog's callback.
                loadFromUri(fileUri, s);
            } catch (Throwable t) {
                failed(t);
            }
        }
    }

    /**
     * Captures a sheet index so that selectSheet can be run later from a posted Runnable.
     */
    protected final class IndexRunnable implements
        Runnable {

        int sheetIndex = 0;



        public IndexRunnable(int sheetIndex1) {
            sheetIndex = sheetIndex1;
        }

        @Override
        public void run() {
            selectSheet(sheetIndex);
        }
    }

    /**
     * Runs on the java.util.Timer thread. The hide timer is cancelled before the view is
     * refreshed. Exceptions are swallowed because an uncaught one would end the Timer's thread and
     * all later tasks on it.
     */
    protected final class RefreshTask extends TimerTask {
        @Override
        public final void run() {
            try {
                cancelHideTimer();
                refreshView();
            } catch (Throwable t) {
            }
        }
    }

    final class EditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // Masking with IME_MASK_ACTION (0xff) strips IME flag bits. For example, 5
            // (IME_ACTION_NEXT) combined with IME_FLAG_NO_EXTRACT_UI still matches NEXT. NEXT
            // calls handleBackKey(false), PREVIOUS calls handleBackKey(true), and both report the
            // event as consumed.
            if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NEXT) {
                try {
                    handleBackKey(false);
                    return true;
                } catch (Throwable t) {
                }
            } else if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_PREVIOUS) {
                try {
                    handleBackKey(true);
                    return true;
                } catch (Throwable t) {
                }
            }
            // Other actions, or a handleBackKey that throws, return false so the IME's default
            // handling runs.
            return false;

        }
    }

    /**
     * Opens the chart editor for a range derived from the current selection. For a new sheet it
     * first checks the workbook object returned by M(); otherwise it checks the sheet's
     * getProtectedRanges(). Either check may send the user to a different dialog instead.
     * Exceptions are dropped silently.
     */
    private void showSheetMenu(boolean newSheet) {
        try {
            if (workbook == null) {
                return;
            }

            // Get current selection.
            final Selection sel = getTableView().getSelection();
            // The selection's bottom row and right column are the range end unless the selection
            // covers whole rows or whole columns.
            int row1 = sel.bottom;
            int col1 = sel.right;

            // Adjust columns and rows depending on selection.
            TableSheet sheet = getTableView().getTableSheet();
            if (sheet == null) {
                return;
            }
            int sheetIndex = getActiveSheetIndex();

            if (newSheet) {
                org.apache.poi.hssf.usermodel.be password = workbook.M();
                if (password != null && password.n()) {
                    showSheetVisibilityDialog();
                    return;
                }
            } else {
                org.apache.poi.hssf.usermodel.bb pr = sheet.getProtectedRanges();
                if (pr != null && pr.E()) {
                    showSheetOptions(sheetIndex);
                    return;
                }
            }

            // Whole-row selections stretch to the sheet's last column, and whole-column selections
            // to its last row. Example: rows 2 to 4 selected in full on a sheet whose last column
            // is 10 give top 2, bottom 4, right 10.
            int endColumn = sel.isEntireRows() ? sheet.getLastColumn() : col1;
            int endRow = sel.isEntireColumns() ? sheet.getLastRow() : row1;

            // Constructor order is top, bottom, left, right. Field e is then set to the active
            // sheet index.
            org.apache.poi.hssf.b.b ref = new org.apache.poi.hssf.b.b(sel.top, endRow, sel.left, endColumn);
            ref.e = sheetIndex;

            org.apache.poi.hssf.usermodel.o shape = getSelectedShape();

            // A fresh shape is passed to ChartData and to the dialog next to the currently
            // selected shape, which may be null.
            org.apache.poi.hssf.usermodel.o shape2 = new org.apache.poi.hssf.usermodel.o();

            ChartData chartData = new ChartData(workbook, shape2, ref);

            // The two calls differ only in the seventh argument: the active sheet index for an
            // existing sheet, -1 when newSheet is set.
            ChartEditDialog dialog = !newSheet ? new ChartEditDialog(ExcelViewer.this, chartData, shape, shape2, workbook, true, sheetIndex, getActiveSheetIndex(), null, this) :
                new ChartEditDialog(ExcelViewer.this, chartData, shape, shape2, workbook, true, -1, getActiveSheetIndex(), null, this);
            DialogUtils.show(dialog);

        } catch (Throwable t) {
        }
    }

    // sheetAction: 0 renames the active sheet, 1 inserts a sheet, 2 renames the sheet at activeSheetIndex
    @Override
    public boolean isValidSheetName(final int sheetAction, final String sheetName) {
        assert sheetAction == 0 || sheetAction == 1 || sheetAction == 2;
        // The index passed with the name to wb2.j.a is -1 for an insert, the displayed sheet for
        // action 0, and the activeSheetIndex field for action 2. A name is valid only when both
        // BoundSheetRecord.b and that call return false.
        org.apache.poi.hssf.usermodel.ax wb2 = workbook;
        int selectedSheetIndex = -1;
        if (sheetAction == 0) {
            selectedSheetIndex = getActiveSheetIndex();
        } else if (sheetAction == 2) {
            selectedSheetIndex = activeSheetIndex;
        }
        boolean valid = !BoundSheetRecord.b(sheetName) && !wb2.j.a(sheetName, selectedSheetIndex);
        if (!valid) {
            // An invalid name also shows a long toast at the top centre, 30 pixels down, so every
            // caller reports the problem to the user the same way.
            Toast toast = Toast.makeText(activity, R.string.excel_sheet_invalidname, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 30);
            toast.show();
        }
        return valid;
    }

    @Override
    public void applySheetName(int sheetAction, final String sheetName) {
        Throwable t;
        org.apache.poi.hssf.usermodel.be pe;
        assert sheetAction == 0 || sheetAction == 1 || sheetAction == 2;
        // With assertions enabled this re-runs validation, which can show the toast a second time.
        assert isValidSheetName(sheetAction, sheetName);
        // All three branches first check workbook.M() and divert to the visibility dialog. The
        // insert and rename commands are passed to workbook.a only after insertSheet or
        // renameSheet has been called on them. Action 0 renames the displayed sheet and action 2
        // renames the sheet at activeSheetIndex.
        if (sheetAction == 1) {
            try {
                pe = workbook != null ? workbook.M() : null;
                if (pe != null && pe.n()) {
                    showSheetVisibilityDialog();
                    return;
                }
                InsertSheetCommand insertSheetCommand = new InsertSheetCommand();
                insertSheetCommand.insertSheet(this, workbook, sheetName);
                workbook.a(insertSheetCommand);
                postUpdateLayout();
            } catch (Throwable t2) {
                t = t2;
                ErrorReporter.report(activity, t, null);
            }
        } else if (sheetAction == 0) {
            try {
                pe = workbook != null ? workbook.M() : null;
                if (pe != null && pe.n()) {
                    showSheetVisibilityDialog();
                    return;
                }
                final RenameSheetCommand renameSheetCommand = new RenameSheetCommand();
                renameSheetCommand.renameSheet(this, workbook, getActiveSheetIndex(), sheetName);

                workbook.a(renameSheetCommand);
                postUpdateLayout();
            } catch (Throwable t3) {
                t = t3;
                ErrorReporter.report(activity, t, null);
            }
        } else if (sheetAction == 2) {
            try {
                pe = workbook != null ? workbook.M() : null;
                if (pe != null && pe.n()) {
                    showSheetVisibilityDialog();
                    return;
                }
                RenameSheetCommand renameSheetCommand = new RenameSheetCommand();
                renameSheetCommand.renameSheet(this, workbook, activeSheetIndex, sheetName);
                workbook.a(renameSheetCommand);
                postUpdateLayout();
            } catch (Throwable t4) {
                t = t4;

                ErrorReporter.report(activity, t, null);
            }
        }

    }

    /**
     * Does nothing when no dialog is open. The field is cleared before the layout and toolbar
     * refresh, so they see that no dialog is open and prepareMenu re-enables items.
     */
    protected final void dismissDialog() {
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
        dialog = null;
        refreshLayout(false);
        refreshToolbar();
    }

    @Override
    public void postCommand(int commandId) {
        // Defers the command through runOnUi instead of running it in the caller's frame.
        runOnUi(new CommandRunnable(commandId));
    }

    /**
     * Menu items are enabled only while no dialog is open. The return value is true exactly when a
     * dialog is showing.
     */
    public boolean prepareMenu(Menu menu) {
        boolean empty = dialog == null;
        MenuUtils.setItemsEnabled(menu, empty);
        return !empty;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window settings are reapplied on every start, after the superclass has run its own
        // onStart.
        VersionCompatibilityUtils.getInstance().applyWindowSettings(activity, true);
    }

    @Override
    public void applyStyle(org.apache.poi.hssf.usermodel.n style) {
        try {
            final TableView tableView = getTableView();
            // A null options argument separates this path from applyStyleWithOptions; both end in
            // the same TableView.applyStyle.
            tableView.applyStyle(style, null);
        } catch (Throwable t) {
            ErrorReporter.report(activity, t, null);
        }
    }

    @Override
    public void applyStyleWithOptions(org.apache.poi.hssf.usermodel.n style, org.apache.poi.hssf.usermodel.j options) {
        try {
            final TableView tableView = getTableView();
            tableView.applyStyle(style, options);
        } catch (Throwable t) {
            ErrorReporter.report(activity, t, null);
        }
    }

    @Override
    public void applyBorders(org.apache.poi.hssf.usermodel.c format) {
        try {
            final TableView tableView = getTableView();
            // Borders from the border dialog go straight to the table, and failures are reported
            // instead of thrown back to the dialog.
            tableView.applyBorders(format);
        } catch (Throwable t) {
            ErrorReporter.report(activity, t, null);
        }
    }

    @Override
    public void applyCellStyle(org.apache.poi.hssf.usermodel.n style, boolean applyAll) {
        try {
            final TableView tableView = getTableView();
            // applyAll is forwarded unchanged; how it widens the target is decided by
            // TableView.applyCellStyle.
            tableView.applyCellStyle(style, applyAll);
        } catch (Throwable t) {
            ErrorReporter.report(activity, t, null);
        }
    }

    // type: 0 number format, 1 alignment, 2 font, 3 borders
    private void showStyleDialog(short type) {
        // Get the selection.
        Selection sel = getTableView().getSelection();
        // A range such as rows 3 to 3 and columns 1 to 4 gives multiRow false and multiColumn
        // true. Only the border dialog uses these flags.
        boolean multiRow = sel.top != sel.bottom;
        boolean multiColumn = sel.left != sel.right;
        boolean allowClear = true;

        // A style from the workbook is filled from the current selection before each dialog opens,
        // so the dialog starts with the selection's settings.
        org.apache.poi.hssf.usermodel.n style = workbook.q();

        int sheetIndex = getActiveSheetIndex();
        org.apache.poi.hssf.usermodel.aq sheet = workbook != null ? workbook.f(sheetIndex) : null;
        org.apache.poi.hssf.usermodel.bb pr = sheet != null ? sheet.B() : null;

        // When the sheet's B() object reports u(), sheet options open instead of any style dialog.
        // For alignment, allowClear becomes false when that object's a(sheet, sel) is true.
        if (pr != null) {
            if (pr.u()) {
                showSheetOptions(sheetIndex);
                return;
            } else if (type == 1) {
                allowClear = !pr.a(sheet, sel);
            }
        }
        // Create the dialog.
        android.support.v7.app.d dlg = null;
        switch (type) {
            case 2:
                org.apache.poi.hssf.usermodel.j fontOptions = new org.apache.poi.hssf.usermodel.j();
                // The font dialog also gets fontOptions, which getSelectionFontStyle fills while
                // returning the font style.
                style.a(getTableView().getSelectionFontStyle(fontOptions));
                dlg = new FontFormatDialog2(ExcelViewer.this, activity, style, workbook, fontOptions, getTableView().getFontManager());
                break;
            case 0:
                style.a(getTableView().getSelectionStyle());
                dlg = new NumberFormatDialog(ExcelViewer.this, activity, style, workbook);
                break;
            case 3:
                style.a(getTableView().getSelectionStyle());
                org.apache.poi.hssf.usermodel.c bdr =
                    new org.apache.poi.hssf.usermodel.c(style, multiRow, multiColumn);
                dlg = new FormatBorderDialog(ExcelViewer.this, activity, bdr, workbook);
                break;
            case 1:
                style.a(getTableView().getSelectionStyle());
                TableView.ScrollFlags flags = getTableView().getCellFlags();
                dlg = new AlignmentDialog(ExcelViewer.this, activity, style, flags.horizontal, flags.vertical, allowClear);
                break;
            // An unknown type leaves dlg null, so nothing is shown; the assert only fires when
            // assertions are enabled.
            default:
                assert false;
                break;
        }
        if (dlg != null) {
            // Show the dialog.
            DialogUtils.show(dlg);
        }
    }


    /**
     * Builds a style from the workbook and applies it to the selection. It goes through the same
     * path as applyStyleWithOptions, with nine option flags set.
     */
    private void insertTableBorders() {
        try {
            int tabIndex = getActiveSheetIndex();
            org.apache.poi.hssf.usermodel.aq sheet = workbook != null ? workbook.f(tabIndex) : null;
            org.apache.poi.hssf.usermodel.bb pr = sheet != null ? sheet.B() : null;
            // Stops before any style is built when the sheet's B() object reports u(), opening
            // sheet options instead.
            if (pr != null && pr.u()) {
                showSheetOptions(tabIndex);
                return;
            }
            org.apache.poi.hssf.usermodel.n style = workbook.c(org.apache.poi.hssf.a.q.g());
            style.V();

            org.apache.poi.hssf.usermodel.af palette = workbook.n();

            // The style and the options get the same workbook palette before the flags are set.
            style.a(palette);

            org.apache.poi.hssf.usermodel.j options = new org.apache.poi.hssf.usermodel.j();
            options.a(palette);
            options.a = true;
            options.k = true;
            options.i = true;
            options.e = true;
            options.q = true;
            options.m = true;
            options.c = true;
            options.g = true;
            options.o = true;
            final TableView tableView = getTableView();
            tableView.applyStyle(style, options);
        } catch (Throwable t) {
            ErrorReporter.report(activity, t, null);
        }
    }


    /**
     * Hiding is refused with a toast when the table reports it cannot hide rows or columns.
     * Unhiding is never refused. rows chooses rows over columns.
     */
    private void setHiddenState(boolean hidden, boolean rows) {
        try {
            if (hidden && !getTableView().canHide(rows)) {
                Toast toast = Toast.makeText(activity, R.string.excel_cannot_hide, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 30);
                toast.show();
                return;
            }
            getTableView().setHidden(hidden, rows);
        } catch (Throwable t) {
            ErrorReporter.report(activity, t, null);
        }
    }

    /**
     * Performs a cut. A text box being edited cuts through its own manager. A selection the
     * sheet's B() object flags is passed to postSelectionAction. Otherwise the selection is
     * copied, and its source is cleared only if the copy returned true.
     */
    public void onEditAction() {
        try {
            final TableView tableView = getTableView();
            if (tableView.isEditingTextBox()) {
                TextBoxEditManager textBoxEditManager = tableView.getTextBoxEditManager();
                if (textBoxEditManager != null) {
                    textBoxEditManager.cut();
                }
                return;
            }
            int sheetIndex = getActiveSheetIndex();
            org.apache.poi.hssf.usermodel.bb pr = null;
            org.apache.poi.hssf.usermodel.aq sheet = null;
            if (workbook != null) {
                sheet = workbook.f(sheetIndex);
                pr = sheet != null ? sheet.B() : null;
            }
            if (pr != null) {
                Selection selection = tableView != null ? tableView.getSelection() : null;
                if (pr.a(sheet, selection)) {
                    postSelectionAction(sheetIndex, selection);
                    return;
                }
            }
            if (copySelectionToClipboard()) {
                try {
                    InlineCellText inlineCellText = getInlineCellText();
                    // Visibility 0 is View.VISIBLE. The focused inline editor is cleared first,
                    // then the cell edit text. If the inline editor is visible, not focused, and
                    // there is no cell edit text, clearing falls through to the selection state.
                    if (inlineCellText != null && inlineCellText.getVisibility() == 0) {
                        if (inlineCellText.isFocused()) {
                            inlineCellText.setSelectionText("");
                            return;
                        }
                        CellEditText cellEditText = getCellText();
                        if (cellEditText != null) {
                            cellEditText.setSelectionText("");
                            return;
                        }
                    }
                    // If selectionState can replace its text with an empty string, the edit is
                    // committed. Otherwise the selected cell range is cleared.
                    if (selectionState == null || !selectionState.replaceSelection("")) {
                        tableView.clearCellRange();
                        return;
                    } else {
                        commitEditor(true, false);
                        return;
                    }
                } catch (Throwable e) {
                    // Clearing failures are shown to the user. Failures outside this block are
                    // only logged through CrashReporter.
                    ErrorReporter.report(activity, e, null);
                }
            }
        } catch (Throwable t) {
            CrashReporter.log(t);
        }
    }

    /**
     * Same check as onEditAction, then the cell range is cleared without copying anything.
     */
    private void onSelectionAction() {
        try {
            final TableView tableView = getTableView();
            int sheetIndex = getActiveSheetIndex();
            org.apache.poi.hssf.usermodel.bb pr = null;
            org.apache.poi.hssf.usermodel.aq sheet = null;
            if (workbook != null) {
                sheet = workbook.f(sheetIndex);
                pr = sheet != null ? sheet.B() : null;
            }
            if (pr != null) {
                Selection selection = tableView != null ? tableView.getSelection() : null;
                if (pr.a(sheet, selection)) {
                    postSelectionAction(sheetIndex, selection);
                    return;
                }
            }
            tableView.clearCellRange();
        } catch (Throwable t) {
            ErrorReporter.report(activity, t, null);
        }
    }

    /**
     * Copy sources are tried in this order: a text box being edited, the selected text of a
     * visible inline or cell editor, selectionState, the active shape, and finally the selected
     * cells. Returns false only when an exception reaches the outer catch. Early returns give true
     * but skip postUpdateLayout.
     */
    public boolean copySelectionToClipboard() {
        boolean shape = false;
        try {
            final TableView tableView = getTableView();
            TextBoxEditManager textBoxEditManager = tableView.getTextBoxEditManager();
            if (textBoxEditManager != null) {
                textBoxEditManager.copy();
                return true;
            }
            // Initialize the clipboard
            final ExcelClipboard clipboard = new ExcelClipboard(activity);
            try {
                // clipboard.end() in the finally block also runs on every early return inside this
                // try.
                clipboard.begin();
                // Get the selected text first.
                InlineCellText inlineCellText = getInlineCellText();
                String data = null;
                if (inlineCellText != null && inlineCellText.getVisibility() == 0) {
                    if (inlineCellText.isFocused()) {
                        data = inlineCellText.getSelectionText();
                    } else {
                        CellEditText cellEditText = getCellText();
                        if (cellEditText != null) {
                            data = cellEditText.getSelectionText();
                        }
                    }
                }
                // selectionState is asked only when neither visible editor supplied selected text.
                if (data == null) {
                    if (selectionState != null) {
                        data = selectionState.getSelectedText();
                    }
                }
                FormattedText formattedText;
                if (data != null) {
                    // Text and data are reset before the formatted text is built. If building
                    // returns null, the clipboard is left empty and true is still returned.
                    clipboard.resetText();
                    clipboard.resetData();
                    formattedText = FormattedTextBuilder.build(workbook, data);
                    if (formattedText == null) {
                        return true;
                    }
                } else {
                    // Try copying the active shape, else the selected cells
                    BaseShape activeShape = tableView.getActiveShape();
                    shape = activeShape != null;

                    if (shape) {
                        clipboard.resetText();
                        clipboard.resetData();
                        // Copying a shape puts one of two fixed characters in the text, chosen by
                        // whether the shape is a DrawingShape.
                        data = activeShape instanceof DrawingShape ? "\ue005" : "\ue00c";
                        formattedText = FormattedTextBuilder.build(workbook, data);
                        if (formattedText == null) {
                            return true;
                        }
                    } else {
                        // Cell copy fills the clipboard with table data first, then takes the
                        // plain text from the table's copy FormattedText.
                        tableView.copySelection(clipboard);
                        formattedText = tableView.getCopyText();
                        if (formattedText == null) {
                            return true;
                        }
                        data = formattedText.getText();
                        if (data == null) {
                            return true;
                        }
                    }
                }
                clipboard.setText(data);
                // The copied FormattedText is stored on the formatter, which is created on first
                // use here.
                TextBoxFormatter formattedText2 = this.formattedText;
                if (formattedText2 == null) {
                    initFormattedText();
                    formattedText2 = this.formattedText;
                }
                if (formattedText2 != null) {
                    formattedText2.setCopiedText(formattedText);
                }
                if (shape) {
                    if (this != null) {
                        try {
                            // The export to the provider's target opens and closes it around
                            // copyShape. A missing target or any export failure is ignored, so the
                            // copy still counts as successful.
                            ClipboardTarget target = ClipboardProvider.getTarget();
                            if (target != null) {
                                try {
                                    target.open();
                                    ClipboardBridge.copyShape(this, target);
                                } finally {
                                    target.close();
                                }
                            }
                        } catch (Throwable t) {
                        }
                    }
                } else {
                    try {
                        FormattedText clipboardFormattedText = formattedText;
                        // Text exports go to the provider target without an explicit open or
                        // close; failures are ignored as in the shape branch.
                        ClipboardBridge.copyText(this, ClipboardProvider.getTarget(), clipboardFormattedText);
                    } catch (Throwable t) {
                    }
                }
            } finally {
                clipboard.end();
            }
            postUpdateLayout();
        } catch (Throwable t) {
            ErrorReporter.report(activity, t, null);
            return false;
        }
        return true;
    }

}
