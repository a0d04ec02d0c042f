/*
 * Turns the file's flattened cell styles, whose properties OdsBaseParser copied in by local name,
 * into workbook cell styles. resolve makes each style once through make and keeps it in a Cache,
 * which callers can share across sheets. make reads font, fill, border, alignment, wrapping,
 * rotation, indent and protection properties into a new cell style and uses the lookup both for
 * font face names and for the data style holding the number format. workbook must be set before
 * resolve is called, since resolve returns null while it is null.
 */
package com.dalnevia.office.excel.ods;

import com.dalnevia.office.odf.styles.Style;
import com.dalnevia.office.odf.styles.StyleLookup;
import com.dalnevia.office.util.LengthParser;

import java.util.HashMap;

import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * Makes the workbook's cell styles from the file's cell styles: font, fill, borders, alignment,
 * wrapping, rotation, indent, protection and number format. Each file style is made once.
 */
public final class StyleHelper {

    /** The cell styles made so far, by file style. */
    public static final class Cache extends HashMap<Style, HSSFCellStyle> {
        private static final long serialVersionUID = 1L;
    }

    private final StyleLookup styleLookup;
    private final Cache cache;
    /** The workbook the styles are made in. */
    public HSSFWorkbook workbook;

    public StyleHelper(StyleLookup styleLookup, Cache cache) {
        this.styleLookup = styleLookup;
        this.cache = cache;
    }

    /** The workbook's cell style for the file's style (null for none). */
    public HSSFCellStyle resolve(Style style) {
        // Without a workbook or a style nothing is made and nothing is cached.
        if (style == null || workbook == null)
            return null;
        // The first call for a style makes and stores it; later calls return the same object.
        HSSFCellStyle made = cache.get(style);
        if (made != null)
            return made;
        made = make(style);
        cache.put(style, made);
        return made;
    }

    private HSSFCellStyle make(Style style) {
        HSSFCellStyle cell = workbook.q();
        // font
        HSSFFont font = workbook.n();
        FontRecord f = font.a;
        String size = style.get("font-size");
        // Only point sizes are read: "10pt" gives 10 * 20 = 200; other units, or an unreadable
        // number, leave the height unchanged.
        if (size != null && size.endsWith("pt")) {
            try {
                f.field_1_font_height = (short) Math.round(Double.parseDouble(size.substring(0, size.length() - 2)) * 20);
            } catch (NumberFormatException ignored) {
            }
        }
        // Only "bold" and "700" set weight 700; other weights such as "600" leave it unchanged.
        if ("bold".equals(style.get("font-weight")) || "700".equals(style.get("font-weight")))
            f.field_4_bold_weight = 700;
        f.italic("italic".equals(style.get("font-style")));
        String underline = style.get("text-underline-style");
        // Any underline style other than "none" underlines: 2 when the type is double, else 1.
        if (underline != null && !"none".equals(underline))
            f.field_6_underline = (byte) ("double".equals(style.get("text-underline-type")) ? 2 : 1);
        String strike = style.get("text-line-through-style");
        f.strikeout(strike != null && !"none".equals(strike));
        String position = style.get("text-position");
        if (position != null)
            f.field_5_super_sub_script = (short) (position.startsWith("super") ? 1 : position.startsWith("sub") ? 2 : 0);
        String name = style.get("font-name");
        // A font-name is looked up among the font faces; otherwise the family is used with single
        // quotes removed, so 'Liberation Sans' loses its quotes.
        if (name != null)
            f.field_11_font_name = styleLookup.fontFamily(name);
        else if (style.get("font-family") != null)
            f.field_11_font_name = style.get("font-family").replace("'", "");
        // Only "#rrggbb" colors are applied; any other value gives -1 and leaves the font color
        // alone.
        int color = rgb(style.get("color"));
        if (color >= 0)
            font.a(workbook, color);
        cell.a(font);
        // fill
        int background = rgb(style.get("background-color"));
        // "transparent" or a missing color gives -1 and no fill; #FFFF00 is passed as 0xFFFFFF00,
        // with the top byte set.
        if (background >= 0) {
            cell.o((short) 1);
            cell.b(0xFF000000 | background);
        }
        // borders
        String all = style.get("border");
        // A side's own border wins over the border that applies to all sides.
        border(cell, 0, style.get("border-left") != null ? style.get("border-left") : all);
        border(cell, 1, style.get("border-right") != null ? style.get("border-right") : all);
        border(cell, 2, style.get("border-top") != null ? style.get("border-top") : all);
        border(cell, 3, style.get("border-bottom") != null ? style.get("border-bottom") : all);
        // alignment
        String align = style.get("text-align");
        // center gives 2, end or right gives 3, justify gives 5, start or left gives 1, and any
        // other value gives 0.
        if (align != null)
            cell.b((short) ("center".equals(align) ? 2 : "end".equals(align) || "right".equals(align) ? 3
                    : "justify".equals(align) ? 5 : "start".equals(align) || "left".equals(align) ? 1 : 0));
        String vertical = style.get("vertical-align");
        // top gives 0, middle gives 1, and any other value gives 2.
        if (vertical != null)
            cell.c((short) ("top".equals(vertical) ? 0 : "middle".equals(vertical) ? 1 : 2));
        if ("wrap".equals(style.get("wrap-option")))
            cell.f(true);
        String rotation = style.get("rotation-angle");
        if (rotation != null) {
            try {
                // "45deg" gives 45; "315deg" gives 90 + 360 - 315 = 135; 0, 180 and negative
                // angles such as -45 set nothing.
                int degrees = (int) Math.round(Double.parseDouble(rotation.replace("deg", ""))) % 360;
                if (degrees > 0 && degrees <= 90)
                    cell.d((short) degrees);
                else if (degrees >= 270)
                    cell.d((short) (90 + 360 - degrees));
            } catch (NumberFormatException ignored) {
            }
        }
        String margin = style.get("margin-left");
        if (margin != null) {
            // Integer division drops partial levels, and the level is capped at 15.
            int indent = LengthParser.parse(margin) / 114300; // 0.125 inch a level
            if (indent > 0)
                cell.e((short) Math.min(15, indent));
        }
        String protect = style.get("cell-protect");
        if (protect != null) {
            // "hidden-and-protected" contains "protected", so it sets both flags; "formula-hidden"
            // sets only the second; "none" sets neither.
            cell.j(protect.contains("protected"));
            cell.k(protect.contains("formula-hidden") || protect.contains("hidden-and-protected"));
        }
        // number format
        String data = style.dataStyle();
        Style number = data == null ? null : styleLookup.getStyle(data);
        // Only a data style that carries a format code changes the number format.
        if (number != null && number.format != null)
            cell.a(workbook.j.a().a(number.format));
        return workbook.a(cell);
    }

