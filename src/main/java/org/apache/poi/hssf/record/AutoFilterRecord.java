package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * AUTOFILTER: the filter of one column of an autofilter: up to two conditions (10-byte DOPERs, with their
 * texts), or a top-N filter.
 */
public final class AutoFilterRecord extends Record {
    public static final short sid = 0x9E;
    private short entry;
    private short options;
    private byte[] doper1 = new byte[10];
    private byte[] doper2 = new byte[10];
    private String text1;
    private String text2;

    public AutoFilterRecord() {
    }

    public AutoFilterRecord(RecordInputStream in) {
        entry = in.readShort();
        options = in.readShort();
        doper1 = in.readBytes(10);
        doper2 = in.readBytes(10);
        text1 = readText(in, doper1);
        text2 = readText(in, doper2);
    }

    private static String readText(RecordInputStream in, byte[] doper) {
        if (doper[0] != 6 || in.remaining() < 1)
            return null;
        int length = doper[6] & 0xFF;
        return in.readStringOfLength(length);
    }

    /** The column, counted from the filter's first. */
    public int e() {
        return entry;
    }

    /** Whether the two conditions are joined with AND. */
    public boolean f() {
        return (options & 3) == 0;
    }

    /** The first condition's DOPER, or null when unused. */
    public byte[] g() {
        return doper1[0] == 0 ? null : doper1;
    }

    public String h() {
        return text1;
    }

    public byte[] i() {
        return doper2[0] == 0 ? null : doper2;
    }

    public String j() {
        return text2;
    }

    /** Whether this is a top-N filter. */
    public boolean k() {
        return (options & 0x10) != 0;
    }

    /** N of a top-N filter. */
    public int l() {
        return (options >> 7) & 0x1FF;
    }

    /** Top (not bottom). */
    public boolean m() {
        return (options & 0x20) != 0;
    }

    /** Percent (not items). */
    public boolean n() {
        return (options & 0x40) != 0;
    }

    public void a(short column) {
        entry = column;
    }

    public void b(short options) {
        this.options = options;
    }

    public void a(byte[] doper) {
        doper1 = doper.clone();
    }

    public void b(byte[] doper) {
        doper2 = doper.clone();
    }

    public void a(String text) {
        text1 = text;
    }

    public void b(String text) {
        text2 = text;
    }

    private static int textSize(String text, byte[] doper) {
        return text == null || doper[0] != 6 ? 0 : 1 + Math.min(text.length(), doper[6] & 0xFF) * 2;
    }

    private static void writeText(LittleEndianOutput out, String text, byte[] doper) {
        if (text == null || doper[0] != 6)
            return;
        out.writeByte(1);
        out.writeChars(text.substring(0, Math.min(text.length(), doper[6] & 0xFF)), true);
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        return 24 + textSize(text1, doper1) + textSize(text2, doper2);
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(entry);
        out.writeShort(options);
        out.write(doper1);
        out.write(doper2);
        writeText(out, text1, doper1);
        writeText(out, text2, doper2);
    }
}
