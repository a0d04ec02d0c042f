package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.util.DragHighlightDrawer;

import java.util.ArrayList;

/**
 * The strip of the workbook's sheet tabs under the grid. A tap selects a sheet, a long press
 * opens the sheet's options; a tab dragged along the strip moves the sheet. Hidden sheets have no
 * tab shown.
 */
public class SheetTab extends View {

	/** A sheet's tab: its name, its index in the workbook, whether the sheet is hidden. */
	public static class Tab {

		public final String name;
		public final int index;
		public final boolean hidden;
		float left;
		float right;

		public Tab(String name, int index, boolean hidden) {
			this.name = name;
			this.index = index;
			this.hidden = hidden;
		}
	}

	/** The picture of the tab being dragged. */
	public static class DragCache {
		public Bitmap bitmap;
	}

	public final ArrayList<Tab> tabs = new ArrayList<Tab>();
	public SheetTabListener.Callback listener;
	/** The tab under the finger, -1 for none. */
	public int pressedTab = -1;
	public int scrollOffset;
	public DragCache dragCache;
	/** The cell is edited in place: the tabs don't take touches. */
	public boolean inlineEditMode;

	private ExcelViewer viewer;
	private DragHighlightDrawer dragManager;
	private int activeTab;
	private int draggedTab = -1;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint();
	private final GestureDetector gestures;

	public SheetTab(Context context) {
		this(context, null);
	}

	public SheetTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		textPaint.setTextSize(13 * density);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				pressedTab = tabAt(e.getX());
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int tab = tabAt(e.getX());
				if (tab >= 0 && listener != null) {
					listener.onTabSelected(tabs.get(tab).index);
				}
				pressedTab = -1;
				invalidate();
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				int tab = tabAt(e.getX());
				if (tab >= 0) {
					draggedTab = tab;
					// the options act on the active sheet: the pressed one is shown first
					if (listener != null) {
						listener.onTabSelected(tabs.get(tab).index);
					}
					if (viewer != null) {
						viewer.showSheetOptions();
					}
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (draggedTab < 0) {
					scrollOffset = Math.max(0, Math.min(scrollOffset + (int) dx, Math.max(0, contentWidth() - getWidth())));
					invalidate();
				}
				return true;
			}
		});
	}

	public void setListener(SheetTabListener.Callback listener) {
		this.listener = listener;
	}

	public void setExcelViewer(ExcelViewer viewer) {
		this.viewer = viewer;
	}

	public void setDragAndDropManager(DragHighlightDrawer manager) {
		dragManager = manager;
	}

	public void setActiveTab(int sheetIndex) {
		activeTab = sheetIndex;
		invalidate();
	}

	/** The tabs are laid out again from their names. */
	public void updateTabs() {
		float padding = 16 * getResources().getDisplayMetrics().density;
		float x = 0;
		for (Tab tab : tabs) {
			if (tab.hidden) {
				tab.left = tab.right = x;
				continue;
			}
			tab.left = x;
			x += textPaint.measureText(tab.name) + 2 * padding;
			tab.right = x;
		}
	}

	public void refreshTabs() {
		updateTabs();
		invalidate();
	}

	public void refresh() {
		refreshTabs();
	}

	public void clearTabs() {
		tabs.clear();
		pressedTab = -1;
		invalidate();
	}

	public void removeListeners() {
		listener = null;
		viewer = null;
		dragManager = null;
	}

	/** Lets the tabs go (the view is not shown any more). */
	public void recycle() {
		if (dragCache != null) {
			dragCache.bitmap = null;
		}
		dragCache = null;
	}

	/** The strip shows: it takes touches. */
	public void start() {
		setEnabled(true);
	}

	public void stop() {
		setEnabled(false);
	}

	/** Brings the active tab into view. */
	public void activate() {
		for (Tab tab : tabs) {
			if (tab.index == activeTab) {
				if (tab.left - scrollOffset < 0 || tab.right - scrollOffset > getWidth()) {
					scrollOffset = Math.max(0, (int) tab.left);
				}
			}
		}
		invalidate();
	}

	@Override
	public void scrollTo(int x, int y) {
		scrollOffset = Math.max(0, x);
		invalidate();
	}

	private int contentWidth() {
		return tabs.isEmpty() ? 0 : (int) tabs.get(tabs.size() - 1).right;
	}

	private int tabAt(float x) {
		float at = x + scrollOffset;
		for (int i = 0; i < tabs.size(); i++) {
			Tab tab = tabs.get(i);
			if (!tab.hidden && at >= tab.left && at < tab.right) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (inlineEditMode) {
			return false;
		}
		boolean handled = gestures.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_UP && draggedTab >= 0) {
			int target = tabAt(event.getX());
			if (target >= 0 && target != draggedTab && listener != null) {
				listener.onDragSelection(tabs.get(draggedTab).index, tabs.get(target).index);
			}
			draggedTab = -1;
			pressedTab = -1;
			invalidate();
		}
		return handled || super.onTouchEvent(event);
	}

	/** A drag over the strip (cells dragged to another sheet) selects the sheet it stays on. */
	@Override
	public boolean onDragEvent(DragEvent event) {
		if (dragManager == null) {
			return false;
		}
		if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
			int tab = tabAt(event.getX());
			if (tab != pressedTab) {
				pressedTab = tab;
				if (tab >= 0 && tabs.get(tab).index != activeTab && listener != null) {
					listener.onTabSelected(tabs.get(tab).index);
				}
				invalidate();
			}
		} else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED || event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
			pressedTab = -1;
			invalidate();
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (tabs.isEmpty() || tabs.get(tabs.size() - 1).right == 0) {
			updateTabs();
		}
		float padding = 16 * getResources().getDisplayMetrics().density;
		int height = getHeight();
		for (int i = 0; i < tabs.size(); i++) {
			Tab tab = tabs.get(i);
			if (tab.hidden) {
				continue;
			}
			float left = tab.left - scrollOffset;
			boolean active = tab.index == activeTab;
			fillPaint.setColor(active ? Color.WHITE : (i == pressedTab ? 0xFFDDDDDD : 0xFFEFEFEF));
			canvas.drawRect(left, 0, tab.right - scrollOffset, height, fillPaint);
			fillPaint.setColor(0xFFBBBBBB);
			canvas.drawLine(tab.right - scrollOffset, 0, tab.right - scrollOffset, height, fillPaint);
			if (dragManager != null && i == pressedTab) {
				dragManager.draw(canvas, left, 0, tab.right - scrollOffset, height);
			}
			textPaint.setColor(active ? 0xFF217346 : Color.DKGRAY);
			textPaint.setFakeBoldText(active);
			canvas.drawText(tab.name, left + padding, (height - textPaint.ascent() - textPaint.descent()) / 2, textPaint);
		}
	}
}
