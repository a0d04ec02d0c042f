package com.dalnevia.office.powerpoint.formats.com.wordoffice;

import java.util.Locale;

import org.apache.poi.hslf.usermodel.PictureData;

/**
 * A picture that a zip package (pptx, odp) holds, at its path in the package; its bytes are read
 * when the package is loaded.
 */
public class ZipPictureData extends PictureData {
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

    /**
     * The picture as the written package holds it at the path: its bytes are read from the package (the
     * picture's own bytes when the entry is missing).
     */
    public static ZipPictureData create(java.util.zip.ZipFile zip, String path, PictureData picture,
            com.dalnevia.office.OOXML.ContentTypes contentTypes) {
        byte[] bytes = null;
        try {
            java.util.zip.ZipEntry entry = zip == null ? null : zip.getEntry(path);
            if (entry != null) {
                java.io.InputStream in = zip.getInputStream(entry);
                try {
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    com.fenlerel.util.StreamUtils.copy(in, out);
                    bytes = out.toByteArray();
                } finally {
                    in.close();
                }
            }
            if (bytes == null && picture != null) bytes = picture.getData();
        } catch (java.io.IOException e) {
            bytes = null;
            try {
                if (picture != null) bytes = picture.getData();
            } catch (Exception e2) {
                bytes = null;
            }
        }
        return new ZipPictureData(path, bytes == null ? new byte[0] : bytes);
    }

    @Override
    public byte[] getData() {
        return data;
    }
}
