package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Draws its text itself, centred on the glyph bounds instead of using TextView's layout;
 * super.onDraw is not called.
 */
public class FontTextView extends TextView {
	
	private Rect textBounds = new Rect();
	private Rect drawingRect = new Rect();
	
	private float textX, textY;
	
	private String text;
	
	private TextPaint textPaint;

	
	public FontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FontTextView(Context context) {
		super(context);
	}
		
	@Override
	protected void onDraw(Canvas canvas) {
		
		getDrawingRect(drawingRect);
		
		textPaint = getPaint();
		
		text = getText().toString();
		
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		
		textX = drawingRect.left + (drawingRect.width() - textBounds.width()) / 2;
		// The baseline sits above the bottom of the centred glyph box by the descent. Height 100, glyph height 20
		// and glyph top -15 give top - (-15) + 40, which is 55.
		textY = (drawingRect.top - textBounds.top + (drawingRect.height() - textBounds.height()) / 2);
		
		canvas.drawText(text, textX, textY, textPaint);
	}

}