    /** Sets a border side (0 left, 1 right, 2 top, 3 bottom) from "0.06pt solid #000000". */
    private void border(HSSFCellStyle cell, int side, String spec) {
        // A missing side or "none" leaves the side without a border.
        if (spec == null || spec.equals("none"))
            return;
        String[] parts = spec.trim().split("\\s+");
        double width = 0.75;
        String kind = "solid";
        int color = 0;
        // Tokens starting with # give the color, tokens starting with a digit or a dot give the
        // width in points, and any other token gives the kind; the defaults are 0.75, solid and 0.
        for (String p : parts) {
            if (p.startsWith("#"))
                color = rgb(p);
            else if (Character.isDigit(p.charAt(0)) || p.startsWith("."))
                width = LengthParser.parse(p) / 12700.0;
            else
                kind = p;
        }
        // A "none" or "hidden" kind inside the spec also leaves the side without a border.
        if ("none".equals(kind) || "hidden".equals(kind))
            return;
        // double gives 6, dotted 4, dashed 8 above 1.5pt or else 3; other kinds go by width: above
        // 2.0 gives 5, above 1.0 gives 2, else 1, so "0.06pt solid #000000" gives 1.
        short code = (short) ("double".equals(kind) ? 6 : "dotted".equals(kind) ? 4 : "dashed".equals(kind) ? (width > 1.5 ? 8 : 3)
                : width > 2.0 ? 5 : width > 1.0 ? 2 : 1);
        // A color that failed to parse, -1, is drawn as 0.
        byte[] rgb = org.apache.poi.hssf.b.PaletteColor.a(color < 0 ? 0 : color);
        short index = workbook.j.s().c(rgb[0], rgb[1], rgb[2]).a();
        switch (side) {
            case 0:
                cell.f(code);
                cell.j(index);
                break;
            case 1:
                cell.g(code);
                cell.k(index);
                break;
            case 2:
                cell.h(code);
                cell.l(index);
                break;
            default:
                cell.i(code);
                cell.m(index);
                break;
        }
    }

    /** The RGB of "#rrggbb", or -1 (transparent or none). */
    static int rgb(String value) {
        // "#ff0000" gives 0xFF0000; only the six digits after # are read, and short values,
        // "transparent" or non-hex digits give -1.
        if (value == null || !value.startsWith("#") || value.length() < 7)
            return -1;
        try {
            return Integer.parseInt(value.substring(1, 7), 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
