/*
 * Turns an Android bitmap into one or two Flate-compressed image XObjects. The constructor reads
 * all pixels at once and writes their RGB bytes, plus the alpha bytes for a bitmap that has alpha,
 * each into its own temporary file. The RGB object is added to the writer first, and the mask
 * after it as a separate object whose number goes into maskRef. When the writer later calls
 * writeTo, writeImage emits the stream dictionary, copies the compressed file in as stream data
 * and deletes the file.
 */
package com.dalnevia.office.pdfExport;

import android.graphics.Bitmap;

import com.fenlerel.CacheFiles;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.util.StreamUtils2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * A picture of the PDF: an image XObject of width x height samples (RGB, with a soft mask for
 * the alpha of a bitmap that has one). dpi is the bitmap's density (0 when it has none). The
 * samples are compressed into a temporary file at once and copied into the PDF when the document
 * ends.
 */
public class BitmapInfo extends PdfObject {
    public final int width;
    public final int height;
    public final int dpi;
    private final File samples;
    /**
     * Stays 0 when the bitmap has no alpha; writeImage writes an SMask entry only when it is set.
     */
    private int maskRef;

    BitmapInfo(PdfWriter writer, Bitmap bitmap, TempFileFactory tempFiles) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        dpi = bitmap.getDensity() == Bitmap.DENSITY_NONE ? 0 : bitmap.getDensity();
        // ARGB ints, one per pixel, row by row with stride width.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Added before any samples are written, so the picture gets its number ahead of its mask.
        writer.addObject(this);
        try {
            samples = createFile(tempFiles);
            OutputStream out = open(samples);
            try {
                for (int pixel : pixels) {
                    // write keeps only the low 8 bits, so each shift picks one channel; 0x80FF8040
                    // gives bytes FF, 80, 40, and the unsigned shift below gives its alpha as
                    // 0x80.
                    out.write(pixel >> 16);
                    out.write(pixel >> 8);
                    out.write(pixel);
                }
            } finally {
                out.close();
            }
            if (bitmap.hasAlpha()) {
                final File alpha = createFile(tempFiles);
                out = open(alpha);
                try {
                    for (int pixel : pixels)
                        out.write(pixel >>> 24);
                } finally {
                    out.close();
                }
                maskRef = writer.addObject(new PdfObject() {
                    @Override
                    protected void writeTo(PdfWriter writer) {
                        writeImage(writer, alpha, "DeviceGray");
                    }
                });
            }
        } catch (IOException e) {
            // Wrapped in an unchecked exception, since callers such as FontRegistry.getBitmap
            // declare no IOException.
            throw new PdfWriter.WriteException(e);
        }
    }

    private static File createFile(TempFileFactory tempFiles) throws IOException {
        // Without a factory, image data goes to the shared cache temp files.
        return tempFiles != null ? tempFiles.createTempFile("image") : CacheFiles.createTempFile("image", null);
    }

    private static OutputStream open(File file) throws IOException {
        // Deflating here matches the FlateDecode filter that writeImage declares for the stream.
        return new DeflaterOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    }

    @Override
    protected void writeTo(PdfWriter writer) {
        writeImage(writer, samples, "DeviceRGB");
    }

    private void writeImage(PdfWriter writer, File data, String colorSpace) {
        writer.beginStreamDict();
        writer.writeKey("XObject");
        writer.writeText("Subtype");
        writer.writeText("Image");
        writer.writeText("Width");
        writer.writeInt(width);
        writer.writeText("Height");
        writer.writeInt(height);
        writer.writeText("ColorSpace");
        writer.writeText(colorSpace);
        writer.writeText("BitsPerComponent");
        writer.writeInt(8);
        writer.writeText("Filter");
        writer.writeText("FlateDecode");
        // Only the RGB stream points to the mask; the mask is written by this same method but
        // without an SMask entry.
        if (data == samples && maskRef != 0) {
            writer.writeText("SMask");
            writer.writeRef(maskRef);
        }
        writer.endDict();
        writer.beginStreamData();
        InputStream in = null;
        try {
            in = new FileInputStream(data);
            StreamUtils2.copy(in, new PdfWriter.OutputStreamAdapter(writer));
        } catch (IOException e) {
            throw new PdfWriter.WriteException(e);
        } finally {
            StreamUtils2.closeQuietly(in);
            // The file is deleted once copied, so each image's data can be written only once.
            data.delete();
        }
        writer.endStream();
    }
}
