/*
 * Extends the cell editor with a thin green border and with notifications about its growth and
 * caret position. setMinWidth and setMinHeight are recorded so onDraw can keep the unwrapped
 * border at cell size even after the view grows. A TextWatcher marks edits, and onSizeChanged
 * reports a taller height to HeightChangeListener only after an edit has added lines and row
 * resizing is enabled. Selection moves are forwarded to SelectionChangeListener while the view has
 * focus.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.dalnevia.office.common.ViewMetrics;

public class InlineCellText extends CellEditText {

	private Paint borderPaint = null;
	private Rect bounds = null;
	
	private int minHeight, minWidth;
	
	private HeightChangeListener heightListener = null;
	
	private boolean wordWrapped = false;
	/**
	 * Set before every edit by TextChangeWatcher, and cleared only after onSizeChanged has seen
	 * the view grow.
	 */
	public boolean textChanged = false;
	
	/**
	 * The line count from the previous size change, used to detect that the text gained lines.
	 */
	public int lineCount = 0;
	
	private boolean resizeRow = false;
	
	private SelectionChangeListener selectionListener = null;
	
	public InlineCellText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initBorder();
	}
	
	public InlineCellText(Context context) {
		super(context);
		
		initBorder();
	}
	
	private void initBorder() {
		
		try {
			
			addTextChangedListener(new TextChangeWatcher());
			
			float density = ViewMetrics.getDensity(this);
			
			borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			borderPaint.setColor(0xFF7DB580);
			// The stroke is one density-independent pixel wide.
			borderPaint.setStrokeWidth(density);
			
			bounds = new Rect();
		} catch (Throwable t) {
			
		}
	}
	
	public void setHeightChangeListener(HeightChangeListener listener) {
		
		heightListener = listener;
	}
	
	public void setSelectionChangeLIstener(SelectionChangeListener listener) {
		
		selectionListener = listener;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		try {
		
			if (canvas == null) {
				
				return;
			}
			
			if (borderPaint == null || bounds == null) {
				
				return;
			}
			
			getDrawingRect(bounds);
			
			int left = bounds.left;
			int right = bounds.right;
			
			if (left > right) {
				
				return;
			}
			
			int top = bounds.top;
			int bottom = bounds.bottom;
			
			if (top > bottom) {
				
				return;
			}
			
			int width = right - left;
			int height = bottom - top;
			
			boolean drawBottomLine = true;
			
			// Word-wrapped text makes the border follow the whole view; otherwise it is held to
			// the cell's minimum size.
			if (!wordWrapped) {
				
				if (minHeight > 0 && minHeight < height) {

					// text grew well past the cell: leave the bottom edge open
					if ((height << 2) > (5 * minHeight)) {

						drawBottomLine = false;
					}
					
					bottom = top + minHeight;
				}
				
				// A view narrower than the cell is still framed at the cell width.
				if (width < minWidth) {
					
					right = left + minWidth;
				}
			}
			
			canvas.drawLine(left, top, left, bottom, borderPaint);
			
			canvas.drawLine(right, bottom, right, top, borderPaint);
			
			canvas.drawLine(right, top, left, top, borderPaint);
			
			if (drawBottomLine) {

				canvas.drawLine(left, bottom, right, bottom, borderPaint);
			}
			
			
		} catch (Throwable t) {
			
		}
	}
	
	@Override
	public void setMinHeight(int minPixels) {
		
		super.setMinHeight(minPixels);
		
		// The value is kept here because onDraw needs it and it is not read back from the
		// TextView.
		minHeight = minPixels;
	}
	
	@Override
	public void setMinWidth(int minPixels) {
		
		super.setMinWidth(minPixels);
		
		minWidth = minPixels;
	}
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	
    	super.onSizeChanged(w, h, oldw, oldh);
    	
    	if (heightListener == null) {
    		
    		return;
    	}
    	
    	int newLineCount = getLineCount();
    	
    	// No new lines means no report; the count is still stored so later growth is measured from
    	// it.
    	if (newLineCount <= lineCount) {
    		
    		lineCount = newLineCount;
    		
        	return;
        }
    	
    	lineCount = newLineCount;
    	
    	// The editor's first layout (oldh 0, as it is shown over a cell) is no growth of its text.
    	if (h > oldh && oldh > 0) {
    		
    		// Height is reported only when all of these hold: the line count rose, the height rose
    		// from a non-zero value, an edit happened, and resizeRow is on.
    		if (textChanged) {
    			
    			if (resizeRow) {
    				
    				heightListener.onHeightChanged(h);
    			}
    			
    			textChanged = false;
    		}
    	}
    	
    	invalidate();
	}
    
    final class TextChangeWatcher implements TextWatcher {

		@Override
		public final void afterTextChanged(Editable s) {

		}

		@Override
		public final void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
			
			textChanged = true;
		}

		@Override
		public final void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
    	
    }
    
    public static interface HeightChangeListener {
    	
    	void onHeightChanged(int newHeight);
    }

	public void setResizeRow(boolean value) {

		resizeRow = value;
	}

	public boolean getResizeRowState() {

		return resizeRow;
	}
	
	public void setWordWrapped(boolean value) {
		
		wordWrapped = value;
	}
	
	public static interface SelectionChangeListener {

		void onSelectionMoved(int selStart, int selEnd);
	}
	
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		
		try {

			super.onSelectionChanged(selStart, selEnd);

			// ignoreSelectionChange is not declared here; while it is set, no callback is made.
			if (ignoreSelectionChange) {

				return;
			}

			if (selectionListener == null) {

				return;
			}

			if (hasFocus()) {

				selectionListener.onSelectionMoved(selStart, selEnd);
			}
		} catch (Throwable t) {

			super.onSelectionChanged(selStart, selEnd);
		}
	}
}
