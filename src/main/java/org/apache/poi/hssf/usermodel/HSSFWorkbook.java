package org.apache.poi.hssf.usermodel;

import com.dalnevia.office.excel.drawing.ImageStore;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.exceptions.CanceledException;
import com.dalnevia.office.exceptions.PasswordInvalidException;
import com.dalnevia.office.exceptions.UnsupportedCryptographyException;
import com.dalnevia.office.exceptions.UnsupportedFileFormatException;
import com.fenlerel.tempFiles.TempFileFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.a.RecordStream;
import org.apache.poi.hssf.a.SheetModel;
import org.apache.poi.hssf.a.InternalWorkbook;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.poifs.POIFSException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * A workbook: its sheets, the workbook-level records (j: fonts, cell formats, number formats, shared
 * strings, names), pictures (z), tables (G), its protection, and the recalculation of its formulas (v).
 */
public class HSSFWorkbook {

    /** What a view of the workbook is told when the workbook changes. */
    public interface ViewListener {
        /** The frozen panes changed (scroll: the view keeps its scroll position). */
        void onSplitChanged(boolean scroll, boolean vertical, boolean horizontal);

        /** Cell values or styles changed. */
        void onContentChanged();

        /** Row heights or column widths changed. */
        void onLayoutChanged();

        /** A row's height (forColumn false) or a column's width changed. */
        void onHeaderSizeChanged(boolean forColumn, int index, short size);

        /** A view state kept in the edit history comes back (undo or redo): the view shows it. */
        void a(Object viewState);
    }

    /** The workbook-level records. */
    public final InternalWorkbook j = new InternalWorkbook();
    /** Whether a sheet has conditional formats. */
    public boolean i;
    /** Whether the formulas need calculating once the workbook is shown (their results are not known). */
    public boolean h;
    /** The first drawing object id of the sheet being written. */
    public int E = 1;
    /** The workbook's pictures. */
    public ImageStore z = new ImageStore(this);
    /** Where the workbook keeps its temporary files. */
    public TempFileFactory o;
    /** The files of the edit history (state and log), their counters, and whether the history is kept. */
    public RandomAccessFile p_3;
    public RandomAccessFile q_3;
    public int r;
    public int s;
    public boolean w = true;
    public boolean t;
    /** The edit history (undo and redo). */
    public final com.dalnevia.office.undoredo.UndoCommandManager n_3 = new com.dalnevia.office.undoredo.UndoCommandManager();
    /** The recalculation of the formulas, or null. */
    public Recalculation v;
    /** Whether the workbook changed since objects were last placed, and the pending object's place. */
    public boolean A;
    public int B = -1;
    public int C = -1;
    /** Who is told about recalculation. */
    public Recalculation.Listener recalcListener;
    /** Whether the workbook holds macros (xlsm). */
    public boolean hasMacros;
    /** The tables of all sheets. */
    public WorkbookTables G = new WorkbookTables();
    /** The workbook's table styles. */
    public com.dalnevia.office.excel.styles.TableStyles H = new com.dalnevia.office.excel.styles.TableStyles();
    /** The view of the workbook, or null. */
    public ViewListener u;
    /** The password the workbook was opened or is saved with, or null. */
    public String x;
    /** Whether the password changed. */
    public boolean y;

    protected final List<HSSFSheet> sheets = new ArrayList<>();
    private int activeSheet;
    private boolean modified;
    private WorkbookLoader loader;

    /** A new workbook without sheets, its temporary files in tempFiles, keeping an edit history when history. */
    public HSSFWorkbook(TempFileFactory tempFiles, boolean history) {
        this.o = tempFiles;
        this.w = history;
        j.defaults();
    }

    /** An empty workbook without temporary files. */
    public HSSFWorkbook() {
        this(null, false);
    }

    /** Reads an xls workbook from the compound file. */
    public HSSFWorkbook(POIFSFileSystem file, TempFileFactory tempFiles) throws POIFSException, UnsupportedCryptographyException, UnsupportedFileFormatException, PasswordInvalidException {
        this(file, null, null, null, tempFiles);
    }

    /**
     * Reads an xls workbook from the compound file, with the password when it is encrypted, telling the
     * listener how far it got and stopping when the loader is cancelled.
     */
    public HSSFWorkbook(POIFSFileSystem file, String password, WorkbookLoader loader, WorkbookLoader.LoadListener listener, TempFileFactory tempFiles)
            throws POIFSException, UnsupportedCryptographyException, UnsupportedFileFormatException, PasswordInvalidException {
        this.o = tempFiles;
        this.loader = loader;
        this.x = password;
        try {
            new BiffReader(this, password, listener).read(file);
        } catch (IOException e) {
            throw new POIFSException(e.getMessage());
        }
        this.loader = null;
    }

