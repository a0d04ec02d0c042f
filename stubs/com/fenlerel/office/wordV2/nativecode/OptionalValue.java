package com.fenlerel.office.wordV2.nativecode;

/**
 * Part of the stand-in for the word processor's native engine (see wordbe_androidJNI): an
 * optional property of a format dialog. The initial value is what the selection has (merged over
 * its pieces: no initial value when they differ); the value is what the user set, "changed" when
 * it differs from the initial one; "checked" is the dialog's check box for the property.
 */
final class OptionalValue
{
    Object initial;
    boolean hasInitial;
    private boolean merged;
    Object value;
    boolean hasValue;
    boolean changed;
    boolean checked;

    static int asInt(Object value)
    {
        return value instanceof Integer ? (Integer) value : 0;
    }

    void mergeInitialValue(Object newValue)
    {
        if (!merged) {
            initial = newValue;
            hasInitial = true;
            merged = true;
        } else if (hasInitial && (initial == null ? newValue != null : !initial.equals(newValue))) {
            hasInitial = false;
            initial = null;
        }
        reset();
    }

    void setValue(Object newValue)
    {
        value = newValue;
        hasValue = true;
        checked = true;
        changed = !hasInitial || (initial == null ? newValue != null : !initial.equals(newValue));
    }

    void toggleValue(boolean on)
    {
        checked = on;
        changed = on != hasInitial;
    }

    /** Sets the value the check box stands for: the first when checked, else the second. */
    void setValueForChecked(Object checkedValue, Object uncheckedValue, boolean isChecked)
    {
        setValue(isChecked ? checkedValue : uncheckedValue);
        checked = isChecked;
    }

    void unsetValue()
    {
        value = null;
        hasValue = false;
        changed = hasInitial;
    }

    void reset()
    {
        value = initial;
        hasValue = hasInitial;
        checked = hasInitial;
        changed = false;
    }
}
