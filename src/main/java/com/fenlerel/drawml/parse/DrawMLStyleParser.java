/*
 * Turns DrawingML XML elements into the app's style objects: line, fill, effect and shadow
 * properties, run and paragraph text styles, colours and package relationships. Most public
 * methods take a parent element and look for known child tags. Fills, lines, shadows and text all
 * pass colour children through parseColor, which builds a colour and attaches any modifier
 * children to it. Theme references (lnRef, fillRef, effectRef) pick a style from a Theme by a
 * clamped index. They then swap a phClr placeholder in that style for the colour given on the
 * reference. Pictures are loaded through a PartLoader by relationship id, and the only fields are
 * constant tag arrays, so calls can come in any order.
 */
package com.fenlerel.drawml.parse;

import android.util.Log;

import com.fenlerel.awt.Color;
import com.fenlerel.drawml.opc.PartLoader;
import com.fenlerel.drawml.opc.Relationship;
import com.fenlerel.drawml.opc.Relationships;
import com.fenlerel.util.ColorUtil;
import com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text.CharProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text.ShadowProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text.TextLevelStyle;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.EffectProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.FillProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.LineProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.Theme;
import com.dalnevia.office.OOXML.PowerPointDrawML.transforms.AlphaColorTransform;
import com.dalnevia.office.OOXML.PowerPointDrawML.transforms.HueModColorTransform;
import com.dalnevia.office.OOXML.PowerPointDrawML.transforms.HueOffColorTransform;
import com.dalnevia.office.OOXML.PowerPointDrawML.transforms.LumModColorTransform;
import com.dalnevia.office.OOXML.PowerPointDrawML.transforms.LumOffsetColorTransform;
import com.dalnevia.office.OOXML.PowerPointDrawML.transforms.SatModColorTransform;
import com.dalnevia.office.OOXML.PowerPointDrawML.transforms.SatOffsetColorTransform;
import com.dalnevia.office.OOXML.PowerPointDrawML.transforms.ShadeColorTransform;
import com.dalnevia.office.OOXML.PowerPointDrawML.transforms.TintColorTransform;
import com.dalnevia.office.powerpoint.units.UnitConverter;
import com.dalnevia.office.util.HexUtil;
import com.dalnevia.office.util.LengthParser;
import com.dalnevia.office.util.PropertyFlags;
import com.dalnevia.office.util.optionalProperties.OptionalBool;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.poi.hslf.model.bitmap.AlphaModFixEffect;
import org.apache.poi.hslf.model.bitmap.BitmapEffect;
import org.apache.poi.hslf.model.bitmap.ColorBitmapEffect;
import org.apache.poi.hslf.model.bitmap.DuotoneEffect;
import org.apache.poi.hslf.model.bitmap.LuminanceEffect;
import org.apache.poi.hslf.model.color.PPColor;
import org.apache.poi.hslf.model.color.PPTXColor;
import org.apache.poi.hslf.model.color.PPTXRGBColor;
import org.apache.poi.hslf.model.color.PPTXSchemeColor;
import org.w3c.dom.Element;

/**
 * Holds only static methods; each reads its arguments and returns new or updated objects.
 */
public final class DrawMLStyleParser {

    /**
     * Shadow variants accepted by parseShadow and by the shadow check in parseCharProperties; the
     * first one found is used.
     */
    private static final String[] shadowTags = new String[] { "a:outerShdw", "a:innerShdw", "a:prstShdw" };

    /**
     * Fill children recognised by parseFills; each matching child yields one FillProperties.
     */
    private static final String[] fillTags = new String[] { "a:noFill", "a:solidFill", "a:gradFill", "a:blipFill", "a:pattFill" };

    /**
     * Paragraph level tags read by parseParagraphLevels; defPPr maps to level 0 and lvlNpPr to N -
     * 1, so defPPr and lvl1pPr both end up as level 0.
     */
    private static final String[] levelTags = new String[] { "a:defPPr",
        "a:lvl1pPr", "a:lvl2pPr", "a:lvl3pPr", "a:lvl4pPr", "a:lvl5pPr", "a:lvl6pPr", "a:lvl7pPr", "a:lvl8pPr", "a:lvl9pPr" };

    /* styles */

    public static LineProperties parseFirstLine(Element en, PartLoader context) {
        // Parses every a:ln child and keeps only the first; returns null when the element has
        // none.
        List<LineProperties> lineList = parseLines(en, context);
        return lineList.isEmpty() ? null : lineList.get(0);
    }

    /**
     * Builds one LineProperties per a:ln child through parseLine, passing the loader so a picture
     * fill inside a line can be loaded.
     */
    public static List<LineProperties> parseLines(Element en, PartLoader context) {
        List<LineProperties> lineList = new ArrayList<LineProperties>();
        for (Element line : XmlHelper.findChildren(en, "a:ln")) {
            LineProperties lp = parseLine(line, context);

            lineList.add(lp);
        }
        return lineList;
    }

