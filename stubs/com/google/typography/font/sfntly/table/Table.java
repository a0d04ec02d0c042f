package com.google.typography.font.sfntly.table;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.data.WritableFontData;
import com.google.typography.font.sfntly.table.core.CMapTable;
import com.google.typography.font.sfntly.table.core.FontHeaderTable;
import com.google.typography.font.sfntly.table.core.HorizontalMetricsTable;
import com.google.typography.font.sfntly.table.core.OS2Table;
import com.google.typography.font.sfntly.table.core.PostScriptTable;
import com.google.typography.font.sfntly.table.opentype.GSubTable;
import com.google.typography.font.sfntly.table.truetype.GlyphTable;
import com.google.typography.font.sfntly.table.truetype.LocaTable;

/**
 * Stand-in for sfntly's table (the library is not served by any registry): the bytes of one
 * table of a font, with readers of its big-endian values. Builder makes the reader that a tag calls
 * for.
 */
public class Table {
    protected final byte[] data;

    protected Table(byte[] data) {
        this.data = data;
    }

    public byte[] bytes() {
        return data;
    }

    protected final int u16(int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    protected final int s16(int offset) {
        return (short) u16(offset);
    }

    protected final int s32(int offset) {
        return u16(offset) << 16 | u16(offset + 2);
    }

    /** Makes a table from its header and data. */
    public static final class Builder {
        private final Font font;
        private final int tag;
        private final byte[] data;

        private Builder(Font font, int tag, byte[] data) {
            this.font = font;
            this.tag = tag;
            this.data = data;
        }

        public static Builder getBuilder(Header header, WritableFontData data) {
            return new Builder(null, header.tag, data.bytes);
        }

        /** The reader of the table tag of font, which also gives the values it depends on. */
        public static Table build(Font font, int tag, byte[] data) {
            return new Builder(font, tag, data).build();
        }

        public Table build() {
            if (tag == Tag.cmap)
                return new CMapTable(data);
            if (tag == Tag.head)
                return new FontHeaderTable(data);
            if (tag == Tag.OS_2)
                return new OS2Table(data);
            if (tag == Tag.post)
                return new PostScriptTable(data);
            if (tag == Tag.GSUB)
                return new GSubTable(data);
            if (tag == Tag.glyf)
                return new GlyphTable(data);
            if (font != null && tag == Tag.hmtx)
                return new HorizontalMetricsTable(data, new Table(font.tableData().get(Tag.intValue("hhea".getBytes()))).u16(34));
            if (font != null && tag == Tag.loca)
                return new LocaTable(data,
                        ((FontHeaderTable) font.getTable(Tag.head)).indexToLocFormat());
            return new Table(data);
        }
    }
}
