package com.dalnevia.office.powerpoint.loader;

import com.fenlerel.tempFiles.TempFileFactory;
import com.dalnevia.office.documentLoader.LoadCallback;
import com.dalnevia.office.documentLoader.LoadingCanceledException;
import com.dalnevia.office.powerpoint.DocumentSource;

import java.io.File;

import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Loads a presentation file into the model on a thread of its own and tells the listener how it
 * went: progress, finished, cancelled (the user gave no password, or cancelled) or an error.
 */
public abstract class DocumentLoaderBase<T extends LoadCallback> extends Thread {
    protected T listener;
    public volatile boolean cancelled;

    protected DocumentLoaderBase() {
    }

    protected DocumentLoaderBase(T listener) {
        this.listener = listener;
    }

    /** The presentation loaded, or null before loading ends. */
    public abstract SlideShow getPresentation();

    /** Opens the named file of the source and loads it on the calling thread. */
    public abstract void open(DocumentSource src, String srcFileName, TempFileFactory tempFiles) throws Exception;

    /** Loads the file the loader was made for. */
    public abstract void load() throws Exception;

    /** Whether the loaded presentation can be saved back in its own format. */
    public boolean isEditable() {
        return true;
    }

    /** Whether the file opens as a slide show (pps, ppsx). */
    public boolean isSlideshow() {
        return false;
    }

    /** The local file of a source file name. */
    protected File getSourceFile(DocumentSource src, String srcFileName, TempFileFactory tempFiles) {
        return new File(srcFileName);
    }

    @Override
    public void run() {
        try {
            load();
            if (listener != null) {
                if (cancelled) listener.Canceled();
                else listener.Finished();
            }
        } catch (LoadingCanceledException e) {
            if (listener != null) listener.Canceled();
        } catch (Throwable e) {
            if (listener != null) {
                if (cancelled) listener.Canceled();
                else listener.Error(e);
            }
        }
    }
}
