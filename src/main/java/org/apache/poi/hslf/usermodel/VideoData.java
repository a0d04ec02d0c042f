package org.apache.poi.hslf.usermodel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A video the presentation holds: its file name and its bytes (in memory or in a file). */
public class VideoData {
    public final String name;
    private final byte[] data;
    private final File file;

    public VideoData(String name, byte[] data) {
        this.name = name;
        this.data = data;
        this.file = null;
    }

    public VideoData(String name, File file) {
        this.name = name;
        this.data = null;
        this.file = file;
    }

    /** The video's bytes, or null when they are gone. */
    public InputStream a() {
        if (data != null) return new ByteArrayInputStream(data);
        try {
            return file != null && file.isFile() ? new FileInputStream(file) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
