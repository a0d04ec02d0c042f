/*
 * Hosts a spreadsheet view, and uses small inner classes to turn dialog, popup, keyboard and timer
 * events into calls on the table view or the workbook. Most callbacks follow one pattern: fetch
 * the TableView, pass the arguments on unchanged, and drop any Throwable so the event source never
 * sees an exception. Password callbacks read protection data from the shared workbook field, check
 * the entered characters against it, and then either ask the table view to apply the change or
 * show a toast. Long work runs off the UI thread: ProgressTask holds the workbook monitor while it
 * runs and posts a full table refresh back, PDF export runs on a WorkerThread, and java.util.Timer
 * tasks drive auto-hide and refresh.
 */
package com.dalnevia.office.excel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.colors.ColorPickerView;
import com.fenlerel.customUi.BordersButton;
import com.fenlerel.customUi.ColorPickerPopup;
import com.fenlerel.threads.WorkerThread;
import com.dalnevia.android.ui.tworowsmenu.ToolbarMenu;
import com.dalnevia.libfilemng.fragment.dialog.DeleteConfirmationDialog;
import com.dalnevia.office.InputPrompt;
import com.dalnevia.office.excel.commands.AddDataValidationCommand;
import com.dalnevia.office.excel.formattedText.FormattedTextModel;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.pdfExport.PdfExportDialog;
import com.dalnevia.office.excel.pdfExport.PdfExporter;
import com.dalnevia.office.excel.pdfExport.PdfSheetRange;
import com.dalnevia.office.excel.progress.ProgressTracker;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.TableViewState;
import com.dalnevia.office.excel.ui.ChartDialog;
import com.dalnevia.office.excel.ui.ChartEditorPanel;
import com.dalnevia.office.excel.ui.DataValidationTask;
import com.dalnevia.office.excel.ui.DateRuleDialog;
import com.dalnevia.office.excel.ui.FilterPopup;
import com.dalnevia.office.excel.ui.FormatCellsDialog;
import com.dalnevia.office.excel.ui.FreezePanesPopup;
import com.dalnevia.office.excel.ui.GoToDialog;
import com.dalnevia.office.excel.ui.HyperlinkDialog;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.InsertFunctionDialog;
import com.dalnevia.office.excel.ui.ListPickerDialog;
import com.dalnevia.office.excel.ui.NameManagerDialog;
import com.dalnevia.office.excel.ui.ProtectSheetDialog;
import com.dalnevia.office.excel.ui.ProtectWorkbookDialog;
import com.dalnevia.office.excel.ui.RangeProtectionDialog;
import com.dalnevia.office.excel.ui.RulesManagerDialog;
import com.dalnevia.office.excel.ui.SheetPasswordDialog;
import com.dalnevia.office.excel.ui.SheetTabListener;
import com.dalnevia.office.excel.ui.SortDialog;
import com.dalnevia.office.excel.ui.TextRuleDialog;
import com.dalnevia.office.excel.ui.TopBottomRuleDialog;
import com.dalnevia.office.excel.ui.UnprotectSheetDialog;
import com.dalnevia.office.excel.ui.UnprotectWorkbookDialog;
import com.dalnevia.office.excel.ui.ValueRuleDialog;
import com.dalnevia.office.excel.ui.ZoomListener;
import com.dalnevia.office.fonts.FontsManager;
import com.dalnevia.office.ui.ActionModeListener;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.FullscreenListener;
import com.dalnevia.office.ui.KeyboardListener;
import com.dalnevia.office.ui.PrintListener;
import com.dalnevia.office.ui.SearchBar;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.ui.common.dialogs.MessageDialog;
import com.dalnevia.office.util.TaskRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The class implements the many listener interfaces itself so dialogs and views can call it
 * directly. Roles that need their own captured state, or a separate listener type with clashing
 * method names, are split into the inner classes below.
 */
