/*
 * Null-tolerant equality: two nulls match, and one null never matches a non-null value.
 */
package com.dalnevia.office.util;

/**
 * Comparisons that take null.
 */
public final class CompareUtils {
    private CompareUtils() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
