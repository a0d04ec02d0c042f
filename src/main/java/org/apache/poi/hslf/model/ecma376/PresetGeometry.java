/*
 * Loads the preset definitions once into a shared map of XML elements, and each get call wraps one
 * element in an instance with its own map of evaluated guide values. build fills that map in
 * order: built-ins, then adjust values, then guides. It then turns each path element into an
 * Android path offset to the bounds. textRect, handles and moveHandle read the same map, so they
 * depend on the last build. moveHandle finds adjust values by rebuilding many times through
 * handles.
 */
package org.apache.poi.hslf.model.ecma376;

import android.graphics.Path;
import android.graphics.RectF;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The preset geometries of ECMA-376 (DrawingML's presetShapeDefinitions, read from the class
 * path): adjust values, guide formulas and paths, evaluated for a shape's size into Android paths.
 */
public final class PresetGeometry {
    /** Where the build puts the standard's definitions. */
    static final String RESOURCE = "/org/apache/poi/sl/draw/geom/presetShapeDefinitions.xml";
    /**
     * Keyed by the full tag name of each child of the root; filled once and shared by every
     * instance.
     */
    private static Map<String, Element> definitions;

    /** One path of a geometry: what to draw, and whether it is filled and stroked. */
    public static final class GeometryPath {
        public final Path path = new Path();
        public boolean filled = true;
        public boolean stroked = true;
        /** How the fill is shaded: 0 none, 1 normal, 2..5 darken, darken less, lighten, lighten less. */
        public int fillMode = 1;
    }

    private final Element definition;
    /**
     * Guide name to value for the last build; cleared at the start of each build, so values from
     * an earlier size or adjust set never survive.
     */
    private final Map<String, Double> values = new HashMap<String, Double>();

    private PresetGeometry(Element definition) {
        this.definition = definition;
    }

    /** The geometry of a preset name, or null when the name is unknown. */
    public static PresetGeometry get(String name) {
        // A fresh instance per call, since each holds its own evaluated values; a null or unknown
        // name gives null.
        Element e = name == null ? null : load().get(name);
        return e == null ? null : new PresetGeometry(e);
    }

