package com.dalnevia.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.dalnevia.office.excel.tableData.ExcelFontsManager;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.StyleReader;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * How a cell looks: its fill, and its value as its number format shows it, in its font and
 * colour, aligned as its style tells (numbers right, text left, truth values and errors centred
 * when the alignment is general).
 */
public class CellDrawable {

	protected final HSSFWorkbook workbook;
	protected final HSSFCell cell;
	protected final HSSFCellStyle style;
	protected final UnitConverter converter;
	protected ExcelFontsManager fontsManager;

	public CellDrawable(HSSFWorkbook workbook, HSSFCell cell, HSSFCellStyle style, UnitConverter converter) {
		this.workbook = workbook;
		this.cell = cell;
		this.style = style;
		this.converter = converter;
	}

	public void setFontsManager(ExcelFontsManager fontsManager) {
		this.fontsManager = fontsManager;
	}

	/** Fills the cell's rectangle with its fill colour; 1 when something was drawn, else 0. */
	public int drawBackground(Canvas canvas, Rect rect) {
		if (style == null || StyleReader.v(style) == 0) {
			return 0;
		}
		Paint fill = new Paint();
		fill.setStyle(Paint.Style.FILL);
		fill.setColor(0xFF000000 | StyleReader.x(style));
		canvas.drawRect(rect, fill);
		return 1;
	}

	/** The text the cell shows. */
	public String getText() {
		if (cell == null) {
			return "";
		}
		return new HSSFDataFormatter().a(cell);
	}

	/** Draws the value in the rectangle (less a filter button's place when withButton). */
	public void drawText(Canvas canvas, Paint paint, Rect rect, TableView view, boolean withButton) {
		String text = getText();
		if (text.length() == 0) {
			return;
		}
		org.apache.poi.hssf.b.CellRangeAddressBase merged = view != null ? cell.b() : null;
		if (merged != null) {
			// a merged cell's text is aligned across the merged columns
			rect = new Rect(rect);
			for (int col = cell.q() + 1; col <= merged.d; col++)
				rect.right += view.getColumnWidthIncludingGap(col);
		}
		Paint textPaint = createTextPaint(paint, Math.round(converter.scale * 100.0f));
		short align = style != null ? style.k() : 0;
		if (align == 0) {
			int type = cell.o();
			align = (short) (type == HSSFCell.NUMERIC ? 3 : type == HSSFCell.BOOLEAN || type == HSSFCell.ERROR ? 2 : 1);
		}
		float padding = converter.scale(2.0f);
		float width = textPaint.measureText(text);
		float x;
		if (align == 3) {
			x = rect.right - padding - width;
		} else if (align == 2 || align == 6) {
			x = rect.left + (rect.width() - width) / 2.0f;
		} else {
			x = rect.left + padding;
		}
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		short vertical = style != null ? style.m() : 2;
		float y;
		if (vertical == 0) {
			y = rect.top - metrics.ascent;
		} else if (vertical == 1) {
			y = rect.top + (rect.height() - metrics.descent - metrics.ascent) / 2.0f;
		} else {
			y = rect.bottom - metrics.descent - padding / 2.0f;
		}
		canvas.drawText(text, x, y, textPaint);
	}

	/** A paint of the cell's font, size and colour at the zoom in percent. */
	protected TextPaint createTextPaint(Paint paint, int percent) {
		TextPaint textPaint = new TextPaint(paint);
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		HSSFFont font = style != null ? style.a(workbook) : null;
		int color = 0xFF000000;
		if (font != null) {
			textPaint.setTextSize(converter.pointsToPixels(font.a(), percent));
			int typefaceStyle = (font.d() ? Typeface.BOLD : 0) | (font.a.italic() ? Typeface.ITALIC : 0);
			Typeface face = fontsManager != null ? fontsManager.getTypeface(font.a.field_11_font_name, typefaceStyle)
					: Typeface.create(font.a.field_11_font_name, typefaceStyle);
			textPaint.setTypeface(face);
			textPaint.setUnderlineText(font.a.field_6_underline != 0);
			textPaint.setStrikeThruText(font.a.strikeout());
			color = font.e();
		} else {
			textPaint.setTextSize(converter.pointsToPixels(11.0f, percent));
		}
		textPaint.setColor(color);
		return textPaint;
	}

	/** Draws the fill and the value. */
	public void draw(Canvas canvas, Paint paint, Rect rect, TableView view, boolean withButton) {
		drawBackground(canvas, rect);
		drawText(canvas, paint, rect, view, withButton);
	}
}
