package org.apache.poi.ddf;

/**
 * A shape's secondary options.
 */
public class EscherSecondaryOptRecord extends EscherOptRecord {
    public EscherSecondaryOptRecord() {
        recordId = (short) 0xF121;
    }
}