    /**
     * Synchronized so that concurrent first callers parse the resource once. A missing resource
     * leaves the map empty. A parse failure is logged and keeps what was added so far. Neither
     * case is retried, because the map is already non-null.
     */
    private static synchronized Map<String, Element> load() {
        if (definitions == null) {
            definitions = new HashMap<String, Element>();
            try (InputStream in = PresetGeometry.class.getResourceAsStream(RESOURCE)) {
                if (in != null) {
                    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                    Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
                    for (Element e : children(root)) {
                        definitions.put(e.getTagName(), e);
                    }
                }
            } catch (Exception e) {
                android.util.Log.w("PresetGeometry", "preset geometries not readable", e);
            }
        }
        return definitions;
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<Element>();
        // A null element gives an empty list, so callers can chain child() when a list element is
        // absent.
        if (e == null) return list;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) list.add((Element) n);
        }
        return list;
    }

    private static Element child(Element e, String name) {
        for (Element c : children(e)) {
            // Compares without any namespace prefix, so prefixed and unprefixed tags both match.
            if (name.equals(localName(c))) return c;
        }
        return null;
    }

    private static String localName(Element e) {
        String n = e.getTagName();
        int colon = n.indexOf(':');
        return colon < 0 ? n : n.substring(colon + 1);
    }

    /**
     * The paths for a shape of the given bounds; adjust values (adj, adj1..adj8 by index 0..7)
     * replace the defaults where not null.
     */
    public List<GeometryPath> build(RectF bounds, Integer[] adjust) {
        double w = bounds.width(), h = bounds.height();
        values.clear();
        // Built-ins go in first so that adjust and guide formulas can refer to w, h, ss and the
        // rest.
        builtIns(w, h);
        Element av = child(definition, "avLst");
        for (Element gd : children(av)) {
            String name = gd.getAttribute("name");
            // A given adjust value replaces the default; the avLst formula is evaluated only when
            // the slot is absent or null.
            Integer given = adjust == null ? null : adjustFor(name, adjust);
            values.put(name, given != null ? given.doubleValue() : evaluate(gd.getAttribute("fmla")));
        }
        // Guides are evaluated and stored in document order, so a guide can use any earlier one; a
        // name not yet stored reads as 0 through value().
        for (Element gd : children(child(definition, "gdLst"))) {
            values.put(gd.getAttribute("name"), evaluate(gd.getAttribute("fmla")));
        }
        List<GeometryPath> paths = new ArrayList<GeometryPath>();
        for (Element p : children(child(definition, "pathLst"))) {
            paths.add(path(p, bounds, w, h));
        }
        return paths;
    }

    /** The text rectangle of the geometry for the given bounds (after build). */
    public RectF textRect(RectF bounds) {
        Element r = child(definition, "rect");
        // Without a rect element the text area is the whole bounds, returned as a copy the caller
        // may change.
        if (r == null) return new RectF(bounds);
        // Edges are guide names or numbers, resolved against the last build's values and offset by
        // the bounds' top-left corner; before any build, names read as 0.
        return new RectF(bounds.left + (float) value(r.getAttribute("l")), bounds.top + (float) value(r.getAttribute("t")),
                bounds.left + (float) value(r.getAttribute("r")), bounds.top + (float) value(r.getAttribute("b")));
    }

    private static Integer adjustFor(String name, Integer[] adjust) {
        // adj maps to slot 0 and adjN to slot N-1: adj3 gives 2, while adjX parses as -1 and gives
        // -2, which matches no slot.
        int index = "adj".equals(name) ? 0 : name.startsWith("adj") ? parse(name.substring(3)) - 1 : -1;
        // Slots past the array's end also give null, so the formula's default is used.
        return index >= 0 && index < adjust.length ? adjust[index] : null;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void builtIns(double w, double h) {
        // ss and ls are the shorter and longer side: for 200 by 100, ss is 100, ssd8 is 12.5 and
        // wd4 is 50.
        double ss = Math.min(w, h), ls = Math.max(w, h);
        values.put("w", w); values.put("h", h); values.put("l", 0d); values.put("t", 0d);
        values.put("r", w); values.put("b", h); values.put("hc", w / 2); values.put("vc", h / 2);
        values.put("ss", ss); values.put("ls", ls);
        for (int d : new int[] {2, 3, 4, 5, 6, 8, 10, 12, 16, 32}) {
            values.put("wd" + d, w / d);
            values.put("hd" + d, h / d);
            values.put("ssd" + d, ss / d);
        }
        // Angle constants in 60000ths of a degree: cd2 is 180 degrees, cd4 is 90 and cd8 is 45.
        values.put("cd2", 10800000d); values.put("cd4", 5400000d); values.put("cd8", 2700000d);
        values.put("3cd4", 16200000d); values.put("3cd8", 8100000d); values.put("5cd8", 13500000d);
        values.put("7cd8", 18900000d);
    }

    private double value(String token) {
        // A stored name wins over a numeric reading; any other text that does not parse, including
        // a name not yet evaluated, counts as 0.
        Double v = values.get(token);
        if (v != null) return v;
        try {
            return Double.parseDouble(token);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static final String[] OPERATORS = {"*/", "+-", "+/", "?:", "abs", "at2", "cat2", "cos", "max", "min",
            "mod", "pin", "sat2", "sin", "sqrt", "tan", "val"};

    private double evaluate(String formula) {
        // An operator followed by up to three whitespace-separated operands; missing operands read
        // as 0.
        String[] t = formula.trim().split("\\s+");
        int code = -1;
        for (int i = 0; i < OPERATORS.length; i++) {
            if (OPERATORS[i].equals(t[0])) code = i;
        }
        // The operator's position in OPERATORS goes to getEnum; an unlisted token leaves code at
        // -1, and when no operation comes back the result is 0.
        SHAPE_FORMULA_OPERATION op = SHAPE_FORMULA_OPERATION.getEnum(code);
        if (op == null) return 0;
        double x = t.length > 1 ? value(t[1]) : 0;
        double y = t.length > 2 ? value(t[2]) : 0;
        double z = t.length > 3 ? value(t[3]) : 0;
        switch (op) {
            case SFO_MULTIPLY_DIVIDE: return z == 0 ? 0 : x * y / z;
            case SFO_ADD_SUBSTRACT: return x + y - z;
            case SFO_ADD_DIVIDE: return z == 0 ? 0 : (x + y) / z;
            case SFO_IF_ELSE: return x > 0 ? y : z;
            case SFO_ABS: return Math.abs(x);
            // Angles come out in 60000ths of a degree: 'at2 1 1' is 45 degrees, which is 2700000.
            case SFO_ARC_TAN: return Math.toDegrees(Math.atan2(y, x)) * 60000;
            case SFO_COSINE_ARC_TAN: return x * Math.cos(Math.atan2(z, y));
            // Trigonometric results are scaled by the first operand: 'cos 100 0' gives 100.
            case SFO_COSINE: return x * Math.cos(Math.toRadians(y / 60000));
            case SFO_MAX: return Math.max(x, y);
            case SFO_MIN: return Math.min(x, y);
            // The length of the vector (x, y, z): 'mod 3 4 0' gives 5.
            case SFO_MOD: return Math.sqrt(x * x + y * y + z * z);
            // Clamps y to [x, z]: 'pin 0 120 100' gives 100.
            case SFO_PIN: return y < x ? x : y > z ? z : y;
            case SFO_SINE_ARC_TAN: return x * Math.sin(Math.atan2(z, y));
            case SFO_SINE: return x * Math.sin(Math.toRadians(y / 60000));
            case SFO_SQRT: return Math.sqrt(x);
            case SFO_TAN: return x * Math.tan(Math.toRadians(y / 60000));
            // Operations without a case of their own return the first operand.
            default: return x;
        }
    }

    private GeometryPath path(Element p, RectF bounds, double w, double h) {
        GeometryPath gp = new GeometryPath();
        // A path with no fill attribute reads an empty string, matches no name and keeps fillMode
        // 1.
        String fill = p.getAttribute("fill");
        String[] fills = {"none", "norm", "darken", "darkenLess", "lighten", "lightenLess"};
        for (int i = 0; i < fills.length; i++) {
            if (fills[i].equals(fill)) gp.fillMode = SHAPE_PATH_FILL_TYPE.getEnum(i).ordinal();
        }
        gp.filled = gp.fillMode != SHAPE_PATH_FILL_TYPE.SPF_NO_FILL.ordinal();
        // Stroking stays on unless the stroke attribute is 'false' or '0'.
        gp.stroked = !"false".equals(p.getAttribute("stroke")) && !"0".equals(p.getAttribute("stroke"));
        double pw = p.hasAttribute("w") ? value(p.getAttribute("w")) : 0;
        double ph = p.hasAttribute("h") ? value(p.getAttribute("h")) : 0;
        // A path with its own w and h is scaled to the shape: a path w of 21600 on a shape 216
        // units wide gives sx 0.01. Without them, coordinates are already in shape units.
        double sx = pw > 0 ? w / pw : 1, sy = ph > 0 ? h / ph : 1;
        // Every drawn point is offset by the bounds' top-left corner; curX and curY stay relative
        // to it, which the arcTo case relies on.
        float ox = bounds.left, oy = bounds.top;
        double curX = 0, curY = 0;
        String[] segments = {"arcTo", "close", "cubicBezTo", "lnTo", "moveTo", "quadBezTo"};
        for (Element seg : children(p)) {
            int code = -1;
            for (int i = 0; i < segments.length; i++) {
                if (segments[i].equals(localName(seg))) code = i;
            }
            SHAPE_PATH_SEGMENT_TYPE type = SHAPE_PATH_SEGMENT_TYPE.getEnum(code);
            // Unknown segment elements are skipped.
            if (type == null) continue;
            List<Element> pts = children(seg);
            // Points are interleaved as x and y, already scaled; each coordinate may be a guide
            // name.
            double[] c = new double[pts.size() * 2];
            for (int i = 0; i < pts.size(); i++) {
                c[2 * i] = value(pts.get(i).getAttribute("x")) * sx;
                c[2 * i + 1] = value(pts.get(i).getAttribute("y")) * sy;
            }
            switch (type) {
                case SPS_MOVE_TO:
                    gp.path.moveTo((float) (ox + c[0]), (float) (oy + c[1]));
                    curX = c[0];
                    curY = c[1];
                    break;
                case SPS_LINE_TO:
                    gp.path.lineTo((float) (ox + c[0]), (float) (oy + c[1]));
                    curX = c[0];
                    curY = c[1];
                    break;
                case SPS_CUBIC_BEZ_TO:
                    gp.path.cubicTo((float) (ox + c[0]), (float) (oy + c[1]), (float) (ox + c[2]), (float) (oy + c[3]),
                            (float) (ox + c[4]), (float) (oy + c[5]));
                    curX = c[4];
                    curY = c[5];
                    break;
                case SPS_QUAD_BEZ_TO:
                    gp.path.quadTo((float) (ox + c[0]), (float) (oy + c[1]), (float) (ox + c[2]), (float) (oy + c[3]));
                    curX = c[2];
                    curY = c[3];
                    break;
                case SPS_CLOSE:
                    gp.path.close();
                    break;
                case SPS_ARC_TO: {
                    double wr = value(seg.getAttribute("wR")) * sx, hr = value(seg.getAttribute("hR")) * sy;
                    double st = value(seg.getAttribute("stAng")) / 60000, sw = value(seg.getAttribute("swAng")) / 60000;
                    // The arc starts at the current point, so the centre lies one radius back
                    // along the start angle: for current (100, 50), radii 50, stAng 0 and swAng
                    // 5400000 (90 degrees), the centre is (50, 50).
                    double cx = curX - wr * Math.cos(Math.toRadians(st)), cy = curY - hr * Math.sin(Math.toRadians(st));
                    RectF oval = new RectF((float) (ox + cx - wr), (float) (oy + cy - hr), (float) (ox + cx + wr),
                            (float) (oy + cy + hr));
                    // forceMoveTo false joins the arc to the current point, which is already its
                    // start.
                    gp.path.arcTo(oval, (float) st, (float) sw, false);
                    // The end point is tracked by hand for the next segment; in the example it is
                    // (50, 100).
                    curX = cx + wr * Math.cos(Math.toRadians(st + sw));
                    curY = cy + hr * Math.sin(Math.toRadians(st + sw));
                    break;
                }
                default:
                    break;
            }
        }
        return gp;
    }

    // --- adjust handles (the editor's control points)

    /** The number of adjust handles of the geometry. */
    public int handleCount() {
        // Gives 0 when the geometry has no ahLst.
        return children(child(definition, "ahLst")).size();
    }

    /** Where the adjust handles are for a shape of the given bounds and adjust values. */
    public List<android.graphics.PointF> handles(RectF bounds, Integer[] adjust) {
        // Rebuilds so that positions use these bounds and adjust values; this replaces the values
        // of any earlier build.
        build(bounds, adjust);
        List<android.graphics.PointF> points = new ArrayList<android.graphics.PointF>();
        for (Element handle : children(child(definition, "ahLst"))) {
            Element pos = child(handle, "pos");
            // A handle without pos sits at the bounds' top-left corner.
            points.add(new android.graphics.PointF(bounds.left + (pos == null ? 0 : (float) value(pos.getAttribute("x"))),
                    bounds.top + (pos == null ? 0 : (float) value(pos.getAttribute("y")))));
        }
        return points;
    }

    /**
     * Moves an adjust handle as near to a point as its range lets it: the adjust values (index 0..7,
     * changed in place) that put it there.
     */
    public void moveHandle(int index, RectF bounds, Integer[] adjust, android.graphics.PointF target) {
        List<Element> handles = children(child(definition, "ahLst"));
        // An out-of-range index leaves adjust untouched.
        if (index < 0 || index >= handles.size()) return;
        Element handle = handles.get(index);
        // Polar handles drive a radius and an angle, others an x and a y; each is tied to an
        // adjust slot through its gdRef attribute.
        boolean polar = "ahPolar".equals(localName(handle));
        String[][] refs = polar ? new String[][] {{"gdRefR", "minR", "maxR"}, {"gdRefAng", "minAng", "maxAng"}}
                : new String[][] {{"gdRefX", "minX", "maxX"}, {"gdRefY", "minY", "maxY"}};
        for (String[] ref : refs) {
            String name = handle.getAttribute(ref[0]);
            // Same slot rule as adjustFor; an axis without a reference, or tied to a guide not
            // named adj, is skipped.
            int slot = name.isEmpty() ? -1 : "adj".equals(name) ? 0 : name.startsWith("adj") ? parse(name.substring(3)) - 1 : -1;
            if (slot < 0 || slot >= adjust.length) continue;
            // Rebuilt with the current adjust values so that min and max, which may be guide
            // names, evaluate; for an xy handle, the y pass sees the x value just chosen.
            build(bounds, adjust);
            double min = handle.hasAttribute(ref[1]) ? value(handle.getAttribute(ref[1])) : 0;
            // A missing max equals min, which makes the range a single value.
            double max = handle.hasAttribute(ref[2]) ? value(handle.getAttribute(ref[2])) : min;
            double best = adjust[slot] != null ? adjust[slot] : values.containsKey(name) ? values.get(name) : min;
            double bestDistance = Double.MAX_VALUE;
            // the handle's place follows its value through the guides: try the range, then refine
            double low = Math.min(min, max), high = Math.max(min, max);
            // Three passes of 33 samples; each pass narrows the range to one step either side of
            // the best sample, clamped to the declared range. For min 0 and max 50000 the steps
            // are 1562.5, then at most about 97.7, then about 6.1.
            for (int pass = 0; pass < 3; pass++) {
                double step = (high - low) / 32;
                for (int k = 0; k <= 32; k++) {
                    double v = low + step * k;
                    // Each sample is written into adjust and rebuilt through handles(), so the
                    // handle's position follows the value through every guide that depends on it.
                    adjust[slot] = (int) Math.round(v);
                    android.graphics.PointF at = handles(bounds, adjust).get(index);
                    double d = Math.hypot(at.x - target.x, at.y - target.y);
                    if (d < bestDistance) {
                        bestDistance = d;
                        best = v;
                    }
                }
                low = Math.max(Math.min(min, max), best - step);
                high = Math.min(Math.max(min, max), best + step);
                // A zero-width range needs no further passes.
                if (step == 0) break;
            }
            // Sampling leaves the last tried value in the slot, so the best one is written back.
            adjust[slot] = (int) Math.round(best);
        }
    }
}
