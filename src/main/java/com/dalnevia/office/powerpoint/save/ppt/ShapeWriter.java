/*
 * Turns each model shape into a tree of drawing records for the binary format. The package-level
 * write takes the sheet's drawing record and passes it, with a null group space, to the private
 * write. That method sends groups and tables to writeGroup, which calls write again for each child
 * with its own coordinate space, so nesting recurses to any depth. Every shape and group gets its
 * id from that drawing record through nextId and is entered in shapeIds by identity. Client data
 * and text are first built as host-record bytes and then wrapped in a container; writeFill is
 * package-visible and also serves sheet backgrounds.
 */
package com.dalnevia.office.powerpoint.save.ppt;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import com.fenlerel.awt.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ddf.EscherBoolProperty;
import org.apache.poi.ddf.EscherChildAnchorRecord;
import org.apache.poi.ddf.EscherClientAnchorRecord;
import org.apache.poi.ddf.EscherContainerRecord;
import org.apache.poi.ddf.EscherDgRecord;
import org.apache.poi.ddf.EscherOptRecord;
import org.apache.poi.ddf.EscherRecord;
import org.apache.poi.ddf.EscherSimpleProperty;
import org.apache.poi.ddf.EscherSpRecord;
import org.apache.poi.ddf.EscherSpgrRecord;
import org.apache.poi.ddf.EscherTertiaryOptRecord;
import org.apache.poi.ddf.EscherTextboxRecord;
import org.apache.poi.hslf.model.Fill;
import org.apache.poi.hslf.model.Freeform;
import org.apache.poi.hslf.model.Hyperlink;
import org.apache.poi.hslf.model.MetaChar;
import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.TableCell;
import org.apache.poi.hslf.model.TextProps;
import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.model.color.PPColor;
import org.apache.poi.hslf.model.color.PPTSchemeColor;
import org.apache.poi.hslf.model.TextPropsConverter;
import org.apache.poi.hslf.record.Document;
import org.apache.poi.hslf.record.InteractiveInfo;
import org.apache.poi.hslf.record.MetaCharAtom;
import org.apache.poi.hslf.record.OEPlaceholderAtom;
import org.apache.poi.hslf.record.RecordTypes;
import org.apache.poi.hslf.record.SheetContainer;
import org.apache.poi.hslf.record.StyleTextPropAtom;
import org.apache.poi.hslf.record.TextCharsAtom;
import org.apache.poi.hslf.record.TextHeaderAtom;
import org.apache.poi.hslf.record.TxInteractiveInfoAtom;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.util.LittleEndian;

/**
 * Writes a shape of the model as drawing records of a binary presentation: its shape record (type,
 * id, flips), options (fill, line, rotation, text margins, picture), anchor, client data
 * (placeholder, hyperlink) and text (header, characters, styles, fields, hyperlinks). Groups write
 * their children; tables are written as a group of cells and border lines flagged as a table.
 */
final class ShapeWriter {
    /** The id each written shape got. */
    final Map<Shape, Integer> shapeIds = new IdentityHashMap<Shape, Integer>();

    /**
     * Entry point for a top-level shape of a sheet. The returned container is the shape's whole
     * record tree, and the null group space gives it a client anchor and no child flag.
     */
    EscherContainerRecord write(Shape shape, SheetContainer container, Document document,
            Map<org.apache.poi.hslf.model.ClickAction, Integer> hyperlinkIds) {
        // The record of id 0xF008 in the sheet's drawing holds the shape count and the last shape
        // id that nextId advances, so every shape written for this sheet shares one id sequence.
        EscherDgRecord dg = (EscherDgRecord) container.getPPDrawing().dgContainer.b((short) 0xF008);
        return write(shape, dg, hyperlinkIds, null);
    }

    /**
     * Raises the shape count and the last id by one each and returns the new last id: a last id of
     * 1025 becomes and returns 1026, so ids run consecutively in write order.
     */
    private int nextId(EscherDgRecord dg) {
        dg.field_1_numShapes++;
        dg.field_2_lastMSOSPID++;
        return dg.field_2_lastMSOSPID;
    }

