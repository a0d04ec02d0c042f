/*
 * Implements the ISfntlyLib interface by delegating to FontUtilsRemote, the font registries,
 * TableCache and the holders returned by FontHolder.get, whose font field feeds initDescriptor,
 * getAdvancedWidths and defineFontStream. getTransformed keeps cmap and GSUB tables, the character
 * maps and the GSUB rules built from them in the TransformCache singleton. cleanAfterExport clears
 * the holders and that cache, so later calls rebuild what they need. defineFontStream drops the
 * holder's font once it has written the subset.
 */
package com.fenlerel.remote;

import android.content.Context;
import android.net.Uri;
import android.util.SparseIntArray;

import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.core.CMap;
import com.google.typography.font.sfntly.table.core.CMapTable;
import com.google.typography.font.sfntly.table.core.FontHeaderTable;
import com.google.typography.font.sfntly.table.core.HorizontalMetricsTable;
import com.google.typography.font.sfntly.table.core.OS2Table;
import com.google.typography.font.sfntly.table.core.PostScriptTable;
import com.google.typography.font.sfntly.table.Table;
import com.google.typography.font.sfntly.table.opentype.component.Rule;
import com.google.typography.font.sfntly.table.opentype.GSubTable;
import com.google.typography.font.sfntly.table.truetype.CompositeGlyph;
import com.google.typography.font.sfntly.table.truetype.Glyph;
import com.google.typography.font.sfntly.table.truetype.GlyphTable;
import com.google.typography.font.sfntly.table.truetype.LocaTable;
import com.google.typography.font.tools.fontinfo.UnicodeBlockData;
import com.fenlerel.d.FallbackFontRegistry;
import com.fenlerel.d.FontPathEntry;
import com.fenlerel.d.SystemFontRegistry;
import com.fenlerel.d.TableCache;
import com.fenlerel.g.FixedPointUtil;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.fonts.FontInfo;
import com.dalnevia.office.fonts.ISfntlyLib;
import com.dalnevia.office.fonts.IgnoreFileInfo;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SfntlyLibImpl implements ISfntlyLib {
    /**
     * Leading bytes a file must match exactly to count as this type; compared by isFontOfType.
     */
    static byte[] TTF_TEMPLATE = new byte[]{};
    static byte[] OTF_TEMPLATE = new byte[]{};

    /**
     * Each call returns a new object; the class keeps no instance fields, so instances behave the
     * same.
     */
    public static ISfntlyLib getInstance() {
        return new SfntlyLibImpl();
    }

    @Override
    public String getFallbackFontPath(int s, int style) {
        return FallbackFontRegistry.getInstance().findFontPath(s, style);
    }

    /**
     * A null or unknown family falls back to the registry's default entry; null is returned only
     * when there is no default either.
     */
    @Override
    public String getSystemFontPath(String family, int style) {
        SystemFontRegistry registry = SystemFontRegistry.getInstance();
        FontPathEntry entry;
        if (family != null) {
            entry = registry.fonts.get(family);
        } else {
            entry = null;
        }
        if (entry == null) {
            entry = registry.defaultEntry;
            if (entry == null) {
                return null;
            }
        }
        return entry.getPath(style);
    }

    /**
     * Several registry keys can lead to files of the same family, so families are deduplicated by
     * the name read from each entry's default file, and the first key reached for a family decides
     * its FontInfo. A null registry map gives an empty list.
     */
    @Override
    public ArrayList<FontInfo> getSystemFonts() {
        ArrayList<FontInfo> result = new ArrayList<FontInfo>();
        List<String> added = new ArrayList<String>();
        Map<String, FontPathEntry> sm = SystemFontRegistry.getInstance().fonts;
        if (sm == null) {
            return result;
        }
        Set<String> keys = sm.keySet();
        for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
            String key = it.next();
            FontPathEntry entry = sm.get(key);
            String family = FontHolder.get(entry.getDefaultPath()).getFamilyName();
            if (!added.contains(family)) {
                result.add(getFontInfoFromFamily(family, entry));
                added.add(family);
            }
        }
        return result;
    }

    /**
     * Missing bold, italic or bold-italic paths fall back to the regular file, so a family with
     * only regular and bold gets the regular file for both italic slots. The regular path must be
     * non-null, since new File throws on null.
     */
    private FontInfo getFontInfoFromFamily(String family, FontPathEntry entry) {
        // style index: 0 regular, 1 bold, 2 italic, 3 bold italic
        String R = entry.getPath(0);
        String B = entry.getPath(1);
        String I = entry.getPath(2);
        String BI = entry.getPath(3);
        File fseRegular = new File(R);
        File fseBold = new File(B != null ? B : R);
        File fseItalic = new File(I != null ? I : R);
        File fseBoldItalic = new File(BI != null ? BI : R);
        return new FontInfo(family, fseRegular, fseBold, fseItalic, fseBoldItalic);
    }

    @Override
    public void loadGlyphs(Context context, String filename, List<Integer> glyphIds,
                           Map<String, Integer> glyphMap) throws IOException {
        FontUtilsRemote.collectGlyphs(filename, glyphIds, glyphMap);
    }

    /**
     * Takes a char, so only Basic Multilingual Plane code points can be looked up.
     */
    @Override
    public String getBlockNameByGlyph(char ch) {
        return UnicodeBlockData.getBlockNameFor(ch);
    }

    /**
     * Returns 0 when TableCache holds no cmap under the holder's key.
     */
    @Override
    public int glyphForCodepoint(int cp, String path) {
        FontHolder holder = FontHolder.get(path);
        CMap cmap = (CMap) TableCache.getInstance().get(holder.cmapKey);
        return cmap != null ? cmap.glyphId(cp) : 0;
    }

    @Override
    public void loadFont(File file, InputStream stream, HashMap<String, FontInfo> fontsToInstall,
                         HashMap<File, IgnoreFileInfo> filesToIgnore) {
        FontFileLoader.load(file, stream, fontsToInstall, filesToIgnore);
    }

    @Override
    public String getFontName(String path) {
        FontHolder holder = FontHolder.get(path);
        return holder.getFontName();
    }

    @Override
    public String getFontFamilyName(String filepath) {
        return FontHolder.get(filepath).getFamilyName();
    }

    @Override
    public int getFontStyle(String filepath) {
        return FontHolder.get(filepath).getStyle();
    }

    /**
     * Fills stats by index: 0 units per em, 1 italic angle, 2 and 3 typo ascender and descender, 4
     * cap height, 5 a weight value, 6 to 9 the bounding box as xMin, yMin, xMax, yMax. Lengths
     * other than 0, 1 and 5 are scaled by stats[0], so without a head table they use whatever the
     * caller stored there. Returned bits: 1 fixed pitch, 2 family classes 1 to 5 or 7, 4 always, 8
     * class 10, 64 italic.
     */
    @Override
    public int initDescriptor(Float[] stats, String path) {
        int flags = 0;

        FontHolder holder = FontHolder.get(path);

        FontHeaderTable headTable = (FontHeaderTable) holder.font
                .getTable(Tag.head);
        if (headTable != null) {
            stats[0] = (float) headTable.unitsPerEm();
            stats[6] = FontHolder.scale(FontHolder.toSigned(headTable
                    .xMin()), stats[0]);
            stats[7] = FontHolder.scale(FontHolder.toSigned(headTable
                    .yMin()), stats[0]);
            stats[8] = FontHolder.scale(FontHolder.toSigned(headTable
                    .xMax()), stats[0]);
            stats[9] = FontHolder.scale(FontHolder.toSigned(headTable
                    .yMax()), stats[0]);
        }

        PostScriptTable postTable = (PostScriptTable) holder.font
                .getTable(Tag.post);
        if (postTable != null) {
            stats[1] = FixedPointUtil.toFloat(postTable.italicAngle());
            if (postTable.isFixedPitch()) {
                flags |= 1;
            }
            // Bit value 4 is set in both branches, whether or not a post table exists.
            flags |= 1 << 2;
        } else {
            flags |= 1 << 2;
        }

        OS2Table os2Table = (OS2Table) holder.font
                .getTable(Tag.OS_2);
        if (os2Table != null) {

            // The scaled ascender is also kept in sCapH to stand in for cap height when the OS/2
            // version is below 2, which has no sCapHeight field.
            float sCapH = stats[2] = FontHolder.scale(os2Table.sTypoAscender(), stats[0]);
            stats[3] = FontHolder.scale(os2Table.sTypoDescender(), stats[0]);

            if ((os2Table.fsSelectionAsInt() & OS2Table.FsSelection.ITALIC.mask()) != 0) {
                flags |= 1 << 6;
            }

            // The class id is the high byte of sFamilyClass: 0x0105 gives class 1, setting bit
            // value 2.
            int fsclass = ((os2Table.sFamilyClass() >> 8) & 0xFF);
            if (fsclass > 0 && fsclass < 6 || fsclass == 7) {
                flags |= 2;
            }

            if (fsclass == 10) {
                flags |= 1 << 3;
            }

            // Weight is divided by 65, squared and offset by 50: weight 400 gives about 37.9 plus
            // 50, so 87.9, and weight 700 about 166.0.
            float wcI = os2Table.usWeightClass();
            wcI /= 65f;
            wcI *= wcI;
            stats[5] = 50 + wcI;

            if (os2Table.tableVersion() < 2) {
                stats[4] = sCapH;
            } else {
                stats[4] = FontHolder.scale(os2Table.sCapHeight(), stats[0]);
            }
        }

        return flags;
    }

    /**
     * glyphIds maps old glyph id (key) to output position (value); the array places each old id at
     * its position, with one slot more than the map's size and 0, glyph 0, in any slot no value
     * targets. Unmapped composite components are then appended to gl and also written back into
     * glyphIds, so the caller's map holds their positions. Checked exceptions leave through
     * sneakyThrow.
     */
    @Override
    public void defineFontStream(SparseIntArray glyphIds, OutputStream stream, String path) {
        try {
            FontHolder holder = FontHolder.get(path);
            int n = glyphIds.size();
            int[] array = new int[n + 1];
            for (int i = 0; i < n; i++) {
                int gi = glyphIds.keyAt(i);
                array[glyphIds.valueAt(i)] = gi;
            }

            // Capacity is doubled to leave room for component glyphs appended below.
            ArrayList<Integer> gl = new ArrayList<Integer>(array.length << 1);
            for (int i : array) {
                gl.add(i);
            }

            LocaTable loca = (LocaTable) holder.font
                    .getTable(Tag.loca);
            GlyphTable glyphTable = (GlyphTable) holder.font
                    .getTable(Tag.glyf);
            if (loca != null && glyphTable != null) {
                // include composite components
                for (int s = 0; s < gl.size(); s++) {
                    int id = gl.get(s);
                    int offset = loca.glyphOffset(id);
                    int length = loca.glyphLength(id);
                    Glyph gt = glyphTable.glyph(offset,
                            length);
                    if (gt != null) {
                        if (gt.glyphType == Glyph.GlyphType.Composite) {
                            CompositeGlyph gtt = (CompositeGlyph) gt;
                            int sub = gtt.contourIndex.size();
                            for (int j = 0; j < sub; j++) {
                                int componentId = gtt.glyphIndex(j);
                                // SparseIntArray.get returns 0 for a missing key, so a value of 0
                                // is treated as not yet mapped.
                                if (glyphIds.get(componentId) == 0) {
                                    glyphIds.put(componentId, gl.size());
                                    gl.add(componentId);
                                }
                            }
                        }
                    }
                }
            }

            try {
                FontUtilsRemote.subsetFont(holder.font, gl, stream);
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            } finally {
                // Runs whether or not subsetting failed, so the parsed font is no longer reachable
                // through this holder afterwards.
                holder.font = null;
                try {
                    stream.close();
                } catch (IOException e2) {
                    // The wrapped close failure reaches the outer catch and is rethrown unchecked.
                    throw new Exception(e2);
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Writes advance widths in font units into cwTable at each output position, with slot 0 always
     * taking glyph 0's width, so cwTable must be longer than the largest value in glyphIds.
     * Returns units per em, or 1000 without a head table, for the caller to scale by; a missing
     * hmtx raises an exception rethrown unchecked.
     */
    @Override
    public float getAdvancedWidths(int[] cwTable, SparseIntArray glyphIds, String path) {
        try {
            FontHolder holder = FontHolder.get(path);
            HorizontalMetricsTable hmtxTable = (HorizontalMetricsTable) holder.font
                    .getTable(Tag.hmtx);
            if (hmtxTable == null)
                throw new Exception();
            float upm = 1000.0F;
            FontHeaderTable headTable = (FontHeaderTable) holder.font
                    .getTable(Tag.head);
            if (headTable != null) {
                upm = headTable.unitsPerEm();
            }
            cwTable[0] = hmtxTable.advanceWidth(0);
            for (int i = 0; i < glyphIds.size(); i++) {
                int gi = glyphIds.keyAt(i);
                int gid = glyphIds.valueAt(i);
                cwTable[gid] = hmtxTable.advanceWidth(gi);
            }
            return upm;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void loadFont(String filePath) throws IOException {
        FontHolder holder = FontHolder.get(filePath);
        holder.load();
    }

    /**
     * Each cache map is cleared before its reference is dropped, and the singleton is nulled so
     * getTransformed creates a new cache on its next call.
     */
    @Override
    public void cleanAfterExport() {
        FontHolder.clearAll();
        if (TransformCache.instance != null) {
            TransformCache cache = TransformCache.instance;
            if (cache.cmapMaps != null) {
                cache.cmapMaps.clear();
            }
            cache.cmapMaps = null;
            if (cache.gsubLookups != null) {
                cache.gsubLookups.clear();
            }
            cache.gsubLookups = null;
            if (cache.tables != null) {
                cache.tables.clear();
            }
            cache.tables = null;
            TransformCache.instance = null;
        }
    }

    @Override
    public boolean checkEmbedding(String filepath) {
        return FontHolder.get(filepath).isEmbeddingAllowed();
    }

    @Override
    public boolean isEncodingEnabled(String filepath) {
        return FontUtilsRemote.hasGlyphTables(filepath);
    }

    /**
     * The OpenType header is read only when the TrueType check fails.
     */
    @Override
    public boolean isFont(String filepath) {
        File file = new File(filepath);
        boolean ttf = isFontOfType(file, TTF_TEMPLATE);
        boolean otf = false;
        if (!ttf) {
            otf = isFontOfType(file, OTF_TEMPLATE);
        }
        return ttf || otf;
    }

    @Override
    public boolean isFontOtf(String filepath) {
        File file = new File(filepath);
        return isFontOfType(file, OTF_TEMPLATE);
    }

    /**
     * Reads template.length bytes through the file-entry layer and compares them exactly; a null
     * entry, a directory, a null template or any exception gives false.
     */
    private boolean isFontOfType(File file, byte[] template) {
        IListEntry le = FileEntryFactory.createEntry(Uri.fromFile(file), null);
        boolean result = false;
        if (le != null && !le.isDirectory() && (template != null)) {
            InputStream is = null;
            try {
                is = le.getInputStream();
                byte[] header = new byte[template.length];
                is.read(header);
                result = Arrays.equals(header, template);
            } catch (Exception e) {
                result = false;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }

                }
            }
        }
        return result;
    }

    /**
     * The cmap and GSUB tables are loaded once per path and cached as a list; the character map
     * and the rules indexed by first glyph are cached per table object, so each is built once per
     * loaded table.
     */
    @Override
    public List<Integer> getTransformed(List<Integer> glyphs, String filepath) throws IOException {
        if (TransformCache.instance == null) {
            TransformCache.instance = new TransformCache();
        }
        TransformCache cache = TransformCache.instance;
        if (cache.tables == null) {
            cache.tables = new HashMap<>();
        }
        List<Table> tables = cache.tables.get(filepath);
        if (tables == null) {
            tables = new ArrayList<Table>();
            if (FontUtilsRemote.hasTable(Tag.cmap, filepath)) {
                tables.add((CMapTable) FontUtilsRemote.loadTable(Tag.cmap,
                        filepath));    // 0: cmap
            }
            if (FontUtilsRemote.hasTable(Tag.GSUB, filepath)) {
                tables.add((GSubTable) FontUtilsRemote.loadTable(Tag.GSUB, filepath));
            }
            cache.tables.put(filepath, tables);
        }
        // Size 2 means both tables were found, so index 0 is cmap and index 1 GSUB; when either is
        // missing the glyphs are returned unchanged.
        if (tables.size() == 2) {
            CMapTable cmapTable = (CMapTable) tables.get(0);
            if (cache.cmapMaps == null) {
                cache.cmapMaps = new HashMap<>();
            }
            Rule.CharGlyphMap cmapMap = cache.cmapMaps.get(cmapTable);
            if (cmapMap == null) {
                cmapMap = new Rule.CharGlyphMap();
                Rule.fillCharGlyphMap(cmapTable, cmapMap);
                cache.cmapMaps.put(cmapTable, cmapMap);
            }
            GSubTable gsubTable = (GSubTable) tables.get(1);
            UiUtils.assertTrue(gsubTable != null);
            if (cache.gsubLookups == null) {
                cache.gsubLookups = new HashMap<>();
            }
            Map<Integer, List<Rule>> gSubCache = cache.gsubLookups.get(gsubTable);
            if (gSubCache == null) {
                gSubCache = Rule.rulesByFirstGlyph(gsubTable);
                cache.gsubLookups.put(gsubTable, gSubCache);
            }
            return Rule.applyRules(glyphs, cmapMap, gSubCache);
        }
        return glyphs;
    }

    // rethrows checked exceptions from methods that do not declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(th) so the
        // compiler sees the branch end.
        throw (T) thrown;
    }
}
