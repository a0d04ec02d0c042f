/*
 * Adds a tappable icon at the right edge of an edit field and reports taps on it to an
 * OnClearListener. Touch handling follows a gesture that starts inside the icon: clearState is 0
 * while the finger is over the icon and 1 once it leaves or lifts, and setClearState swaps the
 * right drawable to match. The listener runs when such a gesture ends with ACTION_UP in state 0,
 * or from performClick in state 0. Touches starting elsewhere go to EditText's own handling.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Поле ввода с кнопкой быстрой очистки
 */
public class ClearableEditText extends EditText {
    public ClearableEditText(Context context) {
        super(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True from an ACTION_DOWN inside the icon until the matching up or cancel; while set, move,
     * up and pointer events belong to the icon instead of the text.
     */
    private boolean touchStarted = false;
    /**
     * 0 while pressed over the icon, 1 after release or after leaving it, 2 at start; each state
     * has its own drawable below.
     */
    int clearState = 2;
    Drawable drawableIdle = null;
    Drawable drawablePressed = null;
    Drawable drawableActive = null;
    /**
     * Last right drawable passed to setCompoundDrawables; its intrinsic width sets the hit area.
     */
    private Drawable compoundRightDrawable = null;
    OnClearListener clearListener = null;

    /**
     * Draws nothing, ignores alpha and color filters and reports itself as translucent.
     */
    static final class BlankDrawable extends Drawable {
        private BlankDrawable() {
        }

        @Override
        public final void setAlpha(int alpha) {
        }

        @Override
        public final void setColorFilter(ColorFilter cf) {
        }

        @Override
        public final int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public final void draw(Canvas canvas) {
        }
    }

    /**
     * Drops the drawable and listener references before the superclass finalizer runs.
     */
    @Override
    protected void finalize() throws Throwable {
        drawableIdle = null;
        drawablePressed = null;
        drawableActive = null;
        compoundRightDrawable = null;
        clearListener = null;
        super.finalize();
    }

    /**
     * Records the right drawable for isInsideClearIcon before passing all four on.
     */
    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        compoundRightDrawable = right;
        super.setCompoundDrawables(left, top, right, bottom);
    }

    /**
     * Устанавливает состояние кнопки очистки (0, 1 или 2) и соответствующую ему иконку справа
     */
    public void setClearState(int clearState) {
        // Values other than 0, 1 and 2 leave the state and drawables unchanged; each case replaces
        // all four compound drawables, so only the right one remains.
        switch (clearState) {
            case 0:
                this.clearState = clearState;
                setCompoundDrawables(null, null, drawableIdle, null);
                break;
            case 1:
                this.clearState = clearState;
                setCompoundDrawables(null, null, drawablePressed, null);
                break;
            case 2:
                this.clearState = clearState;
                setCompoundDrawables(null, null, drawableActive,
                        null);
                break;
        }
    }

    /**
     * Получить иконку для рисования
     */
    final Drawable loadDrawable(int iconId) {
        // Resource id 0 means no icon. Bounds are set to the intrinsic size because
        // setCompoundDrawables needs drawables whose bounds are already set; any failure returns
        // null.
        if (iconId == 0) {
            return null;
        }
        try {
            Context context = getContext();
            if (context == null) {
                return null;
            }
            Resources res = context.getResources();
            if (res == null) {
                return null;
            }
            Drawable drawable = res.getDrawable(
                    iconId
            );
            if (drawable != null) {
                drawable.setBounds(
                        0,
                        0,
                        drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight()
                );
            }
            return drawable;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static interface OnClearListener {
        public void onClear(ClearableEditText source);
    }

    public void setOnClearListener(OnClearListener l) {
        clearListener = l;
    }

    /**
     * Hit test against the icon's column: leftward from the right padding edge by the icon's
     * intrinsic width, between top and bottom padding. With width 200, right padding 10 and a
     * 24-pixel icon, x from 166 to 190 counts.
     */
    private boolean isInsideClearIcon(int x, int y) {
        if (compoundRightDrawable == null) {
            return false;
        }
        // clear icon bounds
        int right = getWidth() - getPaddingRight();
        if (x > right) {
            return false;
        }
        if (x < right - compoundRightDrawable.getIntrinsicWidth()) {
            return false;
        }
        if (y < getPaddingTop()) {
            return false;
        }
        if (y > getHeight() - getPaddingBottom()) {
            return false;
        }
        return true;
    }

    /**
     * In state 0 a click acts as a clear: the state becomes 1, and with a listener set it is
     * called and the click is consumed; otherwise the normal click runs.
     */
    @Override
    public boolean performClick() {
        try {
            if (clearState == 0) {
                setClearState(1);
                if (clearListener != null) {
                    clearListener.onClear(this);
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            final int action = event.getActionMasked();

            boolean handled = false;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (isInsideClearIcon(
                            (int) event.getX(0),
                            (int) event.getY(0)
                    )
                            ) {
                        // A press inside the icon starts the gesture and shows state 0; presses
                        // elsewhere fall through to text editing.
                        touchStarted = true;
                        if (clearState != 0) {
                            setClearState(0);
                        }
                        handled = true;
                    }
                    if (handled) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Still in state 0 means the finger ended over the icon; a cancel restores
                    // state 1 without calling the listener, and listener errors are logged instead
                    // of thrown.
                    if (touchStarted) {
                        touchStarted = false;

                        if (clearState == 0) {
                            setClearState(1);
                            // notify listener
                            if (action == MotionEvent.ACTION_UP) {
                                if (clearListener != null) {
                                    try {
                                        clearListener.onClear(this);
                                    } catch (Throwable t) {
                                        Log.e("ClearableEditText", "onClear failed", t);
                                    }
                                }
                            }
                        }
                        handled = true;
                    }
                    if (handled) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // During the gesture the icon shows state 0 over it and 1 away from it, so
                    // sliding off before lifting does not clear.
                    if (touchStarted) {
                        if (isInsideClearIcon(
                                (int) event.getX(0),
                                (int) event.getY(0)
                        )
                                ) {
                            // change to pressed state
                            if (clearState != 0) {
                                setClearState(0);
                            }
                        } else {
                            // change to normal state
                            if (clearState != 1) {
                                setClearState(1);
                            }
                        }
                        handled = true;
                    }
                    if (handled) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    // Extra fingers during an icon gesture are consumed so they do not reach the
                    // text field.
                    if (touchStarted) {
                        return true;
                    }
                    break;
            }
        } catch (Throwable ignored) {
        }
        // Events not consumed above, and any exception, go to EditText's own touch handling.
        return super.onTouchEvent(event);
    }
}