    /**
     * groupSpace is null for a top-level shape and otherwise the parent group's coordinate
     * rectangle; it decides both the child flag and the kind of anchor.
     */
    private EscherContainerRecord write(Shape shape, EscherDgRecord dg, Map<org.apache.poi.hslf.model.ClickAction, Integer> links,
            RectF groupSpace) {
        if (shape instanceof ShapeGroup || shape instanceof PPTXTable) {
            return writeGroup(shape, dg, links, groupSpace);
        }
        EscherContainerRecord sp = new EscherContainerRecord((short) 0xF004);
        // A negative shape type is replaced: pictures get 75 and every other shape gets 1.
        int type = shape.getShapeType() < 0 ? (shape instanceof Picture ? 75 : 1) : shape.getShapeType();
        int id = nextId(dg);
        // Keyed by identity, so shapes that compare equal still get separate entries, while a
        // shape written twice keeps only its later id.
        shapeIds.put(shape, id);
        sp.b(spRecord(type, id, shape, groupSpace != null, false));
        EscherOptRecord opt = new EscherOptRecord();
        writeProperties(opt, shape);
        sp.b(opt);
        sp.b(anchor(shape, groupSpace));
        byte[] clientData = clientData(shape, links);
        // An empty byte array means neither a placeholder nor a hyperlink, and then no client data
        // container is added.
        if (clientData.length > 0) sp.b(hostRecords((short) 0xF011, clientData));
        // A textbox record is added only for text shapes whose f() is not empty.
        if (shape instanceof TextShape && !((TextShape) shape).f().isEmpty()) {
            EscherTextboxRecord text = new EscherTextboxRecord();
            text.setBody(text((TextShape) shape, links));
            sp.b(text);
        }
        return sp;
    }

    /**
     * A group or table becomes an outer container that first takes the group's own shape container
     * and then each child, every child written against this group's rectangle.
     */
    private EscherContainerRecord writeGroup(Shape group, EscherDgRecord dg,
            Map<org.apache.poi.hslf.model.ClickAction, Integer> links, RectF groupSpace) {
        EscherContainerRecord spgr = new EscherContainerRecord((short) 0xF003);
        EscherContainerRecord sp = new EscherContainerRecord((short) 0xF004);
        // The children's coordinate space is a ShapeGroup's child anchor when it has one, and
        // otherwise the group's anchor in master units. It is stored, rounded, in the group record
        // and passed to every child as groupSpace.
        RectF space = group instanceof ShapeGroup && ((ShapeGroup) group)._childAnchor != null
                ? ((ShapeGroup) group)._childAnchor : group.getAnchorInMasterUnits();
        EscherSpgrRecord spgrRecord = new EscherSpgrRecord();
        spgrRecord.field_1_rectX1 = Math.round(space.left);
        spgrRecord.field_2_rectY1 = Math.round(space.top);
        spgrRecord.field_3_rectX2 = Math.round(space.right);
        spgrRecord.field_4_rectY2 = Math.round(space.bottom);
        sp.b(spgrRecord);
        int id = nextId(dg);
        shapeIds.put(group, id);
        // Groups use shape type 0 and set the group flag; the child flag is set only when this
        // group itself sits inside another group.
        sp.b(spRecord(0, id, group, groupSpace != null, true));
        EscherOptRecord opt = new EscherOptRecord();
        if (group.rotationFixed() != 0) opt.a(new EscherSimpleProperty((short) 4, group.rotationFixed()));
        sp.b(opt);
        if (group instanceof PPTXTable) {
            EscherTertiaryOptRecord table = new EscherTertiaryOptRecord();
            // Property 927 set to 1 is what flags this group as a table.
            table.a(new EscherSimpleProperty((short) 927, 1));
            sp.b(table);
        }
        sp.b(anchor(group, groupSpace));
        spgr.b(sp);
        if (group instanceof PPTXTable) {
            // The group's id is taken before any child's, so its children get the next ids in the
            // order tableShapes or _shapes lists them.
            for (Shape s : tableShapes((PPTXTable) group)) spgr.b(write(s, dg, links, space));
        } else {
            for (Shape s : ((ShapeGroup) group)._shapes) spgr.b(write(s, dg, links, space));
        }
        return spgr;
    }

