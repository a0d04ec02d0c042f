/*
 * Draws a ring chart. Colored segments run in order from the top, then an arc for the space they
 * leave, then an overlay for the selected size and a thin ring for the current folder. Callers
 * fill segments with addSegment, set the public size and color fields, then call postInvalidate.
 * Every angle is a share of freeSize plus all segment sizes.
 */
package com.dalnevia.libfilemng.fragment.analyze;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.dalnevia.libfilemng.ContextUtils;
import com.dalnevia.libfilemng.R;

import java.util.ArrayList;

public class Chart extends View {
	private static final class Segment {
		public final int colorId;
		public final String label = null;
		public final long size;

		public Segment(long size, int colorId) {
			super();
			this.colorId = colorId;
			this.size = size;
		}
	}

	/**
	 * Package-level so the fragment can clear it; drawn in insertion order.
	 */
	ArrayList<Segment> segments = new ArrayList<Segment>();
	private float centerX;
	private float centerY;
	public int usedColor;
	public long usedSize = 0;
	public long freeSize = 0;
	public long currentDirSize;
	public int currentDirColor;
	private Canvas drawCanvas;
	private Paint paint = new Paint();
	private Path arcPath = new Path();
	private Rect bounds = new Rect();
	private float smallPadding;
	private float mediumPadding;
	private float arcInset;
	private float labelOffset;

	public Chart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
	public Chart(Context context) { this(context, null); }
	public Chart(Context context, AttributeSet attrs) { this(context, attrs, 0); }

	public final void addSegment(long size, int resId) {
		// Zero sizes are dropped, so they draw nothing, not even drawArc's 2-degree minimum.
		if(size == 0)
			return;

		segments.add(new Segment(size, resId));
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Converted from dp to pixels once on attach: a 2 dp folder ring, a 5 dp main ring and a
		// 10 dp deeper selection marker.
		smallPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, dm);
		mediumPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, dm);
		arcInset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, dm);
		labelOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, dm);
	}

	/**
	 * Builds one ring slice: outer arc forward, inner arc back, closed and filled with the current
	 * paint. With drawEdge, the start is clamped to 0..359 and the sweep raised to at least 2
	 * degrees. The sweep actually used is returned.
	 */
	private float drawArc(float radius, float ring, float startAngle, float sweepAngle, boolean drawEdge) {
		if (drawEdge) {
			if(startAngle > 359.0f) startAngle = 359.0f;
			if(startAngle < 0) startAngle = 0;
			if(sweepAngle < 2) sweepAngle = 2;
		}
		arcPath.reset();
		arcPath.arcTo(
			new RectF(
				centerX - radius, centerY - radius,
				centerX + radius, centerY + radius),
			startAngle, sweepAngle
		);
		arcPath.arcTo(
			new RectF(
				centerX - ring, centerY - ring,
				centerX + ring, centerY + ring),
			startAngle + sweepAngle, -sweepAngle
		);
		arcPath.close();
		drawCanvas.drawPath(arcPath, paint);
		return sweepAngle;
	}

	@Override
	public void onDraw(Canvas canvas) {
		try {
			this.drawCanvas = canvas;

			// Example: free 50 plus segments of 30 and 20 give 100, so the 30 segment sweeps 108
			// degrees.
			float totalSize = freeSize;
			float sweepAngle;
			float currentAngle = 0f;
			float angularOffset = 270f; // 270 = top
			
			for(Segment segment : segments)
				totalSize += segment.size;

			drawCanvas.drawColor(Color.TRANSPARENT);

			paint.reset();
			paint.setAntiAlias(true);
			paint.setAlpha(255);

			centerX = getWidth() / 2;
			centerY = getHeight() / 2;

			// The ring fits the smaller half-dimension, so it stays inside a non-square view.
			float outerRadius = (centerX < centerY) ? centerX : centerY;
			float innerRadius = outerRadius - arcInset;
			
			// Go thru segments
			for (int ii = 0; ii < segments.size(); ii++) {
				Segment segment = segments.get(ii);

				sweepAngle = 360.0f * ((float) segment.size / totalSize);

				paint.setColor(getResources().getColor(segment.colorId));
				// Advancing by the returned sweep keeps slices adjacent even when one was widened
				// to 2 degrees; the offset wraps at 360.
				sweepAngle = drawArc(outerRadius, innerRadius, angularOffset, sweepAngle, true);
				currentAngle += sweepAngle;

				angularOffset = (angularOffset + sweepAngle) % 360f;
			}

			// Draw free space
			if (ContextUtils.isDarkTheme(getContext()))
				paint.setColor(getResources().getColor(R.color.fb_dir_chooser_header_background_gray));
			else
				paint.setColor(getResources().getColor(R.color.fc_app_promo_title_light));
			
			// Fills whatever angle the segments left, from where they ended, without the 2-degree
			// minimum.
			drawArc(outerRadius, innerRadius, angularOffset, 360 - currentAngle - 0.0001f, false);

			// Highlighted slices
			if (usedSize > 0) {
				float x;
				paint.setColor(usedColor);
				// The selection overlay restarts at angle 0, which Canvas puts at three o'clock,
				// and a short deeper slice marks its end.
				x = drawArc(outerRadius, innerRadius, currentAngle=0, 360*((float)usedSize / totalSize), true);
				currentAngle += x;
				drawArc(outerRadius, innerRadius-labelOffset, currentAngle-2f, -2f, true);
			}

			// The ring around the current dir
			if (currentDirSize > 0) {
				// The folder ring is a 2 dp band at the outer edge, drawn from angle 0 with half a
				// degree added.
				outerRadius = (centerX < centerY) ? centerX : centerY;
				innerRadius = outerRadius - smallPadding;
				paint.setColor(currentDirColor);
				drawArc(outerRadius, innerRadius, 0f, (360 * ((float)currentDirSize / totalSize)) + 0.5f, true);
			}
		} finally {
			// Cleared in finally, so drawArc draws only during onDraw.
			drawCanvas = null;
		}
	}
}
