/*
 * Builds a master's extended paragraph style record from a list of level styles. The text type,
 * shifted left four bits, goes at the start of the header. The payload is a level count followed,
 * for each level, by its index, that level style's own bytes and four zero bytes.
 */
package org.apache.poi.hslf.record;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.poi.util.LittleEndian;

/**
 * The extended paragraph styles of a master's text type (TextMasterStyle9), by indent level.
 */
public class ExtraMasterParagraphStyleAtom extends RecordAtom {
    public ExtraMasterParagraphStyleAtom() {
        super(0, RecordTypes.ExtraMasterParagraphStyleAtom.typeID, 0);
    }

    protected ExtraMasterParagraphStyleAtom(byte[] source, int start, int len) {
        super(source, start, len);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExtraMasterParagraphStyleAtom.typeID;
    }

    /** The styles of a text type's levels, each with an empty character exception. */
    public static ExtraMasterParagraphStyleAtom a(int textType, List<TextPFException9> levels) {
        ExtraMasterParagraphStyleAtom atom = new ExtraMasterParagraphStyleAtom();
        LittleEndian.b(atom._header, 0, textType << 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4];
        // The count and the indexes are cast to short, so more than 32767 levels would wrap
        // around.
        LittleEndian.a(buf, 0, (short) levels.size());
        out.write(buf, 0, 2);
        for (int i = 0; i < levels.size(); i++) {
            LittleEndian.a(buf, 0, (short) i);
            out.write(buf, 0, 2);
            levels.get(i).a(out);
            // The four zero bytes after each level stand for its empty character exception.
            LittleEndian.c(buf, 0, 0);
            out.write(buf, 0, 4);
        }
        atom._data = out.toByteArray();
        return atom;
    }
}