    /**
     * Only attributes and children present in the element are written, so other fields keep their
     * constructor defaults; the width is kept raw in EMU.
     */
    public static LineProperties parseLine(Element line, PartLoader context) {
        LineProperties lp = new LineProperties();

        String w = XmlHelper.getAttribute(line, "w");
        if (w != null) {
            lp.lineWidthEmu = Integer.parseInt(w);
        }

        String cap = XmlHelper.getAttribute(line, "cap");
        // Maps the cap attribute: rnd gives 0, sq gives 1 and any other value, such as flat, gives
        // 2; a missing attribute leaves cap untouched.
        boolean flat = "rnd".equals(cap);
        if (cap != null) {
            if (flat) lp.cap = 0;
            else if ("sq".equals(cap)) lp.cap = 1;
            else lp.cap = 2;
        }

        // Takes the first join child among miter, bevel and round; bevel maps to 0, miter to 1 and
        // round to 2.
        Element join = XmlHelper.findChild(line, "a:miter", "a:bevel", "a:round");
        if (join != null) {
            String joinType = join.getTagName();
            if ("a:bevel".equals(joinType)) lp.join = 0;
            else if ("a:miter".equals(joinType)) lp.join = 1;
            else if ("a:round".equals(joinType)) lp.join = 2;
            else Log.w("Parse", "Could not parse line join type " + joinType);
        }

        Element pd = XmlHelper.findChild(line, "a:prstDash");
        if (pd != null) {
            // Starts at -1, so a prstDash without val or with an unlisted value still overwrites
            // the dash style with -1.
            int lds = -1;
            String val = XmlHelper.getAttribute(pd, "val");

            if (val != null) {
                if ("solid".equals(val)) lds = 0;
                else if ("dot".equals(val)) lds = 5;
                else if ("dash".equals(val)) lds = 6;
                else if ("lgDash".equals(val)) lds = 7;
                else if ("dashDot".equals(val)) lds = 8;
                else if ("lgDashDot".equals(val)) lds = 9;
                else if ("lgDashDotDot".equals(val)) lds = 10;
                else if ("sysDash".equals(val)) lds = 1;
                else if ("sysDot".equals(val)) lds = 2;
                else if ("sysDashDot".equals(val)) lds = 3;
                else if ("sysDashDotDot".equals(val)) lds = 4;
            }
            lp.lineDashStyle = lds;
        }

        // The line's colour comes from its first fill child: noFill (type -1) turns the line off,
        // solidFill (type 0) copies the fore colour, and other fills use the fore colour or,
        // failing that, the first gradient stop. Without any fill child, hasLine and color are
        // left as they were.
        FillProperties lineFill = parseFirstFill(line, context);
        if (lineFill != null) {
            lp.hasLine = 1; // default

            if (lineFill.fillType == -1) lp.hasLine = 0; // nofill
            else {
                if (lineFill.fillType == 0) {
                    lp.color = lineFill.foreColor;
                } else {
                    if (lineFill.foreColor != null) lp.color = lineFill.foreColor;
                    else if (lineFill.gradientColors != null && lineFill.gradientColors.size() > 0) lp.color = lineFill.gradientColors.get(0);
                }
            }
        }
        // tailEnd describes the end arrow and headEnd the start arrow; type, w and len are kept as
        // raw strings.
        Element end = XmlHelper.findChild(line, "a:tailEnd");
        if (end != null) {
            lp.endArrowType = XmlHelper.getAttribute(end, "type");
            lp.endArrowWidth = XmlHelper.getAttribute(end, "w");
            lp.endArrowLength = XmlHelper.getAttribute(end, "len");
        }

        Element startEnd = XmlHelper.findChild(line, "a:headEnd");
        if (startEnd != null) {
            lp.startArrowType = XmlHelper.getAttribute(startEnd, "type");
            lp.startArrowWidth = XmlHelper.getAttribute(startEnd, "w");
            lp.startArrowLength = XmlHelper.getAttribute(startEnd, "len");
        }

        return lp;
    }

    /**
     * Returns the first parsed fill child, or null when there is none; callers treat null as the
     * element setting no fill of its own.
     */
    public static FillProperties parseFirstFill(Element parent, PartLoader context) {
        List<FillProperties> fills = parseFills(parent, context);
        return fills.isEmpty() ? null : fills.get(0);
    }

    /**
     * Each recognised fill child becomes one FillProperties, told apart by fillType: -1 noFill, 0
     * solid, 7 gradient (later changed by a:path), 1 pattern, and 2 or 3 for pictures.
     */
    public static List<FillProperties> parseFills(Element parent, PartLoader context) {
        List<FillProperties> fillList = new ArrayList<FillProperties>();
        for (Element fill : XmlHelper.findChildren(parent, fillTags)) {
            FillProperties fp = null;
            String tag = fill.getTagName();
            if ("a:noFill".equals(tag)) fp = noFill();
            else if ("a:solidFill".equals(tag)) {
                fp = new FillProperties();
                fp.fillType = 0;
                fp.foreColor = parseColor(fill);
            } else if ("a:gradFill".equals(tag)) {
                /* gradients */
                fp = new FillProperties();
                fp.fillType = 7;
                readRotateWithShape(fill, fp);

                // Stop colours and positions are filled in parallel, so index i of each list
                // belongs to the same a:gs.
                List<PPTXColor> gslist = new ArrayList<PPTXColor>();
                List<Integer> posList = new ArrayList<Integer>();

                Element gsl = XmlHelper.findChild(fill, "a:gsLst");

                parseGradientStops(gsl, gslist, posList);

                fp.gradientColors = gslist;
                fp.gradientPositions = posList;

                Element lin = XmlHelper.findChild(fill, "a:lin");
                if (lin != null) {
                    String ang = XmlHelper.getAttribute(lin, "ang");
                    if (ang != null) {
                        // ang is in 60000ths of a degree: 5400000 / 60000 gives 90, and integer
                        // division drops any fraction.
                        fp.gradientAngle = Integer.parseInt(ang) / 60000;
                    }
                }

                // A path element replaces the type 7: a missing path attribute or rect gives 4,
                // circle gives 10, and any other value gives 6.
                Element path = XmlHelper.findChild(fill, "a:path");
                if (path != null) {
                    String pathtype = XmlHelper.getAttribute(path, "path");
                    if (pathtype == null || "rect".equals(pathtype)) {
                        fp.fillType = 4;
                    } else if ("circle".equals(pathtype)) {
                        fp.fillType = 10;
                    } else {
                        fp.fillType = 6;
                    }

                    // fillToRect edges are stored as their raw integer attribute values; absent
                    // edges keep their defaults.
                    Element rc = XmlHelper.findChild(path, "a:fillToRect");
                    if (rc != null) {
                        String t = XmlHelper.getAttribute(rc, "t");
                        String l = XmlHelper.getAttribute(rc, "l");
                        String b = XmlHelper.getAttribute(rc, "b");
                        String r = XmlHelper.getAttribute(rc, "r");

                        if (t != null) fp.fillToTop = Integer.valueOf(t);
                        if (l != null) fp.fillToLeft = Integer.valueOf(l);
                        if (b != null) fp.fillToBottom = Integer.valueOf(b);
                        if (r != null) fp.fillToRight = Integer.valueOf(r);
                    }
                }
            } else if ("a:blipFill".equals(tag)) {
                // Picture fills are built by parseBlipFill, which falls back to a no-fill when the
                // picture can't be loaded.
                FillProperties blip = parseBlipFill(fill, context);
                fp = blip;
            } else if ("a:pattFill".equals(tag)) {
                fp = new FillProperties();
                fp.fillType = 1;
                // The preset pattern name is kept as a string; fore and back colours come from
                // fgClr and bgClr when present.
                fp.patternPreset = XmlHelper.getAttribute(fill, "prst");

                Element clr = XmlHelper.findChild(fill, "a:fgClr");
                if (clr != null) {
                    fp.foreColor = parseColor(clr);
                }
                clr = XmlHelper.findChild(fill, "a:bgClr");
                if (clr != null) {
                    fp.backColor = parseColor(clr);
                }
            }
            fillList.add(fp);
        }
        return fillList;
    }

