/*
 * Reads one XML part of an OpenDocument spreadsheet through a SAX parser and hands each element to
 * overridable startElement and endElement hooks. On every start tag it first pushes the parser
 * state, the own-state flag and the current style, then calls the hook with attributes that can be
 * looked up by local name; on every end tag it captures the text, sets currentState, calls the
 * hook and pops the three stacks back. The base hooks track the style named by style-name and read
 * style definitions found inside font-face-decls, styles or automatic-styles into styleLookup,
 * building number format codes from number styles. Parent style names are kept until the document
 * ends and then given to styleLookup.resolveParents. styleLookup must be set, directly or by init,
 * before parse, since the definition reading and endDocument use it with no null check.
 */
package com.dalnevia.office.excel.ods;

import com.dalnevia.office.odf.styles.Style;
import com.dalnevia.office.odf.styles.StyleLookup;
import com.dalnevia.office.util.EmptyEntityHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;

/**
 * Reads a part of an OpenDocument spreadsheet: keeps the parser's state for each open element (setState
 * sets the state of the element being started; it comes back when the element ends), the style that
 * the open elements give, the text of text elements, and reads the style definitions (font faces,
 * default, common and automatic styles, number styles) into the style lookup.
 */
public abstract class OdsBaseParser {

    /** Whether a part of the package may be read. */
    public interface Validator {
        boolean accepts(String partName);
    }

    /**
     * Shared with whatever reads the same package: definitions found here are added to it, and the
     * element hooks look styles up in it by name.
     */
    protected StyleLookup styleLookup;
    /** The cell styles made from the file's styles. */
    protected StyleHelper.Cache listeners;
    /** The state of the element that ends (in endElement). */
    protected int currentState;
    /** The text of the text element read last, null when none. */
    protected String text;
    /** Whether the text of the element being read is wanted. */
    protected boolean pendingText;
    protected Validator validator;

    /**
     * Pushed when a child element starts and restored when it ends, and not reset in between, so a
     * child that never calls setState still sees its parent's state through getState.
     */
    private int state;
    /** Whether the element being read set a state of its own (else it only carries its parent's). */
    private boolean ownState;
    /**
     * Three parallel stacks holding one entry per open element, pushed in the SAX start handler
     * and popped in the end handler.
     */
    private final Deque<Integer> states = new ArrayDeque<>();
    private final Deque<Boolean> ownStates = new ArrayDeque<>();
    private final Deque<Style> styles = new ArrayDeque<>();
    /**
     * Null when no open element named a known style; it is restored from the styles stack as each
     * element ends.
     */
    private Style current;
    /**
     * Cleared only when an element starts, so it holds what came after the most recent start tag:
     * for <p>ab<s>c</s>d</p> it holds "cd" when p ends.
     */
    private final StringBuilder characters = new StringBuilder();
    // style definitions
    private int styleDepth;
    /**
     * The style whose properties elements are being copied in, or null between definitions.
     */
    private Style defining;
    /**
     * Name of the number style being defined; while it is set, elements go to numberPart instead
     * of defining.
     */
    private String numberStyle;
    /**
     * The format code being built, non-null exactly while a number style is open, since it is set
     * and cleared together with numberStyle.
     */
    private StringBuilder format;
    /**
     * Style to parent name pairs, kept as names until endDocument passes them to resolveParents.
     */
    private final Map<Style, String> parents = new HashMap<>();

    /** Makes the parser's own helpers. */
    protected void init() {
        // Only missing helpers are made, so a lookup set before init, as OdsLoader does, is kept
        // and shared.
        if (listeners == null)
            listeners = new StyleHelper.Cache();
        if (styleLookup == null)
            styleLookup = new StyleLookup();
    }

    protected final int getState() {
        return state;
    }

    protected final void setState(int newState) {
        state = newState;
        // Marks that this element has a state of its own, so its end reports the state in
        // currentState rather than -1.
        ownState = true;
    }

    /** The style of the element being read (the innermost element with a style). */
    protected final Style currentStyle() {
        return current;
    }

