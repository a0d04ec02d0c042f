package org.apache.poi.hssf.usermodel;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.b.CellRangeAddressBase;
import org.apache.poi.hssf.record.FeatRecord;

/**
 * A sheet's protection: whether it is protected (a is false then), its password hash, what a protected
 * sheet locks (the is...Locked getters and lock... setters, bits 0..14 of the sheet feature header, where a set bit of
 * the record allows) and the ranges that a password unlocks.
 */
public class SheetProtection {

    /** A range that a password unlocks: its title, password hash and cell ranges. */
    public static class ProtectedRange {
        public boolean a;
        private final List<org.apache.poi.hssf.b.CellRangeAddress> refs = new ArrayList<>();
        private String title = "";
        private int passwordHash;

        /** The salted hash of the range's password. */
        public final HashBytes.Salted hash = new HashBytes.Salted();
        private String securityDescriptor;

        /** The salted hash of the range's password: value, algorithm, salt, spin count. */
        public HashBytes getHashValue() {
            return hash.value;
        }

        public String getAlgorithmName() {
            return hash.algorithm;
        }

        public HashBytes getSaltValue() {
            return hash.salt;
        }

        public long getSpinCount() {
            return hash.spinCount;
        }

        /** The security descriptor of the range (who may edit it without the password), or null. */
        public String a() {
            return securityDescriptor;
        }

        /** Takes the range from a FEAT record; false when it holds no cells. */
        public boolean a(FeatRecord feat) {
            for (org.apache.poi.hssf.b.CellRangeAddress ref : feat._refs) {
                if (ref != null)
                    refs.add(ref);
            }
            title = feat._featProtection.c.c_3;
            passwordHash = feat._featProtection.b;
            return !refs.isEmpty();
        }

        public int i() {
            return refs.size();
        }

        public org.apache.poi.hssf.b.CellRangeAddress b(int index) {
            return refs.get(index);
        }

        public void a(org.apache.poi.hssf.b.CellRangeAddress ref) {
            refs.add(ref);
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getPasswordHash() {
            return passwordHash;
        }

        public void setPasswordHash(int hash) {
            passwordHash = hash;
        }

        /** Sets the salted hash's value, algorithm, salt and spin count. */
        public void setHashValue(HashBytes value) {
            hash.value = value;
        }

        public void setAlgorithmName(String algorithm) {
            hash.algorithm = algorithm;
        }

        public void setSaltValue(HashBytes salt) {
            hash.salt = salt;
        }

        public void setSpinCount(long spinCount) {
            hash.spinCount = spinCount;
        }

        /** Forgets the range's cells. */
        public void j() {
            refs.clear();
        }

        /** Whether the range has a password. */
        public boolean k() {
            return passwordHash != 0 || hash.value != null;
        }

        /** Whether the range holds the cell. */
        boolean holds(int row, int column) {
            for (org.apache.poi.hssf.b.CellRangeAddress ref : refs) {
                if (ref.isInRange(row, column))
                    return true;
            }
            return false;
        }

        /** Whether the range overlaps the cells. */
        boolean overlaps(CellRangeAddressBase cells) {
            for (org.apache.poi.hssf.b.CellRangeAddress ref : refs) {
                if (HSSFSheet.overlaps(ref, cells))
                    return true;
            }
            return false;
        }

        /** Whether the password (its 16-bit hash and the salted hashes made by SheetProtection.b(char[])) opens the range. */
        boolean opens(int index, int legacyHash, ArrayList<RangeHash> hashes) {
            if (passwordHash != 0 && passwordHash == legacyHash)
                return true;
            if (hashes != null && hash.value != null) {
                for (RangeHash h : hashes) {
                    if (h.a == index && hash.value.equals(h.b))
                        return true;
                }
            }
            return false;
        }
    }

    /** A password's salted hash made with the salt, algorithm and spin count of the protected range a. */
    public static class RangeHash {
        /** The range's index. */
        public final int a;
        /** The hash. */
        public final HashBytes b;

        public RangeHash(int range, HashBytes hash) {
            this.a = range;
            this.b = hash;
        }
    }

    /** True while the sheet is not protected. */
    public boolean a = true;
    private int passwordHash;
    /**
     * Bits 0..14: what a protected sheet locks (objects, scenarios, formatting cells, columns, rows,
     * inserting columns, rows, links, deleting columns, rows, selecting locked cells, sorting, filtering,
     * pivot tables, selecting unlocked cells); all but selecting cells unless cleared.
     */
    private int locked = 0x3BFF;
    private final List<ProtectedRange> ranges = new ArrayList<>();

    private boolean bit(int n) {
        return (locked & (1 << n)) != 0;
    }

    private void bit(int n, boolean on) {
        locked = on ? locked | (1 << n) : locked & ~(1 << n);
    }

    public boolean isObjectsLocked() {
        return bit(0);
    }

