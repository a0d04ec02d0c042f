package org.apache.poi.hslf.usermodel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The data of a picture: its type (0 EMF, 1 WMF, 2 PICT, 3 JPEG, 4 PNG, 5 DIB, 6 TIFF...) and its
 * bytes as the picture file holds them.
 */
public abstract class f {
    /** The picture type. */
    public abstract int a();

    /** The bytes of the picture file. */
    public abstract byte[] getData() throws IOException;

    /** The size of the stored picture in bytes. */
    public int e() {
        try {
            return getData().length;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Writes the picture and answers the number of bytes written. */
    public int b(OutputStream out) throws IOException {
        byte[] data = getData();
        out.write(data);
        return data.length;
    }
}
