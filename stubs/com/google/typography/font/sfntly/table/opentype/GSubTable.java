package com.google.typography.font.sfntly.table.opentype;

import com.google.typography.font.sfntly.table.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for sfntly's 'GSUB' table reader (the library is not served by any registry): the
 * single and ligature substitutions of the features a text engine applies by default
 * (glyph composition and required and standard ligatures).
 */
public class GSubTable extends Table {
    private static final String[] FEATURES = {"ccmp", "rlig", "liga"};

    public GSubTable(byte[] data) {
        super(data);
    }

    /** The substitutions, each an input glyph sequence and the glyph that replaces it. */
    public List<int[]> substitutions() {
        List<int[]> rules = new ArrayList<int[]>();
        int features = u16(6);
        int lookups = u16(8);
        Set<Integer> used = new TreeSet<Integer>();
        for (int f = 0, count = u16(features); f < count; f++) {
            int record = features + 2 + 6 * f;
            String tag = new String(data, record, 4, java.nio.charset.Charset.forName("US-ASCII"));
            // Only the ccmp, rlig and liga features are read, for all scripts and languages alike,
            // while sfntly's GSubTable exposes every feature of the table.
            if (!java.util.Arrays.asList(FEATURES).contains(tag))
                continue;
            int feature = features + u16(record + 4);
            for (int l = 0, n = u16(feature + 2); l < n; l++)
                used.add(u16(feature + 4 + 2 * l));
        }
        for (int index : used) {
            int lookup = lookups + u16(lookups + 2 + 2 * index);
            int type = u16(lookup);
            for (int s = 0, n = u16(lookup + 4); s < n; s++)
                readSubtable(type, lookup + u16(lookup + 6 + 2 * s), rules);
        }
        return rules;
    }

    /**
     * Lookup types other than single (1), ligature (4) and extension (7), such as multiple,
     * alternate or contextual substitutions, add no rules here, though sfntly's GSUB reader has
     * subtables for all of them.
     */
    private void readSubtable(int type, int table, List<int[]> rules) {
        if (type == 7) {
            readSubtable(u16(table + 2), table + s32(table + 4), rules);
        } else if (type == 1) {
            int[] coverage = coverage(table + u16(table + 2));
            for (int c = 0; c < coverage.length; c++) {
                int replacement = u16(table) == 1 ? (coverage[c] + u16(table + 4)) & 0xFFFF : u16(table + 6 + 2 * c);
                rules.add(new int[] {replacement, coverage[c]});
            }
        } else if (type == 4) {
            int[] coverage = coverage(table + u16(table + 2));
            for (int c = 0; c < coverage.length && c < u16(table + 4); c++) {
                int set = table + u16(table + 6 + 2 * c);
                for (int l = 0, n = u16(set); l < n; l++) {
                    int ligature = set + u16(set + 2 + 2 * l);
                    int components = u16(ligature + 2);
                    int[] rule = new int[components + 1];
                    rule[0] = u16(ligature);
                    rule[1] = coverage[c];
                    for (int k = 2; k <= components; k++)
                        rule[k] = u16(ligature + 4 + 2 * (k - 2));
                    rules.add(rule);
                }
            }
        }
    }

    /** The glyphs of a coverage table, in coverage index order. */
    private int[] coverage(int table) {
        List<Integer> glyphs = new ArrayList<Integer>();
        int count = u16(table + 2);
        for (int c = 0; c < count; c++) {
            if (u16(table) == 1) {
                glyphs.add(u16(table + 4 + 2 * c));
            } else {
                int range = table + 4 + 6 * c;
                for (int glyph = u16(range); glyph <= u16(range + 2); glyph++)
                    glyphs.add(glyph);
            }
        }
        int[] result = new int[glyphs.size()];
        for (int c = 0; c < result.length; c++)
            result[c] = glyphs.get(c);
        return result;
    }
}