    /** Forgets the text read. */
    protected final void flushText() {
        text = null;
    }

    public static boolean parseBoolean(String value, boolean defaultValue) {
        if (value == null)
            return defaultValue;
        // "true" or "1" give true, "false" or "0" give false, and any other text gives
        // defaultValue: parseBoolean("yes", false) is false, parseBoolean("yes", true) is true.
        return "true".equalsIgnoreCase(value) || "1".equals(value) || !"false".equalsIgnoreCase(value) && !"0".equals(value) && defaultValue;
    }

    /** Whether the part holds what this parser reads. */
    protected abstract boolean hasContent();

    /** Whether the parser is inside the spreadsheet body. */
    protected abstract boolean isInSpreadsheet();

    /** An element starts: the base reads style definitions and the style the element gives. */
    protected boolean startElement(String namespaceURI, String localName, Attributes atts) {
        // The current style is updated before definitions are read; an override that skips this
        // call loses both style tracking and style definitions.
        startUnstyledElement(localName, atts);
        defineStyles(localName, atts);
        return true;
    }

    /** An element ends. */
    protected boolean endElement(String namespaceURI, String localName) {
        endDefinition(localName);
        return true;
    }

    /** The element's own style (style-name) becomes the current style. */
    protected void startUnstyledElement(String localName, Attributes attrs) {
        // Found through ByLocalName, so table:style-name matches; an unknown name leaves the
        // parent's style current.
        String name = attrs.getValue("style-name");
        if (name != null && styleLookup != null) {
            Style style = styleLookup.getStyle(name);
            if (style != null)
                current = style;
        }
    }

    /** A namespace prefix is declared. */
    public void startPrefixMapping(String prefix, String uri) {
    }

