/*
 * Hosts a spreadsheet workbook on top of ToolbarFragment and turns toolbar, menu, dialog and timer
 * events into actions on the shown table and its sheets. The fields hold the loaded workbook, the
 * host activity, the editing and selection state, and several timers, and the nested classes use
 * them to call back into the viewer from dialogs, list clicks and timer threads. handleMenuItem is
 * the central dispatcher: it maps a menu or toolbar id to an action, often first checking the
 * active sheet and falling back to showSheetOptions. Paid features pass through StatManager.report
 * and FeaturesCheck.run before they act. Every id that reaches the dispatch ends with
 * hideFilterPopupAsync and scheduleRefresh. An idle timer, restarted on each user activity, hides
 * the toolbars after fifteen seconds without input.
 */
package com.dalnevia.office.excel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Toast;
import com.fenlerel.registration2.FeaturesCheck;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.android.ui.tworowsmenu.ToggleButtonWithTooltip;
import com.dalnevia.office.excel.clipboard.ClipboardWrapper;
import com.dalnevia.office.excel.tableView.ChartSelection;
import com.dalnevia.office.excel.tableView.ChartView;
import com.dalnevia.office.excel.tableView.SearchParams;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.ui.BordersMenu;
import com.dalnevia.office.excel.ui.CellActionDialogs;
import com.dalnevia.office.excel.ui.CellContextMenu;
import com.dalnevia.office.excel.ui.CellEditPopup;
import com.dalnevia.office.excel.ui.ChartData;
import com.dalnevia.office.excel.ui.ChartEditDialog;
import com.dalnevia.office.excel.ui.ExcelFilterPanel;
import com.dalnevia.office.excel.ui.IconListAdapter;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.SheetDialogs;
import com.dalnevia.office.excel.ui.SheetTab;
import com.dalnevia.office.excel.ui.ToolbarPanel;
import com.dalnevia.office.googleAnaliticsTracker.EventTracker;
import com.dalnevia.office.googleAnaliticsTracker.StatArg;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.ui.AnchoredPopup;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.SheetNameDialog;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.util.DialogUtils;
import java.io.IOException;
import java.util.Deque;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements a long list of listener and callback interfaces so the viewer can hand itself (this)
 * to the dialogs, panels and popups it opens, such as SheetNameDialog (as both name listener and
 * validator), ChartEditDialog (as apply and edit callback) and the SheetDialogs helpers. Results
 * from those dialogs therefore come back as method calls on this same object and act on the shared
 * fields declared below.
 */
