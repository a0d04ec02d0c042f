package com.fenlerel.edittext.blink;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenlerel.edittext.EditorCallbacks;
import com.dalnevia.office.ui.callbacks.Callback;

import java.util.ArrayList;
import java.util.List;

/**
 * Blinks the text cursor: while started it tells its listeners every half second whether the
 * cursor shows; stopping it hides the cursor and calls back (the slide view then clears its
 * highlight).
 */
public final class BlinkController implements Runnable
{
    private static final long PERIOD = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EditorCallbacks.CursorListener> listeners = new ArrayList<EditorCallbacks.CursorListener>();
    private boolean blinking;
    private boolean visible;
    /** Called when the blinking stops. */
    public Callback callback;

    public BlinkController(Context context)
    {
    }

    public void addListener(EditorCallbacks.CursorListener listener)
    {
        listeners.add(listener);
    }

    public boolean isBlinking()
    {
        return blinking;
    }

    public void start()
    {
        if (blinking)
            return;
        blinking = true;
        visible = true;
        notifyListeners(true);
        handler.postDelayed(this, PERIOD);
    }

    public void stop()
    {
        if (!blinking)
            return;
        blinking = false;
        handler.removeCallbacks(this);
        notifyListeners(false);
        if (callback != null)
            callback.call();
    }

    @Override
    public void run()
    {
        if (!blinking)
            return;
        visible = !visible;
        notifyListeners(visible);
        handler.postDelayed(this, PERIOD);
    }

    private void notifyListeners(boolean show)
    {
        for (EditorCallbacks.CursorListener listener : listeners)
            listener.onCursorBlink(show);
    }
}
