package org.apache.poi.hslf.model.color;

import com.fenlerel.awt.Color;
import com.dalnevia.office.OOXML.PowerPointDrawML.transforms.ColorTransform;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.model.ColorResolver;

/**
 * A DrawingML colour: a base colour and the transforms (tint, shade, alpha, luminance...) applied
 * to it in order.
 */
public abstract class PPTXColor extends PPColor {
    public List<ColorTransform> _transforms = new ArrayList<ColorTransform>();

    /** The base colour before the transforms. */
    protected abstract Color b(ColorResolver sheet);

    public final void a(ColorTransform transform) {
        _transforms.add(transform);
    }

    @Override
    public final Color a(ColorResolver sheet) {
        Color c = b(sheet);
        for (ColorTransform t : _transforms) {
            c = t.apply(c);
        }
        return c;
    }

    /** A copy with its own list of transforms. */
    public PPTXColor c() throws CloneNotSupportedException {
        PPTXColor copy = (PPTXColor) super.clone();
        copy._transforms = new ArrayList<ColorTransform>(_transforms);
        return copy;
    }
}
