package com.google.typography.font.sfntly;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for sfntly's font factory (the library is not served by any registry): reads the fonts
 * of a TrueType file or collection into their tables and writes a font back as a TrueType file.
 */
public class FontFactory {
    private static final int COLLECTION = Tag.intValue("ttcf".getBytes());

    /** Whether the fonts read get a fingerprint of their data (this reader makes none). */
    public boolean fingerprint;

    /** The fonts of the file (several for a collection). */
    public Font[] loadFonts(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[65536];
        for (int n; (n = in.read(chunk)) > 0; )
            buffer.write(chunk, 0, n);
        byte[] file = buffer.toByteArray();
        List<Font> fonts = new ArrayList<Font>();
        if (s32(file, 0) == COLLECTION) {
            for (int f = 0, count = s32(file, 8); f < count; f++)
                fonts.add(read(file, s32(file, 12 + 4 * f)));
        } else {
            fonts.add(read(file, 0));
        }
        return fonts.toArray(new Font[fonts.size()]);
    }

    /** The font whose table directory starts at offset of file. */
    private static Font read(byte[] file, int offset) {
        TreeMap<Integer, byte[]> tables = new TreeMap<Integer, byte[]>();
        int count = u16(file, offset + 4);
        for (int t = 0; t < count; t++) {
            int record = offset + 12 + 16 * t;
            int tableOffset = s32(file, record + 8);
            int length = s32(file, record + 12);
            byte[] data = new byte[length];
            System.arraycopy(file, tableOffset, data, 0, length);
            tables.put(s32(file, record), data);
        }
        return new Font(tables);
    }

    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    private static int s32(byte[] data, int offset) {
        return u16(data, offset) << 16 | u16(data, offset + 2);
    }

    private static int checksum(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length; i += 4) {
            int word = 0;
            for (int k = 0; k < 4; k++)
                word = word << 8 | (i + k < data.length ? data[i + k] & 0xFF : 0);
            sum += word;
        }
        return sum;
    }

    /** Writes font as a TrueType file: the table directory, then the tables, each 4-aligned. */
    public void serializeFont(Font font, OutputStream out) throws IOException {
        TreeMap<Integer, byte[]> tables = new TreeMap<Integer, byte[]>(font.tables);
        int head = Tag.head;
        if (tables.containsKey(head)) {
            byte[] copy = tables.get(head).clone();
            copy[8] = copy[9] = copy[10] = copy[11] = 0;
            tables.put(head, copy);
        }
        int count = tables.size();
        int power = Integer.highestOneBit(Math.max(count, 1));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream file = new DataOutputStream(bytes);
        file.writeInt(0x00010000);
        file.writeShort(count);
        file.writeShort(power * 16);
        file.writeShort(Integer.numberOfTrailingZeros(power));
        file.writeShort(count * 16 - power * 16);
        int offset = 12 + 16 * count;
        for (Map.Entry<Integer, byte[]> table : tables.entrySet()) {
            file.writeInt(table.getKey());
            file.writeInt(checksum(table.getValue()));
            file.writeInt(offset);
            file.writeInt(table.getValue().length);
            offset += (table.getValue().length + 3) & ~3;
        }
        for (byte[] data : tables.values()) {
            file.write(data);
            file.write(new byte[((data.length + 3) & ~3) - data.length]);
        }
        byte[] result = bytes.toByteArray();
        if (tables.containsKey(head)) {
            // the font's checksum adjustment makes the whole file sum to 0xB1B0AFBA
            int adjustment = 0xB1B0AFBA - checksum(result);
            int at = 12 + 16 * tables.headMap(head).size();
            int headOffset = s32(result, at + 8);
            for (int k = 0; k < 4; k++)
                result[headOffset + 8 + k] = (byte) (adjustment >> (24 - 8 * k));
        }
        out.write(result);
    }
}
