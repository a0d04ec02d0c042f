package org.apache.poi.hssf.usermodel;

import android.graphics.Typeface;

import org.apache.poi.hssf.record.FontRecord;

/**
 * A font of the workbook (its FONT record a and index b), or a font being put together (index -1) that
 * the workbook registers when a style with it is applied.
 */
public class HSSFFont {
    /** The font's record. */
    public final FontRecord a;
    /** The font's index in the workbook, or -1. */
    public short b;
    private Typeface typeface;

    public HSSFFont(FontRecord record, short index) {
        this.a = record;
        this.b = index;
    }

    /** The size in points. */
    public float a() {
        return a.field_1_font_height / 20.0F;
    }

    /** Sets the size in points. */
    public void a(short points) {
        a.field_1_font_height = (short) (points * 20);
        typeface = null;
    }

    /** Sets the font name. */
    public void a(String name) {
        a.field_11_font_name = name == null ? "" : name;
        typeface = null;
    }

    /** Sets whether the font is italic. */
    public void a(boolean italic) {
        a.italic(italic);
        typeface = null;
    }

    /** Sets whether the font is struck out. */
    public void b(boolean strikeout) {
        a.strikeout(strikeout);
    }

    /** Sets the underline (0 none, 1 single, 2 double, 0x21 single accounting, 0x22 double accounting). */
    public void a(byte underline) {
        a.field_6_underline = underline;
    }

    /** Sets the weight (400 normal, 700 bold). */
    public void b(short weight) {
        a.field_4_bold_weight = weight;
        typeface = null;
    }

    /** Sets the colour (ARGB) through the workbook's palette. */
    public void a(HSSFWorkbook workbook, int color) {
        a._color = color & 0xFFFFFF;
        byte[] rgb = org.apache.poi.hssf.b.PaletteColor.a(color);
        HSSFPalette palette = workbook != null ? workbook.j.s() : new HSSFPalette(null);
        a.field_3_color_palette_index = palette.c(rgb[0], rgb[1], rgb[2]).a();
    }

    /** Keeps the typeface the font draws with (null forgets it). */
    public void a(Typeface face) {
        typeface = face;
    }

    /** The typeface the font draws with. */
    public Typeface c() {
        if (typeface == null) {
            int style = (a.field_4_bold_weight >= 700 ? Typeface.BOLD : 0) | (a.f() ? Typeface.ITALIC : 0);
            typeface = Typeface.create(a.field_11_font_name, style);
        }
        return typeface;
    }

    /** Whether the font is bold. */
    public boolean d() {
        return a.field_4_bold_weight >= 700;
    }

    /** The colour as opaque ARGB. */
    public int e() {
        return 0xFF000000 | a._color;
    }
}
