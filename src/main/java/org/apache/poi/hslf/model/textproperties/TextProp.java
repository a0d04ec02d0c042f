package org.apache.poi.hslf.model.textproperties;

/**
 * A text property of a binary style record: its name, the size of its value in the record (bytes),
 * the mask bit that says it is present, and its value.
 */
public class TextProp implements Cloneable {
    protected final String name;
    protected final int sizeOfDataBlock;
    protected final int mask;
    protected int dataValue;

    public TextProp(int sizeOfDataBlock, int mask, String name) {
        this.sizeOfDataBlock = sizeOfDataBlock;
        this.mask = mask;
        this.name = name;
    }

    /** The name. */
    public final String b() {
        return name;
    }

    /** The size of the value in the record, in bytes. */
    public int c() {
        return sizeOfDataBlock;
    }

    /** The value. */
    public int d() {
        return dataValue;
    }

    public void a(int value) {
        dataValue = value;
    }

    /** The mask bit that marks the property present. */
    public int e() {
        return mask;
    }

    @Override
    public TextProp clone() {
        try {
            return (TextProp) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