    /** A table's shapes: its visible cells, then a line along each border a cell has. */
    private static List<Shape> tableShapes(PPTXTable table) {
        // Boxes and border lines are gathered in separate lists so that, in the returned order,
        // every line comes after every cell box.
        List<Shape> shapes = new ArrayList<Shape>();
        List<Shape> lines = new ArrayList<Shape>();
        for (TableCell cell : table) {
            // A hidden cell, or a cell with either merge flag, gets no box and no border lines.
            if (!cell._visible || cell._hMerge || cell._vMerge) continue;
            TextShape box = new org.apache.poi.hslf.model.AutoShape(1, null);
            box.b(cell.getSheet());
            box.e(cell.getAnchorInMasterUnits());
            copyLook(cell, box);
            shapes.add(box);
            RectF r = cell.getAnchorInMasterUnits();
            // Each border is a segment, index 0 top, 1 right, 2 bottom, 3 left. For example, a
            // cell at (0,0)-(100,50) gives a right border from (100,0) to (100,50).
            float[][] edges = {{r.left, r.top, r.right, r.top}, {r.right, r.top, r.right, r.bottom},
                    {r.left, r.bottom, r.right, r.bottom}, {r.left, r.top, r.left, r.bottom}};
            for (int i = 0; i < 4; i++) {
                // Only a border that is present and has hasLine equal to 1 becomes a line. The
                // line's anchor runs from the segment's start to its end, so it has zero width or
                // zero height.
                if (cell._borders[i] == null || cell._borders[i].hasLine != 1) continue;
                org.apache.poi.hslf.model.AutoShape line = new org.apache.poi.hslf.model.AutoShape(20, null);
                line.b(cell.getSheet());
                line.e(new RectF(edges[i][0], edges[i][1], edges[i][2], edges[i][3]));
                line.g(true);
                if (cell._borders[i].color != null) line.a((short) 448, cell._borders[i].color);
                line.h(cell._borders[i].lineWidthEmu);
                line.d(false);
                lines.add(line);
            }
        }
        shapes.addAll(lines);
        return shapes;
    }

    /** Gives a cell's text and fill to the shape written for it. */
    private static void copyLook(TableCell cell, TextShape box) {
        // The box gets a new TextRun built from the cell's, plus the cell's values for properties
        // 129 to 135, which writeProperties later writes for text shapes when they are numbers.
        box.a(new TextRun(cell.getTextRun()));
        box.d(cell.E());
        box.b(cell.ag());
        box.g(false);
        for (short id = 129; id <= 135; id++) box.a(id, cell.c(id));
    }

    /**
     * The shape type goes above the low four bits, which hold 2, so type 1 gives 0x12. Flags start
     * at 0xA00 and add 1 for a group, 2 for a child, 0x40 for a horizontal flip and 0x80 for a
     * vertical flip; a child group flipped horizontally gives 0xA43.
     */
    private static EscherSpRecord spRecord(int type, int id, Shape shape, boolean child, boolean group) {
        EscherSpRecord sp = new EscherSpRecord();
        sp.options = (short) (type << 4 | 2);
        sp.field_1_shapeId = id;
        int flags = 0xA00 | (group ? 1 : 0) | (child ? 2 : 0);
        if (shape.getFlipHorizontal()) flags |= 0x40;
        if (shape.getFlipVertical()) flags |= 0x80;
        sp.field_2_flags = flags;
        return sp;
    }

    private static EscherRecord anchor(Shape shape, RectF groupSpace) {
        RectF r = shape.getAnchorInMasterUnits();
        Shape.a(shape, r, false);
        // Shapes inside a group get a child anchor of left, top, right, bottom in the group's
        // space. Top-level shapes get a client anchor whose four fields take top, left, right and
        // bottom in that order.
        if (groupSpace != null) {
            EscherChildAnchorRecord child = new EscherChildAnchorRecord();
            child.field_1_dx1 = Math.round(r.left);
            child.field_2_dy1 = Math.round(r.top);
            child.field_3_dx2 = Math.round(r.right);
            child.field_4_dy2 = Math.round(r.bottom);
            return child;
        }
        EscherClientAnchorRecord anchor = new EscherClientAnchorRecord();
        anchor.field_1_flag = Math.round(r.top);
        anchor.field_2_col1 = Math.round(r.left);
        anchor.field_3_dx1 = Math.round(r.right);
        anchor.field_4_row1 = Math.round(r.bottom);
        return anchor;
    }

    /** A drawing record holding host records (client data, text). */
    private static EscherContainerRecord hostRecords(short id, byte[] records) {
        EscherContainerRecord container = new EscherContainerRecord(id);
        // The bytes are read back as records over their full length, and each record is handed to
        // the container in order.
        for (EscherRecord r : EscherRecord.readRecords(records, 0, records.length)) container.b(r);
        return container;
    }

