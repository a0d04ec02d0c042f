package org.apache.poi.poifs.property;

/**
 * One directory entry of an OLE2 compound file: a storage, a stream or the root.
 */
public final class Property {
    public static final byte STORAGE = 1;
    public static final byte STREAM = 2;
    public static final byte ROOT = 5;
    /** No entry: the value of an empty sibling or child link. */
    public static final int NONE = -1;

    /** Name. */
    public String b;
    public byte type;
    public int left = NONE;
    public int right = NONE;
    public int child = NONE;
    /** First sector (or mini sector) of the data. */
    public int start;
    public long size;

    public boolean isDirectory() {
        return type == STORAGE || type == ROOT;
    }
}
