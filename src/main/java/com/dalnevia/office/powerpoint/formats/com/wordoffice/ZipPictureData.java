package com.dalnevia.office.powerpoint.formats.com.wordoffice;

import java.util.Locale;

import org.apache.poi.hslf.usermodel.f;

/**
 * A picture that a zip package (pptx, odp) holds, at its path in the package; its bytes are read
 * when the package is loaded.
 */
public class ZipPictureData extends f {
    public final String path;
    private final byte[] data;

    public ZipPictureData(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    /** The picture type by the file's extension: 2 EMF, 3 WMF, 5 JPEG, 6 PNG, 7 DIB, 0 unknown. */
    @Override
    public short a() {
        String p = path.toLowerCase(Locale.ENGLISH);
        if (p.endsWith(".emf")) return 2;
        if (p.endsWith(".wmf")) return 3;
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return 5;
        if (p.endsWith(".png")) return 6;
        if (p.endsWith(".bmp") || p.endsWith(".dib")) return 7;
        return 0;
    }

    @Override
    public byte[] getData() {
        return data;
    }
}
