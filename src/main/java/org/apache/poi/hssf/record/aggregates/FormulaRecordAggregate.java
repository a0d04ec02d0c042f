/*
 * Pairs a FORMULA record with an optional STRING record and writes them as one unit. Each setter
 * changes the cached result through resultNumber or resultSpecial and drops or creates the string
 * record to match, so records() never emits a STRING that disagrees with the result. The position
 * getters and setters forward to the formula record.
 */
package org.apache.poi.hssf.record.aggregates;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.a.InternalWorkbook;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.StringRecord;

/**
 * A formula cell: its FORMULA record and the STRING record of a text result.
 */
public final class FormulaRecordAggregate extends RecordAggregate implements CellValueRecordInterface {
    public final FormulaRecord _formulaRecord;
    private StringRecord stringRecord;

    public FormulaRecordAggregate(FormulaRecord formula, StringRecord string) {
        this._formulaRecord = formula;
        // A string record is kept only when j() on the formula is 1 and emptyText() is false; in
        // any other case the string passed in is discarded.
        this.stringRecord = formula.j() == 1 && !formula.emptyText() ? string : null;
    }

    /** The text result, or null when the result is not text. */
    public String a() {
        if (_formulaRecord.j() != 1)
            return null;
        // When j() is 1 but there is no string record, as after the constructor drops one, the
        // text is "".
        return stringRecord == null ? "" : stringRecord.text;
    }

    /** Sets a number result. */
    public void a(double value) {
        _formulaRecord.resultNumber(value);
        stringRecord = null;
    }

    /** Sets a text result. */
    public void a(String text) {
        // Empty text is stored as RESULT_EMPTY with no STRING record, and null text throws
        // NullPointerException here.
        if (text.isEmpty()) {
            _formulaRecord.resultSpecial(FormulaRecord.RESULT_EMPTY, 0);
            stringRecord = null;
        } else {
            _formulaRecord.resultSpecial(FormulaRecord.RESULT_STRING, 0);
            stringRecord = new StringRecord(text);
        }
    }

    /** Sets a truth value result. */
    public void a(boolean value) {
        _formulaRecord.resultSpecial(FormulaRecord.RESULT_BOOLEAN, value ? 1 : 0);
        stringRecord = null;
    }

    /** Sets an error result. */
    public void error(int code) {
        _formulaRecord.resultSpecial(FormulaRecord.RESULT_ERROR, code);
        stringRecord = null;
    }

    @Override
    public int e() {
        return _formulaRecord.e();
    }

    @Override
    public short f() {
        return _formulaRecord.f();
    }

    @Override
    public short g() {
        return _formulaRecord.g();
    }

    @Override
    public void a(int row) {
        _formulaRecord.a(row);
    }

    @Override
    public void b(short column) {
        _formulaRecord.b(column);
    }

    @Override
    public void a(short xfIndex) {
        _formulaRecord.a(xfIndex);
    }

    @Override
    public FormulaRecordAggregate h() {
        // The copy gets a new StringRecord with the same text, so later setters on either
        // aggregate leave the other's string record alone.
        return new FormulaRecordAggregate(_formulaRecord.h(), stringRecord == null ? null : new StringRecord(stringRecord.text));
    }

    @Override
    protected List<Record> records(InternalWorkbook context) {
        List<Record> list = new ArrayList<>(2);
        // FORMULA goes first so that STRING directly follows it, which is where the row reader
        // looks for it.
        list.add(_formulaRecord);
        if (stringRecord != null)
            list.add(stringRecord);
        return list;
    }
}
