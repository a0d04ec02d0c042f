/*
 * Loading screen for opening a document: a module icon, an operation label, a file name, a
 * progress bar and a percent label, laid out vertically. setComponent fills the operation text,
 * hides the percent label and applies the icon and background chosen by getModuleStyle. The first
 * onDraw records a timestamp callers can read. adjustLogoMargin moves the logo up in multi-window
 * mode on newer platform versions.
 */
package com.dalnevia.office.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.office.Component;
import com.dalnevia.office.officeCommon.R;

public class ModulesInitialScreen extends LinearLayout {
    public ModulesInitialScreen(Context context) {
        super(context);
    }

    public ModulesInitialScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ModulesInitialScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    /**
     * Maps a component to resource ids. Four named components each get their own tab background
     * and dark primary color, and any other component gets the default colors. The icon is the
     * same in every case. As with any enum switch, a null component throws NullPointerException.
     */
    public static ModuleStyle getModuleStyle(Component currentModuleComponent) {
        ModuleStyle style = new ModuleStyle();
        switch (currentModuleComponent) {
            case Word:
                style.iconRes = R.drawable.officesuite_logo;
                style.backgroundRes = R.color.wordTabBackground;
                style.primaryColorRes = R.color.wordColorPrimaryDark;

                break;

            case Excel:
                style.iconRes = R.drawable.officesuite_logo;
                style.backgroundRes = R.color.excelTabBackground;
                style.primaryColorRes = R.color.excelColorPrimaryDark;
                break;

            case PowerPoint:
                style.iconRes = R.drawable.officesuite_logo;
                style.backgroundRes = R.color.powerpointTabBackground;
                style.primaryColorRes = R.color.powerpointColorPrimaryDark;
                break;

            case Pdf:
                style.iconRes = R.drawable.officesuite_logo;
                style.backgroundRes = R.color.pdfTabBackground;
                style.primaryColorRes = R.color.pdfColorPrimaryDark;
                break;

            default:
                style.iconRes = R.drawable.officesuite_logo;
                style.backgroundRes =  R.color.fb_colorPrimary_light;
                style.primaryColorRes = R.color.fb_colorPrimaryDark;
                break;
        }

        return style;
    }

    /**
     * Change just the operation name (loading/saving).
     */
    public void setOperationString(String operation) {

        ((TextView) findViewById(R.id.operation_textview)).setText(operation);
    }

    /**
     * Change the filename
     */
    public void setFileName(CharSequence filename) {
        ((TextView) findViewById(R.id.filename_textview)).setText(filename);
    }

    /**
     * Set the padding on the left side, on all UI elements of the initial screen (filename/operation/logo).
     */
    public void setLeftPadding(int paddingLeft) {
        // Only the left padding of the five children is changed; the layout itself keeps its own
        // padding.
        ViewUtils.setLeftPadding(findViewById(R.id.module_iconview), paddingLeft);
        ViewUtils.setLeftPadding(findViewById(R.id.operation_textview), paddingLeft);
        ViewUtils.setLeftPadding(findViewById(R.id.filename_textview), paddingLeft);
        ViewUtils.setLeftPadding(findViewById(R.id.module_initial_screen_progressbar), paddingLeft);
        ViewUtils.setLeftPadding(findViewById(R.id.module_initial_screen_progress_textview), paddingLeft);
    }

    /** The activity the screen is shown in. */
    private android.app.Activity activity;

    public void setActivity(android.app.Activity activity) {
        this.activity = activity;
    }

    public void setComponent(Component component) {
        // The opening-file format string is filled with an empty argument, so only its fixed words
        // remain.
        setOperationString(String.format(getContext().getString(R.string.opening_file), ""));
        //hide the percent label
        ((TextView)findViewById(R.id.module_initial_screen_progress_textview)).setVisibility(View.INVISIBLE);

        ModuleStyle moduleStyle = getModuleStyle(component);
        setModuleIcon(moduleStyle.iconRes);
        // Only the icon and the background come from the style; primaryColorRes is not applied
        // here.
        setMainColor(moduleStyle.backgroundRes);
    }

    /**
     * Wall-clock milliseconds of the first draw; 0 means the screen has not been drawn yet.
     */
    long firstDrawnTS = 0;

    public long getFirstDrawnTS() {
        return firstDrawnTS;
    }

    private void setModuleIcon(int moduleIconView) {
        ((ImageView) findViewById(R.id.module_iconview)).setImageResource(moduleIconView);
    }

    private void setMainColor(int backgroundColor) {
        findViewById(R.id.module_initial_screen).setBackgroundResource(backgroundColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the first draw is recorded; later redraws keep the original time.
        if (firstDrawnTS == 0) {
            firstDrawnTS = System.currentTimeMillis();
        }
    }

    public final void adjustLogoMargin(Activity activity) {
        // isInMultiWindowMode exists only from API 24 (N), so older versions keep the layout's
        // margin.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        ImageView logo = (ImageView)findViewById(R.id.module_iconview);

        int downScale = (activity.isInMultiWindowMode()) ? 4 : 1;
        // The dimension is truncated to int before the integer division, so 90.6 px becomes 90 and
        // then 22 in multi-window mode.
        int topMargin = (int)getResources().getDimension(R.dimen.module_initial_screen_logo_top) / downScale;

        // The cast requires the logo's parent to be a LinearLayout.
        LinearLayout.LayoutParams params = (LayoutParams)logo.getLayoutParams();
        // The left, right and bottom margins are reset to 0, not kept.
        params.setMargins(0, topMargin, 0, 0);
        logo.setLayoutParams(params);
        logo.invalidate();
    }

    /**
     * Plain holder for three resource ids: icon drawable, background color and primary color.
     */
    public final static class ModuleStyle {
        public int iconRes;
        public int backgroundRes;
        public int primaryColorRes;


    }
}
