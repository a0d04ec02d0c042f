package org.apache.poi.hslf.usermodel;

/**
 * The pictures of a presentation that are made ready for drawing in the background: b is told
 * when the last one is ready.
 */
public class PictureLoader {
    /** Hears that the pictures are ready. */
    public interface Listener {
        void a();
    }

    public Listener b;
}
