/*
 * Base for bottom-sheet screens: subclass content goes into a shared container that flies in from
 * the bottom, with a cancel control. Cancel and back both set RESULT_CANCELED with the launching
 * intent and animate out before finishing. The setContentView overrides insert into the container,
 * which stays null until this onCreate has run, so subclasses must call super.onCreate first.
 */
package com.dalnevia.office.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.fenlerel.office.common.R;
import com.dalnevia.libfilemng.PendingOpActivity;

public class BottomPickerAbstractActivity extends PendingOpActivity
{
    private ViewGroup container;
    protected View.OnClickListener cancelListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            setCancelResult();
            BottomPickerAbstractActivity.this.animateOut(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The super call is needed because this class's own setContentView adds into the
        // container, which is not found yet at this point.
        super.setContentView(R.layout.fab_bottom_picker_abs_layout);

        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.fly_in_bottom);
        container = (ViewGroup)findViewById(R.id.fab_bottom_popup_container);
        container.startAnimation(animation);

        findViewById(R.id.fab_bottom_popup_cancel).setOnClickListener(cancelListener);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        final LayoutInflater li = LayoutInflater.from(this);
        // attachToRoot is true, so each call appends to the container and repeated calls stack
        // their layouts.
        li.inflate(layoutResID, container, true);
    }
    
    @Override
    public void setContentView(View view)
    {
        container.addView(view);
    }
    
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        container.addView(view, params);
    }

    @Override
    protected boolean showLoginToSavePurchase()
    {
        return false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Fade-in on resume and fade-out on pause give every bottom sheet the same screen
        // transition.
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }

    @Override
    protected void onPause()
    {
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
        super.onPause();
    }

    /**
     * When finish is false, the sheet only animates away and the activity stays open.
     */
    public final void animateOut(final boolean finish)
    {
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.fly_out_bottom);

        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if (finish)
                    finish();
            }
        });
        container.startAnimation(animation);
    }

    @Override
    public void onBackPressed()
    {
        // Back press takes the cancel path, which ignores the view, so passing null is fine.
        cancelListener.onClick(null);
    }

    public void setCancelResult()
    {
        // The launching intent is returned as the result data, so the caller gets its own extras
        // back.
        setResult(RESULT_CANCELED, getIntent());
    }
}
