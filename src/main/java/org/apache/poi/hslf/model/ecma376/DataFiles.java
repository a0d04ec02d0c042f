package org.apache.poi.hslf.model.ecma376;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** The DrawingML data files that ship with the module (next to this class), read whole. */
public final class DataFiles {
    private DataFiles() {
    }

    /** The file of the name as a stream that knows its length, or null when there is none. */
    public static InputStream a(String name) throws IOException {
        InputStream in = DataFiles.class.getResourceAsStream(name);
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new ByteArrayInputStream(out.toByteArray());
        } finally {
            in.close();
        }
    }
}
