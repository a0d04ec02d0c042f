package com.google.typography.font.sfntly.table.opentype.component;

import com.google.typography.font.sfntly.table.core.CMap;
import com.google.typography.font.sfntly.table.core.CMapTable;
import com.google.typography.font.sfntly.table.opentype.GSubTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for sfntly's glyph substitution rule (the library is not served by any registry): a
 * sequence of glyphs that 'GSUB' replaces with one glyph. The static methods apply a font's rules
 * to a text's characters.
 */
public final class Rule {
    final int[] input;
    final int output;

    private Rule(int[] rule) {
        output = rule[0];
        input = new int[rule.length - 1];
        System.arraycopy(rule, 1, input, 0, input.length);
    }

    /** Characters to glyphs and back, from a font's Unicode cmap. */
    public static final class CharGlyphMap {
        final Map<Integer, Integer> glyphs = new HashMap<Integer, Integer>();
        final Map<Integer, Integer> characters = new HashMap<Integer, Integer>();
    }

    /** Fills map from the Unicode subtable of cmapTable. */
    public static void fillCharGlyphMap(CMapTable cmapTable, CharGlyphMap map) {
        CMap cmap = cmapTable.unicode();
        if (cmap == null)
            return;
        for (int c : cmap) {
            int glyph = cmap.glyphId(c);
            map.glyphs.put(c, glyph);
            if (!map.characters.containsKey(glyph))
                map.characters.put(glyph, c);
        }
    }

    /** The rules of gsub by their first glyph. */
    public static Map<Integer, List<Rule>> rulesByFirstGlyph(GSubTable gsub) {
        Map<Integer, List<Rule>> rules = new HashMap<Integer, List<Rule>>();
        for (int[] substitution : gsub.substitutions()) {
            Rule rule = new Rule(substitution);
            List<Rule> list = rules.get(rule.input[0]);
            if (list == null) {
                list = new ArrayList<Rule>();
                rules.put(rule.input[0], list);
            }
            list.add(rule);
        }
        return rules;
    }

    /**
     * The characters with the substitutions applied: at each place the longest rule that matches
     * the glyphs, where the glyph that replaces them stands for a character of the font.
     */
    public static List<Integer> applyRules(List<Integer> characters, CharGlyphMap map,
            Map<Integer, List<Rule>> rules) {
        List<Integer> result = new ArrayList<Integer>(characters.size());
        int at = 0;
        while (at < characters.size()) {
            Rule best = null;
            Integer first = map.glyphs.get(characters.get(at));
            List<Rule> candidates = first != null ? rules.get(first) : null;
            if (candidates != null) {
                for (Rule rule : candidates) {
                    if ((best == null || rule.input.length > best.input.length) && map.characters.containsKey(rule.output)
                            && matches(rule, characters, at, map))
                        best = rule;
                }
            }
            if (best != null) {
                result.add(map.characters.get(best.output));
                at += best.input.length;
            } else {
                result.add(characters.get(at++));
            }
        }
        return result;
    }

    private static boolean matches(Rule rule, List<Integer> characters, int at, CharGlyphMap map) {
        if (at + rule.input.length > characters.size())
            return false;
        for (int k = 0; k < rule.input.length; k++) {
            Integer glyph = map.glyphs.get(characters.get(at + k));
            if (glyph == null || glyph != rule.input[k])
                return false;
        }
        return true;
    }
}
