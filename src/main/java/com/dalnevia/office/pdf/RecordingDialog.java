/*
 * Records microphone audio into an AAC file in the controller's cache directory and, when
 * recording ends, copies that file into a new Sound stream of the open PDF. Recorder wraps
 * MediaRecorder and feeds its amplitude to the level indicator, while ImageSwitchRunnable
 * alternates the dialog's pictures as long as it shows. Ending goes through finish, reached from
 * dismiss or from DismissListener: it cancels the timer, stops the recorder, stores the file when
 * recording is set, deletes the file and posts the result to the controller on the UI thread. The
 * finished flag limits that to one run per dialog.
 */
package com.dalnevia.office.pdf;

import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.widget.ImageSwitcher;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.ui.AudioIndicatorView;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

/**
 * Records a sound for a new sound annotation with the system's recorder while its dialog shows;
 * closing the dialog stores the sound as a stream of the document and tells the controller.
 */
final class RecordingDialog
{
    final PdfDocumentController controller;
    final Recorder recorder;
    AlertDialog dialog;
    ImageSwitcher imageSwitcher;
    AudioIndicatorView indicatorView;
    /**
     * finish stores the file only when this is true, so a dialog closed before recording got under
     * way reports no stream.
     */
    boolean recording;
    Timer timer;
    /**
     * Guards finish so that the dismiss listener and a direct dismiss call cannot store or report
     * twice.
     */
    private boolean finished;

    RecordingDialog(PdfDocumentController controller)
    {
        this.controller = controller;
        // The same file name in the cache directory serves every recording; finish deletes the
        // file after each one.
        recorder = new Recorder(new File(controller.getCacheDir(), "recording.m4a"));
    }

    /** The system's recorder writing to a file, and its level for the indicator. */
    static final class Recorder implements AudioIndicatorView.LevelSource
    {
        final File file;
        private MediaRecorder mediaRecorder;
        private long startTime;
        /**
         * Milliseconds from start to stop by the uptime clock; for example, started at 10000 and
         * stopped at 13500 gives 3500.
         */
        int duration;

        Recorder(File file)
        {
            this.file = file;
        }

        /**
         * Returns false when preparing or starting fails; mediaRecorder is then left null, so stop
         * and getMaxAmplitude do nothing.
         */
        boolean start()
        {
            try
            {
                mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setOutputFile(file.getAbsolutePath());
                mediaRecorder.prepare();
                mediaRecorder.start();
                // Taken after start returns, so duration counts from the moment recording begins.
                startTime = SystemClock.uptimeMillis();
                return true;
            }
            catch (IOException | RuntimeException e)
            {
                PDFTrace.e("Error starting the recorder", e);
                mediaRecorder = null;
                return false;
            }
        }

        void stop()
        {
            if (mediaRecorder == null)
                return;
            try
            {
                mediaRecorder.stop();
            }
            catch (RuntimeException e)
            {
                PDFTrace.e("Error stopping the recorder", e);
                // A failed stop leaves no usable recording; deleting the file makes finish skip
                // storing and report id -1.
                file.delete();
            }
            mediaRecorder.release();
            mediaRecorder = null;
            // Reached only when a recorder was running, since a recorder that never started
            // returns above.
            duration = (int) (SystemClock.uptimeMillis() - startTime);
        }

        /**
         * Gives 0 while nothing records, so the indicator shows silence before start and after
         * stop.
         */
        @Override
        public int getMaxAmplitude()
        {
            return mediaRecorder != null ? mediaRecorder.getMaxAmplitude() : 0;
        }
    }

    /** Shows the other of the two recording pictures every half second. */
    final class ImageSwitchRunnable implements Runnable
    {
        @Override
        public void run()
        {
            // The runnable reposts itself; once the dialog is null or no longer showing, it stops
            // rescheduling.
            if (dialog == null || !dialog.isShowing())
                return;
            imageSwitcher.showNext();
            imageSwitcher.postDelayed(this, 500L);
        }
    }

    /** Closing the dialog ends the recording. */
    final class DismissListener implements DialogInterface.OnDismissListener
    {
        private final Recorder recorder;

        DismissListener(Recorder recorder)
        {
            this.recorder = recorder;
        }

        @Override
        public void onDismiss(DialogInterface d)
        {
            finish();
        }
    }

    /**
     * A showing dialog is dismissed so the outcome goes through the dismiss path; otherwise finish
     * runs here directly.
     */
    void dismiss()
    {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        else
            finish();
    }

    /** Stops the recorder and stores what it recorded; the controller hears the stream's id. */
    private void finish()
    {
        if (finished)
            return;
        finished = true;
        if (timer != null)
            timer.cancel();
        recorder.stop();
        // -1 means no stream was stored; onRecordingFinished then gets false as its first
        // argument.
        int streamId = -1;
        if (recording && recorder.file.exists())
        {
            try
            {
                streamId = storeSound(controller.getDocument(), recorder.file);
            }
            catch (IOException e)
            {
                PDFTrace.e("Error storing the recording", e);
            }
        }
        // Deleted whether or not it was stored, since its bytes have already been copied into the
        // document's stream.
        recorder.file.delete();
        final int id = streamId;
        final int duration = recorder.duration;
        // The controller is called on the activity's UI thread; id and duration are copied into
        // final locals that the runnable can capture.
        controller.activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                controller.onRecordingFinished(id >= 0, id, duration);
            }
        });
    }

    /** Makes a sound stream object of the document from the recorded file; returns its number. */
    private static int storeSound(PDFDocument document, File file) throws IOException
    {
        // The stream is created in the PDFBox document behind the PDFDocument and tagged as a
        // Sound with rate 44100 and one channel; the file's bytes go in unchanged.
        COSStream stream = document.getPDDocument().getDocument().createCOSStream();
        stream.setItem(COSName.TYPE, COSName.getPDFName("Sound"));
        stream.setInt(COSName.getPDFName("R"), 44100);
        stream.setInt(COSName.getPDFName("C"), 1);
        InputStream in = new FileInputStream(file);
        OutputStream out = stream.createOutputStream();
        try
        {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of file and never 0 with a non-empty buffer, so the loop
            // copies the whole file.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        finally
        {
            in.close();
            out.close();
        }
        // The object number of the new stream is the id the controller receives.
        PDFObjectIdentifier id = document.objectId(stream);
        return id.getObject();
    }
}