    /** Stops the load when the loader was cancelled. */
    public void checkCancelled() {
        if (loader != null && loader.isCancelled())
            throw new RuntimeException(new CanceledException());
    }

    // ---- sheets

    /** The number of sheets. */
    public int j() {
        return sheets.size();
    }

    /** The sheet of the index, or null. */
    public HSSFSheet f(int index) {
        return index >= 0 && index < sheets.size() ? sheets.get(index) : null;
    }

    /** The first sheet (made when the workbook has none). */
    public HSSFSheet i() {
        if (sheets.isEmpty())
            return b("Sheet1");
        return sheets.get(0);
    }

    /** The name of the sheet. */
    public String c(int index) {
        return sheets.get(index).name();
    }

    /** The index of the sheet of the name (compared ignoring case), or -1. */
    public int a(String name) {
        for (int k = 0; k < sheets.size(); k++) {
            if (sheets.get(k).name().equalsIgnoreCase(name))
                return k;
        }
        return -1;
    }

    /** The index of the sheet, or -1. */
    public int a(HSSFSheet sheet) {
        return sheets.indexOf(sheet);
    }

    /** Adds a sheet of the name at the end. */
    public HSSFSheet b(String name) {
        HSSFSheet sheet = new HSSFSheet(this, SheetModel.createSheet(false), name);
        a(sheet, sheets.size());
        return sheet;
    }

    /** Adds a chart sheet of the name at the end, showing the chart. */
    public HSSFSheet a(String name, HSSFChart chart) {
        HSSFSheet sheet = b(name);
        sheet.chartSheet = true;
        sheet.b.addChart(chart);
        return sheet;
    }

    /** Puts a sheet read from a file in at the index (the file's sheet references already count it). */
    public void a(HSSFSheet sheet, int index) {
        sheets.add(index, sheet);
        j.sheetNames.add(index, sheet.name());
        modified = true;
    }

    /** Makes the sheet of the index the active one (the viewer's selectSheet hands it the sheet shown). */
    public void b(int index) {
        setActiveSheet(index);
    }

    /** Removes the sheet of the index; the references of formulas to it become #REF! when fixFormulas. */
    public void b(int index, boolean fixFormulas) {
        if (index < 0 || index >= sheets.size())
            return;
        HSSFSheet gone = sheets.remove(index);
        j.sheetNames.remove(index);
        for (Table table : gone.tables)
            G.a(table, false);
        sheetsMoved(index, -1);
        if (index < activeSheet)
            activeSheet--;
        if (activeSheet >= sheets.size())
            activeSheet = Math.max(0, sheets.size() - 1);
        modified = true;
        if (fixFormulas)
            l();
    }

    /** Renames the sheet of the index. */
    public void a(int index, String name) {
        sheets.get(index).name = name;
        j.sheetNames.set(index, name);
        modified = true;
    }

    /** Moves the sheet from one index to another. */
    public void a(int from, int to) {
        HSSFSheet sheet = sheets.remove(from);
        sheets.add(to, sheet);
        j.sheetNames.remove(from);
        j.sheetNames.add(to, sheet.name());
        int[] map = new int[sheets.size()];
        for (int k = 0; k < map.length; k++)
            map[k] = k;
        for (int k = 0; k < map.length; k++)
            map[k] = sheets.indexOf(sheets.get(k));
        for (int[] ref : j.externSheets) {
            ref[0] = moved(ref[0], from, to);
            ref[1] = moved(ref[1], from, to);
        }
        for (NameRecord name : j.names) {
            if (name.field_6_sheetNumber > 0)
                name.field_6_sheetNumber = moved(name.field_6_sheetNumber - 1, from, to) + 1;
        }
        modified = true;
    }

    private static int moved(int index, int from, int to) {
        if (index < 0)
            return index;
        if (index == from)
            return to;
        if (from < to && index > from && index <= to)
            return index - 1;
        if (to < from && index >= to && index < from)
            return index + 1;
        return index;
    }

