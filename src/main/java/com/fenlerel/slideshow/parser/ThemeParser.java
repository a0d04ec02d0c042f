/*
 * Reads a DrawingML theme part into a Theme: its name, color scheme, major and minor fonts, and
 * the fill, line, effect and background fill style lists. parseTheme opens the part stream through
 * PartLoader and passes the root element to parseThemeElement, which fills a new Theme one section
 * at a time under a:themeElements. Fill and line lists are parsed by DrawMLStyleParser with this
 * loader passed in. Font schemes write per-slot typefaces and a per-script map into either the
 * major or the minor tables depending on a flag.
 */
package com.fenlerel.slideshow.parser;

import com.fenlerel.drawml.parse.DrawMLStyleParser;
import com.fenlerel.drawml.parse.XmlHelper;
import com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text.CharProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.EffectProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.FillProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.LineProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.Theme;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class ThemeParser extends PartLoader{
    
    public ThemeParser(SlideShowParser parser, ZipFile zipFile, String path){
        super(parser, zipFile, path);
    }
    
    public final Theme parseTheme() throws IOException, SAXException {
        Element theme = XmlHelper.parse(this.openStream());

        return this.parseThemeElement(theme);
    }

    /**
     * Builds a new Theme each call; sections are appended in document order, so list positions
     * match the style indexes used in the theme part.
     */
    public final Theme parseThemeElement(Element theme) {
        Theme o = new Theme();

        String name = theme.getAttribute("name");
        o._name = name;

        Element themeElements = XmlHelper.findChild(theme, new String[]{"a:themeElements"});
        Element colorScheme = XmlHelper.findChild(themeElements, new String[]{"a:clrScheme"});

        // Each color child is keyed by its tag name without the namespace prefix.
        for (Element color : XmlHelper.childElements(colorScheme)) {
            String colorType = XmlHelper.localName(color.getTagName());
            o.setColor(colorType, DrawMLStyleParser.parseColor(color));
        }
        Element fontScheme = XmlHelper.findChild(themeElements, new String[]{"a:fontScheme"});
        // parse the major font
        Element majorFont = XmlHelper.findChild(fontScheme, new String[]{"a:majorFont"});
        parseFontScheme(o, majorFont, true);
        //  and the minor font
        Element minorFont = XmlHelper.findChild(fontScheme, new String[]{"a:minorFont"});
        parseFontScheme(o, minorFont, false);

        Element formatScheme = XmlHelper.findChild(themeElements, new String[]{"a:fmtScheme"});

        Element fillStyleList = XmlHelper.findChild(formatScheme, new String[]{"a:fillStyleLst"});
        for (FillProperties fill : DrawMLStyleParser.parseFills(fillStyleList, this)) {
            o._fills.add(fill);
        }

        Element lineStyleList = XmlHelper.findChild(formatScheme, new String[]{""});
        for (LineProperties line : DrawMLStyleParser.parseLines(lineStyleList, this)) {
            o._lines.add(line);
        }

        Element effectStyleList = XmlHelper.findChild(formatScheme, new String[]{"a:effectStyleLst"});
        // only the shadow of each effect style is read
        for (Element effect : XmlHelper.childElements(effectStyleList)) {
            EffectProperties props = new EffectProperties();

            Element effectLst = XmlHelper.findChild(effect, new String[]{"a:effectLst"});
            if (effectLst != null) {
                props._shadow = DrawMLStyleParser.parseShadow(effectLst);
            }

            o._styles.add(props);
        }

        Element bgFillList = XmlHelper.findChild(formatScheme, new String[]{"a:bgFillStyleLst"});
        for (FillProperties fill : DrawMLStyleParser.parseFills(bgFillList, this)) {
            o._bgFills.add(fill);
        }

        return o;
    }

    /**
     * Fills the four typeface slots, then replaces the whole per-script map of the chosen kind, so
     * earlier script entries do not survive a second call; for a script listed twice, the later
     * typeface wins.
     */
    private static void parseFontScheme(Theme theme, Element fontScheme, boolean MajorOnly) {
        // parse the font for each of the available slots

        parseFontFace(theme, fontScheme, "", CharProperties.FontType.ELatin, MajorOnly);
        parseFontFace(theme, fontScheme, "", CharProperties.FontType.EEastAsian, MajorOnly);
        parseFontFace(theme, fontScheme, "", CharProperties.FontType.EComplexScript, MajorOnly);
        parseFontFace(theme, fontScheme, "", CharProperties.FontType.ESymbol, MajorOnly);

        Map<String, String> map = new HashMap();
        for (Element e : XmlHelper.findChildren(fontScheme, new String[]{})) {
            String script = XmlHelper.getAttribute(e, "script");
            String typeface = XmlHelper.getAttribute(e, "typeface");
            map.put(script, typeface);
        }

        if (MajorOnly) {
            theme._majorScriptFonts.clear();
            theme._majorScriptFonts.putAll(map);
        } else {
            theme._minorScriptFonts.clear();
            theme._minorScriptFonts.putAll(map);
        }
    }

    /**
     * An absent tag or typeface leaves any earlier value for that slot in place.
     */
    private static void parseFontFace(Theme theme, Element fontScheme, String tagFont, CharProperties.FontType type, boolean majorOnly) {
        Element tag = XmlHelper.findChild(fontScheme, new String[]{tagFont});
        if (tag != null) {
            String typeFace = XmlHelper.getAttribute(tag, "typeface");
            if (typeFace != null) {
                if (majorOnly) {
                    theme._majorFontType2TypeFace.put(type, typeFace);
                } else {
                    theme._minorFontType2TypeFace.put(type, typeFace);
                }
            }
        }
    }
}
