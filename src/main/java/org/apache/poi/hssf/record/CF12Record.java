package org.apache.poi.hssf.record;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * CF12: a rule of the newer kinds: its type (3 colour scale, 4 data bar), priority and format, the
 * thresholds of a colour scale and the colour of a data bar; kept as read.
 */
public final class CF12Record extends UnknownRecord {
    public static final short sid = 0x87A;
    public CFRuleRecord.RuleFormat _dxfn;
    public int _priority;
    private int type;
    /** Colour scale thresholds: {kind, value} (kind 1 number, 2 lowest, 3 highest, 4 percent, 5 percentile). */
    private final List<int[]> thresholds = new ArrayList<>();
    private final List<Integer> colors = new ArrayList<>();

    public CF12Record(RecordInputStream in) {
        super(sid, in.readRemainder());
        RecordInputStream body = new RecordInputStream(sid, _rawData);
        body.skip(12);
        type = body.readUByte();
        body.readUByte();
        int size1 = body.readUShort();
        int size2 = body.readUShort();
        int dxfSize = body.readInt();
        if (dxfSize == 0)
            body.readUShort();
        else
            _dxfn = new CFRuleRecord.RuleFormat(body, dxfSize);
        body.skip(size1 + size2);
        int activeSize = body.readUShort();
        body.skip(activeSize);
        body.readUByte();
        _priority = body.readUShort();
        body.readUShort();
        body.readUByte();
        body.skip(16);
        if (type == 3) {
            body.skip(3);
            int interpolations = body.readUByte();
            int colorCount = body.readUByte();
            body.readUByte();
            for (int k = 0; k < interpolations; k++) {
                int kind = body.readUByte();
                int cce = body.readUShort();
                body.skip(cce);
                double value = cce == 0 ? body.readDouble() : 0;
                body.readDouble();
                thresholds.add(new int[]{kind, (int) value});
            }
            for (int k = 0; k < colorCount; k++) {
                body.readDouble();
                colors.add(readColor(body));
            }
        } else if (type == 4) {
            body.skip(6);
            colors.add(readColor(body));
        }
    }

    private static int readColor(RecordInputStream in) {
        int kind = in.readInt();
        int value = in.readInt();
        in.readDouble();
        if (kind == 2)
            return 0xFF000000 | (value & 0xFF) << 16 | (value & 0xFF00) | (value >> 16 & 0xFF);
        return 0;
    }

    public CFRuleRecord.RuleFormat e() {
        return _dxfn;
    }

    /** The rule's type. */
    public int f() {
        return type;
    }

    /** The number of colour scale thresholds. */
    public int g() {
        return thresholds.size();
    }

    /** The kind of threshold k. */
    public int a(int k, HSSFWorkbook workbook) {
        return thresholds.get(k)[0];
    }

    /** The value of threshold k. */
    public int a(int k) {
        return thresholds.get(k)[1];
    }

    /** The data bar's colour (0 when it is not an RGB colour). */
    public int a(HSSFWorkbook workbook) {
        return colors.isEmpty() ? 0 : colors.get(0);
    }
}