    /**
     * Properties are appended in a fixed order: rotation, picture and crops, text margins, path,
     * fill, line, and then the closing property 511. Each optional property is written only when
     * the test here passes.
     */
    private static void writeProperties(EscherOptRecord opt, Shape shape) {
        if (shape.rotationFixed() != 0) opt.a(new EscherSimpleProperty((short) 4, shape.rotationFixed()));
        // A picture index of 0 or below writes neither the picture property nor any crops, and
        // each crop id from 256 to 259 is written only when its value is nonzero.
        if (shape instanceof Picture && ((Picture) shape).getPictureIndex() > 0) {
            opt.a(new EscherSimpleProperty((short) 0x4104, ((Picture) shape).getPictureIndex()));
            for (int id = 256; id <= 259; id++) {
                int crop = ((Picture) shape).p(id);
                if (crop != 0) opt.a(new EscherSimpleProperty((short) id, crop));
            }
        }
        if (shape instanceof TextShape) {
            for (short id = 129; id <= 135; id++) {
                Object v = shape.c(id);
                if (v instanceof Number) opt.a(new EscherSimpleProperty(id, ((Number) v).intValue()));
            }
        }
        if (shape instanceof Freeform) writePath(opt, (Freeform) shape);
        writeFill(opt, shape);
        Sheet sheet = shape.getSheet();
        // Line properties depend on aa(). They are the colour, the alpha shifted left by 8 when it
        // is below 255 (128 becomes 32768), the value of af(), and ad() only when it is nonzero.
        if (shape.aa()) {
            opt.a(new EscherSimpleProperty((short) 448, colorRef(shape.ab(), sheet)));
            int alpha = shape.ab().a(sheet).getAlpha();
            if (alpha != 255) opt.a(new EscherSimpleProperty((short) 449, alpha << 8));
            opt.a(new EscherSimpleProperty((short) 459, shape.af()));
            if (shape.ad() != 0) opt.a(new EscherSimpleProperty((short) 462, shape.ad()));
        }
        // 0x80000 is always set, and 0x8 is added exactly when the line properties above were
        // written.
        opt.a(new EscherBoolProperty((short) 511, 0x80000 | (shape.aa() ? 0x8 : 0)));
    }

    /** Writes a shape's fill: type, colours, picture, angle and whether it is filled. */
    static void writeFill(EscherOptRecord opt, Shape shape) {
        Fill fill = shape.getFill();
        Sheet sheet = shape.getSheet();
        // Only an explicit Boolean.FALSE from E() means unfilled, so null counts as filled.
        boolean filled = !Boolean.FALSE.equals(shape.E());
        if (filled) {
            int type = fill.e();
            // Fill type 7 is written as 4 and type 0 is left out, while the unchanged type still
            // decides whether the angle below is written.
            if (type == 7) type = 4;
            if (type != 0) opt.a(new EscherSimpleProperty((short) 384, type));
            opt.a(new EscherSimpleProperty((short) 385, colorRef(fill.g(), sheet)));
            int alpha = fill.g().a(sheet).getAlpha();
            if (alpha != 255) opt.a(new EscherSimpleProperty((short) 386, alpha << 8));
            // The second colour is written only when the shape itself has property 387 set.
            if (shape.a((short) 387) != null) opt.a(new EscherSimpleProperty((short) 387, colorRef(fill.i(), sheet)));
            if (fill.j() > 0) opt.a(new EscherSimpleProperty((short) 0x4186, fill.j()));
            // The value is (450 - k()) mod 360, shifted into the high 16 bits. A k() of 0 gives
            // 90, which is 0x5A0000, and a k() of 90 gives 0.
            if (fill.e() == 7) opt.a(new EscherSimpleProperty((short) 395, (450 - fill.k()) % 360 << 16));
        }
        // Always written, even for an unfilled shape: 0x100000, plus 0x10 only when filled.
        opt.a(new EscherBoolProperty((short) 447, 0x100000 | (filled ? 0x10 : 0)));
    }

