package org.apache.poi.hssf.b;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of cell ranges.
 */
public class CellRangeList {
    public final List<b> a = new ArrayList<>();
}
