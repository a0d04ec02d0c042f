package org.apache.poi.hslf.record;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.poi.BaseRecord;
import org.apache.poi.ddf.EscherContainerRecord;
import org.apache.poi.ddf.EscherRecord;

/**
 * The document's drawing group: the drawing group container (dggContainer) with the drawing
 * group record and the picture store (_bstore).
 */
public class PPDrawingGroup extends RecordAtom {
    public EscherContainerRecord dggContainer;
    public EscherContainerRecord _bstore;

    protected PPDrawingGroup(byte[] source, int start, int len) {
        super(source, start, len);
        List<EscherRecord> records = EscherRecord.readRecords(_data, 0, _data.length);
        dggContainer = records.isEmpty() || !(records.get(0) instanceof EscherContainerRecord)
                ? new EscherContainerRecord((short) 0xF000) : (EscherContainerRecord) records.get(0);
        _bstore = (EscherContainerRecord) dggContainer.b((short) 0xF001);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.PPDrawingGroup.typeID;
    }

    /** Empties the picture store, which is written anew from the presentation's pictures. */
    public final void i() {
        _bstore = (EscherContainerRecord) dggContainer.b((short) 0xF001);
        if (_bstore != null) _bstore.d().clear();
    }

    @Override
    public List<BaseRecord> d() {
        return java.util.Collections.<BaseRecord>singletonList(dggContainer);
    }

    @Override
    protected void updateData() {
        byte[] b = dggContainer.aR_();
        _data = b;
    }
}
