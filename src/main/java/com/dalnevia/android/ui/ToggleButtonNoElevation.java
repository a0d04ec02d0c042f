/*
 * Toggle button whose elevation is set to 0 whatever value it is given.
 */
package com.dalnevia.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class ToggleButtonNoElevation extends ToggleButton {
    @TargetApi(21)
    public ToggleButtonNoElevation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ToggleButtonNoElevation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ToggleButtonNoElevation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleButtonNoElevation(Context context) {
        super(context);
    }

    @Override
    public void setElevation(float elevation){
        // The argument is discarded; every call through this method applies 0f.
        super.setElevation(0f);
    }
}
