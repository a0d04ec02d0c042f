/*
 * Table shape editor driven by a small state machine over its cells. A first tap on a cell selects
 * it and shows a corner-handle frame, a second tap on the same cell opens the text editor on it,
 * and dragging a handle grows the selection to a rectangular block of whole cells. A long press
 * near a column or row edge instead shows a dashed ResizeGuideView, and on touch up the drag
 * distance becomes a resize command run on the table. hitCells holds the selected cells, with the
 * first as the edited one, and editFrame holds their union in slide coordinates, remapped to
 * screen bounds for the handle drawable after scrolls and resizes.
 */
package com.dalnevia.office.powerpoint.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.fenlerel.edittext.Layout;
import com.dalnevia.office.powerpoint.PowerPointContext;
import com.dalnevia.office.powerpoint.ShapeEditorView;
import com.dalnevia.office.powerpoint.SlideEditTextWithMargins;
import com.dalnevia.office.powerpoint.commands.tablecommands.ResizeTableCellsCommand;
import com.dalnevia.office.powerpoint.commands.tablecommands.ResizeTableColumnsCommand;
import com.dalnevia.office.powerpoint.commands.tablecommands.ResizeTableRowsCommand;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.TableCell;

public final class TableShapeView extends ShapeEditorView {
	RectF editFrame;
	/**
	 * Goes NONE to SELECTED on a cell tap, to EDITING_TEXT in beginTextEdit, to HANDLE_DRAG on a
	 * handle hit, and back to NONE in refreshShapeBounds.
	 */
	int state = STATE_NONE;
	private static final int STATE_NONE = 0x000A;
	private static final int STATE_SELECTED = 0x000B;
	private static final int STATE_EDITING_TEXT = 0x000C;
	private static final int STATE_HANDLE_DRAG = 0x000D;

	private EditTableListener editTableListener;
	/**
	 * The first entry is the cell that getHitCell returns and text editing targets.
	 */
	List<TableCell> hitCells = new ArrayList<TableCell>();
	/**
	 * True only while an edge-resize guide is shown.
	 */
	boolean tableEditing = false;

	public TableShapeView(Context context) {
		super(context);

		textEditEnabled = true;
		handleDrawable = new CellHandleDrawable(context);
		handleDrawable.getHandlePaint().setFilterBitmap(true);
	}

	private TableEditView getTableEditView() {
		return (TableEditView) centralView;
	}

	private PPTXTable getTable() {
		return (PPTXTable) getShape();
	}

