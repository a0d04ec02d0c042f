package com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text;

/**
 * The paragraph and run properties of one indent level of a DrawingML list style.
 */
public class TextLevelStyle extends ParagraphProperties {
    public int level;
    public int rtl = -1;
    public int rightMargin = -1;
    /** Indents a pasted paragraph brings (master units), and the text of its number. */
    public float indentLeft;
    public float indentRight;
    public String bulletText;
    public CharProperties charProperties;

    /** The binary auto-numbering scheme of a DrawingML scheme name (arabicPeriod...), or 3. */
    public static int parseAutoNumScheme(String name) {
        return AutoNumberTypes.fromTypeName(name);
    }
}
