/*
 * Changes shapes in place before the binary save, where they hold what that format can't.
 * processors is indexed by the kind numbers in the class comment, so indexes 0 and 2 both run the
 * effects conversion, 1 turns fill type 10 into 5, and 3 does nothing. Every processor inherits
 * getResult from Keep and returns null, so the processed shape itself is kept.
 */
package com.dalnevia.office.powerpoint.save.ppt.convert;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalnevia.office.powerpoint.DocumentSource;
import com.dalnevia.office.powerpoint.formats.com.wordoffice.ZipPictureData;
import com.dalnevia.office.powerpoint.save.ppt.ShapeProcessor;

import java.io.ByteArrayOutputStream;

import org.apache.poi.hslf.model.Fill;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.bitmap.BitmapEffect;
import org.apache.poi.hslf.usermodel.PictureData;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * What a presentation read from DrawingML holds that the binary format can't, made into what it
 * can before saving: 0 picture fills with effects (the effects drawn into a new picture), 1
 * circular gradients (as the binary format's centred gradient), 2 pictures with effects, 3 legacy
 * vector drawings (none reach here).
 */
public class ShapeConverters {
    public final ShapeProcessor[] processors;
    private final SlideShow presentation;

    public ShapeConverters(DocumentSource source, SlideShow presentation) {
        this.presentation = presentation;
        processors = new ShapeProcessor[] {new EffectsToPicture(), new CircularGradient(), new EffectsToPicture(),
                new Keep()};
    }

    /** Keeps the shape as it is. */
    private static class Keep implements ShapeProcessor {
        @Override
        public void process(Shape shape) {
        }

        @Override
        public Shape getResult() {
            return null;
        }
    }

    private static final class CircularGradient extends Keep {
        @Override
        public void process(Shape shape) {
            // Only fill type 10 is changed, and it becomes 5; every other fill is left as it is.
            if (shape.getFill().e() == 10) shape.getFill().a(5);
        }
    }

    private final class EffectsToPicture extends Keep {
        @Override
        public void process(Shape shape) {
            Fill fill = shape.getFill();
            BitmapEffect[] effects = fill.t();
            // A picture uses its own picture index and any other shape uses its fill's j(). With
            // no effects, or no picture data at that index, nothing changes.
            int index = shape instanceof org.apache.poi.hslf.model.Picture
                    ? ((org.apache.poi.hslf.model.Picture) shape).getPictureIndex() : fill.j();
            PictureData picture = presentation.getPictureData(index);
            if (effects == null || picture == null) return;
            try {
                byte[] data = picture.getData();
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) return;
                // The decoded bitmap is copied into a mutable ARGB_8888 bitmap so its pixels can
                // be rewritten, and each pixel passes through the effects in array order.
                Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                int[] pixels = new int[copy.getWidth() * copy.getHeight()];
                copy.getPixels(pixels, 0, copy.getWidth(), 0, 0, copy.getWidth(), copy.getHeight());
                for (int i = 0; i < pixels.length; i++) {
                    for (BitmapEffect e : effects) pixels[i] = e.a(pixels[i], shape.getSheet());
                }
                copy.setPixels(pixels, 0, copy.getWidth(), 0, 0, copy.getWidth(), copy.getHeight());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The result is encoded as PNG, where the quality value of 100 has no effect, and
                // added to the picture list. Its new index then replaces the old one on the
                // picture or in the fill.
                copy.compress(Bitmap.CompressFormat.PNG, 100, out);
                int newIndex = presentation.pictureList.a(new ZipPictureData("effects.png", out.toByteArray()));
                if (shape instanceof org.apache.poi.hslf.model.Picture) {
                    ((org.apache.poi.hslf.model.Picture) shape)._pictureIndex = newIndex;
                } else {
                    fill.b(newIndex);
                }
                // Property 3033 is set to null only after the new picture is in place.
                shape.a((short) 3033, null);
            } catch (Exception e) {
                // the picture stays as it is, without its effects
            }
        }
    }
}
