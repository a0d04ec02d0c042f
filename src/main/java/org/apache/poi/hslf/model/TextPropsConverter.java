/*
 * Converts text formatting between record-level TextPropCollection and TextPFException9 objects
 * and TextProps collections keyed by small integer IDs. It also builds TextProps from DrawingML
 * ParagraphProperties and CharProperties. Two name-to-ID tables, one for paragraphs and one for
 * characters, plus their inverses drive both directions: reading maps record property names to
 * IDs, and writing maps IDs back to names. Bit-mask flag properties become one boolean entry per
 * sub-property on read and are packed back into one mask on write. Record properties with no ID
 * are kept in debugUnused and written back with their raw values.
 */
package org.apache.poi.hslf.model;

import android.util.Log;

import com.fenlerel.awt.Color;
import com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text.CharProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text.ParagraphProperties;
import org.apache.poi.hslf.record.ColorSchemeAtom;
import com.dalnevia.office.util.optionalProperties.OptionalBool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hslf.model.color.PPColor;
import org.apache.poi.hslf.model.color.PPTRGBColor;
import org.apache.poi.hslf.model.color.PPTSchemeColor;
import org.apache.poi.hslf.model.textproperties.BitMaskTextProp;
import org.apache.poi.hslf.model.textproperties.CharFlagsTextProp;
import org.apache.poi.hslf.model.textproperties.ParagraphFlagsTextProp;
import org.apache.poi.hslf.model.textproperties.TextPropRun;
import org.apache.poi.hslf.model.textproperties.TextPropCollection;
import org.apache.poi.hslf.usermodel.SlideShow;

public final class TextPropsConverter {

    /**
     * Paragraph property names to IDs. A record property is read only if its name appears here.
     * IDs 21 to 24, used for paragraph flag entries, have no name in this table.
     */
    private static final Map<String, Integer> a = new HashMap<String, Integer>() {{
        put("bullet",         0);
        put("bullet.hardfont",1);
        put("bullet.hardcolor",2);
        put("bullet.hardsize",3);
        put("bullet.char",    4);
        put("bullet.font",    5);
        put("bullet.size",    6);
        put("bullet.color",   7);
        put("alignment",      8);
        put("linespacing",    9);
        put("spacebefore",    10);
        put("spaceafter",     11);
        put("text.offset",    12);
        put("bullet.offset",  13);
        put("defaultTabSize", 14);
        put("tabStops",       15);
        put("fontAlign",      16);
        put("textDirection",  17);
    }};

    /**
     * Character property names to IDs. ID 15 is skipped, and IDs 24 and 25, which the
     * CharProperties reader sets, have no name here, so the character writer drops them.
     */
    private static final Map<String, Integer> b = new HashMap<String, Integer>() {{
        put("bold",            0);
        put("italic",          1);
        put("underline",       2);
        put("shadow",          3);
        put("fehint",          4);
        put("kumi",            5);
        put("strikethrough",   6);
        put("emboss",          7);
        put("font.index",      8);
        put("font.size",       9);
        put("font.color",      10);
        put("superscript",     11);
        put("asian.font.index",12);
        put("ansi.font.index", 13);
        put("symbol.font.index",14);
        put("pp9_rt_1",         16);
        put("pp9_rt_2",         17);
        put("pp9_rt_3",         18);
        put("pp9_rt_4",         19);
        put("char_unknown_1",   20);
        put("char_unknown_2",   21);
        put("char_unknown_3",   22);
        put("char_unknown_4",   23);
    }};

    /**
     * Inverse of the paragraph table, filled in a static initializer; it relies on a being
     * declared, and therefore initialized, above it, or the loop would read a null map.
     */
    private static final Map<Integer, String> c = new HashMap<Integer, String>() {{
        for (Map.Entry<String, Integer> entry : TextPropsConverter.a.entrySet()) {
            put(entry.getValue(), entry.getKey());
        }
    }};

    /**
     * Inverse of the character table; like c, it depends on b being initialized first.
     */
    private static final Map<Integer, String> d = new HashMap<Integer, String>() {{
        for (Map.Entry<String, Integer> entry : TextPropsConverter.b.entrySet()) {
            put(entry.getValue(), entry.getKey());
        }
    }};