    /** A colour as the binary format refers to it: a scheme index, or 0x00BBGGRR. */
    static int colorRef(PPColor color, Sheet sheet) {
        // A scheme colour becomes 0x08000000 with its index in the low bits, so index 3 gives
        // 0x08000003. Any other colour, or the default for null, is packed blue, green, red from
        // high to low, so red 255, green 128, blue 0 gives 0x0080FF.
        if (color instanceof PPTSchemeColor) return 0x08000000 | ((PPTSchemeColor) color)._index;
        Color c = color == null ? Color.DEFAULT : color.a(sheet);
        return c.getBlue() << 16 | c.getGreen() << 8 | c.getRed();
    }

    /** Writes a freeform's path as vertices and segments (lines), flattened. */
    private static void writePath(EscherOptRecord opt, Freeform shape) {
        // The path is sampled rather than copied. Each contour gets one step per 4 units of length
        // and at least one step, so a contour 10 units long gets steps 2 and points at lengths 0,
        // 5 and 10.
        RectF bounds = new RectF();
        shape._path.computeBounds(bounds, true);
        List<float[]> points = new ArrayList<float[]>();
        List<Integer> segments = new ArrayList<Integer>();
        PathMeasure measure = new PathMeasure(shape._path, false);
        // A do-while, so the first contour is sampled before nextContour is ever asked.
        do {
            float length = measure.getLength();
            int steps = Math.max(1, (int) (length / 4));
            float[] pos = new float[2];
            for (int i = 0; i <= steps; i++) {
                measure.getPosTan(length * i / steps, pos, null);
                points.add(new float[] {pos[0], pos[1]});
                // A contour's first point is marked 0x4000 and each later point 0x0001, and 0x8000
                // ends that contour's entries.
                segments.add(i == 0 ? 0x4000 : 0x0001);
            }
            segments.add(0x8000);
        } while (measure.nextContour());
        byte[][] vertices = new byte[points.size()][];
        for (int i = 0; i < vertices.length; i++) {
            // Each vertex takes 8 bytes, with the rounded x at offset 0 and the rounded y at
            // offset 4; each segment entry below takes 2 bytes.
            vertices[i] = new byte[8];
            LittleEndian.c(vertices[i], 0, Math.round(points.get(i)[0]));
            LittleEndian.c(vertices[i], 4, Math.round(points.get(i)[1]));
        }
        byte[][] info = new byte[segments.size()][];
        for (int i = 0; i < info.length; i++) {
            info[i] = new byte[2];
            LittleEndian.b(info[i], 0, segments.get(i));
        }
        // The geometry size is the right and bottom edges of the bounds, rounded and at least 1,
        // so bounds reaching only (0.3, 0) still give 1 by 1.
        opt.a(new EscherSimpleProperty((short) 322, Math.max(1, Math.round(bounds.right))));
        opt.a(new EscherSimpleProperty((short) 323, Math.max(1, Math.round(bounds.bottom))));
        opt.a(org.apache.poi.ddf.EscherArrayProperty.a((short) 325, vertices, 8));
        opt.a(org.apache.poi.ddf.EscherArrayProperty.a((short) 326, info, 2));
    }

