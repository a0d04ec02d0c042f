/*
 * Connects the spreadsheet fragment's formatting controls, menus, dialogs and background work to
 * the TableView and the loaded workbook. Toolbar and picker callbacks such as applyFontSize,
 * setFontColor and applyBordersToSelection take one of two paths. While a text box is being edited
 * they send attributes to its TextBoxEditManager. Otherwise they apply the change to the selected
 * cells, mark selectionState as edited and ask for a refresh or relayout. Menu icons are tinted in
 * two steps: applyMenuIconBitmap must first wrap an icon in a LayerDrawable, because tintMenuIcon
 * only repaints icons of that shape. ProgressTask, RefreshTask and RangeLoadThread do work off the
 * UI thread and post TableView refreshes back through runOnUi.
 */
package com.dalnevia.office.excel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.fenlerel.customUi.BordersButton;
import com.fenlerel.customUi.ColorPicker;
import com.fenlerel.registration2.FeaturesCheck;
import com.dalnevia.android.ui.SpinnerProUIOnlyNotify;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.android.ui.menu.MenuHelper;
import com.dalnevia.office.FileNamePrompt;
import com.dalnevia.office.excel.formattedText.TextBoxEditManager;
import com.dalnevia.office.excel.formattedText.TextBoxFormatter;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.progress.ProgressTracker;
import com.dalnevia.office.excel.tableView.FontSpinnerAdapters;
import com.dalnevia.office.excel.tableView.RangeModel;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.TableViewState;
import com.dalnevia.office.excel.ui.BorderCommitter;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.ChartEditDialog;
import com.dalnevia.office.excel.ui.DataValidationDialog;
import com.dalnevia.office.excel.ui.EditableSpinnerAdapter;
import com.dalnevia.office.excel.ui.FontFormatDialog2;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.ItemPickerDialog;
import com.dalnevia.office.excel.ui.PopupBarController;
import com.dalnevia.office.excel.ui.SheetTabListener;
import com.dalnevia.office.excel.ui.ToolbarSpinner;
import com.dalnevia.office.fonts.FontsBizLogic;
import com.dalnevia.office.fonts.RetryScheduler;
import com.dalnevia.office.ui.DocumentInfo;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.ui.ValueChangeEvents;
import com.dalnevia.office.util.DialogUtils;
import java.util.TimerTask;

/**
 * One instance registers as the listener for panels, dialogs, the loader, the table view and the
 * action bar, so all of their callbacks arrive on this fragment and share its fields.
 */
