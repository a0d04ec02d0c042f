package org.apache.poi.hslf.model.color;

import com.fenlerel.awt.Color;

import org.apache.poi.hslf.model.ColorResolver;

/**
 * A colour as a file states it: fixed, or taken from the sheet's scheme when drawn.
 */
public abstract class PPColor implements Cloneable {
    /** The colour to paint on the given sheet (which may be null: scheme colours then fall back). */
    public abstract Color a(ColorResolver sheet);

    @Override
    public PPColor clone() {
        try {
            return (PPColor) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
