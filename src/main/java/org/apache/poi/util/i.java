package org.apache.poi.util;

/** A whole number that can be changed where it is handed on (a counter). */
public final class i {
    public int a;

    public i(int value) {
        a = value;
    }
}
