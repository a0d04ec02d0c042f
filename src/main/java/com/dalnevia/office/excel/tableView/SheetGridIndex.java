package com.dalnevia.office.excel.tableView;

import android.content.Context;
import android.view.ActionMode;

import org.apache.poi.hssf.usermodel.HSSFSheet;

import java.util.Arrays;

/**
 * The page grid of a PDF export or a print (ExcelViewer.tableState while its action mode shows):
 * the page size in points, what the pages draw besides the cells, how the sheet is scaled onto
 * them, and where the used cells are cut into pages (the last column and the last row of each
 * page, which TableView draws as dashed lines while the grid is shown). The cut is the one
 * ExcelViewer.writePdf makes: pages of the page size less two 60-point margins, filled column by
 * column and row by row at 100 %, after the sheet is scaled by getScale.
 */
public class SheetGridIndex {
	/** A4 in points. */
	public static final int A4_WIDTH = 595;
	public static final int A4_HEIGHT = 842;
	/** The margin on each side of a page, in points (as writePdf lays the pages out). */
	public static final int MARGIN = 60;
	/** The scale mode of computeScale that fits the used columns onto one page across (others: as the sheet is). */
	public static final byte SCALE_FIT_WIDTH = 1;
	/** The default character width in points, which column widths count in (as TableView measures it). */
	private static final float CHAR_WIDTH_POINTS = 6.1023f;

	public boolean gridDrawn = false;
	public boolean sheetNameDrawn = true;
	public boolean headersDrawn = false;
	/** False while an export draws the pages: the table shows no page breaks meanwhile. */
	public boolean rendering = true;
	/** The action mode that shows the grid; null once it ended. */
	public ActionMode active;
	/** The grid's action mode has ended (ExcelViewer then lets the grid go). */
	public boolean finished;

	protected int pageWidth = A4_WIDTH;
	protected int pageHeight = A4_HEIGHT;
	protected byte scaleMode = SCALE_FIT_WIDTH;

	private final UnitConverter converter;
	/** The sheet the breaks are for, and its used size when they were found. */
	private HSSFSheet sheet;
	private int lastRow = -1;
	private int lastColumn = -1;
	private int[] columnBreaks = new int[0];
	private int[] columnBreakWidths = new int[0];
	private int[] rowBreaks = new int[0];
	private int[] rowBreakHeights = new int[0];

	public SheetGridIndex(Context context) {
		converter = new UnitConverter(context);
		converter.setZoom(100);
	}

	/** Ends the grid's action mode (normal: the choice to leave the table as it was; see TableActionMode). */
	public void commit(boolean normal) {
		finished = true;
		if (active != null)
			active.finish();
	}

	/** The page width in points. */
	public int getPageWidth() {
		return pageWidth;
	}

	/** The page height in points. */
	public int getPageHeight() {
		return pageHeight;
	}

	/** The sheet is exported: every sheet the workbook shows. */
	public boolean includesSheet(HSSFSheet sheet) {
		return sheet != null;
	}

	/** The page breaks of the sheet are shown (and found, when the sheet or its used size changed). */
	public boolean isEnabledFor(HSSFSheet sheet) {
		if (!rendering || finished || !includesSheet(sheet))
			return false;
		TableSheet table = new TableSheet(null, sheet);
		if (sheet != this.sheet || table.getLastRow() != lastRow || table.getLastColumn() != lastColumn)
			findBreaks(table);
		return true;
	}

	/** The factor the sheet's pages are enlarged by to fit the available pixels (1: as it is). */
	public float getScale(TableSheet sheet, UnitConverter converter, int availWidth, int availHeight) {
		return computeScale(sheet, converter, availWidth, availHeight, scaleMode);
	}

	/**
	 * The factor (1 or more) by which the page must grow so that the sheet's used columns fit the
	 * available width (mode SCALE_FIT_WIDTH); 1 for another mode or a sheet that fits already.
	 */
	public static float computeScale(TableSheet sheet, UnitConverter converter, int availWidth, int availHeight, byte mode) {
		if (sheet == null || availWidth <= 0)
			return 1.0f;
		if (mode != SCALE_FIT_WIDTH)
			return 1.0f;
		float charWidth = converter.pointsToPixels(CHAR_WIDTH_POINTS);
		long width = 0;
		for (int col = 0, last = sheet.getLastColumn(); col <= last; col++)
			width += columnPixels(sheet, col, charWidth);
		// two pixels more than the columns: the pages are cut at whole pixels
		return Math.max(1.0f, (width + 2) / (float) availWidth);
	}

