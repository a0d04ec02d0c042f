/*
 * Holds one integer path parameter together with a flag marking it as a formula reference, which
 * toString shows as an @ prefix; the public constructor always clears the flag.
 */
package com.dalnevia.office.word.documentModel.properties.graphics;

import java.io.Serializable;

public class ReferenceValue implements Serializable {

    private static final long serialVersionUID = 5500607616220845434L;

    protected int _value;
    protected boolean _formulaRef;

    public ReferenceValue(int value) {

        _value = value;
        _formulaRef = false;
    }

    public final int getValue() {
        return _value;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ReferenceValue))
            return false;
        return (_formulaRef == ((ReferenceValue)o)._formulaRef &&
                _value == ((ReferenceValue)o)._value);
    }

    @Override
    public int hashCode() {
        int result = 23;
        // Example: value 5 with the flag clear gives (23*37+5)*37+0 = 31672.
        result = result * 37 + _value;
        result = result * 37 + (_formulaRef ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        if (_formulaRef)
            return "@" + Integer.toString(_value);
        return Integer.toString(_value);
    }
}
