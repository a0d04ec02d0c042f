/*
 * Parses an HLINK record into a cell range, a target string, a label and a private kind (0 web, 1
 * file, 2 place), which h(), i() and j() switch. Reading walks optional parts chosen by flag bits.
 * Writing produces one fixed layout per kind, and flags(), dataSize() and writeData() all branch
 * on the same kind so the size matches the bytes. Strings are stored without a trailing NUL after
 * reading; target() and text() add one for writing.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * HLINK: a hyperlink on a range of cells: a web address (URL moniker), a file (file moniker) or a place
 * in the workbook (text mark), and the label shown for it.
 */
public final class HyperlinkRecord extends Record {
    public static final short sid = 0x1B8;
    /**
     * guid() turns each text GUID into the byte order it has in the record.
     */
    private static final byte[] STD_LINK = guid("79EAC9D0-BAF9-11CE-8C82-00AA004BA90B");
    private static final byte[] URL_MONIKER = guid("79EAC9E0-BAF9-11CE-8C82-00AA004BA90B");
    private static final byte[] FILE_MONIKER = guid("00000303-0000-0000-C000-000000000046");
    private static final int HAS_MONIKER = 0x01;
    private static final int ABSOLUTE = 0x02;
    private static final int SITE_LABEL = 0x04;
    private static final int HAS_LOCATION = 0x08;
    private static final int HAS_LABEL = 0x10;
    private static final int HAS_FRAME = 0x80;
    private static final int UNC = 0x100;

    public int rwFirst;
    public int rwLast;
    public short colFirst;
    public short colLast;
    /** The target (URL, file path or place), ending in a NUL when set for writing. */
    public String address;
    /** The label, ending in a NUL when set for writing. */
    public String label;
    private int kind;

    public HyperlinkRecord() {
    }

    public HyperlinkRecord(RecordInputStream in) {
        rwFirst = in.readUShort();
        rwLast = in.readUShort();
        colFirst = in.readShort();
        colLast = in.readShort();
        // Skips the 16 bytes that writeData() fills with STD_LINK, then the int it writes as 2.
        in.skip(16);
        in.readInt();
        int flags = in.readInt();
        if ((flags & HAS_LABEL) != 0)
            label = readString(in);
        // A frame name, if present, is read only to move past it.
        if ((flags & HAS_FRAME) != 0)
            readString(in);
        // A UNC path is stored as a plain length-prefixed string and treated as a file link.
        if ((flags & HAS_MONIKER) != 0 && (flags & UNC) != 0) {
            address = readString(in);
            kind = 1;
        } else if ((flags & HAS_MONIKER) != 0) {
            byte[] moniker = in.readBytes(16);
            if (java.util.Arrays.equals(moniker, URL_MONIKER)) {
                // The length is in bytes, so it is halved into a character count. Cutting after
                // the first NUL drops any trailing data, so 40 bytes give at most 20 characters.
                int length = in.readInt();
                address = in.readChars(length / 2, true);
                int end = address.indexOf('\0');
                if (end >= 0)
                    address = address.substring(0, end + 1);
                kind = 0;
                // newer writers follow the URL with a GUID, serial and flags inside the same length; those are dropped after the NUL
            } else if (java.util.Arrays.equals(moniker, FILE_MONIKER)) {
                // up counts parent-directory steps, which become "..\" prefixes. With up = 2 and
                // "a.xls", the address is "..\..\a.xls".
                int up = in.readUShort();
                int ansiLength = in.readInt();
                String ansi = in.readChars(ansiLength, false);
                // Skips the 20 bytes that writeData() fills with 0xFFFF, 0xDEAD and 16 zeros.
                in.skip(2 + 2 + 16);
                int unicodeSize = in.readInt();
                String path = ansi;
                // When a 16-bit path follows, it replaces the 8-bit one. Its byte count is halved,
                // and the short that writeData() writes as 3 is skipped.
                if (unicodeSize > 0) {
                    int bytes = in.readInt();
                    in.readUShort();
                    path = in.readChars(bytes / 2, true);
                }
                StringBuilder prefix = new StringBuilder();
                for (int k = 0; k < up; k++)
                    prefix.append("..\\");
                address = prefix + path;
                kind = 1;
            }
        }
        // The location is read only if at least 4 bytes remain for its length. Without another
        // target it becomes a kind 2 link; otherwise it is appended after "#", so "file.xls" and
        // "Sheet1!A1" give "file.xls#Sheet1!A1".
        if ((flags & HAS_LOCATION) != 0) {
            int place = in.remaining();
            String location = place >= 4 ? readString(in) : "";
            if (address == null) {
                address = location;
                kind = 2;
            } else {
                if (address.endsWith("\0"))
                    address = address.substring(0, address.length() - 1);
                address = address + "#" + location;
            }
        }
        if (address != null && address.endsWith("\0"))
            address = address.substring(0, address.length() - 1);
        if (label != null && label.endsWith("\0"))
            label = label.substring(0, label.length() - 1);
        // After reading, the address is never null, and a missing label takes the address.
        if (address == null)
            address = "";
        if (label == null)
            label = address;
    }