	private static int columnPixels(TableSheet sheet, int col, float charWidth) {
		int width = UnitConverter.columnWidthToPixels(sheet.getColumnWidthUnits(col), charWidth);
		return width > 0 ? width + 1 : 0;
	}

	private static int rowPixels(TableSheet sheet, int row, UnitConverter converter) {
		int height = converter.unitsToPixels(sheet.getRowHeightUnits(row));
		return height > 0 ? height + 1 : 0;
	}

	/** Cuts the used cells into pages as writePdf does: each page takes the columns (rows) that fit whole. */
	private void findBreaks(TableSheet table) {
		sheet = table.getSheet();
		lastRow = table.getLastRow();
		lastColumn = table.getLastColumn();
		int availWidth = converter.pointsToPixels(pageWidth) - 2 * converter.pointsToPixels(MARGIN);
		int availHeight = converter.pointsToPixels(pageHeight) - 2 * converter.pointsToPixels(MARGIN);
		float factor = getScale(table, converter, availWidth, availHeight);
		int cellsWidth = (int) (availWidth * factor);
		int cellsHeight = (int) (availHeight * factor);
		float charWidth = converter.pointsToPixels(CHAR_WIDTH_POINTS);

		int[] columns = new int[lastColumn + 1];
		int count = 0;
		int col = 0;
		while (col <= lastColumn) {
			int width = columnPixels(table, col, charWidth);
			while (col < lastColumn && width + columnPixels(table, col + 1, charWidth) <= cellsWidth)
				width += columnPixels(table, ++col, charWidth);
			columns[count++] = col++;
		}
		columnBreaks = Arrays.copyOf(columns, count);
		columnBreakWidths = new int[count];
		for (int i = 0; i < count; i++)
			columnBreakWidths[i] = table.getColumnWidthUnits(columnBreaks[i]);

		int[] rows = new int[lastRow + 1];
		count = 0;
		int row = 0;
		while (row <= lastRow) {
			int height = rowPixels(table, row, converter);
			while (row < lastRow && height + rowPixels(table, row + 1, converter) <= cellsHeight)
				height += rowPixels(table, ++row, converter);
			rows[count++] = row++;
		}
		rowBreaks = Arrays.copyOf(rows, count);
		rowBreakHeights = new int[count];
		for (int i = 0; i < count; i++)
			rowBreakHeights[i] = table.getRowHeightUnits(rowBreaks[i]);
	}

	/** The index of the last column break at or before the column, -1 when there is none. */
	public int findColumnBreak(int column) {
		return lastAtOrBefore(columnBreaks, column);
	}

	/** The column a page ends with (its right edge is the break), -1 out of range. */
	public int getBreakColumn(int index) {
		return index >= 0 && index < columnBreaks.length ? columnBreaks[index] : -1;
	}

	/** The width of the break's column, in 1/256 of a character. */
	public int getColumnBreakWidth(int index) {
		return index >= 0 && index < columnBreakWidths.length ? columnBreakWidths[index] : 0;
	}

	/** The index of the last row break at or before the row, -1 when there is none. */
	public int findRowBreak(int row) {
		return lastAtOrBefore(rowBreaks, row);
	}

	/** The row a page ends with (its bottom edge is the break), -1 out of range. */
	public int getBreakRow(int index) {
		return index >= 0 && index < rowBreaks.length ? rowBreaks[index] : -1;
	}

	/** The height of the break's row, in twips. */
	public int getRowBreakHeight(int index) {
		return index >= 0 && index < rowBreakHeights.length ? rowBreakHeights[index] : 0;
	}

	private static int lastAtOrBefore(int[] breaks, int value) {
		int found = Arrays.binarySearch(breaks, value);
		return found >= 0 ? found : -found - 2;
	}
}
