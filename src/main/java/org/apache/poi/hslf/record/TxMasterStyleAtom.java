/*
 * Master text style atom: a 2-byte level count, then for each level a paragraph and a character
 * property set, each a 4-byte mask followed by the properties that TextPropCollection reads or
 * writes. For text types 5 and up, each level starts with a 2-byte level number. Parsing fills
 * prstyles and chstyles in step, and a(level, ...) replaces one level and then re-encodes every
 * level into _data.
 */
package org.apache.poi.hslf.record;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.hslf.model.textproperties.TextPropCollection;
import org.apache.poi.util.LittleEndian;

/**
 * The master styles of a text type (the record's instance): paragraph and character properties by
 * indent level (five at most).
 */
public class TxMasterStyleAtom extends RecordAtom {
    /**
     * Indexed by indent level and kept the same length as chstyles; empty until parsed or set.
     */
    public TextPropCollection[] prstyles = new TextPropCollection[0];
    public TextPropCollection[] chstyles = new TextPropCollection[0];

    public TxMasterStyleAtom(short textType) {
        super(textType, RecordTypes.TxMasterStyleAtom.typeID, 0);
    }

    protected TxMasterStyleAtom(byte[] source, int start, int len) {
        super(source, start, len);
        try {
            // Both arrays are sized from this count before any level is read. If the body runs out
            // early, the catch below ends parsing and the remaining entries stay null.
            int levels = LittleEndian.a(_data, 0);
            prstyles = new TextPropCollection[levels];
            chstyles = new TextPropCollection[levels];
            int pos = 2;
            for (int i = 0; i < levels; i++) {
                // Types 5 and above carry a 2-byte level number before each level, which parsing
                // skips.
                if (getTextType() >= 5) pos += 2;
                prstyles[i] = new TextPropCollection();
                int mask = LittleEndian.c(_data, pos);
                // The collection parses from just after the mask and answers the bytes it
                // consumed, so pos moves past the mask and the properties. With pos 2 and 10
                // property bytes, pos becomes 16.
                pos += 4 + prstyles[i].a(mask, _data, pos + 4, true);
                chstyles[i] = new TextPropCollection();
                mask = LittleEndian.c(_data, pos);
                pos += 4 + chstyles[i].a(mask, _data, pos + 4, false);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // levels read so far stand
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TxMasterStyleAtom.typeID;
    }

    /**
     * The record instance gives the text type, which decides whether level numbers are present.
     */
    public final int getTextType() {
        return getInstance();
    }

    /** Sets the styles of a level. */
    public final void a(int level, TextPropCollection paragraph, TextPropCollection character) {
        // Growing both arrays to level + 1 leaves null entries for skipped levels: setting level 2
        // on an empty atom makes three entries, two of them null.
        if (level >= prstyles.length) {
            prstyles = java.util.Arrays.copyOf(prstyles, level + 1);
            chstyles = java.util.Arrays.copyOf(chstyles, level + 1);
        }
        prstyles[level] = paragraph;
        chstyles[level] = character;
        // The whole body is rebuilt rather than patched: the count, then each level in order,
        // mirroring the parse.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[2];
        LittleEndian.a(buf, 0, (short) prstyles.length);
        out.write(buf, 0, 2);
        try {
            // Null levels are written as empty property collections, so the written count and the
            // written levels agree.
            for (int i = 0; i < prstyles.length; i++) {
                // Level numbers are written only for text types 5 and up, matching what the parse
                // skips.
                if (getTextType() >= 5) {
                    LittleEndian.a(buf, 0, (short) i);
                    out.write(buf, 0, 2);
                }
                (prstyles[i] == null ? new TextPropCollection() : prstyles[i]).a(out);
                (chstyles[i] == null ? new TextPropCollection() : chstyles[i]).a(out);
            }
        } catch (IOException e) {
            // ByteArrayOutputStream writes do not throw, but TextPropCollection.a declares
            // IOException, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        _data = out.toByteArray();
    }
}
