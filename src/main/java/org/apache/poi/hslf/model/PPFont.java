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

    public PPFont(int charset, int clip, int pitchAndFamily, String name) {
        _charset = charset;
        _clip = clip;
        _pitchAndFamily = pitchAndFamily;
        _name = name;
    }
}
