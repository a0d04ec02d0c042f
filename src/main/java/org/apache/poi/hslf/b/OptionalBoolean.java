package org.apache.poi.hslf.b;

/** A boolean text property as stated or not: b() whether it is set, a() its value (false when unset). */
public final class OptionalBoolean {
    public static final OptionalBoolean UNSET = new OptionalBoolean(false, false);

    private final boolean set;
    private final boolean value;

    public OptionalBoolean(boolean set, boolean value) {
        this.set = set;
        this.value = value;
    }

    /** The flag for a property value: set when it is a Boolean (or a number, non-zero meaning true). */
    public static OptionalBoolean of(Object value) {
        if (value instanceof Boolean) return new OptionalBoolean(true, (Boolean) value);
        if (value instanceof Number) return new OptionalBoolean(true, ((Number) value).intValue() != 0);
        return UNSET;
    }

    public boolean a() {
        return value;
    }

    public boolean b() {
        return set;
    }
}
