package org.apache.poi.hssf.a;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.b.CellRangeAddress;
import org.apache.poi.hssf.b.CellRangeAddressBase;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * The hyperlinks of a sheet.
 */
public class SheetHyperlinks {

    /** A hyperlink: its cells, target (b()), label (c()) and kind d (0 web address, 1 file, 2 place in the workbook). */
    public static class Hyperlink {
        private CellRangeAddress range;
        private String address;
        private String label;
        public int d;

        public Hyperlink(CellRangeAddress range, String address, String label, HSSFWorkbook workbook) {
            this.range = range;
            this.address = address == null ? "" : address;
            this.label = label == null ? this.address : label;
            this.d = kind(this.address, workbook);
        }

        /** A copy of the link. */
        public Hyperlink(Hyperlink other) {
            this.range = new CellRangeAddress(other.range);
            this.address = other.address;
            this.label = other.label;
            this.d = other.d;
        }

        /** Puts the link on the cells firstCol..lastCol of the rows firstRow..lastRow. */
        public void a(int firstCol, int firstRow, int lastCol, int lastRow) {
            this.range = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        }

        /** Sets the link's cells, target and label. */
        public void a(CellRangeAddress range, String address, String label, HSSFWorkbook workbook) {
            this.range = range;
            this.address = address == null ? "" : address;
            this.label = label == null ? this.address : label;
            this.d = kind(this.address, workbook);
        }

        private static int kind(String address, HSSFWorkbook workbook) {
            String lower = address.toLowerCase(java.util.Locale.ROOT);
            if (lower.contains("://") || lower.startsWith("mailto:") || lower.startsWith("www."))
                return 0;
            if (address.startsWith("#") || workbook != null && CellRangeAddress.a(address, workbook) != null)
                return 2;
            return 1;
        }

        public CellRangeAddress a() {
            return range;
        }

        public String b() {
            return address;
        }

        public String c() {
            return label;
        }
    }

    private final List<Hyperlink> links = new ArrayList<>();

    /** Adds a link. */
    public void a(Hyperlink link) {
        links.add(link);
    }

    /** The number of links. */
    public int a() {
        return links.size();
    }

    /** The link at index. */
    public Hyperlink b(int index) {
        return links.get(index);
    }

    /** The link on the cell, or null. */
    public Hyperlink a(int row, int col) {
        for (Hyperlink link : links) {
            if (link.range.isInRange(row, col))
                return link;
        }
        return null;
    }

    /** Removes the link at index. */
    public void a(int index) {
        links.remove(index);
    }
}
