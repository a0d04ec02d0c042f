package org.apache.poi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A record of the binary office formats, as the presentation and drawing records have it in
 * common: an 8-byte header (version and instance, type, length) and a body, which may hold child
 * records.
 */
public abstract class BaseRecord {
    /** The record type (the header's type field) as a short. */
    public abstract short aU_();

    /** The record as the file holds it, header included. */
    public abstract byte[] aR_();

    /** The child records, or an empty list. */
    public List<BaseRecord> d() {
        return Collections.emptyList();
    }

    /** The records of a type among the children and their descendants, depth first. */
    public final List<BaseRecord> a(short type) {
        List<BaseRecord> found = new ArrayList<BaseRecord>();
        collect(this, type, found);
        return found;
    }

    private static void collect(BaseRecord parent, short type, List<BaseRecord> found) {
        for (BaseRecord child : parent.d()) {
            if (child == null) continue;
            if (child.aU_() == type) found.add(child);
            collect(child, type, found);
        }
    }

    /** The instance of a record header: the upper 12 bits of its first 16-bit word. */
    public static int a(byte[] header) {
        return ((header[0] & 0xFF) | (header[1] & 0xFF) << 8) >>> 4;
    }
}
