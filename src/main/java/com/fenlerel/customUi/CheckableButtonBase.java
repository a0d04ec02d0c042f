package com.fenlerel.customUi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

/**
 * A button that draws its own picture (drawContent) and can be checked: a checked button is drawn
 * on a highlight and reports the checked state to its background.
 */
public abstract class CheckableButtonBase extends View implements Checkable
{
    private static final int[] CHECKED_STATE = { android.R.attr.state_checked };

    /** The dash length of dashed lines, one dp. */
    protected final float defaultDashWidth;
    private final Paint highlight = new Paint();
    private boolean checked;

    public CheckableButtonBase(Context context)
    {
        this(context, null);
    }

    public CheckableButtonBase(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CheckableButtonBase(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        defaultDashWidth = context.getResources().getDisplayMetrics().density;
        highlight.setColor(0x33000000);
        setClickable(true);
    }

    /** Draws the button's picture within its padding. */
    protected abstract void drawContent(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (checked)
            canvas.drawRect(0, 0, getWidth(), getHeight(), highlight);
        drawContent(canvas);
    }

    @Override
    public void setChecked(boolean checked)
    {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
            invalidate();
        }
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public void toggle()
    {
        setChecked(!checked);
    }

    @Override
    public boolean performClick()
    {
        toggle();
        return super.performClick();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked)
            mergeDrawableStates(state, CHECKED_STATE);
        return state;
    }
}
