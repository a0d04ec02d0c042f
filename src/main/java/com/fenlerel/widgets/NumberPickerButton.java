/*
 * An image button for the picker's step controls that tints its add or remove icon by enabled
 * state. It ends the picker's auto-repeat when a touch, trackball gesture or Enter/center key is
 * released. NumberPicker connects itself through setNumberPicker, and the button clears the
 * pressed flag that matches its own id.
 */
package com.fenlerel.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.fenlerel.android.AppContext;
import com.dalnevia.libfilemng.ContextUtils;
import com.dalnevia.office.officeCommon.R;

public class NumberPickerButton extends ImageButton {
    private NumberPicker numberPicker;

    public NumberPickerButton(final Context context, final int type) {
        super(context);
        setupDrawable(type);
    }

    public NumberPickerButton(final Context context, final AttributeSet attr) {
        super(context, attr);
        setupDrawable(attr);
    }

    public NumberPickerButton(final Context context, final AttributeSet attr, final int defStyle) {
        super(context, attr, defStyle);
        setupDrawable(attr);
    }

    /**
     * Reads the type attribute from the NumberPicker styleable and defaults to 1.
     */
    private void setupDrawable(AttributeSet attr) {
        final TypedArray a = getContext().obtainStyledAttributes(attr, R.styleable.NumberPicker);
        int type = a.getInt(R.styleable.NumberPicker_type, 1);
        a.recycle();

        setupDrawable(type);
    }

    /**
     * Type 1 selects the remove icon and 2 the add icon. The disabled color keeps the RGB of the
     * activated theme color with the theme's disabledAlpha as its top byte; for example, a
     * disabledAlpha of 0.5 gives 127, because 0.5 × 255 truncates to 127.
     */
    private void setupDrawable(int type) {
        Context ctx = getContext();
        int id = 0;

        switch (type) {
        case 1:
            id = R.drawable.ic_remove_circle_white_24dp;
            break;
        case 2:
            id = R.drawable.ic_add_circle_white_24dp;
            break;
        }

        final int DISABLED_COLOR_ATTR = R.attr.colorControlActivated;
        final int SELECTED_COLOR_ATTR = R.attr.colorControlNormal;

        int colorControlActivated = ContextUtils.getResourceIdFromAttr(ctx.getTheme(), DISABLED_COLOR_ATTR);
        int colorControlNormal = ContextUtils.getResourceIdFromAttr(ctx.getTheme(), SELECTED_COLOR_ATTR);

        int colorDisabled = ContextCompat.getColor(AppContext.get(), colorControlActivated);
        int colorEnabled = ContextCompat.getColor(AppContext.get(), colorControlNormal);

        TypedValue disabledAlpha = new TypedValue();
        ctx.getTheme().resolveAttribute(android.R.attr.disabledAlpha, disabledAlpha, true);
        int alpha = ((int) (disabledAlpha.getFloat() * 255.f) << 24);

        // The first matching state set wins, so the not-enabled entry must come before the empty
        // catch-all.
        int[][] states = {{-android.R.attr.state_enabled}, {}};
        int[] colors = {(colorDisabled & 0xFFFFFF) | alpha, colorEnabled};

        Drawable drawable = getContext().getResources().getDrawable(id);
        // Mutating first keeps the tint from reaching other users of the same drawable resource.
        drawable.mutate();
        drawable = DrawableCompat.wrap(drawable);
        ColorStateList csl = new ColorStateList(states, colors);
        DrawableCompat.setTintList(drawable, csl);

        setImageDrawable(drawable);
    }

    public void setNumberPicker(final NumberPicker numberPicker) {
        this.numberPicker = numberPicker;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent evt) {
        handleTouch(evt);

        return super.onTouchEvent(evt);
    }

    @Override
    public boolean onTrackballEvent(final MotionEvent evt) {
        handleTouch(evt);

        return super.onTrackballEvent(evt);
    }

    /**
     * For Enter and D-pad center, clears the repeat flag, lets the base class finish the key, then
     * takes focus and consumes the event.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode != KeyEvent.KEYCODE_DPAD_CENTER) && (keyCode != KeyEvent.KEYCODE_ENTER)) {
            return super.onKeyUp(keyCode, event);
        } else {
            releasePressed();
            super.onKeyUp(keyCode, event);
            requestFocus();
            return true;
        }
    }

    /**
     * Only UP and CANCEL end a repeat; the event still reaches the base class afterwards.
     */
    private void handleTouch(final MotionEvent evt) {
        if (evt.getAction() == MotionEvent.ACTION_CANCEL || evt.getAction() == MotionEvent.ACTION_UP) {
            releasePressed();
        }
    }

    // Stops the picker's auto-repeat for this button.
    private void releasePressed() {
        // Needs setNumberPicker to have been called; the button's id decides which flag is
        // cleared.
        if (R.id.increment == getId()) {
            numberPicker.incrementPressed = false;
        } else if (R.id.decrement == getId()) {
            numberPicker.decrementPressed = false;
        }
    }
}
