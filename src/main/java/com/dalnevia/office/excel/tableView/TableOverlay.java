package com.dalnevia.office.excel.tableView;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.commands.AutoFillCommand;
import com.dalnevia.office.excel.sort.SortHelper;

import org.apache.poi.hssf.usermodel.HSSFSheet;

/**
 * Auto fill as the user drags it: the source range (the selection when it began) and the
 * destination the handle is dragged over. Each time the drag ends the fill is applied anew from
 * the source into the destination (the earlier one undone first); finishing keeps the last fill as
 * one undo step (TableView.finishAutoFill), cancelling reverts it.
 */
public class TableOverlay {

	private final ExcelViewer viewer;
	private final HSSFSheet sheet;
	/** The cells filled from. */
	public final Selection source = new Selection();
	/** Where the fill goes; the range the touches change while auto fill runs. */
	public final Selection destination = new Selection();
	public final Selection selection = destination;
	/** The range the last applied fill covers. */
	public final Selection targetSelection = new Selection();
	/** The last applied fill, done. */
	public AutoFillCommand command;
	public boolean changed;
	public boolean hintShown;
	/** The destination's handles: releasing one applies the fill. */
	public final HitRegions hitRegions = new HitRegions(20) {
		@Override
		public void finishDrag(int x, int y, TableView view, boolean moved) {
			super.finishDrag(x, y, view, moved);
			if (moved) {
				apply();
			}
		}
	};

	public TableOverlay(ExcelViewer viewer, HSSFSheet sheet, Selection selection) {
		this.viewer = viewer;
		this.sheet = sheet;
		copy(selection, source);
		copy(selection, destination);
		copy(selection, targetSelection);
	}

	private static void copy(Selection from, Selection to) {
		to.setRange(from.top, from.left, from.bottom, from.right, from.selRow, from.selCol);
	}

	public ExcelViewer getViewer() {
		return viewer;
	}

	public static boolean containsMergedCells(HSSFSheet sheet, Selection selection) {
		return sheet != null && SortHelper.hasMergedCells(sheet,
				new org.apache.poi.hssf.b.CellRangeAddress(selection.top, selection.bottom, selection.left, selection.right));
	}

	public static boolean hasMergedCells(HSSFSheet sheet, Selection selection) {
		return containsMergedCells(sheet, selection);
	}

	/** Fills from the source into the destination (which must start at the source's corner). */
	void apply() {
		revert();
		release();
		if (destination.top == source.top && destination.left == source.left
				&& destination.bottom == source.bottom && destination.right == source.right) {
			return;
		}
		AutoFillCommand fill = new AutoFillCommand();
		fill.init(viewer, sheet, source, destination);
		command = fill;
		copy(destination, targetSelection);
		changed = true;
	}

	/** Undoes the applied fill. */
	public void revert() {
		if (command != null && changed) {
			command.undo();
		}
		changed = false;
	}

	/** Auto fill ended: a fill not kept lets go of what it holds. */
	public void release() {
		if (command != null && !changed) {
			command.release();
		}
		command = null;
	}
}
