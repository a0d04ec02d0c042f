package com.dalnevia.office.powerpoint.formats.drawml;

import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;

import com.fenlerel.awt.Color;
import com.fenlerel.tempFiles.TempFileFactory;
import com.dalnevia.office.OOXML.Namespace;
import com.dalnevia.office.OOXML.NamespaceResolver;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.LineProperties;
import com.dalnevia.office.OOXML.TextStyleUtil;
import com.dalnevia.office.documentLoader.LoadCallback;
import com.dalnevia.office.odf.styles.StyleProperty;
import com.dalnevia.office.powerpoint.DocumentSource;
import com.dalnevia.office.powerpoint.formats.com.wordoffice.ZipPictureData;
import com.dalnevia.office.powerpoint.loader.DocumentLoaderBase;
import com.dalnevia.office.util.EmptyEntityHandler;
import com.dalnevia.office.util.HexUtil;
import com.dalnevia.office.util.LengthParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.hslf.model.AutoShape;
import org.apache.poi.hslf.model.Background;
import org.apache.poi.hslf.model.Notes;
import org.apache.poi.hslf.model.PPFont;
import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.SlideMaster;
import org.apache.poi.hslf.model.TableCell;
import org.apache.poi.hslf.model.TextBox;
import org.apache.poi.hslf.model.TextProp;
import org.apache.poi.hslf.model.TextProps;
import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.model.color.PPTXRGBColor;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads an OpenDocument presentation (odp): the page size and master pages of styles.xml, the
 * pages of content.xml with their frames (text boxes, pictures, tables), custom shapes, lines and
 * groups, their graphic, paragraph and text styles (ODF style properties, parents followed), and
 * the notes of each page.
 */
public class OdpLoader extends DocumentLoaderBase<LoadCallback> {
    private static final String[][] GEOMETRIES = {{"rectangle", "1"}, {"round-rectangle", "2"}, {"ellipse", "3"},
            {"circle", "3"}, {"diamond", "4"}, {"isosceles-triangle", "5"}, {"right-triangle", "6"},
            {"parallelogram", "7"}, {"trapezoid", "8"}, {"hexagon", "9"}, {"octagon", "10"}, {"cross", "11"},
            {"star5", "12"}, {"right-arrow", "13"}, {"pentagon", "56"}, {"left-arrow", "66"}, {"down-arrow", "67"},
            {"up-arrow", "68"}, {"left-right-arrow", "69"}, {"up-down-arrow", "70"}, {"heart", "74"},
            {"smiley", "96"}, {"sun", "183"}, {"moon", "184"}, {"flowchart-process", "109"},
            {"flowchart-decision", "110"}, {"flowchart-terminator", "116"}, {"flowchart-connector", "120"}};

    private final Uri uri;
    private final DocumentSource source;
    private SlideShow presentation;
    private ZipFile zip;
    private final NamespaceResolver namespaces = new NamespaceResolver();
    private final Map<String, Style> styles = new HashMap<String, Style>();
    private final Map<String, Style> defaultStyles = new HashMap<String, Style>();
    private final Map<String, SlideMaster> masters = new HashMap<String, SlideMaster>();
    private final Map<String, String> masterLayouts = new HashMap<String, String>();

    /** A style: its family and properties, and the style it inherits what it lacks from. */
    private final class Style {
        String family;
        String parent;
        final Map<StyleProperty, String> properties = new HashMap<StyleProperty, String>();
        /** Bullet characters by list level (list styles). */
        final Map<Integer, String> bullets = new HashMap<Integer, String>();

        String get(StyleProperty p) {
            Style s = this;
            for (int depth = 0; s != null && depth < 32; depth++) {
                String v = s.properties.get(p);
                if (v != null) return v;
                s = s.parent == null ? null : styles.get(s.parent);
            }
            Style def = family == null ? null : defaultStyles.get(family);
            return def != null && def != this ? def.properties.get(p) : null;
        }
    }