    /**
     * Builds a new object on each call, so callers may change the returned fill without affecting
     * others.
     */
    public static FillProperties noFill() {
        FillProperties fp = new FillProperties();
        fp.fillType = -1;
        return fp;
    }

    /**
     * Looks up the picture by the blip's r:embed relationship id through the loader, then records
     * colour effects and tiling.
     */
    private static FillProperties parseBlipFill(Element bfEl, PartLoader context) {
        FillProperties fp = new FillProperties();
        readRotateWithShape(bfEl, fp);
        Element blip = XmlHelper.findChild(bfEl, "a:blip");
        String rid = XmlHelper.getAttribute(blip, "r:embed");
        try {
            fp.pictureData = context.loadPicture(rid);
        } catch (Exception e) {
            // Any loading failure is logged and replaced by a plain no-fill, which also discards
            // the rotWithShape value read above.
            Log.w("Parse", "Could not parse blip fill", e);
            return noFill();
        }
        // Effects are read from the a:blip child, not from blipFill itself.
        fp.bitmapEffects = parseEffects(blip);
        Element tile = XmlHelper.findChild(bfEl, "a:tile");
        // Without a:tile the picture gets type 3; with it, type 2 plus the tile scale, flip,
        // offset and alignment attributes.
        if (tile == null) {
            fp.fillType = 3;
        } else {
            fp.fillType = 2;
            fp.tileWidth = XmlHelper.getIntAttribute(tile, "sx");
            fp.tileHeight = XmlHelper.getIntAttribute(tile, "sy");
            fp.tileFlip = XmlHelper.getAttribute(tile, "flip");
            fp.tileX = XmlHelper.getIntAttribute(tile, "tx");
            fp.tileY = XmlHelper.getIntAttribute(tile, "ty");
            fp.tileAlign = XmlHelper.getAttribute(tile, "algn");
        }
        return fp;
    }

    /**
     * rotWithShape defaults to true when the attribute is absent, so only a value that
     * XmlHelper.parseBoolean reads as false turns it off.
     */
    private static void readRotateWithShape(Element bfEl, FillProperties fp) {
        String gfrot = XmlHelper.getAttribute(bfEl, "rotWithShape");
        fp.rotateWithShape = gfrot == null || XmlHelper.parseBoolean(gfrot);
    }

    /**
     * Collects duotone, luminance and alpha-modulation effects in that fixed order, whatever their
     * order in the XML; returns null rather than an empty array when the blip has none of them.
     */
    public static BitmapEffect[] parseEffects(Element blip) {
        List<BitmapEffect> effects = new ArrayList<BitmapEffect>();

        Element duotone = XmlHelper.findChild(blip, "a:duotone");
        if (duotone != null) {
            List<Element> duotoneFills = XmlHelper.childElements(duotone);
            // Duotone takes its first two child elements as its two colours, each parsed directly
            // as a colour element.
            PPTXColor duotoneColor1 = parseColorElement(duotoneFills.get(0));
            PPTXColor duotoneColor2 = parseColorElement(duotoneFills.get(1));
            effects.add(new DuotoneEffect(duotoneColor1, duotoneColor2));
        }

        Element lum = XmlHelper.findChild(blip, "a:lum");
        if (lum != null) {
            // bright and contrast default to 0 when absent.
            int duotoneBright = XmlHelper.getIntAttributeOrDefault(lum, "bright", 0);
            int duotoneContrast = XmlHelper.getIntAttributeOrDefault(lum, "contrast", 0);
            effects.add(new LuminanceEffect(duotoneBright, duotoneContrast));
        }

        Element alphaMod = XmlHelper.findChild(blip, "a:alphaModFix");
        if (alphaMod != null) {
            // amt defaults to 100000 when absent.
            int duotoneAmt = XmlHelper.getIntAttributeOrDefault(alphaMod, "amt", 100000);
            effects.add(new AlphaModFixEffect(duotoneAmt));
        }

        int num = effects.size();
        return num > 0 ? effects.toArray(new BitmapEffect[num]) : null;
    }

