package org.apache.poi.hssf.usermodel;

import java.util.ArrayList;
import java.util.List;

/**
 * How a range is sorted: case sensitive (a), by columns rather than rows (b), the range c, the sort
 * method d, and the sort conditions.
 */
public class SortState {

    /** The sort methods of East Asian text. */
    public enum SortMethod {
        none, pinYin, stroke
    }

    /** A sort condition: descending (a) over the range b. */
    public static class SortCondition {
        public boolean a;
        public org.apache.poi.hssf.b.CellRangeAddress b;
    }

    public boolean a;
    public boolean b;
    public org.apache.poi.hssf.b.CellRangeAddress c;
    public SortMethod d;
    private final List<SortCondition> conditions = new ArrayList<>();

    /** The number of conditions. */
    public int a() {
        return conditions.size();
    }

    /** The condition of the index. */
    public SortCondition a(int index) {
        return conditions.get(index);
    }

    /** Adds a condition. */
    public void a(SortCondition condition) {
        conditions.add(condition);
    }
}
