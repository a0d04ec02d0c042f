/*
 * Hosts a workbook in a table view and acts as the callback target for the loader, recalculation
 * progress, cell editors and the spreadsheet dialogs. Small inner classes forward dialog, picker
 * and timer events to the viewer's own methods. Auto-filter and data-validation popups are placed
 * from the selected cell's on-screen rectangle, and they do not open on a protected sheet or
 * range. UI work started by callbacks goes through runOnUi or the shared handler, and most
 * failures are caught and ignored. On pause and stop it releases the workbook's v object, and on
 * pause it also unregisters receivers and cancels background loading before calling super.
 */
package com.dalnevia.office.excel;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.fenlerel.android.AppContext;
import com.fenlerel.customUi.BordersButton;
import com.fenlerel.customUi.ColorPickerDialog;
import com.dalnevia.office.excel.async.AsyncLoader;
import com.dalnevia.office.excel.commands.AddDataValidationCommand;
import com.dalnevia.office.excel.formattedText.TextBoxFormatter;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.TableViewState;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.CellSelector;
import com.dalnevia.office.excel.ui.ChartEditDialog;
import com.dalnevia.office.excel.ui.DataValidationDialog;
import com.dalnevia.office.excel.ui.ExcelFilterPanel;
import com.dalnevia.office.excel.ui.FormatPanel;
import com.dalnevia.office.excel.ui.FunctionHintPanel;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.SheetTabListener;
import com.dalnevia.office.excel.ui.ToolbarSpinner;
import com.dalnevia.office.fonts.RetryScheduler;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.util.DialogUtils;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.poi.hssf.b.b;

/**
 * Most interface callbacks below wrap their UI changes in runOnUi and catch every Throwable, so a
 * failure inside a callback is not passed back to whatever invoked it.
 */