public class ExcelViewer extends ToolbarFragment implements
	DialogInterface.OnDismissListener, View.OnClickListener, View.OnFocusChangeListener,
	Animation.AnimationListener, ColorPicker.OnColorChangedListener, com.dalnevia.office.excel.ExcelEvents.Listener,
	WorkbookLoader.LoadListener, ProgressTracker.ProgressHandle, com.dalnevia.office.excel.SheetEvents.Listener,
	TableView.EditListener, com.dalnevia.office.excel.tableView.TableView.MessageListener, TableView.ViewCallbacks, com.dalnevia.office.excel.ui.InlineCellText.HeightChangeListener, com.dalnevia.office.excel.ui.InlineCellText.SelectionChangeListener, com.dalnevia.office.excel.ui.CellPanel.Listener,
	com.dalnevia.office.excel.ui.FormatPanel.Listener, com.dalnevia.office.excel.ui.InsertPanel.Listener, BorderCommitter, PopupBarController.PopupCallback, com.dalnevia.office.excel.ui.SheetPanel.Listener, SheetTabListener.Callback, com.dalnevia.office.excel.ui.CellEditText.Callback,
	com.dalnevia.office.excel.ui.CellEditText.StateListener, com.dalnevia.office.excel.ui.ChartEditDialog.ChartApplyCallback, com.dalnevia.office.excel.ui.ChartEditDialog.ChartEditCallback, com.dalnevia.office.excel.ui.ViewPanel.Listener,
	com.dalnevia.office.ui.DocumentListener, com.dalnevia.office.ui.ToolbarListener, com.dalnevia.office.ui.ViewerListener, com.dalnevia.office.ui.SaveListener, com.dalnevia.office.ui.FileDialogs.Listener, com.dalnevia.office.ui.FileDialogs.ResultListener, com.dalnevia.office.ui.common.actions.ActionBarController.Listener, org.apache.poi.hssf.usermodel.ag.c
{	
	static final String[] stringTable;

	private RetryScheduler fontManager = null;
	
	WorkbookLoader editor;
	
	boolean chartEditing;

	String pendingText = null;

	boolean modified = false;
	
	public boolean readOnly = false;
	
	Object lock = new Object();
	
	private boolean busy = false;
	private int pendingIndex = 0;
	// markEdited is called on it after each cell-level font size change, including the case where
	// no concrete size was picked.
	public InlineSelectionState selectionState = new InlineSelectionState();
	public TextBoxFormatter formattedText = null;	
	public TableViewState tableHelper = null;
	
	// Handles the buttons of a confirmation dialog about a range. Neutral expands the selection to
	// merged cells, positive opens a DataValidationDialog for the stored range, and any other
	// button does nothing.
	private final class ConfirmClickListener2 implements DialogInterface.OnClickListener 
	{
		private org.apache.poi.hssf.usermodel.h.g sheetModel;

		private org.apache.poi.hssf.b.b range;

		public ConfirmClickListener2(org.apache.poi.hssf.usermodel.h.g sheetModel,
				org.apache.poi.hssf.b.b range) 
		{
			this.sheetModel = sheetModel;

			this.range = range;

		}

		@Override
		public final void onClick(DialogInterface dialog, int which) 
		{
			switch (which) {			
			case DialogInterface.BUTTON_NEUTRAL: {
				expandSelectionToMerged();
				break;
			}
			case DialogInterface.BUTTON_POSITIVE: {
				// The dialog is built against whatever sheet is active when the button is pressed,
				// not when this listener was created, together with the range and sheet model
				// captured in the constructor.
				org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet2();

				DataValidationCallback newContentModifiedFlag = new DataValidationCallback();
						
				DataValidationDialog dataDialog = new DataValidationDialog(ExcelViewer.this,
						sheet, range, sheetModel, newContentModifiedFlag);

				DialogUtils.show(dataDialog);
				
				break;
			}
			}
		}
	}

	// Cancels the hide timer and then refreshes the view. Every Throwable is caught because an
	// exception escaping a TimerTask on a java.util.Timer would end that timer's thread and cancel
	// its later tasks.
	protected final class RefreshTask extends TimerTask
	{
		@Override
		public final void run() 
		{ 
		    try
		    {
			    cancelHideTimer();
			    refreshView();
		    } catch (Throwable tw) { }
		}
	}

	
	 // When a border color is picked, the button's color is updated and the borders are reapplied
	 // at once, so the selection shows the new color without a further tap. postInvalidate queues
	 // the button redraw rather than drawing it synchronously.
	 protected final class BordersColorListener implements ColorPicker.OnColorChangedListener
	 {
		@Override
		public final void onBordersColorChanged(int color) 
		{
			try
			{
				BordersButton v = getBordersButton();
				if (v == null) return;
				
				v.setBordersColor(color);
				
				applyBordersToSelection();
				v.postInvalidate();
			} 
			catch (Throwable tw) { }
		}

		@Override
		public final void onColorCleared() { }
	 }
	 
	 // Captures a sheet index so that selectSheet can be run later, for example after being
	 // posted.
	 protected final class IndexRunnable implements Runnable 
	 {
		 int sheetIndex = 0;
		 
		 public IndexRunnable(int index) { sheetIndex = index; }

			@Override
			public final void run() { selectSheet(sheetIndex); }		 
	 }
	 
	 // Runs an ExcelTask while a progress dialog is shown. The workbook monitor is held for the
	 // whole run, so other code synchronizing on workbook waits until the task ends.
	 protected final class ProgressTask implements Runnable 
     {
         private ProgressDialog progressDialog; 
         private ExcelTask task;

         protected ProgressTask( ProgressDialog p_ProgressDialog, ExcelTask task) 
         {
             this.progressDialog = p_ProgressDialog;
             this.task = task;
         }

         @Override
         public final void run() 
         {
        	synchronized (workbook) 
 			{
            	 // With a null task nothing runs and the dialog is not dismissed here.
            	 if(task != null)
            	 {
            		 Throwable error = null;
            		 try {
	            		 try {
	            			 task.perform();
	            			 
	            			 // A table refresh is posted on both success and failure, because a
	            			 // failed task may already have changed part of the workbook.
	            			 runOnUi(new TableRefreshRunnable());
	            		 }
	
	            		 catch (final Throwable e) { error = e; runOnUi(new TableRefreshRunnable()); }
            		 }
            		 finally { progressDialog.dismiss(); }

            		 // The error is reported only after the dialog is gone, and only when the task
            		 // threw.
            		 if (error != null) handleError(error);
        		 }
 			}
         }
     }
	 
	 protected final class TableRefreshRunnable implements Runnable 
	 {
		 @Override
		 public final void run() { getTableView().refreshAll(); }
	 }
	 
	 // Links the file-name prompt to loading. A chosen name loads the stored Uri and any failure
	 // goes to failed(); cancelling stops loading and finishes the activity.
	 protected final class FileOpenCallback implements FileNamePrompt.Listener
	 {
		 private Uri fileUri;
			
		public FileOpenCallback(Uri uri) { fileUri = uri; }
			
		@Override
		public final void onFileNameChosen(String fileName) 
		{
			try { loadFromUri(fileUri, fileName); }
			catch (Throwable tw) { failed(tw); }
		}

		@Override
		public final void onCancel2() 
		{
			activity.cancelLoading();
			activity.finish();
		}
	}
	
	 final class EditorActionListener implements TextView.OnEditorActionListener {
		 @Override
		 public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		 {
			 boolean result = true;
			 try {
				 // Masking with IME_MASK_ACTION removes the flag bits, so only the action itself
				 // is compared. PREVIOUS calls handleBackKey(true) and NEXT calls
				 // handleBackKey(false). Any other action, or an exception, returns false so the
				 // default editor handling goes ahead.
				 switch (actionId & EditorInfo.IME_MASK_ACTION) {
				 case EditorInfo.IME_ACTION_PREVIOUS:
					 handleBackKey(true);
					 break;
				 case EditorInfo.IME_ACTION_NEXT:
					 handleBackKey(false);
					 break;
				 default:
					 result = false;
				 }
			 } catch (Throwable e) {
				 result = false;
			 }
			 return result;
		 }
	 }
	 
	 final class IndexChangeListener implements ItemPickerDialog.OnItemPickedListener 
	 {
		@Override
		public final void onItemPicked(int index) 
		{
			showChartAtIndex(index);
		}
	 }
	 
	 // Runs onPrepareRangeLoaded on a new thread, so that method runs off the calling thread and
	 // must not touch views directly.
	 private final class RangeLoadThread extends Thread
	 {
		 private RangeModel rangeModel = null;
		 
		 public RangeLoadThread(RangeModel rangeModel) { this.rangeModel = rangeModel; }
		 
		 @Override
		 public final void run() { onPrepareRangeLoaded(rangeModel); }
	 }
	 
	 // The spinner starts at position 0 unless its adapter implements ValueChangeEvents and
	 // reports a selected position. The listener is installed before setSelectionWONotify, which
	 // moves the spinner without firing it, so the initial selection is not applied as a user
	 // edit.
	 private void setupFontSpinner(SpinnerProUIOnlyNotify fontSizeSpinner, FontsBizLogic.FontSelection fontSelection)
	 {
		 SpinnerAdapter spAdapter = FontSpinnerAdapters.create(this, fontSelection);
		 fontSizeSpinner.setAdapter(spAdapter);
		 int pos = 0;
		 
		 if (spAdapter instanceof ValueChangeEvents)
			 pos = pos + ((ValueChangeEvents)spAdapter).getSelectedPosition();
		
		 fontSizeSpinner.setOnItemSelectedListener(new TableFontSelectionListener());		 
		 fontSizeSpinner.setSelectionWONotify(pos);
	 }
	 
	// fontSize is a spinner index that indexToFontSize converts to a point size, and a negative
	// index means no concrete size. On the cell path a negative index still marks the selection
	// edited and refreshes. On the text-box path it does nothing.
	protected final void applyFontSize(int fontSize) {
		final TableView tableView = getTableView();
		if (tableView == null) {
			return;
		}
		if (!tableView.isTextBoxEditing()) {
			// Focused fields are updated before the index check, so they are updated on the
			// negative-index path as well.
			updateFocusedFields();
			if (fontSize < 0) {
				selectionState.markEdited();
				scheduleRefresh();
				return;
			}
			int size = FontFormatDialog2.indexToFontSize(fontSize);
			int activeSheetIndex = getActiveSheetIndex();
			org.apache.poi.hssf.usermodel.bb pRanges = null;
			if (workbook != null) {
				org.apache.poi.hssf.usermodel.aq s = workbook.f(activeSheetIndex);
				if (s != null) {
					pRanges = s.B();
				}
			}
			// When the active sheet's B() result is non-null and its u() returns true,
			// showSheetOptions is opened instead and the size is not applied.
			if (pRanges != null && pRanges.u()) {
				showSheetOptions(activeSheetIndex);
			} else {
				// The chosen size is kept in pendingRequest and narrowed to short for the table
				// call.
				pendingRequest = size;
				getTableView().setCellFontSize((short)size);
				selectionState.markEdited();
				scheduleRefresh();
			}
		} else {
			if (fontSize < 0) {
				return;
			}
			int size = FontFormatDialog2.indexToFontSize(fontSize);
			TextBoxEditManager editManager = tableView.getTextBoxEditManager();
			if (editManager != null) {
				editManager.setAttribute(5, size);
			}
		}
	}
	 
	 // With defPosition of 0 or more, any custom entry is cleared and defPosition is returned.
	 // With a negative defPosition, index is added as a custom string entry and its position is
	 // returned, which equals the count before the add. For example, with 10 items and index 13,
	 // "13" becomes item 10 and 10 is returned. Any negative result, including a null spinner or a
	 // non-editable adapter with a negative defPosition, maps to 4.
	 private static int resolveSpinnerValue(ToolbarSpinner spinner, 
			 int index, int defPosition) 
	 {
		int result = defPosition;
		if (spinner != null) {
			SpinnerAdapter ad = spinner.getAdapter();
			
			if (ad instanceof EditableSpinnerAdapter) {
				EditableSpinnerAdapter adapter = (EditableSpinnerAdapter) ad;
				if (defPosition < 0) {
					String value = String.valueOf(index);
					adapter.clearCustomValue();
					adapter.customValue = value;
					if (adapter.customValue == null) {
						result = -1;
					} else {
						result = adapter.getCount();
						adapter.add(adapter.customValue);
					}
				} else {
					adapter.clearCustomValue();
				}
				
			}
		}
		return result < 0 ? 4 : result;
	 }

	 // Places an empty ARGB_8888 bitmap under the icon in a LayerDrawable, which is the shape
	 // tintMenuIcon later paints into. The bitmap is at least as large as the icon and as bounds
	 // rounded up. For example, a 24x24 icon with bounds.right 30.2 gives a width of 31. CENTER
	 // gravity keeps a bitmap icon from stretching over the larger layer. A null icon throws
	 // inside the try and leaves the item unchanged.
	 public static void applyMenuIconBitmap(MenuItem item, RectF bounds) 
	 {
		 try { 
			 Drawable menuitemIcon = item.getIcon();
			 
			 if (menuitemIcon instanceof BitmapDrawable) ((BitmapDrawable)menuitemIcon).setGravity(Gravity.CENTER);
			 
			 int iconWidth = menuitemIcon.getIntrinsicWidth();
			 int iconHeight = menuitemIcon.getIntrinsicHeight();
			 
			 iconWidth = Math.max(iconWidth, (int)Math.ceil(bounds.right));
			 iconHeight = Math.max(iconHeight, (int)Math.ceil(bounds.bottom));
			 
			 Bitmap b = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
			 
			 BitmapDrawable pencilBitmapDraw = new BitmapDrawable(b);
			 
			 Drawable[] layersArray = new Drawable[2];
			 
			 layersArray[0] = pencilBitmapDraw;
			 layersArray[1] = menuitemIcon;
			 
			 LayerDrawable menuitemIconLayers = new LayerDrawable(layersArray);
			 
			 item.setIcon(menuitemIconLayers);
		 } catch (Throwable tw) {  }
	 }
	 
	 // The tinted flags are set before the icon is checked, so they become true even if the icon
	 // is not layered and nothing is painted.
	 private void tintMenuIcon(MenuItem item, int color, RectF bounds)
	 {
		 try {
			 if (item.getItemId() == R.id.excel_highlight_button) highlightIconTinted = true;
			 if (item.getItemId() == R.id.excel_text_color_button) textColorIconTinted = true;
			 
			 Drawable menuitemIcon = item.getIcon();
			 
			 if (menuitemIcon instanceof LayerDrawable)
			 {			
				 LayerDrawable bitmapDrawable = (LayerDrawable)menuitemIcon;
				 
				 BitmapDrawable pencilBitmapDraw = (BitmapDrawable)bitmapDrawable.getDrawable(0);
				 Bitmap pencilBitmap = pencilBitmapDraw.getBitmap();
				 
				 // The bottom layer is cleared to transparent with CLEAR and then filled with
				 // color over bounds, with each edge rounded. This repaints the color strip under
				 // the original icon.
				 Canvas c = new Canvas(pencilBitmap);
				 c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				 
				 // The shared gridPaint is reused and left with FILL style and this color, so code
				 // that draws with gridPaint later sees these settings.
				 Paint p = gridPaint;
				 p.setStyle(Paint.Style.FILL);
				 p.setColor(color);
				 c.drawRect(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom), p);
				 
				 // Both the bitmap layer and the LayerDrawable are invalidated so the menu redraws
				 // with the new pixels.
				 pencilBitmapDraw.invalidateSelf();
				 menuitemIcon.invalidateSelf();
			 }
		 } catch (Throwable tw) { }
	 }
	 
	 // The color is stored and textColorIconTinted is reset before any table work, so the stored
	 // color updates even when no table view exists or the call throws.
	 public final void setFontColor(int color)
	 {
		 textColor = color;
		 textColorIconTinted = false;
		 
		 try
		 {			 
			 TableView tableView = getTableView();
			 if (tableView == null) { return; }
			 // On the cell path the RGB color is applied, the layout is refreshed and a garbage
			 // collection is requested. On the text-box path the color goes to the edit manager as
			 // attribute 6.
			 if (!tableView.isTextBoxEditing()) { 
				 tableView.setCellFontColorRGB(color);
				 refreshLayout();
				 System.gc();
				 return; 
			 }
			 
			 TextBoxEditManager edit = tableView.getTextBoxEditManager();
			 if(edit != null)
				 edit.setAttribute(6, color);
		 } 
		 catch (Throwable tw) { }
	 }
	 
	// autoCommit is always set to true here. Toolbar visibility comes from checking the current
	// resource Configuration.
	private void loadConfiguration() {
		try {
			Resources res = getResources();
			Configuration configuration = res.getConfiguration();
			autoCommit = true;
			isToolbarVisible = VersionCompatibilityUtils.get().checkConfiguration(
					configuration);

		} catch (Throwable tw) {
		}

	}
	 
	public final void setHeaderText(CharSequence title) 
	{
		try 
		{
			// A null title becomes an empty string, so the header text is cleared rather than left
			// unchanged.
			if(title == null) {
				title = "";
			}
			
			getHeaderTextView().setText(title);
		}
		catch (Throwable tw) { }
	}
	
	public final void setToolbarItemsEnabled(boolean isEnabled) {
		try {
			getToolbarView().setAllItemsEnabled(isEnabled);
		} catch (Throwable tw) {}
	}
	
	// Returns d() of the active sheet. With no active sheet, or when that lookup throws, it
	// returns true, and the throwable is passed to com.g.a.a.a.a.a.a_2.a.
	public final boolean isCurrentSheetEditable() 
	{
		try {
			org.apache.poi.hssf.usermodel.aq sheetViewModel = getActiveSheet2();
			
			if(sheetViewModel != null) {
				boolean editable = sheetViewModel.d();

				return editable;
			}
		}
		catch (Throwable tw) { com.g.a.a.a.a.a.a_2.a(tw); }
		
		return true;
	}

	// The work is posted through runOnUi and reads the current border styles and color from the
	// BordersButton. It stops silently if the button, table view, selection or selection style is
	// missing. It also stops, after opening showSheetOptions, when the active sheet's B() result
	// is non-null and its u() returns true.
	public final void applyBordersToSelection() {
		try {
		runOnUi(new Runnable() {

			@Override
			public final void run() {
				try {
					BordersButton v = getBordersButton();
					if (v == null) {
						return;
					}
					TableView tableView = getTableView();
					if (tableView == null) {
						return;
					}
					Selection selection = tableView.getSelection();
					if (selection == null) {
						return;
					}
					org.apache.poi.hssf.usermodel.n style = tableView.getSelectionStyle();
					if (style == null) {
						return;
					}
					org.apache.poi.hssf.usermodel.n selectionStyle = workbook
							.q();

					int activeSheetIndex = getActiveSheetIndex();
					org.apache.poi.hssf.usermodel.bb pRanges = null;
					if (workbook != null) {
						org.apache.poi.hssf.usermodel.aq s = workbook.f(activeSheetIndex);
						if (s != null) {
							pRanges = s.B();
						}
					}
					if (pRanges != null && pRanges.u()) {
						showSheetOptions(activeSheetIndex);
						return;
					}

					// A span is multiple when its first and last indices differ. For example, top
					// 2 and bottom 5 gives multipleRows true, and a single cell gives both false.
					boolean multipleRows = selection.top != selection.bottom;
					boolean multipleCols = selection.left != selection.right;

					selectionStyle.a(style);

					org.apache.poi.hssf.usermodel.c builder = new org.apache.poi.hssf.usermodel.c(
							selectionStyle, multipleRows, multipleCols);

					builder.h(true);
					builder.i(false);
					builder.b(false);
					builder.a(false);
					builder.e(false);
					builder.g(false);

					builder.c = true;
					builder.d = true;

					// The button's RGB int is turned into a byte array whose first three entries
					// are looked up in the workbook palette. a() is tried first, and c() is tried
					// when a() returns null.
					int bordersColorRGB = v.getBordersColor();
					byte[] bordersColorRGBArray = org.apache.poi.hssf.b.i
							.a(bordersColorRGB);

					org.apache.poi.hssf.usermodel.ah colorPalette = workbook.j.s();

					org.apache.poi.hssf.b.i cti = colorPalette.a(
							bordersColorRGBArray[0], bordersColorRGBArray[1],
							bordersColorRGBArray[2]);
					if (cti == null) {
						cti = colorPalette.c(
								bordersColorRGBArray[0], bordersColorRGBArray[1],
								bordersColorRGBArray[2]);
					}

					short bordersColor = cti.a();

					short border;

					// Each side's style is always set, even to 0, while its color is set only when
					// the style is non-zero.
					border = (short) v.getLeftBorder();
					builder.f(border);
					if (border != 0) {
						builder.j(bordersColor);						
					}

					border = (short) v.getRightBorder();
					builder.g(border);
					if (border != 0) {
						builder.k(bordersColor);						
					}

					border = (short) v.getTopBorder();
					builder.h(border);
					if (border != 0) {
						builder.l(bordersColor);						
					}

					border = (short) v.getBottomBorder();
					builder.i(border);
					if (border != 0) {
						builder.m(bordersColor);						
					}

					// Inner vertical and horizontal borders are written only when the builder's b
					// and a flags are set, which are computed inside the builder from the row and
					// column spans.
					if (builder.b) {
						border = (short) v.getCenterVBorder();
						builder.r(border);
						if (border != 0) {
							builder.s(bordersColor);							
						}
					}

					if (builder.a) {
						border = (short) v.getCenterHBorder();
						builder.p(border);
						if (border != 0) {
							builder.q(bordersColor);							
						}
					}

					tableView.applyBorders(builder);

				} catch (Throwable tw) {
				}

			}

		});
		} catch (Throwable tw) {
		}

	}
	
	public final DocumentInfo getDocumentInfo() 
	{
		return documentInfo;
	}
	
	// For each feature, an item is shown when FeaturesCheck.isVisible is true and marked
	// restricted when canRun is false. The isEnabled* locals hold !canRun, so true means
	// restricted. A null menu returns at once, and an exception stops the updates at that item,
	// leaving later items as they were.
	public static void updateMenuVisibility(Menu pMenu) 
	{
		if (pMenu == null)
			return;

		try
		{
			// EDIT CHARTS
			boolean isVisibleEdit = FeaturesCheck
					.isVisible(FeaturesCheck.EDIT_CHARTS);
			MenuHelper.setItemVisible(pMenu,
					R.id.excel_edit, isVisibleEdit);
			MenuHelper
					.setItemVisible(pMenu,
							R.id.excel_edit_chart,
							isVisibleEdit);

			boolean isEnabledEdit = !FeaturesCheck.canRun(FeaturesCheck.EDIT_CHARTS);
			MenuHelper.setItemRestricted(pMenu,
					R.id.excel_edit_chart,
					isEnabledEdit);

			// INSERT FILTER
			boolean isVisibleFilter = FeaturesCheck
					.isVisible(FeaturesCheck.INSERT_FILTER);
			MenuHelper.setItemVisible(pMenu, R.id.t_filter,
					isVisibleFilter);
			MenuHelper
					.setItemVisible(pMenu,
							R.id.excel_filter_menu,
							isVisibleFilter);

			boolean isEnabledFilter = !FeaturesCheck
					.canRun(FeaturesCheck.INSERT_FILTER);
			MenuHelper.setItemRestricted(pMenu,
					R.id.excel_filter_menu,
					isEnabledFilter);

			// INSERT CONDITIONAL FORMATTING
			boolean isVisibleFilterForm = FeaturesCheck
					.isVisible(FeaturesCheck.INSERT_CONDITIONAL_FORMATTING);
			MenuHelper.setItemVisible(pMenu,
					R.id.excel_conditional_formatting,
					isVisibleFilterForm);

			boolean isEnabledFilterForm = !FeaturesCheck
					.canRun(FeaturesCheck.INSERT_CONDITIONAL_FORMATTING);
			MenuHelper.setItemRestricted(pMenu,
					R.id.excel_conditional_formatting,
					isEnabledFilterForm);

			// PRINT
			boolean isVisiblePrint = FeaturesCheck
					.isVisible(FeaturesCheck.PRINT);
			// PRINT controls the visibility of both t_print and excel_print_as_pdf, but only
			// excel_print_as_pdf is marked restricted.
			MenuHelper.setItemVisible(pMenu, R.id.t_print,
					isVisiblePrint);
			MenuHelper
					.setItemVisible(pMenu,
							R.id.excel_print_as_pdf,
							isVisiblePrint);

			// PRINT AS PDF
			boolean isEnabledPrint = !FeaturesCheck
					.canRun(FeaturesCheck.PRINT);
			MenuHelper.setItemRestricted(pMenu,
					R.id.excel_print_as_pdf, isEnabledPrint);

			// SAVE AS PDF
			boolean isVisiblePdf = FeaturesCheck
					.isVisible(FeaturesCheck.PDF_EXPORT);
			MenuHelper.setItemVisible(pMenu,
					R.id.excel_topdf, isVisiblePdf);

			boolean isEnabledPdf = !FeaturesCheck
					.canRun(FeaturesCheck.PDF_EXPORT);
			MenuHelper.setItemRestricted(pMenu,
					R.id.excel_topdf, isEnabledPdf);

			// SET PASSWORD
			boolean isVisibleSetPassword = FeaturesCheck
					.isVisible(FeaturesCheck.SET_PASSWORD);
			MenuHelper.setItemVisible(pMenu,
					R.id.excel_protect, isVisibleSetPassword);

			boolean isEnabledSetPassword = !FeaturesCheck
					.canRun(FeaturesCheck.SET_PASSWORD);
			MenuHelper.setItemRestricted(pMenu,
					R.id.excel_protect, isEnabledSetPassword);

			// CAMERA PICTURE
			boolean isVisibleCameraPicture = FeaturesCheck
					.isVisible(FeaturesCheck.CAMERA_PICTURE);
			MenuHelper.setItemVisible(pMenu,
					R.id.excel_insert_camera, isVisibleCameraPicture);

			boolean isEnabledCameraPicture = !FeaturesCheck
					.canRun(FeaturesCheck.CAMERA_PICTURE);
			MenuHelper.setItemRestricted(pMenu,
					R.id.excel_insert_camera, isEnabledCameraPicture);

			// DEFINE NAMES
			boolean isVisibleDefineNames = FeaturesCheck
					.isVisible(FeaturesCheck.DEFINE_NAMES);
			MenuHelper.setItemVisible(pMenu,
					R.id.excel_add_name, isVisibleDefineNames);

			boolean isEnabledDefineNames = !FeaturesCheck
					.canRun(FeaturesCheck.DEFINE_NAMES);
			MenuHelper.setItemRestricted(pMenu,
					R.id.excel_add_name, isEnabledDefineNames);
			
			// PROTECTION
			boolean isVisibleProtection = FeaturesCheck
					.isVisible(FeaturesCheck.EXCEL_PROTECTION);

			// The four protection items share one visibility value and one restricted value.
			boolean isDisabledProtection = !FeaturesCheck
					.canRun(FeaturesCheck.EXCEL_PROTECTION);
			MenuHelper.setItemVisible(pMenu,
					R.id.excel_protect_workbook_menu, isVisibleProtection);
			MenuHelper.setItemRestricted(pMenu,
					R.id.excel_protect_workbook_menu, isDisabledProtection);
			MenuHelper.setItemVisible(pMenu,
					R.id.excel_protect_sheet_menu, isVisibleProtection);
			MenuHelper.setItemRestricted(pMenu,
					R.id.excel_protect_sheet_menu, isDisabledProtection);
			MenuHelper.setItemVisible(pMenu,
					R.id.excel_protect_range_menu, isVisibleProtection);
			MenuHelper.setItemRestricted(pMenu,
					R.id.excel_protect_range_menu, isDisabledProtection);
			MenuHelper.setItemVisible(pMenu,
					R.id.excel_protect_range_manager_menu,
							isVisibleProtection);
			MenuHelper.setItemRestricted(pMenu,
					R.id.excel_protect_range_manager_menu,
							isDisabledProtection);
			
			// FORMAT PAINTER
			boolean isVisibleFormatPainter = FeaturesCheck
					.isVisible(FeaturesCheck.EXCEL_FORMAT_PAINTER);
			MenuHelper.setItemVisible(pMenu,
					R.id.excel_formatpainter, isVisibleFormatPainter);

			boolean isEnabledFormatPainter = !FeaturesCheck
					.canRun(FeaturesCheck.EXCEL_FORMAT_PAINTER);
			MenuHelper.setItemRestricted(pMenu,
					R.id.excel_formatpainter, isEnabledFormatPainter);
			
			//INSERT FROM WEB
			boolean isVisibleWebPicture = FeaturesCheck
					.isVisible(FeaturesCheck.WEB_PICTURE);
			MenuHelper.setItemVisible(pMenu,
					R.id.excel_insert_pic_from_web,
					isVisibleWebPicture);

			boolean isEnabledWebPicture = !FeaturesCheck
					.canRun(FeaturesCheck.WEB_PICTURE);
			MenuHelper.setItemRestricted(pMenu,
					R.id.excel_insert_pic_from_web, isEnabledWebPicture);		
			
		} catch (Throwable tw) { }
	}
}
