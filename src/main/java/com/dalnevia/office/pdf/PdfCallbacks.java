package com.dalnevia.office.pdf;

import com.fenlerel.pdf.ui.BasePDFView;

/**
 * What the viewer's own parts (the page fragment, the sound recorder) tell the document
 * controller, beside the page view's size.
 */
public interface PdfCallbacks extends BasePDFView.SizeChangedListener
{
    /** A sound was recorded (or not) into the stream object streamId, duration ms long. */
    void onRecordingFinished(boolean recordingSucceeded, int streamId, int duration);

    /** The page view's annotation editor changed its state. */
    void onEditorStateChanged();
}
