package com.fenlerel.customUi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A check box with a third state for a selection whose parts differ (some bold, some not):
 * 0 unchecked, 1 checked, 2 undefined. A tap on an undefined box checks it; the third state can
 * only be set by the program, and only when the box allows it.
 */
public class ThreeStateCheckBox extends CheckBox {

	public static final int UNCHECKED = 0;
	public static final int CHECKED = 1;
	public static final int UNDEFINED = 2;

	private boolean threeState;
	private int state;
	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ThreeStateCheckBox(Context context) {
		super(context);
	}

	public ThreeStateCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Whether the box may show the undefined state. */
	public void setThreeState(boolean threeState) {
		this.threeState = threeState;
		if (!threeState && state == UNDEFINED) {
			setState(UNCHECKED);
		}
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state == UNDEFINED && !threeState ? UNCHECKED : state;
		super.setChecked(this.state == CHECKED);
		invalidate();
	}

	@Override
	public void setChecked(boolean checked) {
		state = checked ? CHECKED : UNCHECKED;
		super.setChecked(checked);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (state == UNDEFINED && getButtonDrawable() != null) {
			// the undefined state: a bar across the box
			android.graphics.Rect box = getButtonDrawable().getBounds();
			markPaint.setColor(getCurrentTextColor());
			markPaint.setStrokeWidth(box.height() / 6.0f);
			float y = box.exactCenterY();
			canvas.drawLine(box.left + box.width() / 4.0f, y, box.right - box.width() / 4.0f, y, markPaint);
		}
	}
}
