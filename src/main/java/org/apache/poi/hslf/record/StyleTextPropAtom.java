package org.apache.poi.hslf.record;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.model.textproperties.TextPropCollection;
import org.apache.poi.hslf.model.textproperties.TextPropRun;
import org.apache.poi.util.LittleEndian;

/**
 * The styles of a text: paragraph runs (characters covered, indent level, properties), then
 * character runs. The runs are read once the text's length is known (c), since that is where the
 * paragraph runs end.
 */
public class StyleTextPropAtom extends RecordAtom {
    public List<TextPropRun> paragraphStyles = new ArrayList<TextPropRun>();
    public List<TextPropRun> charStyles = new ArrayList<TextPropRun>();
    private boolean parsed;

    public StyleTextPropAtom() {
        super(0, RecordTypes.StyleTextPropAtom.typeID, 0);
        parsed = true;
    }

    protected StyleTextPropAtom(byte[] source, int start, int len) {
        super(source, start, len);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.StyleTextPropAtom.typeID;
    }

    /** Reads the runs of a text of the given length (its final paragraph mark included). */
    public final void c(int textLength) {
        if (parsed) return;
        parsed = true;
        paragraphStyles.clear();
        charStyles.clear();
        int pos = 0;
        int covered = 0;
        try {
            while (pos < _data.length && covered < textLength + 1) {
                int chars = LittleEndian.c(_data, pos);
                short level = LittleEndian.a(_data, pos + 4);
                int mask = LittleEndian.c(_data, pos + 6);
                pos += 10;
                TextPropCollection props = new TextPropCollection();
                pos += props.a(mask, _data, pos, true);
                paragraphStyles.add(new TextPropRun(chars, level, props));
                covered += chars;
            }
            covered = 0;
            while (pos < _data.length && covered < textLength + 1) {
                int chars = LittleEndian.c(_data, pos);
                int mask = LittleEndian.c(_data, pos + 4);
                pos += 8;
                TextPropCollection props = new TextPropCollection();
                pos += props.a(mask, _data, pos, false);
                charStyles.add(new TextPropRun(chars, (short) -1, props));
                covered += chars;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // the runs read so far stand; the record is written back from them
        }
    }

    @Override
    protected void updateData() {
        if (!parsed) return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[6];
        try {
            for (TextPropRun run : paragraphStyles) {
                LittleEndian.c(buf, 0, run.b);
                LittleEndian.a(buf, 4, run.c);
                out.write(buf, 0, 6);
                run.a.a(out);
            }
            for (TextPropRun run : charStyles) {
                LittleEndian.c(buf, 0, run.b);
                out.write(buf, 0, 4);
                run.a.a(out);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        _data = out.toByteArray();
    }
}
