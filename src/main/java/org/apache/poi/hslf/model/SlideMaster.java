package org.apache.poi.hslf.model;

import com.dalnevia.office.OOXML.PowerPointDrawML.theme.Theme;

import java.util.HashMap;
import java.util.Map;

/**
 * A slide master: besides its shapes, the character and paragraph styles of each text type
 * (0 title, 1 body, 2 notes, 4 other, 5 centre body, 6 centre title...) by indent level.
 */
public class SlideMaster extends Sheet {
    public Map<Integer, TextProps[]> _charProps = new HashMap<Integer, TextProps[]>();
    public Map<Integer, TextProps[]> _paraProps = new HashMap<Integer, TextProps[]>();
    /** The layouts that follow this master (pptx), as the presentation lists them. */
    public java.util.List<LayoutMaster> _layoutMasters = new java.util.ArrayList<LayoutMaster>();

    public SlideMaster(int sheetNo) {
        super(sheetNo);
    }

    public final void a(int textType, int level, TextProps props) {
        a(_charProps, textType, level, props);
    }

    public final void b(int textType, int level, TextProps props) {
        a(_paraProps, textType, level, props);
    }

    private static void a(Map<Integer, TextProps[]> map, int textType, int level, TextProps props) {
        TextProps[] levels = map.get(textType);
        if (levels == null) {
            levels = new TextProps[9];
            map.put(textType, levels);
        }
        if (level >= 0 && level < levels.length) {
            levels[level] = props;
            if (props != null) props._level = level;
        }
    }

    /** The style of a text type and level, falling back to lower levels and the body type. */
    public final TextProps a(boolean paragraph, int textType, int level) {
        Map<Integer, TextProps[]> map = paragraph ? _paraProps : _charProps;
        for (int type : new int[] {textType, textType == 6 ? 0 : textType == 5 ? 1 : 1}) {
            TextProps[] levels = map.get(type);
            if (levels == null) continue;
            for (int l = Math.min(level, levels.length - 1); l >= 0; l--) {
                if (levels[l] != null) return levels[l];
            }
        }
        return null;
    }

    /** A theme made of a binary colour scheme, for masters that carry none. */
    public static Theme a(ColorScheme scheme) {
        Theme theme = new Theme();
        if (scheme != null) {
            for (int i = 0; i < 8; i++) {
                theme.setColor(ColorScheme.b(i), scheme.a(i));
            }
        }
        return theme;
    }

    /** The default colour map: bg1 lt1, tx1 dk1, bg2 lt2, tx2 dk2, the rest by their own names. */
    public static Map<String, String> c() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("bg1", "lt1");
        map.put("tx1", "dk1");
        map.put("bg2", "lt2");
        map.put("tx2", "dk2");
        for (String n : new String[] {"accent1", "accent2", "accent3", "accent4", "accent5", "accent6",
                "hlink", "folHlink"}) {
            map.put(n, n);
        }
        return map;
    }
}
