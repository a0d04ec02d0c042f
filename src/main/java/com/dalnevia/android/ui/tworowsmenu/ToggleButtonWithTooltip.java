package com.dalnevia.android.ui.tworowsmenu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.TransformationMethod;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.office_center.mymenutoolbar.R;
import com.dalnevia.android.ui.ContextUtils;
import com.dalnevia.android.ui.UiUtils;

import java.util.Locale;

/**
 * A toggle button of the two-rows toolbar which can show a tooltip.
 */
public class ToggleButtonWithTooltip extends ToggleButton {

    /**
     * The context this view was created with.
     */
    protected Context context;

    /**
     * Foreground drawable drawn over the button. Can be null.
     */
    protected Drawable foreground;

    /**
     * The PopupWindow that is used to show the tooltip
     */
    protected PopupWindow tooltipPopup;

    /**
     * The text which is shown in the {@link #tooltipPopup}.
     */
    protected CharSequence tooltipText;

    /**
     * Id of the layout of the tooltip TextView. If not specified a plain TextView is used
     */
    protected int tooltipId = -1;

    /**
     * If true then the label may be split when the button is wider than its minimum width
     */
    protected boolean splitTextIfNeeded = false;

    /**
     * True when the text is already truncated or split
     */
    private boolean textTruncated = false;

    /**
     * True when we pass some content to super without update the tooltipText
     */
    private boolean skipTooltipUpdate = false;

    /**
     * ColorStateList for the text;
     */
    private ColorStateList textColors;

    /**
     * Current alpha value for the text
     */
    private int textAlpha = 255;

    /**
     * Minimum width specified in the attributes
     */
    private int minWidthValue;

    /**
     * Display density
     */
    private float density;

    /**
     * Padding of premium badge
     */
    private int iconPadding;

    /**
     * True if this item is initialized
     */
    boolean initialized = false;

    /**
     * Lower part of the button (used for split buttons)
     */
    private Rect bottomRect;

    /**
     * Upper part of the button (used for split buttons)
     */
    private Rect topRect;

    /**
     * Borders of a split button
     */
    private Rect[] separatorRects;

    /**
     * Paint for separator
     */
    private Paint separatorPaint;

    /**
     * Vertical position of the horizontal separator
     */
    private int separatorTop;

    /**
     * Right end of the horizontal separator
     */
    private int separatorRight;

    /**
     * Selection padding - i.e. the separator which is separating top and bottom part (in case of split label)
     * shouldn't be drawn across this selection
     */
    private int selectionPaddingLeftRight;

    /**
     * Right padding without the extra space for the premium badge
     */
    private int paddingRightValue = 0;

    /**
     * Premium badge drawable
     */
    private Drawable premiumBadge;

    /**
     * Top compound drawable, used to place the premium badge
     */
    private Drawable compoundDrawableEnd = null;

    /**
     * Vertical size of the badge
     */
    private int badgeVerticalSize;

    /**
     * Horizontal size of the badge
     */
    private int badgeHorizontalSize;

    /**
     * True when the label ends with the drop-down arrow, i.e. the button is split into two parts
     */
    public boolean premiumFlag = false;

    /**
     * True when the upper (first) action of a split button is selected
     */
    public boolean firstActionFlag = true;

    //the followings are used for drawing to prevent the allocation of a new object
    private Rect drawingRect = new Rect();
    private Rect tempRect = new Rect();
    private int badgeLeft;
    private int badgeTop;
    private int badgeRight;
    private int badgeBottom;
    private int contentWidth;
    private int contentLeft;
    private int badgeWidth;

