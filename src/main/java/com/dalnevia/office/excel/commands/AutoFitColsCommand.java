/*
 * Measures every non-empty cell of the columns _left.._right in that cell's own font and turns the
 * widest text of each column into a sheet width. The old and new widths are both kept, so redo and
 * undo only pass one array or the other to setWidths. prepare must run before apply, since it also
 * binds the viewer, workbook and sheet index that sheet() and refreshViewer rely on. Only the new
 * widths are written out; readState takes the old ones from the sheet as it stands at replay time,
 * then applies the new ones.
 */
package com.dalnevia.office.excel.commands;

import android.text.TextPaint;

import com.dalnevia.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;

/**
 * Fits the widths of the columns _left.._right to their widest shown value (prepare measures
 * with the paint in each cell's font, apply sets them); undo puts the old widths back.
 */
public class AutoFitColsCommand extends SheetCommand {
	public int _left;
	public int _right;
	private int[] _oldWidths;
	private int[] _newWidths;

	/** Measures the columns' values: a width is in 1/256 of the default font's digit width. */
	public final void prepare(ExcelViewer excelViewer, HSSFSheet sheet, TextPaint paint) {
		_excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
		_workbook = sheet.m();
		_sheetIndex = _workbook.a(sheet);
		// A reversed range (_right below _left) gives zero columns, so nothing is measured or
		// changed.
		int count = Math.max(0, _right - _left + 1);
		_oldWidths = new int[count];
		_newWidths = new int[count];
		float[] widest = new float[count];
		HSSFFont defaultFont = _workbook.n();
		paint.setTypeface(defaultFont.c());
		paint.setTextSize(defaultFont.a());
		// The width of "0" in the default font is the unit the column widths count in. If it
		// measures zero or less, half the size passed to setTextSize is used instead, so the
		// division below never divides by zero.
		float digit = paint.measureText("0");
		if (digit <= 0)
			digit = defaultFont.a() / 2;
		for (Iterator<HSSFRow> rows = sheet.i(); rows.hasNext();) {
			HSSFRow row = rows.next();
			if (row.j())
				continue;
			Iterator<HSSFCell> cells = row.f();
			while (cells.hasNext()) {
				HSSFCell cell = cells.next();
				// slot is the column's position in the arrays; cells outside _left.._right are
				// skipped.
				int slot = cell.q() - _left;
				if (slot < 0 || slot >= count)
					continue;
				String text = shown(cell);
				if (text.isEmpty())
					continue;
				// The paint is reset to each cell's font before measuring, so every text is
				// measured in the font it is shown in.
				HSSFFont font = cell.m().a(_workbook);
				paint.setTypeface(font.c());
				paint.setTextSize(font.a());
				widest[slot] = Math.max(widest[slot], paint.measureText(text));
			}
		}
		// Example: a 70 px text with a 7 px digit gives (70 / 7 + 1) * 256 = 2816; every width is
		// capped at 255 * 256 = 65280.
		for (int i = 0; i < count; i++) {
			_oldWidths[i] = sheet.j(_left + i);
			// a margin of half a digit on each side; an empty column keeps its width
			_newWidths[i] = widest[i] > 0 ? Math.min(255 * 256, (int) ((widest[i] / digit + 1) * 256)) : _oldWidths[i];
		}
	}

	private static String shown(HSSFCell cell) {
		// Numbers are formatted through their cell's data format, with "General" when the lookup
		// yields null; other cells use r(), and a null from it becomes an empty text, which
		// prepare skips.
		if (cell.o() == HSSFCell.NUMERIC) {
			String format = HSSFDataFormat.a(cell.m().c(), cell.a);
			return HSSFDataFormatter.format(cell.h(), format == null ? "General" : format, cell.i());
		}
		String text = cell.r();
		return text == null ? "" : text;
	}

	public final void apply() {
		redo();
	}

	@Override
	public final void redo() {
		setWidths(_newWidths);
	}

	@Override
	public final void undo() {
		setWidths(_oldWidths);
	}

	private void setWidths(int[] widths) {
		try {
			HSSFSheet sheet = sheet();
			// With no sheet, or before prepare or readState has filled the arrays, no width is
			// set.
			if (sheet == null || widths == null)
				return;
			for (int i = 0; i < widths.length; i++)
				sheet.setColumnWidth(_left + i, widths[i]);
			refreshViewer();
		} catch (Throwable t) {
			report(t);
		}
	}

	@Override
	public final int getCommandId() {
		return 79;
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_sheetIndex);
		stream.writeInt(_left);
		// Only the new widths are stored, because readState reads the old ones back from the
		// sheet.
		int count = _newWidths == null ? 0 : _newWidths.length;
		stream.writeInt(count);
		for (int i = 0; i < count; i++)
			stream.writeInt(_newWidths[i]);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		super.readState(excelViewer, workbook, stream);
		_left = stream.readInt();
		int count = stream.readInt();
		_newWidths = new int[count];
		_oldWidths = new int[count];
		HSSFSheet sheet = sheet();
		for (int i = 0; i < count; i++) {
			_newWidths[i] = stream.readInt();
			// The old widths are read before redo runs, so an undo after a replay restores the
			// widths from that moment; with no sheet they become zero.
			_oldWidths[i] = sheet == null ? 0 : sheet.j(_left + i);
		}
		// _right is derived from the count, so a count of zero gives _right = _left - 1.
		_right = _left + count - 1;
		redo();
	}
}
