/*
 * Keeps each property as its raw value bytes in a TreeMap keyed by id, so writing goes in
 * ascending id order. Reading cuts each value out of the stream using the gaps between property
 * offsets, b decodes only string types, setProperty stores a new string, and a() rebuilds the
 * offset table. Property 1's code page selects the charset for both decoding and encoding.
 */
package org.apache.poi.hpsf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.util.LittleEndian;

/**
 * A section of a property set: its format id and its properties by id, each kept as its type and
 * value bytes so that what is not changed is written back as read. Strings are VT_LPSTR (30) in the
 * section's code page (property 1).
 */
public class Section {
    public final byte[] formatId;
    private final Map<Integer, byte[]> values = new TreeMap<Integer, byte[]>();

    public Section(byte[] formatId) {
        this.formatId = formatId;
    }

    /** Reads the section at offset of a stream. */
    static Section a(byte[] formatId, byte[] data, int offset) {
        Section s = new Section(formatId);
        int size = LittleEndian.c(data, offset);
        int count = LittleEndian.c(data, offset + 4);
        int[] ids = new int[count];
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = LittleEndian.c(data, offset + 8 + 8 * i);
            offsets[i] = LittleEndian.c(data, offset + 12 + 8 * i);
        }
        for (int i = 0; i < count; i++) {
            int start = offsets[i];
            int end = size;
            // A value ends at the nearest other offset past its start, or else at the section
            // size; offsets 24, 48, 40 with size 80 give 24..40, 48..80 and 40..48.
            for (int k = 0; k < count; k++) if (offsets[k] > start && offsets[k] < end) end = offsets[k];
            // Offsets inside the 8-byte header, empty values and values past the data are dropped,
            // not thrown on.
            if (start < 8 || end <= start || offset + end > data.length) continue;
            byte[] v = new byte[end - start];
            System.arraycopy(data, offset + start, v, 0, v.length);
            s.values.put(ids[i], v);
        }
        return s;
    }

    private Charset charset() {
        byte[] cp = values.get(1);
        // The code page is taken from bytes 4..5 of property 1's value; with no such value, 1252
        // is used.
        int codepage = cp != null && cp.length >= 6 ? LittleEndian.b(cp, 4) : 1252;
        if (codepage == 1200) return StandardCharsets.UTF_16LE;
        if (codepage == 65001) return StandardCharsets.UTF_8;
        // Other code pages are tried as windows-N, and an unknown or unsupported name falls back
        // to ISO-8859-1.
        try {
            return Charset.forName("windows-" + codepage);
        } catch (RuntimeException e) {
            return StandardCharsets.ISO_8859_1;
        }
    }

    /** A string property, or null. */
    public final String b(int id) {
        byte[] v = values.get(id);
        if (v == null || v.length < 8) return null;
        int type = LittleEndian.c(v, 0);
        int count = LittleEndian.c(v, 4);
        if (type == 30) {
            // For type 30 the count is in bytes, clipped to the bytes present, and the text ends
            // at its first NUL.
            String s = new String(v, 8, Math.max(0, Math.min(count, v.length - 8)), charset());
            int end = s.indexOf('\0');
            return end < 0 ? s : s.substring(0, end);
        }
        if (type == 31) {
            // For type 31 the count is in 16-bit units, so it is doubled.
            String s = new String(v, 8, Math.max(0, Math.min(count * 2, v.length - 8)), StandardCharsets.UTF_16LE);
            int end = s.indexOf('\0');
            return end < 0 ? s : s.substring(0, end);
        }
        return null;
    }

    /** Sets a string property. */
    public final void setProperty(int id, String value) {
        // The count includes the NUL and the value is padded to 4; "abc" in a single-byte code
        // page gives 4 bytes and a 12-byte value.
        byte[] text = (value + "\0").getBytes(charset());
        int padded = (text.length + 3) & ~3;
        byte[] v = new byte[8 + padded];
        LittleEndian.c(v, 0, 30);
        LittleEndian.c(v, 4, text.length);
        System.arraycopy(text, 0, v, 8, text.length);
        values.put(id, v);
    }

    /** The section as bytes. */
    final byte[] a() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int count = values.size();
        // Values follow the header and an 8-byte entry per property; values of 12 and 10 bytes go
        // at 24 and 36, for a size of 48.
        int pos = 8 + 8 * count;
        byte[] table = new byte[8 * count];
        int i = 0;
        for (Map.Entry<Integer, byte[]> entry : values.entrySet()) {
            LittleEndian.c(table, 8 * i, entry.getKey());
            LittleEndian.c(table, 8 * i + 4, pos);
            byte[] v = entry.getValue();
            int padded = (v.length + 3) & ~3;
            body.write(v, 0, v.length);
            for (int p = v.length; p < padded; p++) body.write(0);
            pos += padded;
            i++;
        }
        byte[] out = new byte[pos];
        LittleEndian.c(out, 0, pos);
        LittleEndian.c(out, 4, count);
        System.arraycopy(table, 0, out, 8, table.length);
        byte[] b = body.toByteArray();
        System.arraycopy(b, 0, out, 8 + table.length, b.length);
        return out;
    }
}
