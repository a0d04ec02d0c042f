/*
 * Holds a sheet's drawing as parsed drawing records, not raw bytes. A read atom parses its body
 * into childRecords, and find picks the first container with id 0xF002 as dgContainer. The factory
 * a builds a fresh tree by hand. On writing, updateData serializes childRecords back into the
 * body, so edits to the record tree reach the output only through writeOut.
 */
package org.apache.poi.hslf.record;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.BaseRecord;
import org.apache.poi.ddf.EscherContainerRecord;
import org.apache.poi.ddf.EscherDgRecord;
import org.apache.poi.ddf.EscherRecord;
import org.apache.poi.ddf.EscherSpRecord;
import org.apache.poi.ddf.EscherSpgrRecord;
import org.apache.poi.util.LittleEndian;

/**
 * A sheet's drawing: drawing records, the first of them the drawing container (dgContainer) with
 * the group of shapes and the background shape.
 */
public class PPDrawing extends RecordAtom {
    public EscherRecord[] childRecords;
    public EscherContainerRecord dgContainer;

    /**
     * The header with version 0xF replaces the one the atom constructor built, and childRecords
     * stays null until the factory fills it.
     */
    private PPDrawing() {
        super(0, RecordTypes.PPDrawing.typeID, 0);
        _header = a(0xF, 0, RecordTypes.PPDrawing.typeID, 0);
    }

    protected PPDrawing(byte[] source, int start, int len) {
        super(source, start, len);
        List<EscherRecord> records = EscherRecord.readRecords(_data, 0, _data.length);
        childRecords = records.toArray(new EscherRecord[records.size()]);
        find();
    }

    private void find() {
        dgContainer = null;
        for (EscherRecord r : childRecords) {
            // The id is masked to its low 16 bits before comparing, so a negative short such as
            // (short) 0xF002 still matches.
            if (r instanceof EscherContainerRecord && (r.recordId & 0xFFFF) == 0xF002) {
                dgContainer = (EscherContainerRecord) r;
                break;
            }
        }
    }

    /** A new drawing: its container, a group with the group shape, and a background shape. */
    static PPDrawing a(int drawingId) {
        PPDrawing d = new PPDrawing();
        EscherContainerRecord dg = new EscherContainerRecord((short) 0xF002);
        EscherDgRecord dgr = new EscherDgRecord();
        // The drawing id sits above the low four bits of options: drawingId 1 gives 0x10.
        dgr.options = (short) (drawingId << 4);
        dgr.field_1_numShapes = 1;
        // Shape ids of the drawing start at drawingId << 10, which is 1024 for drawingId 1. The
        // group shape takes that id and the background shape 1025.
        dgr.field_2_lastMSOSPID = drawingId << 10;
        dg.b(dgr);
        EscherContainerRecord spgr = new EscherContainerRecord((short) 0xF003);
        EscherContainerRecord groupSp = new EscherContainerRecord((short) 0xF004);
        groupSp.b(new EscherSpgrRecord());
        EscherSpRecord sp = new EscherSpRecord();
        sp.options = 2;
        sp.field_1_shapeId = drawingId << 10;
        sp.field_2_flags = 5;
        groupSp.b(sp);
        spgr.b(groupSp);
        dg.b(spgr);
        EscherContainerRecord bg = new EscherContainerRecord((short) 0xF004);
        EscherSpRecord bgSp = new EscherSpRecord();
        bgSp.options = (short) (1 << 4 | 2);
        bgSp.field_1_shapeId = (drawingId << 10) + 1;
        bgSp.field_2_flags = 0xC00;
        bg.b(bgSp);
        dg.b(bg);
        // The drawing container is the only top-level record, and dgContainer is set here directly
        // because find is not run on a built drawing.
        d.childRecords = new EscherRecord[] {dg};
        d.dgContainer = dg;
        return d;
    }

    @Override
    public List<BaseRecord> d() {
        List<BaseRecord> list = new ArrayList<BaseRecord>();
        for (EscherRecord r : childRecords) list.add(r);
        return list;
    }

    @Override
    public long getRecordType() {
        return RecordTypes.PPDrawing.typeID;
    }

    @Override
    protected void updateData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (EscherRecord r : childRecords) {
            byte[] b = r.aR_();
            out.write(b, 0, b.length);
        }
        _data = out.toByteArray();
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        // updateData runs first, so the header's length and the body written after it both come
        // from the body just rebuilt from the records.
        updateData();
        LittleEndian.c(_header, 4, _data.length);
        out.write(_header);
        out.write(_data);
    }
}
