package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The toolbar popups' switch: it tells its listener when the thumb has finished moving after a
 * change, so that the popup closes only once the user has seen the switch move.
 */
public class SwitchCompatOS extends SwitchCompat
{
    /** Hears that the switch's thumb stopped (view: the switch). */
    public interface OnAnimationEndListener
    {
        void onSwitchAnimationEnd(View view);
    }

    /** The thumb's move takes as long as SwitchCompat's own animation. */
    private static final long THUMB_ANIMATION_DURATION = 250;
    private OnAnimationEndListener animationEndListener;

    public SwitchCompatOS(Context context)
    {
        super(context);
    }

    public SwitchCompatOS(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnAnimationEndListener(OnAnimationEndListener listener)
    {
        animationEndListener = listener;
    }

    @Override
    public void setChecked(boolean checked)
    {
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        final OnAnimationEndListener listener = animationEndListener;
        if (changed && listener != null) {
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onSwitchAnimationEnd(SwitchCompatOS.this);
                }
            }, THUMB_ANIMATION_DURATION);
        }
    }
}
