/*
 * Reads a validation rule in order: the flags word, four texts, then each formula as a size and a
 * reserved short followed by its tokens, then a counted list of ranges. The nested classes decode
 * single fields from the flags word. writeData emits the same layout and writes 0 for the reserved
 * shorts. dataSize adds up the same pieces.
 */
package org.apache.poi.hssf.record;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.util.LittleEndianOutput;

/**
 * DV: a data validation rule: type, operator, error style, flags, prompt and error texts, its formulas
 * and the ranges it applies to.
 */
public final class DVRecord extends Record {
    public static final short sid = 0x1BE;

    /** The value type (bits 0-3). */
    public static final class ValueType {
        /**
         * Takes the low four bits, so flags 0x113 give type 3.
         */
        public static int a(int flags) {
            return flags & 0x0F;
        }
    }

    /** The error style (bits 4-6): 0 stop, 1 warning, 2 information. */
    public static final class ErrorStyle {
        public static int a(int flags) {
            // Takes bits 4-6, so flags 0x21 give error style 2.
            return (flags >> 4) & 7;
        }
    }

    /** Blank cells are allowed (bit 8). */
    public static final class AllowBlank {
        public static boolean b(int flags) {
            return (flags & 0x100) != 0;
        }
    }

    /** The in-cell list is hidden (bit 9). */
    public static final class SuppressDropDown {
        public static boolean b(int flags) {
            return (flags & 0x200) != 0;
        }
    }

    /** The prompt is shown (bit 18). */
    public static final class ShowPrompt {
        public static boolean b(int flags) {
            return (flags & 0x40000) != 0;
        }
    }

    /** The error is shown (bit 19). */
    public static final class ShowError {
        public static boolean b(int flags) {
            return (flags & 0x80000) != 0;
        }
    }

    /** The operator (bits 20-23). */
    public static final class Operator {
        public static int a(int flags) {
            // Takes bits 20-23, so flags 0x00300000 give operator 3.
            return (flags >> 20) & 0x0F;
        }
    }

    public int _option_flags;
    /**
     * Each text starts as a one-character string, so a new record has four texts to write.
     */
    public XLUnicodeString _promptTitle = new XLUnicodeString("\0");
    public XLUnicodeString _errorTitle = new XLUnicodeString("\0");
    public XLUnicodeString _promptText = new XLUnicodeString("\0");
    public XLUnicodeString _errorText = new XLUnicodeString("\0");
    public Ptg[] _formula1;
    public Ptg[] _formula2;
    public final List<org.apache.poi.hssf.b.CellRangeAddress> ranges = new ArrayList<>();

    public DVRecord() {
    }

    public DVRecord(RecordInputStream in) {
        _option_flags = in.readInt();
        _promptTitle = new XLUnicodeString(in);
        _errorTitle = new XLUnicodeString(in);
        _promptText = new XLUnicodeString(in);
        _errorText = new XLUnicodeString(in);
        int size1 = in.readUShort();
        // The reserved short after each formula size is read and dropped. writeData puts 0 in its
        // place.
        in.readUShort();
        // A size of 0 leaves the formula null, and writeData turns null back into size 0.
        _formula1 = size1 > 0 ? Ptg.read(size1, in) : null;
        int size2 = in.readUShort();
        in.readUShort();
        _formula2 = size2 > 0 ? Ptg.read(size2, in) : null;
        int count = in.readUShort();
        // Ranges use the same reader as the conditional-format header.
        for (int k = 0; k < count; k++)
            ranges.add(CFHeaderRecord.readRange(in));
    }

    /** The number of ranges. */
    public int f() {
        return ranges.size();
    }

    /** The range at index. */
    public org.apache.poi.hssf.b.CellRangeAddress a(int index) {
        return ranges.get(index);
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // Counts 4 bytes of flags plus each text's own size.
        int size = 4 + _promptTitle.size() + _errorTitle.size() + _promptText.size() + _errorText.size();
        // Each formula adds 4 bytes for its size and reserved short, plus its tokens if it has
        // any.
        size += 4 + (_formula1 == null ? 0 : Ptg.size(_formula1));
        size += 4 + (_formula2 == null ? 0 : Ptg.size(_formula2));
        // Adds 2 for the range count and 8 per range. For example, texts of 4 bytes each, no
        // formulas and one range give 20 + 4 + 4 + 2 + 8 = 38.
        return size + 2 + 8 * ranges.size();
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeInt(_option_flags);
        _promptTitle.write(out);
        _errorTitle.write(out);
        _promptText.write(out);
        _errorText.write(out);
        out.writeShort(_formula1 == null ? 0 : Ptg.size(_formula1));
        out.writeShort(0);
        if (_formula1 != null)
            Ptg.write(_formula1, out);
        out.writeShort(_formula2 == null ? 0 : Ptg.size(_formula2));
        out.writeShort(0);
        if (_formula2 != null)
            Ptg.write(_formula2, out);
        out.writeShort(ranges.size());
        for (org.apache.poi.hssf.b.CellRangeAddress range : ranges)
            CFHeaderRecord.writeRange(out, range);
    }
}
