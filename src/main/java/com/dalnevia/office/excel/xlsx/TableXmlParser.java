/*
 * Reads a table part's XML through start and end element callbacks and copies what it finds into
 * the Table it was given: the table's id, names, range, header and totals flags, style options,
 * columns with totals functions and formulas, the auto-filter with its per-column criteria, and
 * the sort state. A single int state records which element the parser is inside, and each callback
 * branches on it first, so most element names are acted on only under their expected parent.
 * Criteria for one filterColumn are gathered in a FilterColumnState and handed to the AutoFilter
 * when that element closes. Formula text is collected and converted with the workbook and sheet
 * index when its element ends. Failures while reading single attributes are swallowed, so a bad
 * value skips only that piece and both callbacks return true on every path.
 */
package com.dalnevia.office.excel.xlsx;

import java.util.ArrayList;

import com.dalnevia.office.excel.style.TableStyle;
import org.apache.poi.hssf.a.FormulaConverter;
import org.apache.poi.hssf.record.AutoFilter12Record;
import org.apache.poi.hssf.record.AutoFilterRecord;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.usermodel.SortState;
import org.apache.poi.hssf.usermodel.AutoFilter;
import org.apache.poi.hssf.usermodel.AutoFilter.CustomFilter;
import org.apache.poi.hssf.usermodel.AutoFilter.ListFilter;
import org.apache.poi.hssf.usermodel.AutoFilter.Condition;
import org.apache.poi.hssf.usermodel.AutoFilter.ColumnFilter;
import org.apache.poi.hssf.usermodel.AutoFilter.Top10Filter;
import org.apache.poi.hssf.usermodel.Table;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.xml.sax.Attributes;

/**
 * Parser implementation used to parse table part
 */
public final class TableXmlParser extends XmlPartParser {
    /**
     * Path of the table part in the package; isPartAvailable asks partReader.hasPart for it once
     * both are non-null.
     */
    protected String partPath;
    /**
     * Position in the element tree: -1 outside table, 0 in table, 1 in tableColumns, 6 in a
     * tableColumn, 7 and 8 while collecting a calculated-column or totals-row formula, 2 in
     * autoFilter, 3 in filterColumn, 4 in customFilters, 5 in filters, 9 in sortState. Each end
     * tag sets the parent's value again.
     */
    protected int state;
    /**
     * Sheet index passed to FormulaConverter.b, together with the workbook, when column and totals
     * formulas are converted.
     */
    protected int sheetIndex = -1;
    /**
     * Target of all parsed values. When it is null most handlers skip their work, yet state still
     * advances on each element so the nesting stays in step.
     */
    protected Table table = null;
    /**
     * Used to resolve range references, to look up the table style by name, to convert formulas
     * and to read sort entries.
     */
    protected HSSFWorkbook workbook = null;
    /**
     * Criteria for the filterColumn being read; null outside one and also inside one whose colId
     * is missing, negative or not an integer, in which case every child filter element is ignored.
     */
    protected FilterColumnState filterColumn = null;
    /**
     * Set when a filters element has a false blank attribute. Any filter child clears it, so it is
     * still set at the filters end tag only when that element had no filter children, and only
     * then is the extra blank condition added.
     */
    protected boolean blankExcluded = false;
    /**
     * Id of the open tableColumn, used as the key when its formulas are stored; -1 outside a
     * column and left at -1 when table is null.
     */
    protected int currentColumnId = -1;
    /**
     * Filled between the sortState start and end tags and attached to table.t only when sortState
     * closes.
     */
    protected SortState sortState;

    /**
     * Starts at state -1, so every element is ignored until a table start tag sets state 0.
     */
    public TableXmlParser(String path, Table t,
            HSSFWorkbook book, int sidx) {
        partPath = path;
        state = -1;
        table = t;
        workbook = book;
        sheetIndex = sidx;
        currentColumnId = -1;
    }

    /**
     * An exception from hasPart is swallowed and reported as false, the same answer as when
     * partReader or partPath is null.
     */
    @Override
    protected final boolean isPartAvailable() {
        try {
            if (partReader == null || partPath == null)
                return false;
            return partReader.hasPart(partPath);
        } catch (Throwable e) {
            // do nothing
        }
		return false;
    }