    /** Keeps the sheet references of formulas and names right when sheets are added or removed at index. */
    private void sheetsMoved(int index, int amount) {
        for (int[] ref : j.externSheets) {
            for (int k = 0; k < 2; k++) {
                if (ref[k] >= index + (amount < 0 ? 1 : 0))
                    ref[k] += amount;
                else if (amount < 0 && ref[k] == index)
                    ref[k] = -1;
            }
        }
        for (NameRecord name : j.names) {
            if (name.field_6_sheetNumber > index + (amount < 0 ? 1 : 0))
                name.field_6_sheetNumber += amount;
            else if (amount < 0 && name.field_6_sheetNumber == index + 1)
                name.field_6_sheetNumber = 0;
        }
    }

    /** Whether the sheet is hidden. */
    public boolean d(int index) {
        HSSFSheet sheet = f(index);
        return sheet != null && sheet.visibility == 1;
    }

    /** Whether the sheet is very hidden (only a program can show it). */
    public boolean e(int index) {
        HSSFSheet sheet = f(index);
        return sheet != null && sheet.visibility == 2;
    }

    /** Hides or shows the sheet. */
    public void a(int index, boolean hidden) {
        HSSFSheet sheet = f(index);
        if (sheet != null)
            sheet.visibility = hidden ? 1 : 0;
        modified = true;
    }

    /** The sheet's visibility: 0 visible, 1 hidden, 2 very hidden. */
    public int g(int index) {
        HSSFSheet sheet = f(index);
        return sheet == null ? 0 : sheet.visibility;
    }

    /** Sets the sheet's visibility. */
    public void b(int index, int visibility) {
        HSSFSheet sheet = f(index);
        if (sheet != null)
            sheet.visibility = visibility;
    }

    /** Whether the sheet is a chart sheet. */
    public boolean k(int index) {
        HSSFSheet sheet = f(index);
        return sheet != null && sheet.chartSheet;
    }

    /** Whether more than one sheet is visible (so that one can be removed). */
    public boolean k() {
        int visible = 0;
        for (HSSFSheet sheet : sheets) {
            if (sheet.visibility == 0)
                visible++;
        }
        return visible > 1;
    }

    /** The active sheet's index. */
    public int f() {
        return activeSheet;
    }

    /** Makes the sheet of the index the active one. */
    public void setActiveSheet(int index) {
        if (index >= 0 && index < sheets.size())
            activeSheet = index;
    }

    // ---- styles and fonts

    /** The style of the index. */
    public HSSFCellStyle c(short index) {
        if (index < 0 || index >= j.formats.size())
            index = InternalWorkbook.g();
        if (index >= j.formats.size())
            return new HSSFCellStyle(this);
        return new HSSFCellStyle(this, index, j.formats.get(index));
    }

    /** The number of cell formats. */
    public short r() {
        return (short) j.formats.size();
    }

    /** A new style of the default look, not registered until it is applied. */
    public HSSFCellStyle p() {
        return new HSSFCellStyle(this);
    }

    /** A new style of the default look, not registered until it is applied. */
    public HSSFCellStyle q() {
        return new HSSFCellStyle(this);
    }

    /** The registered style with the look of the given one (a format added when none has it). */
    public HSSFCellStyle a(HSSFCellStyle style) {
        if (style.a() >= 0 && style.workbook == this)
            return style;
        ExtendedFormatRecord record = style.record.copy();
        HSSFWorkbook from = style.workbook;
        if (from != null && from != this) {
            // a style of another workbook: its font and number format are found or added here
            HSSFFont font = style.font != null ? style.font : from.a(record.field_1_font_index);
            if (font != null)
                record.field_1_font_index = j.findFont(font.a);
            String format = from.j.a().a(record.field_2_format_index);
            if (format != null)
                record.field_2_format_index = j.a().a(format);
        } else if (style.font != null)
            record.field_1_font_index = a(style.font).b;
        record.field_3_cell_options = (short) (record.field_3_cell_options & 0xF);
        record.option(ExtendedFormatRecord.STYLE, false);
        short index = j.findFormat(record);
        modified = true;
        return new HSSFCellStyle(this, index, j.formats.get(index));
    }

    /** Registers the style (as a(HSSFCellStyle)). */
    public HSSFCellStyle b(HSSFCellStyle style) {
        return a(style);
    }

    /** The registered style that is the old style with the parts of the edit that its flags mark. */
    public HSSFCellStyle a(HSSFCellStyle old, HSSFCellStyle edit, FontEdit description) {
        HSSFCellStyle base = old != null ? new HSSFCellStyle(old) : new HSSFCellStyle(this);
        base.workbook = this;
        base.merge(edit, description);
        return a(base);
    }