    /**
     * Mirrors how writeData() writes the label and place: a character count, then 16-bit
     * characters.
     */
    private static String readString(RecordInputStream in) {
        int length = in.readInt();
        return in.readChars(length, true);
    }

    /** The target. */
    public String g() {
        return address;
    }

    /** The label. */
    public String f() {
        return label;
    }

    /** Makes this a link to a web address. */
    public void h() {
        kind = 0;
    }

    /** Makes this a link to a file. */
    public void i() {
        kind = 1;
    }

    /** Makes this a link to a place in the workbook. */
    public void j() {
        kind = 2;
    }

    /**
     * The first three groups are stored low byte first and the last 8 bytes in text order. For
     * example, 00000303 becomes 03 03 00 00.
     */
    private static byte[] guid(String text) {
        String hex = text.replace("-", "");
        byte[] b = new byte[16];
        long d1 = Long.parseLong(hex.substring(0, 8), 16);
        int d2 = Integer.parseInt(hex.substring(8, 12), 16);
        int d3 = Integer.parseInt(hex.substring(12, 16), 16);
        for (int k = 0; k < 4; k++)
            b[k] = (byte) (d1 >> (8 * k));
        b[4] = (byte) d2;
        b[5] = (byte) (d2 >> 8);
        b[6] = (byte) d3;
        b[7] = (byte) (d3 >> 8);
        for (int k = 0; k < 8; k++)
            b[8 + k] = (byte) Integer.parseInt(hex.substring(16 + 2 * k, 18 + 2 * k), 16);
        return b;
    }

    private String target() {
        // Adds a NUL unless one is already there; a null address becomes just the NUL.
        return address == null ? "\0" : address.endsWith("\0") ? address : address + "\0";
    }

    private String text() {
        return label == null ? "\0" : label.endsWith("\0") ? label : label + "\0";
    }

    private int flags() {
        // Place links carry a location; web and file links carry an absolute moniker. Every kind
        // has a label.
        return kind == 2 ? HAS_LOCATION | HAS_LABEL | SITE_LABEL : HAS_MONIKER | ABSOLUTE | HAS_LABEL | SITE_LABEL;
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // Counts 8 range bytes, the 16-byte GUID, the version and flags, the label count, and 2
        // bytes per label character including its NUL. A label of "Go" adds 6.
        int size = 8 + 16 + 8 + 4 + 2 * text().length();
        String target = target();
        if (kind == 2)
            size += 4 + 2 * target.length();
        else if (kind == 0)
            size += 16 + 4 + 2 * target.length();
        else
            size += 16 + 2 + 4 + target.length() + 2 + 2 + 16 + 4 + 4 + 2 + 2 * (target.length() - 1);
        return size;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(rwFirst);
        out.writeShort(rwLast);
        out.writeShort(colFirst);
        out.writeShort(colLast);
        out.write(STD_LINK);
        out.writeInt(2);
        out.writeInt(flags());
        String text = text();
        out.writeInt(text.length());
        out.writeChars(text, true);
        String target = target();
        if (kind == 2) {
            out.writeInt(target.length());
            out.writeChars(target, true);
        } else if (kind == 0) {
            out.write(URL_MONIKER);
            out.writeInt(2 * target.length());
            out.writeChars(target, true);
        } else {
            out.write(FILE_MONIKER);
            out.writeShort(0);
            out.writeInt(target.length());
            // Characters above 0xFF become '?' in this 8-bit copy; the full path follows in 16-bit
            // form.
            for (int k = 0; k < target.length(); k++)
                out.writeByte(target.charAt(k) < 0x100 ? target.charAt(k) : '?');
            out.writeShort(0xFFFF);
            out.writeShort(0xDEAD);
            out.write(new byte[16]);
            String path = target.substring(0, target.length() - 1);
            // Covers the byte-count int, the short 3 and the path without its NUL, so "a.xls"
            // gives 4 + 2 + 10 = 16.
            out.writeInt(4 + 2 + 2 * path.length());
            out.writeInt(2 * path.length());
            out.writeShort(3);
            out.writeChars(path, true);
        }
    }
}
