/*
 * Picture-effect attribute names held as bytes, encoded by getBytes with the platform's default
 * charset.
 */
package com.dalnevia.office.powerpoint.formats.attributes;

/** Attribute names of DrawingML's picture effects. */
public final class EffectAttributes {
    private EffectAttributes() {
    }

    public static final byte[] CONTRAST = "contrast".getBytes();
    public static final byte[] BRIGHT = "bright".getBytes();
    public static final byte[] AMOUNT = "amt".getBytes();
}
