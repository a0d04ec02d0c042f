/*
 * RelativeLayout that offers back-key releases to a BackKeyInterceptor before the input method
 * sees them. If showExitConfirm returns true, the event is consumed. Otherwise, and for every
 * other key, dispatch proceeds normally.
 */
package com.dalnevia.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.officeviewer.web.BackKeyInterceptor;

public class CustomHandleDispatchKeyEventRelativeLayout extends RelativeLayout {

    private BackKeyInterceptor listener;

    public CustomHandleDispatchKeyEventRelativeLayout(Context context) {
        super(context);
    }

    public CustomHandleDispatchKeyEventRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(BackKeyInterceptor listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchKeyEventPreIme(final KeyEvent event) {
        // Only ACTION_UP is checked, so the back press's ACTION_DOWN still passes through normal
        // dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
            if (listener.showExitConfirm())
                return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }

}