    public OdpLoader(Uri uri, TempFileFactory tempFiles, DocumentSource source, LoadCallback listener) {
        super(listener);
        this.uri = uri;
        this.source = source;
    }

    @Override
    public final SlideShow getPresentation() {
        return presentation;
    }

    @Override
    public final boolean isEditable() {
        return false;
    }

    @Override
    public final void open(DocumentSource src, String srcFileName, TempFileFactory tempFiles) throws Exception {
        read(getSourceFile(src, srcFileName, tempFiles));
    }

    @Override
    public final void load() throws Exception {
        read(new File(uri.getPath()));
    }

    private void read(File file) throws Exception {
        presentation = new SlideShow((TempFileFactory) null);
        zip = new ZipFile(file);
        try {
            parse("styles.xml", new Handler(true));
            progress(300);
            parse("content.xml", new Handler(false));
            progress(900);
        } finally {
            zip.close();
        }
        if (presentation._masters.isEmpty()) {
            SlideMaster master = new SlideMaster(1);
            presentation.a(master);
            for (Slide s : presentation._slides) {
                if (s._masterSheet == null) s._masterSheet = master;
            }
        }
        presentation.j();
    }

    private void progress(int value) {
        if (listener != null) listener.NotifyProgress(value);
    }

    private void parse(String part, DefaultHandler handler) throws Exception {
        ZipEntry entry = zip.getEntry(part);
        if (entry == null) {
            if ("content.xml".equals(part)) throw new IOException("no " + part);
            return;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.newSAXParser().parse(in, handler);
        }
    }

    private static int emuToMaster(int emu) {
        return LengthParser.fromEmu(emu);
    }

    private static int length(String value) {
        return emuToMaster(LengthParser.parse(value));
    }

    private static Color color(String value) {
        if (value == null || !value.startsWith("#") || value.length() < 7) return null;
        return new Color(0xFF000000 | HexUtil.parseHex(value.substring(1, 7)));
    }

    /** Reads one part: styles, master pages, pages and their shapes and text. */
    private final class Handler extends EmptyEntityHandler {
        private final boolean stylesPart;
        private Style style;
        private Style listStyle;
        private Sheet sheet;
        private final Deque<ShapeGroup> groups = new ArrayDeque<ShapeGroup>();
        private final Deque<String> elements = new ArrayDeque<String>();
        private TextShape textShape;
        private Style frameStyle;
        private RectF frameAnchor;
        private String frameClass;
        private int frameRotation;
        private StringBuilder paragraph;
        private final List<Object[]> spans = new ArrayList<Object[]>();
        private final Deque<Style> spanStyles = new ArrayDeque<Style>();
        private Style paragraphStyle;
        private int listDepth;
        private Style currentListStyle;
        private PPTXTable table;
        private List<Float> columnWidths;
        private int tableCol;
        /** The column where the column span of the current row's last visible cell ends. */
        private int rowSpanEnd;

        Handler(boolean stylesPart) {
            this.stylesPart = stylesPart;
        }

        private boolean is(String qName, Namespace ns, String local) {
            return namespaces.is(qName, ns, local);
        }

