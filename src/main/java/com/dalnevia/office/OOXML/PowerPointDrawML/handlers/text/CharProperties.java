package com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text;

import com.dalnevia.office.util.optionalProperties.OptionalBool;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hslf.model.color.PPTXColor;

/**
 * DrawingML run properties as read; -1, null and UNSET mark what the run does not state. Font size
 * is in hundredths of a point, baseline in percent, strike 0 none, 1 single, 2 double.
 */
public class CharProperties {
    /** The font slots of a theme and a run. */
    public enum FontType {
        ELatin, EEastAsian, EComplexScript, ESymbol
    }

    public int fontSize = -1;
    public OptionalBool bold = OptionalBool.UNSET;
    public OptionalBool italic = OptionalBool.UNSET;
    public OptionalBool underline = OptionalBool.UNSET;
    public OptionalBool shadow = OptionalBool.UNSET;
    public OptionalBool uppercase = OptionalBool.UNSET;
    public int strike = -1;
    public int baseline = -1;
    public PPTXColor textColor;
    public PPTXColor highlightColor;
    public String lang;
    public String fontTypeface;
    public String latinFontTypeface;
    public String csFontTypeface;
    public String eaFontTypeface;
    public String symFontTypeface;
    public String fontFamily;
    public String charset;
    public String _hyperlinkId;
    public String _hyperlinkAction;
    public final Map<String, String> _scriptFonts = new HashMap<String, String>();
}
