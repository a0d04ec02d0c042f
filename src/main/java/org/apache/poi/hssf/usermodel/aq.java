package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.a.SheetModel;

/**
 * A sheet of a workbook: its name and its records (b).
 */
public class aq {
    /** The sheet's records. */
    public final SheetModel b;
    protected final ax workbook;
    protected String name;

    public aq(ax workbook, SheetModel model, String name) {
        this.workbook = workbook;
        this.b = model;
        this.name = name;
    }

    /** The workbook. */
    public ax m() {
        return workbook;
    }

    public String name() {
        return name;
    }
}