public class ExcelViewer extends ToolbarFragment implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnFocusChangeListener, Animation.AnimationListener, ColorPickerPopup.ColorListener, ExcelSettings.Listener, WorkbookLoader.LoadListener, ProgressTracker.ProgressHandle, ExcelHost.Callback, TableView.EditListener, TableView.MessageListener, TableView.ViewCallbacks, InlineCellText.HeightChangeListener, InlineCellText.SelectionChangeListener, FilterPopup.Listener, SortDialog.Listener, GoToDialog.Listener, ZoomListener, FreezePanesPopup.Listener, InsertFunctionDialog.Listener, SheetTabListener.Callback, FormatCellsDialog.Listener, FormatCellsDialog.ApplyListener, ChartDialog.Listener, ChartDialog.StyleListener, HyperlinkDialog.Listener, FullscreenListener, KeyboardListener, ActionModeListener, PrintListener, SearchBar.Listener, SearchBar.ReplaceListener, MessageDialog.Listener, org.apache.poi.hssf.usermodel.ag.c {
	boolean fullLayout;
	private FontsManager fontManager = null;
	WorkbookLoader editor;
	/**
	 * ProgressTask synchronizes on this object for the whole of a task, so it has to be non-null
	 * before a task runs. The password callbacks also read protection data from it and return
	 * quietly when it is null.
	 */
	public org.apache.poi.hssf.usermodel.ax workbook;
	String pendingText = null;
	boolean modified = false;
	public boolean readOnly = false;
	Object lock = new Object();
	private ColorPickerView colorPicker = null;
	private ChartEditorPanel chartEditor = null;
	private int activeSheetIndex = 0;
	private boolean busy = false;
	private int pendingIndex = 0;
	boolean busy2 = false;
	private File cachedFile = null;
	public FormattedTextModel formattedText = null;
	private String activeImageMimeType = null;
	public TableViewState tableHelper = null;

	/**
	 * Host activity. It is the toast context, OpenPromptListener calls it to cancel and finish,
	 * and the PDF exporter receives it as its host; it stays null until assigned.
	 */
	public FileOpenActivity activity = null;
	Uri pendingUri;

	/**
	 * Passes name-manager edits on to the table view. Any failure, including a missing view, is
	 * caught and dropped, so the dialog never receives an exception.
	 */
	protected final class TableCallbacks implements NameManagerDialog.Listener {
		@Override
		public void addName(final String key, final int type, final String name) {
			try {
				final TableView view = getTableView();

				view.addName(key, type, name);
			} catch (Throwable e) {
			}
		}

		@Override
		public void editName(final String key, final int total, final String name, final String value) {
			try {
				final TableView view = getTableView();

				view.editName(key, total, name, value);
			} catch (Throwable e) {
			}
		}