    /**
     * Walks each a:gs stop, taking its colour from the first colour child and dividing its
     * position by 1000, so pos 50000 is stored as 50.
     */
    private static void parseGradientStops(Element gsl, List<PPTXColor> gslist, List<Integer> posList) {
        for (Element gs : XmlHelper.findChildren(gsl, "a:gs")) {
            gslist.add(parseColor(gs));
            int pos = XmlHelper.getIntAttribute(gs, "pos");
            posList.add(pos / 1000);
        }
    }

    /**
     * Returns the first child that parseColorElement recognises, skipping non-colour children;
     * returns null when no child is a colour.
     */
    public static PPTXColor parseColor(Element css) {
        for (Element css2 : XmlHelper.childElements(css)) {
            PPTXColor color = parseColorElement(css2);
            if (color != null) {
                return color;
            }
        }
        return null;
    }

    /* private */
    private static PPTXColor parseColorElement(Element css2) {
        // Builds a colour from one colour element by its tag; an unrecognised tag leaves color
        // null, which skips the modifier loop and makes parseColor try the next sibling.
        PPTXColor color = null;
        String type2 = css2.getTagName();
        if ("a:scrgbClr".equals(type2)) {
            String r = XmlHelper.getAttribute(css2, "r");
            String g = XmlHelper.getAttribute(css2, "g");
            String b = XmlHelper.getAttribute(css2, "b");
            // scrgbClr channels run from 0 to 100000 and are scaled to 0 to 255 with integer
            // maths: 50000 * 255 / 100000 gives 127, with the fraction dropped; alpha is fixed at
            // 255.
            int rr = Integer.valueOf(r) * 255 / 100000;
            int gg = Integer.valueOf(g) * 255 / 100000;
            int bb = Integer.valueOf(b) * 255 / 100000;
            Color c = new Color(rr, gg, bb, 255);
            color = new PPTXRGBColor(c);

        } else if ("a:srgbClr".equals(type2)) {
            String rgbAttr = XmlHelper.getAttribute(css2, "val");
            // srgbClr holds a hex RGB value; toArgb adds an opaque alpha byte.
            int argb = toArgb(rgbAttr);
            color = new PPTXRGBColor(argb);

        } else if ("a:hslClr".equals(type2)) {
            String h = XmlHelper.getAttribute(css2, "hue");
            String s = XmlHelper.getAttribute(css2, "sat");
            String l = XmlHelper.getAttribute(css2, "lum");
            // hue comes in 60000ths of a degree, sat and lum in 1000ths of a percent
            int[] hslApproximatingChars = { (int) (Double.valueOf(h) / 60000d), (int) (Double.valueOf(s) / 1000d),
                (int) (Double.valueOf(l) / 1000d) };
            // Arguments go in hue, lum, sat order, as the hlsToRgb name suggests; hue 14400000,
            // sat 100000 and lum 50000 become 240, 100 and 50.
            Color c = new Color(ColorUtil.hlsToRgb(hslApproximatingChars[0], hslApproximatingChars[2], hslApproximatingChars[1]), false);
            color = new PPTXRGBColor(c);

        } else if ("a:sysClr".equals(type2)) {
            // System colours are built from the lastClr hex attribute, not from val.
            String rgbAttr = XmlHelper.getAttribute(css2, "lastClr");
            int argb = toArgb(rgbAttr);
            color = new PPTXRGBColor(argb);
        } else if ("a:schemeClr".equals(type2)) {
            String scheme = XmlHelper.getAttribute(css2, "val");
            // Scheme colours keep only the scheme name here; the name phClr is later replaced in
            // resolveColor.
            color = new PPTXSchemeColor(scheme);

        } else if ("a:prstClr".equals(type2)) {
            String preset = XmlHelper.getAttribute(css2, "val");
            // Preset names are lowercased with a fixed English locale before the lookup, so
            // darkBlue and darkblue look up the same key.
            Color c2 = PropertyFlags.presetColors.get(preset.toLowerCase(Locale.ENGLISH));
            color = new PPTXRGBColor(c2);
        }

        if (color != null) {
            // Modifier children are handed to color.a in document order, each wrapped in the
            // transform class matching its tag; children without val, and unknown tags, are
            // skipped.
            for (Element car : XmlHelper.childElements(css2)) {
                String cart = car.getTagName();
                String valatt = XmlHelper.getAttribute(car, "val");
                if (valatt == null || cart == null) continue;
                if ("a:tint".equals(cart)) {
                    color.a(new TintColorTransform(valatt));

                } else if ("a:shade".equals(cart)) {
                    color.a(new ShadeColorTransform(valatt));

                } else if ("a:alpha".equals(cart)) {
                    color.a(new AlphaColorTransform(valatt));

                } else if ("a:lumMod".equals(cart)) {
                    color.a(new LumModColorTransform(valatt));

                } else if ("a:lumOff".equals(cart)) {
                    color.a(new LumOffsetColorTransform(valatt));

                } else if ("a:satOff".equals(cart)) {
                    color.a(new SatOffsetColorTransform(valatt));

                } else if ("a:satMod".equals(cart)) {
                    color.a(new SatModColorTransform(valatt));

                } else if ("a:hueMod".equals(cart)) {
                    color.a(new HueModColorTransform(valatt));

                } else if ("a:hueOff".equals(cart)) {
                    color.a(new HueOffColorTransform(valatt));
                }
            }
        }
        return color;
    }

    /**
     * ORing in 255 << 24 sets the top byte to all ones, so the result is always fully opaque
     * whatever alpha bits the parsed hex carries.
     */
    private static int toArgb(String rgba) {
        return 255 << 24 | HexUtil.parseHex(rgba);
    }

    /* style refs */