    /**
     * Reads every property of the collection into a TextProps, using propIdsMap both to choose
     * which names are kept and to assign their IDs.
     */
    private static TextProps a(TextPropCollection collection, Map<String, Integer> propIdsMap) {
        TextProps storeProps = new TextProps();
        for (org.apache.poi.hslf.model.textproperties.TextProp textProps : collection.a) {
            if (textProps instanceof BitMaskTextProp) {
                BitMaskTextProp baseProp = ((BitMaskTextProp) textProps);
                // The mask bits are taken from the collection's own field, not from the bit-mask
                // property's value.
                int inputValue = collection.c;
                TextProps parsedProps = new TextProps();
                final String[] subPropNames = baseProp.subPropNames;
                final boolean[] subPropVals = baseProp.subPropMatches;
                for (int index = 0; index < subPropNames.length; ++index) {
                    // Sub-properties without an ID in the table are ignored even when their bit is
                    // set.
                    if (!propIdsMap.containsKey(subPropNames[index])) {
                        continue;
                    }
                    // Only set bits add an entry, so a cleared bit leaves the ID absent rather
                    // than storing false.
                    if ((baseProp.subPropMasks[index] & inputValue) != 0) {
                        parsedProps.a(new TextProp(propIdsMap.get(subPropNames[index]), subPropVals[index]));
                    }
                }
                storeProps.putAll(parsedProps);
            } else {
                // Unknown names are kept with their raw value so the writer can copy them back
                // unchanged.
                if (!propIdsMap.containsKey(textProps.b())) {
                    storeProps.debugUnused.add(textProps);
                } else if ("font.color".equals(textProps.b()) || "bullet.color".equals(textProps.b())) {
                    PPColor col = null;
                    int data = textProps.d();
                    // The top byte picks the color kind: for 0xFE0000FF it is 0xFE, so the low
                    // bytes give red 0xFF, green 0 and blue 0.
                    int colVal = data >>> 24;
                    if (colVal == 0xfe) {
                        col = new PPTRGBColor(new Color(data & 0xFF, data >> 8 & 0xFF, data >> 16 & 0xFF));
                    } else if (colVal >= 0 && colVal < 8) {
                        col = new PPTSchemeColor(colVal);
                    } else {
                        col = new PPTRGBColor(Color.DEFAULT);
                    }
                    storeProps.a(new TextProp(propIdsMap.get(textProps.b()), col));
                } else if ("bullet.char".equals(textProps.b())) {
                    // The cast keeps only the low 16 bits of the value as the bullet character.
                    char bulletChar = (char) textProps.d();
                    storeProps.a(new TextProp(propIdsMap.get(textProps.b()), bulletChar));
                } else {
                    storeProps.a(new TextProp(propIdsMap.get(textProps.b()), textProps.d()));
                }
            }
        }
        return storeProps;
    }

    public static TextProps a(TextPropCollection collection) {
        return a(collection, a);
    }

    public static TextProps b(TextPropCollection collection) {
        return a(collection, b);
    }

    /**
     * Converts each paragraph run in order, keeping its covered character count and indent level;
     * an empty list gives an empty result.
     */
    public static List<TextProps> a(List<TextPropRun> paragraphRuns) {
        List<TextProps> paragraphProperties = new ArrayList<>();

        for (TextPropRun paragraphRun : paragraphRuns) {
            paragraphProperties.add(a(paragraphRun));
        }

        return paragraphProperties;
    }

    /**
     * Converts each character run with the character table and wraps it in PPCharacterProperties,
     * copying the run's covered count and level.
     */
    public static List<TextProps> b(List<TextPropRun> characterRuns) {
        List<TextProps> characterProperties = new ArrayList<>();

        for (TextPropRun characterRun : characterRuns) {
            TextProps charProps = TextPropsConverter.b(characterRun.a);
            charProps._charactersCovered = characterRun.b;
            charProps._level             = characterRun.c;

            characterProperties.add(new PPCharacterProperties(charProps));
        }

        return characterProperties;
    }

    /**
     * Turns the record into flag entries with IDs 21 to 24; a null record gives an empty
     * TextProps.
     */
    public static TextProps a(org.apache.poi.hslf.record.TextPFException9 charProps) {
        TextProps props = new TextProps();
        if (charProps == null) return props;

        // IDs 23 and 24 both depend on the same 0x1000000 bit of the record's mask.
        if ((charProps.a & 0x1000000) != 0){
            props.a(new TextProp(23, Integer.valueOf(charProps.c)));
        }
        if (charProps.a()) {
            props.a(new TextProp(21, charProps.b));
        }
        if ((charProps.a & 0x1000000) != 0){
            props.a(new TextProp(24, Integer.valueOf(charProps.d)));
        }
        if (charProps.b()) {
            props.a(new TextProp(22, charProps.b()));
        }
        return props;
    }

