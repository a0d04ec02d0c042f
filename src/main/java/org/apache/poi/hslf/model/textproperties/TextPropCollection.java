package org.apache.poi.hslf.model.textproperties;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.util.LittleEndian;

/**
 * The text properties of a style run: those present (a), kept in the order of their definition,
 * and the mask read from the file (c). Reads and writes the properties as the binary format has
 * them: a mask, then each property present, in definition order.
 */
public class TextPropCollection {
    /** The paragraph properties, in the order they are stored. */
    public static TextProp[] paragraphTypes() {
        return new TextProp[] {new ParagraphFlagsTextProp(), new TextProp(2, 0x80, "bullet.char"),
                new TextProp(2, 0x10, "bullet.font"), new TextProp(2, 0x40, "bullet.size"),
                new TextProp(4, 0x20, "bullet.color"), new TextProp(2, 0x800, "alignment"),
                new TextProp(2, 0x1000, "linespacing"), new TextProp(2, 0x2000, "spacebefore"),
                new TextProp(2, 0x4000, "spaceafter"), new TextProp(2, 0x100, "text.offset"),
                new TextProp(2, 0x400, "bullet.offset"), new TextProp(2, 0x8000, "defaultTabSize"),
                new TextProp(0, 0x100000, "tabStops"), new TextProp(2, 0x10000, "fontAlign"),
                new TextProp(2, 0xE0000, "wrapFlags"), new TextProp(2, 0x200000, "textDirection")};
    }

    /** The character properties, in the order they are stored. */
    public static TextProp[] characterTypes() {
        return new TextProp[] {new CharFlagsTextProp(), new TextProp(2, 0x10000, "font.index"),
                new TextProp(2, 0x200000, "asian.font.index"), new TextProp(2, 0x400000, "ansi.font.index"),
                new TextProp(2, 0x800000, "symbol.font.index"), new TextProp(2, 0x20000, "font.size"),
                new TextProp(4, 0x40000, "font.color"), new TextProp(2, 0x80000, "superscript"),
                new TextProp(0, 0x100000, "pp10ext"), new TextProp(0, 0x1000000, "newAsian.font.index"),
                new TextProp(0, 0x2000000, "cs.font.index"), new TextProp(0, 0x4000000, "pp11ext")};
    }

    public final List<TextProp> a = new ArrayList<TextProp>();
    public int c;
    /** Every property a collection may hold: the paragraph ones, then the character ones. */
    private static final TextProp[] ALL;

    static {
        TextProp[] p = paragraphTypes(), c = characterTypes();
        ALL = new TextProp[p.length + c.length];
        System.arraycopy(p, 0, ALL, 0, p.length);
        System.arraycopy(c, 0, ALL, p.length, c.length);
    }

    private final TextProp[] types = ALL;
    /** The stored tab stop bytes (count, then the stops), as read. */
    private byte[] tabStopData;

    /** A new instance of the property at an index of ALL. */
    private static TextProp freshType(int i) {
        TextProp[] p = paragraphTypes();
        return i < p.length ? p[i] : characterTypes()[i - p.length];
    }

    /** The property of a name, or null. */
    public final TextProp a(String name) {
        for (TextProp p : a) {
            if (p.b().equals(name)) return p;
        }
        return null;
    }

    /** The property of a name, added in its place when absent. */
    public final TextProp b(String name) {
        TextProp found = a(name);
        if (found != null) return found;
        for (int i = 0; i < types.length; i++) {
            if (types[i].b().equals(name)) {
                TextProp p = freshType(i);
                int at = 0;
                while (at < a.size() && indexOf(a.get(at).b()) < i) at++;
                a.add(at, p);
                return p;
            }
        }
        throw new IllegalArgumentException("no text property " + name);
    }

    private int indexOf(String name) {
        for (int i = 0; i < types.length; i++) {
            if (types[i].b().equals(name)) return i;
        }
        return types.length;
    }

    /**
     * Reads the paragraph or character properties a mask says are present, from offset; answers
     * the bytes read.
     */
    public final int a(int mask, byte[] data, int offset, boolean paragraph) {
        c = mask;
        int pos = offset;
        for (TextProp type : paragraph ? paragraphTypes() : characterTypes()) {
            if ((mask & type.e()) == 0) continue;
            TextProp p = type.clone();
            if ("tabStops".equals(p.b())) {
                int count = pos + 2 <= data.length ? LittleEndian.b(data, pos) : 0;
                int end = Math.min(pos + 2 + 4 * count, data.length);
                tabStopData = Arrays.copyOfRange(data, pos, Math.max(pos, end));
                a.add(p);
                pos += 2 + 4 * count;
                continue;
            }
            if (p.c() == 0) continue;
            if (pos + p.c() > data.length) break;
            int value = p.c() == 2 ? LittleEndian.a(data, pos) : LittleEndian.c(data, pos);
            if (p instanceof BitMaskTextProp) {
                ((BitMaskTextProp) p).b(mask & p.e());
            }
            p.a(value);
            a.add(p);
            pos += p.c();
        }
        return pos - offset;
    }

    /** The mask of the properties present. */
    public final int d() {
        int mask = 0;
        for (TextProp p : a) {
            if ("tabStops".equals(p.b()) && tabStopData == null) continue;
            mask |= p instanceof BitMaskTextProp ? ((BitMaskTextProp) p).f() : p.e();
        }
        return mask;
    }

    /** Writes the mask and the properties. */
    public final void a(OutputStream out) throws IOException {
        byte[] b = new byte[4];
        LittleEndian.c(b, 0, d());
        out.write(b);
        for (TextProp p : a) {
            if (p.c() == 2) {
                LittleEndian.a(b, 0, (short) p.d());
                out.write(b, 0, 2);
            } else if (p.c() == 4) {
                LittleEndian.c(b, 0, p.d());
                out.write(b, 0, 4);
            } else if ("tabStops".equals(p.b()) && tabStopData != null) {
                out.write(tabStopData);
            }
        }
    }
}
