package org.apache.poi.hslf.record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.BaseRecord;
import org.apache.poi.ddf.EscherTextboxRecord;

/**
 * The records of a shape's text box (text header, characters, styles, ruler...), read from its
 * drawing record; _ths is the text they make.
 */
public class EscherTextboxWrapper {
    private final EscherTextboxRecord textbox;
    private final Record[] children;
    public final TextRecords _ths;

    public EscherTextboxWrapper(EscherTextboxRecord textbox) {
        this.textbox = textbox;
        byte[] body = textbox.e();
        children = Record.findChildRecords(body, 0, body.length);
        List<TextRecords> texts = TextRecords.a(children, 0, children.length);
        _ths = texts.isEmpty() ? new TextRecords() : texts.get(0);
    }

    /** The records. */
    public final List<BaseRecord> d() {
        return new ArrayList<BaseRecord>(Arrays.asList(children));
    }

    /** The first record of a type, or null. */
    public final Record c(long type) {
        for (Record r : children) {
            if (r.getRecordType() == (type & 0xFFFF)) return r;
        }
        return null;
    }
}
