/*
 * Three access levels. in() reports whether this constant equals any of its arguments, comparing
 * by identity, and returns false when given no arguments.
 */
package com.fenlerel.connect.common.beans;

public enum ShareAccess {
    read, write, none;

    public final boolean in(ShareAccess... access) {
        for (ShareAccess u:access) {
            if (this == u) {
                return true;
            }
        }
        return false;
    }
}