    /**
     * Builds a paragraph record collection, with ParagraphFlagsTextProp supplying the sub-property
     * names and masks.
     */
    public static TextPropCollection a(TextProps props, Sheet s) {
        return a(a, c, props, new ParagraphFlagsTextProp(), s);
    }

    /**
     * Builds a character record collection, with CharFlagsTextProp supplying the sub-property
     * names and masks.
     */
    public static TextPropCollection b(TextProps props, Sheet s) {
        return a(b, d, props, new CharFlagsTextProp(), s);
    }

    /**
     * Writes currentProps into a new collection: bit-mask sub-properties first, then every other
     * named property, then the raw debugUnused properties. A null currentProps gives an empty
     * collection.
     */
    private static TextPropCollection a(Map<String, Integer> currentPropIds,
                       Map<Integer, String> currentPropNames,
                       TextProps currentProps,
                       BitMaskTextProp bitMask, Sheet s) {
        TextPropCollection collection = new TextPropCollection();
        if (currentProps == null) return collection;
        // The position of each name in this list is the bit index passed to the mask property and
        // the index into subPropMasks.
        List<String> subPropNames = Arrays.asList(bitMask.subPropNames);

        int bitmask = 0;
        for (int index = 0; index < subPropNames.size(); ++index) {
            Integer intId = currentPropIds.get(subPropNames.get(index));
            TextProp textProp = currentProps.get(intId);
            if (textProp == null) continue;
            BitMaskTextProp bitProp = (BitMaskTextProp) collection.b(bitMask.b());
            // The stored value must be a Boolean here, or the cast throws.
            bitProp.a((boolean) textProp._value, index);
            // The mask accumulates across iterations, so after bold and italic it holds both of
            // their masks.
            bitmask |= bitMask.subPropMasks[index];
            bitProp.b(bitmask);
        }

        // Reference comparison with the paragraph table is what selects paragraph mode.
        boolean isParagraph = currentPropIds == a;
        if (isParagraph) {
            org.apache.poi.hslf.model.textproperties.TextProp wrapFlags = collection.b("wrapFlags");
            // Every paragraph collection gets wrapFlags set to 7, even when no other property is
            // written.
            wrapFlags.a(7);
        }
        for (TextProp value : currentProps.values()) {
            if (isParagraph && a(value)) {
                // Flag properties are not written into paragraph properties
                continue;
            }

            // IDs without a name in the inverse table, such as 24 and 25 in character mode, are
            // dropped.
            String propName = currentPropNames.get(value._propID);
            if (propName == null) {
                continue;
            }
            if ("defaultTabSize".equals(propName) && s instanceof Slide) {
                // defaultTabSize is not written for slides
                continue;
            }
            if (subPropNames.contains(propName)) {
                // Sub properties of the bit mask were already written above
                continue;
            }

            org.apache.poi.hslf.model.textproperties.TextProp prop = collection.b(propName);
            int setValue = 0;
            Object obj = value._value;
            // The font property is ID 5 (bullet.font) for paragraphs and ID 8 (font.index) for
            // characters.
            boolean isFont = isParagraph ? value._propID == 5 : value._propID == 8;
            if (isFont) {
                //We must find an index for the font
                if (obj instanceof Integer) {
                    setValue = (Integer) obj;
                } else if (obj instanceof String) {
                    // A font name is resolved to an index through the sheet, so s must be non-null
                    // when the value is a String.
                    setValue = s.a((String) obj);
                }
                // An unresolved font is logged and written as index 0; a value that is neither an
                // Integer nor a String also stays 0.
                if (setValue < 0) {
                    Log.w("TextPropsUtil", "Could not find font " + value._value);
                    setValue = 0;
                }
            } else {
                int remoteColor;
                if (obj instanceof PPColor) {
                    PPColor col = ((PPColor) obj);
                    if (col instanceof PPTSchemeColor) {
                        PPTSchemeColor sch = ((PPTSchemeColor) col);
                        // Scheme colors are written as their index in the top byte, matching the 0
                        // to 7 case on read.
                        remoteColor = sch._index << 24;
                    } else {
                        // Explicit colors are resolved against the sheet, converted by
                        // ColorSchemeAtom, cut to 24 bits and tagged with 0xFE in the top byte,
                        // matching the read side.
                        remoteColor = ColorSchemeAtom.c(col.a(s)._argb);
                        remoteColor &= 0xFFFFFF;
                        remoteColor |= 0xfe << 24;
                    }
                } else if (obj instanceof Character) {
                    // Characters are written as their code, so '*' becomes 42.
                    remoteColor = (int) (Character) obj;
                } else {
                    // Any remaining value must be an Integer, or the cast throws.
                    remoteColor = (Integer) obj;
                }
                setValue = remoteColor;
            }

            if (isParagraph && "bullet.size".equals(propName)) {
                // The sign of bullet.size is flipped only when the sheet's slideshow has h equal
                // to 1; with no sheet or no slideshow it is kept.
                SlideShow titleMaster = s != null ? s.g() : null;
                boolean scheme = titleMaster != null && titleMaster.h == 1;
                if (scheme) {
                    //Opposite sign for these
                    setValue = -setValue;
                }
            }

            prop.a(setValue);
        }
        // Unknown properties from the read are written back by name with their raw value.
        for (org.apache.poi.hslf.model.textproperties.TextProp textProps : currentProps.debugUnused) {
            org.apache.poi.hslf.model.textproperties.TextProp twProp = collection.b(textProps.b());
            twProp.a(textProps.d());
        }
        return collection;
    }