        @Override
        public void startElement(String u, String l, String qName, Attributes attrs) {
            namespaces.addDeclarations(attrs);
            elements.push(qName);
            if (is(qName, Namespace.STYLE, "style") || is(qName, Namespace.STYLE, "default-style")) {
                style = new Style();
                style.family = attr(attrs, "style:family");
                style.parent = attr(attrs, "style:parent-style-name");
                if (is(qName, Namespace.STYLE, "default-style")) defaultStyles.put(style.family, style);
                else styles.put(attr(attrs, "style:name"), style);
            } else if (is(qName, Namespace.TEXT, "list-style")) {
                listStyle = new Style();
                String listName = attr(attrs, "style:name");
                if (listName != null) styles.put(listName, listStyle);
            } else if (is(qName, Namespace.TEXT, "list-level-style-bullet") && listStyle != null) {
                String level = attr(attrs, "text:level");
                listStyle.bullets.put(level == null ? 1 : Integer.parseInt(level), attr(attrs, "text:bullet-char"));
            } else if (style != null && (is(qName, Namespace.STYLE, "graphic-properties")
                    || is(qName, Namespace.STYLE, "paragraph-properties") || is(qName, Namespace.STYLE, "text-properties")
                    || is(qName, Namespace.STYLE, "drawing-page-properties")
                    || is(qName, Namespace.STYLE, "table-column-properties")
                    || is(qName, Namespace.STYLE, "table-row-properties")
                    || is(qName, Namespace.STYLE, "table-cell-properties"))) {
                style.properties.putAll(StyleProperty.createStylePropertiesMap(attrs, namespaces));
                style.properties.remove(null);
            } else if (is(qName, Namespace.STYLE, "page-layout")) {
                style = new Style();
                styles.put("layout:" + attr(attrs, "style:name"), style);
            } else if (is(qName, Namespace.STYLE, "page-layout-properties") && style != null) {
                style.properties.putAll(StyleProperty.createStylePropertiesMap(attrs, namespaces));
            } else if (is(qName, Namespace.STYLE, "master-page")) {
                SlideMaster master = new SlideMaster(masters.size() + 1);
                master._name = attr(attrs, "style:name");
                presentation.a(master);
                masters.put(master._name, master);
                masterLayouts.put(master._name, attr(attrs, "style:page-layout-name"));
                background(master, attr(attrs, "draw:style-name"));
                sheet = master;
            } else if (is(qName, Namespace.DRAW, "page")) {
                int number = presentation._slides.size() + 1;
                Slide slide = new Slide(null, 255 + number, number);
                slide._name = attr(attrs, "draw:name");
                presentation.a(slide);
                slide._masterSheet = masters.get(attr(attrs, "draw:master-page-name"));
                background(slide, attr(attrs, "draw:style-name"));
                sheet = slide;
            } else if (is(qName, Namespace.PRESENTATION, "notes") && sheet instanceof Slide) {
                Notes notes = new Notes(((Slide) sheet)._slideId);
                presentation.a(notes);
                ((Slide) sheet)._notes = notes;
                sheet = notes;
            } else if (sheet != null) {
                shapeStart(qName, attrs);
            }
        }

