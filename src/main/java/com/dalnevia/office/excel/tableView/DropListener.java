/*
 * Inserts a picture dropped on the grid into the active sheet, placed within the grid's visible
 * range; returns false to refuse the drop when no workbook is open or the content is not an image.
 */
package com.dalnevia.office.excel.tableView;

import com.dalnevia.office.clipboard.ClipboardUtils;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.commands.InsertImageCommand;

import java.io.File;

/** A picture dropped on the grid from another app goes into the sheet shown, where the grid is. */
public class DropListener implements ClipboardUtils.DropTarget {

	private final TableView view;

	public DropListener(TableView view) {
		this.view = view;
	}

	@Override
	public boolean onContentDropped(File file, String mimeType, String name) {
		ExcelViewer viewer = view.getExcel();
		// The MIME type must start with "image/" before anything is inserted.
		if (viewer == null || viewer.workbook == null || mimeType == null || !mimeType.startsWith("image/")) {
			return false;
		}
		String imageName = InsertImageCommand.makeUniqueFileName(viewer.workbook, name);
		// A null name from makeUniqueFileName refuses the drop rather than inserting an unnamed
		// image.
		if (imageName == null) {
			return false;
		}
		viewer.insertImage(file.getAbsolutePath(), imageName, mimeType, viewer.getActiveSheetIndex(),
				view.getVisibleRange());
		return true;
	}
}
