/*
 * Builds a font that holds only the glyphs listed in newToOldGlyphs, renumbered by their place in
 * that list. subset() starts from the tables the Subsetter base keeps after setRemoveTables and
 * copies the list into an int array. It then runs the table subsetters in the order they were
 * added: outlines with loca and head, metrics with hhea, maxp, then post. A subsetter runs only
 * when every tag it was built with is still kept. It reads the font's own tables and overwrites
 * its entries in the kept map, which is then wrapped in a Font.Builder.
 */
package com.google.typography.font.tools.subsetter;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;
import com.google.typography.font.sfntly.Tag;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for sfntly's glyph subsetter (the library is not served by any registry): subset() is
 * the font reduced to the glyphs in newToOldGlyphs, glyph k of the subset being glyph
 * newToOldGlyphs.get(k) of the font. The tableSubsetters make 'glyf' and 'loca' (with 'head'),
 * 'hmtx' (with 'hhea'), 'maxp' and 'post' for the new numbering; other tables are copied unless
 * left out through setRemoveTables.
 */
public class RenumberingSubsetter extends Subsetter {
    private static final int HEAD = Tag.head;
    private static final int HHEA = Tag.intValue("hhea".getBytes());
    private static final int MAXP = Tag.intValue("maxp".getBytes());

    protected final List<TableSubsetter> tableSubsetters = new ArrayList<TableSubsetter>();
    public List<Integer> newToOldGlyphs = new ArrayList<Integer>();

    public RenumberingSubsetter(Font font, FontFactory factory) {
        super(font, factory);
        tableSubsetters.add(new TableSubsetter(Tag.glyf, Tag.loca, HEAD) {
            @Override
            void subset(TreeMap<Integer, byte[]> source, int[] glyphs, TreeMap<Integer, byte[]> subset) {
                subsetOutlines(source, glyphs, subset);
            }
        });
        tableSubsetters.add(new TableSubsetter(Tag.hmtx, HHEA) {
            @Override
            void subset(TreeMap<Integer, byte[]> source, int[] glyphs, TreeMap<Integer, byte[]> subset) {
                subsetMetrics(source, glyphs, subset);
            }
        });
        tableSubsetters.add(new TableSubsetter(MAXP) {
            @Override
            void subset(TreeMap<Integer, byte[]> source, int[] glyphs, TreeMap<Integer, byte[]> subset) {
                ByteBuffer maxp = ByteBuffer.wrap(source.get(MAXP).clone());
                maxp.putShort(4, (short) glyphs.length);
                subset.put(MAXP, maxp.array());
            }
        });
        tableSubsetters.add(new TableSubsetter(Tag.post) {
            @Override
            void subset(TreeMap<Integer, byte[]> source, int[] glyphs, TreeMap<Integer, byte[]> subset) {
                // version 3: no glyph names, which are listed by glyph
                ByteBuffer post = ByteBuffer.wrap(Arrays.copyOf(source.get(Tag.post), 32));
                post.putInt(0, 0x00030000);
                subset.put(Tag.post, post.array());
            }
        });
    }

    @Override
    public Font.Builder subset() {
        TreeMap<Integer, byte[]> source = font.tableData();
        TreeMap<Integer, byte[]> tables = keptTables();
        int[] glyphs = new int[newToOldGlyphs.size()];
        for (int k = 0; k < glyphs.length; k++)
            glyphs[k] = newToOldGlyphs.get(k);
        for (TableSubsetter subsetter : tableSubsetters) {
            if (subsetter.madeFrom(tables.keySet()))
                subsetter.subset(source, glyphs, tables);
        }
        return new Font.Builder(tables);
    }

    private static int u16(byte[] data, int at) {
        return (data[at] & 0xFF) << 8 | data[at + 1] & 0xFF;
    }

    private static int s32(byte[] data, int at) {
        return u16(data, at) << 16 | u16(data, at + 2);
    }

    /** 'glyf' with the glyphs in their new order, composite parts renumbered; 'loca' long. */
    private static void subsetOutlines(TreeMap<Integer, byte[]> source, int[] glyphs, TreeMap<Integer, byte[]> subset) {
        byte[] head = source.get(HEAD);
        byte[] loca = source.get(Tag.loca);
        byte[] glyf = source.get(Tag.glyf);
        boolean longOffsets = u16(head, 50) != 0;
        Map<Integer, Integer> newIds = new HashMap<Integer, Integer>();
        for (int k = glyphs.length - 1; k >= 0; k--)
            newIds.put(glyphs[k], k);
        ByteBuffer newLoca = ByteBuffer.allocate(4 * (glyphs.length + 1));
        java.io.ByteArrayOutputStream newGlyf = new java.io.ByteArrayOutputStream();
        for (int glyph : glyphs) {
            newLoca.putInt(newGlyf.size());
            int start = longOffsets ? s32(loca, 4 * glyph) : 2 * u16(loca, 2 * glyph);
            int end = longOffsets ? s32(loca, 4 * glyph + 4) : 2 * u16(loca, 2 * glyph + 2);
            byte[] data = Arrays.copyOfRange(glyf, start, end);
            if (data.length >= 10 && (short) u16(data, 0) < 0)
                renumberComponents(data, newIds);
            newGlyf.write(data, 0, data.length);
            while (newGlyf.size() % 4 != 0)
                newGlyf.write(0);
        }
        newLoca.putInt(newGlyf.size());
        byte[] newHead = head.clone();
        newHead[50] = 0;
        newHead[51] = 1;
        subset.put(HEAD, newHead);
        subset.put(Tag.loca, newLoca.array());
        subset.put(Tag.glyf, newGlyf.toByteArray());
    }

    private static void renumberComponents(byte[] data, Map<Integer, Integer> newIds) {
        int at = 10;
        int flags;
        do {
            flags = u16(data, at);
            Integer id = newIds.get(u16(data, at + 2));
            int newId = id != null ? id : 0;
            data[at + 2] = (byte) (newId >> 8);
            data[at + 3] = (byte) newId;
            at += 4 + ((flags & 0x0001) != 0 ? 4 : 2);
            if ((flags & 0x0008) != 0)
                at += 2;
            else if ((flags & 0x0040) != 0)
                at += 4;
            else if ((flags & 0x0080) != 0)
                at += 8;
        } while ((flags & 0x0020) != 0);
    }

    /** 'hmtx' with a full metric for each glyph kept, and 'hhea' counting them. */
    private static void subsetMetrics(TreeMap<Integer, byte[]> source, int[] glyphs, TreeMap<Integer, byte[]> subset) {
        byte[] hhea = source.get(HHEA);
        byte[] hmtx = source.get(Tag.hmtx);
        int metrics = u16(hhea, 34);
        ByteBuffer newHmtx = ByteBuffer.allocate(4 * glyphs.length);
        for (int glyph : glyphs) {
            int advance = u16(hmtx, 4 * Math.min(glyph, metrics - 1));
            int lsbAt = glyph < metrics ? 4 * glyph + 2 : 4 * metrics + 2 * (glyph - metrics);
            newHmtx.putShort((short) advance);
            newHmtx.putShort((short) (lsbAt + 1 < hmtx.length ? u16(hmtx, lsbAt) : 0));
        }
        ByteBuffer newHhea = ByteBuffer.wrap(hhea.clone());
        newHhea.putShort(34, (short) glyphs.length);
        subset.put(HHEA, newHhea.array());
        subset.put(Tag.hmtx, newHmtx.array());
    }
}
