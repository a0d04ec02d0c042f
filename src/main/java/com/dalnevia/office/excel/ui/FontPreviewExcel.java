/*
 * Draws a sample string styled from a FontEdit description inside a filled rectangle, centred in
 * the view. Each setter that changes the font or text colour rebuilds a SpannableStringBuilder
 * with buildSpannable and then a StaticLayout with buildLayout, while onDraw only lays out lazily
 * and paints. The spannable, layout and textBounds fields are shared between these steps, so the
 * spannable must exist before the layout can be built. An optional ExcelFontsManager, held weakly,
 * supplies the Typeface for the span; without it the span gets a null typeface.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.office.excel.tableData.ExcelFontsManager;

import org.apache.poi.hssf.usermodel.FontEdit;

import java.lang.ref.WeakReference;

public class FontPreviewExcel extends View {
	
	/**
	 * Stays null while no font description is set or when building fails; buildLayout tries once
	 * more to build it before giving up.
	 */
	SpannableStringBuilder spannable = null;
	Layout layout = null;
	TextPaint textPaint = null;
	Paint paint = new Paint();
	
	private String					text = "Preview";
	private Rect					textBounds = new Rect();
	private FontEdit		fontDescription = null;
	private int						textColor = Color.BLACK, backColor = Color.WHITE;
	private double					scaleFactor = 1.0;

	/**
	 * Once the manager has been collected, get() returns null and buildSpannable passes a null
	 * typeface to the span.
	 */
	private WeakReference<ExcelFontsManager> fontManagerRef = null;
	
	public FontPreviewExcel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The screen's scaledDensity is read once here and only buildSpannable uses it, to scale
		// the span's text size.
		setScaleFactor(context);
	}

	public void setFontManager(ExcelFontsManager fm) {

		fontManagerRef = null;
		if (fm == null) {
			return;
		}

		fontManagerRef = new WeakReference<ExcelFontsManager>(fm);
	}

	public void setText(String text) {
		
		this.text = text;
		
		updateSpannable();
	}
	
	private void updateSpannable() {
		
		spannable = buildSpannable();
	}
	
	public void setFontDescription(FontEdit fontDescription) {
		
		this.fontDescription = fontDescription;
		
		refreshLayout();
	}

	/**
	 * The spannable has to be rebuilt first because buildLayout measures it, and the drawing rect
	 * is read again because the view size may have changed since the last layout.
	 */
	private void refreshLayout() {

		updateSpannable();
		getDrawingRect(textBounds);
		buildLayout(textBounds);

		postInvalidate();
	}
	
	/**
	 * The background is only used by the fill in onDraw, so a redraw is enough and the layout is
	 * not rebuilt.
	 */
	public void setBackColor(int color) {
		
		backColor = color;
		
		postInvalidate();
	}
	
	/**
	 * The colour is baked into a ForegroundColorSpan, so the spannable and its layout must both be
	 * rebuilt.
	 */
	public void setColor(int color) {
		
		textColor = color;
		
		refreshLayout();
	}
	
    @Override
    protected void onDraw(Canvas canvas) {

    	try {
	        super.onDraw(canvas);

	        getDrawingRect(textBounds);

	        // This covers a first draw that happens before any setter or size change has built a
	        // layout.
	        if (layout == null) {
	        	
	        	buildLayout(textBounds);
	        }

	        // The layout can be wider than the view, because buildLayout widens it to the text's
	        // desired width. Clipping keeps the drawing inside the view; for example, bounds 200
	        // wide and a layout 260 wide give a left offset of -30.
	        int saveCount = canvas.save();
	        canvas.clipRect(textBounds);

	        paint.setColor(backColor);
	        paint.setStyle(Paint.Style.FILL_AND_STROKE);
	        canvas.drawRect(textBounds, paint);

	        int left = textBounds.left;
	        int top = textBounds.top;
	        // The layout is still null when there is no font description or the build failed, so
	        // only the background is painted.
	        if (layout == null) {
	        	canvas.restoreToCount(saveCount);
	        	return;
	        }
	        int w = layout.getWidth();
	        int h = layout.getHeight();

	        left += (textBounds.width() - w) / 2;
	        top += (textBounds.height() - h) / 2;

	        canvas.translate(left, top);
	        layout.draw(canvas);

	        canvas.restoreToCount(saveCount);

    	} catch (Throwable t) {

    	}
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	
    	super.onSizeChanged(w, h, oldw, oldh);
    	
		refreshLayout();
    }

	private SpannableStringBuilder buildSpannable() {

		if (fontDescription == null) {
			return null;
		}
		
		try {
		
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			int length = ssb.length();
			int style = Typeface.NORMAL;
	
			// Italic is added only when e and d are both set, and bold only when k is set and j
			// equals 700; the two flags are ORed together, so both can apply.
			if (fontDescription.e && fontDescription.d) {
				style |= Typeface.ITALIC;
			}
	
			if (fontDescription.k && fontDescription.j == 700) {
				style |= Typeface.BOLD;
			}
	
			String fam = null;
			if (fontDescription.q && fontDescription.p != null) {
				fam = fontDescription.p;
			} else {
				fam = "Arial";
			}
	
			int color = textColor;
			// The user's colour applies only while i is set; otherwise the text is black whatever
			// setColor received.
			if (!fontDescription.i) {
				color = Color.BLACK;
			}
	
			// For example, b = 240 with c set gives 12, while c unset or b ≤ 0 gives 11. The
			// integer division truncates, so b = 250 also gives 12.
			short size = (short) (fontDescription.c && fontDescription.b > 0 ? (fontDescription.b / 20) : 11);
			
			// With scaledDensity 2.0, a size of 12 becomes 12 × 4 = 48. The short cast drops any
			// fraction.
			short adjSize = (short) (size * (scaleFactor * 2.0));
			
			ExcelFontsManager fontManager = null;
			if (fontManagerRef != null) {
				fontManager = fontManagerRef.get();
			}
			
			Typeface typeface = null;
			if (fontManager != null) {
				typeface = fontManager.getTypeface(fam, style);
			}
	
			ExcelFontsManager.TypefaceTextAppearanceSpan span = new ExcelFontsManager.TypefaceTextAppearanceSpan(fam, typeface, style, 
					(float) adjSize, (float) adjSize, null, null);
	
			// Every span covers the whole text, from 0 to length, with flags 0.
			ssb.setSpan(span, 0, length, 0);
	
			ForegroundColorSpan fcs = new ForegroundColorSpan(color);
	
			ssb.setSpan(fcs, 0, length, 0);
	
			if (fontDescription.o && fontDescription.n != 0) {
	
				UnderlineSpan us = new UnderlineSpan();
				ssb.setSpan(us, 0, length, 0);
			}
	
			
			if (fontDescription.g && fontDescription.f) {
	
				StrikethroughSpan ss = new StrikethroughSpan();
				ssb.setSpan(ss, 0, length, 0);
			}
	
			if (fontDescription.m) {
	
				// Only l values 2 and 1 add a span; any other value leaves the baseline unchanged.
				if (fontDescription.l == 2) {
	
					SubscriptSpan ss = new SubscriptSpan();
					ssb.setSpan(ss, 0, length, 0);
	
				} else if (fontDescription.l == 1) {
	
					SuperscriptSpan ss = new SuperscriptSpan();
					ssb.setSpan(ss, 0, length, 0);
				}
			}
	
			return ssb;
		} catch (Throwable t) {
			
			return null;
		}
	}

	/**
	 * Creates textPaint once; both buildLayout and onMeasure call this before using textPaint.
	 */
	private void initPaint() {
		
		if (textPaint != null) {
			return;
		}
		
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);
	}

	private void buildLayout(Rect bounds) {

		try {
		initPaint();
			// The layout is cleared before rebuilding, so any failure below leaves it null and
			// onDraw then paints only the background.
			layout = null;
	
			if (spannable == null) {
	
				updateSpannable();
	
				if (spannable == null) {
					return;
				}
			}
	
			float width = Layout.getDesiredWidth(spannable, textPaint);
	
			// The extra width is measured from the last character.
			if (fontDescription.e && fontDescription.d) {
	
				// italic text: reserve half a character's width extra
				float lastCharWidth = 0;
				try {
					
					lastCharWidth = spannable.length() > 0 ? 
							Layout.getDesiredWidth(spannable, spannable.length() - 1, spannable.length(), textPaint) : 
							0;
						
					width = width + (lastCharWidth/2.0f);
				} catch (Throwable t) {
					
				}
			}
	
			// Adding 1 covers the fraction lost by the int cast, for example 120.4 becoming 121.
			// Widening viewWidth to at least this value keeps the single line from wrapping, and
			// onDraw centres the result.
			int desiredWidth = 1 + (int) width;
			int viewWidth = bounds.width();
	
			if (viewWidth < desiredWidth) {
				viewWidth = desiredWidth;
			}
	
			if (viewWidth < 0) {
				viewWidth = 0;
			}
			
			// The layout uses centre alignment, a line spacing multiplier of 1 with 0 extra, and
			// no font padding.
			layout = new StaticLayout(spannable, textPaint, viewWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		} catch (Throwable t) {
			
			layout = null;
		}
	}
    
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		initPaint();
		
		// Defaults to 22 before a font is set. With a font it is twice the point size, so 240 gives 24.
		short fontSize = 22;
		
		if (fontDescription != null) {
			
			fontSize = (short) ((fontDescription.b / 20) << 1);
		}
		
		// This size ignores scaleFactor and the spans, so the measured size can differ from the
		// drawn text. For example, b = 240 measures at 24 here but draws at 48 in the spans when
		// scaledDensity is 2.
		textPaint.setTextSize(fontSize);
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		
		int height = textBounds.height();
		int width = textBounds.width();
		
		int newWidth = width + getPaddingLeft() + getPaddingRight();
		int newHeight = height + getPaddingTop() + getPaddingBottom();
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // UNSPECIFIED keeps the natural text-plus-padding size; AT_MOST caps it and EXACTLY
        // replaces it.
        if (widthMode == MeasureSpec.AT_MOST) {
        	newWidth = Math.min(newWidth, widthSize);
        	
		} else if (widthMode == MeasureSpec.EXACTLY) {
			newWidth = widthSize;
		}
        
        if (heightMode == MeasureSpec.AT_MOST) {
        	newHeight = Math.min(newHeight, heightSize);
        	
        } else if (heightMode == MeasureSpec.EXACTLY) {
        	newHeight = heightSize;
        }
        
        setMeasuredDimension(newWidth, newHeight);
	}

	private void setScaleFactor(Context context) {
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		// Without a window manager, scaleFactor stays at 1.0.
		if (wm == null) {
			
			UiUtils.reportUnexpected();
			
			return;
		}
		
		DisplayMetrics metrics = new DisplayMetrics();
		
		wm.getDefaultDisplay().getMetrics(metrics);
		
		scaleFactor = metrics.scaledDensity;
	}
}
