package com.dalnevia.office.excel.ui;

/**
 * What the sheet tabs tell the viewer.
 */
public final class SheetTabListener {

	private SheetTabListener() {
	}

	public interface Callback {
		/** The sheet of the index was tapped. */
		void onTabSelected(int index);

		/** The sheet was dragged from one place to another. */
		void onDragSelection(int oldIndex, int newIndex);

		/** Full screen was switched on or off. */
		void onFullScreenToggled(boolean fullScreen);
	}
}
