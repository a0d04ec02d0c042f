/*
 * Hosts the spreadsheet screen and acts as the listener for dialogs, color pickers, background
 * tasks and keyboard input. The small nested classes turn a dialog button, a picked color or a
 * reader-mode choice into a call back into the viewer. ProgressTask runs document work while
 * holding documentLock, then refreshes the table on the UI thread. handleKeyEvent is the main
 * keyboard path: it maps device-specific keys to standard codes and tracks presses of the
 * menu-like keys across events in externalKeyboard, longPressArmed and keyDownTime. It then sends
 * arrow, delete, enter and typed keys to the formula-bar editor, the inline cell editor, a text
 * box or the table, depending on which one has focus.
 */
package com.dalnevia.office.excel;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;

import com.fenlerel.KeyMap;
import com.fenlerel.customUi.BordersButton;
import com.fenlerel.customUi.ColorPicker;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.android.ui.tworowsmenu.TwoRowMenu;
import com.dalnevia.office.excel.formattedText.TextBoxEditText;
import com.dalnevia.office.excel.formattedText.TextBoxFormatter;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.TableViewState;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.ChartEditDialog;
import com.dalnevia.office.excel.ui.ChartEditor;
import com.dalnevia.office.excel.ui.DataValidationDialog;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.SheetTab;
import com.dalnevia.office.excel.ui.SheetTabListener;
import com.dalnevia.office.excel.ui.BorderCommitter;
import com.dalnevia.office.excel.ui.PopupBarController;
import com.dalnevia.office.excel.export.ProgressTracker;
import com.dalnevia.office.fonts.RetryScheduler;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.util.DialogUtils;
import java.util.Comparator;
import java.util.TimerTask;

