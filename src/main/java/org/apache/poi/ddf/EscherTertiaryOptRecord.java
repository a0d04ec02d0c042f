package org.apache.poi.ddf;

/**
 * A shape's tertiary options.
 */
public class EscherTertiaryOptRecord extends EscherOptRecord {
    public EscherTertiaryOptRecord() {
        recordId = (short) 0xF122;
    }
}
