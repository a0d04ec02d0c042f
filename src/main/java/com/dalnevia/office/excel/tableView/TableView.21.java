package com.dalnevia.office.excel.tableView;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import com.dalnevia.office.clipboard.ClipboardUtils;
import com.dalnevia.office.excel.ExcelFlags;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.clipboard.ExcelClipboard;
import com.dalnevia.office.excel.clipboard.PersistentClipboard;
import com.dalnevia.office.excel.commands.AutoFitColsCommand;
import com.dalnevia.office.excel.commands.SyncCommand;
import com.dalnevia.office.excel.formattedText.FormattedText;
import com.dalnevia.office.excel.formattedText.FormattedTextBuilder;
import com.dalnevia.office.excel.formattedText.TextBoxEditManager;
import com.dalnevia.office.excel.shapes.ShapeManager;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.ScrollPrompt;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.ui.common.actions.ActionSource;
import com.dalnevia.office.util.Counter;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.aq;
import org.apache.poi.hssf.usermodel.ax;
import org.apache.poi.hssf.usermodel.bb;

public class TableView extends BaseScrollView implements
GestureDetector.OnDoubleTapListener,
GestureDetector.OnGestureListener,
ShapeManager.ContentListener,
ShapeManager.ContentObserver,
ShapeManager.ContentCallback,
ScrollBarHost.ViewListener,
ActionSource.ActionListener,
ax.a_2 {

	public static boolean			sTouchEnabled					= false;

	protected Selection				selection;

	private ViewCallbacks			errorListener;

	protected GridPainter			gridPainter;

	/**
	 * Parent Excel Viewer.
	 */
	protected ExcelViewer			excelViewer;

	private boolean					dragging						= false;

	private RangeMover				dragState						= null;

	protected int					defaultRowHeight				= 24;

	public int						scrollX							= 0;

	/**
	 * The current model for this table.
	 */
	protected TableSheet			sheetModel						= new DefaultCellStore();

	protected int					activeRow2						= -1;

	protected float					zoomScale						= -1f;

	int								activeColumn					= -1;

	private int						touchMode						= 0;

	private Counter					cellHelper2						= new Counter();

	private float					scaleFactor						= 1f;

	private int						autoScrollMode					= 0;

	private boolean					needsRedraw						= false;

	private boolean					isDragging2						= false;

	private boolean					bTouchEdit2						= false;

	public boolean					autoFit							= false;

	protected ShapeManager			activeRenderer					= null;

	protected int					cacheVersion					= 0;

	protected Rect					cellBounds						= new Rect();

	public TableOverlay				activeMarker					= null;

	boolean							dropPending						= false;

	protected ax					workbook2						= null;

	public int						activeSheetIndex2				= 0;

	private TextBoxEditManager		clipboardLock					= null;

	public boolean					removePending					= false;

	public boolean					absoluteRefs					= true;

	public boolean					fullRedraw						= true;

	/**
	 * Drag-and-drop session, <code>null</code> when no drag is running.
	 */
	protected DragSession			dragSession						= null;

	private PropertyFlags			deviceScroll					= null;

	private ScrollbarController		pictureHelper					= null;

	/**
	 * Reads the stored sheet clipboard and restores its content.
	 * 
	 * @return success flag
	 */
	private boolean restoreFromFile() {

		if (excelViewer == null) return false;
		final FileOpenActivity activity = excelViewer.activity;
		if (activity == null) return false;

		// The clipboard is closed in finally whether or not restoring succeeds. Any failure gives
		// false.
		PersistentClipboard storedClipboard = null;
		try {

			storedClipboard = new PersistentClipboard(activity);
			storedClipboard.open();
			return restoreFromClipboard(storedClipboard);

		} catch (final Throwable e) {
		} finally {

			try {
				if (storedClipboard != null) storedClipboard.close();
			} catch (final Throwable e) {
			}

		}

		return false;
	}

	/**
	 * Starts drag-and-drop operation.
	 * 
	 * @param iconId icon shown in the drag shadow
	 * @return success flag
	 */
	public final boolean beginDrag(int iconId) {

		if (excelViewer == null) return false;

		try {

			if (excelViewer.embeddedMode) return false;
			if (ExcelFlags.limitedMode) return false;
			// startDragAndDrop and updateDragShadow exist only from API 24, so older devices get
			// no drag support.
			if (Build.VERSION.SDK_INT < 24) return false;

			final FileOpenActivity activity = excelViewer.activity;
			if (activity == null) return false;

			ClipData data = copyToClipboard();
			if (data == null) return false;

			final TableDragShadow shadow = new TableDragShadow(this);
			shadow.setIcon(iconId);

			// Global flags let the drag leave this app, and receivers may read content URIs in the
			// clip.
			final int flags = View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ;

			boolean success = startDragAndDrop(data, shadow, "", flags);
			if (success) {

				// The session is created only after the platform accepted the drag. The source
				// sheet name lets the drop and location handlers recognise a drop back onto the
				// same sheet.
				dragSession = new DragSession(scaleFactor);
				final String sheetName = getActiveSheetName();
				dragSession.sourceSheetName = sheetName;

			}
			if (success) {
				Object o = this.getActiveShape();
				if (o != null) {
					Toast.makeText(activity, R.string.dnd_sel_hint, Toast.LENGTH_SHORT).show();
				}
			}

			return success;

		} catch (final Throwable e) {
		}

		return false;
	}

	/**
	 * Handles {@link DragEvent#ACTION_DRAG_STARTED}.
	 */
	private boolean onDragStarted(DragEvent event) {
		if (excelViewer == null) return false;
		if (event == null) return false;
		try {

			if (excelViewer.embeddedMode) return false;
			if (ExcelFlags.limitedMode) return false;

			// Only clip descriptions the Excel clipboard supports are accepted; see the note on
			// ACTION_DRAG_STARTED.
			if (!ExcelClipboard.isSupported(ClipboardUtils.getDescription(event))) return false;

			// hide inline text
			excelViewer.hideInlineCellText();

			// Drags started elsewhere arrive without a session, so one is created here for them.
			if (dragSession == null) dragSession = new DragSession(scaleFactor);
			dragSession.setAction(DragEvent.ACTION_DRAG_STARTED);

			return true;

		} catch (final Throwable e) {
		}

		return false;

	}

	private boolean onDragMoved(DragEvent event) {
		if (excelViewer == null) return false;
		if (event == null) return false;
		try {

			if (excelViewer.embeddedMode) return false;
			if (ExcelFlags.limitedMode) return false;

			// update position
			if (dragSession == null) return false;
			dragSession.setAction(DragEvent.ACTION_DRAG_LOCATION);

			// current sheet name
			final String sheetName = getActiveSheetName();

			// Over the source sheet the selection does not follow the pointer.
			if (dragSession.isSameSheet(sheetName)) return true;

			// current view position
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			final int dx1 = getLastHeadingColumnWidth();
			final int dy1 = getLastHeadingRowHeight();
			// Event coordinates include the heading strips, so their width and height are
			// subtracted before mapping to a cell.
			final int column = getColumnIndexAtViewX(x - dx1);
			final int row = getRowIndexAtViewY(y - dy1);

			// update location
			final ShapeManager dr = this.activeRenderer;
			if (dr != null) dr.clearSelection();
			excelViewer.hideInlineCellText();
			updateTouchSelection();
			selectCell(row, column);
			notifyRefresh();

			excelViewer.refreshLayout();

			return true;

		} catch (final Throwable e) {
		}

		return false;
	}

	private boolean onDropped(DragEvent event) {
		if (excelViewer == null) return false;
		if (event == null) return false;

		final FileOpenActivity activity = excelViewer.activity;
		if (activity == null) return false;

		try {

			if (excelViewer.embeddedMode) return false;
			if (ExcelFlags.limitedMode) return false;
			if (dragSession == null) return false;
			dragSession.setAction(DragEvent.ACTION_DROP);

			// a drop on the source sheet is not pasted
			final String sheetName = getActiveSheetName();
			// A drop onto the source sheet pastes nothing and ends the session.
			if (dragSession.isSameSheet(sheetName)) {
				dragSession = null;
				return false;
			}

			// The session is cleared before any paste, so every path below ends it.
			dragSession = null;

			final ClipData clipData = event.getClipData();
			if (clipData == null) return false;

			final aq activeSheet;
			final bb range;
			if (sheetModel != null) {

				activeSheet = sheetModel.getSheet();
				if (activeSheet != null) {

					range = sheetModel.getProtection();

				} else range = null;

			} else {

				activeSheet = null;
				range = null;

			}

			// When this check holds, the selection is handed to the viewer and nothing is pasted.
			if (range != null && range.a(activeSheet, selection)) {

				excelViewer.postSheetSelectionAction(activeSheet, selection);

				return false;
			}

			// The order of attempts is: the drop handler, then the stored sheet file, then the
			// system clipboard, then plain text.
			if (ClipboardUtils.handleDrop(event, getExcel().getActivity(),
					new DropListener(this))) {

				return true;

			}

			final boolean bSheets = ClipboardUtils.hasMimeType(clipData, "application/ms_office_sheets");
			if (bSheets) {

				// If restoring from the file fails, the clipboard paste below is still tried.
				if (restoreFromFile()) return true;
			}

			// For sheet and intermodule types, plain text is never tried, even when the clipboard
			// paste fails.
			if (bSheets || ClipboardUtils.hasMimeType(clipData, "application/ms_office_intermodule")) {

				if (pasteClipboard(activity, ClipboardUtils.getClipboard())) return true;
				return false;
			}

			// paste plain text
			final CharSequence text = ClipboardUtils.getText(clipData);
			if (text == null) return false;

			final FormattedText formattedText = FormattedTextBuilder.fromText(workbook2, text);
			if (formattedText != null) {

				pasteText(activity, formattedText);

				return true;
			}

		} catch (final Throwable e) {

			ErrorReporter.report(activity, e, null);
		}

		return false;
	}

	private boolean onDragEnded(DragEvent event) {
		if (excelViewer == null) return false;
		if (event == null) return false;
		try {

			if (excelViewer.embeddedMode) return false;
			if (ExcelFlags.limitedMode) return false;
			// Ending with no session still counts as handled.
			if (dragSession == null) return true;
			dragSession.setAction(DragEvent.ACTION_DRAG_ENDED);

			dragSession = null;

			return true;
		} catch (final Throwable e) {
		}
		return false;

	}

	private boolean onDragEntered(DragEvent event) {
		if (excelViewer == null) return false;
		if (event == null) return false;
		try {

			if (excelViewer.embeddedMode) return false;
			if (ExcelFlags.limitedMode) return false;
			if (dragSession == null) return false;
			dragSession.setAction(DragEvent.ACTION_DRAG_ENTERED);

			// With no source sheet but local state present, the shadow is left unchanged.
			if (dragSession.sourceSheetName == null && event.getLocalState() != null) return true;

			if (Build.VERSION.SDK_INT < 24) return true;

			final TableDragShadow shadow = new TableDragShadow(this);

			// same sheet moves, another sheet copies
			final String sheetName = getActiveSheetName();

			// Dropping onto the same sheet moves the range; dropping onto another sheet copies it.
			if (dragSession.isSameSheet(sheetName)) shadow.setIcon(R.drawable.dnd_move);
			else shadow.setIcon(R.drawable.dnd_copy);
			updateDragShadow(shadow);

			return true;

		} catch (final Throwable e) {
		}

		return false;
	}

	private boolean onDragExited(DragEvent event) {
		if (excelViewer == null) return false;
		if (event == null) return false;
		try {

			if (excelViewer.embeddedMode) return false;
			if (ExcelFlags.limitedMode) return false;
			if (dragSession == null) return false;
			dragSession.setAction(DragEvent.ACTION_DRAG_EXITED);

			if (dragSession.sourceSheetName == null && event.getLocalState() != null) return true;

			if (Build.VERSION.SDK_INT < 24) return true;

			final TableDragShadow shadow = new TableDragShadow(this);

			// After leaving this view, the shadow always shows the copy icon.
			shadow.setIcon(R.drawable.dnd_copy);
			updateDragShadow(shadow);

			return true;
		} catch (final Throwable e) {
		}
		return false;
	}

	@Override
	public boolean onDragEvent(DragEvent event) {
		if (event == null) return false;
		// While the text box edit manager is set, every drag event is refused.
		if (clipboardLock != null) return false;

		// Actions not listed below keep processed true, so they still invalidate the view and are
		// reported as handled. An exception returns whatever value was set before it.
		boolean processed = true;
		try {

			// Returning false for ACTION_DRAG_STARTED tells the platform this view wants no
			// further events for this drag.
			switch (event.getAction()) {

				case DragEvent.ACTION_DRAG_STARTED:
					processed = onDragStarted(event);
					break;

				case DragEvent.ACTION_DRAG_LOCATION:
					processed = onDragMoved(event);
					break;

				case DragEvent.ACTION_DROP:
					processed = onDropped(event);
					break;

				case DragEvent.ACTION_DRAG_ENDED:
					processed = onDragEnded(event);
					break;

				case DragEvent.ACTION_DRAG_ENTERED:
					processed = onDragEntered(event);
					break;

				case DragEvent.ACTION_DRAG_EXITED:
					processed = onDragExited(event);
					break;

				default:
					break;

			}

			if (processed) postInvalidate();

		} catch (final Throwable e) {
		}

		return processed;
	}

	public Rect getRangeMoverBounds() {
		if (dragState == null) return null;
		return dragState.bounds;
	}

	/**
	 * Used to check whether a drag stays on the same sheet.
	 * 
	 * @return current sheet name
	 */
	public String getActiveSheetName() {

		if (sheetModel == null) return null;
		if (workbook2 == null) return null;

		final aq sheet = sheetModel.getSheet();
		if (sheet == null) return null;

		final ax workbook = workbook2;
		final int index = workbook.a(sheet);
		// A negative index gives null, so a sheet name is available only for a sheet inside
		// workbook2.
		if (index < 0) return null;

		return workbook.c(index);

	}

	/**
	 * Obtains text to use in clipboard.
	 * 
	 * @return copy text or <code>null</code>
	 */
	public String getSelectionText() {

		try {

			final FormattedText formattedText = getCopyText();
			if (formattedText == null) return null;

			final String sText = formattedText.getPlainText();
			if (sText == null) return null;

			// Surrounding whitespace is removed from the copied text.
			return String.valueOf(sText)
					.trim();

		} catch (final Throwable e) {
		}

		return null;
	}

	public GridPainter getTableTheme() {

		return gridPainter;
	}

	public PropertyFlags getDeviceScrollController() {

		// Both controllers are created lazily on first use and then reused.
		if (deviceScroll == null) deviceScroll = new PropertyFlags(this);
		return deviceScroll;
	}

	public ScrollbarController getScrollbarController() {

		if (pictureHelper == null) pictureHelper = new ScrollbarController(this);
		return pictureHelper;

	}

	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();

		try {

			// Attach here is paired with detach in onDetachedFromWindow. Failures in either are
			// ignored.
			getScrollbarController().attach();

		} catch (final Throwable e) {
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		try {

			getScrollbarController().detach();

		} catch (final Throwable e) {
		}

	}

	private void updateScrollbar(int left, int top, int right, int bottom) {
		try {

			final ScrollbarController helper = getScrollbarController();
			helper.update(left, top, right, bottom);

		} catch (final Throwable t) {
		}
	}

	static void reportError(TableView view, Throwable error) {
		// Without a listener the error is dropped.
		if (view.errorListener != null) view.errorListener.onError(error);
	}

	/**
	 * Ends a running cell edit and moves the focus to the table or, with
	 * <code>focusEditor</code>, to the cell editor, which then gets the cell's text.
	 */
	static void applyCellChoice(TableView view, boolean focusEditor, int row, int column) {

		final ExcelViewer excelViewer = view.getExcel();
		if (excelViewer == null) return;

		// The text is read before the running edit is finished and the model reloaded. That
		// earlier text is what the editor receives.
		final String cellText = view.getCellText(row, column, false, true, true);
		try {

			if (excelViewer.workbook != null && excelViewer.workbook.editState.isActive()) {

				excelViewer.workbook.finishEdit();

				TableView tableView = excelViewer.getTableView();

				try {
					// A reload failure is ignored so the view is still refreshed and focus is
					// still moved.
					if (tableView.sheetModel != null) tableView.sheetModel.reload();
				} catch (Throwable e) {
				}

				tableView.refreshView();
				if (!focusEditor) tableView.requestFocus();
				else excelViewer.getCellText()
						.requestFocus();
				tableView.notifyCellChanged();

			}

		} catch (final Throwable t) {

			ErrorReporter.report(excelViewer.activity, t, null);
		}
		// The editor receives the text even when no edit was active.
		if (focusEditor) excelViewer.applyFileName(cellText, true);
		view.postInvalidate();

	}

	@Override
	public final void onHostChanged(ScrollBarHost host) {}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	private final class ScrollCallback implements ScrollPrompt.ScrollListener {

		private int	row;

		private int	column;

		public ScrollCallback(int row, int column) {

			this.row = row;
			this.column = column;

		}

		@Override
		public final void onSelectTable() {

			applyCellChoice(TableView.this, false, row, column);

		}

		@Override
		public final void onSelectEditor() {

			applyCellChoice(TableView.this, true, row, column);

		}

	}

	public final class ScrollFlags {

		public boolean	enabled	= false;

		public boolean	visible	= false;

	}

	/**
	 * Shows the number keys if they are enabled.
	 * 
	 */
	public final class ShowKeysTask implements Runnable {

		public final void run() {

			if (excelViewer == null) return;

			try {

				// In full screen neither the keyboard state nor the number keys change.
				if (excelViewer.fullScreen) return;

				excelViewer.postUpdateLayout();

				excelViewer.keyboardTracker.setHidden(false);
				excelViewer.setKeyboardShown(true);
				if (!excelViewer.numberKeysEnabled) return;

				final NumberKeys keys = excelViewer.getNumberKeys();
				if (keys == null) return;

				final boolean visible = (keys.getVisibility() == View.VISIBLE);
				if (visible) return;

				keys.setVisibility(View.VISIBLE);

			} catch (final Throwable e) {
			}
		}

	}

	/**
	 * Hides the number keys when the table is too low to show them.
	 * 
	 */
	public final class HideKeysTask implements Runnable {

		public final void run() {

			if (excelViewer == null) return;

			try {

				if (excelViewer.fullScreen) return;

				excelViewer.keyboardTracker.setHidden(true);
				excelViewer.setKeyboardShown(false);

				// auto commit or keep
				if (!excelViewer.autoCommit) excelViewer.commitEdit();

				if (!excelViewer.numberKeysEnabled) return;

				// check table height
				final int height = getHeight();
				final int heightMin = getHeightMin();
				// Number keys are hidden only when the table is shorter than its minimum height.
				if (height >= heightMin) return;

				final NumberKeys keys = excelViewer.getNumberKeys();
				if (keys == null) return;

				final boolean gone = (keys.getVisibility() == View.GONE);
				if (gone) return;

				keys.setVisibility(View.GONE);

			} catch (final Throwable e) {
			}

		}

	}

	public interface EditListener {

		public void onNameChanged(String oldName, String newName);

		public void onFlagChanged(String name, boolean selected);

		public void onModeChanged(boolean selectedCells);
	}

	public interface MessageListener {

		public void onMessage(String text);

	}

	protected static final class BorderStyle {

		protected RectF		bounds		= null;
		protected boolean	drawTop		= true;
		protected boolean	drawLeft	= true;
		protected boolean	drawRight	= true;
		protected boolean	drawBottom	= true;

	}

	protected static final class CellBounds {

		protected int	startRow;

		protected int	left;

		protected int	endRow;

		protected int	endCol;

		protected int	anchorRow;

		protected int	anchorCol;

	}

	protected static final class RangeMover {

		protected int		offsetX			= 0;

		protected int		offsetY			= 0;

		protected int		anchorX			= 0;

		protected int		anchorY			= 0;

		protected int		startX			= 0;

		protected int		startY			= 0;

		protected int		endX			= 0;

		protected int		endY			= 0;

		protected int		deltaX			= 0;

		protected int		deltaY			= 0;

		protected int		positionX		= 0;

		protected int		positionY		= 0;

		protected int		width			= 0;

		protected int		height			= 0;

		protected Rect		bounds			= new Rect();

		protected Paint		paint			= new Paint();

		protected Selection	selection		= null;

		protected int		pendingIndex	= -1;

		protected TableSheet		model			= null;

		public final void applySelection(final ExcelClipboard clip, Selection selection) {
			if (selection == null) return;

			try {

				// The selection is written between openWrite and commit. Exceptions are ignored.
				clip.openWrite();
				ax workbook = clip.getWorkbook();
				model.copySelection(workbook, selection);
				clip.commit();

				clip.close();

			} catch (final Throwable e) {
			}
		}

		/**
		 * Moves the bounds so that the grab offset stays under the given point.
		 */
		public final void moveTo(int x, int y) {

			// The size is kept, and the grab offset stays under the point. For example, offset
			// (5,3) moved to (100,50) gives left 95 and top 47.
			positionX = x;
			positionY = y;

			final int w = bounds.width();
			final int h = bounds.height();

			bounds.left = x - offsetX;
			bounds.top = y - offsetY;
			bounds.right = bounds.left + w;
			bounds.bottom = bounds.top + h;

		}

	}

	protected static final class ScrollState {

		protected int		row		= 0;

		protected int		column	= 0;

		protected int		count	= 0;

		protected boolean	dirty	= false;

	}

	/**
	 * Saved view state: sheet, selection, scroll and zoom.
	 * 
	 */
	public static class TableViewState implements SyncCommand, java.io.Serializable {

		/**
		 * Changing this value makes previously serialized states unreadable through Java
		 * serialization.
		 */
		private static final long	serialVersionUID	= -1420848008334426580L;

		public Selection			_selection;

		public int					_sheetIdx;

		public int					_scrollX			= 0;

		public int					_scrollY			= 0;

		public int					_fr_scrollX			= 0;

		public int					_fr_scrollY			= 0;

		/**
		 * The default zoom matches the reset value in resetState.
		 */
		public int					_zoom				= 75;

		public TableViewState() {}

		public TableViewState(TableViewState sourceState) {

			if (sourceState == null) return;

			if (sourceState._selection != null) this._selection = sourceState._selection.copy();
			this._sheetIdx = sourceState._sheetIdx;
			this._scrollX = sourceState._scrollX;
			this._scrollY = sourceState._scrollY;
			this._fr_scrollX = sourceState._fr_scrollX;
			this._fr_scrollY = sourceState._fr_scrollY;
			this._zoom = sourceState._zoom;
		}

		@Override
		public final void load(ExcelViewer excelViewer, ax workbook, RandomAccessFile source) {

			try {

				// check magic stamp
				final int stamp = source.readInt();
				// The stamp must equal the value that save writes first. Any other value, or any
				// read error below, resets the state to sheet 0, cell (0,0), no scroll and zoom 75
				// rather than keeping partly read fields.
				if (stamp != 1048577) {

					resetState();
					return;
				}

				// Reading order mirrors save: sheet index, the selection's top, bottom, left,
				// right, selCol, selRow, two flags, then four scroll values and zoom.
				this._sheetIdx = source.readInt();
				_selection = new Selection();
				_selection.top = source.readInt();
				_selection.bottom = source.readInt();
				_selection.left = source.readInt();
				_selection.right = source.readInt();
				_selection.selCol = source.readInt();
				_selection.selRow = source.readInt();
				_selection.bColSelected = source.readBoolean();
				_selection.bRowSelected = source.readBoolean();
				this._scrollX = source.readInt();
				this._scrollY = source.readInt();
				this._fr_scrollX = source.readInt();
				this._fr_scrollY = source.readInt();
				this._zoom = source.readInt();

			} catch (final Throwable e) {

				resetState();
			}
		}

		public final boolean restoreFromBundle(Bundle b) {

			try {

				// Bundle.getInt and getBoolean return 0 or false for a missing key, so a partial
				// bundle still returns true with zeroed fields. Only a null bundle or another
				// exception gives false.
				this._sheetIdx = b.getInt("2_TableViewState._sheetIdx");
				_selection = new Selection();
				_selection.top = b.getInt("3_TableViewState._selection.top");
				_selection.bottom = b.getInt("4_TableViewState._selection.bottom");
				_selection.left = b.getInt("5_TableViewState._selection.left");
				_selection.right = b.getInt("6_TableViewState._selection.right");
				_selection.selCol = b.getInt("7_TableViewState._selection.selCol");
				_selection.selRow = b.getInt("8_TableViewState._selection.selRow");
				_selection.bColSelected = b.getBoolean("9_TableViewState._selection.bColSelected");
				_selection.bRowSelected = b.getBoolean("a_TableViewState._selection.bRowSelected");
				this._scrollX = b.getInt("b_TableViewState._scrollX");
				this._scrollY = b.getInt("c_TableViewState._scrollY");
				this._fr_scrollX = b.getInt("d_TableViewState._fr_scrollX");
				this._fr_scrollY = b.getInt("e_TableViewState._fr_scrollY");
				this._zoom = b.getInt("f_TableViewState._zoom");

				return true;

			} catch (final Throwable t) {

			}

			return false;
		}

		private void resetState() {

			if (_selection == null) _selection = new Selection();
			_selection.setActiveCell(0, 0);
			this._sheetIdx = 0;
			this._scrollX = 0;
			this._scrollY = 0;
			this._fr_scrollX = 0;
			this._fr_scrollY = 0;
			this._zoom = 75;
		}

		@Override
		public final int getType() {

			return 9;
		}

		@Override
		public final void save(RandomAccessFile dest) {

			try {

				// Fields are written in exactly the order load reads them, so adding or moving a
				// field means changing both methods and the stamp together. _selection must be set
				// before saving; otherwise writing stops silently partway through.
				dest.writeInt(1048577);
				dest.writeInt(_sheetIdx);
				dest.writeInt(_selection.top);
				dest.writeInt(_selection.bottom);
				dest.writeInt(_selection.left);
				dest.writeInt(_selection.right);
				dest.writeInt(_selection.selCol);
				dest.writeInt(_selection.selRow);
				dest.writeBoolean(_selection.bColSelected);
				dest.writeBoolean(_selection.bRowSelected);
				dest.writeInt(_scrollX);
				dest.writeInt(_scrollY);
				dest.writeInt(_fr_scrollX);
				dest.writeInt(_fr_scrollY);
				dest.writeInt(_zoom);
			} catch (final Throwable e) {
			}
		}

	}

	protected final class AutoFitTask implements Runnable {

		protected ProgressDialog	dialog;

		protected AutoFitTask(ProgressDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public final void run() {

			Throwable error = null;
			try {

				final aq sheet = getActiveSheet();

				final TextPaint paint = new TextPaint();

				final Selection selection = getActiveTouchSelection();

				final AutoFitColsCommand autoFitCommand = new AutoFitColsCommand();
				final ExcelViewer excelViewer = TableView.this.excelViewer;
				final int left = selection.left;
				int right = selection.right;

				autoFitCommand._excelViewerRef = new WeakReference<>(excelViewer);
				autoFitCommand._workbook = sheet.m();
				autoFitCommand._sheetIndex = autoFitCommand._workbook.a(sheet);

				final int columnCount = sheet.n();
				// The right edge is clamped to the sheet's column count, then the span is capped.
				// For example, left 10 and right 400 give last 265, so at most 256 columns are
				// fitted.
				if (right > columnCount) right = columnCount;
				// fit at most 255 columns past the left one
				final int last = right - left > 255 ? left + 255 : right;

				autoFitCommand._left = left;
				autoFitCommand._right = last;

				autoFitCommand.prepare(excelViewer, sheet, paint);

				autoFitCommand.apply();

				// The command is applied first, then recorded in the model inside one update
				// bracket.
				sheetModel.beginUpdate();
				sheetModel.addCommand(autoFitCommand);
				sheetModel.endUpdate();

			} catch (Throwable t) {
				error = t;
			} finally {
				// The dialog is dismissed even when fitting fails. The error is reported only
				// after dismissal.
				dialog.dismiss();
			}

			if (error != null) {

				reportError(TableView.this, error);
			}
		}

	}

	protected final class RefreshTask extends TimerTask {

		@Override
		public final void run() {

			autoSizeHeadings();
		}

	}

	public interface ViewCallbacks {

		public DateFormat getDateFormat();

		public void onSheetChanged(org.apache.poi.hssf.usermodel.o sheet);

		public void onCellSelected(int column, int row);

		public void onError(Throwable error);

		public void showMessage(String message);

		public void onRowChanged(int row);

		public void onColumnChanged(int column);

		public void onZoomChanged(int zoom);

		public void onRefresh();

		public void onClose();

	}

}
