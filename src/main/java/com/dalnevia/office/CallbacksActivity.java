package com.dalnevia.office;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.dalnevia.android.ui.WindowStateListener;
import com.dalnevia.office.ui.LoginActivity;

/**
 * Base of the slot activities: the editor host, which also hands the activity's own events to the
 * editor's callbacks object when the editor sets one (the PDF viewer's document controller does),
 * and the window's state to an editor fragment that listens to it (WindowStateListener).
 */
public abstract class CallbacksActivity extends LoginActivity
{
    /**
     * Activity events an editor wants first; a true result means the editor used the event.
     */
    public interface Callbacks
    {
        boolean onBackPressed();

        void onStart();

        void onStop();

        boolean onRequestPermissionsResult(int requestCode, int[] grantResults);

        boolean onActivityResult(int requestCode, int resultCode, Intent data);

        void onTrimMemory(int level);

        void onFocusChanged(boolean hasFocus);

        boolean onKeyDown(int keyCode, KeyEvent event);

        boolean onKeyUp(int keyCode, KeyEvent event);
    }

    /** Set by the editor; null while it wants none of the events. */
    public Callbacks callbacks;

    /**
     * The class a finished task is known by; a slot activity names the plain slot of its number.
     */
    protected Class getClassForFinishAndRemoveTask()
    {
        return getClass();
    }

    @Override
    public void onBackPressed()
    {
        if (callbacks == null || !callbacks.onBackPressed())
            super.onBackPressed();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (callbacks != null)
            callbacks.onStart();
    }

    @Override
    protected void onStop()
    {
        if (callbacks != null)
            callbacks.onStop();
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (callbacks == null || !callbacks.onRequestPermissionsResult(requestCode, grantResults))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (callbacks == null || !callbacks.onActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        if (callbacks != null)
            callbacks.onTrimMemory(level);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (callbacks != null)
            callbacks.onFocusChanged(hasFocus);
        if (getContentFragment() instanceof WindowStateListener)
            ((WindowStateListener) getContentFragment()).onVisibilityChanged(hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (getContentFragment() instanceof WindowStateListener)
            ((WindowStateListener) getContentFragment()).onConfigurationUpdated(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return (callbacks != null && callbacks.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return (callbacks != null && callbacks.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event);
    }
}
