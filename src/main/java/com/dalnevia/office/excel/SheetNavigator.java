/*
 * Reads the active cell from the viewer's TableView, then that cell's style, then the style's
 * font, and turns each formatting toggle into a single TableView call with a value chosen from
 * them. The lookups yield null when the view, cell, style, font or workbook is missing. In that
 * case each toggle passes the same value as for a cell without the format: 700 for bold, 1 for
 * underline, and true for the rest.
 */
package com.dalnevia.office.excel;

import com.dalnevia.office.excel.tableView.TableView;

import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * The on/off formats of the selection (bold, italic, underline, strikethrough, wrap, merge, grid
 * lines): each toggle sets the opposite of what the active cell has.
 */
public final class SheetNavigator {

	private final ExcelViewer viewer;

	public SheetNavigator(ExcelViewer viewer) {
		this.viewer = viewer;
	}

	public ExcelViewer getViewer() {
		return viewer;
	}

	/**
	 * Null when the viewer has no table view; otherwise the view's cell at its active row and
	 * column.
	 */
	private HSSFCell activeCell() {
		TableView view = viewer.getTableView();
		return view != null ? view.getCellAt(view.getActiveCellRow(), view.getActiveCellCol()) : null;
	}

	private HSSFCellStyle activeStyle() {
		HSSFCell cell = activeCell();
		return cell != null ? cell.m() : null;
	}

	private HSSFFont activeFont() {
		HSSFCellStyle style = activeStyle();
		// Null also when the viewer has no workbook, because the style's font is looked up through
		// it.
		return style != null && viewer.workbook != null ? style.a(viewer.workbook) : null;
	}

	public void toggleBold() {
		HSSFFont font = activeFont();
		// The selection gets 400 when the active font's d() is true, and 700 otherwise, including
		// when there is no font.
		viewer.getTableView().setCellFontBold((short) (font != null && font.d() ? 400 : 700));
	}

	public void toggleItalic() {
		HSSFFont font = activeFont();
		viewer.getTableView().setCellFontItalic(font == null || !font.a.italic());
	}

	public void toggleUnderline() {
		HSSFFont font = activeFont();
		// The underline byte is 0 when the active font's underline field is non-zero, else 1, so
		// any underline value turns into none rather than cycling.
		viewer.getTableView().setCellFontUnderline((byte) (font != null && font.a.field_6_underline != 0 ? 0 : 1));
	}

	public void toggleStrikethrough() {
		HSSFFont font = activeFont();
		viewer.getTableView().setCellFontStriked(font == null || !font.a.strikeout());
	}

	public void toggleWrapText() {
		HSSFCellStyle style = activeStyle();
		viewer.getTableView().formatSelectedCells(style == null || !style.l());
	}

	public void toggleMerge() {
		HSSFCell cell = activeCell();
		// Passes true when there is no active cell or its b() is null, and false otherwise.
		viewer.getTableView().mergeOrSplitCells(cell == null || cell.b() == null);
	}

	public void toggleGridlines() {
		HSSFSheet sheet = viewer.getTableView().getActiveSheet();
		viewer.getTableView().setGridVisibility(sheet == null || !sheet.d());
	}
}
