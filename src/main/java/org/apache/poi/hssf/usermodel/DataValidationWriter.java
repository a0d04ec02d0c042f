/*
 * Serializes a sheet's data validations as BIFF8 bytes. It writes one 22-byte summary record
 * holding the validation count, then one DVRecord per validation. Each DVRecord carries packed
 * option flags, four texts, both formulas and the ranges. With no validations nothing is written
 * and 0 is returned; otherwise the result is the total bytes written.
 */
package org.apache.poi.hssf.usermodel;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hssf.record.DVRecord;
import org.apache.poi.hssf.record.XLUnicodeString;
import org.apache.poi.util.LittleEndian;

/**
 * Writes a sheet's data validations as a DVAL record and one DV record each.
 */
public final class DataValidationWriter {
    /** The BIFF8 value type of each model type. */
    private static final int[] TYPES = {7, 4, 2, 3, 0, 6, 5, 1};

    private DataValidationWriter() {
    }

    public static int a(DataValidations validations, OutputStream stream, int offset, byte[] buffer, HSSFWorkbook workbook) throws IOException {
        if (validations.validations.isEmpty())
            return 0;
        // The 4 header bytes are followed by an 18-byte body that is zero except for the -1 int at
        // 14 and the count in bytes 18 to 21.
        byte[] dval = new byte[4 + 18];
        LittleEndian.a(dval, 0, (short) 0x1B2);
        LittleEndian.a(dval, 2, (short) 18);
        LittleEndian.c(dval, 14, -1);
        LittleEndian.c(dval, 18, validations.validations.size());
        stream.write(dval);
        int written = dval.length;
        for (DataValidations.DataValidation v : validations.validations) {
            DVRecord r = new DVRecord();
            // Types are clamped to 0..7 before the lookup, so type 9 maps as 7 does, giving 1.
            int flags = TYPES[Math.max(0, Math.min(7, v.type))];
            // Style 1 becomes 0, 0 becomes 2, and any other value becomes 1; the result is placed
            // from bit 4.
            int style = v.errorStyle == 1 ? 0 : v.errorStyle == 0 ? 2 : 1;
            flags |= style << 4;
            if (v.allowBlank)
                flags |= 0x100;
            // This bit is inverted: it is set when dropDown is false.
            if (!v.dropDown)
                flags |= 0x200;
            if (v.showPrompt)
                flags |= 0x40000;
            if (v.showError)
                flags |= 0x80000;
            flags |= operator(v.operator) << 20;
            r._option_flags = flags;
            r._promptTitle = text(v.promptTitle);
            r._errorTitle = text(v.errorTitle);
            r._promptText = text(v.promptText);
            r._errorText = text(v.errorText);
            r._formula1 = v.formula1;
            r._formula2 = v.formula2;
            r.ranges.addAll(v.ranges);
            byte[] data = r.toByteArray();
            stream.write(data);
            written += data.length;
        }
        return written;
    }

    private static XLUnicodeString text(String s) {
        // A null or empty text is written as a one-character "\0" string.
        return new XLUnicodeString(s == null || s.isEmpty() ? "\0" : s);
    }

    /** The BIFF8 operator of a model operator (the reverse of the sheet reader's mapping). */
    private static int operator(int op) {
        // For example, model 6 gives 1; model 0 and any unlisted code give 0.
        switch (op) {
            case 6:
                return 1;
            case 1:
                return 2;
            case 2:
                return 4;
            case 4:
                return 5;
            case 3:
                return 6;
            case 5:
                return 7;
            case 7:
                return 3;
            default:
                return 0;
        }
    }
}