    /** The index of a font like the record (added when add, else -1 when there is none). */
    public int a(FontRecord font, boolean add) {
        if (add)
            return j.findFont(font);
        for (short k = 0; k < j.fontCount(); k++) {
            if (k != 4 && j.font(k).sameAs(font))
                return k;
        }
        return -1;
    }

    /** The registered style with the format record's look (added when no format has it). */
    public HSSFCellStyle a(ExtendedFormatRecord format) {
        short index = j.findFormat(format);
        modified = true;
        return new HSSFCellStyle(this, index, j.formats.get(index));
    }

    /** The number of fonts (the highest font index). */
    public short o() {
        return (short) (j.fontCount() - 1);
    }

    /** The font of the index, or null. */
    public HSSFFont a(short index) {
        if (index < 0 || index == 4 || index >= j.fontCount())
            return null;
        return new HSSFFont(j.font(index), index);
    }

    /** The font record of the index, or null. */
    public FontRecord b(short index) {
        HSSFFont font = a(index);
        return font == null ? null : font.a;
    }

    /** A new font like the default one, not registered until a style with it is applied. */
    public HSSFFont n() {
        FontRecord record = j.fonts.isEmpty() ? new FontRecord() : j.fonts.get(0).copy();
        return new HSSFFont(record, (short) -1);
    }

    /** The registered font like the given one (added when none is). */
    public HSSFFont a(HSSFFont font) {
        if (font.b >= 0)
            return font;
        short index = j.findFont(font.a);
        return new HSSFFont(j.font(index), index);
    }

    // ---- names

    /** The number of defined names. */
    public int L() {
        return j.names.size();
    }

    /** The defined name of the index. */
    public NameRecord h(int index) {
        return index >= 0 && index < j.names.size() ? j.names.get(index) : null;
    }

    /** The index of the name in the scope (0 the workbook, else the sheet's index + 1), or -1. */
    public int a(String name, int scope) {
        for (int k = 0; k < j.names.size(); k++) {
            NameRecord record = j.names.get(k);
            if (record.field_6_sheetNumber == scope && record.getName().equalsIgnoreCase(name))
                return k;
        }
        return -1;
    }

    /** Whether the name is defined in the scope. */
    public boolean b(String name, int scope) {
        return a(name, scope) >= 0;
    }

    /** Adds a defined name. */
    public void a(NameRecord name) {
        j.names.add(name);
        modified = true;
    }

    /** Removes the defined name of the index. */
    public void i(int index) {
        j.names.remove(index);
        modified = true;
    }

    /** The names changed: the formulas are calculated again. */
    public void J() {
        modified = true;
        x();
    }

    // ---- protection

    /** The workbook's protection. */
    public WorkbookProtection M() {
        if (j.s == null)
            j.s = new WorkbookProtection();
        return j.s;
    }

    // ---- temporary files

    /** A temporary file of the name among the workbook's temporary files. */
    public File e(String name) {
        File dir = o != null ? o.dir : new File(System.getProperty("java.io.tmpdir"));
        dir.mkdirs();
        return new File(dir, name);
    }

    /** Deletes the temporary file of the name. */
    public void f(String name) {
        e(name).delete();
    }

    /** Closes the edit history's files and forgets the temporary files (code 1: the workbook is dropped). */
    public void a(int code) {
        try {
            if (p_3 != null)
                p_3.close();
            if (q_3 != null)
                q_3.close();
        } catch (IOException ignored) {
        }
        p_3 = null;
        q_3 = null;
        if (v != null)
            v.b();
        if (code == 1 && o != null)
            o.clear();
    }

