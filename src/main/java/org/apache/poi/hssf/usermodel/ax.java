package org.apache.poi.hssf.usermodel;

import com.dalnevia.office.excel.drawing.ImageStore;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.a.q;
import org.apache.poi.hssf.record.ExtendedFormatRecord;

/**
 * A workbook: its sheets, styles, fonts and pictures.
 */
public class ax {
    /** The workbook-level records. */
    public final q j = new q();
    /** Whether a sheet has conditional formats. */
    public boolean i;
    /** The first drawing object id of the sheet being written. */
    public int E = 1;
    /** The workbook's pictures. */
    public ImageStore z = new ImageStore();

    protected final List<aq> sheets = new ArrayList<>();

    /** The number of sheets. */
    public int j() {
        return sheets.size();
    }

    /** The name of the sheet. */
    public String c(int index) {
        return sheets.get(index).name();
    }

    /** The index of the sheet of the name (compared ignoring case), or -1. */
    public int sheetIndex(String name) {
        for (int k = 0; k < sheets.size(); k++) {
            if (sheets.get(k).name().equalsIgnoreCase(name))
                return k;
        }
        return -1;
    }

    /** The index of the sheet, or -1. */
    public int a(aq sheet) {
        return sheets.indexOf(sheet);
    }

    /** Moves the drawing object ids on past the sheet just written. */
    public void F() {
        E += 1024;
    }

    /** The style of the index. */
    public n c(short index) {
        ExtendedFormatRecord record = j.formats.get(index);
        return new n(this, (short) index, record);
    }
}
