/*
 * Plays a sound stored as a stream object in the PDF. It copies the stream's decoded bytes to a
 * temporary file in the document's cache directory and hands that file to MediaPlayer. stop
 * releases the player, deletes the file and notifies the listener at most once. It runs when
 * playback completes, when play fails, or when a caller invokes it.
 */
package com.fenlerel.pdf.ui;

import android.media.MediaPlayer;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFTrace;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plays a sound of the document (a sound annotation's stream object) with the system's player;
 * the listener hears when it has played or could not.
 */
public class AudioPlayer
{
    public interface OnFinishedListener
    {
        void onFinished();
    }

    /**
     * stop clears this before calling it, so each listener set here is notified at most once.
     */
    public OnFinishedListener listener;
    private final PDFDocument document;
    private final int streamId;
    /**
     * Used only in the trace message when playing fails.
     */
    private final int length;
    private MediaPlayer player;
    private File file;

    public AudioPlayer(PDFDocument document, int streamId, int length)
    {
        this.document = document;
        this.streamId = streamId;
        this.length = length;
    }

    public final void play()
    {
        try
        {
            // The stream is looked up by object number with generation 0.
            COSBase object = document.object(streamId, 0);
            if (!(object instanceof COSStream))
                throw new IOException("No sound stream " + streamId);
            // The temporary file is kept in a field so stop can delete it.
            file = File.createTempFile("sound", ".m4a", document.getCacheDir());
            InputStream in = ((COSStream) object).createInputStream();
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            finally
            {
                in.close();
                out.close();
            }
            player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    stop();
                }
            });
            // prepare is synchronous and blocks the calling thread until the player is ready.
            player.prepare();
            player.start();
        }
        catch (IOException | RuntimeException e)
        {
            // Any I/O or runtime failure is traced and then passed to stop, so the temporary file
            // is removed and the listener still hears that playback ended.
            PDFTrace.e("Error playing sound " + streamId + " (" + length + " ms)", e);
            stop();
        }
    }

    /** Ends the playing; the listener is told. */
    public final void stop()
    {
        if (player != null)
        {
            // Releasing the player also ends playback; it is set to null so a repeated stop skips
            // it.
            player.release();
            player = null;
        }
        if (file != null)
        {
            // Deleted only after the player is released, so the player no longer holds the file.
            file.delete();
            file = null;
        }
        if (listener != null)
        {
            // The listener is cleared before the call, so a stop from within onFinished, or a
            // later completion, does not notify it again.
            OnFinishedListener l = listener;
            listener = null;
            l.onFinished();
        }
    }
}
