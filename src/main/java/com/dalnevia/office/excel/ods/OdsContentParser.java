/*
 * Builds an HSSFWorkbook from the body of an OpenDocument spreadsheet as SAX callbacks arrive,
 * tracking nesting with numeric states kept by OdsBaseParser. startElement picks the branch for
 * the current state and sets the next one, and endElement finishes the element whose state is
 * current. Each table becomes a sheet; rows and cells are created only where no repeat attribute
 * is present, while every row, column and cell also adds a range to a SheetStyler that styles the
 * sheet in one pass when the table closes. Typed values come from attributes at cell start and
 * text values from paragraphs at cell end; formulas are stored with an error token plus their text
 * and parsed for all formula cells when the spreadsheet element ends. Frames become shapes
 * anchored to cells and nested through a stack, and named or database ranges become defined names.
 */
package com.dalnevia.office.excel.ods;

import android.graphics.Rect;
import android.util.Log;

import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.util.AnalyzeUtils;
import com.dalnevia.office.excel.drawing.DrawingObject;
import com.dalnevia.office.excel.drawing.Shape;
import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.odf.styles.Style;
import com.dalnevia.office.odf.styles.StyleLookup;
import com.dalnevia.office.util.LengthParser;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.record.formula.NumberPtg;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.record.formula.StringPtg;
import org.apache.poi.hssf.record.formula.ErrPtg;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.xml.sax.Attributes;

/**
 * Extends OdsBaseParser, which supplies what this class uses without declaring it: getState,
 * setState and currentState, styleLookup, listeners, validator, text with pendingText and
 * flushText, init, parseBoolean and currentStyle.
 */
public final class OdsContentParser extends OdsBaseParser {
    /**
     * Gates the timing messages logged when a table closes; as a static boolean it starts out
     * false.
     */
    private static boolean DEBUG;
    private static String TAG = "OdsContentParser";
    HSSFWorkbook workbook;
    /**
     * Per-table counts of created rows and cells, reset when each table starts; a table-row is
     * only entered while rowCount is under 20000 and cellCount under 50000, so rows past either
     * limit are skipped together with their cells.
     */
    private int rowCount;
    private int cellCount;
    private HSSFSheet sheet;
    private String sheetName;
    /**
     * Used for date-only values; readCellValue switches to dateTimeFormat when the value holds a
     * 'T'. SimpleDateFormat is not thread-safe, so one parser instance must not be driven from two
     * threads.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private DateFormat timeFormat = new SimpleDateFormat("");
    /**
     * Number of rows the current table-row stands for, after clamping so rowIndex + rowRepeat
     * never exceeds 65535; endElement adds it to rowIndex when the row closes.
     */
    private int rowRepeat;
    /**
     * Shared by table-column and table-cell: the count one element covers, clamped so columnIndex
     * + columnRepeat stays at most 255, and added to columnIndex when that element ends.
     */
    private int columnRepeat;
    /**
     * Value kind of the open cell: boolean maps to 4, string to 1, void to 3 and every other
     * value-type, including a missing one, to 0. endElement uses it to convert text when no typed
     * value was read, and also handles 5 as an error code.
     */
    private int cellType;
    /**
     * Column ranges [start, end) mapped to the default-cell-style of their table-column, filled
     * only when that style resolves; applyDefaultColumnStyle splits repeated cells along these
     * ranges. A fresh map is made for each open table.
     */
    private AnalyzeUtils<CellRange, Style> columnStyles;
    /**
     * Formula text after the ';' to ',' replacement and prefix translation, or null when
     * convertFormula does not accept its prefix.
     */
    private String formula;
    /**
     * True once readCellValue stored a typed value from attributes; the cell's paragraph text is
     * then not applied at cell end. Reset after every cell.
     */
    private boolean valueSet;
    private boolean inSpreadsheet;
    /**
     * Collects row, column and cell range entries for the open table and applies styles in one
     * pass when the table ends.
     */
    private SheetStyler styler;
    private HSSFRow row;
    private HSSFCell cell;
    /**
     * Paragraph texts of the open cell joined with newlines; it stays null until the first
     * paragraph closes, and a cell without any paragraph gets no text value.
     */
    private StringBuilder textBuilder;
    private boolean inTable;
    /**
     * False when the sheet for the current table could not be created; startElement then ignores
     * every element inside that table.
     */
    private boolean tableOpen;
    /**
     * Set when the open row or cell carries a repeat attribute. No HSSFRow or HSSFCell is created
     * for repeated ones; only their style range is recorded.
     */
    private boolean rowRepeated;
    private boolean columnRepeated;
    /**
     * The row's default-cell-style, kept from table-row start until its end so repeated cells
     * inside the row are styled as a range.
     */
    private Style rowStyle;
    /**
     * Prefixes seen by startPrefixMapping: odfPrefix for the OpenFormula namespace and
     * formulaPrefix for the Excel formula one; convertFormula matches formula text against them.
     */
    private String odfPrefix;
    private String formulaPrefix;
    /**
     * Every prefix mapped so far; convertFormula also accepts any of these before the first ':' of
     * a formula.
     */
    private Set<String> prefixes;
    /**
     * Cells given a formula while reading; their stored text is parsed again when the spreadsheet
     * element ends.
     */
    private List<HSSFCell> formulaCells;
    /**
     * Zero-based position in the open table: rowIndex grows by rowRepeat at each row end and
     * columnIndex by columnRepeat at each column or cell end. Both restart at 0 for a new table,
     * and columnIndex also at each row.
     */
    private int rowIndex;
    private int columnIndex;

    /**
     * Created by the first frame of a sheet and dropped at table end, so each sheet gets its own
     * manager.
     */
    private DrawingManager shapeManager;
    /**
     * Frame being read: readFrame sets it, an object element replaces it with a DrawingObject
     * copy, and frame end moves it into its parent or into the manager.
     */
    private DrawingObject currentShape;
    private ShapeAnchor currentAnchor;

    /**
     * Cell position and offset of both corners of a frame. Every field defaults to 0, which the
     * readFrame branch for a frame at the origin uses as its start.
     */
    public static final class ShapeAnchor {
        protected int startColumn = 0;
        protected int startColumnOffset = 0;
        protected int startRow = 0;
        protected int startRowOffset = 0;
        protected int endColumn = 0;
        protected int endColumnOffset = 0;
        protected int endRow = 0;
        protected int endRowOffset = 0;

        protected ShapeAnchor() {
        }
    }

    /**
     * Embedded objects per sheet. A list is put in when the table's sheet is made, and the object
     * branch of startElement needs it because it appends to the list of this.sheet.
     */
    Map<HSSFSheet, List<FrameObject>> frameMap;
    /**
     * Parallel stacks: readFrame pushes each anchored shape with the sheetIndex of that moment,
     * frame end pops them, and the entry left on top is the enclosing frame.
     */
    private List<DrawingObject> shapeList;
    private List<Integer> shapeSheetIndexes;
    /**
     * Value of the sheet's s method for the open table, or -1 when that call throws; frame end
     * skips all nesting work while it is negative and otherwise adds countShapeCells results to
     * it.
     */
    private int sheetIndex;
    private StyleHelper helper;
    private String fileName;
    private TempFileFactory tempFiles;
    private long startTime;
    /**
     * Sheet views keyed by sheet name, consulted when a table ends to pass a frozen or split area
     * to the sheet.
     */
    private Map<String, RgbMath.SheetView> sheetFrames;