    public static LineProperties parseLineRef(Element en, Theme context) {
        // idx 1 to 3 select line styles 0 to 2, idx 4 and above select 3, and idx 0 or below
        // selects 0; returns null without a theme, an element or an lnRef child.
        LineProperties lp = null;
        if (context != null && en != null) {
            Element lnref = XmlHelper.findChild(en, new String[] { "a:lnRef" });
            if (lnref != null) {
                lp = context.getLineStyle(Math.min(3, Math.max(0, XmlHelper.getIntAttribute(lnref, "idx") - 1)));
                // A colour on the reference replaces any phClr placeholder in the style's own
                // colour.
                PPTXColor color = parseColor(lnref);
                if (color != null) {
                    applyLineColor(color, lp);
                }
            }
        }
        return lp;
    }

    /**
     * Only a phClr scheme colour is swapped; any other colour already in the line is kept
     * unchanged.
     */
    public static void applyLineColor(PPTXColor color, LineProperties lp) {
        lp.color = resolveColor(lp.color, color);
    }

    /**
     * idx 0 means no fill; other values pick a theme fill style with the same clamping as
     * parseLineRef, e.g. idx 2 selects style 1, and then the reference's colour fills in any
     * placeholder.
     */
    public static FillProperties parseFillRef(Element en, Theme context) {
        FillProperties fp = null;
        if (context != null && en != null) {
            Element fillRef = XmlHelper.findChild(en, "a:fillRef");
            if (fillRef != null) {
                int idx = XmlHelper.getIntAttribute(fillRef, "idx");
                if (idx == 0) {
                    fp = noFill();
                } else {
                    FillProperties defFill = context.getFillStyle(Math.min(3, Math.max(0, idx - 1)));
                    fp = parseFillColorInto(fillRef, defFill);
                }
            }
        }
        return fp;
    }

    /**
     * Same index rules as parseFillRef, except that idx 0 yields an empty EffectProperties; only
     * the shadow's colour is resolved against the reference colour.
     */
    public static EffectProperties parseEffectRef(Element en, Theme context) {
        EffectProperties ep = null;
        if (context != null && en != null)  {
            Element effectRef = XmlHelper.findChild(en, "a:effectRef");
            if (effectRef != null) {
                int idx = XmlHelper.getIntAttribute(effectRef, "idx");
                if (idx == 0) {
                    ep = new EffectProperties();
                } else {
                    ep = context.getEffectStyle(Math.min(3, Math.max(0, idx - 1)));
                    // apply color
                    PPTXColor color = parseColor(effectRef);
                    if (color != null) {
                        // Effect styles without a shadow, or with a shadow lacking a colour,
                        // ignore the reference colour.
                        ShadowProperties shadow = ep._shadow;
                        if (shadow != null && shadow._color != null) {
                            shadow._color = resolveColor(shadow._color, color);
                        }
                    }
                }

            }
        }
        return ep;
    }

    /**
     * Returns the same object it received, changed in place when the reference carries a colour.
     */
    public static FillProperties parseFillColorInto(Element fillRef, FillProperties fp) {
        PPTXColor color = parseColor(fillRef);
        if (color != null) {
            applyFillColor(color, fp);
        }
        return fp;
    }

    /**
     * Only the first set of foreColor, backColor and gradient stops is resolved, so a pattern fill
     * with a fore colour keeps its back colour as is. Colours inside colour-based bitmap effects
     * are resolved as well.
     */
    public static void applyFillColor(PPTXColor color, FillProperties fp) {
        if (fp.foreColor != null) {
            fp.foreColor = resolveColor(fp.foreColor, color);
        } else if (fp.backColor != null) {
            fp.backColor = resolveColor(fp.backColor, color);
        } else if (fp.gradientColors != null && !fp.gradientColors.isEmpty()) {
            fp.gradientColors = resolveColors(fp.gradientColors, color);
        }

        if (fp.bitmapEffects != null) {
            for (BitmapEffect be : fp.bitmapEffects) {
                if (be instanceof ColorBitmapEffect) {
                    ColorBitmapEffect cbe = (ColorBitmapEffect) be;

                    // _colors holds PPColor values; they are cast to PPTXColor for resolving and
                    // copied back into a new array.
                    List<PPTXColor> clrs1 = new ArrayList<PPTXColor>();
                    for (PPColor pc : cbe._colors) clrs1.add((PPTXColor) pc);
                    List<PPTXColor> clrs2 = resolveColors(clrs1, color);

                    List<PPColor> clrs3 = new ArrayList<PPColor>();
                    for (PPTXColor pc : clrs2) clrs3.add(pc);

                    cbe._colors = clrs3.toArray(new PPColor[clrs3.size()]);
                }
            }
        }
    }

    /**
     * For a phClr base, the base's transforms are appended to those of the result of type.c(), so
     * modifiers written on the placeholder still apply on top of the substituted colour. Any other
     * base, or a null argument, comes back unchanged.
     */
    private static PPTXColor resolveColor(PPTXColor base, PPTXColor type) {
        if (base == null || type == null) {
            Log.w("Parse", "Cannot resolve null theme color!");
        } else if (base instanceof PPTXSchemeColor) {
            if ("phClr".equals(((PPTXSchemeColor) base)._name)) {
                try {
                    PPTXColor c = type.c();
                    List btl = Collections.unmodifiableList(((PPTXSchemeColor) base)._transforms);
                    c._transforms.addAll(btl);
                    base = c;
                } catch (CloneNotSupportedException e) {
                    // If substitution fails, the placeholder is returned as is.
                    Log.w("Parse", "Substitute color not cloneable!");
                }
            }
        }
        return base;
    }

