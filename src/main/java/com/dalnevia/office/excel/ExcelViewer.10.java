/*
 * Spreadsheet viewer fragment that hosts the sheet table view and routes keyboard shortcuts,
 * dialog results and lifecycle events to the workbook. Key presses go through handleKeyEvent,
 * which maps device keys to standard ones and checks the modifier keys, embedded or view-only mode
 * and cell editing state before it calls editing, formatting, navigation, zoom, save or print
 * actions. Small inner classes move work between threads: RefreshTask runs from a timer,
 * ProgressTask runs a task under a progress dialog while holding the workbook's monitor, and
 * IndexRunnable and TableRefreshRunnable are posted to the UI thread. applySettings builds the
 * loader from fileUri, and onDestroy releases editors, views, caches and the context menu before
 * the base class runs.
 */
package com.dalnevia.office.excel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.fenlerel.KeyCodeCompat;
import com.fenlerel.customUi.BordersButton;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.android.ui.tworowsmenu.TwoRowToolbar;
import com.dalnevia.office.excel.formattedText.TextBoxFormatter;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.menu.ContextMenuController;
import com.dalnevia.office.excel.open.UriWorkbookLoader;
import com.dalnevia.office.excel.tableView.ColumnHeaderCache;
import com.dalnevia.office.excel.tableView.SheetGridIndex;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.TableViewState;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.ChartEditor;
import com.dalnevia.office.excel.ui.DataValidationDialog;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.SheetTab;
import com.dalnevia.office.excel.ui.TabSwitcher;
import com.dalnevia.office.fonts.RetryScheduler;
import com.dalnevia.office.googleAnaliticsTracker.StatArg;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.util.DialogUtils;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.TimerTask;

