package com.dalnevia.office.pdf;

/**
 * What the viewer's own helpers (the sound recorder) tell the document controller.
 */
public interface PdfCallbacks
{
    /** A sound was recorded (or not) into the stream object streamId, duration ms long. */
    void onRecordingFinished(boolean recordingSucceeded, int streamId, int duration);
}