	@Override
	public void refreshLayout() {
		// While text is being edited the state is not SELECTED, so the selection and editor
		// survive a relayout.
		if (state == STATE_SELECTED) {
			refreshShapeBounds();
		}
		super.refreshLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A second finger cancels a pending edge resize, so multi-touch gestures do not also drag
		// the guide.
		if (guideView != null && event.getPointerCount() > 1) {
			clearResizeGuide();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onSingleTap(MotionEvent evt) {
		// 4096 and 8192 are the handle-drag touch modes from hitTestHandle; taps during a drag are
		// swallowed.
		if (touchMode == 4096 || touchMode == 8192) {
			return true;
		}
		if (state == STATE_EDITING_TEXT) {
			return super.onSingleTap(evt) || handleTap(evt);
		}

		float x = coordinateMapper.toSlideX(evt.getX());
		float y = coordinateMapper.toSlideY(evt.getY());
		TableCell cell = findCellAt(x, y);
		if (cell == null) {
			MotionEvent myEvent = transformEvent(evt);
			// A tap outside every cell is still claimed when it falls inside the shape's current
			// rectangle.
			return currentRect.contains(myEvent.getX(), myEvent.getY()) || super.onSingleTap(evt);
		}

		// A repeat tap on the only selected cell leads to text editing; any other cell tap
		// reselects that single cell and, through the NONE branch below, ends in SELECTED with a
		// frame.
		if (hitCells.size() == 1 && cell == getHitCell()) {
			state = STATE_SELECTED;
		} else {
			hitCells.clear();
			addHitCell(cell);
			state = STATE_NONE;
		}

		if (state == STATE_NONE) {
			// A cell was just added, so this holds here; the frame starts at that cell's stroke
			// bounds.
			if (syncPathPoints()) {
				editFrame = new RectF(getStrokeBounds(getHitCell()));
				setTableCellEditFrameBounds(editFrame);
			}
			state = STATE_SELECTED;
			invalidate();
			return true;
		} else {
			beginTextEdit();
			return super.onSingleTap(evt);
		}
	}

	@Override
	public boolean isInEditMode() {
		return super.isInEditMode() || state == STATE_SELECTED;
	}

	private void beginTextEdit() {
		state = STATE_EDITING_TEXT;
		getTableEditView().setTextShape(getHitCell());
		getTableEditView().getEditText().setVisibility(VISIBLE);
		getTableEditView().getTextFormatter().resetFormatting();
		getTableEditView().prepareEditor();
		// Hides the cell's own text so only the editor's text shows over it.
		getHitCell()._suppressTextDraw = true;

		// Detaches any earlier watcher so only one watcher drives relayouts.
		if (textWatcher != null) {
			getTableEditView().getEditText().removeTextWatcher(textWatcher);
		}
		getTableEditView().getEditText().addTextWatcher(textWatcher = new TextWatcher() {
			// Starts below any real height, so the first change with a height above zero triggers
			// a relayout.
			private float lastHeight = -1.0f;
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				final SlideEditTextWithMargins editText = getTableEditView().getEditText();
				Layout layout = editText.getTextLayout();
				if(layout == null) {
					return;
				}

				final TableCell cell = getHitCell();
				final float scale = editText.getScale();
				// Divides by the editor scale to get the unscaled height to compare and store.
				final float textHeight = (layout.getTextHeight() + cell.ao() + cell.k()) / scale;
				// Relayouts only when the height moves by more than 1, not on every keystroke.
				if(Math.abs(lastHeight - textHeight) > 1.0f) {
					lastHeight = textHeight;
					// Multiplies by 576/72 = 8, e.g. a height of 20 stores 160.
					cell._neededCellHeight = (lastHeight * 576.0f / 72.0f);
					cell._table.relayout(PowerPointContext.get());
					reload();
					// Cleared right after, so the override affects only this one relayout.
					cell._neededCellHeight = null;
				}
			}
			@Override
			public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {}
			@Override
			public void afterTextChanged(Editable p1) {}
		});

		final View editText = getTableEditView().getEditText();
		// Posted so the keyboard request runs on a later message-loop pass, after the editor has
		// been made visible.
		post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager mng = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
				mng.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	/**
	 * Call this when you need to exit edit mode for this shape.
	 */
	@Override
	public void exitEditMode() {
		super.exitEditMode();
		getTableEditView().getEditText().setVisibility(INVISIBLE);
		getTableEditView().setTextShape(null);
		getTableEditView().getEditText().removeTextWatcher(textWatcher);
		if (getHitCell() != null) {
			getHitCell()._suppressTextDraw = false;
		}
		// Drops the cell selection and returns the state to NONE.
		refreshShapeBounds();
	}

	@Override
	public void handleLongPress(MotionEvent evt) {
		// Edge resizing starts only when no cell is selected or being edited.
		if (state == STATE_NONE) {
			float x = evt.getX();
			float y = evt.getY();

			boolean resized = false;
			PPTXTable table = getTable();
			// Table left edge plus every cell's right edge; the set drops duplicates from cells
			// sharing a column, and sortedList orders them.
			Set<Float> xPoints = new HashSet<Float>(table.getColumnCount() + 1);
			xPoints.add(table.getAnchor().left);
			for (TableCell cell : table) {
				xPoints.add(cell.getAnchor().right);
			}

			resized |= startResize(x, y, false, PPTXTable.sortedList(xPoints));
			// Row edges are tried only if no column edge matched; the coordinates are swapped
			// because startResize takes the along-axis value first.
			resized = resized || startResize(evt.getY(), evt.getX(), true, getTable().getRowEdges());

			if (resized) {
				itemsContainer.resizing = true;
				tableEditing = true;
				itemsContainer.editorView.refresh();
				return;
			}
		}
		super.handleLongPress(evt);
	}

	@Override
	public boolean handleDoubleTap(MotionEvent evt) {
		if (state != STATE_EDITING_TEXT) {
			return handleTap(evt);
		} else {
			return super.handleDoubleTap(evt);
		}
	}

	private boolean startResize(float startVal, float crossVal, boolean y, List<Float> points) {
		int index = -1;

		// pos is the press along the resized axis and crossPos across it, both in slide units; the
		// press must lie within the table's extent across that axis.
		float pos = y ? coordinateMapper.toSlideY(startVal) : coordinateMapper.toSlideX(startVal);
		float crossPos = !y ? coordinateMapper.toSlideY(crossVal) : coordinateMapper.toSlideX(crossVal);
		RectF tableRect = getTable().getAnchor();
		if ((y && (tableRect.left > crossPos || crossPos > tableRect.right))
			|| (!y && (tableRect.top > crossPos || crossPos > tableRect.bottom))) {
			return false;
		}
		int n = points.size();
		for (int i = 0; i < n; i++) {
			float val = points.get(i);
			// Picks the first edge within 15 slide units of the press.
			if (pos >= val - 15 && pos <= val + 15) {
				index = i;
				break;
			}
		}

		if (index != -1) {
			resizeIndex = index;
			rowResize = y;
			edgePositions = points;
			int min = index > 0 ? (int) points.get(index - 1).floatValue() : -1;
			// For columns the next edge bounds the drag unless this is the last edge; for rows
			// only the first edge gets an upper bound, since moving a later row edge also shifts
			// every edge after it in onTouchUp.
			int max = (index < n - 1 && !y) || (index == 0 && y) ? (int) points.get(index + 1).floatValue() : -1;

			if (guideView == null) {
				guideView = new ResizeGuideView(getContext());
				guideView.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
				((RelativeLayout) getParent()).addView(guideView);
			}
			if (min > 0) {
				// Keeps a minimum gap from neighbouring edges of 16.9 slide units for columns and
				// 10.9 for rows; e.g. column edges at 50 and 200 limit the guide to screen
				// positions of 66.9 and 183.1.
				min = (int) (y ? coordinateMapper.toScreenY(min + 10.9f) : coordinateMapper.toScreenX(min + 16.9f));
			}
			if (max > 0) {
				max = (int) (y ? coordinateMapper.toScreenY(max - 10.9f) : coordinateMapper.toScreenX(max - 16.9f));
			}
			RectF myBounds = new RectF();
			coordinateMapper.mapToScreen(getTable().getAnchor(), myBounds);
			// Both are screen pixels along the axis, so getXYMovement measures from the press
			// point.
			guideView.dragStart = guideView.dragPos = (int) startVal;
			guideView.vertical = y;
			guideView.bounds = myBounds;
			guideView.minPos = min == -1 ? Integer.MIN_VALUE : min;
			guideView.maxPos = max == -1 ? Integer.MAX_VALUE : max;
			guideView.invalidate();
			invalidate();
			return true;
		}
		return false;
	}

	private void clearResizeGuide() {
		((RelativeLayout) getParent()).removeView(guideView);
		guideView = null;
		itemsContainer.resizing = false;
		tableEditing = false;
		itemsContainer.editorView.refresh();
	}

	@Override
	public void drawFrame(Canvas canvas) {
		if (state == STATE_NONE) {
			if (guideView == null) {
				// Content is skipped while a resize guide is shown; only the outline is drawn.
				drawShapeContent(canvas);
			}
			drawShapeOutline(canvas);
		} else if (state == STATE_SELECTED || state == STATE_HANDLE_DRAG) {
			handleDrawable.draw(canvas);
		} else if (state != STATE_EDITING_TEXT) {
			super.drawFrame(canvas);
		}
	}

	@Override
	public boolean handleTap(MotionEvent evt) {
		float x = coordinateMapper.toSlideX(evt.getX());
		float y = coordinateMapper.toSlideY(evt.getY());

		TableCell cell = findCellAt(x, y);
		if (cell == null) {
			return false;
		}
		// Applies pending editor formatting before the editor switches to another cell.
		getTableEditView().getEditText().getTextFormatter().applyFormatting();
		if (getHitCell() != null) {
			// Re-enables text drawing on the cell that is being left.
			getHitCell()._suppressTextDraw = false;
		}

		hitCells.clear();
		addHitCell(cell);
		beginTextEdit();

		return handleModeTouch(evt);
	}

	private TableCell findCellAt(float x, float y) {
		for (TableCell cell : getTable()) {
			// Returns the first cell in table order that contains the slide point.
			if (shapeFinder.containsCell(x, y, cell, false)) {
				return cell;
			}
		}
		return null;
	}

	@Override
	public int hitTestHandle(float x, float y) {
		// 1 = top-left handle, 2 = bottom-right handle
		CellHandleDrawable drawable = handleDrawable;
		int px = (int) x;
		int py = (int) y;
		int handle;
		if (drawable.topLeftRect.contains(px, py)) {
			handle = 1;
		} else if (drawable.bottomRightRect.contains(px, py)) {
			handle = 2;
		} else {
			handle = 0;
		}
		// A handle hit switches to HANDLE_DRAG and returns a touch mode that onGestureMove and
		// onTouchUp check.
		if (handle > 0) {
			state = STATE_HANDLE_DRAG;
			switch (handle) {
			case 1:
				return 4096;
			case 2:
				return 8192;
			}
		}
		return super.hitTestHandle(x, y);
	}

	void setTableCellEditFrameBounds(RectF frame) {
		if (frame == null) {
			return;
		}
		Rect bounds = new Rect();
		Rect padding = new Rect();
		handleDrawable.getPadding(padding);
		// Grows the frame by half the drawable's top padding on each side, e.g. padding 6 widens
		// each edge by 3 pixels.
		float stroke = padding.top / 2.0f;

		RectF myFrame = new RectF();
		coordinateMapper.mapToScreen(frame, myFrame);
		bounds.set(
			Math.round(myFrame.left - stroke),
			Math.round(myFrame.top - stroke),
			Math.round(myFrame.right + stroke),
			Math.round(myFrame.bottom + stroke));
		handleDrawable.setBounds(bounds);
	}

	@Override
	public void setCurrentSizeInternal(RectF size) {
		super.setCurrentSizeInternal(size);
		// Keeps the handle frame aligned with the cells after the view is resized.
		setTableCellEditFrameBounds(editFrame);
	}

	@Override
	public void scrollBy(int x, int y) {
		super.scrollBy(x, y);
		setTableCellEditFrameBounds(editFrame);
	}

	@Override
	public void onGestureMove(MotionEvent evt, MotionEvent downEvt) {
		if (editFrame != null && (touchMode == 4096 || touchMode == 8192)) {
			float x = coordinateMapper.toSlideX(evt.getX());
			float y = coordinateMapper.toSlideY(evt.getY());
			PPTXTable table = getTable();
			RectF tableRect = table.getAnchor();

			RectF frame = new RectF(editFrame);
			if (touchMode == 4096) {
				// The top-left corner is clamped inside the table and kept at least 0.1 above and
				// left of the frame's opposite corner.
				x = Math.max(tableRect.left, x);
				y = Math.max(tableRect.top, y);
				x = Math.min(x, frame.right - 0.1f);
				y = Math.min(y, frame.bottom - 0.1f);

				if (x < frame.right) {
					frame.left = x;
				}
				if (y < frame.bottom) {
					frame.top = y;
				}
			} else {
				x = Math.min(x, tableRect.right - 0.1f);
				y = Math.min(y, tableRect.bottom - 0.1f);
				x = Math.max(x, frame.left + 0.1f);
				y = Math.max(y, frame.top + 0.1f);

				if (x > frame.left) {
					frame.right = x;
				}
				if (y > frame.top) {
					frame.bottom = y;
				}
			}

			loop:
			for (TableCell cell : table) {
				RectF cellRect = cell.getAnchor();
				if (cellRect.contains(x, y)) {
					frame.union(cellRect);
					break loop;
				}
			}

			boolean illegal = false;
			List<TableCell> covered = new ArrayList<TableCell>();
			// A cell only partly inside the frame makes the step illegal, and the step is dropped,
			// leaving the previous selection.
			for (TableCell cell : table) {
				RectF cellRect = cell.getAnchor();
				if (frame.contains(cellRect)) {
					covered.add(cell);
				} else if (RectF.intersects(frame, cellRect)) {
					illegal = true;
				}
			}

			if (illegal) {
				return;
			}

			// The selection becomes exactly the cells fully inside the new frame.
			hitCells.clear();
			for (TableCell cell : covered) {
				addHitCell(cell);
			}

			editFrame = new RectF(frame);
			setTableCellEditFrameBounds(editFrame);
			requestLayout();
			invalidate();

		} else if (guideView != null) {
			guideView.onTouchEvent(evt);
		} else {
			super.onGestureMove(evt, downEvt);
		}
	}

	@Override
	public void onTouchUp(MotionEvent evt) {
		super.onTouchUp(evt);

		if (touchMode == 4096 || touchMode == 8192) {
			state = STATE_SELECTED;
		} else if (guideView != null) {
			// Converts screen pixels to slide units, e.g. 30 pixels at zoom 1.5 gives 20.
			float movement = guideView.getXYMovement() / coordinateMapper.zoom;
			int n = edgePositions.size();
			int i = resizeIndex;

			do {
				float val = edgePositions.get(i) + movement;
				edgePositions.set(i, val);
				// The loop moves the grabbed edge once, but for a row edge other than the first it
				// moves every later edge too, so rows below keep their heights; e.g. edges [0, 40,
				// 80] with index 1 and movement 10 become [0, 50, 90].
				i++;
			} while (i < n && resizeIndex != 0 && rowResize);

			// edgePositions is the list from startResize, changed in place above.
			List<Float> diffs = PPTXTable.differences(edgePositions);
			ResizeTableCellsCommand command = rowResize ? new ResizeTableRowsCommand() : new ResizeTableColumnsCommand();
			command.configure(getTable(), resizeIndex, diffs);
			executeCommand(command);

			clearResizeGuide();
		}
	}

	public void setOnEditTableListener(EditTableListener listener) {
		editTableListener = listener;
	}

	public List<TableCell> getHitCells() {
		return hitCells;
	}

	/**
	 * Returns null when no cell is selected, otherwise the first selected cell.
	 */
	public TableCell getHitCell() {
		boolean synced = syncPathPoints();
		if(!synced) {
			return null;
		}
		return hitCells.get(0);
	}

	private boolean addHitCell(TableCell cell) {
		boolean success = hitCells.add(cell);
		if (success && editTableListener != null) {
			editTableListener.onCellAdded();
		}
		return success;
	}

	public boolean syncPathPoints() {
		// Reports only whether any cell is selected.
		return hitCells.size() != 0;
	}

	public void refreshShapeBounds() {
		boolean needRefresh = syncPathPoints();
		if (needRefresh) {
			editFrame = null;
			hitCells.clear();
		}
		state = STATE_NONE;
		invalidate();
	}

	public interface EditTableListener {
		public void onCellAdded();
	}

	private int resizeIndex;
	private boolean rowResize;
	/**
	 * Edge list, index and axis are set by startResize and consumed in onTouchUp.
	 */
	private List<Float> edgePositions;
	private ResizeGuideView guideView;
	private TextWatcher textWatcher;
	private CellHandleDrawable handleDrawable;
}