    /**
     * Dispatches on state. Most branches return right after handling their element, while state 2
     * and the states outside the chain (-1, 7, 8, 9) fall through to the sortCondition and table
     * checks at the end.
     */
    @Override
    protected final boolean startElement(String uri, String localName, Attributes attributes) {
        // Direct children of table: tableColumns and autoFilter open nested states, sortState
        // opens state 9 with a fresh SortState, and tableStyleInfo is read in place. This branch
        // returns before the checks at the end of the method.
        if (0 == state) {
            if (0 == localName.compareTo("tableColumns")) //$NON-NLS-1$
                state = 1;
            else if (0 == localName.compareTo("tableStyleInfo")) { //$NON-NLS-1$
                if (null != table) {
                    try {
                        // The style lookup has its own try, so a missing or failing style does not
                        // stop the four show flags below from being read.
                        int strIndex = attributes.getIndex("name"); //$NON-NLS-1$
                        if (-1 != strIndex) {
                            String sn = attributes.getValue(strIndex);
                            if (sn != null) {
                                // find excel style
                                TableStyle style = workbook.H.get(sn);
                                table.a(style);
                            }
                        }
                    } catch (Throwable e) {
                        // do nothing
                    }

                    // Each show flag is parsed as an integer: a value above zero sets it, 0 or
                    // below clears it, and text that does not parse as an integer leaves the field
                    // as it was. The three flags after this one follow the same rule.
                    int strIndex = attributes.getIndex("showFirstColumn");
                    if (-1 != strIndex) {
                        String sh = attributes.getValue(strIndex);
                        try {
                            int i = Integer.parseInt(sh);
                            table.h = (i > 0);
                        } catch (Throwable e) {
                            // do nothing
                        }
                    }

                    strIndex = attributes.getIndex("showLastColumn");
                    if (-1 != strIndex) {
                        String sh = attributes.getValue(strIndex);
                        try {
                            int i = Integer.parseInt(sh);
                            table.i = (i > 0);
                        } catch (Throwable e) {
                            // do nothing
                        }
                    }

                    strIndex = attributes.getIndex("showRowStripes");
                    if (-1 != strIndex) {
                        String sh = attributes.getValue(strIndex);
                        try {
                            int i = Integer.parseInt(sh);
                            table.j_3 = (i > 0);
                        } catch (Throwable e) {
                            // do nothing
                        }
                    }

                    strIndex = attributes.getIndex("showColumnStripes");
                    if (-1 != strIndex) {
                        String sh = attributes.getValue(strIndex);
                        try {
                            int i = Integer.parseInt(sh);
                            table.k = (i > 0);
                        } catch (Throwable e) {
                            // do nothing
                        }
                    }
                }
            } else if (0 == localName.compareTo("autoFilter")) { //$NON-NLS-1$
                // The state changes before ref is read, so the nested filterColumn elements are
                // still walked when ref is absent or cannot be resolved.
                state = 2;

                try {
                    int strIndex = attributes.getIndex("ref"); //$NON-NLS-1$
                    if (-1 != strIndex) {
                        String ref = attributes.getValue(strIndex);
                        if (ref != null) {
                            // CellRangeAddress.a resolves the ref text against the workbook; a
                            // null result means no new AutoFilter is given to the table.
                            org.apache.poi.hssf.b.CellRangeAddressBase range = org.apache.poi.hssf.b.CellRangeAddress.a(ref, workbook);
                            if (null != range) {
                                // The range's four values are copied into the filter; c receives
                                // range.a, and computeColumnOffset later adds each filterColumn
                                // colId to that value.
                                AutoFilter autoFilter = new AutoFilter();
                                autoFilter.e(range.b);
                                autoFilter.f(range.d);
                                autoFilter.c(range.a);
                                autoFilter.d(range.c);
                                table.a(autoFilter);
                            }
                        }
                    }
                } catch (Throwable e) {
                    // do nothing
                }
            } else if (0 == localName.compareTo("sortState")) {  //$NON-NLS-1$
                // SortStateReader reads the sortState attributes now; sortCondition children are
                // added while the state stays 9.
                state = 9;
                sortState = new SortState();
                SortStateReader.readSortState(attributes, sortState, workbook);
            }
            return true;
        } else if (6 == state) {
            // Inside a tableColumn only the two formula elements matter. Each clears the text
            // buffer before turning collection on, and the matching end tag converts what was
            // gathered.
            if (0 == localName.compareTo("calculatedColumnFormula")) { //$NON-NLS-1$
                state = 7;
                resetText();
                collectText = true;
            } else if (0 == localName.compareTo("totalsRowFormula")) {  //$NON-NLS-1$
                state = 8;
                resetText();
                collectText = true;
            }
            return true;
        } else if (1 == state) {
            // The state moves to 6 even when table is null or reading the attributes fails, so the
            // column's end tag is still matched.
            if (0 == localName.compareTo("tableColumn")) { //$NON-NLS-1$
                if (null != table) {
                    try {
                        // A missing or non-numeric id leaves columnId at 0; the column is still
                        // created.
                        int columnId = 0, strIndex = attributes.getIndex("id"); //$NON-NLS-1$
                        if (-1 != strIndex) {
                            String i = attributes.getValue(strIndex);
                            if (i != null) {
                                try {
                                    columnId = Integer.parseInt(i);
                                } catch (Throwable e) {
                                    // do nothing
                                }
                            }
                        }
                        // columnName stays null when the attribute is absent and becomes an empty
                        // string only when it is present but yields null.
                        String columnName = null;
                        strIndex = attributes.getIndex("name"); //$NON-NLS-1$
                        if (-1 != strIndex) {
                            columnName = attributes.getValue(strIndex);
                            if (columnName == null) {
                                columnName = ""; //$NON-NLS-1$
                            }
                        }

                        String totalsLabel = null;
                        strIndex = attributes.getIndex("totalsRowLabel");
                        if (-1 != strIndex) {
                            totalsLabel = attributes.getValue(strIndex);
                        }

                        // totalsRowFunction is lowercased before matching, so "SUM" becomes "sum"
                        // and gives 6. An unknown name or a null value keeps the default 0, the
                        // same code as "none".
                        int totalsFunction = 0;
                        strIndex = attributes.getIndex("totalsRowFunction");
                        if (-1 != strIndex) {
                            String fun = attributes.getValue(strIndex);
                            if (fun != null) {
                                fun = fun.toLowerCase();
                            }
                            if ("average".equals(fun)) {
                                totalsFunction = 1;
                            } else if ("count".equals(fun)) {
                                totalsFunction = 2;
                            } else if ("countnums".equals(fun)) {
                                totalsFunction = 3;
                            } else if ("custom".equals(fun)) {
                                totalsFunction = 9;
                            } else if ("max".equals(fun)) {
                                totalsFunction = 4;
                            } else if ("min".equals(fun)) {
                                totalsFunction = 5;
                            } else if ("none".equals(fun)) {
                                totalsFunction = 0;
                            } else if ("stddev".equals(fun)) {
                                totalsFunction = 7;
                            } else if ("sum".equals(fun)) {
                                totalsFunction = 6;
                            } else if ("var".equals(fun)) {
                                totalsFunction = 8;
                            }
                        }

                        // Set before the column is created, so the formula end tags inside this
                        // element store their tokens under this id.
                        currentColumnId = columnId;

                        // table.a creates the column from its id and name; the totals function and
                        // label are then set on that column.
                        Table.TableColumn column = table.a(columnId, columnName);
                        column.a(totalsFunction);
                        column.a(totalsLabel);
                    } catch (Throwable e) {
                        // do nothing
                    }
                }
                state = 6;
            }
            return true;
        } else if (3 == state) {
            // customFilters and filters open nested states whose children fill the criterion made
            // here. dynamicFilter and top10 are complete in their start tag and leave the state at
            // 3.
            if (0 == localName.compareTo("customFilters")) {  //$NON-NLS-1$
                try {
                    if (filterColumn != null && table != null) {
                        AutoFilter autoFilter = table.f();
                        if (autoFilter != null) {
                            CustomFilter criteria = new CustomFilter();

                            // The criterion's column is the autoFilter's base column plus this
                            // filterColumn's colId.
                            criteria.a(computeColumnOffset(autoFilter));
                            criteria.a((AutoFilterRecord)null);

                            // The list is created on first use, so it stays null for a
                            // filterColumn with no recognised child.
                            if (filterColumn.criteria == null) {
                                filterColumn.criteria = new ArrayList<ColumnFilter>();
                            }
                            filterColumn.criteria.add(criteria);

                            // When the and attribute is absent, criteria.a(boolean) is not called
                            // and the CustomFilter keeps its own default.
                            int strIndex = attributes.getIndex("and"); //$NON-NLS-1$
                            if (-1 != strIndex) {
                                String d = attributes.getValue(strIndex);
                                if (d != null) {
                                    criteria.a(parseBoolean(d, false));
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // do nothing
                }
                // The state moves to 4 even when no criterion was made; the customFilter children
                // then add nothing, because each one checks the filterColumn and its list first.
                state = 4;
            } else if (0 == localName.compareTo("dynamicFilter")) { //$NON-NLS-1$
                try {
                    if (filterColumn != null && table != null) {
                        AutoFilter autoFilter = table.f();
                        if (autoFilter != null) {
                            int dynamicType = 0, strIndex = attributes.getIndex("type"); //$NON-NLS-1$
                            if (-1 != strIndex) {
                                String val = attributes.getValue(strIndex);
                                if (val != null) {
                                    // Only aboveAverage and belowAverage are handled; any other
                                    // dynamic type leaves breakCurrentCase true and adds no
                                    // criteria.
                                    boolean breakCurrentCase = true;
                                    if (0 == val.compareTo("aboveAverage")) { //$NON-NLS-1$
                                        dynamicType = 1;
                                        breakCurrentCase = false;
                                    } else if (0 == val.compareTo("belowAverage")) { //$NON-NLS-1$
                                        dynamicType = 2;
                                        breakCurrentCase = false;
                                    }

                                    if (!breakCurrentCase) {
                                        // The criteria are built as a pair: a CustomFilter holding
                                        // a fixed equal condition, and a ListFilter carrying the
                                        // dynamic type, whose condition compares against 0.0.
                                        CustomFilter topACriteria = new CustomFilter();

                                        topACriteria.a(computeColumnOffset(autoFilter));
                                        topACriteria.a((AutoFilterRecord)null);

                                        Condition lowerFilter = new Condition();
                                        lowerFilter.a(computeColumnOffset(autoFilter));
                                        lowerFilter.a(5.0);
                                        lowerFilter.b(0);
                                        lowerFilter.c(2); //Operator: equal
                                        topACriteria.a(lowerFilter);

                                        ListFilter boolAnd = new ListFilter();
                                        boolAnd.a(computeColumnOffset(autoFilter));
                                        boolAnd.a((AutoFilter12Record)null);
                                        boolAnd.c(0);
                                        boolAnd.a(true);
                                        boolAnd.d(dynamicType);

                                        Condition upperFilter = new Condition();
                                        upperFilter.a(computeColumnOffset(autoFilter));
                                        upperFilter.a(0.0);

                                        upperFilter.b(4); //Always has value
                                        // Example: type="belowAverage" gives dynamicType 2, so the
                                        // ListFilter's d is 2 and this condition takes operator 1.
                                        if (dynamicType == 1) { //Above average
                                            upperFilter.c(4); //Operator: greater than
                                        } else {
                                            upperFilter.c(1); //Operator: less than
                                        }

                                        boolAnd.a(upperFilter);

                                        if (boolAnd.g.size() > 0) {
                                            if (filterColumn.criteria == null) {
                                                filterColumn.criteria = new ArrayList<ColumnFilter>();
                                            }
                                            // Both are added in this order, CustomFilter first,
                                            // and only together, so the pair stays adjacent in the
                                            // column's list.
                                            filterColumn.criteria.add(topACriteria);
                                            filterColumn.criteria.add(boolAnd);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // do nothing
                }
            } else if (0 == localName.compareTo("filters")) { //$NON-NLS-1$
                // Cleared at the start of each filters element so that a flag left by an earlier
                // filterColumn does not carry over.
                blankExcluded = false;
                try {
                    if (filterColumn != null && table != null) {
                        AutoFilter autoFilter = table.f();
                        if (autoFilter != null) {
                            // The same CustomFilter and ListFilter pair as for dynamicFilter is
                            // built, but the ListFilter type is 0 and it has no value condition
                            // yet; the filter children add their values to it.
                            CustomFilter topACriteria = new CustomFilter();

                            topACriteria.a(computeColumnOffset(autoFilter));
                            topACriteria.a((AutoFilterRecord)null);

                            Condition lowerFilter = new Condition();
                            lowerFilter.a(computeColumnOffset(autoFilter));
                            lowerFilter.a(5.0);
                            lowerFilter.b(0);
                            lowerFilter.c(2); //Operator: equal
                            topACriteria.a(lowerFilter);

                            ListFilter boolAnd = new ListFilter();
                            boolAnd.a(computeColumnOffset(autoFilter));
                            boolAnd.a((AutoFilter12Record)null);
                            boolAnd.c(0);
                            boolAnd.a(true);
                            boolAnd.d(0);

                            if (filterColumn.criteria == null) {
                                filterColumn.criteria = new ArrayList<ColumnFilter>();
                            }

                            // A true blank value adds the always-empty condition now. A false one
                            // sets blankExcluded, leaving the decision to the end tag. With no
                            // blank attribute neither happens.
                            int strIndex = attributes.getIndex("blank"); //$NON-NLS-1$
                            if (-1 != strIndex) {
                                String d = attributes.getValue(strIndex);
                                if (parseBoolean(d, false)) {
                                    Condition blankFilter = new Condition();
                                    blankFilter.a(computeColumnOffset(autoFilter));
                                    blankFilter.a(0.0);

                                    blankFilter.b(12); //Always empty
                                    blankFilter.c(2); //Operator: equal

                                    boolAnd.a(blankFilter);
                                } else {
                                    blankExcluded = true;
                                }
                            }
                            // The ListFilter is added last. The filter children and the filters
                            // end tag depend on this, because they fetch the list's final entry
                            // and check that it reports type 2.
                            filterColumn.criteria.add(topACriteria);
                            filterColumn.criteria.add(boolAnd);

                        }
                    }
                } catch (Throwable e) {
                    // do nothing
                }
                state = 5;
            } else if (0 == localName.compareTo("top10")) { //$NON-NLS-1$
                try {
                    if (filterColumn != null && table != null) {
                        AutoFilter autoFilter = table.f();
                        if (autoFilter != null) {
                            int strIndex = attributes.getIndex("val"); //$NON-NLS-1$
                            if (-1 != strIndex) {
                                String val = attributes.getValue(strIndex);
                                if (val != null) {
                                    // A val that is not a number throws here, and the catch skips
                                    // the whole top10 element.
                                    double value = Double.valueOf(val);
                                    boolean isPercent = false;
                                    strIndex = attributes.getIndex("percent"); //$NON-NLS-1$
                                    if (-1 != strIndex) {
                                        String per = attributes.getValue(strIndex);
                                        isPercent = parseBoolean(per, false);
                                    }

                                    // When the top attribute is absent the filter keeps the top
                                    // items; percent is false when its attribute is absent.
                                    boolean isTop = true;
                                    strIndex = attributes.getIndex("top"); //$NON-NLS-1$
                                    if (-1 != strIndex) {
                                        String top = attributes.getValue(strIndex);
                                        isTop = parseBoolean(top, true);
                                    }

                                    // 'filterVal' is read but ignored
                                    strIndex = attributes.getIndex("filterVal"); //$NON-NLS-1$
                                    if (-1 != strIndex) {
                                        attributes.getValue(strIndex);
                                    }

                                    Top10Filter criteria = new Top10Filter();
                                    criteria.a(computeColumnOffset(autoFilter));
                                    criteria.b(isTop);
                                    // The count is truncated to an int, so val="10.7" becomes 10.
                                    criteria.b((int)value);
                                    criteria.a(isPercent);

                                    if (filterColumn.criteria == null) {
                                        filterColumn.criteria = new ArrayList<ColumnFilter>();
                                    }
                                    filterColumn.criteria.add(criteria);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // do nothing
                }
            }
            return true;
        } else if (4 == state) {
            // A customFilter is used only when the list's last entry reports type 3, which the
            // CustomFilter casts below rely on. One without an operator or val attribute adds
            // nothing.
            if (0 == localName.compareTo("customFilter")) { //$NON-NLS-1$
                try {
                    if (filterColumn != null && table != null &&
                            filterColumn.criteria != null) {
                        int criteriaCount = filterColumn.criteria.size();
                        if (criteriaCount > 0) {
                            ColumnFilter lastCriteria = filterColumn.criteria.get(criteriaCount - 1);
                            if (lastCriteria != null && lastCriteria.a() == 3) {
                                int strIndex = attributes.getIndex("operator"); //$NON-NLS-1$
                                if (-1 != strIndex) {
                                    String col = attributes.getValue(strIndex);
                                    if (col != null) {
                                        Condition valueCriteria = null;
                                        strIndex = attributes.getIndex("val"); //$NON-NLS-1$
                                        if (-1 != strIndex) {
                                            String val = attributes.getValue(strIndex);
                                            if (val != null) {
                                                AutoFilter autoFilter = table.f();
                                                if (autoFilter != null) {
                                                    valueCriteria = new Condition();
                                                    valueCriteria.a(computeColumnOffset(autoFilter));
                                                    valueCriteria.a(0.0);
                                                    if (0 == col.compareTo("equal")) { //$NON-NLS-1$
                                                        valueCriteria.c(2);
                                                    } else if (0 == col.compareTo("greaterThan")) { //$NON-NLS-1$
                                                        valueCriteria.c(4);
                                                    } else if (0 == col.compareTo("greaterThanOrEqual")) { //$NON-NLS-1$
                                                        valueCriteria.c(6);
                                                    } else if (0 == col.compareTo("lessThan")) { //$NON-NLS-1$
                                                        valueCriteria.c(1);
                                                    } else if (0 == col.compareTo("lessThanOrEqual")) { //$NON-NLS-1$
                                                        valueCriteria.c(3);
                                                    } else if (0 == col.compareTo("notEqual")) { //$NON-NLS-1$
                                                        valueCriteria.c(5);
                                                    } else {
                                                        // An operator name not matched above drops the
                                                        // condition, so that customFilter is ignored.
                                                        valueCriteria = null;
                                                    }
                                                }

                                                if (valueCriteria != null) {
                                                    try {
                                                        // A numeric val is stored as a number with kind 4;
                                                        // for example operator="greaterThan" val="10" yields
                                                        // operator 4 and value 10.0.
                                                        double value = Double.valueOf(val).doubleValue();
                                                        valueCriteria.a(value);
                                                        valueCriteria.b(4); //always contains value
                                                    } catch (Throwable e) {
                                                        // If val is not numeric, TRUE and FALSE (matched
                                                        // case-sensitively) become 1.0 or 0.0 with kind 8,
                                                        // and any other text is kept as a string with kind
                                                        // 6.
                                                        valueCriteria.a(0.0);
                                                        if (0 == val.compareTo("TRUE")) {
                                                            valueCriteria.a(1.0);
                                                            valueCriteria.b(8);
                                                        } else if (0 == val.compareTo("FALSE")) {
                                                            valueCriteria.b(8);
                                                        } else {
                                                            valueCriteria.b(6);
                                                            valueCriteria.a(val);
                                                        }
                                                    }

                                                    // The first condition fills the CustomFilter's first
                                                    // slot through a; once c() returns it, any later
                                                    // condition is passed to b.
                                                    if (((CustomFilter)lastCriteria).c() == null) {
                                                        ((CustomFilter)lastCriteria).a(valueCriteria);
                                                    } else {
                                                        ((CustomFilter)lastCriteria).b(valueCriteria);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // do nothing
                }
            }
            return true;
        } else if (5 == state) {
            if (0 == localName.compareTo("filter")) {  //$NON-NLS-1$
                // Any filter child cancels a pending blank exclusion from its parent, even one
                // without a val attribute.
                blankExcluded = false;
                try {
                    if (filterColumn != null && table != null &&
                            filterColumn.criteria != null) {
                        AutoFilter autoFilter = table.f();
                        if (autoFilter != null) {
                            int criteriaCount = filterColumn.criteria.size();
                            if (criteriaCount > 0) {
                                ColumnFilter lastCriteria = filterColumn.criteria.get(criteriaCount - 1);
                                // The value is appended only when the last criterion reports type
                                // 2, the ListFilter made by the filters start tag; val is always
                                // stored as string kind 6, even when it looks numeric.
                                if (lastCriteria != null && lastCriteria.a() == 2) {
                                    int strIndex = attributes.getIndex("val"); //$NON-NLS-1$
                                    if (-1 != strIndex) {
                                        String val = attributes.getValue(strIndex);
                                        if (val != null) {
                                            Condition valueCriteria = new Condition();
                                            valueCriteria.a(computeColumnOffset(autoFilter));
                                            valueCriteria.a(0.0);
                                            valueCriteria.c(2);//Operator equal
                                            valueCriteria.b(6);//Always contains string
                                            valueCriteria.a(val);

                                            ((ListFilter)lastCriteria).a(valueCriteria);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // do nothing
                }
            }
            return true;
        } else if (2 == state) {
            // Each filterColumn discards the previous scratch state; colId must parse to a
            // non-negative integer for a new one to exist.
            if (0 == localName.compareTo("filterColumn")) { //$NON-NLS-1$
                filterColumn = null;
                int strIndex = attributes.getIndex("colId"); //$NON-NLS-1$
                if (-1 != strIndex) {
                    String colId = attributes.getValue(strIndex);
                    if (colId != null) {
                        int columnIndex = -1;
                        try {
                            // Text such as "1.5" or "x" fails Integer.valueOf, so columnIndex
                            // stays -1 and no FilterColumnState is made.
                            columnIndex = Integer.valueOf(colId);
                        } catch (Throwable e) {
                            columnIndex = -1;
                        }
                        if (columnIndex >= 0) {
                            filterColumn = new FilterColumnState();
                            filterColumn.colId = columnIndex;
                        }
                    }
                }
                // State 3 is entered even without a FilterColumnState, so the children are
                // consumed but ignored.
                state = 3;
            }
        }
        // Checked after the chain because state 9 is not one of its branches; the sortState start
        // tag itself returns from the state-0 branch and never reaches here.
        if (9 == state) {
            if (0 == localName.compareTo("sortCondition")) { //$NON-NLS-1$
                SortState.SortCondition condition = new SortState.SortCondition();
                SortStateReader.readSortCondition(attributes, condition, workbook);
                if (sortState != null) {
                    sortState.a(condition);
                }
            }
        }
        // A table start tag is acted on in any state that did not return above, which includes the
        // initial -1. It sets state 0 and reads the table's own attributes.
        if (0 == localName.compareTo("table")) { //$NON-NLS-1$
            state = 0;
            if (null != table) {
                try {
                    int strIndex = attributes.getIndex("id"); //$NON-NLS-1$
                    if (-1 != strIndex) {
                        String id = attributes.getValue(strIndex);
                        if (id != null) {
                            int lid = 0;
                            try {
                                lid = Integer.parseInt(id);
                            } catch (Throwable e) {
                                lid = 0;
                            }
                            // Only a positive id is passed to table.g; 0, negative or unparsable
                            // ids are not applied.
                            if (lid > 0) {
                                table.g(lid);
                            }
                        }
                    }

                    strIndex = attributes.getIndex("displayName");//$NON-NLS-1$
                    if (-1 != strIndex) {
                        String dn = attributes.getValue(strIndex);
                        if (dn != null) {
                            // displayName goes to table.b and name to table.c, each only when
                            // present.
                            table.b = dn;
                        }
                    }

                    strIndex = attributes.getIndex("name");//$NON-NLS-1$
                    if (-1 != strIndex) {
                        String dn = attributes.getValue(strIndex);
                        if (dn != null) {
                            table.c = dn;
                        }
                    }

                    strIndex = attributes.getIndex("ref");//$NON-NLS-1$
                    if (-1 != strIndex) {
                        String ref = attributes.getValue(strIndex);
                        if (null != ref) {
                            org.apache.poi.hssf.b.CellRangeAddressBase range = org.apache.poi.hssf.b.CellRangeAddress.a(ref, workbook);
                            if (null != range) {
                                // A ref that cannot be resolved leaves the table's range as it
                                // was.
                                table.a(range.b, range.a, range.d, range.c);
                            }
                        }
                    }

                    // A present headerRowCount sets f_3 only when it is above zero; 0 or
                    // unparsable text leaves f_3 unchanged rather than clearing it.
                    strIndex = attributes.getIndex("headerRowCount");//$NON-NLS-1$
                    if (-1 != strIndex) {
                        String h = attributes.getValue(strIndex);
                        if (null != h) {
                            int hs = 0;
                            try {
                                hs = Integer.parseInt(h);
                            } catch (Throwable e) {
                                hs = 0;
                            }
                            if (hs > 0) {
                                table.f_3 = true;
                            }
                        }
                    } else {
                        // An absent headerRowCount counts as a header row being present.
                        table.f_3 = true;
                    }

                    // Unlike the header flag, an absent totalsRowCount leaves g_3 unchanged; only
                    // a positive count sets it.
                    strIndex = attributes.getIndex("totalsRowCount");//$NON-NLS-1$
                    if (-1 != strIndex) {
                        String h = attributes.getValue(strIndex);
                        if (null != h) {
                            int hs = 0;
                            try {
                                hs = Integer.parseInt(h);
                            } catch (Throwable e) {
                                hs = 0;
                            }
                            if (hs > 0) {
                                table.g_3 = true;
                            }
                        }
                    }
                } catch (Throwable e) {
                    // do nothing
                }
            }
        }
        return true;
    }

    /**
     * Each end tag restores the parent state. For filterColumn, filters and the two formula
     * elements it also finishes the work its start tag began.
     */
    @Override
    protected final boolean endElement(String uri, String localName) {
        if (6 == state) {
            if (0 == localName.compareTo("tableColumn")) { //$NON-NLS-1$
                state = 1;
                // Reset so that a formula outside any column cannot attach to the previous
                // column's id.
                currentColumnId = -1;
            }
            return true;
        } else if (0 == state) {
            if (0 == localName.compareTo("table")) { //$NON-NLS-1$
                state = -1;
            }
            return true;
        } else if (1 == state) {
            if (0 == localName.compareTo("tableColumns")) { //$NON-NLS-1$
                state = 0;
            }
            return true;
        } else if (3 == state) {
            if (0 == localName.compareTo("filterColumn")) { //$NON-NLS-1$
                state = 2;
                if (filterColumn != null) {
                    // Criteria are only created while table is non-null, so table.f() here is
                    // reached only after some child built a criterion. The whole list is given to
                    // the AutoFilter under this column's offset.
                    if (filterColumn.criteria != null) {
                        AutoFilter autoFilter = table.f();
                        if (autoFilter != null) {
                            autoFilter.a(computeColumnOffset(autoFilter), filterColumn.criteria);
                        }
                    }
                    // Cleared so the next filterColumn starts empty.
                    filterColumn = null;
                }
            }
            return true;
        } else if (4 == state) {
            if (0 == localName.compareTo("customFilters")) { //$NON-NLS-1$
                state = 3;
            }
            return true;
        } else if (5 == state) {
            if (0 == localName.compareTo("filters")) { //$NON-NLS-1$
                state = 3;
                // Still true only when the filters element had a false blank attribute and no
                // filter child. The ListFilter then receives a kind-14 condition with operator
                // equal.
                if (blankExcluded) {
                    try {
                        if (filterColumn != null && table != null &&
                                filterColumn.criteria != null) {
                            AutoFilter autoFilter = table.f();
                            if (autoFilter != null) {
                                int criteriaCount = filterColumn.criteria.size();
                                if (criteriaCount > 0) {
                                    ColumnFilter lastCriteria = filterColumn.criteria.get(criteriaCount - 1);
                                    if (lastCriteria != null && lastCriteria.a() == 2) {
                                        Condition blankFilter = new Condition();
                                        blankFilter.a(computeColumnOffset(autoFilter));
                                        blankFilter.a(0.0);

                                        blankFilter.b(14);
                                        blankFilter.c(2); //Operator: equal

                                        ((ListFilter)lastCriteria).a(blankFilter);
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // do nothing
                    }
                    // Cleared so that the next filters element starts without a pending exclusion.
                    blankExcluded = false;
                }
            }
            return true;
        } else if (2 == state) {
            // This branch does not return; the checks below match neither state 0 nor state 2, so
            // the method then returns true.
            if (0 == localName.compareTo("autoFilter")) {  //$NON-NLS-1$
                state = 0;
            }
        }
        // States 7, 8 and 9 are outside the chain above, so their end tags are handled here.
        if (7 == state) {
            if (0 == localName.compareTo("calculatedColumnFormula")) { //$NON-NLS-1$
                state = 6;
                if (null != elementText) {
                    // The collected text is converted with the workbook and sheet index; a null
                    // result stores nothing, otherwise the tokens go to table.a under
                    // currentColumnId.
                    Ptg[] ptgs = FormulaConverter.b(elementText, workbook, sheetIndex);
                    if (null != ptgs) {
                        table.a(currentColumnId, ptgs);
                    }
                }
                
                // Collection is turned off and the buffer cleared, so later character data is not
                // added to the next formula.
                collectText = false;
                resetText();
            }
            return true;
        } else if (8 == state) {
            if (0 == localName.compareTo("totalsRowFormula")) { //$NON-NLS-1$
                state = 6;
                if (null != elementText) {
                    // Same conversion as for calculated formulas; the tokens are stored through
                    // table.b instead.
                    Ptg[] ptgs = FormulaConverter.b(elementText, workbook, sheetIndex);
                    if (null != ptgs) {
                        table.b(currentColumnId, ptgs);
                    }
                }
                
                collectText = false;
                resetText();
            }
            return true;
        } else if (9 == state) {
            if (0 == localName.compareTo("sortState")) { //$NON-NLS-1$
                state = 0;
                if (table != null) {
                    // The SortState is attached only now, after all its sortCondition children
                    // were added; with a null table it is dropped.
                    table.t = sortState;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Callers must ensure filterColumn is non-null. Example: autoFilter.c() returning 2 with colId
     * 3 gives an offset of 5.
     */
    private int computeColumnOffset(AutoFilter autoFilter) {
        return autoFilter.c() + filterColumn.colId;
    }

    /**
     * Scratch state for one filterColumn: the parsed colId and the criteria list, which stays null
     * until the first criterion is added.
     */
    static final class FilterColumnState {
        protected int colId = 0;
        protected ArrayList<ColumnFilter> criteria = null;
    }
}
