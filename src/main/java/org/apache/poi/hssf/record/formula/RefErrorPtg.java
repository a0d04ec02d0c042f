package org.apache.poi.hssf.record.formula;

import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.util.LittleEndianOutput;

/**
 * A reference to cells that were deleted: #REF!. Comes as a cell or area, on this sheet or a 3D one.
 */
public final class RefErrorPtg extends Ptg {
    private final int sid;
    private final byte[] data;

    RefErrorPtg(boolean area, RecordInputStream in) {
        this.sid = area ? AreaPtg.sidErr : RefPtg.sidErr;
        this.data = in.readBytes(area ? 8 : 4);
    }

    RefErrorPtg(boolean area, RecordInputStream in, boolean threeD) {
        this.sid = area ? Area3DPtg.sidDeleted : Ref3DPtg.sidDeleted;
        this.data = in.readBytes(area ? 10 : 6);
    }

    /** A #REF! in place of a cell reference (area false) or an area. */
    public RefErrorPtg(boolean area) {
        this.sid = area ? AreaPtg.sidErr : RefPtg.sidErr;
        this.data = new byte[area ? 8 : 4];
    }

    @Override
    public int size() {
        return 1 + data.length;
    }

    @Override
    public void write(LittleEndianOutput out) {
        out.writeByte(sid | ptgClass);
        out.write(data);
    }

    @Override
    public String d() {
        return "#REF!";
    }
}