    public ToggleButtonWithTooltip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // All three constructors funnel into initAttributes.
        initAttributes(context, attrs);
    }

    public ToggleButtonWithTooltip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    public ToggleButtonWithTooltip(Context context) {
        super(context);
        initAttributes(context, null);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        this.context = context;

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        //retrieving the values from attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MSTwoRowsToolbar);
        // The default of -1 makes showTooltip build a plain TextView with 4dp padding.
        tooltipId = a.getResourceId(
                R.styleable.MSTwoRowsToolbar_mstrt_tooltipId, tooltipId);

        splitTextIfNeeded = a.getBoolean(R.styleable.MSTwoRowsToolbar_mstrt_splitTextIfNeeded, splitTextIfNeeded);
        Drawable foreground = a.getDrawable(R.styleable.MSTwoRowsToolbar_mstrt_foreground);
        a.recycle();

        if (foreground != null) {
            setForeground(foreground);
        }

        //reading the minWidth attribute value
        a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.minWidth});
        // getMinWidth is overridden to return this value. It is 0 when the attribute is absent,
        // which disables label splitting in onMeasure.
        minWidthValue = a.getDimensionPixelSize(0, 0);
        a.recycle();

        //applying all caps if needed
        a = context.obtainStyledAttributes(attrs, R.styleable.AppCompatTextView);
        boolean allCaps = a.getBoolean(R.styleable.AppCompatTextView_textAllCaps, false);
        a.recycle();
        if (allCaps) {
            this.setTransformationMethod(new AllCapsTransformationMethod(this.getContext()));
        }

        //dimension scale
        density = dm.density;

        //premium icon dimension
        iconPadding = (int) (density) << 2;

        // Any setTextColor call made from the superclass constructor sees initialized as false, so
        // applyTextColor skips it. textAlpha is still 0 at that point because field initializers
        // have not run yet.
        initialized = true;

        //building the rectangles and other objects for split button drawing
        topRect = new Rect();
        bottomRect = new Rect();
        separatorPaint = new Paint();
        separatorPaint.setDither(true);
        separatorPaint.setStrokeWidth(1);
        separatorPaint.setColor(getResources().getColor(R.color.mstrt_item_separator_color));

        //the array contains 4 rectangles
        separatorRects = new Rect[4];
        for (int i = 0; i < separatorRects.length; i++) {
            separatorRects[i] = new Rect();
        }

        //horizontal padding needed for separation of the split button
        selectionPaddingLeftRight = getResources().getDimensionPixelSize(R.dimen.mstrt_item_selection_padding_left_right);

        //saving the original right padding, the badge space is added on top of it
        paddingRightValue = super.getPaddingRight();

        //applying the padding including the badge space
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    /**
     * Returns the right padding without the extra space for the premium badge.
     */
    @Override
    public int getPaddingRight() {
        // Excludes the badge space, so the border rectangles in onLayout use the badge-free
        // padding.
        return paddingRightValue;
    }

    /**
     * Adds space for the premium badge to the right padding.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // While a badge is set, 12dp is added to the real right padding. For example, at density
        // 2.0 a requested 10 becomes 34.
        paddingRightValue = right;
        super.setPadding(
                left,
                top,
                right + (premiumBadge != null ? (int) (density * 12) : 0),
                bottom
        );
    }

    /**
     * Be default tooltipPopup is being built on first call. Then it is being reused.
     */
    protected final void showTooltip() {
        // Nothing is shown for null or empty text. The popup and its text view are built on the
        // first call and reused afterwards.
        try {
            if (tooltipText != null && tooltipText.length() > 0) {
                if (tooltipPopup == null) {
                    TextView tooltipTextView;
                    if (tooltipId != -1) {
                        tooltipTextView = (TextView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(tooltipId, null, false);
                    } else {
                        tooltipTextView = new TextView(getContext());
                        int padding = (int) (density * 4);
                        tooltipTextView.setPadding(padding, padding, padding, padding);
                    }
                    if (tooltipTextView.getLayoutParams() == null) {
                        tooltipTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }

                    tooltipTextView.setText(tooltipText);
                    // Measuring with unspecified specs gives the content a size before it is
                    // shown, which the centering below needs.
                    tooltipTextView.measure(0, 0);
                    tooltipPopup = new PopupWindow(tooltipTextView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
                }

                //showing the tooltip
                int[] topLeftCorner = new int[2];
                getLocationOnScreen(topLeftCorner);

                //calculating the tooltip layout data
                View tooltipContent = tooltipPopup.getContentView();
                int yOffset = (int) (density * 8);
                // Centers the tooltip horizontally. For example, a 100px button and a 60px tooltip
                // give x = 20.
                int x = (getMeasuredWidth() - tooltipContent.getMeasuredWidth()) / 2;
                // showAsDropDown offsets from the anchor's bottom edge. For example, at density
                // 2.0 with a 48px button and a 30px tooltip, y = -16 - 48 - 30 = -94.
                int y = -yOffset - getMeasuredHeight() - tooltipContent.getMeasuredHeight();
                // If the tooltip's top would fall above the screen top, it is placed 8dp below the
                // button instead.
                if ((topLeftCorner[1] + getMeasuredHeight() + y) < 0) {        //there is no enough space to show the tooltip on top - shown it below the item
                    y = yOffset;
                }

                //showing the tooltip
                tooltipPopup.showAsDropDown(this, x, y);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected final void hideTooltip() {
        if (tooltipPopup != null) {
            tooltipPopup.dismiss();
        }
    }

    protected final boolean isTooltipShowing() {
        return tooltipPopup != null ? tooltipPopup.isShowing() : false;
    }

    /**
     * Keeps the tooltip in sync with the label and clears the on/off texts.
     */
    @Override
    public void setText(CharSequence originalLabel, BufferType type) {
        // A trailing U+25BC marks a split button. The flag is never cleared here, so a later label
        // without the arrow keeps it true.
        if (originalLabel != null && originalLabel.length() != 0 && originalLabel.charAt(originalLabel.length() - 1) == '\u25BC') {
            premiumFlag = true;    //drop-down triangle char
        }

        //setting original tooltip
        if (skipTooltipUpdate == false) {
            // Skipped only when onMeasure sets its own shortened label, so the tooltip keeps the
            // full label.
            setTooltipText(originalLabel);
            textTruncated = false;        //a new label may be split again
        }
        super.setText(originalLabel, type);

        //forcing textOff and textOn to be null
        super.setTextOff(null);
        super.setTextOn(null);

        skipTooltipUpdate = false;
    }

    @Override
    public void setTextOff(CharSequence textOff) {
    }

    @Override
    public void setTextOn(CharSequence textOn) {
    }

    @Override
    public void setTooltipText(CharSequence toottipText) {
        this.tooltipText = toottipText;
        super.setContentDescription(toottipText);
    }

    /**
     * Saving the item state.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        try {
            Bundle bundle = new Bundle();
            // The keys written here must match those read in onRestoreInstanceState.
            bundle.putParcelable("instanceState", super.onSaveInstanceState());
            bundle.putCharSequence("toottipText", tooltipText);
            return bundle;
        } catch (Exception e) {
            UiUtils.logException(e);
            return null;
        }
    }

    /**
     * To restore the item state after creation.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            try {
                Bundle bundle = (Bundle) state;
                super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
                // This assigns the field directly, so the content description is not updated on
                // restore.
                tooltipText = bundle.getCharSequence("toottipText");
            } catch (Exception e) {
                UiUtils.logException(e);
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public String toString() {
        return hashCode() + ": " + ((Object) getText()) + " ("+ tooltipText+")";
    }

    @Override
    public void setForeground(Drawable foreground) {
        this.foreground = foreground;
        postInvalidate();
    }

    /**
     * Skips the update if the background is unchanged. See {@link View#setBackground(Drawable)}
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setBackground(Drawable background) {
        if (getBackground() == background)
            return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            super.setBackgroundDrawable(background);
        else
            super.setBackground(background);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.getDrawingRect(drawingRect);


        // Without a foreground drawable, neither the split separator nor any border is drawn.
        if (foreground != null) {
            // The foreground is drawn four times as one-pixel borders, then once more over the
            // selected half.
            if (premiumFlag) {
                //drawing the horizontal separator between the upper and the lower part of the split button
                int start = drawingRect.left + selectionPaddingLeftRight;
                int stop = drawingRect.left + separatorRight;
                int y = drawingRect.top + separatorTop;
                canvas.drawLine(start, y, stop, y, separatorPaint);

                //top
                tempRect.set(separatorRects[0]);
                tempRect.inset(drawingRect.left, drawingRect.top);
                foreground.setBounds(tempRect);
                foreground.draw(canvas);

                //bottom
                tempRect.set(separatorRects[1]);
                tempRect.inset(drawingRect.left, drawingRect.top);
                foreground.setBounds(tempRect);
                foreground.draw(canvas);

                //right
                tempRect.set(separatorRects[2]);
                tempRect.inset(drawingRect.left, drawingRect.top);
                foreground.setBounds(tempRect);
                foreground.draw(canvas);


                //left
                tempRect.set(separatorRects[3]);
                tempRect.inset(drawingRect.left, drawingRect.top);
                foreground.setBounds(tempRect);
                foreground.draw(canvas);

                //the upper or lower part, depending on the selected action
                tempRect.set(firstActionFlag ? topRect : bottomRect);
                tempRect.inset(drawingRect.left, drawingRect.top);
                foreground.setBounds(tempRect);
                foreground.draw(canvas);
            } else {
                foreground.setBounds(drawingRect);
                foreground.draw(canvas);
            }
        }


        if (premiumBadge != null) {
            // iconPadding is (int) density * 4. The density is truncated first, so 2.0 gives 8px
            // and 1.5 gives 4px.
            badgeRight = drawingRect.right - iconPadding;
            badgeLeft = badgeRight - badgeHorizontalSize;
            if (compoundDrawableEnd != null) {
                //placing the badge next to the top drawable
                compoundDrawableEnd.copyBounds(tempRect);
                badgeWidth = tempRect.right - tempRect.left;

                contentLeft = getPaddingLeft();
                contentWidth = drawingRect.right - drawingRect.left - contentLeft - getPaddingRight();
                // Places the badge just right of the centered top drawable. For example, width
                // 100, paddings 10/10, drawable 24 and badge 16 give contentLeft = 10 + 28 + 24 -
                // 8 = 54, which replaces the default left of 76.
                contentLeft += ((contentWidth - badgeWidth) >> 1) + badgeWidth;
                contentLeft -= badgeHorizontalSize >> 1;
                if (badgeLeft > contentLeft) {
                    badgeLeft = contentLeft;
                    badgeRight = badgeLeft + badgeHorizontalSize;
                }

                badgeTop = getPaddingTop();
            } else {
                badgeTop = iconPadding;
            }
            badgeBottom = badgeTop + badgeVerticalSize;


            //drawing the premium badge
            premiumBadge.setBounds(badgeLeft, badgeTop, badgeRight, badgeBottom);
            premiumBadge.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        if (foreground != null) {
            foreground.setState(getDrawableState());
        }
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public int getMinWidth() {
        return minWidthValue;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The label is split at most once per setText, and only if a minimum width is set, the
        // button measured wider than it, and splitting is enabled.
        if (getMinWidth() > 0 && getMeasuredWidth() > getMinWidth() && textTruncated == false && splitTextIfNeeded) {
            //split only once
            textTruncated = true;

            //splitting the label
            CharSequence originalLabel = this.getText();
            if (originalLabel == null) {
                // A null label still leaves textTruncated set, so no later split is attempted.
                return;
            }
            CharSequence splittedLabel;
            if (this.premiumFlag) {
                // Split buttons pass length - 3 to truncateText instead of splitting. For example,
                // a 10-character label passes 7.
                splittedLabel = ContextUtils.truncateText(originalLabel, originalLabel.length() - 3);
            } else {
                splittedLabel = ContextUtils.splitText(originalLabel);
            }

            if (splittedLabel != null) {
                // Prevents setText from overwriting the tooltip and from clearing textTruncated,
                // which would allow another split on the next measure.
                skipTooltipUpdate = true;
                super.setText(splittedLabel);
            }

            //measuring again with the new label
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setTextColor(ColorStateList colors) {
        super.setTextColor(colors);

        // The colors are kept so applyTextColor can reapply them with textAlpha. It calls super
        // directly, so there is no recursion.
        textColors = getTextColors();
        applyTextColor();
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);

        textColors = getTextColors();
        applyTextColor();
    }

    private void applyTextColor() {
        if (textColors != null && initialized) {
            super.setTextColor(textColors.withAlpha(textAlpha));
        }
    }

    public final boolean isSplitText() {
        return premiumFlag;
    }

    public final boolean isFirstAction() {
        return firstActionFlag;
    }


    public void setFirstActionPerformed(boolean firstAction) {
        this.firstActionFlag = firstAction;
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        //initializing the separator coordinates
        int height = bottom - top;
        int width = right - left;
        separatorRight = width - selectionPaddingLeftRight;

        //initializing the rectangles. separator is at 54% of the height
        separatorTop = (int) (height * 0.54f);
        // The separator sits at 54% of the height. For example, a height of 50 gives separatorTop
        // = 27.
        topRect.set(0, 0, width, separatorTop);
        bottomRect.set(0, separatorTop, width, height);


        //initializing the borders of the split button
        //note: using paddings instead width/height for right and left borders
        separatorRects[0].set(0, 0, this.getWidth(), 1);
        separatorRects[1].set(0, height - 1, width, height);
        // The right border starts one pixel inside the badge-free right padding. For example,
        // width 100 and padding 12 give a left edge of 89.
        separatorRects[2].set(width - getPaddingRight() + 1, 0, width, height);
        separatorRects[3].set(0, 0, getPaddingLeft() - 1, height);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On a focused split button, up and down move the selection between the halves and consume
        // the key only if the selection changes. Other keys go to super.
        if (isFocused() && premiumFlag) {
            //switching between the upper and the lower action
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (!firstActionFlag) {
                        firstActionFlag = true;
                        invalidate();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (firstActionFlag) {
                        firstActionFlag = false;
                        invalidate();
                        return true;
                    }
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Set the drawable for the premium mode
     */
    public void setPremiumBadge(Drawable d) {
        // Padding and invalidation happen only when a badge appears or disappears. Replacing one
        // badge with another updates only the sizes.
        boolean repaint = (d == null) != (premiumBadge == null);

        if (d == null) {
            premiumBadge = null;
            badgeHorizontalSize = badgeVerticalSize = 0;
        } else {
            premiumBadge = d;
            badgeHorizontalSize = premiumBadge.getIntrinsicWidth();
            badgeVerticalSize = premiumBadge.getIntrinsicHeight();
        }

        if (repaint) {
            // Reapplies the badge-free padding so setPadding adds or removes the 12dp badge space.
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
            postInvalidate();
        }
    }

    /**
     * Skips the update when nothing changed and remembers the top drawable.
     */
    @Override
    public void setCompoundDrawables(Drawable start, Drawable top, Drawable end, Drawable bottom) {
        Drawable[] drawables = getCompoundDrawables();
        // Drawables are compared by identity, so an equal but different instance still counts as a
        // change.
        if (drawables[0] == start && drawables[1] == top && drawables[2] == end && drawables[3] == bottom) {
            return; //there was no change
        }
        super.setCompoundDrawables(start, top, end, bottom);
        // Despite its name, this field holds the top drawable, which onDraw uses to position the
        // badge.
        compoundDrawableEnd = top;
    }


    /**
     * @see #setCompoundDrawables(Drawable, Drawable, Drawable, Drawable)
     */
    @Override
    public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom) {
        // Below API 17 there is no unchanged check, and the call always goes through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Drawable[] drawables = getCompoundDrawablesRelative();
            if (drawables[0] == start && drawables[1] == top && drawables[2] == end && drawables[3] == bottom) {
                return; //there was no change
            }
        }
        super.setCompoundDrawablesRelative(start, top, end, bottom);
        compoundDrawableEnd = top;
    }




    /**
     * Upper-cases the text while keeping its character styles.
     */
    public static final class AllCapsTransformationMethod implements TransformationMethod {
        private final Locale locale;

        public AllCapsTransformationMethod(Context context) {
            // The locale is captured once at construction, so later configuration changes do not
            // affect it.
            locale = context.getResources().getConfiguration().locale;
        }

        @Override
        public final CharSequence getTransformation(CharSequence source, View view) {
            // The styles of each character are reapplied at the same index on the upper-cased
            // copy. Each one covers a single character and uses SPAN_INCLUSIVE_INCLUSIVE.
            if (source instanceof Spannable) {
                Spannable spannable = (Spannable) source;

                //collecting the styles of every character
                CharacterStyle[][] styles = new CharacterStyle[spannable.length()][];
                for (int i = 0; i < spannable.length(); i++) {
                    styles[i] = spannable.getSpans(i, i + 1, CharacterStyle.class);
                }

                SpannableStringBuilder sb = new SpannableStringBuilder(source.toString().toUpperCase(locale));
                for (int i = 0; i < styles.length; i++) {
                    for (CharacterStyle style : styles[i]) {
                        if (style != null) {
                            sb.setSpan(style, i, i + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                }
                return sb;
            }
            // Null input returns null. Plain text is upper-cased without any spans.
            return source != null ? source.toString().toUpperCase(locale) : null;
        }

        @Override
        public final void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        }
    }
}
