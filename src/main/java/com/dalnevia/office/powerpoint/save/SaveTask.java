package com.dalnevia.office.powerpoint.save;

import java.io.File;
import java.io.IOException;

import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Saves a presentation to a file on a thread of its own: writes it into a file beside the target,
 * then puts it in the target's place, and tells the context how it went.
 */
public abstract class SaveTask extends Thread {
    /** Who hears of a save's progress (percent) and end. */
    public interface SaveContext {
        void setProgress(int percent);

        /** The share (percent) of the work done by producing the document. */
        void setCount(int percent);

        void onSaved(File file);

        void onSaveError(Throwable error);
    }

    protected final SaveContext listener;
    protected final SlideShow document;
    /** The file the presentation was opened from (copied streams come from it), or null. */
    protected final String filePath;
    private File target;

    protected SaveTask(SaveContext listener, SlideShow document, String filePath) {
        this.listener = listener;
        this.document = document;
        this.filePath = filePath;
    }

    /** Writes the presentation into a file. */
    protected abstract void writeTo(File file) throws IOException;

    /** Saves into a file, on the calling thread. */
    public final void save(File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        writeTo(temp);
        if (file.exists() && !file.delete()) throw new IOException("Can't replace " + file);
        if (!temp.renameTo(file)) throw new IOException("Can't write " + file);
    }

    /** Sets the file run() saves into. */
    public final void setTarget(File file) {
        target = file;
    }

    @Override
    public void run() {
        try {
            save(target);
            if (listener != null) listener.onSaved(target);
        } catch (Throwable e) {
            if (listener != null) listener.onSaveError(e);
        }
    }
}
