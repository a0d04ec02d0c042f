package com.dalnevia.office.powerpoint;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import org.apache.poi.hslf.usermodel.PictureData;

/** A picture kept in a file outside the presentation (as the editor inserts one), read when it is needed. */
public class LinkedPictureData extends PictureData {
    public final File file;

    public LinkedPictureData(File file) {
        this.file = file;
    }

    /** The picture type by the file's extension: 2 EMF, 3 WMF, 5 JPEG, 6 PNG, 7 DIB, 8 GIF, 0 unknown. */
    @Override
    public short a() {
        String p = file.getName().toLowerCase(Locale.ENGLISH);
        if (p.endsWith(".emf")) return 2;
        if (p.endsWith(".wmf")) return 3;
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return 5;
        if (p.endsWith(".png")) return 6;
        if (p.endsWith(".bmp") || p.endsWith(".dib")) return 7;
        if (p.endsWith(".gif")) return 8;
        return 0;
    }

    @Override
    public byte[] getData() throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
