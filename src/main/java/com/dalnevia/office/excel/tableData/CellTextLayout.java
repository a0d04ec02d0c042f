package com.dalnevia.office.excel.tableData;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dalnevia.office.excel.tableView.CellDrawable;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.UnitConverter;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * A cell whose text is laid out on several lines: wrapped text, or justified and distributed
 * alignment. The lines break at the column's width; the row's height can be fitted to them.
 */
public class CellTextLayout extends CellDrawable {

	/** The lines at 100 % (sizes in the sheet's pixels), made by {@link #layout}. */
	public Layout textLayout;

	public CellTextLayout(HSSFWorkbook workbook, HSSFCell cell, HSSFCellStyle style, UnitConverter converter) {
		super(workbook, cell, style, converter);
	}

	/**
	 * Lays the text out in the box's width, drawn at the zoom (1 for 100 %): textLayout holds the
	 * lines at 100 %; margin gets the padding around them, and, unless measureOnly, the box's
	 * height is set to the lines' height at the zoom.
	 */
	public void layout(Rect box, float zoom, Rect margin, boolean measureOnly) {
		int padding = Math.round(converter.scale(2.0f));
		if (margin != null) {
			margin.set(padding, 0, padding, 0);
		}
		int width = Math.max(1, Math.round(box.width() / zoom) - 2 * padding);
		TextPaint paint = createTextPaint(new Paint(), 100);
		String text = getText();
		textLayout = new StaticLayout(text, paint, width, alignment(), 1.0f, 0.0f, false);
		if (!measureOnly) {
			box.bottom = box.top + (int) (textLayout.getHeight() * zoom + 0.5f);
		}
	}

	private Layout.Alignment alignment() {
		short align = style != null ? style.k() : 0;
		if (align == 2 || align == 6) {
			return Layout.Alignment.ALIGN_CENTER;
		}
		if (align == 3 || (align == 0 && cell != null && cell.o() == HSSFCell.NUMERIC)) {
			return Layout.Alignment.ALIGN_OPPOSITE;
		}
		return Layout.Alignment.ALIGN_NORMAL;
	}

	/** Draws the lines in the rectangle, placed as the style's vertical alignment tells. */
	@Override
	public void drawText(Canvas canvas, Paint paint, Rect rect, TableView view, boolean withButton) {
		if (getText().length() == 0) {
			return;
		}
		float zoom = converter.scale;
		Rect margin = new Rect();
		layout(new Rect(rect), zoom, margin, true);
		float height = textLayout.getHeight() * zoom;
		short vertical = style != null ? style.m() : 2;
		float top;
		if (vertical == 0) {
			top = rect.top;
		} else if (vertical == 1) {
			top = rect.top + (rect.height() - height) / 2.0f;
		} else {
			top = rect.bottom - height;
		}
		canvas.save();
		canvas.clipRect(rect);
		canvas.translate(rect.left + margin.left * zoom, top);
		canvas.scale(zoom, zoom);
		textLayout.draw(canvas);
		canvas.restore();
	}
}