    /** Starts the edit history: empties the state file and writes the workbook's state marker. */
    public void e() {
        try {
            if (p_3 != null) {
                p_3.setLength(0);
                p_3.writeInt(s);
                p_3.writeInt(r);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- changes and recalculation

    /** Adds an edit that was done to the history; the workbook counts as changed. */
    public void a(com.dalnevia.office.undoredo.UndoCommand command) {
        n_3.add(command);
        modified = true;
    }

    /** Takes back the last step of the edit history. */
    public void u() {
        if (n_3.undo())
            modified = true;
    }

    /** Whether the workbook changed since it was loaded or saved. */
    public boolean v() {
        return modified;
    }

    /** Sets whether the workbook counts as changed. */
    public void c(boolean changed) {
        modified = changed;
    }

    /** Tells the workbook that the recalculation listener is listening; false when it had none before. */
    public boolean a(Recalculation.Listener listener) {
        boolean had = recalcListener != null;
        recalcListener = listener;
        return had;
    }

    /** Prepares the workbook for showing: the tables of the sheets go into the table list. */
    public void B() {
        G.clear();
        for (HSSFSheet sheet : sheets) {
            for (Table table : sheet.tables)
                G.a(table, true);
        }
    }

    /** Starts the background recalculation with the listener recalcListener. */
    public void E() {
        if (v == null)
            v = new Recalculation(this);
        v.e = recalcListener;
    }

    /** The workbook is shown: it counts as unchanged and no object waits to be placed. */
    public void A() {
        modified = false;
        B = -1;
        C = -1;
    }

    /** Stops the recalculation. */
    public void a(Recalculation recalculation) {
        if (recalculation != null)
            recalculation.b();
    }

    /** Calculates every formula; answers how many there are. */
    public int x() {
        return Recalculation.calculate(this, true);
    }

    /** Calculates the formulas that changed cells affect; answers how many were calculated. */
    public int w() {
        return Recalculation.calculate(this, false);
    }

    /** Calculates every formula without counting them (for conditional formats that read them). */
    public void y() {
        Recalculation.calculate(this, true);
    }

    /** A cell changed: the formulas are calculated again and the view is told. */
    public void a(HSSFCell cell) {
        modified = true;
        if (v != null)
            v.a();
        else
            w();
        l();
    }

    /** Tells the view that the content changed. */
    public void l() {
        if (u != null)
            u.onContentChanged();
    }

    void cellChanged(HSSFSheet sheet, HSSFCell cell) {
        modified = true;
        Recalculation.dirty(this);
    }

    void layoutChanged() {
        modified = true;
        if (u != null)
            u.onLayoutChanged();
    }

    void splitChanged() {
        if (u != null)
            u.onSplitChanged(false, true, true);
    }

    /** Rows or columns of the sheet moved: the formulas that point at them follow. */
    void shifted(HSSFSheet sheet, org.apache.poi.hssf.record.formula.FormulaShifter.Shift op, boolean sheetOnly) {
        int sheetIndex = a(sheet);
        ArrayList<org.apache.poi.hssf.record.formula.FormulaShifter.Shift> ops = new ArrayList<>();
        ops.add(op);
        sheet.b.updateFormulas(new org.apache.poi.hssf.record.formula.FormulaShifter(op.rows, op.first, op.amount), ops);
        if (!sheetOnly) {
            for (HSSFSheet other : sheets) {
                for (HSSFCell cell : other.formulaCells()) {
                    Ptg[] tokens = ((FormulaRecordAggregate) cell.d)._formulaRecord.field_8_parsed_expr;
                    if (org.apache.poi.hssf.record.formula.FormulaShifter.a3D(op, tokens, sheetIndex, j))
                        ((FormulaRecordAggregate) cell.d)._formulaRecord._userInput = null;
                }
            }
            for (NameRecord name : j.names)
                org.apache.poi.hssf.record.formula.FormulaShifter.a3D(op, name.field_13_name_definition, sheetIndex, j);
        }
        modified = true;
        Recalculation.dirty(this);
    }

    /** The number of formula cells. */
    public int formulaCount() {
        int count = 0;
        for (HSSFSheet sheet : sheets)
            count += sheet.formulaCells().size();
        return count;
    }

    /** The workbook's sheets. */
    public List<HSSFSheet> sheets() {
        return sheets;
    }

    /** Gathers the shared strings again from the text cells, dropping the ones no cell uses (before a save). */
    public void gatherStrings() throws IOException {
        List<HSSFRichTextString> old = new ArrayList<>(j.strings);
        j.clearStrings();
        Map<Integer, Integer> map = new HashMap<>();
        for (HSSFSheet sheet : sheets)
            sheet.gatherStrings(map, old);
    }

    /** Moves the drawing object ids on past the sheet just written. */
    public void F() {
        E += 1024;
    }

    /** Adds the records of a drawing to the sheet at the record index; false when they could not be put in. */
    public boolean a(HSSFSheet sheet, ArrayList<Record> records, int index) {
        return sheet.a(records, index);
    }

    /** The workbook's protection as read from a file. */
    public void a(WorkbookProtection workbookProtection) {
        j.s = workbookProtection;
    }
}