public class ExcelViewer extends ToolbarFragment implements DialogInterface.OnDismissListener, View.OnClickListener,
		View.OnFocusChangeListener, Animation.AnimationListener, com.fenlerel.customUi.ColorPicker.ColorListener,
		com.dalnevia.office.excel.CommandDispatcher.Listener, WorkbookLoader.LoadListener,
		com.dalnevia.office.excel.progress.ProgressReporter.ProgressHandle, com.dalnevia.office.excel.ops.OperationListener,
		TableView.EditListener, TableView.MessageListener, TableView.ViewCallbacks,
		InlineCellText.OnHeightChangeListener, InlineCellText.OnSelectionChangeListener,
		com.dalnevia.office.excel.ui.CellDialog.Listener, com.dalnevia.office.excel.ui.SheetDialog.Listener,
		com.dalnevia.office.excel.ui.RangeDialog.Listener, com.dalnevia.office.excel.ui.BorderCommitter,
		com.dalnevia.office.excel.ui.PopupBarController.PopupCallback,
		com.dalnevia.office.excel.ui.ToolbarDialog.Listener, com.dalnevia.office.excel.ui.FormulaBar.Listener,
		CellEditText.CommitListener, CellEditText.FocusListener,
		com.dalnevia.office.excel.ui.ChartDialog.ChartApplyCallback, com.dalnevia.office.excel.ui.ChartDialog.ChartEditCallback,
		com.dalnevia.office.excel.ui.GotoDialog.Listener, com.dalnevia.office.ui.DocumentHost,
		com.dalnevia.office.ui.SettingsListener, com.dalnevia.office.ui.ViewerHost,
		com.dalnevia.office.ui.SearchModeCallback, com.dalnevia.office.ui.SaveDialog.SaveListener,
		com.dalnevia.office.ui.SaveDialog.CancelListener, com.dalnevia.office.ui.common.dialogs.InputDialog.Listener,
		org.apache.poi.hssf.usermodel.ag.c {

	// Callback that reports the new on or off state of auto-hide.
	public interface BooleanCallback {
		public void onAutoHideToggled(boolean state);
	}

	/** Timer task that runs the periodic refresh. */
	protected final class RefreshTask extends TimerTask {
		/**
		 * Every throwable is caught here because an exception escaping a TimerTask ends the
		 * Timer's thread, which would stop later scheduled runs.
		 */
		@Override
		public final void run() {
			try {
				// runOnUi2 always runs before forceClose, and forceClose is skipped if runOnUi2
				// throws.
				runOnUi2();
				forceClose();
			} catch (Throwable e) {
			}
		}
	}

	/** Listener for borders color changes. */
	protected final class BordersColorListener implements com.fenlerel.customUi.ColorPicker.ColorListener {
		/**
		 * Set the color selected. 
		 * @param newModeler The selected color.
		 */
		@Override
		public final void onBordersColorChanged(int newModeler) {
			// Does nothing when the borders button is missing. Otherwise it stores the color on
			// the button first, so applyBordersToSelection uses the new color, then asks for a
			// redraw.
			try {
				BordersButton button =  getBordersButton();
				if (button == null)
					return;
				button.setBordersColor(newModeler);
				applyBordersToSelection();
				// postInvalidate may be called from any thread, so this listener does not need to
				// run on the UI thread.
				button.postInvalidate();
			} catch (Throwable e) {
			}
		}

		/**
		 * Clearing the color leaves the borders button and the selection unchanged.
		 */
		@Override
		public final void onColorCleared() {
		}
	}

	/** Orders strings ignoring case; a null string sorts first. */
	private static final class CaseInsensitiveComparator implements Comparator {
		private CaseInsensitiveComparator() {
		}

		/**
		 * Both arguments are cast to String. A null first argument always gives -1, and a null
		 * second argument gives 1. For example, compare("abc", "ABD") is negative because "abc"
		 * comes before "abd" when case is ignored.
		 */
		@Override
		public final int compare(Object o1, Object o2) {
			String first = (String) o1;
			String second = (String) o2;
			if (first == null) {
				return -1;
			}
			if (second == null) {
				return 1;
			}
			return first.compareToIgnoreCase(second);
		}
	}

	// Responds to a choice from SheetGridIndex: true releases the action bar and redraws the
	// table, and false starts a PDF export.
	private final class ModeChangeListener implements SheetGridIndex.ChoiceListener {
		private ModeChangeListener() {
		}

		@Override
		public final void onChoice(boolean code) {
			// Table drawing is switched off before the tableState check, so it is off even when
			// the method returns early.
			try {
				final TableView v = getTableView();
				if (v != null)
					v.drawingEnabled = false;

				if (tableState == null)
					return;

				if (code) {
					releaseActionBar();
					if (v != null)
						v.postInvalidate();
				}
				else {
					exportPdf();
				}
			} catch (Throwable e) {
			}
		}
	}

	/** Runs a task while a progress dialog is shown. */
	protected final class ProgressTask implements Runnable {
		/**
		 * The task is run once by run(). If it is null, run returns without dismissing the dialog.
		 */
		private ExcelTask task;
		private ProgressDialog progressDialog = null;

		protected ProgressTask(ProgressDialog progressDialog, ExcelTask task) {
			this.progressDialog = progressDialog;
			this.task = task;
		}

		/**
		 * Holds the workbook's monitor for the whole run, so tasks queued this way never run at
		 * the same time.
		 */
		@Override
		public final void run() {
			synchronized(workbook) {
				Throwable evt = null;

				if (task == null)
					return;

				// A refresh of the table is posted on both the success path and the failure path,
				// so the sheet is redrawn even after a partial change.
				try {
					try {
						task.execute2();

						// Redraw sheet.
						runOnUi(new TableRefreshRunnable());
					}
					catch (Throwable e) {
						evt = e;

						// Redraw sheet.
						runOnUi(new TableRefreshRunnable());
					}
				}
				finally {
					// The dialog is dismissed in finally, so the error is shown only after the
					// progress dialog has closed.
					progressDialog.dismiss();
				}

				if (evt != null)
					showError(evt);
			}
		}
	}

	/** Selects the sheet with the given index. */
	protected final class IndexRunnable implements Runnable {
		/**
		 * Index of the sheet to pass to selectSheet when the runnable runs.
		 */
		int sheetIndex = 0;

		public IndexRunnable(int index) {
			this.sheetIndex = index;
		}

		@Override
		public final void run() {
			selectSheet(sheetIndex);
		}
	}

	/** Refreshes the whole table view. */
	protected final class TableRefreshRunnable implements Runnable {
		@Override
		public final void run() {
			// Redraws every part of the table view. ProgressTask posts this to the UI thread after
			// its task ends.
			getTableView().refreshAll();
		}
	}

	/** Handles the buttons of the data validation prompt. */
	private final class ConfirmClickListener2 implements DialogInterface.OnClickListener {
		/**
		 * Sheet model and range captured when the prompt is built. They are passed unchanged to
		 * the data validation dialog.
		 */
		private org.apache.poi.hssf.usermodel.h.g sheetModel;
		private org.apache.poi.hssf.b.b range;

		public ConfirmClickListener2(org.apache.poi.hssf.usermodel.h.g sheetModel, org.apache.poi.hssf.b.b range) {
			this.sheetModel = sheetModel;
			this.range = range;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			// The neutral button widens the selection to merged cells. The positive button opens
			// the data validation dialog for the saved range on the active sheet. Any other button
			// does nothing.
			switch (which) {
			case DialogInterface.BUTTON_NEUTRAL:
				expandSelectionToMerged();
				break;
			case DialogInterface.BUTTON_POSITIVE:
				org.apache.poi.hssf.usermodel.aq sh = getActiveSheet2();
				final DataValidationListener transform = new DataValidationListener();
				DataValidationDialog lab_dlg = new DataValidationDialog(ExcelViewer.this, sh, range, sheetModel, transform);

				DialogUtils.show(lab_dlg);
				break;
			}
		}
	}

	private static final int[] spreadsheetMenuIds;

	private RetryScheduler fontManager = null;
	String pendingText = null;
	WorkbookLoader editor;
	// Workbook of the open document. ProgressTask synchronizes on this object.
	public org.apache.poi.hssf.usermodel.ax workbook;
	boolean modified = false;
	Uri fileUri = null;
	public boolean readOnly = false;
	Object lock = new Object();
	public boolean externalKeyboard = false;
	private ChartEditor chartEditor = null;
	private boolean busy = false;
	private int pendingIndex = 0;
	private View rootView = null;
	private boolean flagC = false, flagD = false;
	String sheetName = null;
	/** Search action mode started with Ctrl+F. */
	Object actionMode = null;
	protected boolean dirty = false;
	// Copy of drawRect taken when the fragment is constructed. Later changes to drawRect do not
	// reach it.
	public RectF cellBounds = new RectF(drawRect);
	private TabSwitcher cellEditor2 = null;
	public TextBoxFormatter formattedText = null;
	private FontStyleShortcuts navigator = null;
	private ProgressDialog progressDialog2 = null;
	private String activeImageFileName = null;
	public boolean embeddedMode = false;
	public TableViewState tableHelper = null;
	public FileOpenActivity activity = null;
	private boolean menuVisible = false;

	/** Handles keyboard shortcuts. Returns true if the key was consumed. */
	@Override
	public final boolean handleKeyEvent(int keyCode, KeyEvent event) {
		// A null event or a fragment without a root view is never consumed.
		if (event == null) {
			return false;
		}

		if (rootView == null) {
			return false;
		}

		boolean shiftMetaStateOn;
		try {
			TableView t = getTableView();
			// Without a table view no shortcut applies, so the key is passed on.
			if (t == null) {
				return false;
			}
			final boolean altMetaStateOn = event.isAltPressed();
			// With externalKeyboard set, every key counts as held with Ctrl, so Ctrl shortcuts
			// match even without a Ctrl meta state.
			final boolean chroMetaStateOn = externalKeyboard || VersionCompatibilityUtils.get().isCtrlPressed(event);
			shiftMetaStateOn = event.isShiftPressed();
			// Actions that change the document are refused in embedded mode or when
			// ExcelFlags.viewOnly is set. Viewing actions such as zoom, find, print and save still
			// work.
			final boolean notAllowed = embeddedMode || ExcelFlags.viewOnly;
			final boolean focused = t.isFocused();
			final boolean editing = t.isEditing();

			// Device-specific keys act as page up, page down and tab.
			if (keyCode == KeyCodeCompat.pageUp || KeyCodeCompat.matches(event, keyCode, KeyCodeCompat.pageUp))
				keyCode = KeyEvent.KEYCODE_PAGE_UP;
			else if (keyCode == KeyCodeCompat.pageDown || KeyCodeCompat.matches(event, keyCode, KeyCodeCompat.pageDown))
				keyCode = KeyEvent.KEYCODE_PAGE_DOWN;
			else if (keyCode == KeyCodeCompat.tab || KeyCodeCompat.matches(event, keyCode, KeyCodeCompat.tab))
				keyCode = KeyEvent.KEYCODE_TAB;

			// Each case checks its exact modifier set and returns false on a mismatch, so the key
			// goes back to the default handling.
			switch (keyCode) {
			// Ctrl+0 and Ctrl+Shift+0 with no cell being edited. Without Shift the first argument
			// is true, and with Shift it is false. The second argument is false for 0 and true for
			// 9.
			case KeyEvent.KEYCODE_0:
				if (altMetaStateOn || !chroMetaStateOn || notAllowed || editing)
					return false;

				stopCellEditing(true, true);
				setSelectionHidden(!shiftMetaStateOn, false);
				return true;
			// Ctrl+1 opens the format cells dialog with the value 2.
			case KeyEvent.KEYCODE_1:
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed || editing)
					return false;

				showFormatCells((short) 2);
				return true;
			case KeyEvent.KEYCODE_2:
			// Ctrl+2 and Ctrl+B do the same thing. The editor is stopped with false as the second
			// argument, and then bold is toggled through the shortcut helper if there is one.
			case KeyEvent.KEYCODE_B:
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed)
					return false;

				stopCellEditing(true, false);
				if (navigator != null)
					navigator.toggleBold();
				return true;
			case KeyEvent.KEYCODE_3:
			case KeyEvent.KEYCODE_I:
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed)
					return false;

				stopCellEditing(true, false);
				if (navigator != null)
					navigator.toggleItalic();
				return true;
			case KeyEvent.KEYCODE_4:
			case KeyEvent.KEYCODE_U:
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed)
					return false;

				stopCellEditing(true, false);
				if (navigator != null)
					navigator.toggleUnderline();
				return true;
			case KeyEvent.KEYCODE_5:
				// Two modifier sets are accepted: Ctrl alone, or Alt with Shift and no Ctrl.
				// Either one toggles strikethrough.
				if (!((!altMetaStateOn && chroMetaStateOn && !shiftMetaStateOn)
						|| (altMetaStateOn && !chroMetaStateOn && shiftMetaStateOn)) || notAllowed)
					return false;

				stopCellEditing(true, false);
				if (navigator != null)
					navigator.toggleStrikethrough();
				return true;
			case KeyEvent.KEYCODE_9:
				if (altMetaStateOn || !chroMetaStateOn || notAllowed || editing)
					return false;

				stopCellEditing(true, true);
				setSelectionHidden(!shiftMetaStateOn, true);
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			// Enter or D-pad center with no Alt or Ctrl goes to handleBackKey. Shift is passed so
			// the handler can tell Enter from Shift+Enter.
			case KeyEvent.KEYCODE_ENTER:
				if (altMetaStateOn || chroMetaStateOn)
					return false;

				return handleBackKey(shiftMetaStateOn);
			case KeyEvent.KEYCODE_D:
				// Ctrl+D needs the table to have focus and no cell to be edited. The editor text
				// is applied before fill(true) runs, so the fill uses the latest value.
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed || !focused || editing)
					return false;

				applyEditorText();
				t.fill(true);
				return true;
			case KeyEvent.KEYCODE_F:
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn)
					return false;

				// A second Ctrl+F while search mode is active is consumed but does nothing. The
				// sheet tabs are rebuilt and laid out again after the search mode starts.
				if (actionMode == null) {
					actionMode = VersionCompatibilityUtils.get().startSearchActionMode((AppCompatActivity) activity,
							(com.dalnevia.office.ui.SearchModeCallback) this);
					SheetTab tab = getSheetTab();
					if (tab != null) {
						tab.updateTabs();
						tab.requestLayout();
						tab.postInvalidate();
					}
				}
				return true;
			case KeyEvent.KEYCODE_G:
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || editing)
					return false;

				showGoTo();
				return true;
			case KeyEvent.KEYCODE_H:
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed)
					return false;

				showFindReplace();
				return true;
			case KeyEvent.KEYCODE_K:
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed || editing)
					return false;

				stopCellEditing(true, true);
				insertHyperlink();
				return true;
			case KeyEvent.KEYCODE_M:
				// Ctrl+Alt+M, with Alt required and not refused like in the other cases, opens the
				// input bar once editing has stopped.
				if (!altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed || editing)
					return false;

				stopCellEditing(true, true);
				showInputBar();
				return true;
			case KeyEvent.KEYCODE_P:
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn)
					return false;

				// Printing finishes any open cell edit first, then records the print use in the
				// statistics before it calls printDocument.
				if (editing)
					t.finishEditing();
				StatManager.track(StatArg.Category.ModuleType.PREM_FEATURE, "menu", "PRINT");
				printDocument();
				return true;
			case KeyEvent.KEYCODE_R:
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed || !focused || editing)
					return false;

				applyEditorText();
				t.fill(false);
				return true;
			case KeyEvent.KEYCODE_S:
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn)
					return false;

				// Ctrl+S always ends the edit and leaves selection mode. It saves only if
				// workbook.v() is true or hasUnsavedChanges() is true, but it consumes the key
				// either way.
				if (editing)
					t.finishEditing();
				t.setSelectionMode(false);
				boolean ws = workbook != null && workbook.v();
				boolean we = hasUnsavedChanges();
				if (!ws && !we)
					return true;

				saveDocument();
				return true;
			case KeyEvent.KEYCODE_T:
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed || editing)
					return false;

				stopCellEditing(true, true);
				formatAsTable();
				return true;
			case KeyEvent.KEYCODE_Y:
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed)
					return false;

				// Ctrl+Y calls commitPendingEdit and Ctrl+Z calls commitCellEdit. Both leave
				// selection mode first.
				t.setSelectionMode(false);
				commitPendingEdit();
				return true;
			case KeyEvent.KEYCODE_Z:
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed)
					return false;

				t.setSelectionMode(false);
				commitCellEdit();
				return true;
			case KeyEvent.KEYCODE_TAB:
				if (altMetaStateOn)
					return false;
				// Ctrl+Tab moves the tab switcher to the next entry. Plain Tab and Shift+Tab go to
				// handleTabKey with the Shift state.
				if (chroMetaStateOn) {
					if (cellEditor2 != null)
						cellEditor2.switchToNext();
					return true;
				}
				return handleTabKey(shiftMetaStateOn);
			case KeyEvent.KEYCODE_MINUS:
			case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn)
					return false;

				t.zoomOut();
				return true;
			case KeyEvent.KEYCODE_EQUALS:
			// Equals, plus and numpad plus all zoom in when held with Ctrl only.
			case KeyEvent.KEYCODE_PLUS:
			case KeyEvent.KEYCODE_NUMPAD_ADD:
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn)
					return false;

				t.zoomIn();
				return true;
			case KeyEvent.KEYCODE_LEFT_BRACKET:
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed)
					return false;

				stopCellEditing(true, false);
				// Ctrl+[ and Ctrl+] move the toolbar spinner by one step, -1 and +1.
				stepToolbarSpinner(-1);
				return true;
			case KeyEvent.KEYCODE_RIGHT_BRACKET:
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed)
					return false;

				stopCellEditing(true, false);
				stepToolbarSpinner(1);
				return true;
			case KeyEvent.KEYCODE_BACKSLASH:
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || editing)
					return false;

				insertTableBorders();
				return true;
			case KeyEvent.KEYCODE_SEMICOLON:
				// Ctrl+; leaves the switch with break instead of return, so only this key reaches
				// the date and time insertion code after the switch.
				if (altMetaStateOn || !chroMetaStateOn || notAllowed || editing)
					return false;

				// Inserts the current date or time below.
				break;
			// The search key opens find and replace with no modifier or mode checks.
			case KeyEvent.KEYCODE_SEARCH:
				showFindReplace();
				return true;
			case KeyEvent.KEYCODE_PAGE_UP:
				// Ctrl+Page Up and Ctrl+Page Down change sheets, and Shift is allowed. Device page
				// keys were remapped to these codes above.
				if (altMetaStateOn || !chroMetaStateOn)
					return false;

				selectPreviousSheet();
				return true;
			case KeyEvent.KEYCODE_PAGE_DOWN:
				if (altMetaStateOn || !chroMetaStateOn)
					return false;

				selectNextSheet();
				return true;
			case KeyEvent.KEYCODE_F1:
				if (altMetaStateOn || chroMetaStateOn || shiftMetaStateOn)
					return false;

				if (editing)
					t.finishEditing();
				showHelp();
				return true;
			case KeyEvent.KEYCODE_F2:
				// Shift+F2 opens the input bar, like Ctrl+Alt+M. Plain F2 shows the inline editor,
				// gives focus to the cell text and moves the cursor to the end of the current
				// selection.
				if (!altMetaStateOn && !chroMetaStateOn && shiftMetaStateOn && !notAllowed && !editing) {
					stopCellEditing(true, true);
					showInputBar();
					return true;
				}
				if (altMetaStateOn || chroMetaStateOn || shiftMetaStateOn || notAllowed)
					return false;

				showInlineCellText();
				CellEditText t2 = getCellText();
				t2.requestFocus();
				t2.setSelection(t2.getSelectionEnd());
				return true;
			case KeyEvent.KEYCODE_F3:
				if (altMetaStateOn || chroMetaStateOn || shiftMetaStateOn || notAllowed)
					return false;

				// F3 shows the inline editor and gives focus to the cell text without moving the
				// cursor.
				showInlineCellText();
				getCellText().requestFocus();
				return true;
			case KeyEvent.KEYCODE_F4:
				// F4 applies only while the inline editor is shown.
				if (altMetaStateOn || chroMetaStateOn || shiftMetaStateOn || notAllowed || !isInlineEditorShown())
					return false;

				chartEditor.toggle();
				return true;
			case KeyEvent.KEYCODE_F11:
				if (altMetaStateOn || chroMetaStateOn || shiftMetaStateOn || notAllowed || editing)
					return false;

				t.setSelectionMode(false);
				showSheetMenu(false);
				return true;
			case KeyEvent.KEYCODE_F12:
				if (altMetaStateOn || chroMetaStateOn || shiftMetaStateOn)
					return false;

				if (editing)
					t.finishEditing();
				saveAs();
				return true;
			case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
				if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn)
					return false;

				// Ctrl with numpad multiply sets the zoom to the fixed value 75 instead of
				// changing it by one step.
				t.setZoom(75);
				return true;
			default:
				return false;
			}
		} catch (Throwable t) {
			// Any failure in the handlers is reported and the key is treated as not consumed.
			reportException(t);
			return false;
		}

		// Ctrl+; inserts the current date, Ctrl+Shift+; the current time.
		try {
			CellEditText cellText = getCellText();
			if (cellText != null) {
				InlineCellText inlineText = getInlineCellText();
				if (inlineText != null) {
					// With Shift the current time is formatted, and without it the current date,
					// both in the default locale style.
					DateFormat format = shiftMetaStateOn ? DateFormat.getTimeInstance() : DateFormat.getDateInstance();
					long currentTimeMillis = System.currentTimeMillis();
					String text = format.format(new Date(currentTimeMillis));
					if (text != null) {
						int length = text.length();
						if (length > 0) {
							boolean cellFocused = cellText.isFocused();
							boolean inlineFocused = inlineText.isFocused();
							// If neither text field has focus, the cell text gets focus and its
							// content is replaced by the date or time. If one has focus, the value
							// is added to the end of that field's text, and the inline field wins
							// when it has focus.
							if (!cellFocused && !inlineFocused) {
								cellText.requestFocus();
							} else {
								if (inlineFocused)
									cellText = inlineText;
								String current = null;
								Editable editable = cellText.getText();
								if (editable != null)
									current = editable.toString();
								if (current != null && current.length() > 0) {
									text = current + text;
									// The length is worked out again after joining, so the cursor
									// goes to the end of the combined text. For example, "Due "
									// plus an 8-character date gives 12.
									length = text.length();
								}
							}
							cellText.setTextForced(text);
							cellText.setSelection(length);
						}
					}
				}
			}
		} catch (Throwable e) {
		}
		// Ctrl+; is reported as consumed even if nothing could be inserted.
		return true;
	}

	/** Creates the loader for the current file. */
	@Override
	public void applySettings() {
		// Without a file URI the current loader is kept unchanged.
		Uri uri = fileUri;
		if (uri != null) {
			// The loader gets this fragment as its listener along with the host activity and
			// openOptions.
			editor = new UriWorkbookLoader(uri, this, activity, openOptions);
		}
	}

	/** Destroy the fragment. */
	@Override
	public void onDestroy() {
		// Each stage of teardown is in its own try block, so a failure in one stage never skips
		// the later ones.
		try {
			if (chartEditor != null)
				chartEditor.release();

			releaseWorkbookResources();

			// Undo is turned off after the workbook resources are released.
			canUndo = false;

			// The loader is cancelled and dropped before the view is released.
			if (editor != null) {
				editor.cancel();
				editor = null;
			}

			// Release view.
			final TableView v = getTableView();
			// The listener and the activity are removed from the table view after its resources
			// are freed with the value true.
			if (v != null) {
				v.setTableViewListener(null);
				v.releaseResources(true);
				v.setActivity(null);
			}

			if (workbook != null)
				workbook.a(0);

			finishRangeSelection(true);

			if (selectionController != null)
				selectionController.release();

			// Release hide-helper in the toolbar.
			TwoRowToolbar tb = getTwoRowToolbar();
			if (tb != null) {
				tb.setHideToolbarManager(null);
			}

			final TextView unfreezeButton = getUnfreezeButton();
			if (unfreezeButton != null)
					unfreezeButton.setOnClickListener(null);

		} catch (Throwable e) {
		}

		try {
			// The entry list of the column header cache is emptied and then set to null, then the
			// cache itself is dropped.
			if (this.columnHeaderHelper != null) {
				ColumnHeaderCache h = this.columnHeaderHelper;
				if (h.entries != null) {
					h.entries.clear();
				}
				h.entries = null;
				this.columnHeaderHelper = null;
			}
			final SheetTab tab = getSheetTab();
			// The tabs are cleared and their listeners removed before the tab view is recycled.
			if (tab != null) {
				tab.clearTabs();
				tab.removeListeners();
				tab.recycle();
			}
		} catch (Throwable e) {
		}

		try {
			// The font retry scheduler is cancelled and cleared.
			if (fontManager != null) {
				fontManager.cancel();
				fontManager = null;
			}
		} catch (Throwable e) {
		}

		try {
			// Every field of the context menu controller is cleared one by one, and its load task
			// is cancelled with true. The inner try block makes sure the controller reference is
			// still dropped if clearing fails.
			if (this.contextMenuController != null) {
				ContextMenuController controller = this.contextMenuController;
				try {
					if (controller.items != null) {
						controller.items.clear();
						controller.items = null;
					}
					controller.anchor = null;
					if (controller.cache != null) {
						controller.cache.release();
						controller.cache = null;
					}
					controller.sheet = null;
					controller.selection = null;
					controller.adapter = null;
					controller.listView = null;
					controller.header = null;
					controller.footer = null;
					if (controller.loadTask != null) {
						controller.loadTask.cancel(true);
						controller.loadTask = null;
					}
					controller.title = null;
					controller.icon = null;
					controller.callback = null;
					controller.handler = null;
					controller.context = null;
					controller.inflater = null;
					controller.background = null;
					controller.divider = null;
					controller.owner = null;
				} catch (Throwable e) {
				}
				this.contextMenuController = null;
			}
		} catch (Throwable e) {
		}

		// The activity reference is cleared just before the base class finishes destruction.
		activity = null;

		super.onDestroy();
	}

}
