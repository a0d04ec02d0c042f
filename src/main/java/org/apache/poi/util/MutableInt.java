package org.apache.poi.util;

/** A whole number that can be changed where it is handed on (a counter). */
public final class MutableInt {
    public int a;

    public MutableInt(int value) {
        a = value;
    }
}