    /**
     * Half-open column range [start, end), as toString prints it. compareTo orders by start and
     * then by end, so [2,5) sorts before [2,7), which sorts before [3,4); it casts its argument,
     * so comparing with any other type throws ClassCastException.
     */
    public static final class CellRange implements Comparable {
        int start;
        int end;

        @Override
        public final int compareTo(Object obj) {
            CellRange cellRangeByColumn = (CellRange) obj;
            return this.start - cellRangeByColumn.start == 0 ? this.end - cellRangeByColumn.end : this.start - cellRangeByColumn.start;
        }

        public CellRange(int i, int i2) {
            this.start = i;
            this.end = i2;
        }

        @Override
        public final String toString() {
            return "[" + this.start + ", " + this.end + ")";
        }
    }

    /**
     * Holds the object path, the drawing and the anchor of a frame found in a sheet.
     */
    public static final class FrameObject {
        /**
         * Object href with a leading '.' plus file separator removed.
         */
        public String path;
        public DrawingObject drawing;
        /**
         * Anchor of the frame at the moment the object element was read; set after construction.
         */
        public OdsContentParser.ShapeAnchor anchor;

        public FrameObject(String path, DrawingObject drawing) {
            this.path = path;
            this.drawing = drawing;
        }
    }

    /**
     * Stores the inputs and makes the per-document collections. The workbook is not made here but
     * when the spreadsheet element starts, and the helper built here receives it then; startTime
     * feeds elapsedSeconds.
     */
    public OdsContentParser(String name, StyleLookup styleLookup, TempFileFactory tempFiles, Map<String, RgbMath.SheetView> sheetFrames) {
        this.fileName = name;
        this.styleLookup = styleLookup;
        this.tempFiles = tempFiles;
        this.sheetFrames = sheetFrames;
        this.init();
        this.helper = new StyleHelper(this.styleLookup, this.listeners);
        this.prefixes = new HashSet<>();
        this.formulaCells = new ArrayList<>();
        this.frameMap = new HashMap<>();
        this.shapeList = new ArrayList<>();
        this.shapeSheetIndexes = new ArrayList<>();
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Moves the state machine on for one element and returns true in every branch. Only the first
     * matching branch runs, so an element is checked only against the children allowed in the
     * current state.
     */
    @Override
    protected final boolean startElement(String namespaceURI, String localName, Attributes atts) {
        super.startElement(namespaceURI, localName, atts);
        // Inside a table whose sheet could not be made, child elements are ignored and the state
        // stays unchanged.
        if (this.inTable && !this.tableOpen) {
            return true;
        } else if (this.getState() == 0) {
            this.setState(1);
            return true;
        } else if (1 == this.getState()) {
            if ("font-face-decls".equals(localName)) {
                this.setState(2);
            } else if ("automatic-styles".equals(localName)) {
                this.setState(4);
                // Tells styleLookup that the styles that follow are automatic styles.
                this.styleLookup.beginAutomaticStyles();
            } else if ("body".equals(localName)) {
                this.setState(16);
            }
            return true;
        } else if (16 == this.getState() && "spreadsheet".equals(localName)) {
            this.setState(17);
            // The workbook exists only from here on; table handling checks it for null, and helper
            // is given the same instance.
            this.workbook = new HSSFWorkbook(this.tempFiles, true);
            this.helper.workbook = this.workbook;
            this.inSpreadsheet = true;
            return true;
        } else if (17 == this.getState()) {
            if ("table".equals(localName)) {
                this.setState(18);
                this.inTable = true;
                // Counters restart per table, so the 20000-row and 50000-cell limits apply to each
                // table separately.
                this.rowCount = 0;
                this.cellCount = 0;

                // Initialize the row and column indexes
                this.rowIndex = this.columnIndex = 0;

                if (this.workbook != null) {
                    String name = atts.getValue("name");
                    // A table without a name goes through the workbook's i method; a named one is
                    // checked by validateSheetName and then passed to b. Either way the new sheet
                    // gets an empty frame list.
                    if (name == null) {
                        this.sheet = this.workbook.i();
                        this.tableOpen = true;
                        // add the current sheet to the frameMap
                        this.frameMap.put(sheet, new ArrayList<>());
                        // set the general sheet index
                        try {
                            // A throw here leaves sheetIndex at -1, which later makes frame end
                            // skip shape nesting for this sheet.
                            this.sheetIndex = this.sheet.s();
                        } catch (Throwable th) {
                            this.sheetIndex = -1;
                        }
                    } else {
                        try {
                            // An invalid name throws IllegalArgumentException, caught below:
                            // tableOpen becomes false and the whole table is skipped rather than
                            // renamed.
                            OdsContentParser.validateSheetName(name);
                            this.sheet = this.workbook.b(name);
                            this.sheetName = name;
                            this.tableOpen = true;
                            // add the current sheet to the frameMap
                            this.frameMap.put(sheet, new ArrayList<>());
                            // set the general sheet index
                            try {
                                this.sheetIndex = this.sheet.s();
                            } catch (Throwable th) {
                                this.sheetIndex = -1;
                            }
                        } catch (Exception ex) {
                            this.tableOpen = false;
                            Log.e(TAG, "Error creating table with name = " + name, ex);
                        }
                    }
                }

                // Only an open table gets columnStyles and styler; the table-column, table-row and
                // table-cell branches use both without null checks.
                if (this.tableOpen) {
                    this.columnStyles = new AnalyzeUtils<>();
                    this.styler = new SheetStyler(this.helper, this.sheet, this.listeners);
                }
            } else if ("named-expressions".equals(localName)) {
                setState(51); //Defined name
            } else if ("database-ranges".equals(localName)) {
                setState(54); //Defined name as well
            }
            return true;
        } else if (18 == this.getState()) {
            if ("shapes".equals(localName)) {
                this.setState(50);
            } else if ("table-column".equals(localName)) {
                this.setState(22);

                // A missing repeat means one column. Clamp example: at columnIndex 250 with a
                // repeat of 10, columnRepeat becomes 5 so the range ends at 255.
                String repeat = atts.getValue("number-columns-repeated");
                if (repeat != null) {
                    this.columnRepeat = Integer.parseInt(repeat);
                } else {
                    this.columnRepeat = 1;
                }
                if (this.columnIndex + this.columnRepeat > 255) {
                    this.columnRepeat = 255 - this.columnIndex;
                }

                // The default style is stored only when it resolves. With columnIndex 3 and repeat
                // 2 the stored range is [3,5).
                String styleName = atts.getValue("default-cell-style-name");
                Style style = null;
                if (styleName != null) {
                    style = this.styleLookup.getStyle(styleName);
                    if (style != null) {
                        CellRange cellRange = new CellRange(columnIndex, columnIndex + columnRepeat);
                        columnStyles.put(cellRange, style);
                    }
                }

                {
                    // We know the range of columns which will be styled.
                    // Adjust the column segment tree to have boundaries on those columns.

                    SheetStyler columnStyler = this.styler;
                    int start = this.columnIndex;
                    int end = this.columnIndex + this.columnRepeat;
                    Style currentStyle = this.currentStyle();
                    if (columnStyler.columnEntries == null) {
                        columnStyler.columnEntries = new ArrayList<>();
                    }
                    // A column entry is added for every table-column, styled or not, with the
                    // element's own style from currentStyle and the default cell style, which may
                    // be null.
                    SheetStyler.RangeEntry columnEntry = columnStyler.createColumnEntry(start, end, currentStyle, style);
                    columnStyler.columnEntries.add(columnEntry);
                }
            } else if ("table-row".equals(localName) && this.rowCount < 20000 && this.cellCount < 50000) {
                this.setState(23);
                this.columnIndex = 0;
                // A repeated row sets rowRepeated, which stops cells in it from being created. The
                // clamp keeps rowIndex + rowRepeat at most 65535, e.g. rowIndex 65530 with 10
                // repeats gives rowRepeat 5.
                String repeat = atts.getValue("number-rows-repeated");
                if (repeat != null) {
                    this.rowRepeat = Integer.parseInt(repeat);
                    this.rowRepeated = true;
                } else {
                    this.rowRepeat = 1;
                    this.rowRepeated = false;
                }
                if (this.rowIndex + this.rowRepeat > '\uffff') {
                    this.rowRepeat = '\uffff' - this.rowIndex;
                }

                // Only a single row gets an HSSFRow through the sheet's c method and counts toward
                // rowCount; this.row stays null for repeated rows.
                if (!this.rowRepeated) {
                    this.row = this.sheet.c(this.rowIndex);
                    ++this.rowCount;
                }

                // rowStyle is only overwritten when the attribute exists; it is cleared at row
                // end, so it never carries into the next row.
                String styleName = atts.getValue("default-cell-style-name");
                if (styleName != null) {
                    this.rowStyle = this.styleLookup.getStyle(styleName);
                }

                {
                    // We know the range of rows which will be styled.
                    // Adjust the row segment tree to have boundaries on those rows.

                    SheetStyler rowStyler = this.styler;
                    HSSFRow currentRow = this.row;
                    int start = this.rowIndex;
                    int end = this.rowIndex + this.rowRepeat;
                    Style currentStyle = this.currentStyle();
                    if (rowStyler.rowEntries == null) {
                        rowStyler.rowEntries = new ArrayList<>();
                    }
                    // The row entry covers [rowIndex, rowIndex + rowRepeat) and holds both the
                    // element style and the row default style. Cells of this row add themselves to
                    // the last entry in rowEntries, so this entry must be added before any cell of
                    // the row is read.
                    SheetStyler.RowEntry rowEntry = new SheetStyler.RowEntry();
                    rowEntry.start = start;
                    rowEntry.end = end;
                    // rowsByIndex only maps single rows, keyed by start index, since repeated rows
                    // have no HSSFRow.
                    if (currentRow != null) {
                        rowStyler.rowsByIndex.put(rowEntry.start, currentRow);
                    }
                    rowEntry.style = rowStyler.resolveStyle(currentStyle);
                    rowEntry.rowStyle = rowStyler.resolveStyle(this.rowStyle);
                    rowStyler.rowEntries.add(rowEntry);
                }
            }
            return true;
        } else if (51 == this.getState()) {
            // named-expression enters state 52 without reading anything; only named-range carries
            // an address here.
            if ("named-expression".equals(localName)) {
                setState(52);
            } else if ("named-range".equals(localName)) {
                this.setState(53);

                String name = atts.getValue("name");
                String addr = atts.getValue("cell-range-address");

                if (name != null && addr != null) {
                    addNamedRange(name, addr);
                }
            }
            return true;
        } else if (54 == this.getState()) {
            // A database range is registered like a named range, using target-range-address.
            if ("database-range".equals(localName)) {
                setState(55);

                String name = atts.getValue("name");
                String addr = atts.getValue("target-range-address");

                if (name != null && addr != null) {
                    addNamedRange(name, addr);
                }
            }
            return true;
        } else if (50 == this.getState()) {
            // Frames in the table's shapes block are read like frames in cells, taking whatever
            // rowIndex and columnIndex hold at that point as origin.
            if ("frame".equals(localName)) {
                this.setState(31);
                this.readFrame(atts);
            }
            return true;
        } else if (23 == this.getState()) {
            // Covered cells go through the same path, so they advance columnIndex and may get a
            // cell like any other.
            if ("table-cell".equals(localName) || "covered-table-cell".equals(localName)) {
                this.setState(24);

                // merged cells
                String spanszRows = atts.getValue("number-rows-spanned");
                // A merged region needs both span attributes. Example: a cell at row 2, column 1
                // spanning 3 rows and 2 columns gives rows 2 to 4 and columns 1 to 2.
                String spanszCols = atts.getValue("number-columns-spanned");
                if (spanszRows != null && spanszCols != null) {
                    int rowIndex = this.rowIndex;
                    int columnIndex = this.columnIndex;
                    int firstRow = rowIndex;
                    int firstCol = columnIndex;
                    int lastRow = rowIndex + Integer.parseInt(spanszRows) - 1;
                    int lastCol = columnIndex + Integer.parseInt(spanszCols) - 1;
                    // Single-cell spans are skipped. The last row is capped at 65535 and the last
                    // column at 255, and the region is dropped when it starts at column 255 or
                    // later; otherwise the range goes to the sheet's c method.
                    if ((lastRow > firstRow || lastCol > firstCol) && firstRow < '\uffff') {
                        if (lastRow > 65535) {
                            lastRow = 65535;
                        }

                        if (firstCol < 255) {
                            if (lastCol > 255) {
                                lastCol = 255;
                            }

                            org.apache.poi.hssf.b.CellRangeAddress range = new org.apache.poi.hssf.b.CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
                            this.sheet.c(range);
                        }
                    }
                }

                // Same defaulting and clamping as for table-column, with columnRepeated recording
                // whether the attribute was present.
                String colRepeat = atts.getValue("number-columns-repeated");
                if (colRepeat != null) {
                    this.columnRepeat = Integer.parseInt(colRepeat);
                    this.columnRepeated = true;
                } else {
                    this.columnRepeat = 1;
                    this.columnRepeated = false;
                }
                if (this.columnIndex + this.columnRepeat > 255) {
                    this.columnRepeat = 255 - this.columnIndex;
                }

                // A concrete cell is made only outside repeated rows and columns; otherwise only a
                // styled range is recorded below.
                if (!this.rowRepeated && !this.columnRepeated) {
                    this.cell = this.row.a(this.columnIndex);
                    ++this.cellCount;
                    // Currency, date, float, percentage and time all become 0, like unknown types;
                    // readCellValue tells them apart by value-type again.
                    String type = atts.getValue("value-type");

                    if ("boolean".equals(type)) {
                        this.cellType = 4;
                    } else if ("currency".equals(type)) { // same as float
                        this.cellType = 0;
                    } else if ("date".equals(type)) {
                        this.cellType = 0;
                    } else if ("float".equals(type)) {
                        this.cellType = 0;
                    } else if ("percentage".equals(type)) { // same as float
                        this.cellType = 0;
                    } else if ("string".equals(type)) {
                        this.cellType = 1;
                    } else if ("time".equals(type)) {
                        this.cellType = 0;
                    } else if ("void".equals(type)) {
                        this.cellType = 3;
                    } else {
                        this.cellType = 0;
                    }

                    // The ';' to ',' replacement runs on the raw text, before the prefix is
                    // stripped.
                    this.formula = atts.getValue("formula");
                    if (this.formula != null) {
                        this.formula = this.formula.replaceAll(";", ",");
                        this.formula = this.convertFormula(this.formula);
                        {
                            // Every formula cell starts with one ErrPtg.e token and the text from
                            // convertFormula kept in _userInput, which the spreadsheet end pass
                            // reads back; a null text takes the first branch instead.
                            HSSFCell formulaCell = this.cell;
                            String formulaText = this.formula;
                            formulaCell.p();
                            int rowNumber = formulaCell.d.e();
                            short column = formulaCell.d.f();
                            short xfIndex = formulaCell.d.g();
                            if (formulaText == null) {
                                formulaCell.a(3);
                            } else {
                                formulaCell.a(2);
                                FormulaRecordAggregate aggregate = (FormulaRecordAggregate) formulaCell.d;
                                aggregate.a(0.0D);

                                FormulaRecord formulaRecord = aggregate._formulaRecord;
                                formulaRecord.field_5_options = 2;
                                // Only a zero xf index is changed; a cell that already has a
                                // nonzero one keeps it.
                                if (aggregate._formulaRecord.field_3_xf == 0) {
                                    aggregate.a((short) 15);
                                }

                                try {
                                    formulaRecord.field_8_parsed_expr = new Ptg[] { ErrPtg.e };
                                    formulaRecord._userInput = formulaText;
                                } catch (Throwable ex) {
                                    formulaRecord.field_8_parsed_expr = new Ptg[] { ErrPtg.e };
                                    formulaRecord._userInput = formulaText;
                                }
                            }
                        }
                        // The cell is listed even when convertFormula returned null.
                        formulaCells.add(cell);
                    }

                    // Typed values from attributes win: when this returns true the paragraph text
                    // at cell end is ignored.
                    this.valueSet = this.readCellValue(atts);

                    {
                        // We know the range of cells which will be styled.
                        // Adjust the segment tree to have boundaries on those cells.
                        // Then we will know references to all Cell objects and we can set their style.

                        SheetStyler cellStyler = this.styler;
                        HSSFCell cell = this.cell;
                        int colIndex = this.columnIndex;
                        Style style = currentStyle();

                        // Takes the last row entry, the one the enclosing table-row added, and
                        // adds a one-column entry [colIndex, colIndex + 1) holding this cell so
                        // its style can later be set directly; rowsWithCells records the row
                        // start.
                        SheetStyler.RowEntry rowEntry = cellStyler.rowEntries.get(cellStyler.rowEntries.size() - 1);
                        // Create new cell entry with the cell's style.
                        SheetStyler.RangeEntry cellEntry = new SheetStyler.RangeEntry();
                        cellEntry.start = colIndex;
                        cellEntry.end = colIndex + 1;
                        cellEntry.cell = cell;
                        cellEntry.style = cellStyler.resolveStyle(style);

                        rowEntry.addCell(cellEntry);

                        cellStyler.rowsWithCells.add(rowEntry.start);
                    }
                } else {
                    // For repeated cells, an explicit style-name or a row default gives one range
                    // with currentStyle; otherwise applyDefaultColumnStyle splits the range along
                    // column default styles.
                    if ((atts.getValue("style-name") != null || rowStyle != null)) {
                        styler.addCellRange(columnIndex, columnIndex + columnRepeat, currentStyle());
                    } else {
                        applyDefaultColumnStyle();
                    }
                }
            }
            return true;
        } else if (24 == this.getState()) {
            if ("".equals(localName)) {
                this.setState(25);
                this.pendingText = true;
            } else if ("frame".equals(localName)) {
                // A frame inside a cell is anchored at that cell's row and column.
                this.setState(31);
                this.readFrame(atts);
            } else if ("".equals(localName)) {
                this.setState(49);
            }
            return true;
        } else if (31 == this.getState()) {
            // Only an object with an href while a frame shape exists is recorded: the shape
            // becomes a DrawingObject copy, and a FrameObject with the current anchor is appended
            // to this sheet's list in frameMap.
            if ("object".equals(localName)) {
                this.setState(32);
                String path = atts.getValue("href");
                if (path != null && this.currentShape != null) {
                    if (path.startsWith("." + File.separator)) {
                        path = path.substring(2, path.length());
                    }
                    DrawingObject drawing = new DrawingObject();
                    drawing.copyFrom(this.currentShape, false);

                    this.currentShape = drawing;
                    FrameObject fo = new FrameObject(path, this.currentShape);
                    fo.anchor = currentAnchor;
                    this.frameMap.get(this.sheet).add(fo);
                }
            }
            return true;
        } else if (49 == this.getState()) {
            if ("frame".equals(localName)) {
                this.setState(31);
                this.readFrame(atts);
            } else if ("".equals(localName)) {
                this.setState(49);
            }
            return true;
        } else {
            return true;
        }
    }

    @Override
    protected final boolean hasContent() {
        // Without a validator nothing counts as content; otherwise the validator decides from the
        // file name.
        return this.validator == null ? false : this.validator.accepts(this.fileName);
    }

    /**
     * Throws IllegalArgumentException for null, empty, or any name containing *, /, ?, [, \ or ];
     * e.g. "Q1/Q2" fails at index 2.
     */
    private static void validateSheetName(String sheetName) {
        if (sheetName == null) {
            throw new IllegalArgumentException("sheetName must not be null");
        } else {
            int len = sheetName.length();
            if (len <= 0) {
                throw new IllegalArgumentException("sheetName must not be empty string");
            } else {
                for (int i = 0; i < len; ++i) {
                    char ch = sheetName.charAt(i);
                    switch (ch) {
                        case '*':
                        case '/':
                        case '?':
                        case '[':
                        case '\\':
                        case ']':
                            throw new IllegalArgumentException("Invalid char (" + ch + ") found at index (" + i + ") in sheet name '" + sheetName + "'");
                        default:
                            break;
                    }
                }

            }
        }
    }

    /**
     * Adds style ranges for repeated cells without a style of their own, cutting [columnIndex,
     * columnIndex + columnRepeat) at the bounds of columnStyles entries. It looks up the entry for
     * the first column, falling back to nearestIndex when indexOf gives -1.
     */
    private void applyDefaultColumnStyle() {
        int start = this.columnIndex;
        int end = this.columnIndex + this.columnRepeat;
        CellRange cellRange = new CellRange(start, start + 1);
        int index = this.columnStyles.indexOf(cellRange);
        if (index == -1) {
            index = columnStyles.nearestIndex(cellRange);
        }
        AnalyzeUtils.Entry segment = columnStyles.getEntry(index);
        // Only a range that starts inside the found entry and runs past its end is split; every
        // other case adds one range.
        if (segment == null || !(((CellRange) segment.key).start <= start && start < ((CellRange) segment.key).end && end > ((CellRange) segment.key).end)) {
            // The whole range of columns has the same style.
            styler.addCellRange(start, end, null);
            return;
        }

        // Some part of this segment is already styled. Sort out the range of columns to style accordingly.
        while (segment != null && end >= ((CellRange) segment.key).start) {
            // Example: entries [0,3) and [3,8) with none after them, cells from column 1 with
            // repeat 5 (end 6) and the lookup landing on [0,3): the loop adds [1,3), then [3,6),
            // then stops.
            int currentStart = start;
            int currentEnd = Math.min(((CellRange) segment.key).end, end);
            styler.addCellRange(currentStart, currentEnd, null);

            ++index;
            segment = columnStyles.getEntry(index);
            start = currentEnd;
        }
    }

    /**
     * Returns formula text without its namespace prefix, or null. A formulaPrefix formula is
     * returned as written after its prefix and ':='; an odfPrefix formula, or one whose text
     * before the first ':' is a registered prefix, is copied with each bracketed reference
     * replaced by translateReference output.
     */
    private String convertFormula(String formula) {
        if (formula != null) {
            if (formulaPrefix != null && formula.startsWith(formulaPrefix + ":=")) {
                return formula.substring(formulaPrefix.length() + 2);
            }
            {
                String prefix = null;
                if (odfPrefix != null && formula.startsWith(odfPrefix + ":=")) {
                    prefix = odfPrefix;
                } else {
                    int j = formula.indexOf(':');
                    if (j != -1) {
                        prefix = formula.substring(0, j);
                        if (!prefixes.contains(prefix)) {
                            prefix = null;
                        }
                    }
                }
                if (prefix != null) {
                    // Trace for prefix of and text of:=SUM([.A1:.B2]): copying starts at S, '[' at
                    // index 8 opens a reference, ':' at 12 splits it, and ']' at 16 translates
                    // 9..11 and 13..15 to A1 and B2, giving SUM(A1:B2).
                    StringBuilder formulaBuilder = new StringBuilder();
                    // Skip the prefix, the ':' and the '='
                    int i = 0 + prefix.length() + 2;
                    StringBuilder referenceBuilder = new StringBuilder();
                    int refStart = -1;
                    int refEnd = -1;
                    while (i < formula.length()) {
                        char ch = formula.charAt(i);
                        switch (ch) {
                            // A ':' outside a reference is copied; inside one it marks the split
                            // of a range.
                            case ':':
                                if (refStart >= 0) {
                                    refEnd = i;
                                } else {
                                    formulaBuilder.append(ch);
                                }
                                i++;
                                break;
                            case '[':
                                refStart = i;
                                i++;
                                break;
                            // A ']' with no open '[' is dropped. Characters inside brackets never
                            // reach the output directly; only the translated reference does.
                            case ']': {
                                if (refStart >= 0) {
                                    if (refEnd >= 0) {
                                        formulaBuilder.append(translateReference(refStart + 1, refEnd - 1, formula, false));
                                        formulaBuilder.append(":");
                                        formulaBuilder.append(translateReference(refEnd + 1, i - 1, formula, false));
                                    } else {
                                        formulaBuilder.append(translateReference(refStart + 1, i - 1, formula, false));
                                    }
                                    refStart = refEnd = -1;
                                }
                                i++;
                            }
                            break;
                            default: {
                                if (refStart == -1) // Not in reference
                                {
                                    formulaBuilder.append(ch);
                                }
                                i++;
                                break;
                            }

                        }
                    }
                    return formulaBuilder.toString();
                }
            }
        }
        return null;
    }

    /**
     * Reads formula[refStart..i] backwards, so the builder is reversed on return. Digits, then
     * letters, then '$' form the cell part; a '.' ends it and marks a sheet name, and the next
     * other character copies the sheet text in front with '!'. Example: Sheet1.A1 becomes
     * Sheet1!A1.
     */
    private static StringBuilder translateReference(int refStart, int i, String formula, boolean isNamedRange) {
        StringBuilder referenceBuilder = new StringBuilder();
        boolean number = true, letter = false, hasSheet = false;
        for (; i >= refStart; i--) {
            char ch = formula.charAt(i);
            if ((number || letter) && Character.isLetter(ch)) {
                // Named-range mode makes both parts absolute: a '$' goes in before the first
                // letter after the digits and before the '.', so .A1 becomes $A$1.
                if (isNamedRange && number && referenceBuilder.charAt(referenceBuilder.length() - 1) != '$') {
                    referenceBuilder.append('$');
                }
                referenceBuilder.append(ch);
                number = false;
                letter = true;
            } else if (number && Character.isDigit(ch)) {
                referenceBuilder.append(ch);
            } else if (ch == '.') {
                if (isNamedRange && referenceBuilder.charAt(referenceBuilder.length() - 1) != '$') {
                    referenceBuilder.append('$');
                }
                number = letter = false;
                hasSheet = true;
            } else if ((number || letter) && ch == '$') {
                referenceBuilder.append(ch);
            } else if (hasSheet) {
                // If the initial reference contains a sheet name reinsert it
                StringBuilder sheet;
                // With a '$' before the sheet name, that '$' is left out of the name and the
                // result gets '!$', so $Sheet1.A1 becomes Sheet1!$A1.
                if (formula.charAt(refStart) == '$') {
                    if (referenceBuilder.charAt(referenceBuilder.length() - 1) == '$') {
                        referenceBuilder.append("!");
                    } else {
                        referenceBuilder.append("$!");
                    }
                    sheet = referenceBuilder.reverse();
                    sheet.insert(0, formula.substring(refStart + 1, i + 1));
                } else {
                    sheet = referenceBuilder.append('!').reverse();
                    sheet.insert(0, formula.substring(refStart, i + 1));
                }
                return sheet;
            }
        }
        return referenceBuilder.reverse();
    }

    /**
     * Makes a Shape for a frame, computes its anchor from the current row and column, and pushes
     * it with sheetIndex onto the shape stacks. It returns without pushing when neither attribute
     * set is complete or the end address does not parse.
     */
    private void readFrame(Attributes attrs) {
        if (this.shapeManager == null) {
            this.shapeManager = new DrawingManager();
            // The manager is created once per sheet and passed to the sheet's a method.
            this.sheet.a(this.shapeManager);
        }
        this.currentShape = new Shape();
        final String startXStr = attrs.getValue("");
        final String startYStr = attrs.getValue("");
        final String heightStr = attrs.getValue("height");
        final String widthStr = attrs.getValue("width");
        final String endXStr = attrs.getValue("end-x");
        final String endYStr = attrs.getValue("end-y");
        final String endCellAddressStr = attrs.getValue("end-cell-address");

        // get frame offsets and dimensions
        if (startXStr != null && startYStr != null && endXStr != null && endYStr != null && endCellAddressStr != null) {
            // The end address uses '.' between sheet and cell; it becomes '!' before parsing, and
            // a null parse result drops the frame.
            org.apache.poi.hssf.b.CellRangeAddressBase endLoc = org.apache.poi.hssf.b.CellRangeAddress.a(endCellAddressStr.replace('.', '!'), this.workbook);
            if (endLoc == null) {
                return;
            }

            final int startXOffset = LengthParser.parse(startXStr);
            final int endXOffset = LengthParser.parse(endXStr);

            final int startYOffset = LengthParser.parse(startYStr);
            final int endYOffset = LengthParser.parse(endYStr);

            // The start cell is the element's current cell, the end row and column come from
            // endLoc, and each corner keeps its parsed length as offset.
            this.currentAnchor = new ShapeAnchor();
            this.currentAnchor.startColumn = this.columnIndex;
            this.currentAnchor.startColumnOffset = startXOffset;
            this.currentAnchor.endColumn = endLoc.b;
            this.currentAnchor.endColumnOffset = endXOffset;

            this.currentAnchor.startRow = this.rowIndex;
            this.currentAnchor.startRowOffset = startYOffset;
            this.currentAnchor.endRow = endLoc.a;
            this.currentAnchor.endRowOffset = endYOffset;
        } else if (startXStr != null && startYStr != null && heightStr != null && widthStr != null) {
            // every column has the same width and every row has the same height
            final int columnWidth = Math.round((this.sheet.b.getDefaultColWidth() * 6.1023f) * 12700.0f);
            final int rowHeight = Math.round(this.sheet.h() * 12700.0f);

            Rect frameRect = new Rect();
            frameRect.left = LengthParser.parse(startXStr);
            frameRect.top = LengthParser.parse(startYStr);
            frameRect.right = frameRect.left + LengthParser.parse(widthStr);
            frameRect.bottom = frameRect.top + LengthParser.parse(heightStr);

            Rect frame = new Rect();
            // frame holds the absolute position, one default column further right than
            // columnIndex; frameRect holds the offsets relative to the cell.
            frame.left = (this.columnIndex + 1) * columnWidth + frameRect.left;
            frame.top = this.rowIndex * rowHeight + frameRect.top;
            frame.right = frame.left + LengthParser.parse(widthStr);
            frame.bottom = frame.top + LengthParser.parse(heightStr);

            this.currentAnchor = new ShapeAnchor();
            // Example with columnWidth 1000, rowHeight 500, columnIndex 2, rowIndex 4 and a frame
            // at 2500, 700 sized 1200 by 300: start column 4 offset 500, end column 5 offset 700,
            // start row 5 offset 200, end row 6 offset 0.
            if (frame.top != 0 || frame.left != 0) {
                this.currentShape.setBounds(frame);

                this.currentAnchor.startColumn = this.columnIndex + frameRect.left / columnWidth;
                this.currentAnchor.startColumnOffset = frameRect.left % columnWidth;
                this.currentAnchor.endColumn = this.columnIndex + frameRect.right / columnWidth;
                this.currentAnchor.endColumnOffset = frameRect.right % columnWidth;
                this.currentAnchor.startRow = this.rowIndex + frameRect.top / rowHeight;
                this.currentAnchor.startRowOffset = frameRect.top % rowHeight;
                this.currentAnchor.endRow = this.rowIndex + frameRect.bottom / rowHeight;
                this.currentAnchor.endRowOffset = frameRect.bottom % rowHeight;
            } else {
                // At the origin the new anchor's zero start is used, and the end is found by
                // dividing the frame's right and bottom edges by the cell size.
                int endX = frame.right + this.currentAnchor.startColumnOffset;
                this.currentAnchor.endColumn = this.currentAnchor.startColumn + endX / columnWidth;
                this.currentAnchor.endColumnOffset = endX % columnWidth;

                int endY = frame.bottom + this.currentAnchor.startRowOffset;
                this.currentAnchor.endRow = this.currentAnchor.startRow + endY / rowHeight;
                this.currentAnchor.endRowOffset = endY % rowHeight;
            }
        } else {
            return;
        }

        // Both anchor branches end here: the shape takes the anchor, and its entry in shapeList is
        // popped again when the frame element ends.
        this.currentShape.setFirstRow(this.currentAnchor.startRow);
        this.currentShape.setFirstColumn(this.currentAnchor.startColumn);
        this.currentShape.setLastRow(this.currentAnchor.endRow);
        this.currentShape.setLastColumn(this.currentAnchor.endColumn);
        this.currentShape.setOffsets(this.currentAnchor.startRowOffset, this.currentAnchor.startColumnOffset, this.currentAnchor.endRowOffset, this.currentAnchor.endColumnOffset);

        this.shapeList.add(this.currentShape);
        this.shapeSheetIndexes.add(this.sheetIndex);
    }

    /**
     * Finishes the element whose state is currentState and always ends by calling the base
     * endElement.
     */
    @Override
    protected final boolean endElement(String namespaceURI, String localName) {
        if (23 == this.currentState) {
            // Repeated rows advance by their count, e.g. a row at 10 repeated 3 times puts the
            // next row at 13.
            this.rowIndex += rowRepeat;
            this.row = null;
            this.rowStyle = null;
        } else if (24 == this.currentState) {
            // Text is applied only when no typed value was set. String and unknown types give rich
            // text, 4 goes through parseBoolean with default false, 5 through Integer, 0 through
            // Double; text that fails to parse, such as abc in a float cell, leaves the cell
            // without a value.
            if (!this.valueSet && this.textBuilder != null) {
                String text = this.textBuilder.toString();

                if (this.cell != null && text != null) {
                    try {
                        if (this.cellType == 1) {
                            HSSFRichTextString richText = new HSSFRichTextString(text);
                            this.cell.a(richText);
                        } else if (this.cellType == 4) {
                            boolean boolValue = this.parseBoolean(text, false);
                            this.cell.a(boolValue);
                        } else if (this.cellType == 5) {
                            int errorCode = Integer.valueOf(text);
                            this.cell.a((byte) errorCode);
                        } else if (this.cellType == 0) {
                            double number = Double.valueOf(text);
                            this.cell.a(number);
                        } else {
                            HSSFRichTextString richText = new HSSFRichTextString(text);
                            this.cell.a(richText);
                        }
                    } catch (Throwable ignored) {
                        // Do nothing
                    }
                }
            }

            // The column advances even when no cell was made, so repeated and covered cells keep
            // the positions of later cells right.
            this.columnIndex += columnRepeat;
            this.cell = null;
            this.textBuilder = null;
            this.valueSet = false;
        } else if (22 == this.currentState) {
            this.columnIndex += columnRepeat;
        } else if (25 == this.currentState) {
            // Paragraphs join with newlines and a paragraph without text adds an empty line: a,
            // empty, b gives a\n\nb.
            if (this.textBuilder == null) {
                if (this.text == null) {
                    this.textBuilder = new StringBuilder();
                } else {
                    this.textBuilder = new StringBuilder(this.text);
                }
            } else {
                if (this.text == null) {
                    this.textBuilder.append('\n');
                } else {
                    this.textBuilder.append("\n" + this.text);
                }
            }

            // pendingText is cleared after flushText, ending text collection for this paragraph.
            this.flushText();
            this.pendingText = false;
        } else if (18 == this.currentState) {
            // Closing an open table runs styler.prepare and then one of two apply passes: fewer
            // than 150 rows uses applySmallRange, more uses applyBigRange. rowIndex counts
            // repeated rows too, so a few heavily repeated rows can pick the big pass.
            if (this.tableOpen) {
                // Override styles for the whole table according to the styles and style inheritance, gathered so far
                if (OdsContentParser.DEBUG) {
                    Log.e(OdsContentParser.TAG, "Before applying styles " + this.elapsedSeconds());
                }

                this.styler.prepare();
                SheetStyler tableStyler = this.styler;
                int rows = this.rowIndex;
                if (rows < 150) {
                    if (SheetStyler.DEBUG) {
                        Log.e(SheetStyler.TAG, "SMALL RANGE rows = " + rows);
                    }
                    tableStyler.applySmallRange();
                } else {
                    if (SheetStyler.DEBUG) {
                        Log.e(SheetStyler.TAG, "BIG RANGE rows = " + rows);
                    }
                    tableStyler.applyBigRange();
                }

                if (OdsContentParser.DEBUG) {
                    Log.e(OdsContentParser.TAG, "After applying styles " + this.elapsedSeconds());
                }

                // After the sheet's a call, a view whose horizontalMode or verticalMode is 2
                // passes its start and end cells to the sheet; an end before the start collapses
                // to the start cell.
                this.sheet.a();
                RgbMath.SheetView frame = null;
                if (this.sheetFrames != null) {
                    frame = this.sheetFrames.get(this.sheetName);
                }
                if (frame != null && (frame.horizontalMode == 2 || frame.verticalMode == 2)) {
                    if (frame.endRow >= frame.startRow && frame.endColumn >= frame.startColumn) {
                        this.sheet.a(frame.startRow, frame.startColumn, frame.endRow, frame.endColumn);
                    } else {
                        this.sheet.a(frame.startRow, frame.startColumn, frame.startRow, frame.startColumn);
                    }
                }
                // Per-sheet state is cleared so the next table starts without a sheet, manager or
                // pending shapes; columnStyles and styler are replaced when it opens.
                this.sheet = null;
                this.sheetName = null;
                this.shapeManager = null;

                this.shapeList = new ArrayList<>();
                this.shapeSheetIndexes = new ArrayList<>();
            }
            this.inTable = false;
            // Also runs for a table that was skipped.
            System.gc();
        } else if (17 == this.currentState) {
            this.inSpreadsheet = false;

            for (HSSFCell c : this.formulaCells) {
                // the formula text kept while reading is read into tokens now that every sheet is there
                try {
                    c.a(c.g());
                } catch (RuntimeException ignored) {
                    // a formula this reader can't read keeps the #NAME? it was given
                }
            }
            // The list is replaced so these cells are not read a second time by a later
            // spreadsheet element.
            this.formulaCells = new ArrayList<>();
        } else if (31 == this.currentState) {
            // For a sheet without an index nothing is nested, and the entry readFrame pushed stays
            // on the stack.
            if (this.sheetIndex < 0) {
                return super.endElement(namespaceURI, localName);
            }

            // check if the shape is drawing
            // get the parent shape from the list
            int listSize = this.shapeList.size();

            // Pops the entry readFrame pushed for this frame; what is left on top is the enclosing
            // frame, if any. lastSheetIndex is the sheetIndex stored with the popped entry.
            DrawingObject parentShape = null;
            int lastSheetIndex = 0;
            if (listSize > 0) {
                lastSheetIndex = this.shapeSheetIndexes.get(listSize - 1);
                this.shapeList.remove(listSize - 1);
                this.shapeSheetIndexes.remove(listSize - 1);

                --listSize;
                if (listSize > 0) {
                    parentShape = this.shapeList.get(listSize - 1);
                }
            }

            // if there is a parent shape, add the shape to it
            if (this.currentShape != null) {
                // A parent with no children yet is first replaced in shapeList by a DrawingObject
                // copy; then the child is added, its records are counted from lastSheetIndex, and
                // the parent becomes currentShape so the enclosing frame's end sees it.
                if (parentShape != null) {
                    if (this.currentShape instanceof DrawingObject) {
                        if (parentShape.getChildCount() == 0) {
                            DrawingObject dr = new DrawingObject();
                            dr.copyFrom(parentShape, false);
                            this.shapeList.set(listSize - 1, dr);
                            parentShape = dr;
                        }

                        parentShape.addChild(this.currentShape);
                        this.currentShape.onAttached();

                        this.sheetIndex += this.countShapeCells(lastSheetIndex);
                    }
                    this.currentShape = parentShape;
                } else if (this.shapeManager != null) {
                    // Without a parent the shape is top-level: it goes to the sheet's manager, its
                    // records are counted from sheetIndex, and currentShape is cleared. With
                    // neither parent nor manager currentShape is left as it is.
                    if (this.currentShape instanceof DrawingObject) {
                        this.currentShape.topLevel = true;
                        this.shapeManager.addShape(this.currentShape);
                        this.currentShape.onAttached();

                        this.sheetIndex += this.countShapeCells(this.sheetIndex);
                    }
                    this.currentShape = null;
                }
            }
        }

        return super.endElement(namespaceURI, localName);
    }

    @Override
    public final void startPrefixMapping(String prefix, String uri) {
        // Matches namespace URIs, not prefix names, so whatever prefix a document declares for
        // these namespaces is recognised.
        if ("urn:oasis:names:tc:opendocument:xmlns:of:1.2".equals(uri)) {
            this.odfPrefix = prefix;
        } else if ("http://schemas.microsoft.com/office/excel/formula".equals(uri)) {
            this.formulaPrefix = prefix;
        }
        this.prefixes.add(prefix);
        super.startPrefixMapping(prefix, uri);
    }

    @Override
    protected final boolean isInSpreadsheet() {
        return this.inSpreadsheet;
    }

    @Override
    protected final void startUnstyledElement(String localName, Attributes attrs) {
        // Elements without style-name never reach the base handler.
        if (attrs.getValue("style-name") != null) {
            super.startUnstyledElement(localName, attrs);
        }
    }

    /**
     * Stores a typed value from attributes and returns true only then; string, void and missing
     * types return false so the text at cell end decides.
     */
    private boolean readCellValue(Attributes atts) {
        String t = atts.getValue("value-type");
        if ("boolean".equals(t)) {
            // Boolean.parseBoolean gives true only for true in any letter case; a missing
            // attribute returns false.
            String bv = atts.getValue("boolean-value");
            if (bv != null) {
                boolean value = Boolean.parseBoolean(bv);
                this.cell.a(value);
                return true;
            }
        } else if ("currency".equals(t) || "float".equals(t) || "percentage".equals(t)) {
            // A bad number is logged and the cell falls back to its text.
            String v = atts.getValue("value");
            if (v != null) {
                try {
                    double value = Double.parseDouble(v);
                    this.cell.a(value);
                    return true;
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Cannot parse double:", e);
                }
            }
        } else if ("date".equals(t)) {
            // A 'T' picks the date-time pattern; HSSFDateUtil.getExcelDate turns the parsed Date
            // into the Excel date number stored in the cell.
            String dateString = atts.getValue("date-value");
            try {
                Date date;
                if (dateString.indexOf('T') != -1) {
                    date = dateTimeFormat.parse(dateString);
                } else {
                    date = dateFormat.parse(dateString);
                }
                double value = HSSFDateUtil.getExcelDate(date);
                this.cell.a(value);
                return true;
            } catch (ParseException e) {
                Log.e(TAG, "Cannot parse date:", e);
            }
        } else if ("time".equals(t)) {
            String timeValue = atts.getValue("time-value");
            try {
                Date date = timeFormat.parse(timeValue);
                double value = HSSFDateUtil.getExcelDate(date);
                this.cell.a(value);
                return true;
            } catch (ParseException e) {
                Log.e(TAG, "Cannot parse time:", e);
            }
        }
        return false;
    }

    /**
     * Counts records for currentShape through the sheet's a methods, but only when the
     * two-argument a call with startIndex returns true. Otherwise, and for a negative startIndex
     * or a DrawingObject without children, it returns 0; frame end adds the count to sheetIndex.
     */
    private int countShapeCells(int startIndex) {
        int cellsCount = 0;
        if (startIndex < 0) {
            return cellsCount;
        }

        if (this.currentShape instanceof Shape) {
            ArrayList<Record> records = this.sheet.a((Shape) this.currentShape);
            if (records != null) {
                int recordsCount = records.size();
                if (recordsCount > 0 && this.sheet.a(records, startIndex)) {
                    cellsCount = recordsCount;
                }
            }
        } else if (this.currentShape.getChildCount() > 0) {
            // check for child shapes
            final ArrayList<Record> records = this.sheet.a(this.currentShape);
            if (records != null) {
                int recordsCount = records.size();
                if (recordsCount > 0 && this.sheet.a(records, startIndex)) {
                    cellsCount = recordsCount;
                }
            }
        }
        return cellsCount;
    }

    private double elapsedSeconds() {
        // Milliseconds since construction in seconds, e.g. 2500 ms gives 2.5.
        return (double) (System.currentTimeMillis() - this.startTime) / 1000.0D;
    }

    /**
     * Turns an ODF range address into a reference with absolute parts and adds it to the workbook
     * as a defined name. The last ':' splits the address, and a sheet on the right part is dropped
     * because the left part names it. Example: Sheet1.A1:Sheet1.B2 becomes Sheet1!$A$1:$B$2.
     */
    private void addNamedRange(String name, String addr) {
        String formula;

        if (addr == null) {
            formula = null;
        } else {
            int i = addr.length() - 1;

            StringBuilder formulaBuilder = new StringBuilder();
            StringBuilder referenceBuilder = new StringBuilder();
            int refEnd = -1;

            //Look for :
            for (int j = 0; j < addr.length(); j++) {
                char ch = addr.charAt(j);
                if (ch == ':') {
                    refEnd = j;
                }
            }

            if (refEnd != -1) {
                formulaBuilder.append(translateReference(0, refEnd - 1, addr, true));
                formulaBuilder.append(":");
                StringBuilder ref = translateReference(refEnd + 1, i, addr, true);
                boolean hasSheet = false;
                for (int j = 0; j < ref.length(); j++) {
                    if (ref.charAt(j) == '!') {
                        hasSheet = true;
                        formulaBuilder.append(ref.substring(j + 1));
                        break;
                    }
                }
                if (!hasSheet) {
                    formulaBuilder.append(ref);
                }
            } else {
                formulaBuilder.append(translateReference(0, i, addr, true));
            }

            formula = formulaBuilder.toString();
        }

        if (formula == null) {
            return;
        }

        // Any Throwable while parsing or adding drops the name without any log entry.
        try {
            if (!formula.startsWith("=")) {
                formula = "" + formula;
            }
            Ptg[] parsed = parseFormula(this.workbook, formula);
            NameRecord definedName = new NameRecord();
            definedName.a(name);
            // Sheet number 0 is stored for every name, along with the reference text in
            // _nameDefinitionText.
            definedName.field_6_sheetNumber = 0;
            definedName.a(parsed);
            definedName._nameDefinitionText = formula;
            this.workbook.a(definedName);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Turns text into tokens: null or empty gives a single ErrPtg.e, a leading '=' sends the rest
     * to FormulaConverter.b, a number or percentage gives a NumberPtg, and anything else a
     * StringPtg.
     */
    private static Ptg[] parseFormula(HSSFWorkbook book, String pFormula) {
        // strip off any leading '='
        if (pFormula == null) {
            return new Ptg[]{ErrPtg.e, };
        }
        int pos = 0;
        if (pFormula.length() <= pos) {
            return new Ptg[]{ErrPtg.e, };
        }
        if (pFormula.charAt(pos) == '=') {
            return org.apache.poi.hssf.a.FormulaConverter.b(pFormula.substring(pos + 1), book, -1, -1, -1);
        }

        NumberPtg number = parseNumber(pFormula);
        if (number != null) {
            return new Ptg[]{number, };
        }
        try {
            // Encode the string into operands
            Ptg operand = new StringPtg(pFormula);
            return new Ptg[]{operand, };
        } catch (Throwable e) {
            return new Ptg[]{ErrPtg.e, };
        }
    }

    /**
     * Trims whitespace, strips a trailing '%' and scales by 0.01, then parses with
     * Double.parseDouble; returns null for blank text, a lone '%' or anything that does not parse.
     * Trace for " 12.5 % ": pos moves to 1, len moves to 6 at '%' and then to 4, so 12.5 is parsed
     * and scaled to 0.125.
     */
    private static NumberPtg parseNumber(String pFormula) {
        int pos = 0;
        int len = pFormula.length();
        char ch = 0;
        while (true) {
            if (pos >= len) {
                break;
            }

            ch = pFormula.charAt(pos);
            if (!Character.isWhitespace(ch)) {
                break;
            }
            pos++;
        }
        while (true) {
            len--;
            if (pos >= len) {
                break;
            }

            ch = pFormula.charAt(len);
            if (!Character.isWhitespace(ch)) {
                break;
            }

        }
        // Blank text leaves pos past len, e.g. three spaces give pos 3 and len 2.
        if (pos > len) {
            return null;
        }
        double factor;
        boolean isPercent = ch == '%';
        if (isPercent) {
            factor = 0.01D;
        } else {
            factor = 1D;
        }

        if (isPercent) {
            // A lone '%' has pos equal to len and is rejected.
            if (pos == len) {
                return null;
            }
            while (true) {
                len--;
                if (pos >= len) {
                    break;
                }

                ch = pFormula.charAt(len);
                if (!Character.isWhitespace(ch)) {
                    break;
                }

            }
            if (pos > len) {
                return null;
            }
        }
        // len is now the index of the last character kept, hence len + 1.
        String part = pFormula.substring(pos, len + 1);
        try {
            // Double.parseDouble also accepts forms such as 1e3 or NaN, which become NumberPtg
            // values as well.
            double number = Double.parseDouble(part);
            number *= factor;
            return new NumberPtg(number);
        } catch (Throwable ex) {
            return null;
        }
    }
}
