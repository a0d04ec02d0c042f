/*
 * Reads and rebuilds a property set stream: a 24-byte header, a section count at byte 24, then one
 * 20-byte entry per section (a 16-byte format id and the section's offset), followed by the
 * section bodies. Reading keeps the header bytes as read and passes each section's bytes to
 * Section, while writing recomputes the count and the offsets from the sections' current bodies.
 */
package org.apache.poi.hpsf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.util.LittleEndian;

/**
 * A property set stream (the summary information of an office document): its sections.
 */
public class PropertySet {
    /** The format id of the summary information. */
    public static final byte[] SUMMARY = {(byte) 0xE0, (byte) 0x85, (byte) 0x9F, (byte) 0xF2, (byte) 0xF9, 0x4F, 0x68,
            0x10, (byte) 0xAB, (byte) 0x91, 0x08, 0x00, 0x2B, 0x27, (byte) 0xB3, (byte) 0xD9};
    private final List<Section> sections = new ArrayList<Section>();
    private byte[] header = new byte[24];

    private PropertySet() {
    }

    /** A new property set with one section of a format id. */
    public static PropertySet create(byte[] formatId) {
        PropertySet set = new PropertySet();
        LittleEndian.b(set.header, 0, 0xFFFE);
        LittleEndian.c(set.header, 4, 0x00020A00);
        set.sections.add(new Section(formatId));
        return set;
    }

    /** Reads a property set stream. */
    public PropertySet(byte[] data) throws IOException {
        // At least 28 bytes (the header plus the count) are needed.
        if (data.length < 28 || LittleEndian.b(data, 0) != 0xFFFE) throw new IOException("not a property set");
        System.arraycopy(data, 0, header, 0, 24);
        int count = LittleEndian.c(data, 24);
        // The loop stops at the first entry that would run past the data, so a count larger than
        // the stream holds is tolerated; 60 bytes allow the entry at 28..48 but not the one at
        // 48..68.
        for (int i = 0; i < count && 28 + 20 * i + 20 <= data.length; i++) {
            byte[] formatId = new byte[16];
            System.arraycopy(data, 28 + 20 * i, formatId, 0, 16);
            int offset = LittleEndian.c(data, 28 + 20 * i + 16);
            // An offset that is not positive, or that leaves no room for the section's 8-byte size
            // and count, is skipped rather than failing.
            if (offset > 0 && offset + 8 <= data.length) sections.add(Section.a(formatId, data, offset));
        }
        // This makes sure getFirstSection finds index 0 on a set that was read.
        if (sections.isEmpty()) throw new IOException("no section");
    }

    /** The first section. */
    public final Section getFirstSection() {
        return sections.get(0);
    }

    /** The author (property 4 of the summary information), or null. */
    public final String getAuthor() {
        return getFirstSection().b(4);
    }

    public final void a(OutputStream out) throws IOException {
        // Bodies start right after the entry table; with two sections the first goes at 28 + 40 =
        // 68 and the second at 68 plus the first body's length.
        byte[] head = new byte[28 + 20 * sections.size()];
        System.arraycopy(header, 0, head, 0, 24);
        LittleEndian.c(head, 24, sections.size());
        List<byte[]> bodies = new ArrayList<byte[]>();
        int offset = head.length;
        for (int i = 0; i < sections.size(); i++) {
            byte[] body = sections.get(i).a();
            System.arraycopy(sections.get(i).formatId, 0, head, 28 + 20 * i, 16);
            LittleEndian.c(head, 28 + 20 * i + 16, offset);
            offset += body.length;
            bodies.add(body);
        }
        out.write(head);
        for (byte[] b : bodies) out.write(b);
    }
}