    /**
     * Returns a new list rather than editing the input; with a null argument the list is empty.
     */
    private static List<PPTXColor> resolveColors(Collection<PPTXColor> base, PPTXColor type) {
        List<PPTXColor> clrs = new ArrayList<PPTXColor>();
        if (base == null || type == null) {
            Log.w("Parse", "Cannot resolve null theme colors!");
        } else {
            for (PPTXColor bc : base) {
                clrs.add(resolveColor(bc, type));
            }
        }
        return clrs;
    }

    /**
     * Builds the relationship list of a .rels document, rewriting internal targets into package
     * paths based on infoPath.
     */
    public static Relationships parseRelationships(String infoPath, Element rel) {
        Relationships rels = new Relationships();
        for (Element r : XmlHelper.findChildren(rel, "Relationship")) {
            Relationship r2 = new Relationship();
            r2.id = XmlHelper.getAttribute(r, "Id");
            r2.type = XmlHelper.getAttribute(r, "Type");
            r2.targetMode = XmlHelper.getAttribute(r, "TargetMode");

            String url = XmlHelper.getAttribute(r, "Target");
            // External targets are kept verbatim; internal hyperlink relationships get no target
            // at all.
            if ("External".equals(r2.targetMode)) {
                r2.target = url;
            } else if (!r2.type.endsWith("officeDocument/2006/relationships/hyperlink")) {
                // A target starting with .. has each ../ replaced by infoPath's parent plus a
                // slash: infoPath ppt/slides/ and ../media/image1.png give ppt/media/image1.png.
                // With no parent, each ../ becomes a bare slash.
                if (url.startsWith("..")) {
                    String parent = new File(infoPath).getParent();
                    if (parent == null) parent = "";
                    r2.target = url.replace("../", parent + "/");
                } else {
                    // Other targets are appended directly, so infoPath needs its trailing slash:
                    // ppt/slides/ plus slide2.xml gives ppt/slides/slide2.xml.
                    r2.target = infoPath + url;
                }
            }
            rels.items.add(r2);
        }
        return rels;
    }

    /**
     * Returns the text of a dc:creator child, or null when the child is missing.
     */
    public static String getCreator(Element rel) {
        String creator = null;
        Element cr = XmlHelper.findChild(rel, "dc:creator");
        if (cr != null) {
            String ct = cr.getTextContent();
            if (ct != null) {
                creator = ct;
            }
        }
        return creator;
    }

    /**
     * Reads the first outer, inner or preset shadow child; returns null when none exists.
     */
    public static ShadowProperties parseShadow(Element en) {
        ShadowProperties sp = null;
        Element shdw = XmlHelper.findChild(en, shadowTags);
        if (shdw != null) {
            sp = new ShadowProperties();
            String blur = XmlHelper.getAttribute(shdw, "blurRad");
            if (blur != null) {
                sp._blurRad = Integer.parseInt(blur);
            }
            String dist = XmlHelper.getAttribute(shdw, "dist");
            if (dist != null) {
                sp._dist = Integer.parseInt(dist);
            }
            String dir = XmlHelper.getAttribute(shdw, "dir");
            if (dir != null) {
                sp._dir = Integer.parseInt(dir);
            }
            // sx and sy default to 100000 when absent; the other numeric attributes keep their
            // field defaults.
            String sx = XmlHelper.getAttribute(shdw, "sx");
            if (sx != null) {
                sp._sx = Integer.parseInt(sx);
            } else {
                sp._sx = 100000;
            }
            String sy = XmlHelper.getAttribute(shdw, "sy");
            if (sy != null) {
                sp._sy = Integer.parseInt(sy);
            } else {
                sp._sy = 100000;
            }

            String kx = XmlHelper.getAttribute(shdw, "kx");
            if (kx != null) {
                sp._kx = Integer.parseInt(kx);
            }
            String ky = XmlHelper.getAttribute(shdw, "ky");
            if (ky != null) {
                sp._ky = Integer.parseInt(ky);
            }

            sp._align = XmlHelper.getAttribute(shdw, "algn");
            // The shadow colour comes from the first colour child of the shadow element.
            sp._color = parseColor(shdw);
        }
        return sp;
    }