public class ExcelViewer extends ToolbarFragment implements 
                            DialogInterface.OnDismissListener,
                            View.OnClickListener, View.OnFocusChangeListener,
                            Animation.AnimationListener,
                            ColorPickerDialog.OnColorChangedListener,
                            ExcelSettings.OnSettingsChangedListener, WorkbookLoader.LoadListener,
                            com.dalnevia.office.excel.progress.ProgressTracker.ProgressHandle,
                            SheetObserver.Callback, TableView.EditListener, TableView.MessageListener,
                            TableView.ViewCallbacks,
                            InlineCellText.HeightChangeListener, InlineCellText.SelectionChangeListener,
                            com.dalnevia.office.excel.ui.NameRangeDialog.Listener,
                            com.dalnevia.office.excel.ui.SortDialog.Listener,
                            com.dalnevia.office.excel.ui.FilterDialog.Listener, 
                            com.dalnevia.office.excel.ui.BorderCommitter,
                            com.dalnevia.office.excel.ui.HyperlinkDialog.Listener,
                            com.dalnevia.office.excel.ui.ZoomDialog.Listener,
                            SheetTabListener.Callback, CellEditText.TextChangeListener, CellEditText.SelectionListener,
                            ChartEditDialog.ChartApplyCallback, ChartEditDialog.ChartEditCallback,
                            com.dalnevia.office.excel.ui.InsertFunctionDialog.Listener,
                            com.dalnevia.office.ui.DocumentListener, com.dalnevia.office.ui.SaveListener,
                            com.dalnevia.office.ui.MenuListener, com.dalnevia.office.ui.KeyHandler,
                            com.dalnevia.office.ui.FileOpener.OpenListener,
                            com.dalnevia.office.ui.FileOpener.PasswordListener,
                            com.dalnevia.office.ui.share.dialog.ShareDialog.Listener,
                            org.apache.poi.hssf.usermodel.ag.c
{
  boolean cellEditMode;

  WorkbookLoader editor;
  
  // Workbook state
  public org.apache.poi.hssf.usermodel.ax workbook;
  
  private RetryScheduler fontManager = null;
  
  // Pending text for cell edit
  String pendingText = null;
  
  /** True if any modification has been made */
  boolean modified = false;

  public boolean readOnly = false;

  Object lock = new Object();
  
  public Menu menu = null;
  
  private boolean busy = false;
  
  private int pendingIndex = 0;

  String sheetName = null;
  
  Timer delayTimer = null;

  // Filter popup panel; showFilterPopup does nothing while this is null and refreshes its cell and
  // view bounds before every showing.
  ExcelFilterPanel toolbarHelper = null;
  
  // Validation list popup panel; showValidationPopup and hideValidationPopup do nothing while this
  // is null.
  FormatPanel cellEditor = null;
  
  // Dismissed by both list popups before they open, so it is not left showing beneath them.
  CellSelector cellSelector = null;

  private ToolbarSpinner fontSpinner = null;
  
  public TextBoxFormatter formattedText = null;
  
  public TableViewState tableHelper = null;
  
  // Receives the function hint text when set; while null, showFunctionHint passes the hint to
  // setFormulaHint instead.
  public FunctionHintPanel chartHelper = null;

  private final class SheetItemClickListener2 implements AdapterView.OnItemClickListener
  {
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    	// Only the first entry, position 0, passes true; any other position, e.g. 2, calls
    	// applySpellCheck(false).
    	boolean isFirst = position == 0;
    	ExcelViewer.this.applySpellCheck(isFirst);
    }
  }

  // Runs on the Timer's own thread and cancels the hide timer before refreshing; catching every
  // Throwable matters because an uncaught exception in a TimerTask cancels its Timer.
  protected final class RefreshTask extends TimerTask
  {
    @Override
    public final void run()
    {
      try
      {
        ExcelViewer.this.cancelHideTimer();
        ExcelViewer.this.refreshView();
      }
      catch(Throwable t) {}
    }
  }
  
  // Scrolls the table to the cell chosen in the go-to dialog; nothing happens when the table view
  // is gone, and failures are ignored.
  private final class IndexOpsCallback implements com.dalnevia.office.excel.ui.GoToCellDialog.OnCellSelectedListener
  {
    @Override
    public final void onTableScrolled(int newRow, int newCol)
    {
      ExcelViewer viewer = ExcelViewer.this;
      try
      {
        TableView view = viewer.getTableView();
        if(view == null) return;
        view.scrollToCell(newRow, newCol);
      }
      catch(Throwable t) {}
    }
  }
  
  // The data-validation dialog for the stored range and the active sheet opens only on the
  // positive button; other buttons do nothing here.
  private final class ConfirmClickListener implements DialogInterface.OnClickListener
  {
    private org.apache.poi.hssf.usermodel.h.g chart;
    private b range;
    public ConfirmClickListener(org.apache.poi.hssf.usermodel.h.g chart, b range)
    {
      this.chart = chart;
      this.range = range;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
      if(which == DialogInterface.BUTTON_POSITIVE)
      {
        org.apache.poi.hssf.usermodel.aq sheet = ExcelViewer.this.getActiveSheet2();
        ExcelViewer.DataValidationCallback callback = ExcelViewer.this.new DataValidationCallback();
        DialogUtils.show(new DataValidationDialog(ExcelViewer.this, sheet, this.range, this.chart, callback));
      }
    }
  }

  // Same as ConfirmClickListener, except that the neutral button expands the selection to cover
  // merged cells instead of opening the dialog.
  private final class ConfirmClickListener2 implements DialogInterface.OnClickListener
  {
    private org.apache.poi.hssf.usermodel.h.g sheetModel;
    private b range;
    public ConfirmClickListener2(org.apache.poi.hssf.usermodel.h.g sheetModel, b range)
    {
      this.sheetModel = sheetModel;
      this.range = range;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
      switch(which)
      {
      case DialogInterface.BUTTON_POSITIVE:
        org.apache.poi.hssf.usermodel.aq sheet = ExcelViewer.this.getActiveSheet2();
        ExcelViewer.DataValidationCallback callback = ExcelViewer.this.new DataValidationCallback();
        DialogUtils.show(new DataValidationDialog(ExcelViewer.this, sheet, this.range, this.sheetModel, callback));
        break;
        
      case DialogInterface.BUTTON_NEUTRAL:
        ExcelViewer.this.expandSelectionToMerged();
        break;
      }
    }
  }

  // Adds the validation chosen in the dialog to the table view for that range; any failure,
  // including a missing table view, is ignored.
  private final class DataValidationCallback implements DataValidationDialog.DataValidationListener
  {
    @Override
    public final void onValidationAdded(b range, AddDataValidationCommand.ValidationData validation)
    {
      try
      {
        ExcelViewer.this.getTableView().addDataValidation(range, validation);
      }
      catch(Throwable t) {}
    }
  }

  // On a new border color the borders button stores it, the borders are reapplied to the current
  // selection, and the button is redrawn through postInvalidate, which Android allows from any
  // thread.
  protected final class BordersColorListener implements ColorPickerDialog.OnColorChangedListener
  {
    @Override
    public final void onBordersColorChanged(int argb)
    {
      ExcelViewer viewer = ExcelViewer.this;
      try
      {
        BordersButton button = viewer.getBordersButton();
        if(button == null) return;
        button.setBordersColor(argb);
        viewer.applyBordersToSelection();
        button.postInvalidate();
      }
      catch(Throwable t) {}
    }

    @Override
    public final void onColorCleared()
    {
    }
  }
  
  // Compares strings ignoring case; a null first argument always returns -1, and a null second
  // argument with a non-null first returns 1. For example, compare("abc", "ABD") is negative and
  // compare("x", null) is 1.
  private static final class CaseInsensitiveComparator implements Comparator
  {
    @Override
    public final int compare(Object s1, Object s2)
    {
      String a1 = (String)s1;
      String a2 = (String)s2;
      if(a1 == null) return -1;
      else if(a2 == null) return 1;
      return a1.compareToIgnoreCase(a2);
    }
  }

  // The sheet index is captured at construction, so the sheet selected when this runs later is the
  // one chosen when it was created.
  protected final class IndexRunnable implements Runnable
  {
    int sheetIndex = 0;
    
    public IndexRunnable(int sheetIndex)
    {
      this.sheetIndex = sheetIndex;
    }
    
    @Override
    public final void run()
    {
      ExcelViewer.this.selectSheet(this.sheetIndex);
    }
  }

  // There is no null check, so this must only run while the table view exists.
  protected final class TableRefreshRunnable implements Runnable
  {
    @Override
    public final void run()
    {
      ExcelViewer.this.getTableView().refreshAll();
    }
  }
  
  final class IndexChangeListener implements com.dalnevia.office.excel.ui.ChartPicker.OnItemPickedListener
  {
    @Override
    public final void onItemPicked(int position)
    {
      ExcelViewer.this.showChartAtIndex(position);
    }
  }

  // ------------------------------------------------------------------
  // Filter and validation list popups
  // ------------------------------------------------------------------

  public final void showFilterPopup()
  {
    // All work happens on the UI thread. It returns early while the popup is already showing or
    // when there is no table view or selection, and it refuses to open on a protected sheet.
    this.runOnUi(new Runnable()
    {
      @Override
      public final void run()
      {
        ExcelViewer viewer = ExcelViewer.this;
        if(viewer.toolbarHelper == null) return;
        try
        {
          // The cell selector is dismissed first, even when the filter popup then turns out to be
          // open already.
          if(viewer.cellSelector != null) viewer.cellSelector.dismiss();
          if(viewer.toolbarHelper.isShowing()) return;
          TableView view = viewer.getTableView();
          if(view == null) return;
          Selection selection = view.getSelection();
          if(selection == null) return;
          int sheetIndex = viewer.getActiveSheetIndex();
          org.apache.poi.hssf.usermodel.bb protection = null;
          if(viewer.workbook != null)
          {
            org.apache.poi.hssf.usermodel.aq sheet = viewer.workbook.f(sheetIndex);
            if(sheet != null) protection = sheet.B();
          }
          // Protection here covers the whole sheet, while the validation popup checks only the
          // selected range. With no workbook, protection stays null and the popup may open.
          if(protection != null && protection.D())
          {
            viewer.showSheetProtectedMessage(sheetIndex);
            return;
          }

          // Remember where the selected cell and the table are on screen
          ExcelFilterPanel panel = viewer.toolbarHelper;
          // The selected cell's rectangle is stored in the panel so the popup can be anchored to
          // it; for example, a column left of 120 and a width of 80 give cellLeft 120 and
          // cellRight 200.
          int selRow = selection.selRow;
          int selCol = selection.selCol;
          if(view != null)
          {
            try
            {
              int rowHeight = view.getRowHeight(selRow);
              int colWidth = view.getColumnWidth(selCol);
              panel.cellLeft = view.getColumnLeft(selCol);
              panel.cellRight = colWidth + panel.cellLeft;
              panel.cellTop = view.getRowTop(selRow);
              panel.cellBottom = rowHeight + panel.cellTop;
              // The bounds rectangle is filled first and its edges are then copied into separate
              // fields, so the panel holds both forms.
              view.getVisibleBounds(panel.visibleBounds);
              panel.viewLeft = panel.visibleBounds.left;
              panel.viewRight = panel.visibleBounds.right;
              panel.viewTop = panel.visibleBounds.top;
              panel.viewBottom = panel.visibleBounds.bottom;
            }
            catch(Throwable t) {}
          }

          // The filter is looked up at the table's filter row and column, not at the selection, so
          // the popup lists values for the column the filter belongs to.
          int filterCol = view.getFilterCol();
          int filterRow = view.getFilterRow();
          ExcelFilterPanel filterPanel = viewer.toolbarHelper;
          ExcelViewer owner = filterPanel.getViewer();
          if(owner != null)
          {
            TableView ownerView = owner.getTableView();
            if(ownerView != null)
            {
              org.apache.poi.hssf.usermodel.ae autoFilter = ownerView.getAutoFilterAt(filterRow, filterCol);
              if(autoFilter != null)
              {
                // Settings are copied only when the filter has them, but the values must be
                // non-null or no popup opens.
                filterPanel.filterValues = autoFilter.a;
                if(autoFilter.b != null)
                  filterPanel.filterSettings = autoFilter.b.d();
                if(filterPanel.filterValues != null)
                {
                  filterPanel.filterCol = filterCol;
                  filterPanel.filterRow = filterRow;
                  // If loadItems returns false, the popup stays hidden and no message is shown.
                  if(filterPanel.loadItems(filterCol, ownerView, filterPanel.filterValues))
                  {
                    // Anchored at the left edge and bottom of the selected cell, so the list drops
                    // down below it.
                    filterPanel.moveTo(filterPanel.cellLeft, filterPanel.cellBottom);
                    LinearLayout layout = filterPanel.getPopupLayout();
                    // The show steps run only when the layout is not already VISIBLE (0), so a
                    // repeated request does not replay the animation.
                    if(layout.getVisibility() != 0)
                    {
                      ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
                      if(layoutParams != null)
                      {
                        // -2 is WRAP_CONTENT, so the popup sizes itself to the freshly loaded list
                        // on every opening.
                        layoutParams.height = -2;
                        layoutParams.width = -2;
                      }
                      // The header becomes INVISIBLE (4) and keeps its space, while the
                      // custom-filter and top-10 views become GONE (8), so each opening starts on
                      // the plain value list.
                      filterPanel.getHeaderView().setVisibility(4);
                      filterPanel.getListView().setVisibility(0);
                      filterPanel.getCustomFilterView().setVisibility(8);
                      filterPanel.getTop10View().setVisibility(8);
                      layout.requestLayout();
                      layout.setVisibility(0);
                      filterPanel.getListView().requestFocus();
                      if(filterPanel.showAnimation != null)
                        layout.startAnimation(filterPanel.showAnimation);
                      layout.performHapticFeedback(0);
                    }
                  }
                }
              }
            }
          }
        }
        catch(Throwable t) {}
      }
    });
  }

  // Does nothing when there is no filter panel; failures while hiding are ignored.
  public final void hideFilterPopup()
  {
    if(this.toolbarHelper == null) return;
    try
    {
      this.toolbarHelper.hide();
    }
    catch(Throwable t) {}
  }

  // Opens the data-validation drop-down for the selected cell on the UI thread, after the same
  // early exits as the filter popup.
  public final void showValidationPopup()
  {
    this.runOnUi(new Runnable()
    {
      @Override
      public final void run()
      {
        ExcelViewer viewer = ExcelViewer.this;
        if(viewer.cellEditor == null) return;
        try
        {
          if(viewer.cellSelector != null) viewer.cellSelector.dismiss();
          if(viewer.cellEditor.isShowing()) return;
          TableView view = viewer.getTableView();
          if(view == null) return;
          Selection selection = view.getSelection();
          if(selection == null) return;
          int sheetIndex = viewer.getActiveSheetIndex();
          org.apache.poi.hssf.usermodel.aq sheet;
          org.apache.poi.hssf.usermodel.bb protection;
          if(viewer.workbook != null)
          {
            sheet = viewer.workbook.f(sheetIndex);
            if(sheet != null)
              protection = sheet.B();
            else
              protection = null;
          }
          else
          {
            sheet = null;
            protection = null;
          }
          // Protection is tested against both the sheet and the selection, so only a protected
          // range blocks this list; the message receives the sheet index and the selection.
          if(protection != null && protection.a(sheet, selection))
          {
            viewer.showRangeProtectedMessage(sheetIndex, selection);
            return;
          }

          // Remember where the selected cell and the table are on screen
          FormatPanel panel = viewer.cellEditor;
          int selRow = selection.selRow;
          int selCol = selection.selCol;
          if(view != null)
          {
            try
            {
              int rowHeight = view.getRowHeight(selRow);
              int colWidth = view.getColumnWidth(selCol);
              panel.cellLeft = view.getColumnLeft(selCol);
              panel.cellRight = colWidth + panel.cellLeft;
              panel.cellTop = view.getRowTop(selRow);
              panel.cellBottom = rowHeight + panel.cellTop;
              view.getVisibleBounds(panel.visibleBounds);
              panel.viewLeft = panel.visibleBounds.left;
              panel.viewRight = panel.visibleBounds.right;
              panel.viewTop = panel.visibleBounds.top;
              panel.viewBottom = panel.visibleBounds.bottom;
              // Row and column are stored because the list source below is built from them; if
              // measuring throws, they keep their earlier values.
              panel.row = selRow;
              panel.col = selCol;
            }
            catch(Throwable t) {}
          }

          // Inline list mode maps to 1 and selects an editable list source, and otherwise 0
          // selects a drop-down source; for example, isInlineListMode() true gives EditListSource.
          int listMode = view.isInlineListMode() ? 1 : 0;
          FormatPanel listPanel = viewer.cellEditor;
          // Cleared before the switch, so a constructor that throws cannot leave the previous
          // cell's source in place.
          listPanel.listSource = null;
          switch(listMode)
          {
          case 0:
            listPanel.listSource = new FormatPanel.DropDownListSource(listPanel.getViewer(), listPanel.row, listPanel.col);
            break;
          case 1:
            listPanel.listSource = new FormatPanel.EditListSource(listPanel.getViewer(), listPanel.row, listPanel.col);
            break;
          default:
            break;
          }
          FormatPanel.ListSource source = listPanel.listSource;
          ExcelViewer owner = listPanel.getViewer();
          boolean shown = false;
          if(owner != null)
          {
            TableView ownerView = owner.getTableView();
            // Short-circuit evaluation means loadItems runs only when a source exists and reports
            // items.
            if(ownerView != null && source != null && source.hasItems() && listPanel.loadItems(ownerView, source))
            {
              listPanel.moveTo(listPanel.cellLeft, listPanel.cellBottom);
              LinearLayout layout = listPanel.getPopupLayout();
              if(layout.getVisibility() != 0)
              {
                ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
                if(layoutParams != null)
                {
                  layoutParams.height = -2;
                  layoutParams.width = -2;
                }
                listPanel.getListView().setVisibility(0);
                layout.requestLayout();
                layout.setVisibility(0);
                listPanel.getListView().requestFocus();
                if(listPanel.showAnimation != null)
                  layout.startAnimation(listPanel.showAnimation);
                layout.performHapticFeedback(0);
              }
              // Set even when the layout was already visible, so an open popup does not trigger
              // the no-list message.
              shown = true;
            }
          }
          // When no list could be loaded, the owning viewer reports that the cell has no
          // validation list.
          if(!shown)
          {
            ExcelViewer listOwner = listPanel.getViewer();
            if(listOwner != null)
              listOwner.showNoValidationList();
          }
        }
        catch(Throwable t) {}
      }
    });
  }

  // Counterpart of hideFilterPopup for the validation list; nothing happens while cellEditor is
  // null.
  private void hideValidationPopup()
  {
    if(this.cellEditor == null) return;
    try
    {
      this.cellEditor.hide();
    }
    catch(Throwable t) {}
  }

  // Hides the filter popup through runOnUi instead of directly in the caller.
  private void hideFilterPopupLater()
  {
    this.runOnUi(new Runnable()
    {
      @Override
      public final void run()
      {
        ExcelViewer.this.hideFilterPopup();
      }
    });
  }

  // ------------------------------------------------------------------
  // Delayed update
  // ------------------------------------------------------------------

  public final void postDelayedUpdate()
  {
    // The updater runnable is created once and reused. Each call posts it again 11 ms later
    // without removing earlier posts, so several quick calls run it several times. Without a
    // shared handler the request is dropped.
    Handler handler = AppContext.handler;
    if(handler == null) return;
    if(this.formatPainterHelper == null)
      this.formatPainterHelper = new CellSelectionUpdater();
    handler.postDelayed(this.formatPainterHelper, 11L);
  }

  // ------------------------------------------------------------------
  // TableView operations
  // ------------------------------------------------------------------

  @Override
  public final boolean isTableActive()
  {
    // True only while the table view is editing a cell; a missing view counts as inactive.
    TableView view = this.getTableView();
    if(view == null) return false;
    else if(view.isEditing()) return true;
    return false;
  }

  // Layout is recomputed before invalidating so the redraw uses the new geometry, and a layout
  // update is then posted; any failure, such as a missing table view, is ignored.
  public final void refreshTable()
  {
    try
    {
      TableView view = getTableView();
      view.refreshLayout();
      view.invalidate();
      this.postUpdateLayout();
    }
    catch(Throwable t) {}
  }

  // Redraws without recomputing layout; pass true to cancel the secondary timer first.
  public final void updateTableView(boolean clearTimer)
  {
    try
    {
      if(clearTimer)
        this.cancelSecondaryTimer();
      this.getTableView().invalidate();
      this.postUpdateLayout();
    }
    catch(Throwable t) {}
  }

  /** Mirrors the selection of the inline editor into the formula bar editor. */
  @Override
  public final void onInlineSelectionChanged(int start, int end)
  {
    try
    {
      CellEditText editText = this.getCellText();
      InlineCellText text = this.getInlineCellText();
      if(editText == null) return;
      if(text == null) return;
      // Copies the selection only while the inline editor has focus, and raises the flag only
      // around setSelection so the formula bar editor can tell that the change came from the
      // inline editor.
      if(text.hasFocus())
      {
        editText.setSelectionUpdatedByInline(true);
        editText.setSelection(start, end);
        editText.setSelectionUpdatedByInline(false);
      }
    }
    catch(Throwable t) {}
  }

  // ------------------------------------------------------------------
  // Function hint
  // ------------------------------------------------------------------

  @Override
  public final void showFunctionHint(String name)
  {
    // The signature is built on the calling thread and stored in functionHint; the posted
    // runnables read that field when they run, so they show whatever value is current at that
    // time.
    this.functionHint = buildFunctionSignature(name);
    // For an unknown function, the formula bar is updated and its hint is cleared instead.
    if(this.functionHint == null)
    {
      this.updateFormulaBar();
      this.runOnUi(new Runnable()
      {
        @Override
        public final void run()
        {
          ExcelViewer.this.setFormulaHint((CharSequence)null);
        }
      });
      return;
    }
    this.runOnUi(new Runnable()
    {
      @Override
      public final void run()
      {
        if(ExcelViewer.this.chartHelper == null)
        {
          ExcelViewer.this.setFormulaHint((CharSequence)ExcelViewer.this.functionHint);
          return;
        }
        FunctionHintPanel panel = ExcelViewer.this.chartHelper;
        String hint = ExcelViewer.this.functionHint;
        // When the panel has no hint object, the new text is dropped without any message.
        if(panel.hint != null)
        {
          try
          {
            panel.hint.text = hint;
            if(panel.hintView != null)
              panel.hintView.refresh();
          }
          catch(Throwable t) {}
        }
      }
    });
  }

  // Editability depends only on a loaded workbook and the global editor restrictions; the readOnly
  // field is not consulted.
  private boolean isWorkbookEditable()
  {
    return this.workbook != null && !com.dalnevia.office.EditorRestrictions.isReadOnly();
  }

  /**
   * Determines formula bar visibility based on workbook editability and pending toolbar state
   */
  @Override
  protected final boolean isFormulaBarVisible()
  {
    if (this.workbook == null)
      return false;

    boolean excelCheck = this.isWorkbookEditable();
    boolean excelCheckB = this.workbook.v();

    // Needs editability plus either workbook.v() or a pending toolbar; for example, editable with
    // v() false and no pending toolbar gives false.
    boolean hasContent = excelCheck && (excelCheckB || this.hasPendingToolbar());

    // workbookBusy remembers the last result. The options menu is invalidated only when the result
    // changes from false to true; a change back to false only clears the flag.
    if (this.workbookBusy)
    {
      if (!hasContent)
        this.workbookBusy = false;
    }
    else if (hasContent)
    {
      this.workbookBusy = true;
      this.runOnUi(new Runnable()
      {
        @Override
        public final void run()
        {
          if (ExcelViewer.this.getActivity() != null)
            ExcelViewer.this.getActivity().invalidateOptionsMenu();
        }
      });
    }

    return hasContent;
  }

  @Override
  public final void hideFunctionHint()
  {
    // Returns early when no hint is set, so the formula bar is not updated needlessly.
    if(this.functionHint == null) return;
    this.functionHint = null;
    this.updateFormulaBar();
  }

  /** Returns the function name followed by its argument list, or null if the function is unknown. */
  private static String buildFunctionSignature(String name)
  {
    try
    {
      // Looks the name up through d.a().b(name); a null entry or any exception is treated as an
      // unknown function.
      org.apache.poi.hssf.record.formula.b.b info = org.apache.poi.hssf.record.formula.b.d.a().b(name);
      if(info == null) return null;
      return name + info.c;
    }
    catch(Throwable t)
    {
      return null;
    }
  }

  /** Cuts a signature before its first optional argument ('[') and closes the argument list. */
  public static String stripOptionalArguments(String signature)
  {
    if(signature == null) return null;
    try
    {
      // Example: in "SUM(number1,[number2])" the '[' is at index 12 and a comma at 11, so the
      // result is "SUM(number1)". With no '[' (-1), or '[' at index 0, the text is returned
      // unchanged.
      int indexOf = signature.indexOf(91);
      if(indexOf <= 0) return signature;
      return signature.substring(0, signature.charAt(indexOf - 1) == ',' ? indexOf - 1 : indexOf) + ")";
    }
    catch(Throwable t)
    {
      return signature;
    }
  }

  // ------------------------------------------------------------------
  // Recalculation progress
  // ------------------------------------------------------------------

  @Override
  public final void showProgressIndicator()
  {
    this.runOnUi(new Runnable()
    {
      @Override
      public final void run()
      {
        ExcelViewer viewer = ExcelViewer.this;
        try
        {
          // Both animations are built once and reused. Each takes 380 ms and grows or shrinks from
          // the view's top-left corner, because a ScaleAnimation without pivot arguments scales
          // about (0,0).
          if(viewer.progressShowAnimation == null)
          {
            viewer.progressShowAnimation = new AnimationSet(true);
            Animation scale = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F);
            scale.setDuration(380L);
            viewer.progressShowAnimation.addAnimation(scale);
            Animation alpha = new AlphaAnimation(0.1F, 0.9F);
            alpha.setDuration(380L);
            viewer.progressShowAnimation.addAnimation(alpha);
            viewer.progressShowAnimation.setAnimationListener(viewer);
          }
          if(viewer.progressHideAnimation == null)
          {
            viewer.progressHideAnimation = new AnimationSet(true);
            Animation scale = new ScaleAnimation(1.0F, 0.0F, 1.0F, 0.0F);
            scale.setDuration(380L);
            viewer.progressHideAnimation.addAnimation(scale);
            Animation alpha = new AlphaAnimation(0.9F, 0.1F);
            alpha.setDuration(380L);
            viewer.progressHideAnimation.addAnimation(alpha);
            viewer.progressHideAnimation.setAnimationListener(viewer);
          }
        }
        catch(Throwable t)
        {
          // If building failed, both are cleared so the indicator still appears, just without
          // animation.
          viewer.progressShowAnimation = null;
          viewer.progressHideAnimation = null;
        }
        try
        {
          // The background is reset to the first progress drawable every time the indicator
          // appears.
          viewer.getProgressView().setBackgroundResource(R.drawable.fx_progress1);
          viewer.getProgressView().setVisibility(0);
          if(viewer.progressShowAnimation != null)
            viewer.getProgressView().startAnimation(viewer.progressShowAnimation);
          // The old timer is stopped before a new one is created, so repeated calls keep a single
          // tick task; ticks start after 350 ms and repeat every 200 ms.
          viewer.stopProgressTimer();
          viewer.progressTimer = new Timer();
          viewer.progressTimer.schedule(viewer.new ProgressTickTask(), 350L, 200L);
        }
        catch(Throwable t) {}
      }
    });
  }

  @Override
  public final void hideProgressIndicator()
  {
    this.runOnUi(new Runnable()
    {
      @Override
      public final void run()
      {
        ExcelViewer viewer = ExcelViewer.this;
        try
        {
          // Placed first in the try block, so the timer is stopped even if hiding the view then
          // fails.
          viewer.stopProgressTimer();
          viewer.getProgressView().setVisibility(8);
          System.gc();
        }
        catch(Throwable t) {}
        // Runs outside the try block above, so workbook.a(workbook.v) is still called when hiding
        // the view failed; it is skipped when the workbook or its v field is null.
        if(ExcelViewer.this.workbook != null)
        {
          org.apache.poi.hssf.usermodel.ax workbook = ExcelViewer.this.workbook;
          if(workbook.v != null)
            workbook.a(workbook.v);
        }
      }
    });
  }

  @Override
  public final void scheduleRecalc()
  {
    // Only posts an InvalidateRunnable through runOnUi; the work happens when that runnable runs.
    this.runOnUi(new InvalidateRunnable());
  }

  @Override
  public final void onRecalcOutOfMemory()
  {
    this.showMessage(R.string.excel_outmem_recalculation);
  }

  @Override
  public final void onRecalcLowMemory()
  {
    this.showMessage(R.string.excel_lowmem_recalculation);
  }

  /** True if about 4.5 MB can still be allocated, or about 6.5 MB are free (after a GC if needed). */
  @Override
  public final boolean hasEnoughMemory()
  {
    // Example: a maximum of 64 MB and a total of 62 MB leave 2 MB, under 4.5 MB; with 5 MB free,
    // under 6.5 MB, a GC runs, and if 5 MB is still free, 5 + 2 = 7 MB passes. Negative headroom
    // counts as 0 only in the first test, while the final sum uses the raw value. Any exception
    // answers true.
    long available;
    long freeMemory;
    try
    {
      Runtime runtime = Runtime.getRuntime();
      long totalMemory = runtime.totalMemory();
      available = runtime.maxMemory() - totalMemory;
      if((available >= 0L ? available : 0L) >= 4718592L) return true;
      if(6815744L < runtime.freeMemory()) return true;
      System.gc();
      freeMemory = runtime.freeMemory();
    }
    catch(Throwable t)
    {
      return true;
    }
    return 6815744L < freeMemory + available;
  }

  // ------------------------------------------------------------------
  // Lifecycle
  // ------------------------------------------------------------------

  private void releaseWorkbookResources()
  {
    // Clears the e field of the workbook's v object and sets its c flag inside a block
    // synchronized on its d field, so threads that lock d see the change; nothing happens without
    // a workbook or v.
    org.apache.poi.hssf.usermodel.ax wb;
    try
    {
      if(this.workbook == null) return;
      wb = this.workbook;
    }
    catch(Throwable t)
    {
      return;
    }
    try
    {
      if(wb.v != null)
      {
        wb.v.e = null;
        org.apache.poi.hssf.usermodel.ag tracker = wb.v;
        synchronized(tracker.d)
        {
          tracker.c = true;
        }
      }
    }
    catch(Throwable t) {}
  }

  // Runs its teardown before super.onPause: release the workbook's v object, drop the font
  // listener, unregister receivers, pause the text helper, then stop background loading.
  @Override
  public void onPause()
  {
    this.releaseWorkbookResources();
    this.fontChangeListener = null;
    
    // Receivers are unregistered only while an activity is attached and the pendingItems array
    // exists.
    if(this.activity != null && this.pendingItems != null)
    {
      try
      {
        // Null entries are skipped, and each unregister call has its own try block, so one failure
        // does not leave the remaining receivers registered.
        for(int i = 0, count = this.pendingItems.length; i < count; ++i)
        {
          ReceiverEntry item = this.pendingItems[i];
          if(item != null)
          {
            try
            {
              AppContext.unregister(item.receiver);
            }
            catch(Throwable t) {}
          }
        }
      }
      catch(Throwable t) {}
    }
    
    TextHelper textHelper = this.getTextHelper();
    if(textHelper != null)
      textHelper.setPaused(true);

    if(this.contextMenuController != null)
    {
      AsyncLoader controller = this.contextMenuController;
      try
      {
        if(controller.task != null)
        {
          // The task is cancelled with true and then dropped, so a later pause does not cancel it
          // again.
          controller.task.cancel(true);
          controller.task = null;
        }
        if(controller.progressDialog != null)
          controller.progressDialog.dismiss();
      }
      catch(Throwable t) {}
    }
    
    super.onPause();
  }

  // Repeats the release done in onPause; running it twice only sets the same values again.
  @Override
  public void onStop()
  {
    this.releaseWorkbookResources();
    super.onStop();
  }

  // False when there is no chart editor; otherwise returns the result of its isActive().
  public final boolean isInlineEditing()
  {
    if(this.chartEditor == null)
      return false;
    if(this.chartEditor.isActive())
      return true;
    return false;
  }
}