    /** The host records of a shape's client data: placeholder and hyperlink. */
    private static byte[] clientData(Shape shape, Map<org.apache.poi.hslf.model.ClickAction, Integer> links) {
        // The placeholder atom comes first and then the hyperlink's interactive info. An
        // IOException from this in-memory stream is rethrown as an unchecked exception.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The placeholder atom is written only when Y() holds, and it carries the shape's
            // placement id, placeholder type and placeholder size.
            if (shape instanceof TextShape && ((TextShape) shape).Y()) {
                OEPlaceholderAtom ph = new OEPlaceholderAtom();
                ph.placementId = ((TextShape) shape)._placementId;
                ph.placeholderId = ((TextShape) shape)._placeholderType;
                ph.placeholderSize = ((TextShape) shape)._placeholderSize;
                ph.writeOut(out);
            }
            if (shape._hyperlink != null) interactive(shape._hyperlink, links).writeOut(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** What a click on a hyperlink does: jump (type 0..3) or go to the hyperlink of its id. */
    private static InteractiveInfo interactive(Hyperlink link, Map<org.apache.poi.hslf.model.ClickAction, Integer> links) {
        InteractiveInfo info = new InteractiveInfo();
        byte[] data = info.infoAtom._data;
        // The link's id comes from the map passed down by the caller; when there is no entry,
        // offset 4 keeps the value InteractiveInfo gave it.
        Integer id = links.get(link);
        // A type from 0 to 3 with no address becomes action 3, with type + 1 at offset 10, so type
        // 2 gives 3. Any other link becomes action 4, with its type at offset 12, or 8 when the
        // type is negative.
        if (link._type >= 0 && link._type <= 3 && link._address == null) {
            data[8] = 3;
            data[10] = (byte) (link._type + 1);
        } else {
            data[8] = 4;
            data[12] = (byte) (link._type < 0 ? 8 : link._type);
            if (id != null) LittleEndian.c(data, 4, id);
        }
        // Bit 0 at offset 11 is set for a highlighted click on either branch.
        if (link._highlightClick) data[11] |= 1;
        return info;
    }

    /** The host records of a shape's text. */
    private static byte[] text(TextShape shape, Map<org.apache.poi.hslf.model.ClickAction, Integer> links) {
        // Records are written in a fixed order: header, characters, styles, field atoms, and then
        // each hyperlink's info followed by its range.
        TextRun run = shape.getTextRun();
        String text = run.f();
        Sheet sheet = shape.getSheet();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new TextHeaderAtom(run._runType).writeOut(out);
            new TextCharsAtom(text).writeOut(out);
            StyleTextPropAtom style = new StyleTextPropAtom();
            List<List<RichTextRun>> paragraphs = run.g();
            for (int p = 0; p < paragraphs.size(); p++) {
                List<RichTextRun> paragraph = paragraphs.get(p);
                int length = 0;
                for (RichTextRun r : paragraph) length += r._length;
                // An empty paragraph takes default properties and level 0; otherwise the
                // properties and level of its first run stand for the whole paragraph.
                TextProps props = paragraph.isEmpty() ? new TextProps() : new TextProps(paragraph.get(0)._props.a());
                // Each paragraph covers the sum of its runs' lengths, and the last paragraph
                // covers one more, so runs of 5 and 3 in the only paragraph cover 9.
                props._charactersCovered = length + (p == paragraphs.size() - 1 ? 1 : 0);
                props._level = paragraph.isEmpty() ? 0 : paragraph.get(0)._level;
                style.paragraphStyles.add(TextPropsConverter.c(props, sheet));
            }
            for (int i = 0; i < run._rtRuns.size(); i++) {
                RichTextRun r = run._rtRuns.get(i);
                // There is one character style per rich run, built from the run's
                // _props._props[1]; like the last paragraph, the last run covers one extra
                // character.
                TextProps props = new TextProps(r._props._props[1]);
                props._charactersCovered = r._length + (i == run._rtRuns.size() - 1 ? 1 : 0);
                style.charStyles.add(TextPropsConverter.d(props, sheet));
            }
            // With no rich runs, a single paragraph style and a single character style each cover
            // the whole text plus one.
            if (run._rtRuns.isEmpty()) {
                TextProps props = new TextProps(text.length() + 1, 0);
                style.paragraphStyles.add(TextPropsConverter.c(props, sheet));
                style.charStyles.add(TextPropsConverter.d(new TextProps(props), sheet));
            }
            style.writeOut(out);
            for (MetaChar field : run._metaChars) {
                // Slide-number, footer and date-time fields get their own atom types, and any
                // other field is written as a generic date.
                long type = field instanceof MetaChar.SlideNumberMetaChar ? RecordTypes.SlideNumberMCAtom.typeID
                        : field instanceof MetaChar.FooterMetaChar ? RecordTypes.FooterMCAtom.typeID
                        : field instanceof MetaChar.DateTimeMetaChar ? RecordTypes.DateTimeMCAtom.typeID
                        : RecordTypes.GenericDateMCAtom.typeID;
                // Each field atom is 12 bytes, with the type at offset 2, the value 4 at offset 4
                // and the field's position at offset 8.
                byte[] atom = new byte[12];
                LittleEndian.b(atom, 2, (int) type);
                LittleEndian.c(atom, 4, 4);
                LittleEndian.c(atom, 8, field._position);
                out.write(atom);
            }
            for (Hyperlink link : run._hyperlinks) {
                interactive(link, links).writeOut(out);
                        TxInteractiveInfoAtom range = new TxInteractiveInfoAtom();
                LittleEndian.c(range._data, 0, link._startIndex);
                LittleEndian.c(range._data, 4, link._endIndex);
                range.writeOut(out);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
