package org.apache.poi.hssf.b;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of cell ranges.
 */
public class CellRangeList {
    public final List<CellRangeAddress> a = new ArrayList<>();
}
