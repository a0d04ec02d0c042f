package org.apache.poi.hssf.record.aggregates;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.UnknownRecord;
import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.hssf.record.formula.ExpPtg;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.record.formula.RefPtg;
import org.apache.poi.hssf.record.formula.AreaPtg;

/**
 * The shared formulas (SHRFMLA) and array formulas (ARRAY) of a sheet, which cells point at with a tExp
 * token; a cell's own tokens are made from them when the sheet is read.
 */
public final class SharedValueManager {
    public static final short SHARED_FORMULA = 0x4BC;
    public static final short ARRAY = 0x221;
    public static final short TABLE = 0x236;
    /** A manager without shared values. */
    public static final SharedValueManager a = new SharedValueManager(new ArrayList<>());

    private static final class Group {
        int firstRow;
        int lastRow;
        int firstCol;
        int lastCol;
        Ptg[] tokens;
        boolean shared;
    }

    private final List<Group> groups = new ArrayList<>();

    /** Takes the SHRFMLA and ARRAY records (TABLE records are left out: their cells keep their results). */
    public SharedValueManager(List<Record> records) {
        for (Record r : records) {
            if (!(r instanceof UnknownRecord) || (r.a() != SHARED_FORMULA && r.a() != ARRAY))
                continue;
            RecordInputStream in = new RecordInputStream(r.a(), ((UnknownRecord) r)._rawData);
            Group g = new Group();
            g.firstRow = in.readUShort();
            g.lastRow = in.readUShort();
            g.firstCol = in.readUByte();
            g.lastCol = in.readUByte();
            if (r.a() == SHARED_FORMULA) {
                in.readUShort();
                g.shared = true;
            } else {
                in.readUShort();
                in.readInt();
            }
            int size = in.readUShort();
            g.tokens = Ptg.read(size, in);
            groups.add(g);
        }
    }

    /** Gives a formula that points at a shared or array formula its own tokens. */
    public void resolve(FormulaRecord formula) {
        Ptg[] tokens = formula.field_8_parsed_expr;
        if (tokens.length != 1 || !(tokens[0] instanceof ExpPtg))
            return;
        ExpPtg exp = (ExpPtg) tokens[0];
        for (Group g : groups) {
            if (g.firstRow != exp.row || g.firstCol != exp.column)
                continue;
            Ptg[] own = new Ptg[g.tokens.length];
            for (int k = 0; k < own.length; k++) {
                Ptg t = g.tokens[k];
                if (t instanceof AreaPtg)
                    own[k] = ((AreaPtg) t).resolve(formula.field_1_row, formula.field_2_column);
                else if (t instanceof RefPtg)
                    own[k] = ((RefPtg) t).resolve(formula.field_1_row, formula.field_2_column);
                else
                    own[k] = t.copy();
            }
            formula.unshare(own);
            return;
        }
    }
}
