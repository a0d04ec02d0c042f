package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * BOUNDSHEET: a sheet's name, where its substream starts, whether it is hidden and its kind (0 worksheet,
 * 2 chart sheet).
 */
public final class BoundSheetRecord extends Record {
    public static final short sid = 0x85;
    public int field_1_position_of_BOF;
    /** Visibility (0 visible, 1 hidden, 2 very hidden) and kind (high byte). */
    public int field_2_option_flags;
    public String field_5_sheetname;

    public BoundSheetRecord(String name) {
        field_5_sheetname = name;
    }

    public BoundSheetRecord(RecordInputStream in) {
        field_1_position_of_BOF = in.readInt();
        field_2_option_flags = in.readUShort();
        field_5_sheetname = in.readShortString();
    }

    /** Whether the name can't be a sheet's: empty, longer than 31, or with one of : \ / ? * [ ]. */
    public static boolean b(String name) {
        if (name == null || name.isEmpty() || name.length() > 31)
            return true;
        for (int i = 0; i < name.length(); i++) {
            if (":\\/?*[]".indexOf(name.charAt(i)) >= 0)
                return true;
        }
        return name.startsWith("'") || name.endsWith("'");
    }

    public int visibility() {
        return field_2_option_flags & 3;
    }

    public int kind() {
        return field_2_option_flags >> 8;
    }

    private boolean wide() {
        for (int i = 0; i < field_5_sheetname.length(); i++) {
            if (field_5_sheetname.charAt(i) > 0xFF)
                return true;
        }
        return false;
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        return 8 + field_5_sheetname.length() * (wide() ? 2 : 1);
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeInt(field_1_position_of_BOF);
        out.writeShort(field_2_option_flags);
        boolean wide = wide();
        out.writeByte(field_5_sheetname.length());
        out.writeByte(wide ? 1 : 0);
        out.writeChars(field_5_sheetname, wide);
    }
}
