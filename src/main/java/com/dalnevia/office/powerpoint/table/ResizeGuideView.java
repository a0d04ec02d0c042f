/*
 * Full-size overlay that draws a dashed gray guide line across a rectangle and moves it with touch
 * along one axis, clamped to a range. The owner sets bounds, dragStart, dragPos, vertical, minPos
 * and maxPos, then forwards move events. getXYMovement reports how far the line moved from
 * dragStart in screen pixels.
 */
package com.dalnevia.office.powerpoint.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public final class ResizeGuideView extends View {
	RectF bounds;
	int dragStart;
	int dragPos;
	/**
	 * When true the drag follows Y and the line runs horizontally, as for a row edge; when false
	 * it follows X.
	 */
	boolean vertical;
	int minPos;
	int maxPos;

	private Paint paint;

	public ResizeGuideView(Context context) {
		super(context);

		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
		float dashLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		paint.setColor(Color.GRAY);
		paint.setPathEffect(new DashPathEffect(new float[]{ dashLength, dashLength }, 0));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (vertical) {
			// Here dragPos is a Y value, so the line spans the bounds horizontally.
			canvas.drawLine(bounds.left, dragPos, bounds.right, dragPos, paint);
		} else {
			canvas.drawLine(dragPos, bounds.top, dragPos, bounds.bottom, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			dragPos = vertical ? (int) event.getY() : (int) event.getX();
			// Max is applied before min, so if minPos exceeds maxPos the result is minPos.
			dragPos = Math.min(dragPos, maxPos);
			dragPos = Math.max(dragPos, minPos);
			invalidate();
		}
		// Moves update the line but return false; only ACTION_UP returns true.
		return event.getAction() == MotionEvent.ACTION_UP;
	}

	public int getXYMovement() {
		// E.g. dragStart 200 and dragPos 230 give 30, in screen pixels, not slide units.
		return dragPos - dragStart;
	}
}
