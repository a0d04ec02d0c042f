/*
 * Copies parsed fill properties onto a shape in one static call. A null input changes nothing, and
 * a fill type of -1 makes one shape call and stops. Any other type sets the fill's type, then any
 * colours given, the gradient stops, the picture and, for type 7 only, the gradient angle, in that
 * order.
 */
package com.fenlerel.drawml.reader.styles;

import com.dalnevia.office.OOXML.PowerPointDrawML.theme.FillProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.model.Fill;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.color.PPColor;

/**
 * Gives a shape a DrawingML fill: type, colours, gradient stops and picture.
 */
public final class FillApplier {
    private FillApplier() {
    }

    public static void apply(FillProperties fp, Shape shape) {
        if (fp == null) return;
        if (fp.fillType == -1) {
            shape.d(false);
            return;
        }
        shape.d(true);
        Fill fill = shape.getFill();
        fill.a(fp.fillType);
        if (fp.foreColor != null) fill.a(fp.foreColor);
        if (fp.backColor != null) fill.b(fp.backColor);
        if (!fp.gradientColors.isEmpty()) {
            // Stops are passed only when there are gradient colours, and the colour list is copied
            // before it is handed over.
            List<PPColor> colors = new ArrayList<PPColor>(fp.gradientColors);
            List<Float> positions = new ArrayList<Float>();
            // Positions are whole numbers divided by 100, so 50 becomes 0.5f.
            for (Integer p : fp.gradientPositions) positions.add(p / 100f);
            fill.a(colors, positions);
        }
        if (fp.pictureData != -1) fill.b(fp.pictureData);
        if (fp.fillType == 7) shape.a((short) 395, fp.gradientAngle);
    }
}
