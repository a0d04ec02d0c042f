/*
 * Holds a decoded Android bitmap. setImageData sets it and sets the box from its pixel size, and
 * writePdf turns it into a lossless PDF image drawn at the origin at that size.
 */
package com.fenlerel.pdf.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.fenlerel.pdf.PDFError;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.xmlpull.v1.XmlSerializer;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * A picture given as base64 PNG data; its box is its size in pixels.
 */
public class ContentImage extends ContentObject {

    public Bitmap bitmap;

    public ContentImage() throws PDFError {
    }

    /**
     * Android's Base64 decoder throws IllegalArgumentException on malformed input, and undecodable
     * image bytes give INVALID_FORMAT. A 40 x 20 bitmap gives the box left 0, right 40, top 20,
     * bottom 0.
     */
    public final synchronized void setImageData(String base64Png) throws PDFError {
        byte[] data = Base64.decode(base64Png, Base64.DEFAULT);
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null)
            throw new PDFError(PDFError.PDF_ERR_INVALID_FORMAT);
        setBoundingBoxNative(0, bitmap.getWidth(), bitmap.getHeight(), 0);
    }

    @Override
    protected void writePdf(PDPageContentStream cs, PDDocument doc) throws IOException {
        // Without a bitmap the stream gets nothing from this object.
        if (bitmap == null)
            return;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Pixels are copied as ARGB ints with row stride w into a BufferedImage of the same size,
        // which LosslessFactory then encodes.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        cs.drawImage(LosslessFactory.createFromImage(doc, image), 0, 0, w, h);
    }

    /**
     * An image is kept as PNG data in its profile, not in XML; the element holds its properties.
     */
    @Override
    protected synchronized void writeXml(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, CONTENT_OBJECT_TAG);
        serializer.attribute(null, XML_NAME, "content-image");
        writeXmlProperties(serializer);
        serializer.endTag(null, CONTENT_OBJECT_TAG);
    }
}
