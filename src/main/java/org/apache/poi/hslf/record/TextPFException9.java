package org.apache.poi.hslf.record;

import java.io.ByteArrayOutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * The extended paragraph properties of a run (the 9 exception of a paragraph): its masks (a) and
 * the bullet picture (b), the auto-numbering scheme (c) and start (d), and whether the bullet is
 * auto-numbered (e).
 */
public final class TextPFException9 {
    static final int BLIP = 0x800000;
    static final int SCHEME = 0x1000000;
    static final int HAS_AUTO_NUMBER = 0x2000000;
    public int a;
    public int b;
    public short c;
    public short d;
    public short e;

    /** Whether a bullet picture is named. */
    public boolean a() {
        return (a & BLIP) != 0;
    }

    /** Whether the bullet is auto-numbered. */
    public boolean b() {
        return (a & HAS_AUTO_NUMBER) != 0 && e != 0;
    }

    /** Marks the bullet auto-numbered. */
    public void c() {
        a |= HAS_AUTO_NUMBER;
        e = 1;
    }

    /** Reads the properties at offset and answers the bytes read. */
    int a(byte[] data, int offset) {
        int pos = offset;
        a = LittleEndian.c(data, pos);
        pos += 4;
        if ((a & BLIP) != 0) { b = LittleEndian.a(data, pos); pos += 2; }
        if ((a & HAS_AUTO_NUMBER) != 0) { e = LittleEndian.a(data, pos); pos += 2; }
        if ((a & SCHEME) != 0) { c = LittleEndian.a(data, pos); d = LittleEndian.a(data, pos + 2); pos += 4; }
        return pos - offset;
    }

    void a(ByteArrayOutputStream out) {
        byte[] buf = new byte[4];
        LittleEndian.c(buf, 0, a);
        out.write(buf, 0, 4);
        if ((a & BLIP) != 0) { LittleEndian.a(buf, 0, (short) b); out.write(buf, 0, 2); }
        if ((a & HAS_AUTO_NUMBER) != 0) { LittleEndian.a(buf, 0, e); out.write(buf, 0, 2); }
        if ((a & SCHEME) != 0) {
            LittleEndian.a(buf, 0, c);
            LittleEndian.a(buf, 2, d);
            out.write(buf, 0, 4);
        }
    }
}
