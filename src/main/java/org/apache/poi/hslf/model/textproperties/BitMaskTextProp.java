package org.apache.poi.hslf.model.textproperties;

/**
 * A text property made of flags: each sub-property has a name and a bit; the collection's mask
 * says which of them are present, the value says which are on.
 */
public class BitMaskTextProp extends TextProp {
    public final String[] subPropNames;
    public final int[] subPropMasks;
    public final boolean[] subPropMatches;
    /** The sub-properties present, as their bits. */
    private int present;

    public BitMaskTextProp(int size, int mask, String name, String[] subPropNames) {
        super(size, mask, name);
        this.subPropNames = subPropNames;
        subPropMasks = new int[subPropNames.length];
        subPropMatches = new boolean[subPropNames.length];
        for (int i = 0; i < subPropNames.length; i++) {
            subPropMasks[i] = 1 << i;
        }
    }

    /** Sets the value and which sub-properties are on. */
    @Override
    public void a(int value) {
        super.a(value);
        for (int i = 0; i < subPropMasks.length; i++) {
            subPropMatches[i] = (value & subPropMasks[i]) != 0;
        }
    }

    /** Turns a sub-property on or off. */
    public final void a(boolean on, int index) {
        subPropMatches[index] = on;
        dataValue = on ? dataValue | subPropMasks[index] : dataValue & ~subPropMasks[index];
        if (present != 0) {
            present |= subPropMasks[index];
        }
    }

    /** Sets the sub-properties present, as their bits. */
    public final void b(int presentBits) {
        present = presentBits;
    }

    /** The sub-properties present, as their bits (all of the property's when not set). */
    public final int f() {
        return present != 0 ? present : e();
    }
}
