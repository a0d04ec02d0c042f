package org.apache.poi.hssf.a;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.PaletteRecord;
import org.apache.poi.hssf.usermodel.ah;
import org.apache.poi.hssf.usermodel.g;

/**
 * The workbook-level part of a workbook: fonts, cell formats (XF), number formats, palette, defined
 * names and differential formats; passed to records when they are written.
 */
public final class q {
    /** The index of the default cell format. */
    private static final short DEFAULT_XF = 15;

    public final List<FontRecord> fonts = new ArrayList<>();
    public final List<ExtendedFormatRecord> formats = new ArrayList<>();
    public final List<NameRecord> names = new ArrayList<>();
    private PaletteRecord palette = new PaletteRecord();
    private g differential;

    /** The index of the default cell format. */
    public static short g() {
        return DEFAULT_XF;
    }

    /** The palette record. */
    public PaletteRecord p() {
        return palette;
    }

    public void palette(PaletteRecord record) {
        palette = record;
    }

    /** The palette. */
    public ah s() {
        return new ah(palette);
    }

    /** The opaque colour of a colour index; system colours are black for text (foreground true) and white otherwise. */
    public int a(short index, boolean foreground) {
        if (index == 0x7FFF || index == 64 || index == 65 || index < 0)
            return foreground ? 0xFF000000 : 0xFFFFFFFF;
        return 0xFF000000 | s().rgb(index);
    }

    /** Makes the differential format list. */
    public void q() {
        if (differential == null)
            differential = new g();
    }

    /** The differential format list, or null. */
    public g r() {
        return differential;
    }
}
