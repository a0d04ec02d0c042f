/*
 * Keeps one shared token for each of the seven error codes and writes each as two bytes, the id
 * and the code. Ptg.readBase goes through a(int), so every error token read from a formula is one
 * of these shared instances.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.hssf.record.formula.eval.ErrorConstants;
import org.apache.poi.util.LittleEndianOutput;

/**
 * An error constant: #NULL! (a), #DIV/0! (b), #VALUE! (c), #REF! (d), #NAME? (e), #NUM! (f), #N/A (g).
 */
public final class ErrPtg extends ScalarConstantPtg {
    public static final int sid = 0x1C;
    public static final ErrPtg a = new ErrPtg(ErrorConstants.NULL);
    public static final ErrPtg b = new ErrPtg(ErrorConstants.DIV0);
    public static final ErrPtg c = new ErrPtg(ErrorConstants.VALUE);
    public static final ErrPtg d = new ErrPtg(ErrorConstants.REF);
    public static final ErrPtg e = new ErrPtg(ErrorConstants.NAME);
    public static final ErrPtg f = new ErrPtg(ErrorConstants.NUM);
    public static final ErrPtg g = new ErrPtg(ErrorConstants.NA);

    /** The error code. */
    public final int code;

    private ErrPtg(int code) {
        this.code = code;
    }

    /** The token of the error code. */
    public static ErrPtg a(int code) {
        for (ErrPtg token : new ErrPtg[]{a, b, c, d, e, f, g}) {
            if (token.code == code)
                return token;
        }
        // A code that matches none of the seven falls back to the #VALUE! token, so an unknown
        // code read from a stream raises no exception.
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
        return ErrorConstants.b(code);
    }
}