		@Override
		public void removeName(final String param, final int total) {
			try {
				final TableView view = getTableView();

				view.removeName(param, total);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Serves the conditional-formatting rule dialogs and the rules manager. Every method passes
	 * its arguments straight to the matching TableView method and drops any Throwable. onCancel is
	 * empty, so cancelling a delete confirmation leaves everything unchanged.
	 */
	protected final class ActionCallbacks implements DeleteConfirmationDialog.ConfirmationCallback, ValueRuleDialog.Listener, TextRuleDialog.Listener, DateRuleDialog.Listener, TopBottomRuleDialog.Listener, RulesManagerDialog.Listener {
		@Override
		public void onCancel() {

		}

		@Override
		public void addValueRule(final org.apache.poi.hssf.usermodel.g.a_2 type, final int index, final String param1) {
			try {
				final TableView view = getTableView();

				view.addValueRule(type, index, param1);
			} catch (Throwable e) {
			}
		}

		@Override
		public void addBetweenRule(final org.apache.poi.hssf.usermodel.g.a_2 type, final int index1, final String param1, final String param2) {
			try {
				final TableView view = getTableView();

				view.addBetweenRule(type, index1, param1, param2);
			} catch (Throwable e) {
			}
		}

		@Override
		public void addContainsRule(final org.apache.poi.hssf.usermodel.g.a_2 type, final String param1) {
			try {
				final TableView view = getTableView();

				view.addContainsRule(type, param1);
			} catch (Throwable e) {
			}
		}

		@Override
		public void addBeginsWithRule(final org.apache.poi.hssf.usermodel.g.a_2 type, final String param1) {
			try {
				final TableView view = getTableView();

				view.addBeginsWithRule(type, param1);
			} catch (Throwable e) {
			}
		}

		@Override
		public void addEndsWithRule(final org.apache.poi.hssf.usermodel.g.a_2 type, final String param1) {
			try {
				final TableView view = getTableView();

				view.addEndsWithRule(type, param1);
			} catch (Throwable e) {
			}
		}

		@Override
		public void addNotContainsRule(final org.apache.poi.hssf.usermodel.g.a_2 type, final String param1) {
			try {
				final TableView view = getTableView();

				view.addNotContainsRule(type, param1);
			} catch (Throwable e) {
			}
		}

		@Override
		public void addDateRule(final org.apache.poi.hssf.usermodel.g.a_2 type, final int index1) {
			try {
				final TableView view = getTableView();

				view.addDateRule(type, index1);
			} catch (Throwable e) {
			}
		}

		@Override
		public void addDuplicateRule(final org.apache.poi.hssf.usermodel.g.a_2 type) {
			try {
				final TableView view = getTableView();

				view.addDuplicateRule(type);
			} catch (Throwable e) {
			}
		}

		@Override
		public void addUniqueRule(final org.apache.poi.hssf.usermodel.g.a_2 type) {
			try {
				final TableView view = getTableView();

				view.addUniqueRule(type);
			} catch (Throwable e) {
			}
		}

		@Override
		public void addBlanksRule(final org.apache.poi.hssf.usermodel.g.a_2 type) {
			try {
				final TableView view = getTableView();

				view.addBlanksRule(type);
			} catch (Throwable e) {
			}
		}

		@Override
		public void addErrorsRule(final org.apache.poi.hssf.usermodel.g.a_2 type) {
			try {
				final TableView view = getTableView();

				view.addErrorsRule(type);
			} catch (Throwable e) {
			}
		}

		@Override
		public void addTopBottomRule(final org.apache.poi.hssf.usermodel.g.a_2 type, final int param1, final boolean param2, final boolean param3) {
			try {
				final TableView view = getTableView();

				view.addTopBottomRule(type, param1, param2, param3);
			} catch (Throwable e) {
			}
		}

		@Override
		public void addAverageRule(final org.apache.poi.hssf.usermodel.g.a_2 type, final boolean param1, final boolean param2, final int param3) {
			try {
				final TableView view = getTableView();

				view.addAverageRule(type, param1, param2, param3);
			} catch (Throwable e) {
			}
		}

		@Override
		public void deleteRule(final int param) {
			try {
				final TableView view = getTableView();

				view.deleteRule(param);
			} catch (Throwable e) {
			}
		}

		@Override
		public void editRule(final int param) {
			try {
				final TableView view = getTableView();

				view.editRule(param);
			} catch (Throwable e) {
			}
		}

		@Override
		public void moveRules(final int[] rows, final int[] cols) {
			try {
				final TableView view = getTableView();

				view.moveRules(rows, cols);
			} catch (Throwable e) {
			}
		}

		@Override
		public void clearRules() {
			try {
				final TableView view = getTableView();

				view.clearRules();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Maps soft-keyboard editor actions on the cell editor to cell navigation.
	 */
	final class EditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
			// IME action ids can carry flag bits outside the action field. Masking with
			// IME_MASK_ACTION keeps only the action, so the switch can compare against the plain
			// constants.
			final int action = actionId & EditorInfo.IME_MASK_ACTION;

			boolean result = false;

			try {
				switch (action) {
					// Next and Previous both go through handleBackKey, with false for Next and
					// true for Previous.
					case EditorInfo.IME_ACTION_NEXT:
						handleBackKey(false);

						result = true;
						break;

					case EditorInfo.IME_ACTION_PREVIOUS:
						handleBackKey(true);

						result = true;
						break;
				}
			} catch (Throwable e) {
			}

			// Only Next and Previous report the action as handled. Every other action, and an
			// exception thrown in handleBackKey, returns false, so the TextView applies its
			// default handling.
			return result;
		}
	}

	/**
	 * Confirms adding data validation. On the positive button it builds a DataValidationTask for
	 * the active sheet and the stored range and model, and runs it through TaskRunner;
	 * DataValidationCallback later applies the result to the table view. Any other button does
	 * nothing.
	 */
	private final class ConfirmClickListener implements DialogInterface.OnClickListener {
		private org.apache.poi.hssf.usermodel.h.g chart;
		private org.apache.poi.hssf.b.b range;

		public ConfirmClickListener(final org.apache.poi.hssf.usermodel.h.g model,
									final org.apache.poi.hssf.b.b range) {
			this.chart = model;
			this.range = range;
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				final org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet();
				final DataValidationCallback callback = new DataValidationCallback();
				TaskRunner.execute(new DataValidationTask(ExcelViewer.this, sheet, this.range, this.chart, callback));
			}
		}
	}

	/**
	 * Works like ConfirmClickListener, but adds a neutral button that reopens the data validation
	 * dialog instead of running the task. The negative button matches no case and does nothing.
	 */
	private final class ConfirmClickListener2 implements DialogInterface.OnClickListener {
		private org.apache.poi.hssf.usermodel.h.g sheetModel;
		private org.apache.poi.hssf.b.b range;

		public ConfirmClickListener2(final org.apache.poi.hssf.usermodel.h.g model,
									 final org.apache.poi.hssf.b.b range) {
			this.sheetModel = model;
			this.range = range;
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			switch (which) {
				case DialogInterface.BUTTON_NEUTRAL:
					reopenDataValidationDialog();
					break;

				case DialogInterface.BUTTON_POSITIVE:
					final org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet();
					final DataValidationCallback callback = new DataValidationCallback();
					TaskRunner.execute(new DataValidationTask(ExcelViewer.this, sheet, this.range, this.sheetModel, callback));

			}
		}
	}

	/**
	 * Runs the PDF export to the stored uri only when the user confirms with the positive button.
	 */
	private final class UriConfirmListener implements DialogInterface.OnClickListener {
		private Uri uri;

		private UriConfirmListener(final Uri uri) {
			this.uri = uri;
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				startPdfExport(this.uri);
			}
		}
	}

	/**
	 * Picking an entry in the list shows the chart at that position.
	 */
	final class IndexChangeListener implements ListPickerDialog.Listener {
		@Override
		public void onItemPicked(final int index) {
			showChartAtIndex(index);
		}
	}

	/**
	 * Receives the finished validation from DataValidationTask and applies it through the table
	 * view, with the same range and parameters.
	 */
	private final class DataValidationCallback implements DataValidationTask.Callback {
		@Override
		public void onValidationAdded(final org.apache.poi.hssf.b.b range, final AddDataValidationCommand.Params params) {
			try {
				final TableView view = getTableView();

				view.addDataValidation(range, params);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Orders strings ignoring case. For example, "apple" sorts before "Banana":
	 * compareToIgnoreCase compares 'a' with 'b' and returns a negative value, whereas a
	 * case-sensitive compare would put "Banana" first because 'B' (66) is less than 'a' (97).
	 */
	private static final class CaseInsensitiveComparator implements Comparator {
		@Override
		public int compare(final Object lhs, final Object rhs) {
			// The casts mean both arguments have to be Strings or null; any other type throws
			// ClassCastException.
			final String key1 = (String) lhs;
			final String key2 = (String) rhs;

			// A null left operand is checked first and always returns -1, so it sorts ahead of the
			// right operand. A null right operand with a non-null left operand returns 1.
			if (key1 == null) {
				return -1;
			}

			if (key2 == null) {
				return 1;
			}

			return key1.compareToIgnoreCase(key2);
		}
	}

	/**
	 * Starts or stops the auto-hide countdown when auto-hide is toggled, but only if the helper
	 * exists and the settings enable auto-hide. With hide true the 15 second timer is restarted;
	 * with false it is cancelled.
	 */
	public final class AutoHideListener implements AutoHideCallback {
		@Override
		public void onAutoHideToggled(final boolean hide) {
			try {
				if (autoHideHelper != null &&
						getAutoHideSettings().isEnabled()) {
					if (hide) {
						autoHideHelper.restartTimer();
					} else {
						autoHideHelper.cancelTimer();
					}
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Owns the single auto-hide Timer. Each toolbar interaction restarts the countdown, so the
	 * hide fires 15 seconds after the last interaction.
	 */
	public final class AutoHideHelper implements ToolbarMenu.InteractionListener {
		private Timer timer;

		public void cancelTimer() {
			if (timer == null) {
				return;
			}

			try {
				// A cancelled java.util.Timer cannot schedule tasks again. After cancel and purge
				// the field is therefore cleared, and restartTimer creates a fresh Timer.
				timer.cancel();
				timer.purge();
				timer = null;
			} catch (Throwable e) {
			}
		}

		public void restartTimer() {
			try {
				// Cancelling first keeps at most one pending hide. Without it, each restart would
				// leave another Timer thread with its own pending hide.
				cancelTimer();

				// Only schedule the delayed hide while the table is not being used
				if (!getTableView().isInteracting()) {
					timer = new Timer();
					// The delay is 15000 milliseconds, that is 15 seconds.
					timer.schedule(new HideTimerTask(), 15000L);
				}
			} catch (Throwable e) {
			}
		}

		@Override
		public void onInteraction() {
			restartTimer();
		}
	}

	/**
	 * Fires when the auto-hide delay runs out and calls refreshFormulaView. It runs on the Timer's
	 * own background thread, not the UI thread. Exceptions are swallowed, because a TimerTask that
	 * throws ends its Timer thread.
	 */
	private final class HideTimerTask extends TimerTask {
		public HideTimerTask() {
		}

		@Override
		public void run() {
			try {
				refreshFormulaView();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Handles a password entered to remove protection from the sheet at index.
	 */
	private final class CellPasswordCallback implements UnprotectSheetDialog.Listener {
		@Override
		public void onPasswordEntered(final int index, final char[] password) {
			final ExcelViewer viewer = ExcelViewer.this;

			try {
				final TableView table = viewer.getTableView();

				// With no table view there is nothing to unprotect, so the entry is ignored
				// without a message.
				if (table == null) {
					return;
				}

				org.apache.poi.hssf.usermodel.bb protection = null;

				if (viewer.workbook != null) {
					final org.apache.poi.hssf.usermodel.aq sheet = viewer.workbook.f(index);

					if (sheet != null) {
						protection = sheet.B();
					}
				}

				// Returns without a toast when no protection value is found or its a flag is set.
				// Only a failed check shows the invalid-password message.
				if (protection == null || protection.a) {
					return;
				}

				// The password is checked twice. First d is called with the value from
				// be.a(password); if that fails, c is called with the value from
				// protection.a(password). Either check passing unlocks the sheet.
				final int hash = org.apache.poi.hssf.usermodel.be.a(password);
				boolean unlocked = protection.d(hash);

				if (!unlocked) {
					unlocked = protection.c(protection.a(password));
				}

				// On success the table view unprotects the sheet; on failure a long toast appears
				// on the host activity.
				if (unlocked) {
					table.unprotectSheet(index);
				} else {
					Toast.makeText(viewer.activity, R.string.excel_protect_password_invalid_msg, Toast.LENGTH_LONG).show();
				}
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Follows the same flow as CellPasswordCallback, for workbook protection. The protection value
	 * comes from workbook.M(), the checks are c(hash) and then e(b(password)), and success calls
	 * unprotectWorkbook.
	 */
	private final class RangePasswordCallback implements UnprotectWorkbookDialog.Listener {
		@Override
		public void onPasswordEntered(final char[] password) {
			final ExcelViewer viewer = ExcelViewer.this;

			try {
				final TableView table = viewer.getTableView();

				if (table == null) {
					return;
				}

				org.apache.poi.hssf.usermodel.be protection = null;

				if (viewer.workbook != null) {
					protection = viewer.workbook.M();
				}

				if (protection == null || protection.a) {
					return;
				}

				final int hash = org.apache.poi.hssf.usermodel.be.a(password);
				boolean unlocked = protection.c(hash);

				if (!unlocked) {
					unlocked = protection.e(protection.b(password));
				}

				if (unlocked) {
					table.unprotectWorkbook();
				} else {
					Toast.makeText(viewer.activity, R.string.excel_protect_password_invalid_msg, Toast.LENGTH_LONG).show();
				}
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Handles a password entered together with flags for the sheet at index, and applies sheet
	 * protection when protection.a accepts them.
	 */
	private final class SheetPasswordCallback implements SheetPasswordDialog.Listener {
		@Override
		public void onPasswordEntered(final int index, final org.apache.poi.hssf.b.d flags, final char[] password) {
			final ExcelViewer viewer = ExcelViewer.this;

			try {
				final TableView table = viewer.getTableView();

				if (table == null) {
					return;
				}

				org.apache.poi.hssf.usermodel.aq sheet = null;
				org.apache.poi.hssf.usermodel.bb protection = null;

				if (viewer.workbook != null) {
					sheet = viewer.workbook.f(index);

					if (sheet != null) {
						protection = sheet.B();
					}
				}

				if (protection == null || protection.a) {
					return;
				}

				// The hash and the list from protection.b(password) are each computed once. Both
				// go to protection.a with the sheet and flags, and when it accepts, the same two
				// values are passed to applySheetProtection, so what is applied matches what was
				// checked.
				final int hash = org.apache.poi.hssf.usermodel.be.a(password);
				final ArrayList<org.apache.poi.hssf.usermodel.bb.b> result = protection.b(password);

				if (protection.a(sheet, flags, hash, result)) {
					table.applySheetProtection(index, hash, result);
				} else {
					Toast.makeText(viewer.activity, R.string.excel_protect_password_invalid_msg, Toast.LENGTH_LONG).show();
				}
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Passes protected-range add, delete and edit requests from RangeProtectionDialog on to the
	 * table view. Requests are ignored when there is no view.
	 */
	private final class TableOpsCallback implements RangeProtectionDialog.Listener {
		@Override
		public void onRangeAdded(
				final int index,
				final String title,
				final int state,
				final ArrayList<org.apache.poi.hssf.b.b> ranges) {
			final ExcelViewer viewer = ExcelViewer.this;

			try {
				final TableView table = viewer.getTableView();

				if (table == null) {
					return;
				}

				table.addRangeProtection(index, title, state, ranges);
			} catch (Throwable t) {
			}
		}

		@Override
		public void onRangeDeleted(final int index, final String title) {
			final ExcelViewer viewer = ExcelViewer.this;

			try {
				final TableView table = viewer.getTableView();

				if (table == null) {
					return;
				}

				table.removeRangeProtection(index, title);
			} catch (Throwable t) {
			}
		}

		@Override
		public void onRangeUpdated(final int index, final String origTitle,
								   final String newTitle, final int intersectionState, final org.apache.poi.hssf.usermodel.ba from,
								   final String onSheet, final org.apache.poi.hssf.usermodel.ba to, final long activeState,
								   final ArrayList<org.apache.poi.hssf.b.b> ranges) {
			final ExcelViewer viewer = ExcelViewer.this;

			try {
				final TableView table = viewer.getTableView();

				if (table == null) {
					return;
				}

				table.editRangeProtection(
						index, origTitle, newTitle, intersectionState,
						from, onSheet, to, activeState, ranges);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Passes the three values from ProtectSheetDialog to protectSheet unchanged, and does nothing
	 * when there is no table view.
	 */
	private final class CellOpsCallback implements ProtectSheetDialog.Listener {
		@Override
		public void onProtectSheet(final int index1, final int index2, final int index3) {
			final ExcelViewer viewer = ExcelViewer.this;

			try {
				final TableView table = viewer.getTableView();

				if (table == null) {
					return;
				}

				table.protectSheet(index1, index2, index3);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Passes the two values from ProtectWorkbookDialog to protectWorkbook unchanged, and does
	 * nothing when there is no table view.
	 */
	private final class IndexOpsCallback implements ProtectWorkbookDialog.Listener {
		@Override
		public void onProtectWorkbook(final int index1, final int index2) {
			final ExcelViewer viewer = ExcelViewer.this;

			try {
				final TableView table = viewer.getTableView();

				if (table == null) {
					return;
				}

				table.protectWorkbook(index1, index2);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Runs an ExcelTask off the UI thread while a progress dialog is shown. A null task does
	 * nothing and leaves the dialog open.
	 */
	protected final class ProgressTask implements Runnable {
		private ProgressDialog progressDialog;
		private ExcelTask task;

		protected ProgressTask(
				final ProgressDialog dialog,
				final ExcelTask command) {
			progressDialog = dialog;
			task = command;
		}

		@Override
		public void run() {
			// The workbook monitor is held for the whole task, including the error report. Any
			// other code that synchronizes on workbook waits until the task has finished.
			synchronized (workbook) {
				if (task != null) {
					Throwable exception = null;

					try {
						task.perform();

						// A full table refresh is posted on both success and failure, so the view
						// is redrawn from the workbook's current state whatever the task managed
						// to change.
						runOnUi(new TableRefreshRunnable());
					} catch (Throwable t) {
						exception = t;

						runOnUi(new TableRefreshRunnable());
					} finally {
						// Dismissal sits in finally, so the dialog closes even when perform
						// throws.
						progressDialog.dismiss();
					}

					// The exception is kept rather than reported in the catch block, so
					// reportError runs only after the progress dialog has been dismissed.
					if (exception != null) {
						reportError(exception);
					}
				}
			}
		}
	}

	/**
	 * Captures an index so that onIndexSelected can run later, for example when posted as a
	 * Runnable.
	 */
	protected final class IndexRunnable implements Runnable {
		int index = 0;

		public IndexRunnable(final int index) {
			this.index = index;
		}

		@Override
		public void run() {
			onIndexSelected(index);
		}
	}

	/**
	 * Listener for the input prompt shown before opening the document at uri.
	 */
	protected final class OpenPromptListener implements InputPrompt.Listener {
		private Uri uri;

		public OpenPromptListener(final Uri uri) {
			this.uri = uri;
		}

		@Override
		public void onCancelled() {
			// Cancelling reports to the activity first and then finishes it, so the activity
			// closes without a document.
			activity.onOpenCancelled();
			activity.finish();
		}

		@Override
		public void onInput(final String value) {
			try {
				// The entered string is passed to openDocument along with the stored uri. Any
				// failure goes to failed instead of propagating into the prompt.
				openDocument(uri, value);
			} catch (Throwable e) {
				failed(e);
			}
		}
	}

	/**
	 * A picked colour becomes the font colour. Clearing the colour is ignored.
	 */
	protected final class ColorPickListener implements ColorPickerPopup.ColorListener {
		@Override
		public void onColorPicked(final int color) {
			setFontColor(color);
		}

		@Override
		public void onColorCleared() {
		}
	}

	/**
	 * Redraws the whole table. ProgressTask posts it through runOnUi rather than calling
	 * refreshAll from its worker thread.
	 */
	protected final class TableRefreshRunnable implements Runnable {
		@Override
		public void run() {
			final TableView view = getTableView();

			view.refreshAll();
		}
	}

	/**
	 * Applies a picked colour to borders. A missing borders button ends the call quietly.
	 */
	protected final class BordersColorListener implements ColorPickerPopup.ColorListener {
		@Override
		public void onColorPicked(final int color) {
			try {
				final BordersButton button = getBordersButton();

				if (button == null) {
					return;
				}

				// The colour is set on the button first and the borders are then applied to the
				// selection. postInvalidate then redraws the button and can be called from any
				// thread.
				button.setBordersColor(color);
				applyBordersToSelection();

				button.postInvalidate();
			} catch (Throwable e) {
			}
		}

		@Override
		public void onColorCleared() {
		}
	}

	/**
	 * Timer task that cancels any pending auto-hide before refreshView, so a hide does not fire
	 * just after the refresh. It runs on the Timer's thread, and exceptions are swallowed so that
	 * thread survives.
	 */
	protected final class RefreshTask extends TimerTask {
		@Override
		public void run() {
			try {
				cancelHideTimer();
				refreshView();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Handles the PDF export dialog. The cancelled flag set by onCancel is read later by
	 * PdfProgressCallback.
	 */
	final class PdfExportListener implements PdfExportDialog.Listener {
		boolean cancelled = false;

		@Override
		public void onExport(final ParcelFileDescriptor.AutoCloseOutputStream stream, final PdfSheetRange[] sheets, final PdfExportDialog.Callback callback) {
			try {
				// Each export gets a new PdfExporter that writes to the given stream, with the
				// dialog callback wrapped in PdfProgressCallback.
				final PdfExporter exporter = new PdfExporter(ExcelViewer.this, stream, new PdfProgressCallback(callback), sheets);

				// The started flag keeps the exporter's thread from launching twice. It is set
				// only after start succeeds, so if start throws it stays false.
				if (!exporter.started) {
					try {
						new WorkerThread(exporter).start();

						exporter.started = true;
					} catch (Throwable t) {
					}
				}
			} catch (Throwable t) {
				// If building or starting the exporter fails, the pdfExporter field is cleared.
				pdfExporter = null;
			}
		}

		@Override
		public void onCancel() {
			cancelled = true;
		}

		@Override
		public void onExportStarted() {
			// Table rendering is switched off while the export runs; onExportEnded switches it
			// back on.
			tableState.rendering = false;
		}

		@Override
		public void onExportEnded() {
			// Rendering is restored first, then the action bar is released, then a redraw is
			// requested if a table view still exists.
			tableState.rendering = true;

			releaseActionBar();

			final TableView view = getTableView();

			if (view != null) {
				view.postInvalidate();
			}
		}

		/**
		 * Passes exporter results back to the export dialog.
		 */
		protected final class PdfProgressCallback implements PdfExporter.ProgressListener {
			PdfExportDialog.Callback callback = null;

			private PdfProgressCallback(final PdfExportDialog.Callback c) {
				this.callback = c;
			}

			@Override
			public void onExportFinished(final boolean result) {
				try {
					// The dialog callback always receives the result first, even after a cancel.
					// Cancelling only suppresses the status message that follows.
					callback.onFinished(result);

					if (cancelled) {
						return;
					}

					if (result) {
						showStatusRes(R.string.exporttopdf_toast_failed);
					}
				} catch (Throwable e) {
				}
			}

			/**
			 * Gives the exporter the host activity field, which is null until it has been
			 * assigned.
			 */
			@Override
			public Activity getHostActivity() {
				return activity;
			}
		}
	}
}
