/*
 * Reads and writes a TXO record together with the text and run data in the CONTINUE records after
 * it. The constructor reads the 18-byte fixed part, then the characters and the runs from the same
 * stream, leaving out the last run. Writing has two paths: dataSize() and writeData() cover only
 * the fixed part, while a(int, byte[], InternalWorkbook) appends both CONTINUE records and b()
 * returns the matching total. The alignment and lock setters each change one bit field of
 * field_1_options.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.hssf.a.InternalWorkbook;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.util.LittleEndianOutput;

/**
 * TXO: the text of a text box or comment, with its alignment; the characters and the font runs follow in
 * two CONTINUE records.
 */
public final class TextObjectRecord extends Record {
    public static final short sid = 0x1B6;
    public short field_1_options;
    public short field_2_textOrientation;
    public HSSFRichTextString _text = new HSSFRichTextString("");

    public TextObjectRecord() {
    }

    public TextObjectRecord(RecordInputStream in) {
        field_1_options = in.readShort();
        field_2_textOrientation = in.readShort();
        // Skips 6 bytes, then reads the 16-bit text length and the 16-bit run-data length, then
        // skips 4 more bytes (capped at what remains).
        in.skip(6);
        int length = in.readUShort();
        int runsLength = in.readUShort();
        in.skip(Math.min(4, in.remaining()));
        String text = "";
        if (length > 0 && in.remaining() > 0) {
            boolean wide = (in.readByte() & 1) != 0;
            text = in.readChars(length, wide);
        }
        _text = new HSSFRichTextString(text);
        // Each run takes 8 bytes. For example, runsLength 24 gives 3 runs; only the first 2 are
        // read as (start, font) pairs, and the final run is not kept.
        int runs = Math.min(runsLength, in.remaining()) / 8;
        if (runs > 1) {
            int[] pairs = new int[2 * (runs - 1)];
            for (int k = 0; k < runs - 1; k++) {
                pairs[2 * k] = in.readUShort();
                pairs[2 * k + 1] = in.readUShort();
                // Skips the 4 bytes that follow each run's start and font.
                in.skip(4);
            }
            _text.runs(pairs);
        }
    }

    /** The horizontal alignment: 1 left, 2 centre, 3 right, 4 justify. */
    public int f() {
        // Reads bits 1 to 3 of the options; for example, options 0x0004 give 2.
        return (field_1_options >> 1) & 7;
    }

    public void a(int horizontal) {
        // Clears bits 1 to 3 and puts the low three bits of horizontal there; other bits are kept.
        field_1_options = (short) ((field_1_options & ~0x0E) | ((horizontal & 7) << 1));
    }

    /** Sets the vertical alignment: 1 top, 2 centre, 3 bottom, 4 justify. */
    public void b(int vertical) {
        // Clears bits 4 to 6 and puts the low three bits of vertical there.
        field_1_options = (short) ((field_1_options & ~0x70) | ((vertical & 7) << 4));
    }

    /** Sets whether the text is locked when the sheet is protected. */
    public void a(boolean locked) {
        field_1_options = (short) (locked ? field_1_options | 0x200 : field_1_options & ~0x200);
    }

    private boolean wide() {
        String text = _text.toString();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0xFF)
                return true;
        }
        return false;
    }

    private int runCount() {
        // One more than the stored runs, to cover the closing run written after them; zero when
        // the text is empty, so no run data is declared.
        return _text.length() == 0 ? 0 : _text.runCount() + 1;
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        return 18;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_options);
        out.writeShort(field_2_textOrientation);
        out.write(new byte[6]);
        out.writeShort(_text.length());
        out.writeShort(8 * runCount());
        out.writeInt(0);
    }

    @Override
    public int a(int offset, byte[] data, InternalWorkbook context) {
        int n = super.a(offset, data, context);
        // With empty text only the fixed part is written, with no CONTINUE records, matching b()
        // returning 22.
        if (_text.length() == 0)
            return n;
        LittleEndianOutput out = new LittleEndianOutput(data, offset + n);
        boolean wide = wide();
        String text = _text.toString();
        out.writeShort(ContinueRecord.sid);
        // Length of the first CONTINUE: the option byte plus the characters at the chosen width.
        out.writeShort(1 + text.length() * (wide ? 2 : 1));
        out.writeByte(wide ? 1 : 0);
        out.writeChars(text, wide);
        out.writeShort(ContinueRecord.sid);
        out.writeShort(8 * runCount());
        for (int k = 0; k < _text.runCount(); k++) {
            out.writeShort(_text.runStart(k));
            out.writeShort(_text.runFont(k));
            out.writeInt(0);
        }
        // The closing run starts at the text length with font 0; it is the extra run counted by
        // runCount() and dropped again on reading.
        out.writeShort(text.length());
        out.writeShort(0);
        out.writeInt(0);
        return out.position() - offset;
    }

    @Override
    public int b() {
        if (_text.length() == 0)
            return 22;
        // 22 is the 18-byte fixed part plus 4. Then come a CONTINUE header, the option byte and
        // the characters, then a second header and 8 bytes per run. For example, "hi" with no runs
        // gives 22 + 4 + 1 + 2 + 4 + 8 = 41.
        return 22 + 4 + 1 + _text.length() * (wide() ? 2 : 1) + 4 + 8 * runCount();
    }
}
