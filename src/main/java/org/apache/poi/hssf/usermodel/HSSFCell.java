package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.record.formula.Ptg;

/**
 * A cell: its record d in the sheet and its type c (0 number, 1 text, 2 formula, 3 blank, 4 truth
 * value, 5 error).
 */
public class HSSFCell {
    public static final int NUMERIC = 0, STRING = 1, FORMULA = 2, BLANK = 3, BOOLEAN = 4, ERROR = 5;

    /** The workbook. */
    public final HSSFWorkbook a;
    /** The cell's type. */
    public int c;
    /** The cell's record. */
    public CellValueRecordInterface d;
    private final HSSFSheet sheet;
    /** Whether the cell's record is in the sheet. */
    boolean attached;

    /** A cell over a record of the sheet. */
    public HSSFCell(HSSFWorkbook workbook, HSSFSheet sheet, CellValueRecordInterface record) {
        this.a = workbook;
        this.sheet = sheet;
        this.d = record;
        this.c = typeOf(record);
        this.attached = sheet != null;
    }

    /** A new cell of the type at the row and column (not yet in the sheet). */
    HSSFCell(HSSFWorkbook workbook, HSSFSheet sheet, int row, int column, int type) {
        this.a = workbook;
        this.sheet = sheet;
        this.c = type;
        this.d = newRecord(type, row, (short) column, org.apache.poi.hssf.a.InternalWorkbook.g());
    }

    static int typeOf(CellValueRecordInterface record) {
        if (record instanceof NumberRecord)
            return NUMERIC;
        if (record instanceof LabelSSTRecord)
            return STRING;
        if (record instanceof FormulaRecordAggregate)
            return FORMULA;
        if (record instanceof BoolErrRecord)
            return ((BoolErrRecord) record).isError() ? ERROR : BOOLEAN;
        return BLANK;
    }

    private static CellValueRecordInterface newRecord(int type, int row, short column, short xf) {
        CellValueRecordInterface record;
        switch (type) {
            case NUMERIC:
                record = new NumberRecord();
                break;
            case STRING: {
                LabelSSTRecord label = new LabelSSTRecord();
                label.field_4_sst_index = -1;
                record = label;
                break;
            }
            case FORMULA: {
                FormulaRecord formula = new FormulaRecord();
                formula.field_8_parsed_expr = new Ptg[0];
                record = new FormulaRecordAggregate(formula, null);
                break;
            }
            case BOOLEAN:
            case ERROR: {
                BoolErrRecord boolErr = new BoolErrRecord();
                boolErr.field_5_fError = (byte) (type == ERROR ? 1 : 0);
                boolErr.field_4_bBoolErr = (byte) (type == ERROR ? 0x0F : 0);
                record = boolErr;
                break;
            }
            default:
                record = new BlankRecord();
        }
        record.a(row);
        record.b(column);
        record.a(xf);
        return record;
    }

    /** The sheet. */
    public HSSFSheet p() {
        return sheet;
    }

    /** The row index. */
    public int e() {
        return d.e();
    }

    /** The column index. */
    public short q() {
        return d.f();
    }

    /** Changes the cell's type, keeping what of the value the new type can hold. */
    public void a(int type) {
        if (type == c)
            return;
        CellValueRecordInterface old = d;
        String text = type == STRING ? r() : null;
        CellValueRecordInterface record = newRecord(type, old.e(), old.f(), old.g());
        if (type == NUMERIC && c != STRING && c != BLANK && c != ERROR)
            ((NumberRecord) record).field_4_value = h();
        if (type == BOOLEAN && (c == NUMERIC || c == FORMULA))
            ((BoolErrRecord) record).field_4_bBoolErr = (byte) (h() != 0 ? 1 : 0);
        replace(record, type);
        if (type == STRING)
            setText(new HSSFRichTextString(text == null ? "" : text));
    }

    private void replace(CellValueRecordInterface record, int type) {
        if (attached)
            sheet.b.replaceCellValue(d, record);
        d = record;
        c = type;
    }

    /** Sets a number: a formula keeps it as its result. */
    public void a(double value) {
        if (c == FORMULA) {
            ((FormulaRecordAggregate) d).a(value);
            return;
        }
        if (c != NUMERIC)
            replace(newRecord(NUMERIC, d.e(), d.f(), d.g()), NUMERIC);
        ((NumberRecord) d).field_4_value = value;
        changed();
    }

    /** Sets a truth value: a formula keeps it as its result. */
    public void a(boolean value) {
        if (c == FORMULA) {
            ((FormulaRecordAggregate) d).a(value);
            return;
        }
        if (c != BOOLEAN)
            replace(newRecord(BOOLEAN, d.e(), d.f(), d.g()), BOOLEAN);
        ((BoolErrRecord) d).field_4_bBoolErr = (byte) (value ? 1 : 0);
        changed();
    }

    /** Sets an error value (the code of #NULL!, #DIV/0!, ...): a formula keeps it as its result. */
    public void a(byte errorCode) {
        if (c == FORMULA) {
            ((FormulaRecordAggregate) d).error(errorCode & 0xFF);
            return;
        }
        if (c != ERROR)
            replace(newRecord(ERROR, d.e(), d.f(), d.g()), ERROR);
        ((BoolErrRecord) d).field_4_bBoolErr = errorCode;
        ((BoolErrRecord) d).field_5_fError = 1;
        changed();
    }

    /** Sets text (null makes the cell blank). */
    public void a(HSSFRichTextString text) {
        if (text == null) {
            if (c != BLANK)
                replace(newRecord(BLANK, d.e(), d.f(), d.g()), BLANK);
            changed();
            return;
        }
        if (c == FORMULA) {
            ((FormulaRecordAggregate) d).a(text.toString());
            return;
        }
        if (c != STRING)
            replace(newRecord(STRING, d.e(), d.f(), d.g()), STRING);
        setText(text);
        changed();
    }