    /**
     * Reads run properties, including the a:defRPr child handled in parseParagraphProperties; each
     * property is set only when its attribute or child is present, so the other fields keep their
     * defaults.
     */
    public static CharProperties parseCharProperties(Element en, PartLoader context) {
        CharProperties rp = new CharProperties();

        // sz is kept raw, without the division applied to baseline.
        String fontSize = getPrefixedAttribute(en, "sz", "a:");
        if (fontSize != null) {
            rp.fontSize = Integer.parseInt(fontSize);
        }

        String cap = getPrefixedAttribute(en, "cap", "a:");
        if (cap != null) {
            // Only all sets uppercase; any other cap value, such as small, clears it.
            rp.uppercase = "all".equals(cap) ? OptionalBool.TRUE : OptionalBool.FALSE;
        }

        // bold
        String b = getPrefixedAttribute(en, "b", "a:");
        if (b != null) {
            rp.bold = XmlHelper.parseBoolean(b) ? OptionalBool.TRUE : OptionalBool.FALSE;
        }

        // italic
        String i = getPrefixedAttribute(en, "i", "a:");
        if (i != null) {
            rp.italic = XmlHelper.parseBoolean(i) ? OptionalBool.TRUE : OptionalBool.FALSE;
        }

        // underline
        String underline = getPrefixedAttribute(en, "u", "a:");
        if (underline != null) {
            // Any underline style other than none counts as underlined.
            rp.underline = ("none".equals(underline) ? OptionalBool.FALSE : OptionalBool.TRUE);
        }

        // strike
        String strike = getPrefixedAttribute(en, "strike", "a:");
        // Unknown strike values leave the field as it was.
        if (strike != null) {
            if ("noStrike".equals(strike)) {
                rp.strike = 0;
            } else if ("sngStrike".equals(strike)) {
                rp.strike = 1;
            } else if ("dblStrike".equals(strike)) {
                rp.strike = 2;
            }
        }

        String baseline = getPrefixedAttribute(en, "baseline", "a:");
        if (baseline != null) {
            // baseline 30000 becomes 30 and -25000 becomes -25, since Java division truncates
            // toward zero.
            rp.baseline = Integer.parseInt(baseline) / 1000;
        }

        String lang = getPrefixedAttribute(en, "lang", "a:");
        if (lang != null) {
            rp.lang = lang;
        }

        // hyperlink
        Element hlClick = XmlHelper.findChild(en, "a:hlinkClick");
        if (hlClick != null) {
            // The relationship id is read with the DOM getAttribute directly, unlike the other
            // attributes.
            rp._hyperlinkId = hlClick.getAttribute("r:id");
            rp._hyperlinkAction = XmlHelper.getAttribute(hlClick, "action");
        }

        // fill properties
        FillProperties textFill = parseFirstFill(en, context);
        // Same colour choice as parseLine: a solid fill gives its fore colour, and other fills
        // fall back to the first gradient stop.
        if (textFill != null) {
            if (textFill.fillType == 0) {
                rp.textColor = textFill.foreColor;
            } else {
                if (textFill.foreColor != null) {
                    rp.textColor = textFill.foreColor;
                } else if (textFill.gradientColors != null && textFill.gradientColors.size() > 0) {
                    rp.textColor = textFill.gradientColors.get(0);
                }
            }
        }

        // shadow
        Element effList = XmlHelper.findChild(en, "a:effectLst");
        // Only the presence of a shadow inside a:effectLst is recorded; its settings are not read.
        if (effList != null) {
            Element shadow = XmlHelper.findChild(effList, shadowTags);
            if (shadow != null) {
                rp.shadow = OptionalBool.TRUE;
            }
        }

        // highlight
        Element highlight = XmlHelper.findChild(en, "a:highlight");
        if (highlight != null) {
            rp.highlightColor = parseColor(highlight);
        }

        // font types
        List<Element> latin = XmlHelper.findChildren(en, "a:latin", "a:ea", "a:cs", "a:sym", "a:font");
        for (Element l : latin) {
            // Each font child is matched by XmlHelper.localName of its tag; a:font entries go into
            // the script map keyed by their script attribute.
            String tag = XmlHelper.localName(l.getTagName());

            String typeface = XmlHelper.getAttribute(l, "typeface");
            String pitchFamily = XmlHelper.getAttribute(l, "pitchFamily");
            String charset = XmlHelper.getAttribute(l, "charset");
            String type = XmlHelper.getAttribute(l, "script");
            if ("latin".equals(tag)) {
                rp.latinFontTypeface = typeface;
            } else if ("cs".equals(tag)) {
                rp.csFontTypeface = typeface;
            } else if ("ea".equals(tag)) {
                rp.eaFontTypeface = typeface;
            } else if ("sym".equals(tag)) {
                rp.symFontTypeface = typeface;
            } else if ("font".equals(tag)) {
                rp._scriptFonts.put(type, typeface);
            }
            // pitchFamily and charset are overwritten on every pass, so the last font child listed
            // decides them, even when it lacks those attributes.
            rp.fontFamily = pitchFamily;
            rp.charset = charset;
        }

        // fontTypeface mirrors the latin typeface, which stays null without an a:latin child.
        rp.fontTypeface = rp.latinFontTypeface;

        return rp;
    }

    /**
     * Tries the bare attribute name first, then the same name with the prefix, e.g. sz and then
     * a:sz.
     */
    private static String getPrefixedAttribute(Element en, String name, String prefix) {
        String sz = XmlHelper.getAttribute(en, name);

        if (sz == null) {
            sz = XmlHelper.getAttribute(en, prefix + name);
        }
        return sz;
    }