    /**
     * True if any entry uses one of the flag IDs 21 to 24.
     */
    public static boolean a(TextProps props) {
        for (TextProp propType : props.values()) {
            if (a(propType)) return true;
        }
        return false;
    }

    private static boolean a(TextProp propType) {
        int propID = propType._propID;
        return propID == 23 ||
                propID == 21 ||
                propID == 24 ||
                propID == 22;
    }

    /**
     * Wraps the paragraph collection in a run; the level is narrowed to short.
     */
    public static TextPropRun c(TextProps props, Sheet s) {
        TextPropCollection collection = a(props, s);
        return new TextPropRun(props._charactersCovered, (short) props._level, collection);
    }

    /**
     * Wraps the character collection in a run; the level is narrowed to short.
     */
    public static TextPropRun d(TextProps props, Sheet s) {
        TextPropCollection collection = b(props, s);
        return new TextPropRun(props._charactersCovered, (short) props._level, collection);
    }

    /**
     * Builds the flag record from IDs 21 to 24, mirroring the reader above; IDs that are absent
     * leave the new record's defaults.
     */
    public static org.apache.poi.hslf.record.TextPFException9 b(TextProps props) {
        org.apache.poi.hslf.record.TextPFException9 flags = new org.apache.poi.hslf.record.TextPFException9();
        TextProp spellCheckFlags = props.get(23);
        if (spellCheckFlags != null) {
            int value = ((Integer) spellCheckFlags._value).intValue();
            flags.c();
            // A value of 3 sets no fields beyond the c() call; any other value stores it, sets d
            // to 1 and adds 0x3000000 to the mask.
            if (value != 3) {
                flags.c = (short) value;
                flags.d = 1;
                flags.a |= 0x3000000;
                flags.e |= 1;
            }
        }

        TextProp languageId = props.get(21);
        if (languageId != null) {
            flags.b = (Integer) languageId._value;
            flags.a |= 0x800000;
        }
        TextProp altLangId = props.get(24);
        if (altLangId != null) {
            // ID 24 is handled after ID 23, so its value replaces the 1 stored in d above.
            flags.d = ((Integer) altLangId._value).shortValue();
        }
        TextProp asianLangId = props.get(22);
        // The value must be a Boolean, or the cast throws.
        if (asianLangId != null) {
            ((Boolean) asianLangId._value).booleanValue();
            flags.c();
        }
        return flags;
    }

