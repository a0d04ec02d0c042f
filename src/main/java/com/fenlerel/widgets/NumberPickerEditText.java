/*
 * An edit field for the picker that draws a unit suffix as a compound drawable placed just after
 * the typed text, in left-to-right or right-to-left layout. setSuffix stores the text.
 * setSuffixDrawableVisibility builds or updates the drawable and attaches it on the side that
 * matches the layout direction. onPreDraw moves it before each draw so it follows the text's
 * current width and gravity.
 */
package com.fenlerel.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.dalnevia.android.ui.TextDrawable;
import com.dalnevia.android.ui.VersionCompatibilityUtils;

public class NumberPickerEditText
        extends EditTextCustomError {

    /**
     * Layout direction, refreshed when the suffix is shown and on configuration changes.
     */
    private boolean rtl = false;
    /**
     * Reused buffer for the background's padding in onPreDraw.
     */
    private Rect padding = new Rect();
    private boolean suffixVisible = true;

    public NumberPickerEditText(Context context) {
        super(context);
    }

    public NumberPickerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPickerEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private String suffix;

    /**
     * Takes effect only on the next call to setSuffixDrawableVisibility(true).
     */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    private TextDrawable suffixDrawable;

    // Positions the suffix drawable right after the typed text.
    @Override
    public boolean onPreDraw() {
        if (suffixDrawable != null) {
            String text = getText().toString();
            float textWidth = 0;
            if (text.length() != 0) {
                textWidth = suffixDrawable.measureText(text);
            }

            Drawable background = getBackground();
            if (background != null) {
                background.getPadding(padding);
            }

            // Left to right: the drawable sits at the right edge by default, so a negative offset
            // pulls it left to just past the text. min with 0 keeps it from moving right of its
            // default place; with centered gravity, the offset is measured from the centered
            // text's right end.
            if (!rtl) {
                float leftShift = padding.left - getRight() + getLeft() + getCompoundPaddingRight();

                if ((getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
                    suffixDrawable.setOffsetX(Math.min(0, getWidth() / 2 + textWidth / 2 - suffixDrawable.getIntrinsicWidth() / 2 + leftShift));
                } else {
                    suffixDrawable.setOffsetX(Math.min(0, textWidth + leftShift));
                }
            } else {
                // Right to left: the drawable starts at the left edge, so a positive offset moves
                // it right toward the start of the text, and max with 0 keeps it from passing that
                // edge.
                if ((getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
                    suffixDrawable.setOffsetX(Math.max(0, (getWidth() / 2) - (textWidth / 2) - (suffixDrawable.getIntrinsicWidth() / 2) - getCompoundPaddingRight() / 2));
                } else {
                    suffixDrawable.setOffsetX(Math.max(0, getWidth() - padding.right - getPaddingRight() - textWidth - suffixDrawable.getIntrinsicWidth() - getCompoundPaddingRight()));
                }
            }

            // The vertical offset is worked out from the text baseline, the scroll position and
            // the drawable's default centered place in the padded box.
            int boxHeight = getBottom() - getTop() - getCompoundPaddingBottom() - getCompoundPaddingTop();
            int verticalShift = (-getScrollY() - getCompoundPaddingTop()) - (boxHeight - suffixDrawable.getIntrinsicHeight()) / 2;
            suffixDrawable.setOffsetY(getBaseline() + verticalShift);
        }

        return super.onPreDraw();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Resets the paint to the current text color before drawing; the suffix drawable was built
        // from this same paint.
        getPaint().setColor(getCurrentTextColor());
        super.onDraw(canvas);
    }

    /**
     * Showing does nothing until a suffix is set. In left-to-right layout, a space is added before
     * a suffix that has none so it does not touch the number. Hiding removes all compound
     * drawables.
     */
    public void setSuffixDrawableVisibility(boolean visible) {
        suffixVisible = visible;
        if (suffixVisible) {
            if (suffix == null) return;
            String updatedSuffix = suffix;

            rtl = VersionCompatibilityUtils.get().getLayoutDirection(getResources().getConfiguration()) == View.LAYOUT_DIRECTION_RTL;

            if (!updatedSuffix.contains(" ")) {
                updatedSuffix = (rtl ? "" : " ") + updatedSuffix;
            }

            if (suffixDrawable == null) {
                suffixDrawable = new TextDrawable(updatedSuffix, getPaint());
            } else {
                suffixDrawable.setText(updatedSuffix);
            }

            if (suffix != null) {
                if (rtl) {
                    setCompoundDrawablesWithIntrinsicBounds(suffixDrawable, null, null, null);
                    suffixDrawable.setOffsetX(0);
                } else {
                    setCompoundDrawablesWithIntrinsicBounds(null, null, suffixDrawable, null);
                    setOriginalDrawable(suffixDrawable);
                }
            }
        } else {
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            setOriginalDrawable(null);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        rtl = VersionCompatibilityUtils.get().getLayoutDirection(getResources().getConfiguration()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Returns zero when there is no suffix text or no drawable has been built yet.
     */
    public int getSuffixWidth() {
        if (suffix != null && suffix.length() != 0) {
            if (suffixDrawable != null) {
                return suffixDrawable.getIntrinsicWidth();
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }
}
