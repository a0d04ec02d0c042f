package com.dalnevia.office.excel.tableData;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TextAppearanceSpan;

import java.util.HashMap;

/**
 * The typefaces the sheet's fonts draw with, made once a name and style.
 */
public class ExcelFontsManager {

	private final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

	/** The typeface of the font name and style (Typeface.BOLD, ITALIC, ...). */
	public Typeface getTypeface(String name, int style) {
		String key = name + '/' + style;
		Typeface face = typefaces.get(key);
		if (face == null) {
			face = Typeface.create(name, style);
			typefaces.put(key, face);
		}
		return face;
	}

	/** A text appearance that draws with a given typeface. */
	public static class TypefaceTextAppearanceSpan extends TextAppearanceSpan {

		private final Typeface typeface;
		private final float scaleX;

		public TypefaceTextAppearanceSpan(String family, Typeface typeface, int style, float size, float scaleX,
				ColorStateList color, ColorStateList linkColor) {
			super(family, style, (int) size, color, linkColor);
			this.typeface = typeface;
			this.scaleX = size > 0 ? scaleX / size : 1.0f;
		}

		@Override
		public void updateMeasureState(TextPaint paint) {
			super.updateMeasureState(paint);
			if (typeface != null) {
				paint.setTypeface(typeface);
			}
			paint.setTextScaleX(scaleX);
		}

		@Override
		public void updateDrawState(TextPaint paint) {
			super.updateDrawState(paint);
			updateMeasureState(paint);
		}
	}
}
