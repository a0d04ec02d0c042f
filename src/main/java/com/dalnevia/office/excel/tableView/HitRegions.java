package com.dalnevia.office.excel.tableView;

import android.graphics.Rect;

/**
 * The touch regions of the selection's frame on screen: the frame itself, the handles at its
 * top-left and bottom-right corners (dragging one stretches the selection, the other corner
 * stays), and the drop-down button beside the bottom-right corner (a cell's list of values).
 * Coordinates are the view's.
 */
public class HitRegions {

	/** The frame as last drawn. */
	public final Rect bounds = new Rect();
	/** Side of the drop-down button, and its distance from the frame's right edge. */
	public float buttonSize;
	public float buttonOffset;

	private final int handleDp;
	private int handleSize;
	private UnitConverter converter;
	private boolean visible;
	private boolean enabled = true;
	private boolean editorMode = true;
	private boolean dirty;
	private boolean active;
	/** The corner that stays while a handle is dragged. */
	private int fixedRow;
	private int fixedCol;
	private int startTop, startLeft, startBottom, startRight;

	public HitRegions(int handleDp) {
		this.handleDp = handleDp;
		this.handleSize = handleDp;
		this.buttonSize = handleDp;
		this.buttonOffset = handleDp / 4.0f;
	}

	public void setConverter(UnitConverter converter) {
		this.converter = converter;
		if (converter != null) {
			handleSize = converter.toPixels(handleDp);
			buttonSize = handleSize;
			buttonOffset = handleSize / 4.0f;
		}
	}

	public void setMetrics(UnitConverter converter) {
		setConverter(converter);
	}

	/** The touch size of a handle, in pixels. */
	public void setSize(int size) {
		handleSize = size;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Handles take touches only while cells are edited (not while a formula picks a range). */
	public void setEditorMode(boolean editorMode) {
		this.editorMode = editorMode;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setBounds(int left, int top, int right, int bottom) {
		bounds.set(left, top, right, bottom);
		dirty = false;
	}

	public boolean isActive() {
		return active;
	}

	public boolean contains(int x, int y) {
		return visible && bounds.contains(x, y);
	}

	public boolean isInSelection(int x, int y) {
		return contains(x, y);
	}

	public boolean isOnDropdownButton(float x, float y) {
		float left = bounds.right + buttonOffset;
		float top = bounds.bottom - buttonSize;
		return x >= left && x <= left + buttonSize && y >= top && y <= top + buttonSize;
	}

	private boolean near(int x, int y, int cornerX, int cornerY) {
		int half = Math.max(1, handleSize / 2);
		return Math.abs(x - cornerX) <= half && Math.abs(y - cornerY) <= half;
	}

	/** A press on a handle starts stretching the selection; true when one was hit. */
	public boolean startDrag(int x, int y, TableView view) {
		if (!visible || !enabled || !editorMode) {
			return false;
		}
		Selection selection = view.getActiveTouchSelection();
		if (selection == null) {
			return false;
		}
		if (near(x, y, bounds.right, bounds.bottom)) {
			begin(selection, selection.top, selection.left);
		} else if (near(x, y, bounds.left, bounds.top)) {
			begin(selection, selection.bottom, selection.right);
		} else {
			return false;
		}
		return true;
	}

	/** Stretching starts from the selection as it is, its top-left corner staying. */
	public void beginDrag(TableView view) {
		Selection selection = view.getActiveTouchSelection();
		if (selection != null) {
			begin(selection, selection.top, selection.left);
		}
	}

	/** A long press on a cell: stretching starts from it. */
	public boolean tryActivate(TableView view) {
		if (!enabled || !editorMode) {
			return false;
		}
		beginDrag(view);
		return active;
	}

	private void begin(Selection selection, int row, int col) {
		fixedRow = row;
		fixedCol = col;
		startTop = selection.top;
		startLeft = selection.left;
		startBottom = selection.bottom;
		startRight = selection.right;
		active = true;
	}

	/** The moving corner follows the finger: the selection spans the fixed corner and the cell under it. */
	public void updateDrag(int x, int y, TableView view) {
		if (!active) {
			return;
		}
		int row = view.getRowIndexAtViewY(y - view.getLastHeadingRowHeight());
		int col = view.getColumnIndexAtViewX(x - view.getLastHeadingColumnWidth());
		if (row < 0 || col < 0) {
			return;
		}
		view.selectRange(Math.min(row, fixedRow), Math.min(col, fixedCol), Math.max(row, fixedRow),
				Math.max(col, fixedCol), fixedRow, fixedCol);
		dirty = true;
	}

	public void finishDrag(int x, int y, TableView view, boolean moved) {
		if (active && moved) {
			updateDrag(x, y, view);
		}
		active = false;
	}

	/** Ends a drag where it is (a new gesture takes over). */
	public void update(int x, int y, TableView view, boolean moved) {
		finishDrag(x, y, view, moved);
	}

	public boolean hasSelectionChanged(TableView view) {
		Selection selection = view.getActiveTouchSelection();
		return selection != null && (selection.top != startTop || selection.left != startLeft
				|| selection.bottom != startBottom || selection.right != startRight);
	}
}
