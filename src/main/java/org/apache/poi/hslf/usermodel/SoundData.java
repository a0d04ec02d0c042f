package org.apache.poi.hslf.usermodel;

import java.io.InputStream;

/**
 * A sound of a presentation: its name, its type (file extension) and its data.
 */
public class SoundData {
    public final String a;
    public final String b;
    public final InputStream c;

    /** The sound's data. */
    public InputStream a() {
        return c;
    }

    public SoundData(String name, String type, InputStream data) {
        a = name;
        b = type;
        c = data;
    }
}
