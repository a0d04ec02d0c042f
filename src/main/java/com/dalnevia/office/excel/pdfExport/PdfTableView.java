package com.dalnevia.office.excel.pdfExport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dalnevia.office.excel.tableView.TableSheet;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.pdfExport.NativePdfWriter;
import com.dalnevia.office.pdfExport.PdfWriter;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * A TableView that is never shown: it draws the loaded sheet into PDF pages, the used cells cut
 * at row and column edges into pages of the laid out size (the page less its margins), down the
 * rows first, then across.
 */
public class PdfTableView extends TableView {
    private boolean gridDrawn;
    private boolean sheetNameDrawn;
    private boolean headersDrawn;
    private Canvas pdfCanvas;
    private PdfWriter pdfWriter;

    public PdfTableView(Context context) {
        super(context);
    }

    /**
     * The sheet loads as loadSheetQuick loads it: at A1, with no viewer callbacks or saved view
     * state (TableView.loadSheet needs a viewer, and would move the editor's own state and zoom).
     */
    @Override
    public void loadSheet(int index, HSSFWorkbook wb) {
        loadSheetQuick(index, wb);
    }

    /** The grid lines follow the sheet's own setting (TableView draws them as the sheet says). */
    public void setGridDrawn(boolean gridDrawn) {
        this.gridDrawn = gridDrawn;
    }

    public void setSheetNameDrawn(boolean sheetNameDrawn) {
        this.sheetNameDrawn = sheetNameDrawn;
    }

    public void setHeadersDrawn(boolean headersDrawn) {
        this.headersDrawn = headersDrawn;
    }

    public void setPdfCanvas(Canvas pdfCanvas) {
        this.pdfCanvas = pdfCanvas;
    }

    public void setPdfWriter(PdfWriter pdfWriter) {
        this.pdfWriter = pdfWriter;
    }

    /** The canvas of the page begun last: the system page's with a NativePdfWriter, else pdfCanvas. */
    static Canvas pageCanvas(PdfWriter writer, Canvas pdfCanvas) {
        if (writer instanceof NativePdfWriter)
            return ((NativePdfWriter) writer).getCanvas();
        return pdfCanvas;
    }

    /**
     * Writes the loaded sheet as pages of pageWidth x pageHeight pixels (drawn at factor times the
     * size of the PDF page, so a factor above 1 shrinks the sheet onto the page; the page itself is
     * in points: A4 in pixels gives an A4 page). progressHandle,
     * rowOffset and totalRows: the progress of the whole export. With options, only the range of
     * sheetName's option is exported (nothing when it has none).
     */
    public void exportPages(Context context, int pageWidth, int pageHeight, int left, int top, float factor,
            PdfExporter.ProgressTracker progressHandle, long rowOffset, long totalRows, int positionCorrection,
            String sheetName, ExportOption[] options) {
        ExportOption option = ExportOption.find(options, sheetName);
        if (options != null && option == null)
            return;
        TableSheet sheet = getTableSheet();
        int firstRow = 0;
        int lastRow = sheet.getLastRow();
        int firstColumn = 0;
        int lastColumn = sheet.getLastColumn();
        if (option != null && option.range != null && !option.range.isWholeSheet()) {
            firstRow = option.range.firstRow;
            lastRow = option.range.lastRow;
            firstColumn = option.range.firstColumn;
            lastColumn = option.range.lastColumn;
        }
        if (lastRow < firstRow)
            lastRow = firstRow;
        if (lastColumn < firstColumn)
            lastColumn = firstColumn;
        // The headings stand at the view's top left, and the cells start 2 pixels past them: below
        // the column headings, right of the row headings, which drawTable makes as wide as the
        // number of the row at the bottom of the drawn area needs (the widest on the last page).
        // Without headers they lie left of and above the clip.
        int headingHeight = getHeadingRowHeightInPixels() + 2;
        int headingWidth = computeHeadingColumnWidth(getRowIndexAt(rowTop(lastRow + 1) + headingHeight)) + 2;
        int contentWidth = getWidth();
        int contentHeight = getHeight();
        int cellsWidth = contentWidth;
        int cellsHeight = contentHeight;
        if (headersDrawn) {
            cellsWidth -= headingWidth;
            cellsHeight -= headingHeight;
        } else {
            layout(getLeft(), getTop(), getLeft() + contentWidth + headingWidth, getTop() + contentHeight + headingHeight);
        }
        float resolution = context.getResources().getDisplayMetrics().density * 144F;
        // the view's pixels are 144 an inch at density 1; the page is in points
        float toPoints = 72F / resolution;
        Paint namePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        namePaint.setColor(Color.BLACK);
        namePaint.setTextSize(top / 3F);
        try {
            int column = firstColumn;
            while (column <= lastColumn) {
                int columnEnd = column;
                int width = getColumnWidthIncludingGap(column);
                while (columnEnd < lastColumn && width + getColumnWidthIncludingGap(columnEnd + 1) <= cellsWidth)
                    width += getColumnWidthIncludingGap(++columnEnd);
                int row = firstRow;
                while (row <= lastRow) {
                    int rowEnd = row;
                    int height = getRowHeightIncludingGap(row);
                    while (rowEnd < lastRow && height + getRowHeightIncludingGap(rowEnd + 1) <= cellsHeight)
                        height += getRowHeightIncludingGap(++rowEnd);
                    pdfWriter.beginPage(pageWidth / factor * toPoints, pageHeight / factor * toPoints, resolution);
                    Canvas canvas = pageCanvas(pdfWriter, pdfCanvas);
                    int save = canvas.save();
                    canvas.scale(toPoints / factor, toPoints / factor);
                    if (sheetNameDrawn && sheetName != null)
                        canvas.drawText(sheetName, left, positionCorrection * 2 / 3F, namePaint);
                    canvas.translate(left, top);
                    int pageHeadingWidth = computeHeadingColumnWidth(getRowIndexAt(rowTop(rowEnd + 1) + headingHeight)) + 2;
                    if (headersDrawn) {
                        canvas.clipRect(0, 0, pageHeadingWidth + width, headingHeight + height);
                    } else {
                        // the headings' edge, the line before the cells, is the page's left and top line
                        canvas.clipRect(0, 0, width + 1, height + 1);
                        canvas.translate(1 - pageHeadingWidth, 1 - headingHeight);
                    }
                    scrollTo(columnLeft(column), rowTop(row));
                    drawTable(canvas);
                    canvas.restoreToCount(save);
                    pdfWriter.endPage();
                    if (progressHandle != null && totalRows > 0) {
                        // the sheet's rows count once over all its column strips
                        long rowCount = lastRow - firstRow + 1;
                        long doneRows = ((long) (column - firstColumn) * rowCount + (long) (columnEnd - column + 1) * (rowEnd - firstRow + 1))
                                * (lastRow - firstRow) / ((long) (lastColumn - firstColumn + 1) * rowCount);
                        progressHandle.onProgress((int) (100L * (rowOffset + doneRows) / totalRows));
                    }
                    row = rowEnd + 1;
                }
                column = columnEnd + 1;
            }
        } finally {
            if (!headersDrawn)
                layout(getLeft(), getTop(), getLeft() + contentWidth, getTop() + contentHeight);
        }
    }

    private int columnLeft(int column) {
        int x = 0;
        for (int i = 0; i < column; i++)
            x += getColumnWidthIncludingGap(i);
        return x;
    }

    private int rowTop(int row) {
        int y = 0;
        for (int i = 0; i < row; i++)
            y += getRowHeightIncludingGap(i);
        return y;
    }
}
