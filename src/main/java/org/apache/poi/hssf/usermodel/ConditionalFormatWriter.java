/*
 * Serializes a sheet's conditional formats into BIFF8 records on a stream. For each format it
 * keeps only the cell-value and formula rules. It writes one header record covering a rectangle
 * that encloses all the format's ranges, then one rule record per kept rule, each with its
 * differential-format block. The other public a(Ptg[], int, int) is independent: it replaces area
 * and single-cell reference tokens in place with their resolve(row, col) results. No state is
 * shared, and the writer returns the total bytes it wrote.
 */
package org.apache.poi.hssf.usermodel;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hssf.b.CellRangeAddress;
import org.apache.poi.hssf.record.CFHeaderRecord;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.record.formula.RefPtg;
import org.apache.poi.hssf.record.formula.AreaPtg;
import org.apache.poi.util.LittleEndianOutput;

/**
 * Writes conditional formats as CFHEADER and CFRULE records (the cell value and formula rules, which
 * BIFF8 holds), and moves formula references given as offsets to a cell.
 */
public final class ConditionalFormatWriter {

    private ConditionalFormatWriter() {
    }

    /** Makes offset references of the tokens point at cells, counted from (row, col). */
    public static void a(Ptg[] tokens, int row, int col) {
        // A null array is left alone; otherwise the array itself is changed, so every holder of it
        // sees the resolved tokens.
        if (tokens == null)
            return;
        for (int k = 0; k < tokens.length; k++) {
            if (tokens[k] instanceof AreaPtg)
                tokens[k] = ((AreaPtg) tokens[k]).resolve(row, col);
            else if (tokens[k] instanceof RefPtg)
                tokens[k] = ((RefPtg) tokens[k]).resolve(row, col);
        }
    }

    /** Writes the formats; returns the bytes written. */
    public static int a(ConditionalFormats formats, OutputStream stream, int offset, byte[] buffer, HSSFWorkbook workbook) throws IOException {
        int written = 0;
        for (ConditionalFormats.ConditionalFormat format : formats.formats) {
            java.util.List<ConditionalFormats.Rule> rules = new java.util.ArrayList<>();
            // Rules of any other type are dropped here, so the header's rule count matches the
            // rule records written below.
            for (ConditionalFormats.Rule rule : format.rules) {
                if (rule instanceof ConditionalFormats.CellValueRule || rule instanceof ConditionalFormats.FormulaRule)
                    rules.add(rule);
            }
            // A format with no kept rule or no range writes nothing, not even a header.
            if (rules.isEmpty() || format.ranges.isEmpty())
                continue;
            CellRangeAddress first = format.ranges.get(0);
            // The constructor takes the bounds as a, c, b, d. The copy lets the first range stay
            // unchanged while the rectangle grows. For example, ranges with rows 0..1, columns
            // 0..1 and rows 4..5, column 3 enclose rows 0..5, columns 0..3.
            CellRangeAddress enclosing = new CellRangeAddress(first.a, first.c, first.b, first.d);
            for (CellRangeAddress range : format.ranges) {
                enclosing.a = Math.min(enclosing.a, range.a);
                enclosing.c = Math.max(enclosing.c, range.c);
                enclosing.b = Math.min(enclosing.b, range.b);
                enclosing.d = Math.max(enclosing.d, range.d);
            }
            CFHeaderRecord header = new CFHeaderRecord(rules.size(), enclosing);
            header.field_4_cell_ranges.a.addAll(format.ranges);
            written += write(header.toByteArray(), stream);
            for (ConditionalFormats.Rule rule : rules)
                written += write(rule(rule, workbook), stream);
        }
        return written;
    }

    /**
     * Returns the length so the caller can add up the bytes written.
     */
    private static int write(byte[] data, OutputStream stream) throws IOException {
        stream.write(data);
        return data.length;
    }

