package com.dalnevia.office.excel;

import android.view.View;

/**
 * The formula bar of the spreadsheet editor: it may be hidden (full screen, number keys) and
 * collapsed to one line; an update lays the editor out again around it.
 */
public final class EditBar {

	private final ExcelViewer viewer;

	public EditBar(ExcelViewer viewer) {
		this.viewer = viewer;
	}

	private View header() {
		return viewer.rootView != null ? viewer.rootView.findViewById(R.id.excel_header) : null;
	}

	public void setHidden(boolean hidden) {
		View header = header();
		if (header != null) {
			header.setVisibility(hidden ? View.GONE : View.VISIBLE);
		}
	}

	/** One line (collapsed) or several for a long text. */
	public void setCollapsed(boolean collapsed) {
		if (viewer.rootView != null) {
			viewer.getCellText().setExpanded(!collapsed);
		}
	}

	/** The editor is laid out again (now: relayout, else posted). */
	public void update(boolean now) {
		if (now) {
			viewer.updateLayout();
		} else {
			viewer.postUpdateLayout();
		}
	}
}