    /** Reads the part. */
    public final void parse(InputStream in) throws IOException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness fills localName, which all the switches and the local-name
            // attribute lookups depend on.
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(in, new EmptyEntityHandler() {
                @Override
                public void startPrefixMapping(String prefix, String uri) {
                    OdsBaseParser.this.startPrefixMapping(prefix, uri);
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    // The frames are pushed before the hook runs, so a setState inside it changes
                    // only this element's frame; ownState starts false because the child has set
                    // nothing yet.
                    states.push(state);
                    ownStates.push(ownState);
                    ownState = false;
                    // ArrayDeque rejects null, so the sentinel NONE stands for no style on the
                    // stack.
                    styles.push(current == null ? NONE : current);
                    characters.setLength(0);
                    OdsBaseParser.this.startElement(uri, localName, new ByLocalName(attributes));
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    // Captured before the hook runs so the hook can read it; when no text is
                    // wanted, the earlier value is kept.
                    text = pendingText ? characters.toString() : text;
                    // an element that set no state of its own (one the part doesn't read) ends with none:
                    // its parent's end handling runs once, when the parent ends
                    currentState = ownState ? state : -1;
                    OdsBaseParser.this.endElement(uri, localName);
                    // Gives back the parent's state and own-state flag; an empty stack gives state
                    // 0.
                    state = states.isEmpty() ? 0 : states.pop();
                    ownState = !ownStates.isEmpty() && ownStates.pop();
                    // The sentinel is turned back into null, restoring the style that was current
                    // before this element.
                    Style outer = styles.isEmpty() ? NONE : styles.pop();
                    current = outer == NONE ? null : outer;
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    characters.append(ch, start, length);
                    // While a number style is open the text is also gathered into literal, for the
                    // text and currency-symbol elements.
                    if (format != null)
                        literal.append(ch, start, length);
                }

                @Override
                public void endDocument() {
                    // Runs once the whole part is read, so every named parent has been seen by
                    // then.
                    styleLookup.resolveParents(parents);
                }
            });
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            // Parser setup and parse errors reach callers as IOException with the cause kept.
            throw new IOException("The part is not well-formed XML", e);
        }
    }

    /**
     * Compared by identity (outer == NONE), so no real style can be mistaken for it.
     */
    private static final Style NONE = new Style("", "");

    /** Attributes found by their local names (the parts read them without prefixes). */
    private static final class ByLocalName extends org.xml.sax.helpers.AttributesImpl {
        ByLocalName(Attributes attributes) {
            super(attributes);
        }

        @Override
        public String getValue(String name) {
            // First tries the name as a qualified name, then the first attribute whose local name
            // matches: getValue("style-name") finds table:style-name.
            String value = super.getValue(name);
            if (value != null)
                return value;
            for (int i = 0; i < getLength(); i++)
                if (name.equals(getLocalName(i)))
                    return super.getValue(i);
            return null;
        }

        @Override
        public int getIndex(String name) {
            // Same lookup as getValue, returning the position; -1 when neither the qualified nor
            // the local name matches.
            int index = super.getIndex(name);
            if (index >= 0)
                return index;
            for (int i = 0; i < getLength(); i++)
                if (name.equals(getLocalName(i)))
                    return i;
            return -1;
        }
    }
    /**
     * The text of the open text or currency-symbol element, reset at its start and end.
     */
    private final StringBuilder literal = new StringBuilder();

    // ---- style definitions

    private void defineStyles(String localName, Attributes a) {
        // Only office:styles calls beginCommonStyles; font-face-decls and automatic-styles just
        // raise the depth.
        switch (localName) {
            case "font-face-decls":
            case "styles":
            case "automatic-styles":
                styleDepth++;
                if ("styles".equals(localName))
                    styleLookup.beginCommonStyles();
                return;
            default:
                break;
        }
        // Elements outside the style containers define nothing.
        if (styleDepth == 0)
            return;
        switch (localName) {
            case "font-face":
                styleLookup.addFontFace(a.getValue("name"), a.getValue("font-family"));
                return;
            case "default-style":
                // A default style has an empty name; styles of its family read after it, with no
                // parent-style-name, get it as parent.
                defining = new Style("", a.getValue("family"));
                styleLookup.setDefault(defining);
                return;
            case "style":
                // A style element inside a number style is skipped and does not replace defining.
                if (numberStyle != null)
                    return;
                defining = new Style(a.getValue("name"), a.getValue("family"));
                defining.dataStyleName = a.getValue("data-style-name");
                // An explicit parent is kept as a name for later; otherwise the family default
                // known at this point becomes the parent at once.
                if (a.getValue("parent-style-name") != null)
                    parents.put(defining, a.getValue("parent-style-name"));
                else if (styleLookup.getDefault(defining.family) != null)
                    defining.parent = styleLookup.getDefault(defining.family);
                styleLookup.add(defining);
                return;
            case "number-style":
            case "percentage-style":
            case "currency-style":
            case "date-style":
            case "time-style":
            case "boolean-style":
            case "text-style":
                // A number style opens with an empty format that its child elements append to.
                numberStyle = a.getValue("name");
                format = new StringBuilder();
                return;
            default:
                break;
        }
        // Every other element inside a number style goes to numberPart, so properties elements
        // there never touch defining.
        if (numberStyle != null) {
            numberPart(localName, a);
            return;
        }
        // Each attribute of a properties element is set by local name, so fo:font-size="10pt"
        // becomes font-size 10pt; a later attribute with the same name replaces an earlier one.
        if (defining != null && localName.endsWith("-properties")) {
            for (int i = 0; i < a.getLength(); i++)
                defining.set(a.getLocalName(i), a.getValue(i));
        }
    }

    private void numberPart(String localName, Attributes a) {
        // Elements with number:style="long" give the long form of the date and time codes below.
        boolean longStyle = "long".equals(a.getValue("style"));
        switch (localName) {
            case "number": {
                // Without decimal-places the whole number part becomes "General": decimals -1
                // clears the digits built below.
                int decimals = intValue(a.getValue("decimal-places"), -1);
                int minInt = intValue(a.getValue("min-integer-digits"), 1);
                boolean grouping = parseBoolean(a.getValue("grouping"), false);
                StringBuilder f = new StringBuilder(grouping ? "#,##" : "");
                // With grouping, at least one 0 is written: grouping, 1 integer digit and 2
                // decimals give "#,##0.00"; no grouping, 0 integer digits and 2 decimals give
                // "#.00".
                for (int k = 0; k < Math.max(minInt, grouping ? 1 : minInt); k++)
                    f.append('0');
                if (f.length() == 0)
                    f.append('#');
                if (decimals > 0) {
                    f.append('.');
                    for (int k = 0; k < decimals; k++)
                        f.append('0');
                } else if (decimals < 0) {
                    f.setLength(0);
                    f.append("General");
                }
                format.append(f);
                break;
            }
            case "scientific-number": {
                // Two decimals by default give "0.00E+00"; zero decimals give "0.E+00".
                int decimals = intValue(a.getValue("decimal-places"), 2);
                format.append("0.");
                for (int k = 0; k < decimals; k++)
                    format.append('0');
                format.append("E+00");
                break;
            }
            case "fraction":
                format.append("# ?/?");
                break;
            case "year":
                format.append(longStyle ? "yyyy" : "yy");
                break;
            case "month":
                // Textual months give mmm, or mmmm when long; numeric months give m, or mm when
                // long.
                format.append(parseBoolean(a.getValue("textual"), false) ? (longStyle ? "mmmm" : "mmm") : (longStyle ? "mm" : "m"));
                break;
            case "day":
                format.append(longStyle ? "dd" : "d");
                break;
            case "day-of-week":
                format.append(longStyle ? "dddd" : "ddd");
                break;
            case "hours":
                format.append(longStyle ? "hh" : "h");
                break;
            case "minutes":
                format.append(longStyle ? "mm" : "m");
                break;
            case "seconds":
                format.append(longStyle ? "ss" : "s");
                break;
            case "am-pm":
                format.append("AM/PM");
                break;
            case "text":
            case "currency-symbol":
                // The literal starts empty and fills from the characters handler; it is added to
                // the format when the element ends.
                literal.setLength(0);
                break;
            case "text-content":
                // The text-content element adds @ to the format.
                format.append('@');
                break;
            default:
                break;
        }
    }

    private void endDefinition(String localName) {
        switch (localName) {
            case "font-face-decls":
            case "styles":
            case "automatic-styles":
                // Clamped so an unmatched closing tag cannot take the depth below zero.
                styleDepth = Math.max(0, styleDepth - 1);
                return;
            case "style":
            case "default-style":
                // A style element skipped inside a number style leaves defining as it was.
                if (numberStyle == null)
                    defining = null;
                return;
            case "text":
            case "currency-symbol":
                // A literal of "%" becomes a bare percent sign; any other text is quoted with its
                // own quotes removed: " kg" becomes " kg" in double quotes.
                if (format != null && "%".equals(literal.toString().trim()))
                    format.append('%');
                else if (format != null && literal.length() > 0)
                    format.append('"').append(literal.toString().replace("\"", "")).append('"');
                literal.setLength(0);
                return;
            case "number-style":
            case "percentage-style":
            case "currency-style":
            case "date-style":
            case "time-style":
            case "boolean-style":
            case "text-style":
                if (numberStyle != null) {
                    // The number style becomes a lookup entry of family data-style under its own
                    // name, carrying the format code that cells refer to through data-style-name.
                    Style data = new Style(numberStyle, "data-style");
                    String f = format.toString();
                    // A percentage style with no percent text still gets one: "0.00" becomes
                    // "0.00%".
                    if ("percentage-style".equals(localName) && !f.contains("%"))
                        f = f + "%";
                    // A number style with no usable children, such as an empty boolean-style, gets
                    // "General".
                    data.format = f.isEmpty() ? "General" : f;
                    styleLookup.add(data);
                }
                // Both are cleared so later elements go back to the ordinary style handling.
                numberStyle = null;
                format = null;
                return;
            default:
                break;
        }
    }

    private static int intValue(String v, int defaultValue) {
        try {
            // Missing or non-numeric text gives the default: intValue("two", 2) is 2.
            return v == null ? defaultValue : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