    public void lockObjects(boolean on) {
        bit(0, on);
    }

    public boolean isScenariosLocked() {
        return bit(1);
    }

    public void lockScenarios(boolean on) {
        bit(1, on);
    }

    public boolean isFormatCellsLocked() {
        return bit(2);
    }

    public void lockFormatCells(boolean on) {
        bit(2, on);
    }

    public boolean isFormatColumnsLocked() {
        return bit(3);
    }

    public void lockFormatColumns(boolean on) {
        bit(3, on);
    }

    public boolean isFormatRowsLocked() {
        return bit(4);
    }

    public void lockFormatRows(boolean on) {
        bit(4, on);
    }

    public boolean isInsertColumnsLocked() {
        return bit(5);
    }

    public void lockInsertColumns(boolean on) {
        bit(5, on);
    }

    public boolean isInsertRowsLocked() {
        return bit(6);
    }

    public void lockInsertRows(boolean on) {
        bit(6, on);
    }

    public boolean isInsertHyperlinksLocked() {
        return bit(7);
    }

    public void lockInsertHyperlinks(boolean on) {
        bit(7, on);
    }

    public boolean isDeleteColumnsLocked() {
        return bit(8);
    }

    public void lockDeleteColumns(boolean on) {
        bit(8, on);
    }

    public boolean isDeleteRowsLocked() {
        return bit(9);
    }

    public void lockDeleteRows(boolean on) {
        bit(9, on);
    }

    public boolean isSelectLockedCellsLocked() {
        return bit(10);
    }

    public void lockSelectLockedCells(boolean on) {
        bit(10, on);
    }

    public boolean isSortLocked() {
        return bit(11);
    }

    public void lockSort(boolean on) {
        bit(11, on);
    }

    public boolean isAutoFilterLocked() {
        return bit(12);
    }

    public void lockAutoFilter(boolean on) {
        bit(12, on);
    }

    public boolean isPivotTablesLocked() {
        return bit(13);
    }

    public void lockPivotTables(boolean on) {
        bit(13, on);
    }

    public boolean isSelectUnlockedCellsLocked() {
        return bit(14);
    }

    public void lockSelectUnlockedCells(boolean on) {
        bit(14, on);
    }

    /** The salted hash of the sheet's password. */
    public final HashBytes.Salted hash = new HashBytes.Salted();

    /** The salted hash of the sheet's password: value, algorithm, salt, spin count. */
    public HashBytes getHashValue() {
        return hash.value;
    }

    public String getAlgorithmName() {
        return hash.algorithm;
    }

    public HashBytes getSaltValue() {
        return hash.salt;
    }

    public long getSpinCount() {
        return hash.spinCount;
    }

    /** The password hash (0: no password). */
    public int getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(int hash) {
        passwordHash = hash;
    }

    /** The number of unlockable ranges. */
    public int F() {
        return ranges.size();
    }

    public ProtectedRange b(int index) {
        return ranges.get(index);
    }

    public void a(ProtectedRange range) {
        ranges.add(range);
    }

    public void c(int index) {
        ranges.remove(index);
    }

    /** The index of the range of the title, or -1. */
    public int b(String title) {
        for (int k = 0; k < ranges.size(); k++) {
            if (ranges.get(k).getTitle().equals(title))
                return k;
        }
        return -1;
    }

    /** Sets the salted hash of the sheet's password: value, algorithm, salt, spin count. */
    public void setHashValue(HashBytes value) {
        hash.value = value;
    }

    public void setAlgorithmName(String algorithm) {
        hash.algorithm = algorithm;
    }

    public void setSaltValue(HashBytes salt) {
        hash.salt = salt;
    }

    public void setSpinCount(long spinCount) {
        hash.spinCount = spinCount;
    }

    /** Whether the 16-bit hash is the sheet's password (a sheet without any password takes any). */
    public boolean d(int legacyHash) {
        if (passwordHash == 0 && hash.value == null)
            return true;
        return passwordHash != 0 && legacyHash == passwordHash;
    }

    /** The salted hash of a password with the sheet's algorithm, salt and spin count, or null without them. */
    public HashBytes a(char[] password) {
        if (hash.value == null || password == null)
            return null;
        return HashBytes.a(password, hash.algorithm, hash.salt, Math.max(hash.spinCount, 0));
    }

    /** Whether the salted hash is the sheet's. */
    public boolean c(HashBytes value) {
        return value != null && value.equals(hash.value);
    }

    /** The password's salted hashes for each protected range that keeps a salted hash. */
    public ArrayList<RangeHash> b(char[] password) {
        ArrayList<RangeHash> list = new ArrayList<>();
        for (int k = 0; k < ranges.size(); k++) {
            ProtectedRange range = ranges.get(k);
            if (range.hash.value != null && password != null)
                list.add(new RangeHash(k, HashBytes.a(password, range.hash.algorithm, range.hash.salt, Math.max(range.hash.spinCount, 0))));
        }
        return list;
    }