    /**
     * Maps DrawingML paragraph properties to paragraph IDs, treating -1 or null fields as unset; a
     * null input gives an empty TextProps.
     */
    public static TextProps a(ParagraphProperties pProp) {
        TextProps props = new TextProps();
        if (pProp == null) return props;

        if (pProp.alignment != -1) {
            props.a(new TextProp(8, pProp.alignment));
        }
        // Text direction is always added, even when it was never set.
        props.a(new TextProp(17, pProp.textDirection));
        if (pProp.bulletOffset != -1) {
            props.a(new TextProp(13, pProp.bulletOffset));
        }
        if (pProp.textOffset != -1) {
            props.a(new TextProp(12, pProp.textOffset));
        }
        if (pProp.defaultTabSize != -1) {
            props.a(new TextProp(14, pProp.defaultTabSize));
        }
        if (pProp.bulletColor != null) {
            props.a(new TextProp(7, pProp.bulletColor));
            // An explicit bullet color, size or font also sets its matching hard flag, IDs 2, 3
            // and 1.
            props.a(new TextProp(2, true));
        }
        if (pProp.bulletSize != -1) {
            props.a(new TextProp(6, pProp.bulletSize));
            props.a(new TextProp(3, true));
        }
        if (pProp.bulletType != -1) {
            // Type 0 turns bullets off, 1 adds automatic numbering through flag IDs 22 to 24, and
            // 2 adds a character bullet; any other type adds nothing.
            switch (pProp.bulletType) {
                case 0: {
                    props.a(new TextProp(0, false));
                    break;
                }
                case 1: {
                    props.a(new TextProp(0, true));
                    props.a(new TextProp(23, pProp.autoNumberScheme));
                    props.a(new TextProp(22, true));
                    if (pProp.autoNumberStartAt != -1) {
                        props.a(new TextProp(24, pProp.autoNumberStartAt));
                    }
                    break;
                }
                case 2: {
                    props.a(new TextProp(0, true));
                    // A zero bullet character is treated as unset, so the bullet is on with no
                    // character entry.
                    if (pProp.bulletChar != 0) {
                        props.a(new TextProp(4, pProp.bulletChar));
                    }
                    break;
                }
            }
        }
        if (pProp.lineSpacing != null) {
            props.a(new TextProp(9, pProp.lineSpacing));
        }
        if (pProp.spaceBefore != null) {
            props.a(new TextProp(10, pProp.spaceBefore));
        }
        if (pProp.spaceAfter != null) {
            props.a(new TextProp(11, pProp.spaceAfter));
        }
        if (pProp.bulletFont != null) { //Bullet font ref
            props.a(new TextProp(5, pProp.bulletFont));
            props.a(new TextProp(1, true));
        }

        return props;
    }

    /**
     * Maps DrawingML run properties to character IDs, skipping unset fields; a null input gives an
     * empty TextProps.
     */
    public static TextProps a(CharProperties c) {
        TextProps props = new TextProps();
        if (c != null) {
            if (c.fontSize != -1) {
                // Integer division, so 1800 becomes 18 and 1850 also becomes 18.
                props.a(new TextProp(9, c.fontSize / 100));
            }
            if (c.bold != OptionalBool.UNSET) {
                props.a(new TextProp(0, c.bold == OptionalBool.TRUE));
            }
            if (c.italic != OptionalBool.UNSET) {
                props.a(new TextProp(1, c.italic == OptionalBool.TRUE));
            }
            if (c.underline != OptionalBool.UNSET) {
                props.a(new TextProp(2, c.underline == OptionalBool.TRUE));
            }
            if (c.strike != -1) {
                // Any nonzero strike value counts as strikethrough.
                props.a(new TextProp(6, c.strike != 0));
            }
            if (c.textColor != null) {
                props.a(new TextProp(10, c.textColor));
            }
            if (c.baseline != -1) {
                props.a(new TextProp(11, c.baseline));
            }
            if (c.fontTypeface != null) {
                props.a(new TextProp(8, c.fontTypeface));
            }
            if (c.lang != null) {
                // ID 24 here, like ID 25 below, has no name in the character table, so the
                // character writer drops it.
                props.a(new TextProp(24, c.lang));
            }
            if (c.shadow != OptionalBool.UNSET) {
                props.a(new TextProp(3, c.shadow == OptionalBool.TRUE));
            }
            if (c.uppercase != OptionalBool.UNSET) {
                props.a(new TextProp(25, c.uppercase == OptionalBool.TRUE));
            }
        }
        return props;
    }


    /**
     * Reads one paragraph run with the paragraph table, then copies its covered count and level.
     */
    private static TextProps a(TextPropRun paragraphRun) {
        TextProps paragraphProperties = a(paragraphRun.a, TextPropsConverter.a);
        paragraphProperties._charactersCovered = paragraphRun.b;
        paragraphProperties._level             = paragraphRun.c;

        return paragraphProperties;
    }
}
