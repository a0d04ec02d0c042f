/*
 * Spinner that tells a separate listener about every setSelection call, even when the position is
 * unchanged, and can also set a position silently. It swallows all touches while not clickable,
 * sends performClick to a custom click listener instead of the default handling, and when the
 * width spec is AT_MOST it sizes its width to the selected item.
 */
package com.dalnevia.android.ui.tworowsmenu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class SpinnerItemPicker extends Spinner {
	/**
	 * Cleared only while setSelectionWONotify runs.
	 */
	private boolean selectionNotifyEnabled = true;
	AdapterView.OnItemSelectedListener onItemSelectedListener;
	View.OnClickListener onClickListener;
	/**
	 * Orientation recorded at construction, compared in onConfigurationChanged to detect rotation.
	 */
	private int orientation;
	/**
	 * Reused on every measure to receive the background's padding.
	 */
	private Rect padding = new Rect();
	/**
	 * Given to adapter views that have no layout params, so they can be measured.
	 */
	private ViewGroup.LayoutParams defaultLayoutParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	public SpinnerItemPicker(Context context) {
		super(context);
		readOrientation();
	}

	public SpinnerItemPicker(Context context, int mode) {
		super(context, mode);
		readOrientation();
	}

	public SpinnerItemPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		readOrientation();
	}

	public SpinnerItemPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readOrientation();
	}

	public SpinnerItemPicker(Context context, AttributeSet attrs, int defStyle, int mode) {
		super(context, attrs, defStyle, mode);
		readOrientation();
	}

	private void readOrientation() {
		orientation = getResources().getConfiguration().orientation;
	}

	/**
	 * Always animates. The listener receives the selected view, which is null before layout.
	 */
	@Override
	public void setSelection(int position) {
		// Always uses the animated two-argument form.
		super.setSelection(position, true);
		if (onItemSelectedListener != null) {
			if (selectionNotifyEnabled) {
				onItemSelectedListener.onItemSelected(this, getSelectedView(),
						position, getItemIdAtPosition(position));
			}
		}
	}

	public void setOnItemSelectedEvenIfUnchangedListener(
			AdapterView.OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
	}

	/**
	 * Besides selecting without calling the listener, it copies the text of a freshly built
	 * adapter view into the displayed child, so the shown label updates before the next layout.
	 */
	public void setSelectionWONotify(int position) {
		selectionNotifyEnabled = false;
		setSelection(position, true);
		if (getChildCount() > 0) {
			View childView = getChildAt(0);
			View item = getAdapter().getView(position, null, null);
			if (childView instanceof TextView && item instanceof TextView) {
				((TextView) childView).setText(((TextView) item).getText());
			}
		}
		selectionNotifyEnabled = true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While not clickable, every touch is intercepted here and consumed in dispatchTouchEvent,
		// so neither the spinner nor its children react.
		if (!isClickable()) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!isClickable()) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean performClick() {
		// With a listener set, the base Spinner click handling is bypassed entirely.
		if (onClickListener == null) {
			return super.performClick();
		} else {
			onClickListener.onClick(this);
			return true;
		}
	}

	@Override
	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Only AT_MOST widths are adjusted. Example: a 120 px item plus 8 px padding on each side
		// gives 136, capped at a 100 px limit to 100; the measured height is kept.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
			SpinnerAdapter adapter = getAdapter();
			if (adapter != null && adapter.getCount() > 0) {
				View view = adapter.getView(getSelectedItemPosition(), null, this);
				if (view.getLayoutParams() == null) {
					view.setLayoutParams(defaultLayoutParams);
				}

				view.measure(widthMeasureSpec, heightMeasureSpec);

				int width = view.getMeasuredWidth();
				Drawable background = getBackground();
				if (background != null) {
					background.getPadding(padding);
					width += (padding.left + padding.right);
				} else {
					width += getPaddingLeft() + getPaddingRight();
				}
				width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
				setMeasuredDimension(width, getMeasuredHeight());
			}
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// onDetachedFromWindow is called directly, as in detach(), only when the orientation
		// really changed.
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
			onDetachedFromWindow();
		}
	}

	@SuppressWarnings("WeakerAccess")
	public final void detach() {
		onDetachedFromWindow();
	}
}
