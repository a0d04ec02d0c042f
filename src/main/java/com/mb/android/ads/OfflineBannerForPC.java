/*
 * Sizes an inflated ad banner and its child views to fit the current screen. After inflation, and
 * again on each configuration change, updateLayout gives the banner a fixed height from a
 * dimension resource, picks larger or smaller title, subtitle and button margins from that height
 * in dp, and shows either the horizontal or the vertical text layout depending on the screen
 * height in dp. It relies on the inflated children with the looked-up ids being present and on the
 * view's context being an Activity.
 */
package com.mb.android.ads;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.office.common.R;
import com.fenlerel.util.DensityUtils;
import com.dalnevia.android.ui.ViewUtils;

public class OfflineBannerForPC extends LinearLayout {

    private LinearLayout verticalTextLayout;
    private LinearLayout horizontalTextLayout;
    private TextView titleVertical;
    private TextView subtitleVertical;
    private View buttonVertical;

    public OfflineBannerForPC(Context context) {
        super(context);
    }

    public OfflineBannerForPC(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OfflineBannerForPC(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public OfflineBannerForPC(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayout();
    }

    @Override
    protected void onFinishInflate() {
        // The child lookups must happen here, after inflation, because updateLayout dereferences
        // titleVertical, subtitleVertical and buttonVertical directly; a layout lacking those ids
        // leaves them null.
        super.onFinishInflate();
        verticalTextLayout = findViewById(R.id.layout_vertical_text);
        horizontalTextLayout = findViewById(R.id.layout_horizontal_text);

        titleVertical = findViewById(R.id.title_message_vert);
        subtitleVertical = findViewById(R.id.subtitle_message_vert);
        buttonVertical = findViewById(R.id.button_vertical);

        updateLayout();
    }

    private void updateLayout() {
        // Window metrics come from the Activity's display, so the context must be an Activity or
        // the cast below throws ClassCastException.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float scale = getResources().getDisplayMetrics().density;
        // Screen height in dp, e.g. 1920 px at density 3.0 gives 640 dp; it follows the current
        // orientation, so the same phone in landscape reports a much smaller value.
        float heightdp = metrics.heightPixels / scale;
        int height = getResources().getDimensionPixelSize(R.dimen.native_ad_height);



        //alter button height and margins
        //set ads height
        ViewGroup.LayoutParams params = this.getLayoutParams();
        ViewGroup.LayoutParams buttonParams = buttonVertical.getLayoutParams();
        // Layout params stay null until a parent has supplied them; in that case the sizing is
        // skipped, but the text layout choice below still runs.
        if (params != null) {
            params.height = height;
            setLayoutParams(params);

            ViewGroup.MarginLayoutParams titleParams = (MarginLayoutParams) titleVertical.getLayoutParams();
            ViewGroup.MarginLayoutParams subtitleParams = (MarginLayoutParams) subtitleVertical.getLayoutParams();
            ViewGroup.MarginLayoutParams buttonMarginParams = (MarginLayoutParams) buttonVertical.getLayoutParams();

            //taller ad - larger margins and button
            if (params.height / scale > 50) {
                int marginHorizontal = DensityUtils.dpToPx(23);
                int topMargin = DensityUtils.dpToPx(18);
                int buttonHeight = DensityUtils.dpToPx(54);
                int bottomMargin = DensityUtils.dpToPx(10);
                //for rtl support
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    titleParams.setMarginStart(marginHorizontal);
                    subtitleParams.setMarginStart(marginHorizontal);

                    buttonMarginParams.setMarginEnd(marginHorizontal);
                }
                titleParams.setMargins(marginHorizontal, topMargin, 0, bottomMargin);
                subtitleParams.setMargins(marginHorizontal, 0, 0, marginHorizontal);
                buttonMarginParams.setMargins(0, marginHorizontal, marginHorizontal, marginHorizontal);
                buttonParams.height = buttonHeight;
                buttonParams.width = buttonHeight;
            } else { //smaller ad - smaller margins and button
                int marginHorizontal = DensityUtils.dpToPx(7);
                int marginTop = DensityUtils.dpToPx(4);
                int buttonHeight = DensityUtils.dpToPx(38);
                //for rtl support
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    titleParams.setMarginStart(marginHorizontal);
                    subtitleParams.setMarginStart(marginHorizontal);
                    buttonMarginParams.setMarginEnd(marginHorizontal);
                }
                titleParams.setMargins(marginHorizontal, marginTop, 0, 0);
                subtitleParams.setMargins(marginHorizontal, 0, 0, marginHorizontal);
                buttonMarginParams.setMargins(0, marginHorizontal, marginHorizontal, marginHorizontal);
                buttonParams.height = buttonHeight;
                buttonParams.width = buttonHeight;
            }
            // The modified params objects are set back so the children pick up the new margins and
            // sizes.
            titleVertical.setLayoutParams(titleParams);
            subtitleVertical.setLayoutParams(subtitleParams);
            buttonVertical.setLayoutParams(buttonMarginParams);
            buttonVertical.setLayoutParams(buttonParams);
            titleVertical.invalidate();
            subtitleVertical.invalidate();
            buttonVertical.invalidate();
        }

        //update layout - horizontal or vertical
        if (heightdp >= 480) {
            ViewUtils.hide(verticalTextLayout);
            ViewUtils.show(horizontalTextLayout);
        } else {
            ViewUtils.hide(horizontalTextLayout);
            ViewUtils.show(verticalTextLayout);
        }
        // Asks for a fresh measure and layout pass so the new height, margins and visibilities
        // take effect.
        requestLayout();
    }
}