    /**
     * Fills one TextLevelStyle from a paragraph-properties element; lengths pass through
     * LengthParser.fromEmu, and absent attributes leave fields untouched, except level, which
     * defaults to 0.
     */
    public static TextLevelStyle parseParagraphProperties(Element lvl, PartLoader context) {
        TextLevelStyle l = new TextLevelStyle();

        // level
        String lvlx = XmlHelper.getAttribute(lvl, "lvl");
        l.level = lvlx == null ? 0 : Integer.parseInt(lvlx);

        // align
        String algn = XmlHelper.getAttribute(lvl, "algn");
        if (algn != null) {
            // Left gives 0, centre 1 and right 2; both just and justLow map to 3, and unknown
            // values leave alignment unchanged.
            if ("l".equals(algn)) {
                l.alignment = 0;
            } else if ("ctr".equals(algn)) {
                l.alignment = 1;
            } else if ("r".equals(algn)) {
                l.alignment = 2;
            } else if ("just".equals(algn)) {
                l.alignment = 3;
            } else if ("justLow".equals(algn)) {
                l.alignment = 3;
            }
        }

        // rtl
        String rtl = XmlHelper.getAttribute(lvl, "rtl");
        if (rtl != null) {
            l.rtl = Integer.parseInt(rtl);
        }

        // indent
        String indent = XmlHelper.getAttribute(lvl, "indent");
        if (indent != null) {
            l.bulletOffset = LengthParser.fromEmu(Integer.parseInt(indent));
        }

        // left margin
        String marL = XmlHelper.getAttribute(lvl, "marL");
        if (marL != null) {
            l.textOffset = LengthParser.fromEmu(Integer.parseInt(marL));
        }

        // right margin
        String marR = XmlHelper.getAttribute(lvl, "marR");
        if (marR != null) {
            l.rightMargin = LengthParser.fromEmu(Integer.parseInt(marR));
        }

        // default tab size
        String defTabSz = XmlHelper.getAttribute(lvl, "defTabSz");
        if (defTabSz != null) {
            l.defaultTabSize = LengthParser.fromEmu(Integer.parseInt(defTabSz));
        }

        // scale bullet
        Element sclb = XmlHelper.findChild(lvl, "a:buSzPct");
        // Percentage sizes are stored negated after dividing by 1000 (val 75000 gives -75), while
        // point sizes are divided by 100 (1200 gives 12), so the sign tells the two apart. When
        // both children exist, the point size wins because it is read second.
        if (sclb != null) {
            String scaleBullet = XmlHelper.getAttribute(sclb, "val");
            if (scaleBullet != null) {
                l.bulletSize = -(Integer.parseInt(scaleBullet) / 1000);
            }
        }

        // size bullet
        Element sizb = XmlHelper.findChild(lvl, "a:buSzPts");
        if (sizb != null) {
            String sizeBullet = XmlHelper.getAttribute(sizb, "val");
            if (sizeBullet != null) {
                l.bulletSize = Integer.parseInt(sizeBullet) / 100;
            }
        }

        // bullets and numbering
        Element bun = XmlHelper.findChild(lvl, "a:buNone");
        // buNone, buAutoNum and buChar set bulletType to 0, 1 and 2 in that order, so when several
        // are present the last one checked wins.
        if (bun != null) {
            l.bulletType = 0;
        }
        Element bum = XmlHelper.findChild(lvl, "a:buAutoNum");
        if (bum != null) {
            l.bulletType = 1;
            String numType = XmlHelper.getAttribute(bum, "type");
            if (numType != null) {
                l.autoNumberScheme = TextLevelStyle.parseAutoNumScheme(numType);
            }
            String numStart = XmlHelper.getAttribute(bum, "startAt");
            if (numStart != null) {
                l.autoNumberStartAt = Integer.parseInt(numStart);
            }
        }
        Element buc = XmlHelper.findChild(lvl, "a:buChar");
        if (buc != null) {
            l.bulletType = 2;
            String buChar = XmlHelper.getAttribute(buc, "char");
            if (buChar != null) {
                // Only the first character of the char attribute is kept.
                l.bulletChar = buChar.charAt(0);
            }
        }

        // line spacing
        Element lnSpc = XmlHelper.findChild(lvl, "a:lnSpc");
        // lnSpc, spcBef and spcAft all go through parseSpacing, so the sign of their values has
        // the same meaning.
        if (lnSpc != null) {
            l.lineSpacing = parseSpacing(lnSpc);
        }

        Element bSpcE = XmlHelper.findChild(lvl, "a:spcBef");
        if (bSpcE != null) {
            l.spaceBefore = parseSpacing(bSpcE);
        }

        Element aSpcE = XmlHelper.findChild(lvl, "a:spcAft");
        if (aSpcE != null) {
            l.spaceAfter = parseSpacing(aSpcE);
        }

        // bullet color
        Element buClr = XmlHelper.findChild(lvl, "a:buClr");
        if (buClr != null) {
            l.bulletColor = parseColor(buClr);
        }

        // bullet font
        Element buFnr = XmlHelper.findChild(lvl, "a:buFont");
        if (buFnr != null) {
            l.bulletFont = XmlHelper.getAttribute(buFnr, "typeface");
        }

        // char properties
        Element defRPr = XmlHelper.findChild(lvl, "a:defRPr");
        // Default run properties use the same loader, so picture fills in text can still load.
        if (defRPr != null) {
            l.charProperties = parseCharProperties(defRPr, context);
        }

        return l;
    }

    /**
     * Parses each level child into a TextLevelStyle and sets its level from the tag name; a null
     * element gives an empty list.
     */
    public static List<TextLevelStyle> parseParagraphLevels(Element lvlPPr, PartLoader context) {
        List<TextLevelStyle> levels = new ArrayList<TextLevelStyle>();
        if (lvlPPr != null) {
            List<Element> bps = XmlHelper.findChildren(lvlPPr, levelTags);

            for (Element bp : bps) {
                String tagLevel = XmlHelper.localName(bp.getTagName());
                // lvl3pPr has the digit 3 at index 3, giving level 2; reading a single digit
                // covers lvl1pPr to lvl9pPr.
                int level = "defPPr".equals(tagLevel) ? 0 : Integer.parseInt(tagLevel.substring(3, 4)) - 1;

                TextLevelStyle l = parseParagraphProperties(bp, context);
                // The tag-derived level replaces any lvl attribute read by
                // parseParagraphProperties.
                l.level = level;
                levels.add(l);
            }
        }
        return levels;
    }

    /**
     * Percent spacing is divided by 1000 and returned positive (150000 gives 150), and it takes
     * precedence. Point spacing is converted by UnitConverter, divided by 100 and negated, so a
     * negative value marks points. With neither child the result is 0.
     */
    private static int parseSpacing(Element lnSpc) {
        int spc = 0;
        Element spcP = XmlHelper.findChild(lnSpc, "a:spcPct");
        if (spcP != null) {
            String spcPct = XmlHelper.getAttribute(spcP, "val");
            if (spcPct != null) {
                return Integer.parseInt(spcPct) / 1000;
            }
        }

        Element spcPts = XmlHelper.findChild(lnSpc, "a:spcPts");
        if (spcPts != null) {
            String sp = XmlHelper.getAttribute(spcPts, "val");
            if (sp != null) {
                spc = -UnitConverter.convertPoints(Integer.parseInt(sp)) / 100;
            }
        }

        return spc;
    }
}