public class ExcelViewer extends ToolbarFragment implements DialogInterface.OnDismissListener,View.OnClickListener,View.OnFocusChangeListener, Animation.AnimationListener,
		com.fenlerel.customUi.CustomUiCallbacks.Listener, ExcelSettings.Listener, com.dalnevia.office.excel.load.DocumentLoader.LoadListener,
		com.dalnevia.office.excel.ProgressTask.ProgressHandle, com.dalnevia.office.excel.SheetOperations.Callback,
		TableView.EditListener, TableView.MessageListener, TableView.ViewCallbacks, InlineCellText.HeightChangeListener, InlineCellText.SelectionChangeListener,
		com.dalnevia.office.excel.ui.StylePanel.Listener, com.dalnevia.office.excel.ui.CellsPanel.Callback, SheetDialogs.Callback,
		com.dalnevia.office.excel.ui.BorderCommitter, com.dalnevia.office.excel.ui.PopupBarController.PopupCallback,
		com.dalnevia.office.excel.ui.SearchPanel.Listener, ToolbarPanel.Listener, com.dalnevia.office.excel.ui.FormatPanel.Listener,
		com.dalnevia.office.excel.ui.FormatPanel.ChangeListener, ChartEditDialog.ApplyCallback, ChartEditDialog.EditCallback,
		com.dalnevia.office.excel.ui.DataValidationDialog.Listener, com.dalnevia.office.ui.DocumentHost, com.dalnevia.office.ui.SaveListener,
		com.dalnevia.office.ui.MenuHost, com.dalnevia.office.ui.FindActionCallback, SheetNameDialog.NameListener,
		SheetNameDialog.NameValidator, com.dalnevia.office.ui.common.list.ListPopup.Listener, org.apache.poi.hssf.usermodel.ag.c {
	static final String[] LABELS;
	static final String[] DESCRIPTIONS;
	boolean initialized;
	/**
	 * Created elsewhere and may be null. Every use here checks for null first, so auto-hide is
	 * simply skipped when there is no helper.
	 */
	public AutoHideHelper autoHideHelper;
	com.dalnevia.office.excel.load.DocumentLoader documentLoader;
	private InputMethodManager inputMethodManager;
	private String lastPath;
	/**
	 * The loaded workbook. handleMenuItem returns at once while this is null, so no menu action
	 * can run before a document is loaded. Many branches look up the active sheet through it with
	 * f(index).
	 */
	public org.apache.poi.hssf.usermodel.ax workbook;
	private com.dalnevia.office.fonts.FontList fontList = null;
	public boolean fullScreen = false;
	String pendingText = null;
	boolean loaded = false;
	public boolean modified = false;
	Object lock = new Object();
	private boolean firstStart = true;
	private boolean paused = false;
	private boolean resumed = false;
	public Menu optionsMenu = null;
	private String fileName = null;
	private boolean saving = false;
	private int orientation = 0;
	private View rootView = null;
	/**
	 * Shared selection state. The cell color, text color and horizontal alignment actions call
	 * markEdited on it once they have been applied to the selection.
	 */
	public SelectionState selectionState = new SelectionState();
	String sheetName = null;
	/**
	 * Passed to applyCellColor when the highlight button itself is tapped, as opposed to its
	 * arrow, which opens a color menu.
	 */
	private int highlightColor = -2560;
	/**
	 * Passed to setFontColor when the text color button itself is tapped. The arrow next to it
	 * opens ColorMenus.showTextColor instead.
	 */
	private int textColor = -16777216;
	boolean editing = false;
	/**
	 * Starts with empty search and replace strings and three boolean flags (false, false, true).
	 * It keeps one set of parameters across search operations for this viewer.
	 */
	SearchParams searchParams = new SearchParams("", "", false, false, true);
	Timer refreshTimer = null;
	Timer hideTimer = null;
	Timer autoSaveTimer = null;
	/**
	 * Holds the find mode started by the find action. That branch only starts a new find mode
	 * while this is null, so tapping the action again does not stack a second mode.
	 */
	Object actionMode = null;
	ExcelFilterPanel filterPanel = null;
	CellEditPopup cellEditPopup = null;
	public android.support.v7.view.b selectionActionMode = null;
	public android.support.v7.view.b formatActionMode = null;
	/**
	 * Only non-null for the short span of a camera capture in handleMenuItem. It is set, used for
	 * takePicture and then cleared again in the same block.
	 */
	private com.dalnevia.office.util.PictureCapture toolbarHelper = null;
	/**
	 * Path returned by the camera capture helper. It is reset to null when starting the capture
	 * throws, so a failed attempt does not leave an old path behind.
	 */
	String cameraImagePath = null;
	CellContextMenu contextMenu = null;
	public String[] recentFiles = null;
	/**
	 * When false, handleMenuItem decides for each item whether to hide the filter panels or to
	 * restart the auto-hide idle timer before it dispatches the item.
	 */
	public boolean autoCommit = true;
	Deque<Runnable> pendingTasks = null;
	/**
	 * Starts as its own RectF built from DEFAULT_RECT. The RectF copy constructor copies the
	 * coordinates, so changing visibleRect leaves DEFAULT_RECT unchanged.
	 */
	public RectF visibleRect = new RectF(ExcelViewer.DEFAULT_RECT);
	public com.dalnevia.office.excel.formattedText.FormattedTextLayout textLayout = null;
	/**
	 * Receives the bold, italic, underline, strikethrough, wrap, merge and gridline toggles, and
	 * is also the entry point for currency and percent. Every use is guarded by a null check, so
	 * those items do nothing while it is unset.
	 */
	private CellFormatter navigator = null;
	private ProgressDialog progressDialog = null;
	private String exportPath = null;
	public ChartSelection chartSelection = null;
	/**
	 * The host activity. It is used as the context for dialogs, toasts and icons, and as the
	 * argument to every FeaturesCheck.run gate.
	 */
	public FileOpenActivity activity = null;
	public com.dalnevia.office.excel.ui.SheetStatusBar statusBar = null;
	private SheetInfo[] sheetInfos = null;
	private boolean exporting = false;
	public KeyboardHelper keyboardHelper = null;
	private boolean closing = false;

	/**
	 * Maps a list click to a boolean: position 0 gives applyListChoice(true) and every other
	 * position gives false. For example, tapping the second row (position 1) calls
	 * applyListChoice(false).
	 */
	private final class ToggleItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			boolean first = position == 0;
			ExcelViewer.this.applyListChoice(first);
		}
	}

	public interface BooleanCallback {
		void onAutoHideToggled(boolean checked);
	}

	/**
	 * Runs on the java.util.Timer background thread, not the UI thread. It cancels any pending
	 * hide before refreshing, so a refresh is not followed at once by an auto-hide. All throwables
	 * are swallowed because an exception escaping a TimerTask ends its Timer thread, and any later
	 * scheduling on that Timer would fail.
	 */
	protected final class RefreshTask extends TimerTask {
		@Override
		public final void run() {
			try {
				cancelHideTimer();
				refreshView();
			} catch (Throwable ex) {
			}
		}
	}

	/**
	 * Forwards the three values picked in a ValuePickerDialog to the table view in the same order.
	 * When no table view exists the picked values are dropped silently.
	 */
	private final class ValuePickedListener implements com.dalnevia.office.excel.ui.ValuePickerDialog.Listener {
		@Override
		public final void onValuesPicked(int first, int second, int third) {
			ExcelViewer viewer = ExcelViewer.this;
			try {
				TableView view = viewer.getTableView();
				if (view == null)
					return;
				view.applyPickedValues(first, second, third);
			} catch (Throwable ex) {
			}
		}
	}

	/**
	 * Only acts when an AutoHideHelper exists and auto-hide is enabled in the settings. A checked
	 * state restarts the idle countdown and an unchecked state cancels it, so turning the toggle
	 * off stops any pending hide.
	 */
	public final class AutoHideToggle implements BooleanCallback {
		@Override
		public final void onAutoHideToggled(boolean checked) {
			try {
				if (autoHideHelper != null && getAutoHideSettings().isEnabled()) {
					if (checked) {
						autoHideHelper.restartIdleTimer();
						return;
					}
					autoHideHelper.cancelIdleTimer();
				}
			} catch (Throwable ex) {
			}
		}
	}

	/**
	 * Implements the two-row menu's idle listener: each report of user activity restarts a single
	 * fifteen-second countdown, and HideTask calls onIdleTimeout when it runs out. At most one
	 * idle Timer exists at a time, because each restart cancels the previous one first.
	 */
	public final class AutoHideHelper implements com.dalnevia.android.ui.tworowsmenu.TwoRowMenu.IdleListener {
		private Timer idleTimer;

		/**
		 * A cancelled java.util.Timer cannot accept new tasks, so the reference is cleared after
		 * cancel and purge. restartIdleTimer then always builds a fresh Timer instead of reusing
		 * this one.
		 */
		public final void cancelIdleTimer() {
			if (idleTimer == null)
				return;
			try {
				idleTimer.cancel();
				idleTimer.purge();
				idleTimer = null;
			} catch (Throwable ex) {
			}
		}

		public final void restartIdleTimer() {
			try {
				// Cancelling first guarantees that only one HideTask is pending. Without it, every
				// user action would add another task and the toolbars would hide fifteen seconds
				// after the first action rather than the last.
				cancelIdleTimer();
				// The toolbars stay visible while a text box is being edited
				if (!getTableView().isTextBoxEditing()) {
					idleTimer = new Timer();
					// 15000 ms is 15 seconds of inactivity before HideTask fires. While a text box
					// is being edited no timer is created at all, so the toolbars stay up until
					// editing ends and activity restarts the countdown.
					idleTimer.schedule(new HideTask(), 15000L);
				}
			} catch (Throwable ex) {
			}
		}

		@Override
		public final void onUserActivity() {
			restartIdleTimer();
		}
	}

	/**
	 * Runs on the idle Timer's own thread and calls onIdleTimeout. As in RefreshTask, throwables
	 * are swallowed so a failure cannot end the Timer thread with an exception.
	 */
	private final class HideTask extends TimerTask {
		public HideTask() {
		}

		@Override
		public final void run() {
			try {
				onIdleTimeout();
			} catch (Throwable ex) {
			}
		}
	}

	/**
	 * Captures a rule and a range at construction and applies them when the dialog is confirmed.
	 * Only the positive button acts: it opens ApplyRuleDialog for the active sheet, the captured
	 * range and rule, and a RangeApplyCallback. Any other button does nothing.
	 */
	private final class ApplyRuleClickListener implements DialogInterface.OnClickListener {
		private org.apache.poi.hssf.usermodel.h.g rule;
		private org.apache.poi.hssf.b.b range;

		public ApplyRuleClickListener(org.apache.poi.hssf.usermodel.h.g rule, org.apache.poi.hssf.b.b range) {
			this.rule = rule;
			this.range = range;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet2();
				RangeApplyCallback callback = new RangeApplyCallback();
				DialogUtils.show(new com.dalnevia.office.excel.ui.ApplyRuleDialog(ExcelViewer.this, sheet, range, rule,
						callback));
			}
		}
	}

	public interface IOAction {
		void execute() throws IOException;
	}

	/**
	 * Calls invalidate on the table view with no null check, so it expects the view to exist. It
	 * is meant to run on the UI thread, because View.invalidate is only valid there.
	 */
	protected final class InvalidateRunnable implements Runnable {
		@Override
		public final void run() {
			TableView view = getTableView();
			view.invalidate();
		}
	}

	/**
	 * Returns true for every item except those falling through to the superclass handler, whose
	 * result is returned instead. A thrown exception is swallowed and the current result returned.
	 * An unloaded workbook consumes the item without doing anything. The view argument is the
	 * tapped control; several popups below use it as their anchor.
	 */
	public final boolean handleMenuItem(MenuItem menuItem, View view) {
		boolean result = true;
		if (workbook == null)
			return true;
		try {
			updateFocusedFields();
			int itemId = menuItem.getItemId();
			// handleCommonItem gets the first chance at every id. When it claims one, the method
			// returns right away and skips the filter-panel handling, hideFilterPopupAsync and
			// scheduleRefresh at the end.
			if (handleCommonItem(itemId))
				return true;
			// Only without auto-commit does the choice between hiding the filter panels and
			// keeping the toolbar active apply. With autoCommit true this whole block is skipped.
			if (!autoCommit) {
				// Formatting and undo/redo items keep the toolbar shown, most others hide the filter panels
				if ((itemId != R.id.excel_bold)
						&& (itemId != R.id.excel_italic)
						&& (itemId != R.id.excel_underline)
						&& (itemId != R.id.excel_strikethrough)
						&& (itemId != R.id.excel_border)
						&& (itemId != R.id.excel_highlight_button)
						&& (itemId != R.id.excel_text_color_button)
						&& (itemId != R.id.excel_align_left)
						&& (itemId != R.id.excel_align_center)
						&& (itemId != R.id.excel_align_right)
						&& (itemId != R.id.excel_valign_top)
						&& (itemId != R.id.excel_valign_center)
						&& (itemId != R.id.excel_valign_bottom)
						&& (itemId != R.id.go_premium_button_actionbar)
						&& (itemId != R.id.excel_undo)
						&& (itemId != R.id.excel_undo_active)
						&& (itemId != R.id.excel_redo)
						&& (itemId != R.id.excel_redo_active)) {
					// Copy, cut and paste hide the filter panels only outside text-box editing.
					// The arrow buttons, delete, data validation and open-recent items keep them,
					// since each opens a menu anchored to the tapped view. Every other item hides
					// them.
					if ((itemId == R.id.excel_paste)
							|| (itemId == R.id.excel_copy)
							|| (itemId == R.id.excel_cut)) {
						if (!getTableView().isTextBoxEditing())
							hideFilterPanels();
					} else if ((itemId != R.id.excel_border_arrow)
							&& (itemId != R.id.excel_highlight_arrow)
							&& (itemId != R.id.excel_text_color_arrow)
							&& (itemId != R.id.excel_delete)
							&& (itemId != R.id.excel_data_validation)
							&& (itemId != R.id.excel_open_recent))
						hideFilterPanels();
				} else {
					// The formatting, alignment, premium and undo/redo items restart the idle
					// countdown instead, so the toolbar stays visible for the next tap.
					if (autoHideHelper != null) {
						autoHideHelper.restartIdleTimer();
					}
				}
			}
			// Fetched once and reused by most branches, though a few call getTableView() again.
			TableView tableView = getTableView();
			if (!handleCommonItem(menuItem.getItemId())) {
				if (itemId == R.id.excel_fit_column) {
					EventTracker.trackEvent("Excel", "menu", "excel_fit_column");
					tableView.fitColumnsToWindow(activity);
				} else if (itemId == R.id.excel_filter_menu) {
					EventTracker.trackEvent("Excel", "menu", "excel_filter_menu");
					// Paid features follow one pattern: StatManager.report records the attempt
					// first, then FeaturesCheck.run decides whether the action may run. When it
					// returns false the action is skipped and nothing else happens.
					// applyFilter(false) adds the filter and applyFilter(true) removes it.
					StatManager.report(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
							"INSERT_FILTER");
					if (FeaturesCheck.run(activity,
							FeaturesCheck.INSERT_FILTER, false)) {
						applyFilter(false);
					}
				} else if (itemId == R.id.excel_removefilter_menu) {
					EventTracker.trackEvent("Excel", "menu", "excel_removefilter_menu");
					StatManager.report(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
							"INSERT_FILTER");
					if (FeaturesCheck.run(activity,
							FeaturesCheck.INSERT_FILTER, false)) {
						applyFilter(true);
					}
				} else if (itemId == R.id.excel_cell_content) {
					EventTracker.trackEvent("Excel", "menu", "excel_cell_content");
					// The text of the active cell is shown in a plain message dialog. An empty or
					// null cell opens nothing.
					String message = getTableView().getActiveCellText(false);
					if ((message != null) && (message.length() > 0)) {
						android.support.v7.app.d.a_2 dialog = new android.support.v7.app.d.a_2(activity);
						dialog.b(message);
						android.support.v7.app.d dialog2 = dialog.a();
						// A tap outside the dialog closes it, and the owner activity ties the
						// dialog to the host activity.
						dialog2.setCanceledOnTouchOutside(true);
						dialog2.setOwnerActivity(activity);
						DialogUtils.show(dialog2);
					}
				} else if (itemId == R.id.excel_edit_comment) {
					EventTracker.trackEvent("Excel", "menu", "excel_edit_comment");
					showInputBar();
				} else if (itemId == R.id.excel_insert_comment) {
					EventTracker.trackEvent("Excel", "menu", "excel_insert_comment");
					showInputBar();
				} else if (itemId == R.id.excel_insert_hyperlink) {
					EventTracker.trackEvent("Excel", "menu", "excel_insert_hyperlink");
					openCellMenu();
				} else if (itemId == R.id.excel_edit_hyperlink) {
					EventTracker.trackEvent("Excel", "menu", "excel_edit_hyperlink");
					openCellMenu();
				} else if ((itemId == R.id.excel_edit)
						|| (itemId == R.id.excel_edit_chart)) {
					// Chart editing only happens while the chart view is shown. Otherwise this
					// item does nothing, and the paid-feature report is not sent either.
					ChartView chartView = (ChartView) rootView.findViewById(R.id.excel_chartview);
					if (chartView != null && chartView.isShown()) {
						StatManager.report(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
								"EDIT_CHARTS");
						if (FeaturesCheck.run(activity,
								FeaturesCheck.EDIT_CHARTS, false)) {
							try {
								// Sheet check used by many branches: the active sheet is fetched
								// with f(index) and its B() value read. When that value is
								// non-null and the chosen check passes (E() here),
								// showSheetOptions is shown in place of the requested action.
								int sheetIndex = getActiveSheetIndex();
								org.apache.poi.hssf.usermodel.bb ranges = null;
								if (workbook != null) {
									org.apache.poi.hssf.usermodel.aq sheet = workbook.f(sheetIndex);
									if (sheet != null) {
										ranges = sheet.B();
									}
								}

								if ((ranges != null) && (ranges.E())) {
									showSheetOptions(sheetIndex);
								} else {
									// The visibility is checked again inside the try block before
									// a chart is read, so the editor opens only while the chart
									// view is still shown.
									ChartView shownChart = (ChartView) rootView.findViewById(R.id.excel_chartview);
									if (shownChart != null && shownChart.isShown()) {
										org.apache.poi.hssf.usermodel.o chart = getSelectedChart();
										if (chart != null) {
											// The dialog edits a copy, the original is kept for cancelling
											org.apache.poi.hssf.usermodel.o chartCopy = new org.apache.poi.hssf.usermodel.o();
											chartCopy.a(chart);
											ChartData chartData = new ChartData(workbook, chartCopy);
											// The dialog gets both the original chart and the
											// copy, so Apply can write the copy back and Cancel
											// can leave the original untouched. The false and -1
											// arguments are passed unchanged to the dialog.
											DialogUtils.show(new ChartEditDialog(this, chartData, chart,
													chartCopy, workbook, false, -1, getActiveSheetIndex(), this, null));
										}
									}
								}
							} catch (Throwable ex) {
							}
						}
					}
				} else if ((itemId == R.id.excel_save_action)
						|| (itemId == R.id.excel_save)
						|| (itemId == R.id.excel_file_save_action)) {
					EventTracker.trackEvent("Excel", "menu", "excel_save");
					// Pending text-box changes are committed before saveDocument runs, so edits
					// still open in a text box become part of the workbook. Without changes
					// nothing is committed.
					if (tableView.isTextBoxEditing()) {
						com.dalnevia.office.excel.formattedText.TextBoxEditManager editManager = tableView
								.getTextBoxEditManager();
						if (editManager != null && editManager.hasChanges()) {
							editManager.commitChanges();
						}
					}
					saveDocument();
				} else if ((itemId == R.id.excel_save_as)
						|| (itemId == R.id.excel_file_save_as_action)) {
					EventTracker.trackEvent("Excel", "menu", "excel_save_as");
					saveAs();
				} else if (itemId == R.id.excel_view_edit_mode) {
					EventTracker.trackEvent("Excel", "menu", "excel_view_edit_action");
					toggleViewEditMode();
				} else if ((itemId == android.R.id.home)
						|| (itemId == R.id.excel_close)) {
					EventTracker.trackEvent("Excel", "menu", "excel_close");
					closeDocument();
				} else if (itemId == R.id.excel_newfile) {
					EventTracker.trackEvent("Excel", "menu", "excel_newfile");
					createNewFile();
				} else if (itemId == R.id.excel_openfile) {
					EventTracker.trackEvent("Excel", "menu", "excel_openfile");
					openFile();
				} else if (itemId == R.id.excel_recalculate) {
					EventTracker.trackEvent("Excel", "menu", "excel_recalculate");
					tableView.recalcFormulas(true);
				} else if ((itemId == R.id.change_sheet)
						|| (itemId == R.id.excel_change_sheetinchart)
						|| (itemId == R.id.excel_change_sheet)) {
					EventTracker.trackEvent("Excel", "menu", "excel_change_sheet");
					// Selection mode is turned off before the sheet picker opens, as many branches
					// below do before opening a dialog. This keeps later taps from extending the
					// selection.
					tableView.setSelectionMode(false);
					com.dalnevia.office.excel.ui.SheetPickerDialog sheetDialog = new com.dalnevia.office.excel.ui.SheetPickerDialog(
							activity, workbook, new SheetItemClickListener());
					sheetDialog.show();
				} else if (itemId == R.id.excel_rename_sheet) {
					EventTracker.trackEvent("Excel", "menu", "excel_rename_sheet");
					org.apache.poi.hssf.usermodel.be sheetProtection = (workbook != null ? workbook.M() : null);
					// When the workbook's M() value is non-null and n() is true, the sheet
					// visibility dialog is shown instead of the rename dialog.
					if ((sheetProtection != null) && (sheetProtection.n())) {
						showSheetVisibilityDialog();
					} else {
						// Mode 0 opens the dialog as a rename, prefilled with the current
						// sheetName. The viewer is passed twice, as the name listener and as the
						// name validator.
						SheetNameDialog dialog = new SheetNameDialog(activity,
								0, this, this,
								R.string.excel_rename_sheet,
								R.string.excel_sheet_name, sheetName);
						DialogUtils.show(dialog);
					}
				} else if (itemId == R.id.excel_insert_sheet) {
					EventTracker.trackEvent("Excel", "menu", "excel_insert_sheet");
					tableView.setSelectionMode(false);
					org.apache.poi.hssf.usermodel.be sheetProtection = (workbook != null ? workbook.M() : null);
					if ((sheetProtection != null) && (sheetProtection.n())) {
						showSheetVisibilityDialog();
					} else {
						// Default name for a new sheet. For example, if workbook.j() returns 3 the
						// proposed name is "Sheet 4". The dialog then opens in mode 1 with that
						// name.
						String sheetName2 = "Sheet " + (workbook.j() + 1);
						SheetNameDialog dialog = new SheetNameDialog(activity,
								1, this, this,
								R.string.excel_insert_sheet, R.string.excel_sheet_name,
								sheetName2);
						DialogUtils.show(dialog);
					}
				} else if ((itemId == R.id.go_to_cell)
						|| (itemId == R.id.excel_goto_cell_action)) {
					EventTracker.trackEvent("Excel", "menu", "go_to_cell");
					showFormatDialog2();
				} else if ((itemId == R.id.excel_help)
						|| (itemId == R.id.excel_help_action)) {
					EventTracker.trackEvent("Excel", "menu", "excel_help");
					shareFile();
				} else if (itemId == R.id.excel_search) {
					EventTracker.trackEvent("Excel", "menu", "excel_search");
					showConfirmDialog();
				} else if (itemId == R.id.excel_find_action) {
					EventTracker.trackEvent("Excel", "menu", "excel_find_action");
					if (this.actionMode == null) {
						this.actionMode = VersionCompatibilityUtils
								.get()
								.startFindMode((AppCompatActivity) this.activity,
										(com.dalnevia.office.ui.FindActionCallback) this);
						// After find mode starts, the sheet tab bar rebuilds its tabs, requests a
						// layout pass and posts a redraw.
						SheetTab sheetTabBar = getSheetTabBar();
						if (sheetTabBar != null) {
							sheetTabBar.updateTabs();
							sheetTabBar.requestLayout();
							sheetTabBar.postInvalidate();
						}
					}
				} else if ((itemId == R.id.excel_full_screen)
						|| (itemId == R.id.excel_normal_screen)) {
					EventTracker.trackEvent("Excel", "menu", "excel_full_screen");
					// Both the full-screen and normal-screen items flip the current state: with
					// fullScreen true this calls setCustomTitle(false), and with it false,
					// setCustomTitle(true).
					this.setCustomTitle(!fullScreen);
				} else if ((itemId == R.id.excel_freeze)
						|| (itemId == R.id.excel_freeze_action)) {
					tableView.setSelectionMode(false);
					// One item both freezes and unfreezes. When the table view already has a table
					// model it is flushed, and any failure goes to reportException. Otherwise
					// FreezeDialog opens. The tracking label matches the path taken.
					if (tableView.hasTableModel()) {
						EventTracker.trackEvent("Excel", "menu", "excel_unfreeze");
						try {
							tableView.flushTableModel();
						} catch (Throwable ex) {
							reportException(ex);
						}
					} else {
						EventTracker.trackEvent("Excel", "menu", "excel_freeze");
						DialogUtils.show(new FreezeDialog(activity,
								new SearchActionListener()).dialog);
					}
				} else if ((itemId == R.id.excel_change_chartinchart)
						|| (itemId == R.id.excel_change_chart)
						|| (itemId == R.id.excel_charts)
						|| (itemId == R.id.excel_select_chart)
						|| (itemId == R.id.excel_charts_action)) {
					EventTracker.trackEvent("Excel", "menu", "excel_change_chart");
					tableView.setSelectionMode(false);
					// With no active sheet nothing happens. When the sheet's B() value passes E(),
					// sheet options replace the chart type dialog.
					org.apache.poi.hssf.usermodel.aq _sheet = getActiveSheet2();
					if (_sheet != null) {
						org.apache.poi.hssf.usermodel.bb ranges = _sheet.B();
						if ((ranges != null) && ranges.E()) {
							showSheetOptionsFor(_sheet);
						} else {
							new com.dalnevia.office.excel.ui.ChartTypeDialog(activity, _sheet,
									new IndexChangeListener()).show();
						}
					}
				} else if (itemId == R.id.excel_insert_chart) {
					EventTracker.trackEvent("Excel", "menu", "excel_insert_chart");
					tableView.setSelectionMode(false);
					// The same helper covers both inserts: false for a chart on the sheet, true
					// for a separate chart sheet.
					showSheetMenu(false);
				} else if (itemId == R.id.excel_insert_chartsheet) {
					EventTracker.trackEvent("Excel", "menu", "excel_insert_chartsheet");
					tableView.setSelectionMode(false);
					showSheetMenu(true);
				} else if (itemId == R.id.excel_register) {
					EventTracker.trackEvent("Excel", "menu", "excel_register");
					FileOpenActivity registerActivity = this.activity;
					this.activity.getIntent();
					com.dalnevia.office.RegistrationLauncher.launch(registerActivity);
				} else if (handleFormatItem(itemId)) {
				} else if ((itemId == R.id.excel_undo)
						|| (itemId == R.id.excel_undo_active)
						|| (itemId == R.id.excel_undo_redo_dropdown)
						|| (itemId == R.id.excel_undo_dropdown)) {
					EventTracker.trackEvent("Excel", "menu", "excel_undo");
					tableView.setSelectionMode(false);
					commitCellEdit();
				} else if ((itemId == R.id.excel_redo)
						|| (itemId == R.id.excel_redo_active)
						|| (itemId == R.id.excel_redo_dropdown)) {
					EventTracker.trackEvent("Excel", "menu", "excel_redo");
					tableView.setSelectionMode(false);
					commitPendingEdit();
				} else if (itemId == R.id.excel_insert_row) {
					EventTracker.trackEvent("Excel", "menu", "excel_insert_row");
					tableView.setSelectionMode(false);
					try {
						getTableView().deleteSelectedRows();
					} catch (Throwable ex) {
						// Failures of this row operation go to ExceptionHandler.handle with the
						// activity rather than being swallowed like most errors here.
						com.dalnevia.office.exceptions.ExceptionHandler.handle(activity, ex);
					}
				} else if (itemId == R.id.excel_insert_column) {
					EventTracker.trackEvent("Excel", "menu", "excel_insert_column");
					tableView.setSelectionMode(false);
					try {
						getTableView().deleteSelectedColumns();
					} catch (Throwable ex) {
						com.dalnevia.office.exceptions.ExceptionHandler.handle(activity, ex);
					}
				} else if (itemId == R.id.excel_insert_cells) {
					EventTracker.trackEvent("Excel", "menu", "excel_insert_cells");
					tableView.setSelectionMode(false);
					if (menuItem != null) {
						com.dalnevia.office.excel.ui.InsertCellsPopup.show(getTableView().getSelection(), this,
								menuItem);
					}
				} else if (itemId == R.id.excel_insert_function) {
					EventTracker.trackEvent("Excel", "menu", "excel_insert_function");
					tableView.setSelectionMode(false);
					showReplaceDialog();
				} else if (itemId == R.id.excel_cut) {
					EventTracker.trackEvent("Excel", "menu", "excel_cut");
					tableView.setSelectionMode(false);
					onEditAction();
				} else if (itemId == R.id.excel_copy) {
					EventTracker.trackEvent("Excel", "menu", "excel_copy");
					tableView.setSelectionMode(false);
					copySelectionToClipboard();
				} else if (itemId == R.id.excel_paste) {
					EventTracker.trackEvent("Excel", "menu", "excel_paste");
					tableView.setSelectionMode(false);
					// Plain paste(false) is used unless every condition holds: an activity exists,
					// the tapped view is a split ToggleButtonWithTooltip, its second part was
					// tapped, and a window with a decor view exists. Only then is the paste
					// options popup offered. Any throwable while building the popup also falls
					// back to paste(false).
					try {
						if (this.activity == null) {
							paste(false);
						} else if (!(view instanceof ToggleButtonWithTooltip)) {
							paste(false);
						} else {
							ToggleButtonWithTooltip button = (ToggleButtonWithTooltip) view;
							if (!button.isSplitText()) {
								paste(false);
							} else if (button.isFirstAction()) {
								paste(false);
							} else {
								Window window = activity.getWindow();

								if (window == null) {
									paste(false);
								} else {
									View view3 = window.getDecorView();
									if (view3 == null) {
										paste(false);
									} else {
										// Offers "keep formatting" and "text only" depending on the clipboard content
										ClipboardWrapper wrapper = new ClipboardWrapper(
												activity);
										CharSequence s = null;
										try {
											// The clipboard is read once to decide which options
											// to enable. close() runs in finally, so it is
											// released even if getText throws, and a read failure
											// just leaves s null.
											wrapper.open();
											if (wrapper.hasText())
												s = wrapper.getText();
										} catch (Throwable ex) {
										} finally {
											wrapper.close();
										}

										boolean available;
										boolean textAvailable;

										// Own content enables "keep formatting" only for Spanned
										// text. Foreign content always enables it, and "text only"
										// additionally needs hasPlainText. For example, non-empty
										// foreign text without plain text gives keep=true and
										// text=false; an empty clipboard (s null) disables both.
										if (s != null) {
											textAvailable = s.length() > 0;

											if (wrapper.isOwnContent(s)) {
												available = s instanceof Spanned;
											} else {
												textAvailable = ClipboardWrapper
														.hasPlainText(s) & textAvailable;
												available = true;
											}
										} else {
											available = false;
											textAvailable = false;
										}

										Drawable formatIcon = IconListAdapter.getIcon(
												activity,
												R.drawable.keep_formating);
										Drawable textIcon = IconListAdapter.getIcon(
												activity,
												R.drawable.text_only);
										String keepFormatting = activity
												.getString(R.string.paste_options_keep_formatting);
										String textOnly = activity
												.getString(R.string.paste_options_text_only);

										String[] items = new String[] {
												keepFormatting, textOnly };
										Drawable[] icons = new Drawable[] {
												formatIcon, textIcon };
										// Index order must match the items and icons arrays: 0 is
										// keep formatting and 1 is text only, so a disabled entry
										// lines up with its label.
										boolean[] enabled = new boolean[2];
										enabled[0] = available;
										enabled[1] = textAvailable;

										IconListAdapter adapter = new IconListAdapter(
												activity, items, icons,
												enabled);
										PasteOptionListener listener = new PasteOptionListener();
										// The popup is anchored to the tapped paste button, with
										// the window's decor view as its root. PasteOptionListener
										// receives the chosen row, and the popup opens with
										// Gravity.LEFT | Gravity.TOP.
										AnchoredPopup popupMenu = new AnchoredPopup(
												view, view3, adapter,
												listener);
										popupMenu.show(Gravity.LEFT
												| Gravity.TOP);
									}
								}
							}
						}
					} catch (Throwable ex) {
						paste(false);
					}
				} else if (itemId == R.id.excel_select_all) {
					EventTracker.trackEvent("Excel", "menu", "excel_select_all");
					tableView.setSelectionMode(false);
					tableView.refreshSelection();
					tableView.requestFocus();
				} else if (itemId == R.id.excel_delete) {
					EventTracker.trackEvent("Excel", "menu", "excel_delete");
					tableView.setSelectionMode(false);
					// The delete choices open as a menu anchored to the tapped view. This is one
					// of the items that leaves the filter panels open.
					CellActionDialogs.showDelete(this, view);
				} else if (itemId == R.id.excel_zoom) {
					EventTracker.trackEvent("Excel", "menu", "excel_zoom");
					SheetDialogs.showZoom(activity, this);
				} else if (itemId == R.id.excel_zoom_action) {
					EventTracker.trackEvent("Excel", "menu", "excel_zoom_action");
					SheetDialogs.showZoomPicker(activity, this);
				} else if (itemId == R.id.excel_formatcells) {
					EventTracker.trackEvent("Excel", "menu", "excel_formatcells");
					tableView.setSelectionMode(false);
					SheetDialogs.showFormatCells(activity, this);
				} else if (itemId == R.id.excel_formatrow) {
					EventTracker.trackEvent("Excel", "menu", "excel_formatrow");
					tableView.setSelectionMode(false);
					SheetDialogs.showFormatRow(activity, this);
				} else if (itemId == R.id.excel_formatcolumn) {
					EventTracker.trackEvent("Excel", "menu", "excel_formatcolumn");
					tableView.setSelectionMode(false);
					SheetDialogs.showFormatColumn(activity, this);
				} else if (itemId == R.id.excel_sort) {
					EventTracker.trackEvent("Excel", "menu", "excel_sort");
					tableView.setSelectionMode(false);
					applySort();
				} else if (itemId == R.id.excel_clear_formats) {
					EventTracker.trackEvent("Excel", "menu", "excel_clear_formats");
					tableView.setSelectionMode(false);
					insertTableBorders();
				} else if (itemId == R.id.excel_clearcontents) {
					EventTracker.trackEvent("Excel", "menu", "excel_clearcontents");
					onSelectionAction();
				} else if (itemId == R.id.excel_start_select) {
					EventTracker.trackEvent("Excel", "menu", "excel_start_select");
					// The two selection items differ only in the flag: true starts selection mode
					// and false ends it. Both return focus to the table and post a layout update.
					tableView.setSelectionMode(true);
					tableView.requestFocus();
					postUpdateLayout();
				} else if (itemId == R.id.excel_end_select) {
					EventTracker.trackEvent("Excel", "menu", "excel_end_select");
					tableView.setSelectionMode(false);
					tableView.requestFocus();
					postUpdateLayout();
				} else if (itemId == R.id.excel_commitcell) {
					EventTracker.trackEvent("Excel", "menu", "excel_commitcell");
					tableView.setSelectionMode(false);
					// On commit, the editor content is written first, then focus returns to the
					// table and finishEdit runs. The cancel branch below restores the editor
					// instead of committing, in the same order.
					commitEditor(false, true);
					tableView.requestFocus();
					finishEdit();
				} else if (itemId == R.id.excel_cancelcell) {
					EventTracker.trackEvent("Excel", "menu", "excel_cancelcell");
					tableView.setSelectionMode(false);
					restoreEditor();
					tableView.requestFocus();
					finishEdit();
				} else if (itemId == R.id.excel_functionincell) {
					EventTracker.trackEvent("Excel", "menu", "excel_functionincell");
					tableView.setSelectionMode(false);
					showReplaceDialog();
				} else if ((itemId == R.id.excel_protect)
						|| (itemId == R.id.excel_file_protect_action)) {
					StatManager.report(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
							"SET_PASSWORD");
					boolean sendEvent = FeaturesCheck.run(activity,
							FeaturesCheck.SET_PASSWORD, false);
					if (sendEvent) {
						activity.showDialog(4);
					}
				} else if (itemId == R.id.excel_formatcellsnumber) {
					EventTracker.trackEvent("Excel", "menu", "excel_formatcellsnumber");
					// The short selects the style dialog page used by the format items: 0 for
					// number, 1 for alignment, 2 for font and 3 for border.
					showStyleDialog((short) 0);
				} else if (itemId == R.id.excel_insert_image) {
					EventTracker.trackEvent("Excel", "menu", "excel_insert_image");
					int sheetIndex2 = getActiveSheetIndex();
					org.apache.poi.hssf.usermodel.aq sheet = null;
					org.apache.poi.hssf.usermodel.bb ranges = null;
					if (workbook != null) {
						sheet = workbook.f(sheetIndex2);
						if (sheet != null) {
							ranges = sheet.B();
						}
					}

					if ((ranges != null) && (ranges.E())) {
						showSheetOptions(sheetIndex2);
					} else {
						showImagePicker();
					}
				} else if (itemId == R.id.excel_insert_pic_from_web) {
					StatManager.report(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
							"INSERT_WEB_PICTURE");
					if (FeaturesCheck.run(activity,
							FeaturesCheck.WEB_PICTURE, false)) {
						insertWebPicture();
					}
				} else if (itemId == R.id.excel_vieweredit) {
					try {
						startEditView("edit_menu");
					} catch (Throwable ex) {
					}
				} else if (itemId == R.id.excel_insert_camera) {
					StatManager.report(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
							"INSERT_CAMERA_PICTURE");
					boolean sendEvent = FeaturesCheck.run(activity,
							FeaturesCheck.CAMERA_PICTURE, false);
					if (sendEvent) {
						try {
							int sheetIndex3 = getActiveSheetIndex();
							org.apache.poi.hssf.usermodel.aq sheet = null;
							org.apache.poi.hssf.usermodel.bb ranges = null;
							if (workbook != null) {
								sheet = workbook.f(sheetIndex3);
								if (sheet != null) {
									ranges = sheet.B();
								}
							}

							if ((ranges != null) && (ranges.E())) {
								showSheetOptions(sheetIndex3);
							} else {
								// The capture helper is created with the viewer and the value 4,
								// and given the temp file list before takePicture. The returned
								// path is kept in cameraImagePath, and the helper reference is
								// dropped at once.
								toolbarHelper = new com.dalnevia.office.util.PictureCapture(this, 4);
								toolbarHelper.setTempFiles(getTempFiles());
								cameraImagePath = toolbarHelper.takePicture();
								toolbarHelper = null;
							}
						} catch (Throwable ex) {
							com.g.a.a.a.a.a.a_2.a(ex);
							cameraImagePath = null;
						}
					}
				} else if ((itemId == R.id.excel_topdf)
						|| (itemId == R.id.excel_file_export_action)) {
					// An open text-box edit is ended and pending changes are committed before the
					// export starts, so the export works from the current workbook state.
					if (tableView.isTextBoxEditing()) {
						tableView.endTextBoxEditing();
					}
					commitPendingChanges();
					StatManager.report(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
							"PDF_EXPORT");
					exportPdfFile();
				} else if ((itemId == R.id.excel_print_as_pdf)
						|| (itemId == R.id.excel_file_print_action)) {
					StatManager.report(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
							"PRINT");
					printDocument();
				} else if (itemId == R.id.excel_conditional_formatting) {
					StatManager.report(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
							"INSERT_CONDITIONAL_FORMATTING");
					boolean sendEvent = FeaturesCheck.run(activity,
							FeaturesCheck.INSERT_CONDITIONAL_FORMATTING, false);
					if (sendEvent) {
						tableView.setSelectionMode(false);
						int sheetIndex4 = getActiveSheetIndex();
						org.apache.poi.hssf.usermodel.bb boundaries = null;
						if (workbook != null) {
							org.apache.poi.hssf.usermodel.aq sheet2 = workbook
									.f(sheetIndex4);
							if (sheet2 != null) {
								boundaries = sheet2.B();
							}
						}

						// Conditional formatting uses the u() check on the sheet's B() value, not
						// E(), when deciding whether to show sheet options instead.
						if ((boundaries != null) && (boundaries.u())) {
							showSheetOptions(sheetIndex4);
						} else {
							SheetDialogs.showConditionalFormatting(activity,
									this);
						}
					}
				} else if (itemId == R.id.excel_name_manager) {
					EventTracker.trackEvent("Excel", "menu", "excel_name_manager");
					tableView.setSelectionMode(false);
					try {
						int sheetIndex5 = getActiveSheetIndex();
						org.apache.poi.hssf.usermodel.aq sheet3 = null;
						org.apache.poi.hssf.usermodel.bb ranges = null;
						if (workbook != null) {
							sheet3 = workbook.f(sheetIndex5);
							if (sheet3 != null) {
								ranges = sheet3.B();
							}
						}

						// Name-related and protection items use the negated field a on the B()
						// value for this check. Otherwise the manager opens only when workbook.L()
						// is above zero, and a long toast appears when it is zero.
						if (ranges != null && !ranges.a) {
							showSheetOptions(sheetIndex5);
						} else if (this.workbook.L() > 0) {
							TableCallbacks callbacks = new TableCallbacks();
							DialogUtils.show(new com.dalnevia.office.excel.ui.NameManagerDialog(
									this, this.workbook, callbacks));
						} else {
							Toast.makeText(activity, R.string.excel_no_names,
									Toast.LENGTH_LONG).show();
						}
					} catch (Throwable t) {
					}
				} else if (itemId == R.id.excel_add_name) {
					StatManager.report(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
							"DEFINE_NAMES");
					boolean sendEvent = FeaturesCheck.run(activity,
							FeaturesCheck.DEFINE_NAMES, false);
					if (sendEvent) {
						tableView.setSelectionMode(false);
						try {
							int sheetIndex6 = getActiveSheetIndex();
							org.apache.poi.hssf.usermodel.aq sheet4 = null;
							org.apache.poi.hssf.usermodel.bb ranges = null;
							if (workbook != null) {
								sheet4 = workbook.f(sheetIndex6);
								if (sheet4 != null) {
									ranges = sheet4.B();
								}
							}

							if ((ranges != null) && (!ranges.a)) {
								showSheetOptions(sheetIndex6);
							} else {
								Selection selection = getTableView().getSelection();
								// The proposed name text comes from the current selection: a range
								// is built from it, tagged with the active sheet index and passed
								// to d.a with the workbook. The result prefills DefineNameDialog.
								org.apache.poi.hssf.b.b range2 = new org.apache.poi.hssf.b.b(selection);
								range2.a(sheetIndex6);
								String name2 = org.apache.poi.hssf.b.d.a(range2, workbook, true,
										true);
								TableCallbacks callbacks = new TableCallbacks();
								DialogUtils.show(new com.dalnevia.office.excel.ui.DefineNameDialog(
										this, this.workbook, callbacks, name2));
							}
						} catch (Throwable t) {
						}
					}
				} else if (itemId == R.id.excel_bold) {
					EventTracker.trackEvent("Excel", "menu", "excel_bold");
					if (navigator != null)
						navigator.toggleBold();
				} else if (itemId == R.id.excel_italic) {
					EventTracker.trackEvent("Excel", "menu", "excel_italic");
					if (navigator != null)
						navigator.toggleItalic();
				} else if (itemId == R.id.excel_underline) {
					EventTracker.trackEvent("Excel", "menu", "excel_underline");
					if (navigator != null)
						navigator.toggleUnderline();
				} else if (itemId == R.id.excel_strikethrough) {
					EventTracker.trackEvent("Excel", "menu", "excel_strikethrough");
					if (navigator != null)
						navigator.toggleStrikethrough();
				} else if (itemId == R.id.excel_highlight_button) {
					EventTracker.trackEvent("Excel", "menu", "cell color");
					// Both branches apply highlightColor. Only outside text-box editing is the
					// selection state marked as edited as well. The text color button below
					// follows the same rule.
					if (tableView.isTextBoxEditing()) {
						applyCellColor(highlightColor);
					} else {
						applyCellColor(highlightColor);
						selectionState.markEdited();
					}
				} else if (itemId == R.id.excel_highlight_arrow) {
					EventTracker.trackEvent("Excel", "menu", "excel_highlight_arrow");
					int sheetIndex7 = getActiveSheetIndex();
					org.apache.poi.hssf.usermodel.aq sheet5 = null;
					org.apache.poi.hssf.usermodel.bb ranges = null;
					if (workbook != null) {
						sheet5 = workbook.f(sheetIndex7);
						if (sheet5 != null) {
							ranges = sheet5.B();
						}
					}
					boolean hasContent = false;
					// Which check on the B() value counts depends on editing: E() while a text box
					// is edited, u() otherwise. When it passes, sheet options replace the
					// highlight color menu.
					if ((ranges != null)
							&& (getTableView().isTextBoxEditing() ? ranges.E()
									: ranges.u())) {
						hasContent = true;
					}
					if (hasContent) {
						showSheetOptions(sheetIndex7);
					} else {
						ColorMenus.showHighlight(this, view);
					}
				} else if (itemId == R.id.excel_text_color_button) {
					EventTracker.trackEvent("Excel", "menu", "text color");
					if (tableView.isTextBoxEditing()) {
						setFontColor(textColor);
					} else {
						setFontColor(textColor);
						selectionState.markEdited();
					}
				} else if (itemId == R.id.excel_text_color_arrow) {
					EventTracker.trackEvent("Excel", "menu", "excel_text_color_arrow");
					int sheetIndex8 = getActiveSheetIndex();
					org.apache.poi.hssf.usermodel.aq sheet6 = null;
					org.apache.poi.hssf.usermodel.bb ranges = null;
					if (workbook != null) {
						sheet6 = workbook.f(sheetIndex8);
						if (sheet6 != null) {
							ranges = sheet6.B();
						}
					}

					boolean hasContent = false;
					if ((ranges != null)
							&& (getTableView().isTextBoxEditing() ? ranges.E()
									: ranges.u())) {
						hasContent = true;
					}

					if (hasContent) {
						showSheetOptions(sheetIndex8);
					} else {
						ColorMenus.showTextColor(this, view);
					}
				} else if (itemId == R.id.excel_align_left) {
					EventTracker.trackEvent("Excel", "menu", "alignhorizontal");
					// Horizontal alignment passes 1, 2 or 3 for left, center and right, and marks
					// the selection edited. Vertical alignment passes 0, 1 or 2 for top, center
					// and bottom and does not mark it.
					short alignment = 1;
					setCellHorizontalAlign(alignment);
					selectionState.markEdited();
				} else if (itemId == R.id.excel_align_center) {
					EventTracker.trackEvent("Excel", "menu", "alignhorizontal");
					short alignment = 2;
					setCellHorizontalAlign(alignment);
					selectionState.markEdited();
				} else if (itemId == R.id.excel_align_right) {
					EventTracker.trackEvent("Excel", "menu", "alignhorizontal");
					short alignment = 3;
					setCellHorizontalAlign(alignment);
					selectionState.markEdited();
				} else if (itemId == R.id.excel_valign_top) {
					EventTracker.trackEvent("Excel", "menu", "alignvertical");
					short alignment = 0;
					setCellVerticalAlign(alignment);
				} else if (itemId == R.id.excel_valign_center) {
					EventTracker.trackEvent("Excel", "menu", "alignvertical");
					short alignment = 1;
					setCellVerticalAlign(alignment);
				} else if (itemId == R.id.excel_valign_bottom) {
					EventTracker.trackEvent("Excel", "menu", "alignvertical");
					short alignment = 2;
					setCellVerticalAlign(alignment);
				} else if (itemId == R.id.excel_currency) {
					EventTracker.trackEvent("Excel", "menu", "excel_currency");
					if (navigator != null) {
						CellFormatter formatter = navigator;
						try {
							ExcelViewer viewer = formatter.getViewer();
							if (viewer != null) {
								TableView sheetView = viewer.getTableView();
								// Number formats apply only when the table view is visible and no
								// text-box edit manager exists, so this toggle does nothing while
								// a text box is being edited.
								if (sheetView != null && sheetView.getVisibility() == View.VISIBLE
										&& sheetView.getTextBoxEditManager() == null) {
									org.apache.poi.hssf.usermodel.ax viewerWorkbook = viewer.workbook;
									if (viewerWorkbook != null) {
										org.apache.poi.hssf.usermodel.n selectionStyle = sheetView.getSelectionStyle();
										if (selectionStyle != null) {
											// The selection's style is copied into a new style
											// from q() before c() is read, so checking the format
											// leaves the selection style unchanged.
											org.apache.poi.hssf.usermodel.n style = viewerWorkbook.q();
											style.a(selectionStyle);
											short format = style.c();
											// A selection already in a currency format gets its number format removed
											if (4 < format && format < 9) {
												sheetView.removeNumberFormat();
											} else {
												sheetView.applyCurrencyFormat();
											}
											CellFormatter.refreshButtons(viewer);
										}
									}
								}
							}
						} catch (Throwable ex) {
						}
					}
				} else if (itemId == R.id.excel_percent) {
					EventTracker.trackEvent("Excel", "menu", "excel_percent");
					if (navigator != null) {
						CellFormatter formatter = navigator;
						try {
							ExcelViewer viewer = formatter.getViewer();
							if (viewer != null) {
								TableView sheetView = viewer.getTableView();
								if (sheetView != null && sheetView.getVisibility() == View.VISIBLE
										&& sheetView.getTextBoxEditManager() == null) {
									org.apache.poi.hssf.usermodel.ax viewerWorkbook = viewer.workbook;
									if (viewerWorkbook != null) {
										org.apache.poi.hssf.usermodel.n selectionStyle = sheetView.getSelectionStyle();
										if (selectionStyle != null) {
											org.apache.poi.hssf.usermodel.n style = viewerWorkbook.q();
											style.a(selectionStyle);
											short format = style.c();
											// A selection already in a percent format gets its number format removed
											if (8 < format && format < 11) {
												sheetView.removeNumberFormat();
											} else {
												sheetView.applyPercentFormat();
											}
											CellFormatter.refreshButtons(viewer);
										}
									}
								}
							}
						} catch (Throwable ex) {
						}
					}
				} else if (itemId == R.id.excel_format_cell_number) {
					EventTracker.trackEvent("Excel", "menu", "format_cell_number");
					showStyleDialog((short) 0);
					System.gc();
				} else if (itemId == R.id.excel_templates) {
					EventTracker.trackEvent("Excel", "menu", "templates");
					showTemplates();
				} else if (itemId == R.id.excel_format_cell_alignment) {
					EventTracker.trackEvent("Excel", "menu", "format_cell_alignment");
					showStyleDialog((short) 1);
				} else if (itemId == R.id.excel_format_cell_font) {
					EventTracker.trackEvent("Excel", "menu", "format_cell_font");
					showStyleDialog((short) 2);
					System.gc();
				} else if (itemId == R.id.excel_format_cell_border) {
					EventTracker.trackEvent("Excel", "menu", "format_cell_border");
					showStyleDialog((short) 3);
				} else if (itemId == R.id.excel_format_row_hide) {
					EventTracker.trackEvent("Excel", "menu", "format_row_hide");
					boolean hidden = true;
					boolean row = true;
					setHiddenState(hidden, row);
				} else if (itemId == R.id.excel_format_row_unhide) {
					EventTracker.trackEvent("Excel", "menu", "format_row_unhide");
					boolean hidden = false;
					boolean row = true;
					setHiddenState(hidden, row);
				} else if (itemId == R.id.excel_format_column_fit) {
					EventTracker.trackEvent("Excel", "menu", "format_column_fit");
					tableView.fitColumnsToWindow(activity);
				} else if (itemId == R.id.excel_format_column_hide) {
					EventTracker.trackEvent("Excel", "menu", "format_column_hide");
					boolean hidden = true;
					boolean row = false;
					setHiddenState(hidden, row);
				} else if (itemId == R.id.excel_open_recent) {
					EventTracker.trackEvent("Excel", "menu", "recent files");
					showRecentFiles(view);
				} else if ((itemId == R.id.send_to_chat)
						|| (itemId == R.id.send_to_chat_action)) {
					EventTracker.trackEvent("Excel", "menu", "send_to_chat");
					// The label passed to sendChatMessage depends on whether the viewer is in view
					// mode.
					String label = isViewMode() ? "Module-Send app-bar button in View mode"
							: "Module-Edit mode";
					sendChatMessage(label);
				} else if ((itemId == R.id.excel_send)
						|| (itemId == R.id.excel_file_send_action)) {
					EventTracker.trackEvent("Excel", "menu", "send");
					// When the "SupportSendFile" module is present it handles sending. Otherwise a
					// missing extension or a visible formula bar shares a link, and anything else
					// shares the file itself.
					if (com.dalnevia.office.ModuleSupport.isSupported("SupportSendFile")) {
						com.dalnevia.office.ModuleSupport.sendFile(activity);
					} else {
						if ((documentInfo._extension == null)
								|| isFormulaBarVisible()) {
							shareAsLink();
						} else {
							shareAsFile();
						}
					}
				} else if (itemId == R.id.excel_format_column_unhide) {
					EventTracker.trackEvent("Excel", "menu", "format_column_unhide");
					boolean hidden = false;
					boolean row = false;
					setHiddenState(hidden, row);
				} else if (itemId == R.id.auto_sum) {
					EventTracker.trackEvent("Excel", "menu", "auto_sum");
					tableView.autoSum();
				} else if (itemId == R.id.excel_fn_financial) {
					EventTracker.trackEvent("Excel", "menu", "excel_fn_financial");
					tableView.setSelectionMode(false);
					// Each function category item opens the same dialog at its own index:
					// financial 8, logical 3, text 5, date 7, reference 6 and math 2.
					showReplaceDialogAt(8);
				} else if (itemId == R.id.excel_fn_logical) {
					EventTracker.trackEvent("Excel", "menu", "excel_fn_logical");
					tableView.setSelectionMode(false);
					showReplaceDialogAt(3);
				} else if (itemId == R.id.excel_fn_text) {
					EventTracker.trackEvent("Excel", "menu", "excel_fn_text");
					tableView.setSelectionMode(false);
					showReplaceDialogAt(5);
				} else if (itemId == R.id.excel_fn_date) {
					EventTracker.trackEvent("Excel", "menu", "excel_fn_date");
					tableView.setSelectionMode(false);
					showReplaceDialogAt(7);
				} else if (itemId == R.id.excel_fn_reference) {
					EventTracker.trackEvent("Excel", "menu", "excel_fn_reference");
					tableView.setSelectionMode(false);
					showReplaceDialogAt(6);
				} else if (itemId == R.id.excel_fn_math) {
					EventTracker.trackEvent("Excel", "menu", "excel_fn_math");
					tableView.setSelectionMode(false);
					showReplaceDialogAt(2);
				} else if (itemId == R.id.excel_find) {
					EventTracker.trackEvent("Excel", "menu", "excel_find");
					showConfirmDialog();
				} else if (itemId == R.id.excel_autosumhome) {
					EventTracker.trackEvent("Excel", "toolbar", "excel_auto_sum");
					tableView.autoSum();
				} else if (itemId == R.id.excel_wrap_text) {
					EventTracker.trackEvent("Excel", "toolbar", "excel_wrap_text");
					if (navigator != null) {
						navigator.toggleWrapText();
					}
				} else if (itemId == R.id.excel_merge) {
					EventTracker.trackEvent("Excel", "toolbar", "excel_merge");
					if (navigator != null) {
						navigator.toggleMerge();
					}
				} else if (itemId == R.id.excel_hide_gridlines) {
					EventTracker.trackEvent("Excel", "menu", "excel_hide_gridlines");
					if (navigator != null) {
						navigator.toggleGridlines();
					}
				} else if (itemId == R.id.excel_gridlines_switch) {
					EventTracker.trackEvent("Excel", "menu", "excel_hide_gridlines");
					if (navigator != null) {
						navigator.toggleGridlines();
					}
				} else if (itemId == R.id.excel_zoom_to_normal) {
					EventTracker.trackEvent("Excel", "menu", "excel_zoom_to_normal");
					tableView.resetZoom();
				} else if (itemId == R.id.excel_border) {
					EventTracker.trackEvent("Excel", "menu", "excel_border");
					applyBordersToSelection();
				} else if (itemId == R.id.excel_border_arrow) {
					EventTracker.trackEvent("Excel", "menu", "excel_border_arrow");
					tableView.setSelectionMode(false);
					int sheetIndex9 = getActiveSheetIndex();
					org.apache.poi.hssf.usermodel.aq sheet7 = null;
					org.apache.poi.hssf.usermodel.bb ranges = null;
					if (workbook != null) {
						sheet7 = workbook.f(sheetIndex9);
						if (sheet7 != null) {
							ranges = sheet7.B();
						}
					}

					// When the u() check passes, sheet options replace the borders menu. Otherwise
					// the menu opens anchored to the tapped view, with the border button's current
					// color.
					if ((ranges != null) && (ranges.u())) {
						showSheetOptions(sheetIndex9);
					} else {
						int color = getBordersButton().getBordersColor();
						BordersMenu.show(this, view, color);
					}
				} else if (itemId == R.id.excel_data_validation) {
					EventTracker.trackEvent("Excel", "menu", "excel_data_validation");
					tableView.setSelectionMode(false);
					CellActionDialogs.showDataValidation(this, view);
				} else if (itemId == R.id.excel_protect_workbook_menu) {
					StatManager.report(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
							"PROTECT_WORKBOOK");
					tableView.setSelectionMode(false);
					boolean sendEvent = FeaturesCheck.run(activity,
							FeaturesCheck.EXCEL_PROTECTION, false);
					if (sendEvent) {
						org.apache.poi.hssf.usermodel.be sheetProtection = (workbook != null ? workbook.M() : null);
						// A non-null M() value whose field a is false leads to the visibility
						// dialog. A null M() value, or one with a true, opens the workbook
						// protection dialog.
						if (sheetProtection != null && !sheetProtection.a)
							showSheetVisibilityDialog();
						else
							showSheetProtectionDialog();
					}
				} else if (itemId == R.id.excel_protect_sheet_menu) {
					StatManager.report(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
							"PROTECT_SHEET");
					tableView.setSelectionMode(false);
					boolean sendEvent = FeaturesCheck.run(activity,
							FeaturesCheck.EXCEL_PROTECTION, false);
					if (sendEvent) {
						int sheetIndex10 = getActiveSheetIndex();
						org.apache.poi.hssf.usermodel.aq sheet8 = null;
						org.apache.poi.hssf.usermodel.bb ranges = null;
						if (workbook != null) {
							sheet8 = workbook.f(sheetIndex10);
							if (sheet8 != null) {
								ranges = sheet8.B();
							}
						}

						// Sheet protection, range protection and the range manager share the
						// negated a check on the active sheet's B() value. Only when it does not
						// pass does the requested dialog open.
						if ((ranges != null) && (!ranges.a)) {
							showSheetOptions(sheetIndex10);
						} else {
							showSheetProtectionDialog2();
						}
					}
				} else if (itemId == R.id.excel_protect_range_menu) {
					StatManager.report(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
							"PROTECT_RANGE");
					tableView.setSelectionMode(false);
					boolean sendEvent = FeaturesCheck.run(activity,
							FeaturesCheck.EXCEL_PROTECTION, false);
					if (sendEvent) {
						int sheetIndex11 = getActiveSheetIndex();
						org.apache.poi.hssf.usermodel.aq sheet9 = null;
						org.apache.poi.hssf.usermodel.bb ranges = null;
						if (workbook != null) {
							sheet9 = workbook.f(sheetIndex11);
							if (sheet9 != null) {
								ranges = sheet9.B();
							}
						}
						if ((ranges != null) && (!ranges.a)) {
							showSheetOptions(sheetIndex11);
						} else {
							showAddRangeDialog();
						}
					}
				} else if (itemId == R.id.excel_protect_range_manager_menu) {
					StatManager.report(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
							"PROTECT_RANGE_MANAGER");
					tableView.setSelectionMode(false);
					boolean sendEvent = FeaturesCheck.run(activity,
							FeaturesCheck.EXCEL_PROTECTION, false);
					if (sendEvent) {
						int sheetIndex12 = getActiveSheetIndex();
						org.apache.poi.hssf.usermodel.aq sheet10 = null;
						org.apache.poi.hssf.usermodel.bb ranges = null;
						if (workbook != null) {
							sheet10 = workbook.f(sheetIndex12);
							if (sheet10 != null) {
								ranges = sheet10.B();
							}
						}
						if ((ranges != null) && (!ranges.a)) {
							showSheetOptions(sheetIndex12);
						} else {
							showRangeManagerDialog();
						}
					}
				} else if (itemId == R.id.excel_delete_comment) {
					EventTracker.trackEvent("Excel", "menu", "excel_delete_comment");
					moveToSelectionStart();
				} else if (itemId == R.id.excel_formatpainter) {
					StatManager.report(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
							"FORMAT_PAINTER");
					boolean sendEvent = FeaturesCheck.run(activity,
							FeaturesCheck.EXCEL_FORMAT_PAINTER, false);
					// When the format painter may not be used, the layout is refreshed instead, so
					// the toolbar state is rebuilt after the refused tap.
					if (sendEvent) {
						tableView.startFormatPainter();
					} else {
						refreshLayout();
					}
				} else if (itemId == R.id.excel_insert_textbox) {
					EventTracker.trackEvent("Excel", "menu", "excel_insert_textbox");
					tableView.insertTextBox();
				} else if (itemId == R.id.excel_format_table) {
					showSelectionMenu();
				} else if (itemId == R.id.excel_check_spelling) {
					showNavigationPopup(view);
				} else if (itemId == R.id.excel_set_language) {
					showPopupAt(view);
				} else {
					EventTracker.trackEvent("Excel", "menu", "excel_else");
					// Ids not matched above go to the superclass handler. Its return value is the
					// only way this method can return false.
					result = super.onOptionsItemSelected(menuItem);
				}
			}
			// Runs after every branch, including those that only opened a dialog or popup: the
			// filter popup is hidden asynchronously and a view refresh is scheduled.
			hideFilterPopupAsync();
			scheduleRefresh();
		} catch (Throwable ex) {
		}
		return result;
	}
}
