/*
 * Reads a picture's pixel size from the first bytes of its file, without decoding the picture.
 * readSize checks the leading magic bytes: PNG, GIF and BMP sizes sit at fixed offsets in the
 * first 26 bytes, while JPEG hands over to readJpegSize, which walks segment markers through the
 * file. Files of any other kind give an empty rectangle.
 */
package com.dalnevia.office.excel.drawing;

import android.graphics.Rect;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The size in pixels of a picture, read from the head of its file (PNG, GIF, BMP and JPEG).
 */
public final class ImageDimensions {

    private ImageDimensions() {
    }

    /** The picture's size as a rectangle at (0, 0); empty when the file's kind isn't known. */
    public static Rect readSize(RandomAccessFile file, String mime) throws IOException {
        // Reading starts at byte 0 whatever position earlier reads left the file at.
        file.seek(0);
        byte[] head = new byte[26];
        int read = file.read(head);
        if (read >= 24 && (head[0] & 0xFF) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G')
            return new Rect(0, 0, int32(head, 16), int32(head, 20));
        if (read >= 10 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F')
            return new Rect(0, 0, int16le(head, 6), int16le(head, 8));
        // BMP heights are negative for top-down bitmaps, hence the absolute values.
        if (read >= 26 && head[0] == 'B' && head[1] == 'M')
            return new Rect(0, 0, Math.abs(int32le(head, 18)), Math.abs(int32le(head, 22)));
        if (read >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8)
            return readJpegSize(file);
        return new Rect();
    }

    /** Walks the JPEG markers to the first start-of-frame, which holds the height and width. */
    private static Rect readJpegSize(RandomAccessFile file) throws IOException {
        long pos = 2;
        // Leaves room for the nine bytes a frame read takes: FF, marker, length, precision,
        // height, width.
        while (pos + 9 < file.length()) {
            file.seek(pos);
            if (file.readUnsignedByte() != 0xFF)
                break;
            int marker = file.readUnsignedByte();
            // A 0xFF after 0xFF is fill, so the scan moves on one byte.
            if (marker == 0xFF) {
                pos++;
                continue;
            }
            int length = file.readUnsignedShort();
            // C4, C8 and CC lie in the start-of-frame range but are not frames.
            boolean frame = marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
            if (frame) {
                file.readUnsignedByte();
                int height = file.readUnsignedShort();
                int width = file.readUnsignedShort();
                return new Rect(0, 0, width, height);
            }
            // The length counts itself but not the two marker bytes: a segment at 2 with length 16
            // puts the next marker at 20.
            pos += 2 + length;
        }
        return new Rect();
    }

    /**
     * Big-endian, as PNG stores its sizes; the little-endian readers below serve GIF and BMP.
     */
    private static int int32(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static int int32le(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
    }

    private static int int16le(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
    }
}