        private void shapeStart(String qName, Attributes attrs) {
            if (is(qName, Namespace.DRAW, "g")) {
                ShapeGroup group = new ShapeGroup();
                add(group);
                groups.push(group);
            } else if (is(qName, Namespace.DRAW, "frame")) {
                frameStyle = styleOf(attrs);
                frameAnchor = anchor(attrs);
                frameClass = attr(attrs, "presentation:class");
                frameRotation = rotation(attrs, frameAnchor);
            } else if (is(qName, Namespace.DRAW, "text-box") && frameAnchor != null) {
                TextBox box = new TextBox((ShapeGroup) null);
                place(box, frameStyle, frameAnchor, frameRotation);
                placeholder(box, frameClass);
                add(box);
                textShape = box;
            } else if (is(qName, Namespace.DRAW, "image") && frameAnchor != null) {
                Picture picture = new Picture(picture(attr(attrs, "xlink:href")), null);
                place(picture, frameStyle, frameAnchor, frameRotation);
                picture.d(false);
                add(picture);
            } else if (is(qName, Namespace.DRAW, "custom-shape") || is(qName, Namespace.DRAW, "rect")
                    || is(qName, Namespace.DRAW, "ellipse") || is(qName, Namespace.DRAW, "circle")) {
                int type = is(qName, Namespace.DRAW, "rect") ? 1 : is(qName, Namespace.DRAW, "custom-shape") ? 1 : 3;
                AutoShape shape = new AutoShape(type, null);
                RectF anchor = anchor(attrs);
                place(shape, styleOf(attrs), anchor, rotation(attrs, anchor));
                add(shape);
                textShape = shape;
            } else if (is(qName, Namespace.DRAW, "enhanced-geometry") && textShape instanceof AutoShape) {
                String type = attr(attrs, "draw:type");
                for (String[] g : GEOMETRIES) {
                    if (g[0].equals(type)) textShape.setShapeType(Integer.parseInt(g[1]));
                }
            } else if (is(qName, Namespace.DRAW, "line") || is(qName, Namespace.DRAW, "connector")) {
                float x1 = length(attr(attrs, "svg:x1")), y1 = length(attr(attrs, "svg:y1"));
                float x2 = length(attr(attrs, "svg:x2")), y2 = length(attr(attrs, "svg:y2"));
                AutoShape line = new AutoShape(20, null);
                place(line, styleOf(attrs), new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2),
                        Math.max(y1, y2)), 0);
                line.setFlipHorizontal(x1 > x2);
                line.setFlipVertical(y1 > y2);
                line.d(false);
                add(line);
            } else if (is(qName, Namespace.TABLE, "table") && frameAnchor != null) {
                table = new PPTXTable();
                table.b(sheet);
                table.e(frameAnchor);
                columnWidths = new ArrayList<Float>();
                table._rowHeights = new ArrayList<Float>();
            } else if (table != null && is(qName, Namespace.TABLE, "table-column")) {
                Style s = styles.get(attr(attrs, "table:style-name"));
                String repeat = attr(attrs, "table:number-columns-repeated");
                float width = s == null ? 0 : length(s.get(StyleProperty.STYLE_COLUMN_WIDTH));
                for (int i = repeat == null ? 1 : Integer.parseInt(repeat); i > 0; i--) columnWidths.add(width);
            } else if (table != null && is(qName, Namespace.TABLE, "table-row")) {
                Style s = styles.get(attr(attrs, "table:style-name"));
                float height = s == null ? 0 : length(s.get(StyleProperty.STYLE_ROW_HEIGHT));
                table._rowHeights.add(height > 0 ? height : 234f);
                table.addRow();
                tableCol = 0;
                rowSpanEnd = 0;
            } else if (table != null && (is(qName, Namespace.TABLE, "table-cell")
                    || is(qName, Namespace.TABLE, "covered-table-cell"))) {
                TableCell cell = new TableCell(table, sheet);
                int col = tableCol++;
                String spanned = attr(attrs, "table:number-columns-spanned");
                if (is(qName, Namespace.TABLE, "table-cell")) rowSpanEnd = col + (spanned == null ? 1 : Integer.parseInt(spanned));
                cell._hMerge = is(qName, Namespace.TABLE, "covered-table-cell") && coveredByLeft(col);
                cell._vMerge = is(qName, Namespace.TABLE, "covered-table-cell") && !cell._hMerge;
                cell._visible = !cell._hMerge && !cell._vMerge;
                Style s = styles.get(attr(attrs, "table:style-name"));
                if (s != null) cellStyle(cell, s);
                table.addCell(cell);
                textShape = cell;
            } else if (is(qName, Namespace.TEXT, "list")) {
                listDepth++;
                Style s = styles.get(attr(attrs, "text:style-name"));
                if (s != null) currentListStyle = s;
            } else if (is(qName, Namespace.TEXT, "p") || is(qName, Namespace.TEXT, "h")) {
                paragraph = new StringBuilder();
                spans.clear();
                paragraphStyle = styles.get(attr(attrs, "text:style-name"));
            } else if (paragraph != null && is(qName, Namespace.TEXT, "span")) {
                spanStyles.push(styles.get(attr(attrs, "text:style-name")) == null ? currentSpan()
                        : styles.get(attr(attrs, "text:style-name")));
            } else if (paragraph != null && is(qName, Namespace.TEXT, "s")) {
                String c = attr(attrs, "text:c");
                StringBuilder spaces = new StringBuilder();
                for (int i = c == null ? 1 : Integer.parseInt(c); i > 0; i--) spaces.append(' ');
                text(spaces.toString());
            } else if (paragraph != null && is(qName, Namespace.TEXT, "tab")) {
                text("\t");
            } else if (paragraph != null && is(qName, Namespace.TEXT, "line-break")) {
                text("\u000b");
            }
        }

        private boolean coveredByLeft(int col) {
            if (col == 0) return false;
            int row = table.getRowCount() - 1;
            TableCell left = table.getCell(row, col - 1);
            return col < rowSpanEnd && (left._visible || left._hMerge);
        }

        private Style currentSpan() {
            return spanStyles.isEmpty() ? null : spanStyles.peek();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (paragraph != null) text(new String(ch, start, length));
        }

        private void text(String s) {
            spans.add(new Object[] {s, currentSpan()});
            paragraph.append(s);
        }

        @Override
        public void endElement(String u, String l, String qName) {
            elements.pop();
            if (is(qName, Namespace.STYLE, "style") || is(qName, Namespace.STYLE, "default-style")
                    || is(qName, Namespace.STYLE, "page-layout")) {
                style = null;
            } else if (is(qName, Namespace.TEXT, "list-style")) {
                listStyle = null;
            } else if (is(qName, Namespace.STYLE, "master-page") || is(qName, Namespace.DRAW, "page")) {
                sheet = null;
            } else if (is(qName, Namespace.PRESENTATION, "notes")) {
                sheet = null;
            } else if (is(qName, Namespace.DRAW, "g")) {
                if (!groups.isEmpty()) {
                    ShapeGroup g = groups.pop();
                    RectF bounds = null;
                    for (Shape s : g._shapes) {
                        if (bounds == null) bounds = s.getAnchorInMasterUnits();
                        else bounds.union(s.getAnchorInMasterUnits());
                    }
                    if (bounds != null) {
                        g.d(bounds);
                        g.b(bounds);
                    }
                }
            } else if (is(qName, Namespace.DRAW, "frame")) {
                frameAnchor = null;
                frameStyle = null;
                frameClass = null;
            } else if (is(qName, Namespace.DRAW, "text-box") || is(qName, Namespace.DRAW, "custom-shape")
                    || is(qName, Namespace.DRAW, "rect") || is(qName, Namespace.DRAW, "ellipse")
                    || is(qName, Namespace.DRAW, "circle")) {
                textShape = null;
            } else if (is(qName, Namespace.TABLE, "table") && table != null) {
                table._columnWidths = columnWidths;
                if (table.getRowCount() > 0) {
                    table.layoutCells();
                    for (TableCell c : table) c.b(sheet);
                }
                add(table);
                table = null;
            } else if (table != null && (is(qName, Namespace.TABLE, "table-cell")
                    || is(qName, Namespace.TABLE, "covered-table-cell"))) {
                textShape = null;
            } else if (is(qName, Namespace.TEXT, "list")) {
                listDepth--;
                if (listDepth == 0) currentListStyle = null;
            } else if (paragraph != null && is(qName, Namespace.TEXT, "span")) {
                if (!spanStyles.isEmpty()) spanStyles.pop();
            } else if (paragraph != null && (is(qName, Namespace.TEXT, "p") || is(qName, Namespace.TEXT, "h"))) {
                paragraphEnd();
            }
        }

        private void paragraphEnd() {
            if (textShape != null) {
                TextRun run = textShape.getTextRun();
                if (!run._rtRuns.isEmpty()) {
                    RichTextRun last = run._rtRuns.get(run._rtRuns.size() - 1);
                    run._textBuilder.append('\r');
                    last._length++;
                }
                TextProps para = paragraphProps(paragraphStyle != null ? paragraphStyle : textStyle());
                para._level = Math.max(0, listDepth - 1);
                if (listDepth > 0) {
                    para.a(new TextProp(0, Boolean.TRUE));
                    String bullet = currentListStyle == null ? null : currentListStyle.bullets.get(listDepth);
                    if (bullet != null && !bullet.isEmpty()) para.a(new TextProp(4, bullet.charAt(0)));
                }
                if (spans.isEmpty()) spans.add(new Object[] {"", null});
                for (Object[] span : spans) {
                    String s = (String) span[0];
                    TextProps chars = charProps((Style) span[1]);
                    RichTextRun r = new RichTextRun(run, 0, 0, new TextProps(para), chars);
                    run.a(s, r);
                }
            }
            paragraph = null;
            spans.clear();
        }

        /** The style that gives a shape's text its default look. */
        private Style textStyle() {
            return frameStyle;
        }

        private TextProps paragraphProps(Style s) {
            TextProps p = new TextProps();
            if (s == null) return p;
            String align = s.get(StyleProperty.FO_TEXT_ALIGN);
            if (align != null) {
                int a = "center".equals(align) ? 1 : "end".equals(align) || "right".equals(align) ? 2
                        : "justify".equals(align) ? 3 : 0;
                p.a(new TextProp(8, a));
            }
            String margin = s.get(StyleProperty.FO_MARGIN_LEFT);
            if (margin != null) p.a(new TextProp(12, length(margin)));
            String indent = s.get(StyleProperty.FO_TEXT_INDENT);
            if (indent != null) p.a(new TextProp(13, length(indent)));
            String before = s.get(StyleProperty.FO_MARGIN_TOP);
            if (before != null) p.a(new TextProp(10, -length(before)));
            String after = s.get(StyleProperty.FO_MARGIN_BOTTOM);
            if (after != null) p.a(new TextProp(11, -length(after)));
            String lineHeight = s.get(StyleProperty.FO_LINE_HEIGHT);
            if (lineHeight != null && lineHeight.endsWith("%")) {
                p.a(new TextProp(9, (int) Float.parseFloat(lineHeight.substring(0, lineHeight.length() - 1))));
            }
            return p;
        }

        private TextProps charProps(Style span) {
            TextProps c = new TextProps();
            for (Style s : new Style[] {span, paragraphStyle, textStyle()}) {
                if (s == null) continue;
                String size = s.get(StyleProperty.FO_FONT_SIZE);
                if (size != null && !c.containsKey(9) && !size.endsWith("%")) {
                    c.a(new TextProp(9, Math.round(LengthParser.parse(size) / 12700f)));
                }
                Color color = color(s.get(StyleProperty.FO_COLOR));
                if (color != null && !c.containsKey(10)) c.a(new TextProp(10, new PPTXRGBColor(color)));
                String weight = s.get(StyleProperty.FO_FONT_WEIGHT);
                if (weight != null && !c.containsKey(0)) c.a(new TextProp(0, "bold".equals(weight) || weight.startsWith("7")
                        || weight.startsWith("8") || weight.startsWith("9")));
                String italic = s.get(StyleProperty.FO_FONT_STYLE);
                if (italic != null && !c.containsKey(1)) c.a(new TextProp(1, !"normal".equals(italic)));
                String underline = s.get(StyleProperty.STYLE_TEXT_UNDERLINE_STYLE);
                if (underline != null && !c.containsKey(2)) c.a(new TextProp(2, !"none".equals(underline)));
                String strike = s.get(StyleProperty.STYLE_TEXT_LINE_THROUGH_STYLE);
                if (strike != null && !c.containsKey(6)) c.a(new TextProp(6, !"none".equals(strike)));
                String font = s.get(StyleProperty.STYLE_FONT_NAME);
                if (font == null) font = s.get(StyleProperty.FO_FONT_FAMILY);
                if (font != null && !c.containsKey(8)) {
                    font = font.replace("'", "");
                    c.a(new TextProp(8, font));
                    if (presentation.a(font) < 0) presentation.a(new PPFont(0, 0, 0, font));
                }
            }
            return c;
        }

        private Style styleOf(Attributes attrs) {
            Style s = styles.get(attr(attrs, "presentation:style-name"));
            Style graphic = styles.get(attr(attrs, "draw:style-name"));
            if (graphic != null && s != null && graphic.parent == null) graphic.parent = nameOf(s);
            return graphic != null ? graphic : s;
        }

        private String nameOf(Style s) {
            for (Map.Entry<String, Style> e : styles.entrySet()) {
                if (e.getValue() == s) return e.getKey();
            }
            return null;
        }

        private RectF anchor(Attributes attrs) {
            float x = length(attr(attrs, "svg:x")), y = length(attr(attrs, "svg:y"));
            float w = length(attr(attrs, "svg:width")), hgt = length(attr(attrs, "svg:height"));
            String r = attr(attrs, "svg:r");
            if (r != null) {
                float cx = length(attr(attrs, "svg:cx")), cy = length(attr(attrs, "svg:cy")), rr = length(r);
                return new RectF(cx - rr, cy - rr, cx + rr, cy + rr);
            }
            return new RectF(x, y, x + w, y + hgt);
        }

        /**
         * The rotation of draw:transform ("rotate (a) translate (x y)", a counter-clockwise in
         * radians about the shape's origin), in 1/65536 degrees clockwise; the anchor is moved to
         * where the turned shape's centre lies.
         */
        private int rotation(Attributes attrs, RectF anchor) {
            String t = attr(attrs, "draw:transform");
            if (t == null || !t.contains("rotate")) return 0;
            try {
                String angle = t.substring(t.indexOf('(', t.indexOf("rotate")) + 1, t.indexOf(')', t.indexOf("rotate")));
                double a = Double.parseDouble(angle.trim());
                int tr = t.indexOf("translate");
                if (tr >= 0) {
                    String[] xy = t.substring(t.indexOf('(', tr) + 1, t.indexOf(')', tr)).trim().split("\\s+");
                    float tx = length(xy[0]), ty = length(xy[1]);
                    float w = anchor.width(), hgt = anchor.height();
                    double cx = tx + w / 2 * Math.cos(a) + hgt / 2 * Math.sin(a);
                    double cy = ty - w / 2 * Math.sin(a) + hgt / 2 * Math.cos(a);
                    anchor.set((float) (cx - w / 2), (float) (cy - hgt / 2), (float) (cx + w / 2), (float) (cy + hgt / 2));
                }
                return (int) Math.round(-Math.toDegrees(a) * 65536);
            } catch (RuntimeException e) {
                return 0;
            }
        }

        private void place(Shape shape, Style s, RectF anchor, int rotation) {
            shape.b(sheet);
            shape.e(anchor);
            if (rotation != 0) shape.f(rotation);
            if (s != null) graphic(shape, s);
        }

        private void graphic(Shape shape, Style s) {
            String fill = s.get(StyleProperty.DRAW_FILL);
            Color fillColor = color(s.get(StyleProperty.DRAW_FILL_COLOR));
            if (fill != null) shape.d(!"none".equals(fill));
            if (fillColor != null) shape.b(new PPTXRGBColor(fillColor));
            String stroke = s.get(StyleProperty.DRAW_STROKE);
            if (stroke != null) shape.g(!"none".equals(stroke));
            Color strokeColor = color(s.get(StyleProperty.SVG_STROKE_COLOR));
            if (strokeColor != null && shape instanceof org.apache.poi.hslf.model.SimpleShape) {
                ((org.apache.poi.hslf.model.SimpleShape) shape).c(new PPTXRGBColor(strokeColor));
            }
            String width = s.get(StyleProperty.SVG_STROKE_WIDTH);
            if (width != null) shape.h(Math.max(9525, LengthParser.parse(width)));
            if ("dash".equals(stroke)) shape.i(6);
            String[] paddings = {s.get(StyleProperty.FO_PADDING_LEFT), s.get(StyleProperty.FO_PADDING_TOP),
                    s.get(StyleProperty.FO_PADDING_RIGHT), s.get(StyleProperty.FO_PADDING_BOTTOM)};
            for (int i = 0; i < 4; i++) {
                String p = paddings[i] != null ? paddings[i] : s.get(StyleProperty.FO_PADDING);
                if (p != null) shape.a((short) (129 + i), Integer.valueOf(LengthParser.parse(p)));
            }
            String valign = s.get(StyleProperty.DRAW_TEXTAREA_VERTICAL_ALIGN);
            if (valign != null && shape instanceof TextShape) {
                ((TextShape) shape).n("middle".equals(valign) ? 1 : "bottom".equals(valign) ? 2 : 0);
            }
        }

        private void cellStyle(TableCell cell, Style s) {
            Color fill = color(s.get(StyleProperty.DRAW_FILL_COLOR));
            if (fill == null) fill = color(s.get(StyleProperty.FO_BACKGROUND_COLOR));
            if (fill != null) {
                cell.d(true);
                cell.b(new PPTXRGBColor(fill));
                cell._customFill = true;
            }
            String border = s.get(StyleProperty.FO_BORDER);
            if (border != null && !"none".equals(border)) {
                LineProperties lp = new LineProperties();
                lp.hasLine = 1;
                for (String part : border.split("\\s+")) {
                    if (part.startsWith("#")) lp.color = new PPTXRGBColor(color(part));
                    else if (Character.isDigit(part.charAt(0)) || part.startsWith(".")) lp.lineWidthEmu = LengthParser.parse(part);
                }
                if (lp.color == null) lp.color = new PPTXRGBColor(Color.DEFAULT);
                for (int i = 0; i < 4; i++) cell.a(i, lp, true);
            }
        }

        private void placeholder(TextShape shape, String presentationClass) {
            if (presentationClass == null) return;
            boolean master = sheet instanceof SlideMaster;
            String[] classes = {"title", "outline", "subtitle", "notes", "date-time", "footer", "page-number"};
            int[] onMaster = {1, 2, 4, 6, 7, 9, 8};
            int[] onSlide = {13, 14, 16, 12, 7, 9, 8};
            int[] runTypes = {0, 1, 1, 2, 4, 4, 4};
            for (int i = 0; i < classes.length; i++) {
                if (classes[i].equals(presentationClass)) {
                    shape._placeholderType = master ? onMaster[i] : onSlide[i];
                    shape.getTextRun()._runType = runTypes[i];
                }
            }
        }

        private void add(Shape shape) {
            if (!groups.isEmpty()) {
                shape.b(sheet);
                groups.peek().d(shape);
            } else {
                sheet.a(shape);
            }
        }

        private void background(Sheet target, String styleName) {
            Style s = styleName == null ? null : styles.get(styleName);
            if (s == null) return;
            String fill = s.get(StyleProperty.DRAW_FILL);
            Color color = color(s.get(StyleProperty.DRAW_FILL_COLOR));
            if (color != null && !"none".equals(fill)) {
                Background bg = new Background();
                bg.b(new PPTXRGBColor(color));
                target.a(bg);
                target._followMasterBackground = false;
            }
        }

        /** Loads a picture of the package and answers its 1-based index. */
        private int picture(String href) {
            if (href == null) return 0;
            ZipEntry e = zip.getEntry(href.startsWith("./") ? href.substring(2) : href);
            if (e == null) return 0;
            try (InputStream in = zip.getInputStream(e)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return presentation.pictureList.a(new ZipPictureData(e.getName(), out.toByteArray()));
            } catch (IOException ex) {
                return 0;
            }
        }

        @Override
        public void endDocument() {
            if (stylesPart && !masters.isEmpty()) {
                String layout = masterLayouts.values().iterator().next();
                Style s = layout == null ? null : styles.get("layout:" + layout);
                if (s != null) {
                    int w = length(s.properties.get(StyleProperty.FO_PAGE_WIDTH));
                    int hgt = length(s.properties.get(StyleProperty.FO_PAGE_HEIGHT));
                    if (w > 0 && hgt > 0) presentation.b(new Point(w, hgt));
                }
            }
        }
    }

    private static String attr(Attributes attrs, String qName) {
        return attrs.getValue(qName);
    }
}