    /** Whether the password (its 16-bit hash and salted hashes from b(char[])) opens a protected range over the cells. */
    public boolean a(HSSFSheet sheet, CellRangeAddressBase cells, int legacyHash, ArrayList<RangeHash> hashes) {
        for (int k = 0; k < ranges.size(); k++) {
            ProtectedRange range = ranges.get(k);
            if (range.overlaps(cells) && range.opens(k, legacyHash, hashes))
                return true;
        }
        return false;
    }

    /** Opens (for this session) the protected ranges over the cells that the password opens; true when any. */
    public boolean b(CellRangeAddressBase cells, int legacyHash, ArrayList<RangeHash> hashes) {
        boolean opened = false;
        for (int k = 0; k < ranges.size(); k++) {
            ProtectedRange range = ranges.get(k);
            if ((cells == null || range.overlaps(cells)) && range.opens(k, legacyHash, hashes)) {
                range.a = true;
                opened = true;
            }
        }
        return opened;
    }

    /**
     * Whether the sheet's protection keeps the cells from being changed: the sheet is protected and one
     * of the cells is locked (by its format, its row's or its column's) and not in a protected range
     * that is open (without a password, or opened by one).
     */
    public boolean a(HSSFSheet sheet, CellRangeAddressBase cells) {
        if (a || sheet == null || cells == null)
            return false;
        int firstRow = Math.max(cells.a, 0), lastRow = Math.min(cells.c, 65535);
        int firstCol = Math.max(cells.b, 0), lastCol = Math.min(cells.d, 255);
        int rowsSeen = 0;
        for (int r = firstRow; r <= lastRow && r <= sheet.g; r++) {
            HSSFRow row = sheet.d(r);
            if (row == null)
                continue;
            rowsSeen++;
            for (int c = firstCol; c <= lastCol; c++) {
                HSSFCell cell = row.b(c);
                short xf = cell != null ? cell.n() : row.b.formatted() ? row.b.i() : sheet.b.getXfIndexForColumn((short) c);
                if (locked(sheet, xf) && !open(r, c))
                    return true;
            }
        }
        if (rowsSeen < lastRow - firstRow + 1) {
            for (int emptyRow = firstRow; emptyRow <= lastRow; emptyRow++) {
                if (sheet.d(emptyRow) != null)
                    continue;
                for (int c = firstCol; c <= lastCol; c++) {
                    if (locked(sheet, sheet.b.getXfIndexForColumn((short) c)) && !open(emptyRow, c))
                        return true;
                }
            }
        }
        return false;
    }

    /** Whether the cells may be changed (a(sheet, cells) is false). */
    public boolean b(HSSFSheet sheet, CellRangeAddressBase cells) {
        return !a(sheet, cells);
    }

    private static boolean locked(HSSFSheet sheet, short xf) {
        return sheet.m().c(xf).q();
    }

    /** Whether the cell is in a protected range that is open. */
    private boolean open(int row, int column) {
        for (ProtectedRange range : ranges) {
            if ((range.a || !range.k()) && range.holds(row, column))
                return true;
        }
        return false;
    }

    /** Sets whether a protected sheet locks the feature of the bit (0 objects ... 14 selecting unlocked cells). */
    public void lock(int feature, boolean on) {
        bit(feature, on);
    }

    /** Whether the sheet is protected and the feature of the bit is locked. */
    private boolean blocked(int feature) {
        return !a && bit(feature);
    }

    /** Whether the sheet is protected. */
    public boolean E() {
        return !a;
    }

    /** Whether the selection holds a locked cell of the protected sheet. */
    public boolean a(HSSFSheet sheet, com.dalnevia.office.excel.tableView.Selection selection) {
        return a(sheet, new org.apache.poi.hssf.b.CellRangeAddress(selection));
    }

    /** What a protected sheet blocks: objects, formatting cells, columns, rows, inserting columns, rows, links. */
    public boolean G() {
        return blocked(0);
    }

    public boolean u() {
        return blocked(2);
    }

    public boolean v() {
        return blocked(3);
    }

    public boolean w() {
        return blocked(4);
    }

    public boolean x() {
        return blocked(5);
    }

    public boolean y() {
        return blocked(6);
    }

    public boolean z() {
        return blocked(7);
    }

    /** Deleting columns and rows, sorting and filtering. */
    public boolean A() {
        return blocked(8);
    }

    public boolean B() {
        return blocked(9);
    }

    public boolean C() {
        return blocked(11);
    }

    public boolean D() {
        return blocked(12);
    }

    /** The protection password hash of BIFF8 (0 for no password). */
    public static int hash(String password) {
        return password == null ? 0 : WorkbookProtection.a(password.toCharArray());
    }
}
