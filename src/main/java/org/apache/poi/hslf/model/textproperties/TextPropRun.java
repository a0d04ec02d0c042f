package org.apache.poi.hslf.model.textproperties;

/**
 * A run of a style record: its properties (a), the characters it covers (b) and, for paragraph
 * runs, the indent level (c).
 */
public class TextPropRun {
    public final TextPropCollection a;
    public final int b;
    public final short c;

    public TextPropRun(int charactersCovered, short level, TextPropCollection collection) {
        a = collection;
        b = charactersCovered;
        c = level;
    }
}
