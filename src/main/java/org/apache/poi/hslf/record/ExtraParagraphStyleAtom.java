package org.apache.poi.hslf.record;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.util.LittleEndian;

/**
 * The extended paragraph styles of a text (StyleTextProp9): for each, the paragraph exception
 * (bullet picture, auto-numbering), the character exception and the special-info exception. A run
 * finds its entry by the index its character flags pp9_rt_1..4 give.
 */
public class ExtraParagraphStyleAtom extends RecordAtom {
    private final List<TextPFException9> styles = new ArrayList<TextPFException9>();

    protected ExtraParagraphStyleAtom(byte[] source, int start, int len) {
        super(source, start, len);
        int pos = 0;
        try {
            while (pos + 4 <= _data.length) {
                TextPFException9 entry = new TextPFException9();
                pos += entry.a(_data, pos);
                styles.add(entry);
                int cf = LittleEndian.c(_data, pos);
                pos += 4 + ((cf & 0x100000) != 0 ? 4 : 0);
                int si = LittleEndian.c(_data, pos);
                pos += 4;
                for (int bit : new int[] {0, 1, 2, 6}) if ((si & 1 << bit) != 0) pos += 2;
                if ((si & 1 << 5) != 0) pos += 4;
                if ((si & 1 << 9) != 0) pos += 4 + 4 * LittleEndian.c(_data, pos);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // a malformed tail ends the list; the record is still written back as read
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExtraParagraphStyleAtom.typeID;
    }

    /** The style at an index, or an empty one. */
    public final TextPFException9 c(int index) {
        return index >= 0 && index < styles.size() ? styles.get(index) : new TextPFException9();
    }
}
