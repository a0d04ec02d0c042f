package org.apache.poi.hssf.record.formula;

import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.util.LittleEndianOutput;

/**
 * An error constant: #NULL! (a), #DIV/0! (b), #VALUE! (c), #REF! (d), #NAME? (e), #NUM! (f), #N/A (g).
 */
public final class t extends bc {
    public static final int sid = 0x1C;
    public static final t a = new t(j.NULL);
    public static final t b = new t(j.DIV0);
    public static final t c = new t(j.VALUE);
    public static final t d = new t(j.REF);
    public static final t e = new t(j.NAME);
    public static final t f = new t(j.NUM);
    public static final t g = new t(j.NA);

    /** The error code. */
    public final int code;

    private t(int code) {
        this.code = code;
    }

    /** The token of the error code. */
    public static t a(int code) {
        for (t token : new t[]{a, b, c, d, e, f, g}) {
            if (token.code == code)
                return token;
        }
        return c;
    }

    @Override
    public int size() {
        return 2;
    }

    @Override
    public void write(LittleEndianOutput out) {
        out.writeByte(sid);
        out.writeByte(code);
    }

    @Override
    public String d() {
        return j.b(code);
    }
}
