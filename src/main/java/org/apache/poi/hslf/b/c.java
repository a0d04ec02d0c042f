package org.apache.poi.hslf.b;

/** A boolean text property as stated or not: b() whether it is set, a() its value (false when unset). */
public final class c {
    public static final c UNSET = new c(false, false);

    private final boolean set;
    private final boolean value;

    public c(boolean set, boolean value) {
        this.set = set;
        this.value = value;
    }

    /** The flag for a property value: set when it is a Boolean (or a number, non-zero meaning true). */
    public static c of(Object value) {
        if (value instanceof Boolean) return new c(true, (Boolean) value);
        if (value instanceof Number) return new c(true, ((Number) value).intValue() != 0);
        return UNSET;
    }

    public boolean a() {
        return value;
    }

    public boolean b() {
        return set;
    }
}