    /** Sets the text of a text cell (null makes it empty text). */
    public void b(HSSFRichTextString text) {
        a(text == null ? new HSSFRichTextString("") : text);
    }

    private void setText(HSSFRichTextString text) {
        ((LabelSSTRecord) d).field_4_sst_index = a.j.a(text);
    }

    /** Sets a formula (text without the leading =); it is read against the cell's sheet and position. */
    public void a(String formula) {
        int sheetIndex = sheet != null ? a.a(sheet) : -1;
        Ptg[] tokens = org.apache.poi.hssf.a.FormulaConverter.b(formula, a, sheetIndex, d.e(), d.f());
        a(tokens);
        ((FormulaRecordAggregate) d)._formulaRecord._userInput = formula;
    }

    /** Sets a formula's tokens. */
    public void a(Ptg[] tokens) {
        if (c != FORMULA)
            replace(newRecord(FORMULA, d.e(), d.f(), d.g()), FORMULA);
        FormulaRecord record = ((FormulaRecordAggregate) d)._formulaRecord;
        record.field_8_parsed_expr = tokens;
        record._userInput = null;
        record.resultNumber(0);
        changed();
    }

    private void changed() {
        if (attached)
            sheet.cellChanged(this);
    }

    /** The number (a formula's number result, 0 for other types). */
    public double h() {
        switch (c) {
            case NUMERIC:
                return ((NumberRecord) d).field_4_value;
            case FORMULA: {
                FormulaRecord record = ((FormulaRecordAggregate) d)._formulaRecord;
                return record.j() == NUMERIC ? record.field_4_value : 0;
            }
            case BOOLEAN:
                return ((BoolErrRecord) d).i() ? 1 : 0;
            default:
                return 0;
        }
    }

    /** Whether the workbook's dates count from 1904. */
    public boolean i() {
        return a.j.date1904;
    }

    /** The text (a formula's text result; empty for other types). */
    public HSSFRichTextString j() {
        if (c == STRING)
            return a.j.b(((LabelSSTRecord) d).field_4_sst_index);
        if (c == FORMULA) {
            String text = ((FormulaRecordAggregate) d).a();
            return new HSSFRichTextString(text == null ? "" : text);
        }
        return new HSSFRichTextString("");
    }

    /** The cell's value as plain text, without number formatting. */
    public String r() {
        switch (c) {
            case NUMERIC:
                return org.apache.poi.hssf.record.formula.NumberText.format(h());
            case STRING:
                return j().toString();
            case FORMULA:
                switch (o()) {
                    case STRING:
                        return j().toString();
                    case BOOLEAN:
                        return k() ? "TRUE" : "FALSE";
                    case ERROR:
                        return org.apache.poi.hssf.record.formula.eval.ErrorConstants.b(l());
                    default:
                        return org.apache.poi.hssf.record.formula.NumberText.format(h());
                }
            case BOOLEAN:
                return k() ? "TRUE" : "FALSE";
            case ERROR:
                return org.apache.poi.hssf.record.formula.eval.ErrorConstants.b(l());
            default:
                return "";
        }
    }

    /** The truth value (a formula's truth result). */
    public boolean k() {
        if (c == BOOLEAN)
            return ((BoolErrRecord) d).i();
        if (c == FORMULA)
            return ((FormulaRecordAggregate) d)._formulaRecord.k();
        return false;
    }

    /** The error code (a formula's error result). */
    public int l() {
        if (c == ERROR)
            return ((BoolErrRecord) d).field_4_bBoolErr & 0xFF;
        if (c == FORMULA)
            return ((FormulaRecordAggregate) d)._formulaRecord.l();
        return 0;
    }

    /** The type of a formula's last result (the cell's type for other cells). */
    public int o() {
        if (c != FORMULA)
            return c;
        return ((FormulaRecordAggregate) d)._formulaRecord.j();
    }

    /** A formula's tokens, or null. */
    public Ptg[] s() {
        return c == FORMULA ? ((FormulaRecordAggregate) d)._formulaRecord.field_8_parsed_expr : null;
    }

    /** The formula as shown. */
    public String f() {
        if (c != FORMULA)
            return null;
        return org.apache.poi.hssf.a.FormulaConverter.a(a, ((FormulaRecordAggregate) d)._formulaRecord.field_8_parsed_expr, false);
    }

    /** The formula for editing: as the user typed it while the tokens are unchanged, else as shown. */
    public String g() {
        if (c != FORMULA)
            return null;
        String typed = ((FormulaRecordAggregate) d)._formulaRecord._userInput;
        return typed != null ? typed : f();
    }

    /** The cell's format index. */
    public short n() {
        return d.g();
    }

    /** Sets the cell's format index. */
    public void a(short xfIndex) {
        d.a(xfIndex);
    }

    /** The cell's style. */
    public HSSFCellStyle m() {
        return a.c(d.g());
    }

    /** Sets the cell's style (registered in the workbook when it is not yet). */
    public void a(HSSFCellStyle style) {
        if (style == null)
            return;
        HSSFCellStyle registered = style.a() >= 0 && style.workbook == a ? style : a.a(style);
        d.a(registered.a());
    }

    /** The merged region that holds the cell, or null. */
    public org.apache.poi.hssf.b.CellRangeAddressBase b() {
        return sheet != null ? sheet.j(d.e(), d.f()) : null;
    }

    /** The cell's comment, or null. */
    public HSSFComment t() {
        return sheet != null ? sheet.a(d.e(), (int) d.f()) : null;
    }

    @Override
    public String toString() {
        return r();
    }
}
