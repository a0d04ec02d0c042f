package com.dalnevia.office.excel;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.text.style.StrikethroughSpan;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.android.AppContext;
import com.fenlerel.customUi.BordersButton;
import com.dalnevia.office.excel.commands.AddDataValidationCommand;
import com.dalnevia.office.excel.tableView.ChartView;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.SheetTabListener;
import com.dalnevia.office.excel.ui.ExportProgressDialog;
import com.dalnevia.office.excel.ui.ShowSheetOptionsDialog;
import com.dalnevia.office.excel.ui.WorkbookProtectionDialog;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.util.DialogUtils;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.poi.hssf.formats.DefaultDateFormatUtil;

/** The main Excel workbook viewer/editor fragment. */
public class ExcelViewer extends ToolbarFragment implements DialogInterface.OnDismissListener, View.OnClickListener,
		View.OnFocusChangeListener, Animation.AnimationListener, com.fenlerel.customUi.ColorPicker.Listener,
		com.dalnevia.office.excel.ExcelHost.Listener, com.dalnevia.office.excel.editor.Editor.Listener,
		com.dalnevia.office.excel.graphics.Renderer.Listener, com.dalnevia.office.excel.options.OptionsListener,
		TableView.Listener, TableView.Callback, TableView.Observer, InlineCellText.Listener, InlineCellText.Callback,
		com.dalnevia.office.excel.ui.SearchPanel.Listener, com.dalnevia.office.excel.ui.FilterPanel.Listener,
		com.dalnevia.office.excel.ui.SortPanel.Listener, com.dalnevia.office.excel.ui.ZoomListener,
		com.dalnevia.office.excel.ui.HyperlinkDialog.Listener, com.dalnevia.office.excel.ui.CommentDialog.Listener,
		SheetTabListener.Callback, com.dalnevia.office.excel.ui.CellEditText.Listener,
		com.dalnevia.office.excel.ui.CellEditText.Callback, com.dalnevia.office.excel.ui.FormatDialog.Listener,
		com.dalnevia.office.excel.ui.FormatDialog.Callback, com.dalnevia.office.excel.ui.FunctionDialog.Listener,
		com.dalnevia.office.ui.FullscreenListener, com.dalnevia.office.ui.ToolbarListener,
		com.dalnevia.office.ui.MenuListener, com.dalnevia.office.ui.SaveListener,
		com.dalnevia.office.ui.FileActions.Listener, com.dalnevia.office.ui.FileActions.Callback,
		com.dalnevia.office.ui.common.dialogs.PasswordDialog.Listener, org.apache.poi.hssf.usermodel.ag.c {

	static final String[] sheetNames2;
	com.dalnevia.office.excel.editor.Editor editor;
	private BooleanCallback fontChangeListener;
	/**	Stores the workbook. */
	public org.apache.poi.hssf.usermodel.ax workbook;
	private com.dalnevia.office.fonts.RetryScheduler waitDispatcher = null;
	String pendingText = null;
	boolean busy = false;
	public boolean modified = false;
	Object lock = new Object();
	public Menu menu = null;
	private boolean refreshPending = false;
	private int pendingIndex = 0;
	public ViewState viewState = new ViewState();
	com.dalnevia.android.ui.dialogs.BusyDialog busyDialog = null;
	private StrikethroughSpan strikethroughSpan = null;
	public com.dalnevia.office.excel.formattedText.FormattedTextBuilder formattedTextBuilder = null;
	public com.dalnevia.office.excel.tableView.TableViewState tableViewState = null;
	public FileOpenActivity fileOpenActivity = null;
	private ReceiverEntry[] pendingItems = null;
	public com.dalnevia.office.excel.menu.ContextMenuController contextMenuController = null;

	private final class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			boolean first = position == 0;
			ExcelViewer.this.applyItemChoice(first);
		}
	}

	/** Continually refresh the UI. */
	protected final class RefreshTask extends TimerTask {

		@Override
		public final void run() {
			try {
				cancelHideTimer();
				refreshView();
			} catch (final Throwable th) {
			}
		}
	}

	/** Listen for auto hide option changes. */
	public final class AutoHideListener implements BooleanCallback {
		@Override
		public final void toggleAutoHide(final boolean state) {
			try {
				if (autoHideHelper != null && getAutoHideState().isEnabled()) {
					if (state) {
						autoHideHelper.restartIdleTimer();
						return;
					}
					autoHideHelper.cancelIdleTimer();
				}
			} catch (final Throwable th) {
			}
		}
	}

	private final class DataValidationClickListener implements DialogInterface.OnClickListener {
		private org.apache.poi.hssf.usermodel.h.g validation;
		private org.apache.poi.hssf.b.b range;

		public DataValidationClickListener(org.apache.poi.hssf.usermodel.h.g validation, org.apache.poi.hssf.b.b range) {
			this.validation = validation;
			this.range = range;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			if (which != DialogInterface.BUTTON_NEUTRAL) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					org.apache.poi.hssf.usermodel.aq sheet = ExcelViewer.this.getActiveSheet2();
					DataValidationListener listener = new DataValidationListener();
					DialogUtils.show(new com.dalnevia.office.excel.ui.DataValidationDialog(ExcelViewer.this, sheet,
							range, validation, listener));
				}
			} else {
				ExcelViewer.this.expandSelectionToMerged();
			}
		}
	}

	private final class DataValidationListener implements com.dalnevia.office.excel.ui.DataValidationDialog.Listener {

		@Override
		public final void onApply(org.apache.poi.hssf.b.b range, AddDataValidationCommand.Params params) {
			try {
				ExcelViewer.this.getTableView().addDataValidation(range, params);
			} catch (final Throwable th) {
			}
		}
	}

	protected final class BorderColorListener implements com.fenlerel.customUi.ColorPicker.Listener {
		@Override
		public final void onColorSelected(int color) {
			ExcelViewer viewer = ExcelViewer.this;
			try {
				BordersButton button = viewer.getBordersButton();
				if (button == null) {
					return;
				}
				button.setBordersColor(color);
				viewer.refreshBorders();
				button.postInvalidate();
			} catch (final Throwable th) {
			}
		}

		@Override
		public final void onPickerClosed() {}
	}

	/** Runs a background action on the workbook and dismisses the progress dialog when done. */
	protected final class ProgressTask implements Runnable {
		private ProgressDialog dialog;
		private BackgroundAction action;

		protected ProgressTask(ProgressDialog dialog, BackgroundAction action) {
			this.dialog = dialog;
			this.action = action;
		}

		@Override
		public final void run() {
			synchronized (ExcelViewer.this.workbook) {
				if (action != null) {
					Throwable error = null;
					try {
						try {
							action.execute();
							ExcelViewer.this.runOnUi(new TableRefreshTask());
						} catch (Throwable th) {
							error = th;
							ExcelViewer.this.runOnUi(new TableRefreshTask());
						}
					} finally {
						dialog.dismiss();
					}
					if (error != null) {
						ExcelViewer.this.handleError(error);
					}
				}
			}
		}
	}

	protected final class SelectSheetTask implements Runnable {
		int sheetIndex = 0;

		public SelectSheetTask(int sheetIndex) {
			this.sheetIndex = sheetIndex;
		}

		@Override
		public final void run() {
			ExcelViewer.this.selectSheet(sheetIndex);
		}
	}

	protected final class TableRefreshTask implements Runnable {
		@Override
		public final void run() {
			ExcelViewer.this.getTableView().refreshData();
		}
	}

	final class SheetChoiceListener implements com.dalnevia.office.excel.ui.SheetListDialog.Listener {
		@Override
		public final void onSheetSelected(int index) {
			ExcelViewer.this.openSheet(index);
		}
	}

	protected static final class ReceiverEntry {
		protected BroadcastReceiver receiver;
		protected IntentFilter intentFilter;
	}

	@Override
	public void onResume() {
		super.onResume();

		updateMenuVisibility(menu);

		// Re-applies fonts to the workbook once they have been loaded.
		final Runnable runnable = new Runnable() {

			@Override
			public final void run() {
				if (workbook != null) {
					loadFonts();
					org.apache.poi.hssf.usermodel.ax theBook = workbook;

					try {
						final short count = theBook.o();

						for (int i = 0; i <= count; i++) {
							final org.apache.poi.hssf.usermodel.af font = theBook.a(((short) i));

							if (font != null) {
								font.a((Typeface) null);
							}
						}
					} catch (final Throwable th) {
					}

					TableView tableView = getTableView();

					if (tableView != null) {
						tableView.resetFonts();
						tableView.relayout();
						tableView.postInvalidate();
					}
				}
			}
		};

		waitDispatcher = new com.dalnevia.office.fonts.RetryScheduler(getActivity(), runnable);

		if (waitDispatcher != null) {
			waitDispatcher.start();
		}

		this.fontChangeListener = new AutoHideListener();

		if (fileOpenActivity != null) {
			try {
				for (final ReceiverEntry item : pendingItems) {
					if (item != null) {
						try {
							AppContext.registerReceiver(item.receiver, item.intentFilter);
						} catch (final Throwable th) {
						}
					}
				}
			} catch (final Throwable th) {
			}
		}

		updateLayout();
		StatManager.report(3);

		try {
			DefaultDateFormatUtil.a(org.apache.poi.hssf.formats.a_2.c = (org.apache.poi.hssf.formats.a_2.b = getResources()
					.getConfiguration().locale).toString());
		} catch (final Throwable ex) {
		}

		if ( contextMenuController != null ) {
			contextMenuController.refreshMenu();
		}
	}

	public final boolean hasChartView() {
		boolean result;

		final ChartView chartView = (ChartView) rootView.findViewById(R.id.excel_chartview);

		result = chartView != null && (chartView.isShown() || chartView.getVisibility() == View.VISIBLE);

		return result;
	}

	@Override
	public final void applyFileName(final String fileName, final boolean isNewFile) {
		this.lastOpenedName = fileName;

		InlineTextRunnable ooff = new InlineTextRunnable(fileName, isNewFile);
		AppContext.handler.post(ooff);
	}

	public final void expandSelectionToMerged() {
		try {
			final TableView tv = getTableView();
			if (tv == null) return;

			if (tv.getVisibility() != View.VISIBLE) {
				return;
			}

			Selection sel = tv.getSelection();

			if (sel == null) {
				return;
			}

			org.apache.poi.hssf.usermodel.aq theSheet = tv.getActiveSheet();

			if (theSheet == null) {
				return;
			}

			org.apache.poi.hssf.usermodel.h mergeTable = theSheet.A();

			if (mergeTable == null) {
				return;
			}

			org.apache.poi.hssf.b.b bounds = new org.apache.poi.hssf.b.b(sel);
			org.apache.poi.hssf.usermodel.h.g r = mergeTable.a(bounds, null);

			if (r == null) {
				return;
			}

			int n = r.p();

			if ( n <= 0 ) {
				return;
			}

			// Pick the first region that contains the current selection.
			for ( int i=0; i<n; i++ ) {
				org.apache.poi.hssf.b.b bTest = r.d(i);

				if ( bTest != null && bTest.c(bounds) ) {
					bounds = bTest;
					break;
				}
			}

			tv.setSelection(bounds);
			tv.postInvalidate();
		} catch (final Throwable th) {
		}
	}

	private void setTableEditable(final boolean editable) {
		try {
			final TableView table = getTableView();
			if (table == null) return;

			if (table.getVisibility() != View.VISIBLE) {
				return;
			}

			table.setCircleInvalid(editable);
			table.postInvalidate();
		} catch (final Throwable th) {
		}
	}

	/** Entry point for starting inline editing.
	 * 
	 * @param sheetIndex
	 * @param ordinal
	 * @param dialogText
	 * @param addRefs
	 * @param absRefs
	 */
	public final void startInlineEdit(final int sheetIndex, final com.dalnevia.office.excel.ui.RangeSelectionDialog.Target ordinal, final String dialogText, final boolean addRefs, final boolean absRefs) {
		try {
			chartHelper = new com.dalnevia.office.excel.InlineSelectionState( this, ordinal, dialogText );

			setRangeHighlight(true);
	
			if (sheetIndex != getActiveSheetIndex()) {
				selectSheet(sheetIndex);
				selectTab(sheetIndex);
			}

			TableView tv = getTableView();

			tv.absoluteRefs = addRefs;
			tv.fullRedraw = absRefs;

			com.dalnevia.office.excel.ui.CellEditText cell = getCellText();

			if ((dialogText != null) && (dialogText.length() > 0)) {
				if (!dialogText.startsWith("=")) {
					final String txt = "" + dialogText;

					cell.setTextForced(txt);
					cell.setSelection(1, txt.length());
				} else {
					cell.setTextForced(dialogText);
				}
			} else {
				final String txt = "" + tv.getSelectionRangeAsText();

				cell.setTextForced(txt);
				cell.setSelection(1, txt.length());
			}

			cell.requestFocus();
		} catch (final Throwable th) {
			cancelInlineEdit();
		}
	}

	/** Exit inline editing.
	 * 
	 * @param save
	 */
	public final void finishInlineEdit(boolean save) {
		try {
			if (chartHelper != null) {
				com.dalnevia.office.excel.InlineSelectionState helper = chartHelper;

				try {
					if (helper.request != null) {
						helper.request.confirmed = save;
						helper.request = null;
					}
					if (helper.dialog != null) {
						helper.dialog.reopen();
						helper.dialog = null;
					}
				} catch (final Throwable th) {
				}

				chartHelper = null;
			}
		} catch (final Throwable th) {
			cancelInlineEdit();
		}
	}

	/** Cancel inline editing. */
	public final void cancelInlineEdit() {
		try {
			chartHelper = null;

			TableView tv = getTableView();
			
			tv.absoluteRefs = true;
			tv.fullRedraw = true;

			setRangeHighlight(false);
			restoreEditor();
		} catch (final Throwable th) {
		}
	}

	public final void refreshFormulaView() {
		runOnUi(new Runnable() {

			@Override
			public final void run() {
				try {
					if (autoHideHelper != null) {
						autoHideHelper.cancelIdleTimer();
					}
				} catch (final Throwable th) {
					return;
				}
				
				try {
					if (getAutoHideState() == null) {
						return;
					}

					refreshDialogState();
				} catch (final Throwable th) {
				}
			}
			
		});
	}

	private void showSheetProtectionDialog() {
		runOnUi(new Runnable() {
			@Override
			public final void run() {
				org.apache.poi.hssf.usermodel.be putil = null;
				try {
					if ( workbook != null ) {
						putil = workbook.M();
					}
					if ( putil != null && !putil.a ) {
						return;
					}
					ProtectWorkbookCallback cback = new ProtectWorkbookCallback();
					DialogUtils.show(new com.dalnevia.office.excel.ui.ProtectWorkbookDialog(fileOpenActivity, cback, putil));
				} catch (final Throwable th) {
				}
			}
		});
	}

	private void showRangeDialog() {
		runOnUi(new Runnable() {
			@Override
			public final void run() {
				try {
					final int sheet = getActiveSheetIndex();
					org.apache.poi.hssf.usermodel.bb rangeMgr = null;
					if ( workbook != null ) {
						final org.apache.poi.hssf.usermodel.aq currsh = workbook.f(sheet);
						if ( currsh != null ) {
							rangeMgr = currsh.B();
						}
					}
					if ( rangeMgr != null &&  !rangeMgr.a ) {
						return;
					}
					ProtectSheetCallback cback = new ProtectSheetCallback();
					DialogUtils.show(new com.dalnevia.office.excel.ui.ProtectSheetDialog(fileOpenActivity, cback, sheet, rangeMgr));
				} catch (final Throwable th) {
				}
			}
		});
	}
	
	private void showAddRangeDialog() {
		try {
			final TableView tv = getTableView();
			String currentSelection = null;
			if ( tv != null ) {
				final Selection selection = tv.getSelection();
				if ( selection != null ) {
					currentSelection = selection.toRangeText(null, true, true);
				}
			}
			final String outSel = currentSelection;
			runOnUi(new Runnable() {
				@Override
				public final void run() {
					try {
						final org.apache.poi.hssf.usermodel.aq theSheet = getActiveSheet2();
						org.apache.poi.hssf.usermodel.bb rangeMgr = null; 
						if ( theSheet != null ) {
							rangeMgr = theSheet.B(); 
						}
						if ( rangeMgr != null &&  !rangeMgr.a ) {
							return;
						}
						RangeProtectionCallback cback = new RangeProtectionCallback();
						DialogUtils.show(new com.dalnevia.office.excel.ui.AddProtectedRangeDialog(ExcelViewer.this, cback, theSheet, outSel ));
					} catch (final Throwable th) {
					}
				}
			});
		} catch (Throwable th) {
		}
	}

	private void showRangeManagerDialog() {
		runOnUi(new Runnable() {
			@Override
			public final void run() {
				try {
					final org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet2();
					org.apache.poi.hssf.usermodel.bb rangeMgr = null;
					if ( sheet != null ) {
						rangeMgr = sheet.B();
					}
					int rangeCount;
					if ( rangeMgr != null ) {
						if ( !rangeMgr.a ) {
							return;
						}
						rangeCount = rangeMgr.F();
					} else {
						rangeCount = 0;
					}
					if ( rangeCount <= 0 ) {
						// there are no ranges to manage; say why
						Toast.makeText(fileOpenActivity, R.string.excel_protect_range_manager_empty_msg, Toast.LENGTH_LONG).show();
						return;
					}
					RangeProtectionCallback cback = new RangeProtectionCallback();
					DialogUtils.show(new com.dalnevia.office.excel.ui.ProtectedRangesDialog(ExcelViewer.this, cback, sheet));
				} catch (final Throwable th) {
				}
			}
		});
	}
	
	public final void showSheetVisibilityDialog() {
		runOnUi(new Runnable() {
			@Override
			public final void run() {
				org.apache.poi.hssf.usermodel.be putil = null;
				try {
					if ( workbook != null ) {
						putil = workbook.M();
					}
					if ( putil == null ||  putil.a ) {
						return;
					}
					boolean currentState = putil.o();
					RangePasswordCallback cback = new RangePasswordCallback();
					DialogUtils.show(new WorkbookProtectionDialog(fileOpenActivity, cback, currentState));
				} catch (final Throwable th) {
				}
			}
		});
	}
	
	public final void showSheetOptions(final int sheet) {
		runOnUi(new Runnable() {
			@Override
			public final void run() {
				org.apache.poi.hssf.usermodel.bb prot = null;
				try {
					if ( workbook != null ) {
						final org.apache.poi.hssf.usermodel.aq currsh = workbook.f(sheet);
						if ( currsh != null ) {
							prot = currsh.B();
						}
					}
					if ( prot == null || prot.a ) {
						return;
					}
					boolean currentState = prot.G();
					SheetPasswordCallback cback = new SheetPasswordCallback();
					DialogUtils.show(new ShowSheetOptionsDialog(fileOpenActivity, cback, sheet, currentState));
				} catch (final Throwable th) {
				}
			}
		});
	}

	public final void showSheetOptionsFor(final org.apache.poi.hssf.usermodel.aq currsel) {
		int sheet = -1;
		try {
			showSheetOptions(workbook != null && currsel != null ? workbook.a(currsel) : sheet);
		} catch (Throwable th) {
		}
	}

	public final void showCellOptionsDialog(final int sheet, final org.apache.poi.hssf.b.d refer) {
		try {
			org.apache.poi.hssf.usermodel.ax book = this.workbook;
			org.apache.poi.hssf.usermodel.bb prot = null;
			org.apache.poi.hssf.usermodel.aq currsh;
			if ( book != null ) {
				currsh = this.workbook.f(sheet);
				if ( currsh != null ) {
					prot = currsh.B();
				}
			} else {
				currsh = null;
			}
			if ( prot == null || prot.a ) {
				return;
			}

			android.support.v7.app.d host;
			if ( prot.a(currsh, refer) ) {
				// the range is protected on its own
				CellPasswordCallback cback = new CellPasswordCallback();
				host = new ExportProgressDialog( fileOpenActivity, cback, sheet, refer); 
			} else {
				boolean currentState = prot.G();
				SheetPasswordCallback cback = new SheetPasswordCallback();
				host = new ShowSheetOptionsDialog(fileOpenActivity, cback, sheet, currentState);
			}
			DialogUtils.show(host);
		} catch (final Throwable th) {
		}
	}
	
	private void postCellAction(final int sheet, final org.apache.poi.hssf.b.d refer) {
		runOnUi(new Runnable() {
			@Override
			public final void run() {
				showCellOptionsDialog(sheet, refer);
			}
		});
	}

	public final void postSelectionAction(final int sheet, final Selection theSel) {
		org.apache.poi.hssf.b.b refer = null;
		try {
			postCellAction(sheet, theSel != null ? new org.apache.poi.hssf.b.b(theSel) : refer);
		} catch (final Throwable th) {
		}
	}
	
	public final void postSheetSelectionAction(final org.apache.poi.hssf.usermodel.aq workingSheet, final Selection theSel) {
		int sheet = -1;
		try {
			postCellAction(workbook != null && workingSheet != null ? workbook.a(workingSheet) : sheet,
					theSel != null ? new org.apache.poi.hssf.b.b(theSel) : null);
		} catch (final Throwable th) {
		}
	}
	
	public final void adjustScrollForKeyboard() {
		if (pendingAction != null) {
			final Runnable runnable = pendingAction;
			pendingAction = null;
			AppContext.handler.post(runnable);
		} else {
			refreshSelection();
		}

		if (autoCommit) {
			return;
		}

		try {
			final TableView table = getTableView();

			if (table.getVisibility() != View.VISIBLE) {
				return;
			}

			final int mainToolbarHeight = getActionBarHeight();
			View mainView = this.rootView;
			
			if (mainView != null) try {
				table.keyboardOffset = 0;
				table.screenLocation[0] = 0;
				table.screenLocation[1] = 0;
				table.getLocationOnScreen(table.screenLocation);

				int tableTop = table.screenLocation[1];

				table.screenLocation[0] = 0;
				table.screenLocation[1] = 0;
				mainView.getLocationOnScreen(table.screenLocation);

				int invMargin = tableTop - table.screenLocation[1] + table.getHeadingRowHeightInPixels();

				// shift the table up when its headings are hidden under the toolbar
				if (invMargin < mainToolbarHeight) {
					table.keyboardOffset = invMargin - mainToolbarHeight;

					if (table.scrollOffset < 0) {
						table.scrollOffset = 0;
						table.postInvalidate();
					}
				}
			} catch (final Throwable th) {
				ThrowableExtension.printStackTrace(th);
			}

			if (getCellText().isFocused()) {
				getTableView().requestFocus();
			}
		} catch (final Throwable th) {
		}
	}

	public final void refreshTableView() {
		refreshSelection();

		if (autoCommit) {
			return;
		}

		try {
			final TableView table = getTableView();

			if (table.getVisibility() != View.VISIBLE) {
				return;
			}

			table.resetScrollPosition();
		} catch (final Throwable th) {
		}
	}

	public final void startScrollAnimation() {
		try {
			sheetTab.start();
		} catch (final Throwable th) {
		}
	}

	public final void stopScrollAnimation() {
		try {
			sheetTab.stop();
		} catch (final Throwable th) {
		}
	}

	private boolean isFormulaBarUnfocused() {
		boolean hasFocus;

		try {
			hasFocus = rootView.hasFocus();
		} catch (final Throwable th) {
			return false;
		}

		return !hasFocus;
	}

	private boolean dismissPopupIfOpen() {
		boolean result;

		try {
			if (autoCommit) {
				result = false;
			} else {
				if (getAutoHideState().isEnabled()) {
					refreshIfDirty();
					return true;
				}
				result = false;
			}
		} catch (final Throwable th) {
			result = false;
		}

		return result;
	}

	/** Cancel the timer of the hide button. */
	private void cancelHideTimer() {
		if (findBtn == null) {
			return;
		}

		try {
			findBtn.cancel();
			findBtn.purge();
			findBtn = null;
		} catch (final Throwable th) {
		}
	}

	public final void scheduleHideHeadings() {
		try {
			final TableView tableView = getTableView();
			if (tableView == null) return;

			if (tableView.getVisibility() != View.VISIBLE) {
				return;
			}

			RefreshTask task = new RefreshTask();

			cancelHideTimer();

			try {
				findBtn = new Timer();
				findBtn.schedule(task, 2800L);
			} catch (final Throwable th) {
			}

			runOnUi(new Runnable() {
				@Override
				public final void run() {
					try {
						showFindButtons();
					} catch (final Throwable th) {
					}
				}
			});
		} catch (final Throwable th) {
		}
	}

	private TextView getUnfreezeButton() {
		return (TextView) findViewByIdRes(R.id.excel_unfreeze_btn);
	}
}
