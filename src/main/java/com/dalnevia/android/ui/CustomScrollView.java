/*
 * ScrollView that can paint a gradient shadow band along the top of its visible area once the
 * content is scrolled away from the top. onScrollChanged moves shadowRect to the new scroll offset
 * and rebuilds the gradient to start there. draw paints the band only when showShadow is set and
 * upward scrolling is possible. Over-scroll effects are turned off.
 */
package com.dalnevia.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.dalnevia.office.officeCommon.R;

public class CustomScrollView extends ScrollView {

	/**
	 * Off by default, so no shadow is drawn until a caller sets this.
	 */
	public boolean showShadow = false;
	Paint shadowPaint = new Paint();
	LinearGradient shadowGradient;
	private RectF shadowRect = new RectF();
	private int shadowHeight;
	private int startColor, endColor;

	//region Constructors
	public CustomScrollView(Context context) {
		super(context);
		initialize(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr,
	                        int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize(context);
	}
	//endregion

	private void initialize(Context context) {
		Resources resources = context.getResources();
		// Both colours are black, fading from alpha 0x37 to 0x03.
		startColor = 0x37000000;
		endColor = 0x03000000;
		shadowHeight = resources.getDimensionPixelSize(R.dimen.custom_scrollview_shadow_height);
		setOverScrollMode(OVER_SCROLL_NEVER);
		// The first shader is built from an empty rect, so its gradient starts at y 0 until the
		// first scroll.
		updateShader();
	}

	private void updateShader() {
		try {
			RectF rectF = new RectF();
			rectF.set(shadowRect);
			// Vertical gradient in canvas coordinates spanning exactly the band that draw fills,
			// so a single period covers it.
			shadowGradient = new LinearGradient(rectF.centerX(), rectF.top, rectF.centerX(),
					rectF.top + shadowHeight, startColor, endColor, Shader.TileMode.REPEAT);
			shadowPaint.setColor(startColor);
			shadowPaint.setStyle(Paint.Style.FILL);
			shadowPaint.setShader(shadowGradient);
			shadowPaint.setAntiAlias(true);
		} catch (Exception e) {

		}
	}


	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// canScrollVertically(-1) is false at the top, so no shadow shows there.
		if (canScrollVertically(-1) && showShadow) {
			try {
				// The canvas is already offset by the scroll position, so a top equal to the
				// scroll offset lands on the visible top edge.
				canvas.drawRect(0, shadowRect.top, getWidth(), shadowRect.top + shadowHeight, shadowPaint);
			} catch (Exception e) {

			}
		}

	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		try {
			if (shadowRect == null) {
				shadowRect = new RectF();
			}
			// t is the new vertical scroll offset. After scrolling 300 px, the band and gradient
			// start at y 300.
			shadowRect.set(l, t, getWidth() + l, getMeasuredHeight() + t);
			updateShader();

		} catch (Exception e) {
		}
	}

	/**
	 * The shader is rebuilt, but nothing invalidates here, so the colour shows on the next draw.
	 */
	public void setStartColor(int color) {
		startColor = color;
		updateShader();
	}

	public void setEndColor(int color) {
		endColor = color;
		updateShader();
	}

}