    /** A CFRULE record of the rule with its differential format. */
    private static byte[] rule(ConditionalFormats.Rule rule, HSSFWorkbook workbook) {
        // A formula rule's only formula becomes the first formula, and its second stays null.
        Ptg[] f1 = rule instanceof ConditionalFormats.CellValueRule ? ((ConditionalFormats.CellValueRule) rule).formula1 : ((ConditionalFormats.FormulaRule) rule).formula;
        Ptg[] f2 = rule instanceof ConditionalFormats.CellValueRule ? ((ConditionalFormats.CellValueRule) rule).formula2 : null;
        int s1 = f1 == null ? 0 : Ptg.size(f1);
        int s2 = f2 == null ? 0 : Ptg.size(f2);
        byte[] dxf = dxf(workbook, rule.format);
        // The 6 fixed body bytes are two type bytes and two formula lengths. For example, a bare
        // 6-byte DXF and a 3-byte first formula give size 15 and a 19-byte array; the extra 4 hold
        // the id and this size.
        int size = 6 + dxf.length + s1 + s2;
        byte[] data = new byte[4 + size];
        LittleEndianOutput out = new LittleEndianOutput(data, 0);
        out.writeShort(0x1B1);
        out.writeShort(size);
        // 1 marks a cell-value rule and 2 a formula rule, whose comparison byte is 0.
        out.writeByte(rule instanceof ConditionalFormats.CellValueRule ? 1 : 2);
        out.writeByte(rule instanceof ConditionalFormats.CellValueRule ? operator(((ConditionalFormats.CellValueRule) rule).operator) : 0);
        out.writeShort(s1);
        out.writeShort(s2);
        out.write(dxf);
        // The tokens follow the DXF block in the same order as their lengths s1 and s2.
        if (f1 != null)
            Ptg.write(f1, out);
        if (f2 != null)
            Ptg.write(f2, out);
        return data;
    }

    /** The BIFF8 comparison of a rule operator (the reverse of the sheet reader's mapping). */
    private static int operator(int op) {
        // Codes 1, 9, 11, 5, 7, 6 and 8 map to 1, 2, 4, 5, 6, 7 and 8. Any other code, 2, 3 and 4
        // among them, yields 3.
        switch (op) {
            case 1:
                return 1;
            case 9:
                return 2;
            case 11:
                return 4;
            case 5:
                return 5;
            case 7:
                return 6;
            case 6:
                return 7;
            case 8:
                return 8;
            default:
                return 3;
        }
    }

    /** The DXFN bytes of a differential format (font colour/styles and fill colour). */
    private static byte[] dxf(HSSFWorkbook workbook, int index) {
        // With no differential formats, or no format at the index, the block is 6 bytes: the flag
        // word and a zero short.
        DifferentialFormats formats = workbook.j.r();
        DifferentialFormats.DifferentialFormat format = formats == null ? null : formats.a(index);
        int flags = 0x003FFFFF | 0x00380000;
        boolean font = format != null && format.b != null;
        boolean fill = format != null && format.a != null;
        if (font)
            flags |= 0x04000000;
        // A fill sets its own bit and clears two of the starting bits.
        if (fill)
            flags = (flags | 0x20000000) & ~0x00040000 & ~0x00080000;
        // The font writes below add up to 118 bytes (64+4+4+2+2+1+3+4+4+4+4+4+4+12+2), and the
        // fill writes add up to 4.
        byte[] data = new byte[6 + (font ? 118 : 0) + (fill ? 4 : 0)];
        LittleEndianOutput out = new LittleEndianOutput(data, 0);
        out.writeInt(flags);
        out.writeShort(0);
        HSSFPalette palette = workbook.j.s();
        if (font) {
            DifferentialFormats.DifferentialFormat.FontPart f = format.b;
            out.write(new byte[64]);
            // f.b times 20, rounded, so 11.5 gives 230; -1 when f.k is false.
            out.writeInt(f.k ? (int) Math.round(f.b * 20) : -1);
            out.writeInt((f.d ? 2 : 0) | (f.f ? 0x80 : 0));
            out.writeShort(f.c ? 700 : 400);
            out.writeShort(0);
            out.writeByte(f.e ? 1 : 0);
            out.write(new byte[3]);
            // The nearest palette index is taken from the low 24 bits, with alpha dropped; -1 when
            // f.l is false.
            out.writeInt(f.l ? palette.nearest(f.a & 0xFFFFFF) : -1);
            out.writeInt(0);
            // A true f.h or f.j clears its bit, so these two read inverted; 0x18 is set every
            // time.
            out.writeInt((f.h ? 0 : 0x02) | (f.j ? 0 : 0x80) | 0x18);
            out.writeInt(1);
            out.writeInt(f.i ? 0 : 1);
            out.writeInt(f.g ? 0 : 1);
            out.write(new byte[12]);
            out.writeShort(1);
        }
        if (fill) {
            out.writeShort(1 << 10);
            short color = palette.nearest(format.a.a & 0xFFFFFF);
            // The index goes in twice, at bit 0 and at bit 7, so index 10 gives 10 | 1280 = 1290.
            out.writeShort(color | (color << 7));
        }
        return data;
    }
}