public class ExcelViewer extends ToolbarFragment implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnFocusChangeListener, Animation.AnimationListener, ColorPicker.OnColorPickedListener,
        ExcelActions.Callback, WorkbookLoader.LoadListener, ProgressTracker.ProgressHandle,
        com.dalnevia.office.excel.operations.OperationListener, TableView.EditListener, TableView.MessageListener,
        TableView.ViewCallbacks, InlineCellText.HeightChangeListener, InlineCellText.SelectionChangeListener,
        com.dalnevia.office.excel.ui.CellFormatDialog.Listener, com.dalnevia.office.excel.ui.FilterDialog.Listener,
        com.dalnevia.office.excel.ui.SortDialog.Listener, BorderCommitter, PopupBarController.PopupCallback,
        com.dalnevia.office.excel.ui.NameDialog.Listener, SheetTabListener.Callback, CellEditText.EditModeListener,
        CellEditText.TextChangeListener, com.dalnevia.office.excel.ui.ChartOptions.ChartApplyCallback,
        com.dalnevia.office.excel.ui.ChartOptions.ChartEditCallback, com.dalnevia.office.excel.ui.GoToDialog.Listener,
        com.dalnevia.office.ui.ToolbarCallbacks, com.dalnevia.office.ui.DocumentHost,
        com.dalnevia.office.ui.OptionsMenuHandler, com.dalnevia.office.ui.KeyEventHandler,
        com.dalnevia.office.ui.SearchController.Listener, com.dalnevia.office.ui.SearchController.Callback,
        com.dalnevia.office.ui.common.actions.ActionHandler.Listener, org.apache.poi.hssf.usermodel.ag.c {
    static final String[] stringTable;

    WorkbookLoader workbookLoader;
    private RetryScheduler retryScheduler = null;
    String pendingText = null;
    boolean modified = false;
    /**
     * The sheet tab widget.
     */
    protected SheetTab sheetTab = null;
    public boolean readOnly = false;
    /**
     * The lock.
     */
    Object lock = new Object();
    // Set true on ACTION_DOWN of soft-left, menu or F10 and false on their ACTION_UP. While it is
    // true, handleKeyEvent treats every other key as if Ctrl were held.
    public boolean externalKeyboard = false;
    // Armed on key-down of soft-left, menu or F10. Another key arriving while externalKeyboard is
    // true disarms it, and so does the release. Only an armed release within 450 ms toggles focus
    // between the menu and the sheet.
    private boolean longPressArmed = false;
    // elapsedRealtime taken when longPressArmed was set; handleKeyEvent subtracts it from the
    // release time to measure the press length.
    private long keyDownTime = 0;
    // When set and its dialog is showing, a plain Down key in the formula-bar editor moves focus
    // into the chart dialog instead of the text.
    private ChartEditor chartEditor = null;
    private boolean toggleState = false;
    private int stepCount = 0;
    private View rootView = null;
    String sheetName = null;
    // Chooses which editor a character typed on the table goes to: true uses the inline cell
    // editor; false uses the formula-bar editor unless getInlineEditMode() returns a value above
    // zero.
    public boolean editInCell = false;
    // When false, moving focus from the menu back to the table with a short menu-key press also
    // collapses an expanded menu.
    public boolean keepMenuOpen = true;
    public TextBoxFormatter textBoxFormatter = null;
    // Combined with ViewerMode.viewOnly into editingLocked in handleKeyEvent. That flag blocks the
    // word and line delete shortcuts, clearing cells and typing into a cell, and it skips the
    // commit on soft-right.
    public boolean editingDisabled = false;
    public TableViewState viewState = null;

    // Dialog button handler bound to the sheet model and range it was built with. Neutral expands
    // the selection to merged cells, positive opens the data validation dialog for that range, and
    // any other button does nothing.
    private final class ConfirmClickListener2 implements DialogInterface.OnClickListener {
        private org.apache.poi.hssf.usermodel.h.g sheetModel;
        private org.apache.poi.hssf.b.b range;

        public ConfirmClickListener2(org.apache.poi.hssf.usermodel.h.g sheetModel1, org.apache.poi.hssf.b.b range1) {
            sheetModel = sheetModel1;
            range = range1;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int button) {
            switch (button) {
                case DialogInterface.BUTTON_NEUTRAL: {
                    ExcelViewer.this.expandSelectionToMerged();
                    break;
                }
                case DialogInterface.BUTTON_POSITIVE: {
                    // The sheet is looked up when the button is clicked, not when the listener is
                    // created, so it is whichever sheet is active at click time.
                    org.apache.poi.hssf.usermodel.aq sheet2 = ExcelViewer.this.getActiveSheet2();
                    DataValidationDialog dataValidationDialog = new DataValidationDialog(ExcelViewer.this, sheet2, range, sheetModel, new DataValidationCallback());
                    DialogUtils.show(dataValidationDialog);
                    break;
                }
            }
        }
    }

    // Applies a picked border color to the current selection through the borders button. If there
    // is no borders button, nothing happens, and any throwable raised along the way is caught here
    // and not passed on.
    protected final class BordersColorListener implements ColorPicker.OnColorPickedListener {
        @Override
        public final void onColorPicked(int borderColor) {
            ExcelViewer excelViewer = ExcelViewer.this;
            try {
                BordersButton bordersButton = excelViewer.getBordersButton();
                if (bordersButton != null) {
                    // The button stores the new color before applyBordersToSelection runs, so the
                    // apply step comes after the change; postInvalidate then schedules a redraw of
                    // the button.
                    bordersButton.setBordersColor(borderColor);
                    excelViewer.applyBordersToSelection();
                    bordersButton.postInvalidate();
                }
            }
            catch (Throwable e) {

            }
        }

        /**
         * Clearing the color is accepted but changes nothing.
         */
        @Override
        public final void onColorCleared() {
        }
    }

    // Receives the user's reading-mode choice. Drawing on the table view is switched off before
    // anything else. With no table state the method returns and drawing stays off. Keeping the
    // internal reader releases the action bar and schedules a table redraw; the other choice calls
    // exportPdf.
    private final class ModeChangeListener implements com.dalnevia.office.excel.tableView.ReaderModeChooser.Listener
    {
        private ModeChangeListener()
        {
        }

        @Override
        public final void onChoice(final boolean keepInternalReader)
        {
            try
            {
                final TableView tableView = getTableView();
                if(tableView != null)
                {
                    // This happens before the tableState check, so even the early return leaves
                    // drawingEnabled false.
                    tableView.drawingEnabled = false;
                }
                if(tableState == null)
                {
                    return;
                }
                if(keepInternalReader)
                {
                    releaseActionBar();
                    if(tableView != null)
                    {
                        tableView.postInvalidate();
                    }
                }
                else
                {
                    exportPdf();
                }
            }
            catch(Throwable er)
            {

            }
        }
    }

    public interface BooleanCallback
    {
        void onAutoHideToggled(final boolean hide);
    }

    /**
     * Progress task.
     */
    protected final class ProgressTask implements Runnable
    {
        /**
         * Progress dialog.
         */
        private ProgressDialog progressDialog;
        /**
         * Wrapped Excel task.
         */
        private ExcelTask task;

        /**
         * Create progress task wrapper.
         * @param dialog progress dialog
         * @param task Excel task
         */
        protected ProgressTask(final ProgressDialog dialog, final ExcelTask task)
        {
            this.progressDialog = dialog;
            this.task = task;
        }

        /**
         * Holds documentLock for the whole run, so the task never overlaps other code that
         * synchronizes on the same lock. A null task does nothing and leaves the dialog open.
         */
        @Override
        public final void run() {
            synchronized (ExcelViewer.this.documentLock) {
                if (task != null) {
                    Throwable th = null;
                    try {
                        this.task.execute2();

                        // The refresh is posted on success and also in the catch block, so the
                        // table is redrawn whether or not execute2 throws.
                        runOnUi (new TableRefreshRunnable ());
                    }
                    catch (Throwable e) {
                        runOnUi (new TableRefreshRunnable ());
                        th = e;
                    }
                    finally {
                        // In finally, so the dialog closes even if execute2 or posting the refresh
                        // throws.
                        this.progressDialog.dismiss();
                    }

                    // The error is reported only after the dialog is dismissed, and still while
                    // the lock is held.
                    if (th != null) {
                        ExcelViewer.this.reportError (th);
                    }
                }
            }
        }
    }

    /**
     * Runnable that selects the sheet with the given index.
     */
    protected final class IndexRunnable implements Runnable {
        int sheetIndex = 0;

        /**
         * Create new Runnable.
         *
         * @param sheetIndex sheet index
         */
        public IndexRunnable(final int sheetIndex) {
            this.sheetIndex = sheetIndex;
        }

        @Override
        public final void run() {
            // Runs later, so the index fixed at construction is what gets selected, even if the
            // active sheet changes in between.
            selectSheet(this.sheetIndex);
        }
    }

    /**
     * Refresh table runnable.
     */
    protected final class TableRefreshRunnable implements Runnable {
        @Override
        public final void run() {
            // Posted by ProgressTask after each task, whether it succeeded or failed.
            ExcelViewer.this.getTableView().refreshAll();
        }
    }

    /**
     * Refresh timer task.
     */
    protected final class RefreshTask extends TimerTask {

        @Override
        public final void run() {
            // Runs on the Timer's thread. Catching here keeps a throwable from cancelHideTimer or
            // refreshView from reaching the Timer, because an uncaught exception would end that
            // Timer's thread.
            try {
                cancelHideTimer();
                refreshView();
            } catch (Throwable e) {

            }
        }
    }

    /**
     * Receiver entry.
     */
    protected final static class ReceiverEntry {
        /**
         * Broadcast receiver.
         */
        protected BroadcastReceiver receiver;
        /**
         * Intent filter.
         */
        protected IntentFilter intentFilter;
    }

    // Orders strings without regard to case, and a null compares as smaller than a non-null value.
    // For example, "abc" versus "ABC" gives 0, and "apple" versus "Banana" gives a negative value.
    private final static class CaseInsensitiveComparator implements Comparator {
        private CaseInsensitiveComparator() {
        }

        @Override
        public final int compare(Object object1, Object object2) {
            String string1 = (String) object1;
            String string2 = (String) object2;
            if (string1 == null) {
                return -1;
            }
            if (string2 == null) {
                return 1;
            }
            return string1.compareToIgnoreCase(string2);
        }
    }

    // Passes the picked color to setFontColor; clearing the color does nothing.
    protected final class ColorPickListener implements ColorPicker.OnColorPickedListener {
        @Override
        public final void onColorPicked(final int newValue) {
            ExcelViewer.this.setFontColor(newValue);
        }
        @Override
        public final void onColorCleared() {
        }
    }

    // Returns true when the key is consumed. A null event or no root view means not handled.
    // Steps: device keys are mapped first, then menu-key press tracking runs for every action,
    // non-down events stop there, and the rest are dispatched by key code and current focus. Any
    // throwable goes to handleException and the key is not consumed.
    @Override
    public final boolean handleKeyEvent(KeyEvent event) {
        if (event == null) {
            return false;
        }
        if (rootView == null) {
            return false;
        }
        try {
            int keyCode = event.getKeyCode();
            // An unknown key code is consumed so that nothing else acts on it.
            if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                return true;
            }
            // Device specific keys are treated as page up, page down, menu and tab
            if (keyCode == KeyMap.pageUpKey || KeyMap.matches(event, keyCode, KeyMap.pageUpKey)) {
                keyCode = KeyEvent.KEYCODE_PAGE_UP;
            } else if (keyCode == KeyMap.pageDownKey || KeyMap.matches(event, keyCode, KeyMap.pageDownKey)) {
                keyCode = KeyEvent.KEYCODE_PAGE_DOWN;
            } else if (keyCode == KeyMap.menuKey || KeyMap.matches(event, keyCode, KeyMap.menuKey)) {
                keyCode = KeyEvent.KEYCODE_MENU;
            } else if (keyCode == KeyMap.tabKey || KeyMap.matches(event, keyCode, KeyMap.tabKey)) {
                keyCode = KeyEvent.KEYCODE_TAB;
            }
            int action = event.getAction();
            // Runs for both down and up events. Because remapping happens first, a device menu key
            // counts as KEYCODE_MENU here. For example, a menu down at 1000 ms and an up at 1300
            // ms gives 300 ≤ 450, so focus toggles. An up at 1500 ms gives 500, and nothing
            // happens.
            if (keyCode != KeyEvent.KEYCODE_SOFT_LEFT && keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_F10) {
                if (externalKeyboard && longPressArmed) {
                    longPressArmed = false;
                }
            } else if (action == KeyEvent.ACTION_DOWN) {
                externalKeyboard = true;
                longPressArmed = true;
                keyDownTime = SystemClock.elapsedRealtime();
            } else if (action == KeyEvent.ACTION_UP) {
                externalKeyboard = false;
                if (longPressArmed) {
                    longPressArmed = false;
                    // A short press with no other key in between moves the focus between the menu and the sheet
                    if (SystemClock.elapsedRealtime() - keyDownTime <= 450L) {
                        try {
                            TwoRowMenu menu = getTwoRowMenu();
                            // Toggles focus: if the menu lacks focus it takes it; otherwise focus
                            // returns to the table, but only when the table is visible.
                            if (!isMenuFocused()) {
                                menu.focusMenu();
                            } else {
                                TableView tableView = getTableView();
                                if (tableView.getVisibility() == View.VISIBLE) {
                                    tableView.requestFocus();
                                    if (!keepMenuOpen && menu.isExpanded()) {
                                        menu.collapse();
                                    }
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            // Tracking above has to run before this return, because key-up events must still
            // update the press state. Only key-down events reach the shortcuts below.
            if (action != KeyEvent.ACTION_DOWN) {
                return false;
            }

            boolean altPressed = event.isAltPressed();
            // While a menu-like key is held, externalKeyboard is true, so a second key pressed
            // during the hold is treated as a Ctrl shortcut.
            boolean ctrlPressed = externalKeyboard || VersionCompatibilityUtils.get().isCtrlPressed(event);
            boolean shiftPressed = event.isShiftPressed();
            boolean editingLocked = editingDisabled || ViewerMode.viewOnly;
            View header = rootView.findViewById(R.id.excel_header);
            boolean headerShown = header != null && header.isShown();
            CellEditText cellText = getCellText();
            boolean cellTextFocused = cellText != null && cellText.isFocused();
            InlineCellText inlineText = getInlineCellText();
            boolean inlineTextFocused = inlineText != null && inlineText.isFocused();
            TableView tableView = getTableView();
            boolean tableFocused = tableView != null && tableView.isFocused();
            TextBoxEditText textBox = getTextBoxEditText();
            boolean textBoxFocused = textBox != null && textBox.isFocused();
            // Navigate-previous and navigate-next become Alt+Up and Alt+Down. In the formula-bar
            // editor this moves the table selection instead of the caret.
            if (VersionCompatibilityUtils.usesNavigateKeys()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_NAVIGATE_PREVIOUS:
                        keyCode = KeyEvent.KEYCODE_DPAD_UP;
                        altPressed = true;
                        break;
                    case KeyEvent.KEYCODE_NAVIGATE_NEXT:
                        keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                        altPressed = true;
                        break;
                    default:
                        break;
                }
            }

            switch (keyCode) {
                // Soft-right with no modifiers commits any open edit (unless editing is locked)
                // and activates the sheet tab. The key is consumed even if activation throws.
                case KeyEvent.KEYCODE_SOFT_RIGHT:
                    if (!altPressed && !ctrlPressed && !shiftPressed) {
                        if (!editingLocked) {
                            commitEditor(true, true);
                        }
                        try {
                            sheetTab.activate();
                        } catch (Throwable ignored) {
                        }
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    return handleBackNavigation();
                case KeyEvent.KEYCODE_TAB:
                    // Shift is passed on so handleTabKey can move in the reverse direction; Alt or
                    // Ctrl leaves Tab unhandled.
                    if (!altPressed && !ctrlPressed) {
                        return handleTabKey(shiftPressed);
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Arrow keys are handled here only while the header is shown; otherwise they
                    // pass through unconsumed.
                    if (headerShown) {
                        if (cellTextFocused) {
                            // In the formula-bar editor only Alt+arrow moves the table selection;
                            // a plain arrow is left to the text field.
                            if (altPressed) {
                                if (tableView != null) {
                                    tableView.handleKey(event);
                                }
                                return true;
                            }
                            return false;
                        }
                        if (inlineTextFocused) {
                            if (!ctrlPressed && !shiftPressed) {
                                int selectionStartLine = inlineText.getSelectionStartLine();
                                int selectionEndLine = inlineText.getSelectionEndLine();
                                if (selectionStartLine > 0 && selectionEndLine > 0) {
                                    return false;
                                }
                                if (tableView != null) {
                                    tableView.requestFocus();
                                    tableView.handleKey(event);
                                }
                                return true;
                            }
                            return false;
                        }
                        // A text box does not hand Up to the table. On its first line the
                        // selection collapses to its start instead.
                        if (textBoxFocused && !ctrlPressed && !shiftPressed) {
                            int selectionStartLine = textBox.getSelectionStartLine();
                            int selectionEndLine = textBox.getSelectionEndLine();
                            if (selectionStartLine > 0 && selectionEndLine > 0) {
                                return false;
                            }
                            int selectionStart = textBox.getSelectionStart();
                            int selectionEnd = textBox.getSelectionEnd();
                            // A selection made backwards has start after end; the smaller offset
                            // is used. For example, 5..2 becomes a caret at 2.
                            if (selectionStart > selectionEnd) {
                                selectionStart = selectionEnd;
                            }
                            textBox.setSelection(selectionStart, selectionStart);
                            return true;
                        }
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (headerShown) {
                        if (cellTextFocused) {
                            if (altPressed) {
                                if (tableView != null) {
                                    tableView.handleKey(event);
                                }
                                return true;
                            }
                            if (!ctrlPressed && !shiftPressed && chartEditor != null) {
                                ChartEditor editor = chartEditor;
                                // With a showing chart dialog that can take focus, Down moves
                                // focus into its content. The key is consumed even if requesting
                                // focus throws.
                                if (editor.dialog != null && editor.dialog.isShowing() && chartEditor.canFocusDialog()) {
                                    ChartEditor focusedEditor = chartEditor;
                                    if (focusedEditor.dialog != null) {
                                        try {
                                            ChartEditDialog dialog = focusedEditor.dialog;
                                            if (dialog.isShowing()) {
                                                dialog.getContentView().requestFocus();
                                            }
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                    return true;
                                }
                            }
                            return false;
                        }
                        if (inlineTextFocused) {
                            if (!ctrlPressed && !shiftPressed) {
                                int selectionStartLine = inlineText.getSelectionStartLine();
                                int selectionEndLine = inlineText.getSelectionEndLine();
                                int lastLine = inlineText.getLineCount() - 1;
                                if (selectionStartLine < lastLine && selectionEndLine < lastLine) {
                                    return false;
                                }
                                if (tableView != null) {
                                    tableView.requestFocus();
                                    tableView.handleKey(event);
                                }
                                return true;
                            }
                            return false;
                        }
                        if (textBoxFocused && !ctrlPressed && !shiftPressed) {
                            int selectionStartLine = textBox.getSelectionStartLine();
                            int selectionEndLine = textBox.getSelectionEndLine();
                            int lastLine = textBox.getLineCount() - 1;
                            if (selectionStartLine < lastLine && selectionEndLine < lastLine) {
                                return false;
                            }
                            int selectionStart = textBox.getSelectionStart();
                            int selectionEnd = textBox.getSelectionEnd();
                            // Collapses to the larger offset, so the caret ends at the bottom end
                            // of the selection.
                            if (selectionEnd >= selectionStart) {
                                selectionStart = selectionEnd;
                            }
                            textBox.setSelection(selectionStart, selectionStart);
                            return true;
                        }
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (headerShown) {
                        if (cellTextFocused) {
                            if (altPressed) {
                                if (tableView != null) {
                                    tableView.handleKey(event);
                                }
                                return true;
                            }
                            return false;
                        }
                        if (inlineTextFocused) {
                            if (!ctrlPressed && !shiftPressed) {
                                int selectionStart = inlineText.getSelectionStart();
                                int selectionEnd = inlineText.getSelectionEnd();
                                // Left uses character offsets, not lines. With both ends above 0
                                // the editor moves the caret; at offset 0 the table takes the key.
                                if (selectionStart > 0 && selectionEnd > 0) {
                                    return false;
                                }
                                if (tableView != null) {
                                    tableView.requestFocus();
                                    tableView.handleKey(event);
                                }
                                return true;
                            }
                            return false;
                        }
                        if (textBoxFocused && !ctrlPressed && !shiftPressed) {
                            int selectionStart = textBox.getSelectionStart();
                            int selectionEnd = textBox.getSelectionEnd();
                            // At offset 0 the selection collapses to its smaller end instead of
                            // leaving the text box.
                            if (selectionStart > 0 && selectionEnd > 0) {
                                return false;
                            }
                            if (selectionStart > selectionEnd) {
                                selectionStart = selectionEnd;
                            }
                            textBox.setSelection(selectionStart, selectionStart);
                            return true;
                        }
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (headerShown) {
                        if (cellTextFocused) {
                            if (altPressed) {
                                if (tableView != null) {
                                    tableView.handleKey(event);
                                }
                                return true;
                            }
                            return false;
                        }
                        if (inlineTextFocused) {
                            if (!ctrlPressed && !shiftPressed) {
                                int selectionStart = inlineText.getSelectionStart();
                                int selectionEnd = inlineText.getSelectionEnd();
                                Editable editable = inlineText.getText();
                                int length;
                                // With no text the length counts as 0, so any caret is treated as
                                // being at the end and the key goes to the table.
                                if (editable != null) {
                                    length = editable.length();
                                } else {
                                    length = 0;
                                }
                                if (selectionStart < length && selectionEnd < length) {
                                    return false;
                                }
                                if (tableView != null) {
                                    tableView.requestFocus();
                                    tableView.handleKey(event);
                                }
                                return true;
                            }
                            return false;
                        }
                        if (textBoxFocused && !ctrlPressed && !shiftPressed) {
                            int selectionStart = textBox.getSelectionStart();
                            int selectionEnd = textBox.getSelectionEnd();
                            Editable editable = textBox.getText();
                            int length;
                            if (editable != null) {
                                length = editable.length();
                            } else {
                                length = 0;
                            }
                            if (selectionStart < length && selectionEnd < length) {
                                return false;
                            }
                            // At the end of the text the selection collapses to its larger end
                            // instead of leaving the text box.
                            if (selectionEnd >= selectionStart) {
                                selectionStart = selectionEnd;
                            }
                            textBox.setSelection(selectionStart, selectionStart);
                            return true;
                        }
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Enter and center are handled only when one of the two cell editors has
                    // focus, the header is shown and neither Alt nor Ctrl is pressed; Shift is
                    // passed to handleEnterKey.
                    if (!cellTextFocused && !inlineTextFocused || !headerShown || altPressed || ctrlPressed) {
                        return false;
                    }
                    return handleEnterKey(shiftPressed);
                case KeyEvent.KEYCODE_DEL:
                    // Backspace passes false to deleteWord for Ctrl and true to deleteToLineEdge
                    // for Shift. Forward delete below passes the opposite values. Other
                    // combinations are left to the field.
                    if (cellTextFocused) {
                        if (!altPressed && ctrlPressed && !shiftPressed && !editingLocked) {
                            cellText.deleteWord(false);
                            return true;
                        }
                        if (!altPressed && !ctrlPressed && shiftPressed && !editingLocked) {
                            cellText.deleteToLineEdge(true);
                            return true;
                        }
                        return false;
                    }
                    if (inlineTextFocused) {
                        if (!altPressed && ctrlPressed && !shiftPressed && !editingLocked) {
                            inlineText.deleteWord(false);
                            return true;
                        }
                        if (!altPressed && !ctrlPressed && shiftPressed && !editingLocked) {
                            inlineText.deleteToLineEdge(true);
                            return true;
                        }
                        return false;
                    }
                    // On the table, backspace clears the cell contents and then runs the Enter
                    // handling, whatever the Ctrl and Shift state.
                    if (tableFocused) {
                        if (!altPressed && !editingLocked) {
                            clearCellContents();
                            handleEnterKey(shiftPressed);
                            return true;
                        }
                        return false;
                    }
                    if (textBoxFocused) {
                        if (!altPressed && ctrlPressed && !shiftPressed && !editingLocked) {
                            textBox.deleteWord(false);
                            return true;
                        }
                        if (!altPressed && !ctrlPressed && shiftPressed && !editingLocked) {
                            textBox.deleteToLineEdge(true);
                            return true;
                        }
                    }
                    return false;
                case KeyEvent.KEYCODE_FORWARD_DEL:
                    if (cellTextFocused) {
                        if (!altPressed && ctrlPressed && !shiftPressed && !editingLocked) {
                            cellText.deleteWord(true);
                            return true;
                        }
                        if (!altPressed && !ctrlPressed && shiftPressed && !editingLocked) {
                            cellText.deleteToLineEdge(false);
                            return true;
                        }
                        return false;
                    }
                    if (inlineTextFocused) {
                        if (!altPressed && ctrlPressed && !shiftPressed && !editingLocked) {
                            inlineText.deleteWord(true);
                            return true;
                        }
                        if (!altPressed && !ctrlPressed && shiftPressed && !editingLocked) {
                            inlineText.deleteToLineEdge(false);
                            return true;
                        }
                        return false;
                    }
                    if (tableFocused) {
                        // Forward delete on the table clears the contents without the Enter step,
                        // and only on API levels above 10.
                        if (!altPressed && !editingLocked && Build.VERSION.SDK_INT > 10) {
                            clearCellContents();
                            return true;
                        }
                        return false;
                    }
                    if (textBoxFocused) {
                        if (!altPressed && ctrlPressed && !shiftPressed && !editingLocked) {
                            textBox.deleteWord(true);
                            return true;
                        }
                        if (!altPressed && !ctrlPressed && shiftPressed && !editingLocked) {
                            textBox.deleteToLineEdge(false);
                            return true;
                        }
                    }
                    return false;
                default:
                    // Typing a character on the sheet starts editing in the matching editor
                    if (tableFocused && headerShown && !altPressed && !ctrlPressed && !editingLocked && cellText != null
                            && inlineText != null && event.getUnicodeChar() >= 32) {
                        // In range-insertion mode the formula's insertion end is read before
                        // beginCellEdit. The caret is then put back there while selection changes
                        // are ignored, so the cell editor's listeners don't react to the move. The
                        // key is left unconsumed.
                        if (tableView.isRangeInsertionMode()) {
                            int rangeIsertionEndPos = cellText.getRangeIsertionEndPos();
                            beginCellEdit();
                            cellText.requestFocus();
                            // A negative position skips restoring the caret.
                            if (rangeIsertionEndPos >= 0) {
                                cellText.setIgnoreSelectionChange(true);
                                cellText.setSelection(rangeIsertionEndPos, rangeIsertionEndPos);
                                cellText.setIgnoreSelectionChange(false);
                            }
                            return false;
                        }
                        boolean editInCell = this.editInCell;
                        // A selected text box takes focus itself, and the key is left for it.
                        if (tableView.isTextBoxSelected()) {
                            TextBoxEditText selectedTextBox = getTextBoxEditText();
                            if (selectedTextBox != null) {
                                selectedTextBox.requestFocus();
                            }
                            return false;
                        }
                        // Without in-cell editing and with inline mode at zero or below, the key
                        // goes to the formula-bar editor.
                        if (!editInCell && getInlineEditMode() <= 0) {
                            cellText.requestFocus();
                            return false;
                        }
                        beginCellEdit();
                        inlineText.requestFocus();
                        // The inline editor's whole text is selected before the unconsumed key
                        // reaches it, so the typed character replaces the existing content.
                        inlineText.selectAll();
                    }
                    return false;
            }
        } catch (Throwable e) {
            // Failures are passed to handleException, and the key is reported as not consumed.
            handleException(e);
            return false;
        }
    }
}
