package com.dalnevia.office.ui;

import android.view.MotionEvent;

/**
 * Follows a two-finger pinch over a view: scale is the fingers' distance against their distance
 * when the pinch began, focus the point between them. The listener hears the pinch begin, go on
 * and end.
 */
public class ScrollBarHost {

	/** Told of the pinch. */
	public interface ViewListener {
		void onScaleBegin(ScrollBarHost detector);

		void onScaleProgress(ScrollBarHost detector);

		void onScaleEnd(ScrollBarHost detector);

		/** Another detector now follows the view's pinches. */
		void onHostChanged(ScrollBarHost detector);
	}

	public ViewListener listener;
	public float scale = 1.0f;
	public float focusX;
	public float focusY;

	private float startSpan;
	private boolean pinching;

	/** Whether no pinch is under way. */
	public boolean isIdle() {
		return !pinching;
	}

	/** Follows the event; true while a pinch takes the events. */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (event.getPointerCount() < 2) {
			if (pinching && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
				end();
			}
			return pinching;
		}
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		float span = (float) Math.sqrt(dx * dx + dy * dy);
		focusX = (event.getX(0) + event.getX(1)) / 2.0f;
		focusY = (event.getY(0) + event.getY(1)) / 2.0f;
		switch (action) {
		case MotionEvent.ACTION_POINTER_DOWN:
			if (!pinching && span > 0) {
				startSpan = span;
				scale = 1.0f;
				pinching = true;
				if (listener != null) {
					listener.onScaleBegin(this);
				}
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pinching && startSpan > 0) {
				scale = span / startSpan;
				if (listener != null) {
					listener.onScaleProgress(this);
				}
			}
			return pinching;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pinching) {
				end();
				return true;
			}
			return false;
		default:
			return pinching;
		}
	}

	private void end() {
		pinching = false;
		if (listener != null) {
			listener.onScaleEnd(this);
		}
	}
}
