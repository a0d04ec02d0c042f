package com.fenlerel.remote;

import com.google.typography.font.sfntly.table.core.CMapTable;
import com.google.typography.font.sfntly.table.Table;
import com.google.typography.font.sfntly.table.opentype.component.Rule;
import com.google.typography.font.sfntly.table.opentype.GSubTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the glyph transformations of SfntlyLibImpl.getTransformed read once per font: the cmap
 * and GSUB tables by file, the character maps and the substitution rules.
 */
final class TransformCache {
    static TransformCache instance;

    HashMap<String, List<Table>> tables;
    HashMap<CMapTable, Rule.CharGlyphMap> cmapMaps;
    HashMap<GSubTable, Map<Integer, List<Rule>>> gsubLookups;
}
