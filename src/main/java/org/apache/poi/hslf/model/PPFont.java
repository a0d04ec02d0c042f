package org.apache.poi.hslf.model;

/**
 * A font of the presentation's font list: character set, clipping and pitch-and-family bytes, and
 * the face name.
 */
public class PPFont {
    public int _charset;
    public int _clip;
    public int _pitchAndFamily;
    public String _name;

    /** The face name. */
    public String a() {
        return _name;
    }

    /** The first flags byte (the character set). */
    public int b() {
        return _charset;
    }

    /** The second flags byte. */
    public int c() {
        return _clip;
    }

    /** The font type: TrueType. */
    public int d() {
        return 4;
    }

    /** The pitch and family. */
    public int e() {
        return _pitchAndFamily;
    }

    public PPFont(int charset, int clip, int pitchAndFamily, String name) {
        _charset = charset;
        _clip = clip;
        _pitchAndFamily = pitchAndFamily;
        _name = name;
    }
}
