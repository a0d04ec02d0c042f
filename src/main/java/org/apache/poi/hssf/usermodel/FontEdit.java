package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.record.FontRecord;

/**
 * Which attributes of a font an edit changes, with their values: size b (twentieths of a point, c set),
 * italic d (e set), strikeout f (g set), colour h (ARGB, i set), weight j (k set), super/subscript l
 * (m set), underline n (o set), name p (q set). a tells that a font has been taken in; fonts taken in
 * after the first clear the marks of the attributes in which they differ.
 */
public class FontEdit {
    public boolean a;
    public short b;
    public boolean c;
    public boolean d;
    public boolean e;
    public boolean f;
    public boolean g;
    public int h;
    public boolean i;
    public short j;
    public boolean k;
    public short l;
    public boolean m;
    public byte n;
    public boolean o;
    public String p;
    public boolean q;

    /** Forgets everything. */
    public void a() {
        a = false;
        b = 0;
        c = d = e = f = g = i = k = m = o = q = false;
        h = 0;
        j = 0;
        l = 0;
        n = 0;
        p = null;
    }

    /** Takes in a font: the first sets every value and mark, later ones clear the marks where they differ. */
    public void a(HSSFFont font) {
        if (font == null)
            return;
        FontRecord r = font.a;
        int color = 0xFF000000 | r._color;
        if (!a) {
            a = true;
            b = r.field_1_font_height;
            d = r.f();
            f = r.g();
            h = color;
            j = r.field_4_bold_weight;
            l = r.field_5_super_sub_script;
            n = r.field_6_underline;
            p = r.field_11_font_name;
            c = e = g = i = k = m = o = q = true;
            return;
        }
        c &= b == r.field_1_font_height;
        e &= d == r.f();
        g &= f == r.g();
        i &= h == color;
        k &= j == r.field_4_bold_weight;
        m &= l == r.field_5_super_sub_script;
        o &= n == r.field_6_underline;
        q &= p != null && p.equals(r.field_11_font_name);
    }

    /** Sets the marked attributes of the target font to their values in the source font. */
    void applyTo(FontRecord target, FontRecord source) {
        if (c)
            target.field_1_font_height = source.field_1_font_height;
        if (e)
            target.italic(source.f());
        if (g)
            target.strikeout(source.g());
        if (i) {
            target._color = source._color;
            target.field_3_color_palette_index = source.field_3_color_palette_index;
        }
        if (k)
            target.field_4_bold_weight = source.field_4_bold_weight;
        if (m)
            target.field_5_super_sub_script = source.field_5_super_sub_script;
        if (o)
            target.field_6_underline = source.field_6_underline;
        if (q)
            target.field_11_font_name = source.field_11_font_name;
    }
}
