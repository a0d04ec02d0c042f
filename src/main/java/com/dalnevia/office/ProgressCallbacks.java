package com.dalnevia.office;

/**
 * Progress of a long operation (opening, saving, uploading a document): its start, determinate or
 * not, the values between min and max, and its end.
 */
public abstract class ProgressCallbacks
{
    public int min = 0;
    public int max = 100;

    protected abstract void onProgress(int value);

    public abstract void onDeterminateStart();

    public abstract void onFinished();

    public abstract void onIndeterminateStart();

    public abstract void onIndeterminateEnd();

    /** A new value between min and max. */
    public final void setProgress(int value)
    {
        onProgress(value);
    }
}
