package com.dalnevia.office.excel.tableView;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.dalnevia.office.excel.ExcelViewer;

/**
 * The page grid of a PDF export or a print shown over the table in an action mode of its own
 * (ExcelViewer.setupPdfExportActionBar / setupPrintActionBar): the table draws the page breaks
 * while it lasts. The mode's menu item tells the listener the other choice (export, print); closing
 * the mode (its close button, or back: commit(true)) tells it the normal one. Either way the mode
 * ends and the table goes back to its zoom.
 */
public class TableActionMode extends SheetGridIndex implements ActionMode.Callback {
	private final ExcelViewer viewer;
	private final ReaderModeChooser.Listener listener;
	private final int menuRes;
	/** The table's zoom in percent before the grid showed. */
	private final int zoom;
	private boolean chosen;

	public TableActionMode(ExcelViewer viewer, ReaderModeChooser.Listener listener, int menuRes) {
		super(viewer.getActivity());
		this.viewer = viewer;
		this.listener = listener;
		this.menuRes = menuRes;
		TableView table = viewer.getTableView();
		zoom = table != null ? Math.round(table.getZoom() * 100) : 100;
		if (table != null)
			table.drawingEnabled = true;
		Activity activity = viewer.getActivity();
		active = activity != null ? activity.startActionMode(this) : null;
	}

	/** Ends the mode and tells the listener the choice (true: the normal one, the table as before). */
	@Override
	public void commit(boolean normal) {
		if (chosen)
			return;
		chosen = true;
		super.commit(normal);
		listener.onChoice(normal);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(menuRes, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		commit(false);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		active = null;
		finished = true;
		TableView table = viewer.getTableView();
		if (table != null) {
			table.isPrinting = false;
			table.setZoom(zoom);
		}
		if (!chosen) {
			chosen = true;
			listener.onChoice(true);
		}
	}
}
