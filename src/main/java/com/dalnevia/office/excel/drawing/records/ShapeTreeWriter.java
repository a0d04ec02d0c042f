package com.dalnevia.office.excel.drawing.records;

import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.drawing.ImageStore;
import com.dalnevia.office.excel.drawing.PictureShape;
import com.dalnevia.office.excel.drawing.Shape;
import com.dalnevia.office.excel.drawing.TextBoxShape;
import com.dalnevia.office.excel.formattedText.FormattedTextConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.a.SheetModel;
import org.apache.poi.hssf.record.CommonObjectDataSubRecord;
import org.apache.poi.hssf.record.EndSubRecord;
import org.apache.poi.hssf.record.MSODrawingRecord;
import org.apache.poi.hssf.record.ObjRecord;
import org.apache.poi.hssf.record.RecordBase;
import org.apache.poi.hssf.record.TextObjectRecord;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Writes the drawings of a sheet as drawing records made from its shapes: the first holds the sheet's
 * drawing and group containers, each shape its type, properties, cell anchor and client data; a shape
 * with text gets its client text box in a record of its own just before its TXO. The workbook's
 * drawing group (shape id clusters and the pictures) is made by {@link #drawingGroup(HSSFWorkbook)}.
 */
public final class ShapeTreeWriter {
    private static final int DGG_CONTAINER = 0xF000, BSTORE_CONTAINER = 0xF001, DG_CONTAINER = 0xF002,
            SPGR_CONTAINER = 0xF003, SP_CONTAINER = 0xF004, BSE = 0xF007, DGG = 0xF006, DG = 0xF008, SPGR = 0xF009,
            SP = 0xF00A, OPT = 0xF00B, CLIENT_TEXTBOX = 0xF00D, CLIENT_ANCHOR = 0xF010, CLIENT_DATA = 0xF011,
            SPLIT_MENU_COLORS = 0xF11E;
    private static final int MSODRAWING = 0xEC, CONTINUE = 0x3C, MAX_RECORD = 8224;
    /** Drawing properties: text anchor, blip, rotation, fill colour and its flags, line colour and flags. */
    private static final int ROTATION = 0x004, ANCHOR_TEXT = 0x087, PIB = 0x104, FILL_COLOR = 0x181, FILL_FLAGS = 0x1BF,
            LINE_COLOR = 0x1C0, LINE_FLAGS = 0x1FF, GROUP_FLAGS = 0x3BF;

    private SheetModel sheet;
    /** The sheet's shapes in drawing order, and the drawing id of the sheet. */
    private final List<Shape> all = new ArrayList<>();
    private int drawingId;
    private boolean headerWritten;

    public void prepare(DrawingManager manager, SheetModel sheet) {
        this.sheet = sheet;
        all.clear();
        all.addAll(shapesOf(sheet));
        headerWritten = false;
    }

    /**
     * The shapes of the sheet's drawing records, in order, then those of its charts that are written
     * (the ones whose records were read from a file).
     */
    static List<Shape> shapesOf(SheetModel sheet) {
        List<Shape> shapes = new ArrayList<>();
        for (RecordBase r : sheet.getRecords()) {
            if (r instanceof MSODrawingRecord && ((MSODrawingRecord) r)._shapes != null)
                shapes.addAll(((MSODrawingRecord) r)._shapes);
        }
        for (int k = 0; k < sheet.getChartCount(); k++) {
            org.apache.poi.hssf.usermodel.HSSFChart chart = sheet.getChart(k);
            if (chart != null && chart.z() != null && chart.z()._shapes != null && chart.records() != null)
                shapes.addAll(chart.z()._shapes);
        }
        return shapes;
    }

    /** Writes the drawing record of the shapes; returns the bytes written. */
    public int writeShapes(OutputStream stream, ImageStore images, DrawingManager manager, ArrayList<Shape> shapes, short baseObjectId,
                           boolean first) throws IOException {
        if (shapes == null || shapes.isEmpty() || all.isEmpty())
            return 0;
        drawingId = (baseObjectId & 0xFFFF) / 1024 + 1;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (!headerWritten) {
            // the first drawing record written (a sheet's or a chart's) holds the sheet's containers
            headerWritten = true;
            int total = 0;
            for (Shape shape : all)
                total += shapeSize(shape, images);
            int group = 8 + 8 + 16 + 8 + 8;
            header(data, 0xF, 0, DG_CONTAINER, 8 + 8 + 8 + group + total);
            header(data, 0, drawingId, DG, 8);
            data.write(le(all.size() + 1, 4));
            data.write(le(drawingId * 1024 + all.size(), 4));
            header(data, 0xF, 0, SPGR_CONTAINER, group + total);
            header(data, 0xF, 0, SP_CONTAINER, 8 + 16 + 8 + 8);
            header(data, 1, 0, SPGR, 16);
            data.write(new byte[16]);
            header(data, 2, 0, SP, 8);
            data.write(le(drawingId * 1024, 4));
            data.write(le(0x005, 4));
        }
        for (Shape shape : shapes)
            writeShape(data, shape, images);
        return record(stream, MSODRAWING, data.toByteArray());
    }

    /** Writes the client text box of the shape whose text (TXO) comes next. */
    public int writePendingText(OutputStream stream) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        header(data, 0, 0, CLIENT_TEXTBOX, 0);
        return record(stream, MSODRAWING, data.toByteArray());
    }

    /** Writes a text box's OBJ, its client text box and its TXO (made from the box when it was not read from a file). */
    public int writeTextBox(OutputStream stream, TextBoxShape textBox, HSSFWorkbook workbook) throws IOException {
        int written = 0;
        ObjRecord obj = textBox.getObjRecord();
        if (obj == null)
            obj = objRecord(6);
        byte[] data = obj.toByteArray();
        stream.write(data);
        written += data.length;
        written += writePendingText(stream);
        TextObjectRecord txo = textBox.getTextObjectRecord();
        if (txo == null) {
            txo = new TextObjectRecord();
            txo.a(true);
            if (textBox.text != null)
                txo._text = FormattedTextConverter.toRichText(workbook, textBox.text);
        }
        txo.a(textBox.horizontalAlignment + 1);
        txo.b(textBox.verticalAlignment + 1);
        byte[] buffer = new byte[txo.b()];
        int n = txo.a(0, buffer, workbook.j);
        stream.write(buffer, 0, n);
        written += n;
        return written;
    }

    /** A new OBJ record of the object type (5 chart, 6 text box) with the sheet's next free object id. */
    public static ObjRecord objRecord(int type) {
        ObjRecord obj = new ObjRecord();
        CommonObjectDataSubRecord common = new CommonObjectDataSubRecord();
        common.field_1_objectType = (short) type;
        common.field_2_objectId = (short) com.dalnevia.office.excel.export.biff.ExportProgress.nextObjectId++;
        common.field_3_option = 0x6011;
        obj.a(common);
        obj.a(new EndSubRecord());
        return obj;
    }

    // ---- shapes

    /** A shape's properties as written: a picture's blip and turn, a text box's fill and text anchor. */
    private static List<Shape.Property> properties(Shape shape, ImageStore images) {
        List<Shape.Property> list = new ArrayList<>();
        for (Shape.Property p : shape.getProperties()) {
            if (p.complex && p.data == null)
                continue;
            list.add(p);
        }
        if (shape instanceof PictureShape) {
            PictureShape picture = (PictureShape) shape;
            int blip = images == null ? -1 : images.blipIndex(picture.getImageKey());
            if (blip > 0)
                put(list, Shape.Property.create(PIB, blip, true, false, (byte) 0));
            if (picture.getRotation() != 0 || find(list, ROTATION) != null)
                put(list, Shape.Property.create(ROTATION, picture.getRotation() << 16, false, false, (byte) 0));
        } else if (shape instanceof TextBoxShape) {
            TextBoxShape box = (TextBoxShape) shape;
            int rgb = box.fillColor;
            put(list, Shape.Property.create(ANCHOR_TEXT, box.verticalAlignment, false, false, (byte) 0));
            put(list, Shape.Property.create(FILL_COLOR, (rgb & 0xFF) << 16 | rgb & 0xFF00 | (rgb >> 16) & 0xFF, false, false, (byte) 0));
            put(list, Shape.Property.create(FILL_FLAGS, (rgb >>> 24) != 0 ? 0x00100010 : 0x00100000, false, false, (byte) 0));
            if (find(list, LINE_COLOR) == null) {
                put(list, Shape.Property.create(LINE_COLOR, 0x08000040, false, false, (byte) 0));
                put(list, Shape.Property.create(LINE_FLAGS, 0x00080008, false, false, (byte) 0));
            }
        }
        if (list.isEmpty())
            put(list, Shape.Property.create(GROUP_FLAGS, 0x00080000, false, false, (byte) 0));
        list.sort((a, b) -> Integer.compare(a.id, b.id));
        return list;
    }

    private static Shape.Property find(List<Shape.Property> list, int id) {
        for (Shape.Property p : list)
            if (p.id == id)
                return p;
        return null;
    }

    private static void put(List<Shape.Property> list, Shape.Property property) {
        Shape.Property old = find(list, property.id);
        if (old != null)
            list.remove(old);
        list.add(property);
    }

    private static int optSize(List<Shape.Property> list) {
        int size = 6 * list.size();
        for (Shape.Property p : list)
            if (p.complex)
                size += p.data.length;
        return size;
    }

    /** The bytes of the shape's container, its client text box included. */
    private static int shapeSize(Shape shape, ImageStore images) {
        return 8 + 16 + 8 + optSize(properties(shape, images)) + 8 + 18 + 8 + (shape.hasText() ? 8 : 0);
    }

    private void writeShape(ByteArrayOutputStream data, Shape shape, ImageStore images) throws IOException {
        List<Shape.Property> list = properties(shape, images);
        header(data, 0xF, 0, SP_CONTAINER, shapeSize(shape, images) - 8);
        header(data, 2, shape.getShapeType() & 0xFFF, SP, 8);
        data.write(le(drawingId * 1024 + all.indexOf(shape) + 1, 4));
        data.write(le(0xA00, 4));
        header(data, 3, list.size(), OPT, optSize(list));
        for (Shape.Property p : list) {
            data.write(le(p.id | (p.blip ? 0x4000 : 0) | (p.complex ? 0x8000 : 0), 2));
            data.write(le(p.complex ? p.data.length : p.value, 4));
        }
        for (Shape.Property p : list)
            if (p.complex)
                data.write(p.data);
        header(data, 0, 0, CLIENT_ANCHOR, 18);
        data.write(le(0, 2));
        data.write(le(shape.getCol1(), 2));
        data.write(le(columnOffset(shape.getDx1()), 2));
        data.write(le(shape.getRow1(), 2));
        data.write(le(rowOffset(shape.getDy1(), shape.getRow1()), 2));
        data.write(le(shape.getCol2(), 2));
        data.write(le(columnOffset(shape.getDx2()), 2));
        data.write(le(shape.getRow2(), 2));
        data.write(le(rowOffset(shape.getDy2(), shape.getRow2()), 2));
        header(data, 0, 0, CLIENT_DATA, 0);
    }

    /**
     * An offset within a column in 1/1024 of the column: offsets read from xls files are in those units;
     * larger ones are EMU (xlsx, the editor) and are taken against a column of 64 pixels.
     */
    private static int columnOffset(int offset) {
        return offset <= 1023 ? Math.max(0, offset) : (int) Math.min(1023, offset * 1024L / 609600);
    }

    /** An offset within a row in 1/256 of the row (larger ones are EMU). */
    private int rowOffset(int offset, int row) {
        if (offset <= 255)
            return Math.max(0, offset);
        long height = Math.max(1, sheet.getRowHeightPoints(row)) * 12700L;
        return (int) Math.min(255, offset * 256L / height);
    }

    // ---- the workbook's drawing group

    /**
     * The data of the workbook's MSODRAWINGGROUP record: the shape id clusters of the sheets that have
     * drawings (numbered as SheetModel.writeSheet numbers them: one a sheet with a drawing manager) and
     * the pictures of the picture shapes; null when no sheet has drawings.
     */
    public static byte[] drawingGroup(HSSFWorkbook workbook) throws IOException {
        List<int[]> clusters = new ArrayList<>();
        List<ImageStore.ImageKey> pictures = new ArrayList<>();
        List<Integer> references = new ArrayList<>();
        int drawings = 0, shapes = 0, maxId = 1024;
        for (int k = 0; k < workbook.j(); k++) {
            HSSFSheet sheet = workbook.f(k);
            if (sheet.r() == null)
                continue;
            drawings++;
            List<Shape> list = shapesOf(sheet.b);
            clusters.add(new int[]{drawings, list.size() + 1});
            if (!list.isEmpty()) {
                shapes += list.size() + 1;
                maxId = drawings * 1024 + list.size();
            }
            for (Shape shape : list) {
                if (!(shape instanceof PictureShape) || ((PictureShape) shape).getImageKey() == null)
                    continue;
                ImageStore.ImageKey key = ((PictureShape) shape).getImageKey();
                int at = pictures.indexOf(key);
                if (at < 0) {
                    pictures.add(key);
                    references.add(1);
                } else {
                    references.set(at, references.get(at) + 1);
                }
            }
        }
        if (shapes == 0)
            return null;
        ImageStore images = workbook.z;
        ByteArrayOutputStream store = new ByteArrayOutputStream();
        List<ImageStore.ImageKey> stored = new ArrayList<>();
        int storedCount = 0;
        for (int k = 0; k < pictures.size(); k++) {
            byte[] entry = bse(images, pictures.get(k), references.get(k));
            stored.add(entry == null ? null : pictures.get(k));
            if (entry != null) {
                store.write(entry);
                storedCount++;
            }
        }
        images.setBlips(stored);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        header(body, 0, clusters.size() + 1, DGG, 16 + 8 * clusters.size());
        body.write(le(maxId + 1, 4));
        body.write(le(clusters.size() + 1, 4));
        body.write(le(shapes, 4));
        body.write(le(drawings, 4));
        for (int[] cluster : clusters) {
            body.write(le(cluster[0], 4));
            body.write(le(cluster[1], 4));
        }
        if (storedCount > 0) {
            header(body, 0xF, storedCount, BSTORE_CONTAINER, store.size());
            store.writeTo(body);
        }
        header(body, 3, 3, OPT, 18);
        body.write(le(0xBF, 2));
        body.write(le(0x00080008, 4));
        body.write(le(FILL_COLOR, 2));
        body.write(le(0x08000041, 4));
        body.write(le(LINE_COLOR, 2));
        body.write(le(0x08000040, 4));
        header(body, 0, 4, SPLIT_MENU_COLORS, 16);
        body.write(le(0x0800000D, 4));
        body.write(le(0x0800000C, 4));
        body.write(le(0x08000017, 4));
        body.write(le(0x100000F7, 4));
        ByteArrayOutputStream group = new ByteArrayOutputStream();
        header(group, 0xF, 0, DGG_CONTAINER, body.size());
        body.writeTo(group);
        return group.toByteArray();
    }

    /** A picture's blip store entry with the picture in it; null for a kind the format can't hold. */
    private static byte[] bse(ImageStore images, ImageStore.ImageKey key, int references) throws IOException {
        File file = images.getFile(key);
        String mime = key.getMime() == null ? "" : key.getMime();
        int kind, instance, type;
        if (mime.endsWith("png")) {
            kind = 6;
            instance = 0x6E0;
            type = 0xF01E;
        } else if (mime.endsWith("jpeg") || mime.endsWith("jpg")) {
            kind = 5;
            instance = 0x46A;
            type = 0xF01D;
        } else if (mime.endsWith("bmp")) {
            kind = 7;
            instance = 0x7A8;
            type = 0xF01F;
        } else {
            // GIF, WebP and the like: the format holds no such blip, the picture goes as PNG
            kind = 6;
            instance = 0x6E0;
            type = 0xF01E;
        }
        if (file == null || !file.isFile())
            return null;
        byte[] picture = kind == 6 && !mime.endsWith("png") ? asPng(file) : Files.readAllBytes(file.toPath());
        if (picture == null)
            return null;
        if (kind == 7 && picture.length > 14)
            picture = java.util.Arrays.copyOfRange(picture, 14, picture.length);
        byte[] uid;
        try {
            uid = MessageDigest.getInstance("MD5").digest(picture);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int blipSize = 8 + 17 + picture.length;
        header(out, 2, kind, BSE, 36 + blipSize);
        out.write(kind);
        out.write(kind);
        out.write(uid);
        out.write(le(0xFF, 2));
        out.write(le(blipSize, 4));
        out.write(le(references, 4));
        out.write(le(0, 4));
        out.write(new byte[4]);
        header(out, 0, instance, type, 17 + picture.length);
        out.write(uid);
        out.write(0xFF);
        out.write(picture);
        return out.toByteArray();
    }

    /** The picture of the file as PNG data, or null when it can't be read. */
    private static byte[] asPng(File file) {
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.size() == 0 ? null : out.toByteArray();
    }

    // ---- bytes

    private static byte[] le(int value, int size) {
        ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value);
        return java.util.Arrays.copyOf(buffer.array(), size);
    }

    private static void header(ByteArrayOutputStream out, int version, int instance, int type, int length) throws IOException {
        out.write(le(version & 0xF | (instance & 0xFFF) << 4, 2));
        out.write(le(type, 2));
        out.write(le(length, 4));
    }

    /** Writes the data as a record of the id, continued in CONTINUE records past the record size. */
    private static int record(OutputStream stream, int sid, byte[] data) throws IOException {
        int written = 0;
        int pos = 0;
        do {
            int n = Math.min(MAX_RECORD, data.length - pos);
            stream.write(le(pos == 0 ? sid : CONTINUE, 2));
            stream.write(le(n, 2));
            stream.write(data, pos, n);
            written += 4 + n;
            pos += n;
        } while (pos < data.length);
        return written;
    }
}
