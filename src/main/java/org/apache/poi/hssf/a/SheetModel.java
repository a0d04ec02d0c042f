/*
 * Models one worksheet as an ordered list of BIFF records and aggregates, rebuilt from a
 * RecordStream and written back by writeSheet. While reading, protection, auto-filter,
 * conditional-format, data-validation and hyperlink records are lifted out into model objects.
 * Embedded chart substreams become HSSFChart objects, and their bytes are copied to the optional
 * RandomAccessFile. After reading, convertDrawings turns raw drawing records into MSODrawingRecord
 * shapes and merges OBJ/TXO pairs into TextBoxShape objects. writeSheet puts the lifted-out parts
 * back at fixed anchors and writes each chart at the position chartIndexAt computes. The editing
 * methods change records in place, so any index from indexOfSid or the insert-index helpers holds
 * only until the next edit.
 */
package org.apache.poi.hssf.a;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.util.ColorUtils;
import com.fenlerel.util.ReadOnlyIterator;
import com.dalnevia.office.excel.drawing.ChartShape;
import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.drawing.DrawingObject;
import com.dalnevia.office.excel.drawing.ImageStore;
import com.dalnevia.office.excel.drawing.PictureShape;
import com.dalnevia.office.excel.drawing.Shape;
import com.dalnevia.office.excel.drawing.TextBoxShape;
import com.dalnevia.office.excel.drawing.records.DrawingRecordConverter;
import com.dalnevia.office.excel.drawing.records.ShapeTreeWriter;
import com.dalnevia.office.excel.export.biff.ChartRecordsWriter;
import com.dalnevia.office.excel.export.biff.ExportProgress;
import com.dalnevia.office.excel.formattedText.FormattedText;
import com.dalnevia.office.excel.formattedText.FormattedTextConverter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.record.AIRecord;
import org.apache.poi.hssf.record.AreaFormatRecord;
import org.apache.poi.hssf.record.AutoFilter12Record;
import org.apache.poi.hssf.record.AutoFilterInfoRecord;
import org.apache.poi.hssf.record.AutoFilterRecord;
import org.apache.poi.hssf.record.AxisLineFormatRecord;
import org.apache.poi.hssf.record.AxisRecord;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.CF12Record;
import org.apache.poi.hssf.record.CFHeaderRecord;
import org.apache.poi.hssf.record.CFRuleRecord;
import org.apache.poi.hssf.record.CalcCountRecord;
import org.apache.poi.hssf.record.CalcModeRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.ChartFormatRecord;
import org.apache.poi.hssf.record.ChartRecord;
import org.apache.poi.hssf.record.ColumnInfoRecord;
import org.apache.poi.hssf.record.CommonObjectDataSubRecord;
import org.apache.poi.hssf.record.CondFmt12Record;
import org.apache.poi.hssf.record.ContinueRecord;
import org.apache.poi.hssf.record.DBCellRecord;
import org.apache.poi.hssf.record.DVRecord;
import org.apache.poi.hssf.record.DefaultColWidthRecord;
import org.apache.poi.hssf.record.DefaultRowHeightRecord;
import org.apache.poi.hssf.record.DeltaRecord;
import org.apache.poi.hssf.record.DimensionsRecord;
import org.apache.poi.hssf.record.DrawingGroupRecord;
import org.apache.poi.hssf.record.DrawingRecord;
import org.apache.poi.hssf.record.EOFRecord;
import org.apache.poi.hssf.record.EndSubRecord;
import org.apache.poi.hssf.record.EscherAggregate;
import org.apache.poi.hssf.record.FeatHdrRecord;
import org.apache.poi.hssf.record.FeatRecord;
import org.apache.poi.hssf.record.FilterModeRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.GridsetRecord;
import org.apache.poi.hssf.record.GroupMarkerSubRecord;
import org.apache.poi.hssf.record.GutsRecord;
import org.apache.poi.hssf.record.HyperlinkRecord;
import org.apache.poi.hssf.record.IterationRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.MSODrawingRecord;
import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.NoteRecord;
import org.apache.poi.hssf.record.NumberFormatIndexRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.ObjRecord;
import org.apache.poi.hssf.record.ObjectLinkRecord;
import org.apache.poi.hssf.record.ObjectProtectRecord;
import org.apache.poi.hssf.record.PaletteRecord;
import org.apache.poi.hssf.record.PaneRecord;
import org.apache.poi.hssf.record.PasswordRecord;
import org.apache.poi.hssf.record.PictFlagsSubRecord;
import org.apache.poi.hssf.record.PictFormatSubRecord;
import org.apache.poi.hssf.record.PrintGridlinesRecord;
import org.apache.poi.hssf.record.PrintHeadersRecord;
import org.apache.poi.hssf.record.ProtectRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordBase;
import org.apache.poi.hssf.record.RefModeRecord;
import org.apache.poi.hssf.record.RowRecord;
import org.apache.poi.hssf.record.SaveRecalcRecord;
import org.apache.poi.hssf.record.ScenarioProtectRecord;
import org.apache.poi.hssf.record.SelectionRecord;
import org.apache.poi.hssf.record.SeriesChartGroupIndexRecord;
import org.apache.poi.hssf.record.SeriesIndexRecord;
import org.apache.poi.hssf.record.SeriesLineFormatRecord;
import org.apache.poi.hssf.record.SeriesTextRecord;
import org.apache.poi.hssf.record.TextObjectRecord;
import org.apache.poi.hssf.record.TextRecord;
import org.apache.poi.hssf.record.UnknownRecord;
import org.apache.poi.hssf.record.WSBoolRecord;
import org.apache.poi.hssf.record.WindowTwoRecord;
import org.apache.poi.hssf.record.aggregates.ColumnInfoRecordsAggregate;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.record.aggregates.MergedCellsTable;
import org.apache.poi.hssf.record.aggregates.PageSettingsBlock;
import org.apache.poi.hssf.record.aggregates.RecordAggregate;
import org.apache.poi.hssf.record.aggregates.RowRecordsAggregate;
import org.apache.poi.hssf.record.aggregates.SharedValueManager;
import org.apache.poi.hssf.record.aggregates.ValueRecordsAggregate;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.usermodel.AutoFilter;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.SheetProtection;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.apache.poi.util.LittleEndian;
import org.apache.poi.util.POILogFactory;
import org.apache.poi.util.POILogger;

/**
 * Instances come only from read or createSheet, because both constructors are private. Many fields
 * (window2, dimensions, selection, columnInfo, pageSettings, rowRecords) point at objects that
 * also sit in records. Replacing such a field without changing records, or the reverse, leaves the
 * two disagreeing, and writeSheet writes what records holds.
 */
public final class SheetModel {
    /**
     * Set to true in the static block, so every "!assertionsDisabled" test below is false and its
     * AssertionError is never thrown.
     */
    private static final boolean assertionsDisabled;
    private static POILogger logger;
    /**
     * Null until addChart or insertChart first runs; getChartCount, getChart and getChartName all
     * treat null as zero charts. While reading, finishChart appends each chart in stream order,
     * and that order is the chart index that chartIndexAt and writeSheet use.
     */
    protected ArrayList<org.apache.poi.hssf.usermodel.HSSFChart> charts = null;
    /**
     * Each chart start found while reading appends records.size() at that moment, which is the
     * index in records where the chart's records would have begun.
     */
    protected ArrayList<Integer> recordOffsets = new ArrayList<>();
    /**
     * Set when a record cast to a chart record (sid 4098) is met at top level, or by
     * createSheet(true) and initStreamMode. It picks the short path in writeSheet, keeps EOF and
     * WINDOW2 records of a chart stream in records, and lets the constructor end without a WINDOW2
     * record.
     */
    public boolean streamMode = false;
    /**
     * The order of this list is the order writeSheet writes. The constructor keeps indexes into it
     * (dimRecordIdx, windowTwoIdx) that stay valid only until something is inserted before them.
     */
    protected ArrayList<RecordBase> records = null;
    protected PrintGridlinesRecord printGridlines = null;
    protected GridsetRecord gridset = null;
    protected DefaultColWidthRecord defaultColWidth = null;
    protected DefaultRowHeightRecord defaultRowHeight = null;
    protected ProtectRecord protect = null;
    protected ObjectProtectRecord objectProtect = null;
    protected ScenarioProtectRecord scenarioProtect = null;
    protected PasswordRecord password = null;
    protected WindowTwoRecord window2 = null;
    protected SelectionRecord selection = null;
    /**
     * Built on the first nextRow call and never reset, so nextRow walks the rows only once per
     * model.
     */
    private Iterator<RowRecord> rowIterator = null;
    /**
     * Cached result of getPane; freezePanes and unfreezePanes clear it together with paneRecord
     * and panesLoaded.
     */
    private org.apache.poi.hssf.b.PaneInformation panes = null;
    private PaneRecord paneRecord = null;
    /**
     * True once getPane has looked for a pane record, so a sheet without one is not searched again
     * on every call.
     */
    private boolean panesLoaded = false;
    /**
     * Set when a sid-94 record is read; that record itself is dropped and not written back.
     */
    protected boolean interfaceHeader = false;
    /**
     * The chart being filled while a chart substream is read. finishChart appends it to charts and
     * sets this back to null.
     */
    protected org.apache.poi.hssf.usermodel.HSSFChart currentChart = null;
    /**
     * File pointer of outputFile where the current chart's copied bytes begin, or -1 when there is
     * no output file or after finishChart.
     */
    protected int chartStreamOffset = -1;
    /**
     * Converter for drawing records found inside a chart substream. Its drawingManager becomes the
     * chart's manager in finishChart.
     */
    protected DrawingRecordConverter chartContext = null;
    /**
     * MSODrawingRecords converted inside the current chart substream; finishChart hands each one
     * to the chart and then drops the list.
     */
    protected ArrayList<MSODrawingRecord> shapes = null;
    /**
     * Cleared by finishChart. When non-null, a chart started by a sid-4098 record in chart mode
     * receives it through f().
     */
    private Record pendingRecord = null;
    /**
     * Highest objID seen in any ObjRecord while reading. createShapeRecords, createPictureRecords,
     * createNoteRecords and updateTextBoxes raise it by one for each new object id, and writeSheet
     * seeds ExportProgress.nextObjectId with this value plus 1.
     */
    protected int maxObjectId = -1;
    /**
     * One slot for each of columns 0 to 255, -1 meaning not yet computed; see getColumnWidth.
     */
    private int[] columnWidthCache = new int[256];
    /**
     * Reset to -1 after every record read in chart mode. readChartBody raises it for each
     * chart-format block, so the first block sees 0; a value above 0 makes the chart type passed
     * to a() become 7.
     */
    protected int categoryIndex = -1;
    /**
     * Reset to -1 like categoryIndex and raised for each series block, so the first series of a
     * chart gets 0.
     */
    protected int seriesIndex = -1;
    /**
     * Reset to -1 like categoryIndex and raised for each axis-parent block; chart-format blocks
     * inside an axis parent tie their group to the current value.
     */
    protected int axisIndex = -1;
    protected AutoFilter autoFilter = null;
    protected DrawingManager drawingManager = null;
    public org.apache.poi.hssf.usermodel.ConditionalFormats conditionalFormats = null;
    public SheetHyperlinks hyperlinks = null;
    public org.apache.poi.hssf.usermodel.DataValidations dataValidations = null;
    /**
     * Priority given to the next conditional-format rule. It starts at 1 and rises by one per
     * rule; readCondFormat12 first overwrites it with the record's own _priority.
     */
    private int cfPriority = 1;
    /**
     * Null means no row breaks; getRowBreakCount and getRowBreak both handle that.
     */
    public int[] rowBreaks = null;
    public SheetProtection protection = null;
    /**
     * Set only during construction. Chart substream records are copied into it by writeRecord, and
     * it is nulled before the constructor returns.
     */
    protected RandomAccessFile outputFile;
    /**
     * 4096-byte scratch array for writeRecord, reused for every record that fits; a larger record
     * gets its own array.
     */
    protected byte[] buffer;
    public final MergedCellsTable mergedRegions;
    /**
     * During reading this tells whether the chart substream has begun. A top-level sid-4098 record
     * or, in chart mode, a sid-2057 record sets it; any sid-10 record met in the chart readers
     * clears it.
     */
    protected boolean chartFlag;
    public ColumnInfoRecordsAggregate columnInfo;
    public DimensionsRecord dimensions;
    /**
     * The first PageSettingsBlock read at nesting depth 1, or one built on demand by
     * getPageSettings.
     */
    private PageSettingsBlock pageSettings;
    private GutsRecord guts;
    /**
     * Row aggregate built from the sheet's single run of row and cell records, or an empty one
     * when there was none.
     */
    protected final RowRecordsAggregate rowRecords;

    static {
        // Runs once per class load; the logger is only used by removeCellValue.
        assertionsDisabled = true;
        logger = POILogFactory.getLogger(SheetModel.class);
    }

    /**
     * Reads records until the closing record that brings the nesting depth back to 0, in two
     * modes. In sheet mode (inChart false) records are kept, lifted into fields or dropped. In
     * chart mode every record is copied to outFile and parsed into currentChart. After the loop,
     * default records are supplied for any the stream did not contain, and drawings are converted.
     * Every chart record needs outFile only for its byte copy; with a null outFile the chart is
     * still parsed.
     */
    private SheetModel(RecordStream recordStream, RandomAccessFile outFile, NameRecord _filter, ImageStore images, HSSFWorkbook _book) {
        // cfPriority starts at 1 for every sheet, so the first plain conditional-format rule read
        // gets priority 1.
        this.cfPriority = 1;
        this.outputFile = outFile;
        // The scratch buffer is only needed when records are copied out, so it exists only with an
        // output file.
        if (outFile != null) {
            this.buffer = new byte[4096];
        }
        this.mergedRegions = new MergedCellsTable();
        this.charts = null;
        this.streamMode = false;
        initColumnWidthCache();
        this.records = new ArrayList<>(128);
        this.chartFlag = false;
        // The workbook's InternalWorkbook, passed to every writeRecord call as the serialisation
        // context.
        InternalWorkbook rc = _book.j;
        // The record just before an OBJ of object type 5, remembered only when its a() is 236 and
        // handed to the chart that follows. It is reset after each chart ends; normal sheet
        // records leave it unchanged because they continue before the reset.
        Record lastDrawingRecord = null;
        RowRecordsAggregate aggregate = null;
        boolean inChart = false;
        // Nesting depth at top level: sid 2057 raises it and sid 10 lowers it. Cell records are
        // grouped only at depth 1, and reading stops when the depth falls back to 0.
        int aggLevel = 0;
        // Counts records with sid 236 that were kept; convertDrawings runs only when this is above
        // 0.
        int drawingRecordCount = 0;
        // Index the DimensionsRecord gets in records, used to place an empty row aggregate right
        // after it.
        int dimRecordIdx = -1;
        // Index of WINDOW2 in records, used to place a default SelectionRecord right after it.
        int windowTwoIdx = -1;
        // Index in records where the first embedded chart began; recorded once and not used
        // afterwards.
        int firstChartIdx = -1;
        readLoop:
        while (recordStream.hasNext()) {
            // The sid is only peeked so that aggregate readers (column info, page settings, merged
            // cells, row blocks) can consume the record themselves from the stream.
            int sid = recordStream.peekNextSid();
            recordDone:
            {
                if (!inChart) {
                    // The header reader also consumes the rule records that follow it, so those
                    // never reach this loop.
                    if (sid == 432) {
                        readConditionalFormatting(recordStream, recordStream.getNext(), _book);
                    } else if (sid == 433) {
                        // Records with these sids (433, 2170, 2171, 2048, 434) are consumed and
                        // dropped here; nothing is kept or written back for them.
                        recordStream.getNext();
                    } else if (sid == 2170) {
                        recordStream.getNext();
                    } else if (sid == 2171) {
                        recordStream.getNext();
                    } else if (sid == 2169) {
                        // The CondFmt12 reader likewise consumes the CF12 rule records that follow
                        // the header.
                        readCondFormat12(recordStream, recordStream.getNext(), _book);
                    } else if (sid == 440) {
                        // The hyperlink is moved into hyperlinks, created on first use, and the
                        // record itself is not kept; writeHyperlinks builds new records from the
                        // list when writing.
                        HyperlinkRecord rl = (HyperlinkRecord) recordStream.getNext();
                        if (this.hyperlinks == null) {
                            this.hyperlinks = new SheetHyperlinks();
                        }
                        int rw1 = rl.rwFirst;
                        int rw2 = rl.rwLast;
                        short col1 = rl.colFirst;
                        short col2 = rl.colLast;
                        // Arguments go rows first and columns second, matching the order
                        // writeHyperlinks reads back from the range fields.
                        org.apache.poi.hssf.b.CellRangeAddress range = new org.apache.poi.hssf.b.CellRangeAddress(rw1, rw2, col1, col2);
                        SheetHyperlinks.Hyperlink lnk = new SheetHyperlinks.Hyperlink(range, rl.g(), rl.f(), _book);
                        this.hyperlinks.a(lnk);
                    } else if (sid == 2048) {
                        recordStream.getNext();
                    } else if (sid == 125) {
                        // The aggregate consumes the whole run of column-info records from the
                        // stream, so only one record of the run is peeked here.
                        this.columnInfo = new ColumnInfoRecordsAggregate(recordStream);
                        this.records.add(this.columnInfo);
                    } else if (sid == 434) {
                        recordStream.getNext();
                    } else if (sid == 446) {
                        // The validation is moved into dataValidations and the record is not kept.
                        readDataValidation(recordStream.getNext());
                    } else {
                        // Any of these sids marks the start of the sheet's row and cell block.
                        boolean isCellRecord = sid == 6 || sid == 253 || sid == 513 || sid == 520 || sid == 545
                                || sid == 566 || sid == 638 || sid == 1212 || sid == 515 || sid == 516 || sid == 517;
                        // Only depth 1, the sheet's own substream, is grouped. A second block at
                        // that depth throws because the sheet can hold only one row aggregate.
                        if (isCellRecord && aggLevel == 1) {
                            if (aggregate != null) {
                                throw new RuntimeException("row/cell records found in the wrong place");
                            }
                            // The reader consumes the whole row/cell run from the stream.
                            // Merged-cell data gathered by it goes into the shared table, and the
                            // aggregate is built over a fresh RecordStream on the collected
                            // records.
                            RowBlocksReader rowBlocks = new RowBlocksReader(recordStream);
                            this.mergedRegions.a(rowBlocks.c);
                            aggregate = new RowRecordsAggregate(new RecordStream(rowBlocks.a, 0), rowBlocks.b);
                            this.records.add(aggregate);
                        } else if (PageSettingsBlock.a(sid)) {
                            PageSettingsBlock pageSettingsBlock = new PageSettingsBlock(recordStream);
                            if (aggLevel == 1 && this.pageSettings == null) {
                                this.pageSettings = pageSettingsBlock;
                            }
                            this.records.add(pageSettingsBlock);
                        } else if (sid == 229) {
                            // Merged-cell records go into the shared table rather than records;
                            // the table itself is placed into records by RecordOrderer at the end
                            // of the constructor.
                            this.mergedRegions.a(recordStream);
                        } else {
                            // Every other sid is taken as a single record. Only the branches below
                            // that fall through to records.add keep it.
                            Record rec = recordStream.getNext();
                            if (sid == 155) {
                                // Both sid 155 and sid 157 build the AutoFilter from the filter
                                // name record. Only the first call creates one, and neither record
                                // is kept.
                                initAutoFilter(_filter);
                            } else if (sid == 157) {
                                initAutoFilter(_filter);
                            } else if (sid == 158) {
                                // Example: if autoFilter.c() returns 3 and fr.e() returns 2, the
                                // filter is stored for column 5; a negative c() counts as 0, so
                                // the column is just e().
                                try {
                                    AutoFilterRecord fr = (AutoFilterRecord) rec;
                                    if (fr != null && this.autoFilter != null) {
                                        int firstCol = this.autoFilter.c();
                                        if (firstCol < 0) {
                                            firstCol = 0;
                                        }
                                        int pos = firstCol + fr.e();
                                        // When k() is true a top-10 filter is built from the
                                        // record's numbers. Otherwise a custom filter gets up to
                                        // two conditions, each read only when its raw byte array
                                        // is non-null.
                                        if (fr.k()) {
                                            AutoFilter.Top10Filter topFilter = new AutoFilter.Top10Filter();
                                            topFilter.a(pos);
                                            topFilter.b(fr.l());
                                            topFilter.a(fr.m());
                                            topFilter.b(fr.n());
                                            this.autoFilter.a(pos, topFilter);
                                        } else {
                                            AutoFilter.CustomFilter sf = new AutoFilter.CustomFilter();
                                            sf.a(fr);
                                            sf.a(pos);
                                            sf.a(fr.f());
                                            byte[] fla = fr.g();
                                            String val = fr.h();
                                            if (fla != null) {
                                                sf.a(readFilterCriterion(fla, val));
                                            }
                                            byte[] flb = fr.i();
                                            String vb = fr.j();
                                            if (flb != null) {
                                                sf.b(readFilterCriterion(flb, vb));
                                            }
                                            this.autoFilter.a(pos, sf);
                                        }
                                    }
                                } catch (Throwable th) {
                                    clearAutoFilter();
                                }
                            } else if (sid == 2174) {
                                try {
                                    // Same rule as above: a failing AutoFilter12 record removes
                                    // the whole filter.
                                    readAutoFilter12((AutoFilter12Record) rec);
                                } catch (Throwable th2) {
                                    clearAutoFilter();
                                }
                            } else if (sid != 523) {
                                if (sid == 94) {
                                    this.interfaceHeader = true;
                                } else {
                                    if (sid == 2057) {
                                        // The opening record is also kept, since it falls through
                                        // to records.add.
                                        aggLevel++;
                                    } else if (sid == 10) {
                                        // A closing record that brings the depth back to 0 is the
                                        // last record kept and ends reading. A nested one is kept
                                        // and reading goes on.
                                        if (--aggLevel == 0) {
                                            this.records.add(rec);
                                            break readLoop;
                                        }
                                    } else if (sid == 512) {
                                        // An empty column-info aggregate is placed before the
                                        // dimensions record when none has been seen yet. This
                                        // gives the default column width an anchor to be inserted
                                        // in front of, and writeSheet refuses a list without it.
                                        if (this.columnInfo == null) {
                                            this.columnInfo = new ColumnInfoRecordsAggregate();
                                            this.records.add(this.columnInfo);
                                        }
                                        this.dimensions = (DimensionsRecord) rec;
                                        // records.size() before the record is added at the end of
                                        // this branch, so it is the index the DimensionsRecord
                                        // will have.
                                        dimRecordIdx = this.records.size();
                                    } else if (sid == 85) {
                                        this.defaultColWidth = (DefaultColWidthRecord) rec;
                                    } else if (sid == 549) {
                                        this.defaultRowHeight = (DefaultRowHeightRecord) rec;
                                    } else if (sid == 43) {
                                        this.printGridlines = (PrintGridlinesRecord) rec;
                                    } else if (sid == 130) {
                                        this.gridset = (GridsetRecord) rec;
                                    } else if (sid == 29) {
                                        this.selection = (SelectionRecord) rec;
                                    } else if (sid == 574) {
                                        this.window2 = (WindowTwoRecord) rec;
                                        // Same as dimRecordIdx: the index WINDOW2 gets once it is
                                        // added below.
                                        windowTwoIdx = this.records.size();
                                    } else if (sid == 18) {
                                        // The protection records (this one and the three
                                        // following) are not kept in records; the continue skips
                                        // the add. Their state moves into protection, and
                                        // writeSheet rebuilds them in front of
                                        // DefaultColWidthRecord. A record that says protected
                                        // clears protection.a, which later makes writeSheet emit a
                                        // ProtectRecord.
                                        this.protect = (ProtectRecord) rec;
                                        if (this.protection == null) {
                                            this.protection = new SheetProtection();
                                        }
                                        this.protection.a = !this.protect.f();
                                        continue;
                                    } else if (sid == 99) {
                                        // Not kept in records. The f() value becomes the objects
                                        // lock, and writeSheet writes a new ObjectProtectRecord
                                        // from it.
                                        this.objectProtect = (ObjectProtectRecord) rec;
                                        if (this.protection == null) {
                                            this.protection = new SheetProtection();
                                        }
                                        boolean fe = this.objectProtect.f();
                                        this.protection.lockObjects(fe);
                                        continue;
                                    } else if (sid == 221) {
                                        // Not kept in records. The f() value becomes the scenarios
                                        // lock, and writeSheet writes a new ScenarioProtectRecord
                                        // from it.
                                        this.scenarioProtect = (ScenarioProtectRecord) rec;
                                        if (this.protection == null) {
                                            this.protection = new SheetProtection();
                                        }
                                        boolean fs = this.scenarioProtect.f();
                                        this.protection.lockScenarios(fs);
                                        continue;
                                    } else if (sid == 19) {
                                        // Only the low 16 bits are stored, so a password field of
                                        // -1 is kept as 65535.
                                        this.password = (PasswordRecord) rec;
                                        if (this.protection == null) {
                                            this.protection = new SheetProtection();
                                        }
                                        this.protection.setPasswordHash(this.password.field_1_password & 0xffff);
                                        continue;
                                    } else if (sid == 2151) {
                                        // Only an _isf of 2 is lifted into protection: bits 0 to
                                        // 14 of _enhancedProtection feed the fifteen lock setters
                                        // in order, and the record is dropped. A header with any
                                        // other _isf is kept as an ordinary record.
                                        FeatHdrRecord hdr = (FeatHdrRecord) rec;
                                        if (hdr._isf == 2) {
                                            if (this.protection == null) {
                                                this.protection = new SheetProtection();
                                            }
                                            boolean f0 = FeatHdrRecord.a(0, hdr._enhancedProtection);
                                            this.protection.lockObjects(f0);
                                            boolean f1 = FeatHdrRecord.a(1, hdr._enhancedProtection);
                                            this.protection.lockScenarios(f1);
                                            boolean f2 = FeatHdrRecord.a(2, hdr._enhancedProtection);
                                            this.protection.lockFormatCells(f2);
                                            boolean f3 = FeatHdrRecord.a(3, hdr._enhancedProtection);
                                            this.protection.lockFormatColumns(f3);
                                            boolean f4 = FeatHdrRecord.a(4, hdr._enhancedProtection);
                                            this.protection.lockFormatRows(f4);
                                            boolean f5 = FeatHdrRecord.a(5, hdr._enhancedProtection);
                                            this.protection.lockInsertColumns(f5);
                                            boolean f6 = FeatHdrRecord.a(6, hdr._enhancedProtection);
                                            this.protection.lockInsertRows(f6);
                                            boolean f7 = FeatHdrRecord.a(7, hdr._enhancedProtection);
                                            this.protection.lockInsertHyperlinks(f7);
                                            boolean f8 = FeatHdrRecord.a(8, hdr._enhancedProtection);
                                            this.protection.lockDeleteColumns(f8);
                                            boolean f9 = FeatHdrRecord.a(9, hdr._enhancedProtection);
                                            this.protection.lockDeleteRows(f9);
                                            boolean f10 = FeatHdrRecord.a(10, hdr._enhancedProtection);
                                            this.protection.lockSelectLockedCells(f10);
                                            boolean f11 = FeatHdrRecord.a(11, hdr._enhancedProtection);
                                            this.protection.lockSort(f11);
                                            boolean f12 = FeatHdrRecord.a(12, hdr._enhancedProtection);
                                            this.protection.lockAutoFilter(f12);
                                            boolean f13 = FeatHdrRecord.a(13, hdr._enhancedProtection);
                                            this.protection.lockPivotTables(f13);
                                            boolean f14 = FeatHdrRecord.a(14, hdr._enhancedProtection);
                                            this.protection.lockSelectUnlockedCells(f14);
                                            continue;
                                        }
                                    } else if (sid == 2152) {
                                        // A FeatRecord with _isf 2 becomes a protected range when
                                        // range2.a(feat) returns true, and is dropped either way.
                                        // Other kinds are kept.
                                        FeatRecord feat = (FeatRecord) rec;
                                        if (feat._isf == 2) {
                                            if (this.protection == null) {
                                                this.protection = new SheetProtection();
                                            }
                                            SheetProtection.ProtectedRange range2 = new SheetProtection.ProtectedRange();
                                            range2.a = false;
                                            if (range2.a(feat)) {
                                                this.protection.a(range2);
                                            }
                                            continue;
                                        }
                                    } else if (sid == 236) {
                                        // Drawing records are kept as they are; convertDrawings
                                        // later replaces them in records with converted
                                        // MSODrawingRecords.
                                        drawingRecordCount++;
                                    } else if (sid == 93) {
                                        // The ObjRecord is kept unless it has object type 5. Such
                                        // an OBJ is not kept: it starts chart mode with a fresh
                                        // converter and with chartFlag false, so the next record
                                        // in chart mode must be the chart's opening record (sid
                                        // 2057).
                                        ObjRecord obj = (ObjRecord) rec;
                                        int oid = obj.objID;
                                        if (oid > this.maxObjectId) {
                                            this.maxObjectId = oid;
                                        }
                                        if (obj.objType == 5) {
                                            this.chartContext = new DrawingRecordConverter(null);
                                            this.shapes = new ArrayList<>();
                                            this.chartFlag = false;
                                            this.currentChart = null;
                                            if (firstChartIdx < 0) {
                                                firstChartIdx = this.records.size();
                                            }
                                            // records is never empty here, because the sheet's
                                            // opening record is added before any OBJ can be read.
                                            RecordBase lastBase = this.records.get(this.records.size() - 1);
                                            if (lastBase instanceof Record) {
                                                Record lastBaseRecord = (Record) lastBase;
                                                if (lastBaseRecord.a() == 236) {
                                                    lastDrawingRecord = lastBaseRecord;
                                                }
                                            }
                                            // Taken before any chart record is copied, so the
                                            // offset points at the first byte of this chart in
                                            // outFile.
                                            this.chartStreamOffset = currentFilePosition();
                                            int chartIdx = this.records.size();
                                            // Index in records at which this chart starts; the
                                            // chart's own records are not added to records.
                                            this.recordOffsets.add(new Integer(chartIdx));
                                            inChart = true;
                                            continue;
                                        }
                                    } else if (sid == 4098) {
                                        // A chart record at top level starts chart mode at once,
                                        // with chartFlag already true because no separate opening
                                        // record is expected first.
                                        this.chartContext = new DrawingRecordConverter(null);
                                        this.shapes = new ArrayList<>();
                                        this.chartFlag = true;
                                        this.currentChart = new org.apache.poi.hssf.usermodel.HSSFChart();
                                        this.currentChart.e(false);
                                        this.chartStreamOffset = currentFilePosition();
                                        int chartIdx2 = this.records.size();
                                        this.recordOffsets.add(new Integer(chartIdx2));
                                        // The chart is told the output file and its start offset
                                        // only when a file exists; currentFilePosition returns -1
                                        // otherwise.
                                        if (this.chartStreamOffset >= 0) {
                                            this.currentChart.a(this.outputFile, this.chartStreamOffset);
                                        }
                                        // The chart record itself is the first record copied for
                                        // this chart.
                                        writeRecord(rec, rc);
                                        // Gets the drawing record remembered from a preceding
                                        // type-5 OBJ, or null when there was none.
                                        this.currentChart.e(lastDrawingRecord);
                                        applyChartBounds(rec);
                                        // Stream mode must be on before readChartBody and
                                        // readSeriesData run, because they keep EOF and WINDOW2
                                        // records in records only in stream mode.
                                        this.streamMode = true;
                                        // readChartBody returns true when more chart-level records
                                        // follow, which keeps the loop in chart mode.
                                        inChart = readChartBody(recordStream, rc);
                                        if (!inChart) {
                                            if (this.currentChart != null) {
                                                // getChartCount is read before finishChart appends
                                                // the chart, so it is the index the chart will get;
                                                // with two charts already stored, c() receives 2.
                                                this.currentChart.c(getChartCount(), this.streamMode);
                                            }
                                            finishChart();
                                            inChart = false;
                                            // Leaves the block to the lastDrawingRecord reset, so
                                            // the next chart starts with no remembered drawing.
                                            break recordDone;
                                        }
                                        continue;
                                    }
                                    this.records.add(rec);
                                }
                            }
                        }
                    }
                    // Every sheet-mode record ends here, skipping the reset of lastDrawingRecord,
                    // so a remembered drawing survives until its chart ends.
                    continue;
                }
                // Chart mode: every record is read in full, and most are copied to outFile.
                Record rec2 = recordStream.getNext();
                if (sid == 512) {
                    // Inside a chart, dimensions are copied. In stream mode they also become the
                    // sheet's dimensions, with an empty column-info aggregate created if none
                    // exists yet; the record is still not added to records.
                    writeRecord(rec2, rc);
                    if (this.streamMode) {
                        if (this.columnInfo == null) {
                            this.columnInfo = new ColumnInfoRecordsAggregate();
                        }
                        this.dimensions = (DimensionsRecord) rec2;
                        dimRecordIdx = this.records.size();
                    }
                } else if (sid == 574) {
                    // A WINDOW2 inside chart mode is kept in records and not copied to the file.
                    this.window2 = (WindowTwoRecord) rec2;
                    this.records.add(rec2);
                } else {
                    writeRecord(rec2, rc);
                }
                // The three block counters restart for every record read here, so they are only
                // counted within one readChartBody call.
                this.categoryIndex = -1;
                this.seriesIndex = -1;
                this.axisIndex = -1;
                // Before the substream begins, only an opening record (sid 2057) keeps chart mode.
                // Any other record ends it, and finishChart then does nothing besides clearing
                // pendingRecord, because no chart exists yet.
                if (!this.chartFlag) {
                    if (sid == 2057) {
                        this.chartFlag = true;
                        inChart = true;
                    } else {
                        inChart = false;
                    }
                } else if (sid != 10) {
                    // Drawings inside the substream are converted with the image store and
                    // collected for the chart. A result of null is dropped.
                    if (sid == 236) {
                        MSODrawingRecord shape = this.chartContext.convert((DrawingRecord) rec2, images);
                        if (shape != null) {
                            this.shapes.add(shape);
                        }
                    }
                    // A chart record inside the substream starts a new HSSFChart, then
                    // readChartBody reads its body.
                    if (sid == 4098) {
                        this.currentChart = new org.apache.poi.hssf.usermodel.HSSFChart();
                        this.currentChart.e(false);
                        this.currentChart.e(lastDrawingRecord);
                        if (this.chartStreamOffset >= 0) {
                            this.currentChart.a(this.outputFile, this.chartStreamOffset);
                        }
                        if (this.pendingRecord != null) {
                            this.currentChart.f(this.pendingRecord);
                        }
                        applyChartBounds(rec2);
                        inChart = readChartBody(recordStream, rc);
                    } else if (sid == 512) {
                        inChart = readSeriesData(recordStream, rec2, rc);
                    } else {
                        inChart = true;
                    }
                } else {
                    // The closing record ends the substream and chart mode.
                    this.chartFlag = false;
                    inChart = false;
                }
                // Still in chart mode: the next record is read as part of the chart.
                if (inChart) {
                    continue;
                }
                // Same index rule as at the top-level chart start: the chart count before
                // finishChart appends this chart.
                if (this.currentChart != null) {
                    this.currentChart.c(getChartCount(), this.streamMode);
                }
                finishChart();
            }
            lastDrawingRecord = null;
        }
        // After reading, the output file and buffer are released, so any later writeRecord call
        // writes nothing.
        this.outputFile = null;
        this.buffer = null;
        // Captured because the fields are used below in a fixed state; stream mode adds fewer
        // records to the list.
        boolean _streamMode = this.streamMode;
        if (this.dimensions == null) {
            this.dimensions = createDimensions();
        }
        // A normal sheet without WINDOW2 is rejected. In stream mode a default one is created and
        // appended.
        if (this.window2 == null) {
            if (!this.streamMode) {
                throw new RuntimeException("WINDOW2 was not found");
            }
            this.window2 = createWindowTwo();
            this.records.add(this.window2);
        }
        // A default selection is created only when WINDOW2 was read at an index above 0. In normal
        // mode it is inserted right after WINDOW2, or one record later when the record after
        // WINDOW2 has a() equal to 2187.
        if (this.selection == null && windowTwoIdx > 0) {
            this.selection = createSelection();
            if (!_streamMode) {
                int nextIdx = windowTwoIdx + 1;
                RecordBase recordBase = this.records.get(nextIdx);
                int insertAfter = recordBase instanceof Record && ((Record) recordBase).a() == 2187 ? nextIdx : windowTwoIdx;
                this.records.add(insertAfter + 1, this.selection);
            }
        }
        // Without cell records, an empty aggregate is placed right after the dimensions record in
        // normal mode, so getRowInsertIndex and writeSheet still find a row block.
        if (aggregate == null) {
            aggregate = new RowRecordsAggregate();
            if (!_streamMode) {
                this.records.add(dimRecordIdx + 1, aggregate);
            }
        }
        // These defaults exist only as fields; they are not added to records, but for the default
        // column width, in front of the column widths: writeSheet writes the protection there.
        if (this.defaultColWidth == null) {
            this.defaultColWidth = createDefaultColWidth();
            // writeSheet throws when no DefaultColWidthRecord is in records, so this insertion is
            // what lets a sheet read without one be written. It only happens when the column-info
            // aggregate is in records, which the sid-512 branch ensures.
            if (!_streamMode && this.records.contains(this.columnInfo)) {
                this.records.add(this.records.indexOf(this.columnInfo), this.defaultColWidth);
            }
        }
        if (this.guts == null) {
            this.guts = createGuts();
        }
        if (this.defaultRowHeight == null) {
            this.defaultRowHeight = createDefaultRowHeight();
        }
        if (this.columnInfo == null) {
            this.columnInfo = new ColumnInfoRecordsAggregate();
        }
        // Drawing conversion needs the charts already collected, because drawings that belong to a
        // chart are matched against them.
        if (drawingRecordCount > 0) {
            convertDrawings(images, _book);
        }
        // rowRecords is final, so it is assigned once here, after the optional empty aggregate has
        // been created.
        this.rowRecords = aggregate;
        // Places the merged-cells table into records at the position RecordOrderer picks; until
        // now the table was filled but not listed.
        RecordOrderer.addNewSheetRecord(this.records, this.mergedRegions);
    }

    /**
     * Builds a blank sheet. In normal mode each default record is added to records in write order,
     * ending with the merged-cells table and the closing record. In stream mode only the BOF (type
     * 32), a ProtectRecord, WINDOW2 and the closing record go into records. The other defaults are
     * kept only as fields, and the created records that are not assigned are discarded.
     */
    private SheetModel(boolean _streamMode) {
        this.mergedRegions = new MergedCellsTable();
        initColumnWidthCache();
        this.records = new ArrayList<>(32);
        if (!_streamMode) {
            this.streamMode = false;
            // Normal sheets use BOF type 16 and stream sheets type 32.
            this.records.add(createBof((short) 16));
            this.records.add(createCalcMode());
            this.records.add(createCalcCount());
            this.records.add(createRefMode());
            this.records.add(createIteration());
            this.records.add(createDelta());
            this.records.add(createSaveRecalc());
            this.records.add(createPrintHeaders());
            this.printGridlines = createPrintGridlines();
            this.records.add(this.printGridlines);
            this.gridset = createGridset();
            this.records.add(this.gridset);
            this.guts = createGuts();
            this.records.add(this.guts);
            this.defaultRowHeight = createDefaultRowHeight();
            this.records.add(this.defaultRowHeight);
            this.records.add(createWsBool());
            this.pageSettings = new PageSettingsBlock();
            this.records.add(this.pageSettings);
            this.defaultColWidth = createDefaultColWidth();
            this.records.add(this.defaultColWidth);
            ColumnInfoRecordsAggregate columns = new ColumnInfoRecordsAggregate();
            this.records.add(columns);
            this.columnInfo = columns;
            this.dimensions = createDimensions();
            this.records.add(this.dimensions);
            this.rowRecords = new RowRecordsAggregate();
            this.records.add(this.rowRecords);
            this.records.add(this.window2 = createWindowTwo());
            this.selection = createSelection();
            this.records.add(this.selection);
            // The merged-cells table sits just before the closing record, which is where
            // writeSheet's viewEndIdx scan can stop on it.
            this.records.add(this.mergedRegions);
            this.records.add(EOFRecord.a);
            return;
        }
        this.streamMode = true;
        this.records.add(createBof((short) 32));
        // These defaults are built and thrown away in stream mode; only the assigned ones below
        // are kept, as fields.
        createCalcMode();
        createCalcCount();
        createRefMode();
        createIteration();
        createDelta();
        createSaveRecalc();
        createPrintHeaders();
        this.printGridlines = createPrintGridlines();
        this.gridset = createGridset();
        this.guts = createGuts();
        this.defaultRowHeight = createDefaultRowHeight();
        createWsBool();
        this.pageSettings = new PageSettingsBlock();
        // The only protection record a stream-mode sheet carries.
        ProtectRecord protect = new ProtectRecord();
        this.records.add(protect);
        this.defaultColWidth = createDefaultColWidth();
        this.columnInfo = new ColumnInfoRecordsAggregate();
        this.dimensions = createDimensions();
        this.rowRecords = new RowRecordsAggregate();
        this.records.add(this.window2 = createWindowTwo());
        this.selection = createSelection();
        this.records.add(EOFRecord.a);
    }

    /**
     * The single entry point for parsing. All the work happens in the private constructor.
     */
    public static SheetModel read(RecordStream recordStream, RandomAccessFile outFile, NameRecord _filter, ImageStore images, HSSFWorkbook _book) {
        return new SheetModel(recordStream, outFile, _filter, images, _book);
    }

    /**
     * Creates the hyperlink list only once, keeping any links read from the file.
     */
    public final void initHyperlinks() {
        if (this.hyperlinks != null) {
            return;
        }
        this.hyperlinks = new SheetHyperlinks();
    }

    /**
     * Turns the last shape of a drawing record into a TextBoxShape carrying the text, alignment
     * and fill from its TXO, and replaces that shape in the drawing's list. It returns false,
     * leaving everything unchanged, on any null input, an empty shape list, a last shape without
     * text, text that fails conversion, or any exception. The caller removes the OBJ and TXO
     * records only on true.
     */
    private boolean attachTextBox(MSODrawingRecord leadRec, ObjRecord objRecord, TextObjectRecord textRecord, HSSFWorkbook _book) {
        if (this.drawingManager == null) {
            return false;
        }
        if (leadRec == null) {
            return false;
        }
        if (objRecord == null) {
            return false;
        }
        if (textRecord == null) {
            return false;
        }
        if (_book == null) {
            return false;
        }
        try {
            ArrayList<Shape> shapes2 = leadRec._shapes;
            if (shapes2 == null) {
                return false;
            }
            int last = shapes2.size() - 1;
            if (last < 0) {
                return false;
            }
            Shape shape = shapes2.get(last);
            if (shape == null) {
                return false;
            }
            if (!shape.hasText()) {
                return false;
            }
            HSSFRichTextString richText2 = textRecord._text;
            if (richText2 == null) {
                return false;
            }
            FormattedText fText = FormattedTextConverter.fromRichText(_book, richText2);
            if (fText == null) {
                return false;
            }
            // The TXO value from f() maps 2, 3 and 4 to alignments 1, 2 and 3; any other value
            // becomes 0. updateTextBoxes maps them back the other way.
            int alignment;
            switch (textRecord.f()) {
                case 2:
                    alignment = 1;
                    break;
                case 3:
                    alignment = 2;
                    break;
                case 4:
                    alignment = 3;
                    break;
                default:
                    alignment = 0;
                    break;
            }
            TextBoxShape textBox = new TextBoxShape(shape);
            textBox.text = fText;
            textBox.horizontalAlignment = alignment;
            // the TXO's vertical place (1 top, 2 centre, 3 bottom) and the shape's fill (BGR; fFilled off: none)
            textBox.verticalAlignment = Math.max(0, Math.min(2, ((textRecord.field_1_options >> 4) & 7) - 1));
            // Properties are read in order, so a later matching property overrides an earlier one.
            // Example: value 0x00FF8040 swaps its low and third bytes and becomes 0xFF4080FF,
            // while a value with a non-zero top byte is ignored.
            for (Shape.Property p : shape.getProperties()) {
                if (p.id == 0x181 && (p.value & 0xFF000000) == 0)
                    textBox.fillColor = 0xFF000000 | (p.value & 0xFF) << 16 | p.value & 0xFF00 | (p.value >> 16) & 0xFF;
                else if (p.id == 0x1BF && (p.value & 0x00100010) == 0x00100000)
                    textBox.fillColor = 0;
            }
            textBox.setObjRecord(objRecord);
            textBox.setTextObjectRecord(textRecord);
            shapes2.set(last, textBox);
            // Both the replaced shape and the new text box are passed to the manager so it can
            // update its own copies of them.
            this.drawingManager.updateShape(shape);
            this.drawingManager.updateShape(textBox);
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Walks records once, converting raw drawing records in place. A drawing that belongs to a
     * chart is converted into the chart's MSODrawingRecord and removed from records. Other
     * drawings are replaced by their converted form, or removed when conversion returns null. A
     * drawing, a text-box OBJ and a TXO at consecutive indexes become one TextBoxShape, and the
     * OBJ and TXO are removed. count is kept equal to records.size() through every removal.
     */
    private void convertDrawings(ImageStore images, HSSFWorkbook _book) {
        DrawingRecordConverter conv = new DrawingRecordConverter(this.drawingManager);
        int count = this.records.size();
        MSODrawingRecord lastMSODrawingRecord = null;
        ObjRecord lastObjRecord = null;
        int i = 0;
        // A text box is an MSODRAWING followed by an OBJ and a TXO record
        outer:
        while (true) {
            // Reset on every restart of the outer loop. Any i minus -11 is at least 11, so the
            // distance checks of 1 and 2 can only match after a new drawing has been seen.
            int lastMSODrawingRecordIdx = -11;
            while (i < count) {
                RecordBase recordBase = this.records.get(i);
                if (!(recordBase instanceof Record)) {
                    i++;
                    continue;
                }
                Record record = (Record) recordBase;
                short sid = record.a();
                if (sid == 236) {
                    DrawingRecord chartDrawingRecord = (DrawingRecord) record;
                    org.apache.poi.hssf.usermodel.HSSFChart chart = null;
                    // A chart remembers the drawing before its OBJ (chart.A()), and the match is
                    // by identity, so only that exact record object counts.
                    if (chartDrawingRecord != null && this.charts != null) {
                        int chartCount = this.charts.size();
                        if (chartCount > 0) {
                            for (int ii = 0; ii < chartCount; ii++) {
                                org.apache.poi.hssf.usermodel.HSSFChart chart2 = this.charts.get(ii);
                                if (chart2 != null && chart2.A() == chartDrawingRecord) {
                                    chart = chart2;
                                    break;
                                }
                            }
                        }
                    }
                    if (chart != null) {
                        if (chart != null) {
                            DrawingRecord chartDrawingRecord2 = chart.A();
                            if (chartDrawingRecord2 != null) {
                                // The drawing is converted with the chart itself as context; a
                                // null result clears the chart's drawing. The first manager
                                // produced is kept for the sheet.
                                MSODrawingRecord chartMSODrawingRecord = conv.convert(chartDrawingRecord2, images, chart);
                                if (chartMSODrawingRecord != null) {
                                    if (this.drawingManager == null) {
                                        this.drawingManager = conv.drawingManager;
                                    }
                                    chart.a(chartMSODrawingRecord);
                                } else {
                                    chart.a((MSODrawingRecord) null);
                                }
                            }
                        }
                        // The chart's drawing is removed from records because the chart writes its
                        // own drawing. i stays put, so the record that moved into this slot is
                        // examined next.
                        this.records.remove(i);
                        count--;
                        continue;
                    }
                    // An ordinary drawing is replaced in place. lastObjRecord is cleared, so only
                    // an OBJ directly after this drawing can start a text box.
                    MSODrawingRecord converted = conv.convert(chartDrawingRecord, images);
                    this.records.remove(i);
                    if (converted != null) {
                        this.records.add(i, converted);
                        lastMSODrawingRecordIdx = i;
                        lastObjRecord = null;
                        i++;
                        lastMSODrawingRecord = converted;
                        continue;
                    }
                    count--;
                    continue;
                }
                // Only the record right after the drawing is checked. It counts as a text box when
                // it has exactly two subrecords: a common-object record with object type 6, then
                // an end record.
                if (sid == 93 && lastMSODrawingRecord != null) {
                    if (i - lastMSODrawingRecordIdx == 1) {
                        ObjRecord objrec = (ObjRecord) record;
                        boolean isTextBoxObj = false;
                        if (objrec != null) {
                            List<Record> subrecords = objrec.subrecords;
                            if (subrecords != null && subrecords.size() == 2) {
                                Record subrecord0 = subrecords.get(0);
                                if (subrecord0 instanceof CommonObjectDataSubRecord
                                        && ((CommonObjectDataSubRecord) subrecord0).field_1_objectType == 6) {
                                    isTextBoxObj = subrecords.get(1) instanceof EndSubRecord;
                                }
                            }
                        }
                        if (isTextBoxObj) {
                            lastObjRecord = objrec;
                        }
                        i++;
                        continue;
                    }
                }
                // A TXO exactly two places after the drawing completes the triple. Example:
                // drawing at 10, OBJ at 11, TXO at 12. On success i steps back to 11, both removes
                // take the OBJ and the TXO, and the record that was at 13 is examined next.
                if (sid == 438 && lastObjRecord != null && i - lastMSODrawingRecordIdx == 2) {
                    if (this.drawingManager == null) {
                        this.drawingManager = conv.drawingManager;
                    }
                    if (attachTextBox(lastMSODrawingRecord, lastObjRecord, (TextObjectRecord) record, _book)) {
                        i--;
                        this.records.remove(i);
                        this.records.remove(i);
                        count -= 2;
                    } else {
                        i++;
                    }
                    lastMSODrawingRecord = null;
                    lastObjRecord = null;
                    // Restarting the outer loop resets the drawing index, so a second TXO cannot
                    // join the same drawing.
                    continue outer;
                }
                i++;
            }
            // The sheet takes the converter's manager even when nothing was converted, so
            // drawingManager is set after every call.
            if (this.drawingManager == null) {
                this.drawingManager = conv.drawingManager;
            }
            return;
        }
    }

    /**
     * Copies one record's bytes to outputFile when a file is open, and does nothing otherwise. The
     * value of b() sizes the write; records larger than the shared 4096-byte buffer get their own
     * array. IOException is rethrown unchecked, which aborts the constructor.
     */
    private void writeRecord(Record record, InternalWorkbook rc) {
        if (this.outputFile != null) {
            try {
                int len = record.b();
                if (len <= this.buffer.length) {
                    byte[] arr = this.buffer;
                    record.a(0, arr, rc);
                    this.outputFile.write(arr, 0, len);
                } else {
                    byte[] arr2 = new byte[len];
                    record.a(0, arr2, rc);
                    this.outputFile.write(arr2, 0, len);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns the output file's current pointer, cast to int, or -1 when there is no file or the
     * pointer cannot be read. Callers use values below 0 as "no offset".
     */
    private int currentFilePosition() {
        if (this.outputFile != null) {
            try {
                return (int) this.outputFile.getFilePointer();
            } catch (Throwable th) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns the index of the first merged region after startIx that overlaps range, or -1; pass
     * -1 to search from the start. Overlap is inclusive on both spans: a range spanning 2 to 5
     * meets one spanning 5 to 8.
     */
    public final int findMergedRegion(org.apache.poi.hssf.b.CellRangeAddress range, int startIx) {
        MergedCellsTable mcrt = this.mergedRegions;
        for (int i = startIx + 1; i < mcrt.a(); i++) {
            org.apache.poi.hssf.b.CellRangeAddressBase tmpRange = mcrt.a(i);
            if (tmpRange.c >= range.a && range.c >= tmpRange.a && tmpRange.d >= range.b && range.d >= tmpRange.b) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Changes only the selected flag inside WINDOW2's options; without a WINDOW2 record nothing
     * happens.
     */
    public final void setWindowFlag(boolean flag) {
        if (this.window2 != null) {
            WindowTwoRecord windowTwoRecord = this.window2;
            windowTwoRecord.field_1_options = WindowTwoRecord.SelectedFlag.a(windowTwoRecord.field_1_options, flag);
        }
    }

    /**
     * A sheet without WINDOW2 reports itself as selected.
     */
    public final boolean isSelected() {
        if (this.window2 != null) {
            return this.window2.f();
        }
        return true;
    }

    /**
     * The first switch to stream mode throws away every record, including rows, drawings and
     * merged cells, and leaves just BOF type 32, a ProtectRecord, a new WINDOW2 and the closing
     * record. The fields such as rowRecords and columnInfo keep their old objects. Later calls
     * only keep the flag set.
     */
    public final void initStreamMode(boolean _streamMode) {
        if (!this.streamMode) {
            this.records.clear();
            this.records.add(createBof((short) 32));
            ProtectRecord protect = new ProtectRecord();
            this.records.add(protect);
            this.records.add(this.window2 = createWindowTwo());
            this.records.add(EOFRecord.a);
        }
        this.streamMode = true;
    }

    public final int indexOfChart(org.apache.poi.hssf.usermodel.HSSFChart theChart) {
        if (this.charts != null) {
            return this.charts.indexOf(theChart);
        }
        return -1;
    }

    /**
     * Completes the chart being read: stores its end offset when the file position is above 0,
     * gives it the converter's drawing manager and each collected shape, appends it to charts, and
     * clears the reading state. pendingRecord is cleared even when no chart exists.
     */
    private void finishChart() {
        this.pendingRecord = null;
        if (this.currentChart == null) {
            return;
        }
        int endPos = currentFilePosition();
        if (endPos > 0) {
            this.currentChart.p(endPos);
        }
        this.chartStreamOffset = -1;
        if (this.chartContext != null) {
            DrawingManager dm = this.chartContext.drawingManager;
            if (dm != null) {
                this.currentChart.t = dm;
                if (this.shapes != null) {
                    int count = this.shapes.size();
                    for (int i = 0; i < count; i++) {
                        this.currentChart.b(this.shapes.get(i));
                    }
                }
            }
        }
        addChart(this.currentChart);
        this.currentChart = null;
        this.shapes = null;
    }

    /**
     * Appends in call order; null is ignored.
     */
    public final void addChart(org.apache.poi.hssf.usermodel.HSSFChart newChart) {
        if (newChart != null) {
            if (this.charts == null) {
                this.charts = new ArrayList<>();
            }
            this.charts.add(newChart);
        }
    }

    /**
     * A position outside 0 to size-1 appends at the end instead of throwing; inserting exactly at
     * size also appends.
     */
    public final void insertChart(org.apache.poi.hssf.usermodel.HSSFChart newChart, int position) {
        if (newChart != null) {
            if (this.charts == null) {
                this.charts = new ArrayList<>();
            }
            if (position < this.charts.size() && position >= 0) {
                this.charts.add(position, newChart);
            } else {
                this.charts.add(newChart);
            }
        }
    }

    /**
     * Indexes outside the list are ignored.
     */
    public final void removeChart(int chartIndex) {
        if (this.charts != null && chartIndex >= 0 && chartIndex < getChartCount()) {
            this.charts.remove(chartIndex);
        }
    }

    public final boolean removeChartObject(org.apache.poi.hssf.usermodel.HSSFChart theChart) {
        if (this.charts == null) {
            return false;
        }
        return this.charts.remove(theChart);
    }

    /**
     * Only the first occurrence of oldOne is replaced. An absent oldOne leaves the list unchanged.
     */
    public final void replaceChart(org.apache.poi.hssf.usermodel.HSSFChart oldOne, org.apache.poi.hssf.usermodel.HSSFChart newOne) {
        if (this.charts != null) {
            int i = indexOfChart(oldOne);
            if (i >= 0 && i < this.charts.size()) {
                this.charts.set(i, newOne);
            }
        }
    }

    public final int getChartCount() {
        if (this.charts == null) {
            return 0;
        }
        return this.charts.size();
    }

    public final org.apache.poi.hssf.usermodel.HSSFChart getChart(int index) {
        if (this.charts == null || index < 0 || index >= getChartCount()) {
            return null;
        }
        return this.charts.get(index);
    }

    /**
     * Uses the chart's own t() text when set, otherwise a name from the index, e.g. "Chart 2" for
     * index 2. Out-of-range indexes and null entries give null.
     */
    public final String getChartName(int index) {
        if (this.charts == null || index < 0 || index >= getChartCount()) {
            return null;
        }
        org.apache.poi.hssf.usermodel.HSSFChart chart = this.charts.get(index);
        if (chart == null) {
            return null;
        }
        if (chart.t() != null) {
            return chart.t();
        }
        return "Chart " + index;
    }

    // Reads the fill color (property 385) from the raw data of a shape property record.
    private static int extractColor(int sid, Record record) {
        // Only sid-4198 records are parsed; anything else returns -1.
        if (sid != 4198) {
            return -1;
        }
        if (record == null) {
            return -1;
        }
        byte[] bytes = ((UnknownRecord) record)._rawData;
        int count = bytes.length;
        int state = 0;
        short propertyId = 0;
        int value = 0;
        boolean complex = false;
        // Properties start at byte 8. Each is a 2-byte id, whose second byte's 0x80 bit marks it
        // complex and whose low 14 bits are kept, followed by a 4-byte little-endian value. After
        // a complex property, every later byte is passed over, so only properties before it are
        // examined.
        for (int pos = 8; pos < count; pos++) {
            if (state == 0) {
                propertyId = (short) (bytes[pos] & 0xff);
                state++;
                complex = false;
            } else if (state == 1) {
                propertyId = (short) ((propertyId | (bytes[pos] & 0xff) << 8) & 0x3fff);
                state++;
                if ((bytes[pos] & 0x80) != 0) {
                    complex = true;
                }
            } else if (state == 2) {
                value = bytes[pos] & 0xff;
                state++;
            } else if (state == 3) {
                value |= (bytes[pos] & 0xff) << 8;
                state++;
            } else if (state == 4) {
                value |= (bytes[pos] & 0xff) << 16;
                state++;
            } else {
                if (state == 5) {
                    value |= (bytes[pos] & 0xff) << 24;
                    if (complex) {
                        state++;
                        continue;
                    }
                    if (propertyId == 385) {
                        // Swaps the low and third bytes and keeps the middle and top ones.
                        // Example: 0x02112233 becomes 0x02332211. The caller then requires a bit
                        // of 0x06000000 and adds an opaque alpha, giving 0xFF332211.
                        return (value & 0xff) << 16 | 0xff00 & value | value >> 16 & 0xff | ~0xffffff & value;
                    }
                } else {
                    if (complex) {
                        continue;
                    }
                    if (state - 2 < value) {
                        state++;
                        continue;
                    }
                }
                state = 0;
            }
        }
        return -1;
    }

    /**
     * Reads the cell records that follow a chart's dimensions record, copying each to the file,
     * and feeds their values to currentChart. The dimensions limit which rows and columns are
     * accepted. The last SeriesIndexRecord seen decides how cells are used: index 2 passes values
     * by row only, index 1 by column and row, any other index ignores them. It returns false when
     * the data ends the chart or the stream runs out, and true otherwise.
     */
    private boolean readSeriesData(RecordStream rs, Record rec, InternalWorkbook rc) {
        DimensionsRecord dim = (DimensionsRecord) rec;
        int lastRow = dim.field_2_last_row;
        short lastCol = dim.field_4_last_col;
        // The chart's g() value is taken before the data is read and given back through c() once
        // the loop ends.
        int doneOffset = this.currentChart != null ? this.currentChart.g() : -1;
        boolean rval = true;
        int bofCount = 0;
        boolean inSeries = false;
        boolean inValues = false;
        while (rs.hasNext()) {
            int sid = rs.peekNextSid();
            Record record = rs.getNext();
            if (sid == 2057) {
                bofCount++;
                writeRecord(record, rc);
            } else if (sid == 10) {
                // bofCount counts nested opening records, so only a closing record with no open
                // nesting ends the data. In stream mode that closing record goes into records
                // instead of the file.
                if (--bofCount < 0) {
                    this.chartFlag = false;
                    if (this.streamMode) {
                        this.records.add(record);
                    } else {
                        writeRecord(record, rc);
                    }
                    rval = false;
                    break;
                }
                writeRecord(record, rc);
            } else if (sid == 515) {
                NumberRecord numRec = (NumberRecord) record;
                writeRecord(record, rc);
                if (this.currentChart != null) {
                    if (inSeries) {
                        // A row equal to the dimensions' last row is still accepted. Cells in the
                        // per-cell mode must also have a column no greater than the last column.
                        if (numRec.field_1_row <= lastRow) {
                            this.currentChart.a(numRec.field_1_row, numRec.field_4_value);
                        }
                    } else if (inValues && numRec.field_1_row <= lastRow && ((short) numRec.field_2_col) <= lastCol) {
                        this.currentChart.a((short) numRec.field_2_col, numRec.field_1_row, numRec.field_4_value);
                    }
                }
            } else if (sid == 516) {
                writeRecord(record, rc);
                if (this.currentChart != null) {
                    LabelRecord lblRec = (LabelRecord) record;
                    if (inSeries && lblRec.field_1_row <= lastRow) {
                        // Text cells only count in the per-row mode. Plain labels pass their
                        // string and SST labels pass the shared-string index.
                        this.currentChart.a(lblRec.field_1_row, lblRec.field_6_value);
                    }
                }
            } else if (sid == 253) {
                writeRecord(record, rc);
                if (this.currentChart != null) {
                    LabelSSTRecord lblRec2 = (LabelSSTRecord) record;
                    if (inSeries && lblRec2.field_1_row <= lastRow) {
                        this.currentChart.a(lblRec2.field_1_row, lblRec2.field_4_sst_index);
                    }
                }
            } else if (sid == 513) {
                writeRecord(record, rc);
                BlankRecord blRec = (BlankRecord) record;
                if (this.currentChart != null) {
                    if (inSeries) {
                        if (blRec.field_1_row <= lastRow) {
                            // Blank cells are passed as 0.0 in both modes.
                            this.currentChart.a(blRec.field_1_row, 0.0d);
                        }
                    } else if (inValues && blRec.field_1_row <= lastRow && blRec.field_2_col <= lastCol) {
                        this.currentChart.a(blRec.field_2_col, blRec.field_1_row, 0.0d);
                    }
                }
            } else if (sid == 4197) {
                writeRecord(record, rc);
                // Switches the mode for the cells that follow it: 2 sets per-row, 1 sets per-cell,
                // and any other value turns both off.
                short numKey = ((SeriesIndexRecord) record).field_1_index;
                if (numKey == 2) {
                    inSeries = true;
                    inValues = false;
                } else if (numKey == 1) {
                    inSeries = false;
                    inValues = true;
                } else {
                    inSeries = false;
                    inValues = false;
                }
            } else if (sid != 574) {
                writeRecord(record, rc);
            } else {
                // WINDOW2 is never copied here. In stream mode it ends the data and is kept in
                // records; otherwise only the field is updated and reading continues.
                this.window2 = (WindowTwoRecord) record;
                if (this.streamMode) {
                    this.records.add(record);
                    rval = false;
                    break;
                }
            }
        }
        if (this.currentChart != null) {
            this.currentChart.c(doneOffset);
        }
        // An exhausted stream always reports false, even when the loop ended normally.
        if (!rs.hasNext()) {
            return false;
        }
        return rval;
    }

    /**
     * Reads a chart body after its chart record, copying every record to the file and handing the
     * ones it knows to currentChart. Sid 4147 opens and 4148 closes a nesting level, and the body
     * ends when the first level closes. At depth 1 or more it dispatches text, axis-parent,
     * series, area-format and data-point blocks to inner loops that consume their own nested
     * levels. Those levels therefore never reach the outer count. It returns false on a closing
     * record (sid 10), on a failed inner block, or when the stream is exhausted.
     */
    private boolean readChartBody(RecordStream rs, InternalWorkbook rc) {
        int bofCount = 0;
        boolean rval = true;
        chartLoop:
        while (rs.hasNext()) {
            int sid = rs.peekNextSid();
            Record rec = rs.getNext();
            writeRecord(rec, rc);
            if (sid == 10) {
                this.chartFlag = false;
                return false;
            }
            if (sid == 4147) {
                bofCount++;
                continue;
            }
            if (sid == 4148 && --bofCount <= 0) {
                break;
            }
            if (bofCount > 0) {
                if (sid == 4133) {
                    // The TextRecord's f() value is passed on as the text position; the result
                    // becomes rval but does not stop the loop.
                    rval = readSeriesText(rs, rec, ((TextRecord) rec).f(), rc);
                    continue;
                }
                if (sid != 4161) {
                    if (sid != 4099) {
                        // An area format directly inside the chart passes its e() value to h().
                        if (sid == 4106) {
                            AreaFormatRecord afr = (AreaFormatRecord) rec;
                            if (this.currentChart != null) {
                                this.currentChart.h(afr.e());
                            }
                            continue;
                        }
                        if (sid == 4164) {
                            if (this.currentChart != null) {
                                this.currentChart.a(rec);
                            }
                            continue;
                        }
                        // A data-point record outside a series block is skipped whole; only a
                        // stream that ends or closes inside it stops the body.
                        if (sid == 4102 && !skipSeriesBlock(rs, sid, rc)) {
                            rval = false;
                            break;
                        }
                        continue;
                    }
                    // series block
                    this.seriesIndex++;
                    // A series block starts with seriesIndex raised and h() called on the chart.
                    if (this.currentChart != null) {
                        this.currentChart.h();
                    }
                    int seriesBofCount = 0;
                    boolean seriesFailed = false;
                    while (rs.hasNext()) {
                        int sid2 = rs.peekNextSid();
                        Record rec2 = rs.getNext();
                        writeRecord(rec2, rc);
                        // A closing record inside the series sends control back to the outer loop
                        // with rval false, which then keeps reading any records left.
                        if (sid2 == 10) {
                            this.chartFlag = false;
                            rval = false;
                            continue chartLoop;
                        }
                        if (sid2 == 4147) {
                            seriesBofCount++;
                            continue;
                        }
                        // The series' own counter starts at 0, so the open record that follows the
                        // series record brings it to 1, and the matching close ends the block.
                        if (sid2 == 4148 && --seriesBofCount <= 0) {
                            break;
                        }
                        if (seriesBofCount <= 0) {
                            continue;
                        }
                        if (sid2 == 4165) {
                            // The group index is stored both as the current group (w) and against
                            // this series' index (f).
                            short chartGroupIndex = ((SeriesChartGroupIndexRecord) rec2).field_1_chartGroupIndex;
                            this.currentChart.w(chartGroupIndex);
                            this.currentChart.f(chartGroupIndex, this.seriesIndex);
                        } else if (sid2 == 4177) {
                            AIRecord ai = (AIRecord) rec2;
                            if (ai != null && this.currentChart != null) {
                                org.apache.poi.hssf.b.CellRangeAddress range = null;
                                // Only a reference type of 2 yields a range. It starts as all -1
                                // and stays that way when the token is unknown or too short.
                                if (ai.m_refType == 2) {
                                    byte[] rpn = ai.m_rpn;
                                    int rpnLen = ai.m_rpnLen;
                                    range = new org.apache.poi.hssf.b.CellRangeAddress(-1, -1, -1, -1);
                                    if (rpnLen > 0 && rpn != null) {
                                        // The first token byte picks the layout. For 36 a single
                                        // cell is read from bytes 1 to 3: e.g. rpn {36, 5, 0, 2,
                                        // 0} with length 5 sets both first and last row to 5 and
                                        // both first and last column to 2. For 37 an area comes
                                        // from bytes 1 to 7. 58 and 59 read the same shapes after
                                        // an extra 2-byte value stored in e.
                                        switch (rpn[0]) {
                                            case 36:
                                                if (rpnLen >= 5) {
                                                    range.c = range.a = rpn[2] << 8 | rpn[1] & 0xff;
                                                    range.d = range.b = rpn[3];
                                                }
                                                break;
                                            case 37:
                                                if (rpnLen >= 9) {
                                                    range.a = rpn[2] << 8 | rpn[1] & 0xff;
                                                    range.c = rpn[4] << 8 | rpn[3] & 0xff;
                                                    range.b = rpn[5];
                                                    range.d = rpn[7];
                                                }
                                                break;
                                            case 58:
                                                if (rpnLen >= 7) {
                                                    range.e = rpn[2] << 8 | rpn[1] & 0xff;
                                                    range.c = range.a = rpn[4] << 8 | rpn[3] & 0xff;
                                                    range.d = range.b = rpn[5];
                                                }
                                                break;
                                            case 59:
                                                if (rpnLen >= 11) {
                                                    range.e = (rpn[2] & 0xff) << 8 | rpn[1] & 0xff;
                                                    range.a = (rpn[4] & 0xff) << 8 | rpn[3] & 0xff;
                                                    range.c = (rpn[6] & 0xff) << 8 | rpn[5] & 0xff;
                                                    range.b = rpn[7] & 0xff;
                                                    range.d = rpn[9] & 0xff;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                // The link type picks which chart setter receives the range: 0
                                // goes to a(), 1 to b() and 2 to c(). The range is passed only for
                                // reference type 2.
                                if (ai.m_linkType == 0) {
                                    if (ai.m_refType == 2) {
                                        this.currentChart.a(range);
                                    }
                                } else if (ai.m_linkType == 1) {
                                    if (ai.m_refType == 2) {
                                        this.currentChart.b(range);
                                    }
                                } else if (ai.m_linkType == 2 && ai.m_refType == 2) {
                                    this.currentChart.c(range);
                                }
                            }
                        } else if (sid2 == 4109) {
                            if (this.currentChart != null) {
                                SeriesTextRecord textRecord = (SeriesTextRecord) rec2;
                                this.currentChart.a(textRecord.field_4_text);
                            }
                        } else if (sid2 == 4102) {
                            if (!assertionsDisabled && sid2 != 4102) {
                                throw new AssertionError();
                            }
                            byte[] bytes = ((UnknownRecord) rec2)._rawData;
                            short high = (short) ((short) bytes[1] << 8);
                            // point index, -1 (0xFFFF) means the whole series
                            short pointIndex = (short) ((bytes[0] & 0xff) | high);
                            int dataPointBofCount = 0;
                            boolean dataPointEof = false;
                            // The data-point block has its own nesting count; formats found in it
                            // are applied to the whole series when the index is -1, or to that
                            // single point otherwise.
                            while (rs.hasNext()) {
                                int sid3 = rs.peekNextSid();
                                Record rec3 = rs.getNext();
                                writeRecord(rec3, rc);
                                if (sid3 == 10) {
                                    this.chartFlag = false;
                                    dataPointEof = true;
                                    break;
                                }
                                if (sid3 == 4147) {
                                    dataPointBofCount++;
                                    continue;
                                }
                                if (sid3 == 4148 && --dataPointBofCount <= 0) {
                                    break;
                                }
                                if (dataPointBofCount <= 0) {
                                    continue;
                                }
                                if (sid3 == 4105) {
                                    if (this.currentChart != null && pointIndex == -1) {
                                        byte[] bytes1 = ((UnknownRecord) rec3)._rawData;
                                        short high1 = (short) ((short) bytes1[5] << 8);
                                        // Bytes 4 and 5 of the raw record are tested for non-zero,
                                        // and only the whole-series form (index -1) passes the
                                        // result to c().
                                        if ((short) (bytes1[4] | high1) != 0) {
                                            this.currentChart.c(true);
                                        } else {
                                            this.currentChart.c(false);
                                        }
                                    }
                                } else if (sid3 == 4103) {
                                    SeriesLineFormatRecord lineFormat = (SeriesLineFormatRecord) rec3;
                                    // Bit 0 of m_flags must be clear; the colour is then converted
                                    // with ColorUtils.fromBiffColor and used only for the whole
                                    // series.
                                    if ((lineFormat.m_flags & 1) == 0 && this.currentChart != null) {
                                        int color = ColorUtils.fromBiffColor(lineFormat.f());
                                        if (pointIndex == -1) {
                                            this.currentChart.a(color, true);
                                        }
                                    }
                                } else if (sid3 == 4106) {
                                    AreaFormatRecord areaFormat = (AreaFormatRecord) rec3;
                                    // An area format is used only when its f() is false. The whole
                                    // series also stores the foreground colour index through d(),
                                    // while a single point gets just its colour.
                                    if (!areaFormat.f() && this.currentChart != null) {
                                        int color = ColorUtils.fromBiffColor(areaFormat.e());
                                        if (pointIndex == -1) {
                                            this.currentChart.b(color, true);
                                            this.currentChart.d(areaFormat.field_5_forecolorIndex);
                                        } else {
                                            this.currentChart.b(pointIndex, color);
                                        }
                                    }
                                } else if (sid3 == 4198) {
                                    int color = extractColor(sid3, rec3);
                                    // extractColor returns -1 when no colour is found, and a
                                    // colour also needs one of the 0x06000000 bits to be used. The
                                    // alpha byte is then forced to 0xFF.
                                    if (color != -1 && (0x6000000 & color) != 0) {
                                        int argb = color | 0xff000000;
                                        if (pointIndex == -1) {
                                            this.currentChart.b(argb, true);
                                        } else {
                                            this.currentChart.b(pointIndex, argb);
                                        }
                                    }
                                }
                            }
                            // A closing record or an exhausted stream inside a data point ends the
                            // series as failed, which sets rval to false.
                            boolean dataPointOk = !dataPointEof && rs.hasNext();
                            if (!dataPointOk) {
                                seriesFailed = true;
                                break;
                            }
                        } else if (sid2 == 4171) {
                            this.currentChart.i();
                        }
                    }
                    // After a series the body continues while records remain; an exhausted stream
                    // falls through to rval = false.
                    rval = !seriesFailed;
                    if (rs.hasNext()) {
                        continue;
                    }
                } else {
                    // axis parent block
                    this.axisIndex++;
                    // Each axis-parent block raises axisIndex and tells the chart through x().
                    // Chart-format blocks inside it are tied to this index.
                    this.currentChart.x(this.axisIndex);
                    int axisBofCount = 0;
                    boolean afterPlotArea = false;
                    boolean axisParentEnded = false;
                    while (rs.hasNext()) {
                        int sid2 = rs.peekNextSid();
                        Record rec2 = rs.getNext();
                        writeRecord(rec2, rc);
                        if (sid2 == 10) {
                            this.chartFlag = false;
                            break;
                        }
                        if (sid2 == 4147) {
                            axisBofCount++;
                            afterPlotArea = false;
                            continue;
                        }
                        if (sid2 == 4148 && --axisBofCount <= 0) {
                            axisParentEnded = true;
                            break;
                        }
                        if (axisBofCount <= 0) {
                            continue;
                        }
                        // Only at the first nesting level inside the axis parent is sid 4175
                        // passed to b().
                        if (axisBofCount == 1 && sid2 == 4175) {
                            if (this.currentChart != null) {
                                this.currentChart.b(rec2);
                            }
                            continue;
                        }
                        if (sid2 == 4133) {
                            // A text block inside the axis parent is read like a chart-level one;
                            // a false result ends the axis parent.
                            if (readSeriesText(rs, rec2, ((TextRecord) rec2).f(), rc)) {
                                afterPlotArea = false;
                                continue;
                            }
                            break;
                        }
                        if (sid2 == 4125) {
                            short axisType;
                            // The inner test repeats the outer one, so axisType always comes from
                            // the AxisRecord.
                            if (sid2 == 4125) {
                                axisType = ((AxisRecord) rec2).field_1_axisType;
                            } else {
                                axisType = 0;
                            }
                            int axisRecBofCount = 0;
                            short lineAxisType = 0;
                            boolean lineFormatRead = false;
                            short formatIndex = -1;
                            boolean axisEof = false;
                            while (rs.hasNext()) {
                                int sid3 = rs.peekNextSid();
                                Record rec3 = rs.getNext();
                                writeRecord(rec3, rc);
                                if (sid3 == 10) {
                                    this.chartFlag = false;
                                    axisEof = true;
                                    break;
                                }
                                if (sid3 == 4147) {
                                    axisRecBofCount++;
                                    continue;
                                }
                                if (sid3 == 4148 && --axisRecBofCount <= 0) {
                                    break;
                                }
                                if (axisRecBofCount <= 0) {
                                    continue;
                                }
                                if (sid3 == 4128) {
                                    if (this.currentChart != null) {
                                        this.currentChart.c(rec3);
                                    }
                                } else if (sid3 == 4127) {
                                    if (this.currentChart != null) {
                                        this.currentChart.d(rec3);
                                    }
                                } else if (sid3 == 4174) {
                                    // The number-format index is held until the axis block ends
                                    // and is applied only if the block ended normally.
                                    formatIndex = ((NumberFormatIndexRecord) rec3).field_1_formatIndex;
                                } else if (sid3 == 4129) {
                                    lineAxisType = ((AxisLineFormatRecord) rec3).field_1_axisType;
                                } else if (sid3 == 4103) {
                                    // Only the first line format in the axis block reaches i();
                                    // later ones are copied but ignored.
                                    if (!lineFormatRead) {
                                        SeriesLineFormatRecord lineFormat = (SeriesLineFormatRecord) rec3;
                                        this.currentChart.i(lineFormat.f());
                                        lineFormatRead = true;
                                    }
                                } else if (sid3 == 4106 && lineAxisType == 3 && (axisType == 0 || axisType == 2)) {
                                    AreaFormatRecord areaFormat = (AreaFormatRecord) rec3;
                                    if (this.currentChart != null) {
                                        this.currentChart.g(areaFormat.e());
                                    }
                                }
                            }
                            if (!axisEof && rs.hasNext()) {
                                if (this.currentChart != null && formatIndex >= 0) {
                                    // Axis type 0 gives the format index to e() and type 1 gives
                                    // it to f(); other types discard it.
                                    if (axisType == 0) {
                                        this.currentChart.e(formatIndex);
                                    } else if (axisType == 1) {
                                        this.currentChart.f(formatIndex);
                                    }
                                }
                                afterPlotArea = false;
                                continue;
                            }
                            break;
                        }
                        if (sid2 == 4116) {
                            this.categoryIndex++;
                            int groupIndex;
                            // The group index comes from the ChartFormatRecord's field6_icrt, or
                            // -1 when the record is another type.
                            if (rec2 != null && rec2 instanceof ChartFormatRecord) {
                                groupIndex = ((ChartFormatRecord) rec2).field6_icrt;
                            } else {
                                groupIndex = -1;
                            }
                            int formatBofCount = 0;
                            boolean is3d = false;
                            // chartType starts at 6. The first type record found sets it, and
                            // later type records only add stacked or percent flags.
                            int chartType = 6;
                            boolean typeFound = false;
                            boolean stacked = false;
                            boolean percent = false;
                            boolean formatEof = false;
                            while (rs.hasNext()) {
                                int sid3 = rs.peekNextSid();
                                Record rec3 = rs.getNext();
                                writeRecord(rec3, rc);
                                if (sid3 == 10) {
                                    this.chartFlag = false;
                                    formatEof = true;
                                    break;
                                }
                                if (sid3 == 4147) {
                                    formatBofCount++;
                                    continue;
                                }
                                if (sid3 == 4148 && --formatBofCount <= 0) {
                                    break;
                                }
                                if (formatBofCount <= 0) {
                                    continue;
                                }
                                if (sid3 == 4117) {
                                    if (this.currentChart != null) {
                                        this.currentChart.e(true);
                                    }
                                } else if (sid3 == 4133) {
                                    if (this.currentChart != null) {
                                        int textPos = ((TextRecord) rec3).f();
                                        this.currentChart.l(textPos);
                                    }
                                } else if (sid3 == 4154) {
                                    is3d = true;
                                } else if (sid3 == 4157) {
                                    if (!typeFound) {
                                        chartType = 1;
                                        typeFound = true;
                                    }
                                } else if (sid3 == 4193 || sid3 == 4121) {
                                    if (!typeFound) {
                                        chartType = 3;
                                        typeFound = true;
                                    }
                                } else if (sid3 == 4119) {
                                    if (!typeFound) {
                                        chartType = 4;
                                        typeFound = true;
                                    }
                                    // Byte 4 flags: 0x02 sets stacked, 0x04 sets percent, and a
                                    // clear 0x01 forces chartType back to 6 even after a type was
                                    // chosen. Example: 0x03 gives type 4 stacked, while 0x06 gives
                                    // type 6 stacked and percent.
                                    byte[] bytes = ((UnknownRecord) rec3)._rawData;
                                    if ((bytes[4] & 2) != 0) {
                                        stacked = true;
                                    }
                                    if ((bytes[4] & 1) == 0) {
                                        chartType = 6;
                                    }
                                    if ((bytes[4] & 4) != 0) {
                                        percent = true;
                                    }
                                } else if (sid3 == 4120) {
                                    if (!typeFound) {
                                        chartType = 0;
                                        typeFound = true;
                                    }
                                    // Byte 0 flags: 0x01 sets stacked and 0x02 sets percent.
                                    byte[] bytes = ((UnknownRecord) rec3)._rawData;
                                    if ((bytes[0] & 1) != 0) {
                                        stacked = true;
                                    }
                                    if ((bytes[0] & 2) != 0) {
                                        percent = true;
                                    }
                                } else if (sid3 == 4122) {
                                    if (!typeFound) {
                                        chartType = 5;
                                        typeFound = true;
                                    }
                                    byte[] bytes = ((UnknownRecord) rec3)._rawData;
                                    if ((bytes[0] & 1) != 0) {
                                        stacked = true;
                                    }
                                    if ((bytes[0] & 2) != 0) {
                                        percent = true;
                                    }
                                } else if (sid3 == 4123) {
                                    if (!typeFound) {
                                        chartType = 0;
                                        typeFound = true;
                                    }
                                } else if (sid3 == 4124) {
                                    if (!typeFound) {
                                        chartType = 0;
                                        typeFound = true;
                                    }
                                    byte[] bytes = ((UnknownRecord) rec3)._rawData;
                                    // The first two bytes form a short, and stacked is set only
                                    // when it equals 2.
                                    short high = (short) ((short) bytes[1] << 8);
                                    if ((short) (bytes[0] | high) == 2) {
                                        stacked = true;
                                    }
                                }
                            }
                            if (!formatEof && rs.hasNext()) {
                                if (this.currentChart != null) {
                                    this.currentChart.d(is3d);
                                    // The first chart-format block sets the chart's main type;
                                    // every later block (categoryIndex above 0) sets 7 instead.
                                    if (this.categoryIndex > 0) {
                                        this.currentChart.a((short) 7);
                                    } else {
                                        this.currentChart.a((short) chartType);
                                    }
                                    // Without a group index in the record, the block's own counter
                                    // serves as the group, e.g. the third block gets group 2.
                                    if (groupIndex < 0) {
                                        this.currentChart.w(this.categoryIndex);
                                        groupIndex = this.categoryIndex;
                                    } else {
                                        this.currentChart.w(groupIndex);
                                    }
                                    this.currentChart.d(groupIndex, chartType);
                                    this.currentChart.a(groupIndex, stacked, percent);
                                    this.currentChart.e(groupIndex, this.axisIndex);
                                    this.currentChart.a(stacked);
                                    // The percent flag is passed on only for stacked groups.
                                    if (stacked) {
                                        this.currentChart.b(percent);
                                    }
                                }
                                afterPlotArea = false;
                                continue;
                            }
                            break;
                        }
                        // A record with sid 4149 sets afterPlotArea, so that only a sid-4146
                        // record directly after it opens the plot-area frame; any other record
                        // clears the flag.
                        if (sid2 == 4149) {
                            afterPlotArea = true;
                            continue;
                        }
                        if (!afterPlotArea || sid2 != 4146) {
                            afterPlotArea = false;
                            continue;
                        }
                        // frame of the plot area
                        int frameBofCount = 0;
                        boolean frameEof = false;
                        while (rs.hasNext()) {
                            int sid3 = rs.peekNextSid();
                            Record rec3 = rs.getNext();
                            writeRecord(rec3, rc);
                            if (sid3 == 10) {
                                this.chartFlag = false;
                                frameEof = true;
                                break;
                            }
                            if (sid3 == 4147) {
                                frameBofCount++;
                                continue;
                            }
                            if (sid3 == 4148 && --frameBofCount <= 0) {
                                break;
                            }
                            // Every record inside the frame goes to g(Record), and an area
                            // format's e() value also goes to g(int).
                            if (frameBofCount > 0) {
                                this.currentChart.g(rec3);
                                if (sid3 == 4106 && this.currentChart != null) {
                                    AreaFormatRecord areaFormat = (AreaFormatRecord) rec3;
                                    this.currentChart.g(areaFormat.e());
                                }
                            }
                        }
                        if (!frameEof && rs.hasNext()) {
                            afterPlotArea = false;
                            continue;
                        }
                        break;
                    }
                    // An axis parent that closed normally continues the body with rval true. A
                    // closing record or an exhausted stream falls to rval = false.
                    if (axisParentEnded && rs.hasNext()) {
                        rval = true;
                        continue;
                    }
                }
                rval = false;
            }
        }
        if (!rs.hasNext()) {
            return false;
        }
        return rval;
    }

    /**
     * Copies one data-point block to the file without reading it, ending at its matching close. It
     * returns false on a closing record (sid 10) or when the stream runs out, true otherwise.
     */
    private boolean skipSeriesBlock(RecordStream rs, int sid, InternalWorkbook rc) {
        if (!assertionsDisabled && sid != 4102) {
            throw new AssertionError();
        }
        int bofCount = 0;
        while (rs.hasNext()) {
            int sid2 = rs.peekNextSid();
            writeRecord(rs.getNext(), rc);
            if (sid2 == 10) {
                this.chartFlag = false;
                return false;
            }
            if (sid2 == 4147) {
                bofCount++;
                continue;
            }
            if (sid2 == 4148 && --bofCount <= 0) {
                break;
            }
        }
        if (!rs.hasNext()) {
            return false;
        }
        if (this.currentChart == null) {
            return true;
        }
        return true;
    }

    /**
     * Stores the chart record's position as edges: top y, bottom y plus height, left x, right x
     * plus width, each first passed through ChartRecord.a. Example: if a() gives x 10 and width
     * 100, E becomes 110. Records of other types are ignored.
     */
    private void applyChartBounds(Record rec) {
        if (rec == null) {
            return;
        }
        if (!(rec instanceof ChartRecord)) {
            return;
        }
        ChartRecord cr = (ChartRecord) rec;
        float x = ChartRecord.a(cr.field_1_x);
        float y = ChartRecord.a(cr.field_2_y);
        float right = ChartRecord.a(cr.field_3_width) + x;
        float bottom = ChartRecord.a(cr.field_4_height) + y;
        org.apache.poi.hssf.usermodel.HSSFChart chart = this.currentChart;
        chart.B = y;
        chart.C = bottom;
        chart.D = x;
        chart.E = right;
    }

    /**
     * Reads a text block that began with serRec and passes every record of it to the chart's h().
     * It collects the series text, the link anchor from ObjectLinkRecord and the area colour.
     * After the block, the anchor decides what the text names: anchor 1 stores text, position and
     * optional colour, while anchors 2 and 3 store text and position through other setters. It
     * returns false on a closing record or when the stream runs out.
     */
    private boolean readSeriesText(RecordStream rs, Record serRec, int pos, InternalWorkbook rc) {
        // currentChart must be non-null here, because B() and h() are called before any null
        // check.
        this.currentChart.B();
        this.currentChart.h(serRec);
        String serText = null;
        int bofCount = 0;
        short serType = 0;
        boolean hasColor = false;
        int serColor = 0;
        while (rs.hasNext()) {
            int sid = rs.peekNextSid();
            Record rec = rs.getNext();
            writeRecord(rec, rc);
            if (sid == 10) {
                this.chartFlag = false;
                return false;
            }
            if (sid == 4147) {
                bofCount++;
                this.currentChart.h(rec);
                continue;
            }
            if (sid == 4148 && --bofCount <= 0) {
                this.currentChart.h(rec);
                break;
            }
            if (bofCount > 0) {
                this.currentChart.h(rec);
                if (sid == 4109) {
                    SeriesTextRecord textRec = (SeriesTextRecord) rec;
                    if (textRec.field_4_text != null) {
                        serText = textRec.field_4_text;
                    }
                    continue;
                }
                if (sid == 4135) {
                    serType = ((ObjectLinkRecord) rec).field_1_anchorId;
                    continue;
                }
                if (sid == 4106) {
                    serColor = ((AreaFormatRecord) rec).e();
                    hasColor = true;
                }
            }
        }
        // The anchor is stored through o() even when the block was cut short.
        this.currentChart.o(serType);
        if (!rs.hasNext()) {
            return false;
        }
        if (this.currentChart == null) {
            return true;
        }
        switch (serType) {
            case 1:
                this.currentChart.b(serText);
                this.currentChart.j(pos);
                // The colour is passed only when an area format was inside the block, so a colour
                // of 0 still counts.
                if (hasColor) {
                    this.currentChart.k(serColor);
                }
                break;
            case 2:
                this.currentChart.d(serText);
                this.currentChart.l(pos);
                break;
            case 3:
                this.currentChart.c(serText);
                this.currentChart.l(pos);
                break;
            default:
                break;
        }
        return true;
    }

    public static SheetModel createSheet(boolean _streamMode) {
        return new SheetModel(_streamMode);
    }

    public final RowRecordsAggregate getRows() {
        return this.rowRecords;
    }

    /**
     * Appends a region and returns its index, which is the count minus one: with three regions
     * already stored the new one gets 3. Reversed row or column bounds throw
     * IllegalArgumentException.
     */
    public final int addMergedRegion(int firstRow, int firstCol, int lastRow, int lastCol) {
        if (lastRow < firstRow) {
            throw new IllegalArgumentException("The 'to' row (" + lastRow + ") must not be less than the 'from' row (" + firstRow + ")");
        } else if (lastCol < firstCol) {
            throw new IllegalArgumentException("The 'to' col (" + lastCol + ") must not be less than the 'from' col (" + firstCol + ")");
        } else {
            MergedCellsTable mcrt = this.mergedRegions;
            mcrt._mergedRegions.add(new org.apache.poi.hssf.b.CellRangeAddress(firstRow, lastRow, firstCol, lastCol));
            return mcrt.a() - 1;
        }
    }

    /**
     * Indexes at or past the count are ignored. b(index) is called on the table before the region
     * is removed from its list.
     */
    public final void removeMergedRegion(int index) {
        MergedCellsTable mcrt = this.mergedRegions;
        if (index < mcrt.a()) {
            mcrt.b(index);
            mcrt._mergedRegions.remove(index);
        }
    }

    /**
     * Out-of-range indexes give null instead of throwing.
     */
    public final org.apache.poi.hssf.b.CellRangeAddress getMergedRegion(int index) {
        if (index < 0) {
            return null;
        }
        MergedCellsTable mcrt = this.mergedRegions;
        if (index >= mcrt.a()) {
            return null;
        }
        return mcrt.a(index);
    }

    /**
     * Writes the protection feature header and one FeatRecord per protected range, returning the
     * bytes written. Header bits 0 and 1 are the negation of isObjectsLocked and
     * isScenariosLocked, and bits 2 to 14 copy the other lock getters in the order the constructor
     * reads them. A range whose i() count is 0 is skipped and adds no bytes.
     */
    private int writeFeatures(OutputStream stream, byte[] buffer, InternalWorkbook rc) throws IOException {
        FeatHdrRecord feat = new FeatHdrRecord();
        boolean lock = !this.protection.isObjectsLocked();
        feat._enhancedProtection = FeatHdrRecord.a(0, feat._enhancedProtection, lock);
        boolean lock2 = !this.protection.isScenariosLocked();
        feat._enhancedProtection = FeatHdrRecord.a(1, feat._enhancedProtection, lock2);
        boolean lock3 = this.protection.isFormatCellsLocked();
        feat._enhancedProtection = FeatHdrRecord.a(2, feat._enhancedProtection, lock3);
        boolean lock4 = this.protection.isFormatColumnsLocked();
        feat._enhancedProtection = FeatHdrRecord.a(3, feat._enhancedProtection, lock4);
        boolean lock5 = this.protection.isFormatRowsLocked();
        feat._enhancedProtection = FeatHdrRecord.a(4, feat._enhancedProtection, lock5);
        boolean lock6 = this.protection.isInsertColumnsLocked();
        feat._enhancedProtection = FeatHdrRecord.a(5, feat._enhancedProtection, lock6);
        boolean lock7 = this.protection.isInsertRowsLocked();
        feat._enhancedProtection = FeatHdrRecord.a(6, feat._enhancedProtection, lock7);
        boolean lock8 = this.protection.isInsertHyperlinksLocked();
        feat._enhancedProtection = FeatHdrRecord.a(7, feat._enhancedProtection, lock8);
        boolean lock9 = this.protection.isDeleteColumnsLocked();
        feat._enhancedProtection = FeatHdrRecord.a(8, feat._enhancedProtection, lock9);
        boolean lock10 = this.protection.isDeleteRowsLocked();
        feat._enhancedProtection = FeatHdrRecord.a(9, feat._enhancedProtection, lock10);
        boolean lock11 = this.protection.isSelectLockedCellsLocked();
        feat._enhancedProtection = FeatHdrRecord.a(10, feat._enhancedProtection, lock11);
        boolean lock12 = this.protection.isSortLocked();
        feat._enhancedProtection = FeatHdrRecord.a(11, feat._enhancedProtection, lock12);
        boolean lock13 = this.protection.isAutoFilterLocked();
        feat._enhancedProtection = FeatHdrRecord.a(12, feat._enhancedProtection, lock13);
        boolean lock14 = this.protection.isPivotTablesLocked();
        feat._enhancedProtection = FeatHdrRecord.a(13, feat._enhancedProtection, lock14);
        boolean lock15 = this.protection.isSelectUnlockedCellsLocked();
        feat._enhancedProtection = FeatHdrRecord.a(14, feat._enhancedProtection, lock15);
        // The header is serialised into the shared buffer and written at once, before the buffer
        // is reused for the ranges.
        int off = feat.a(0, buffer, rc);
        stream.write(buffer, 0, off);
        int ranges = this.protection.F();
        for (int i = 0; i < ranges; i++) {
            FeatRecord range = new FeatRecord();
            SheetProtection.ProtectedRange pr = this.protection.b(i);
            int cr = pr.i();
            boolean writeRecord;
            if (cr == 0) {
                writeRecord = false;
            } else {
                // The count is cast to short for _cref, and the ranges are copied in order from
                // b(i2).
                range._cref = (short) cr;
                range._refs = new org.apache.poi.hssf.b.CellRangeAddress[range._cref];
                for (int i2 = 0; i2 < cr; i2++) {
                    org.apache.poi.hssf.b.CellRangeAddress tbr = pr.b(i2);
                    range._refs[i2] = tbr;
                }
                int algo = pr.getPasswordHash();
                range._featProtection.b = algo;
                String pwd = pr.getTitle();
                range._featProtection.c.a(pwd);
                writeRecord = true;
            }
            if (writeRecord) {
                int off2 = range.a(0, buffer, rc);
                stream.write(buffer, 0, off2);
                off += off2;
            }
        }
        return off;
    }

    /**
     * Writes the whole sheet to stream and returns the byte count, reporting progress between 40
     * and 100 percent split over progStop sheets. Example: progStop 3 and progStep 1 give step
     * 2000, so this sheet reports from 60 and ends at 80. Stream mode writes records as listed
     * plus charts. Normal mode also re-inserts protection, auto filter, conditional formats,
     * hyperlinks, validations, merged regions and protection features at their anchors. The given
     * buffer is shared scratch for every record.
     */
    public final int writeSheet(HSSFWorkbook wb, OutputStream stream, int offset, byte[] buffer, ExportProgress exportListener, int progStep, int progStop, TempFileFactory _tempFileService) throws IOException {
        int step = 6000 / progStop;
        int startProg = step * progStep / 100 + 40;
        if (this.streamMode) {
            int count = this.records.size();
            // New object ids used while writing charts and shapes continue after the highest id
            // read or created.
            ExportProgress.nextObjectId = this.maxObjectId + 1;
            int chartPos;
            int chartCount;
            if (this.charts != null) {
                chartCount = this.charts.size();
                // chartIndexAt gives the record index in front of which the first chart goes; -1
                // means the chart goes in front of the first WINDOW2 record.
                chartPos = chartIndexAt(0);
            } else {
                chartPos = -1;
                chartCount = 0;
            }
            DrawingManager drawingManager = this.drawingManager;
            int shapeBaseObjId = wb.E;
            ShapeTreeWriter drawingWriter;
            if (drawingManager != null) {
                drawingWriter = new ShapeTreeWriter();
                // The shape writer is prepared once per sheet, and the workbook's F() is called
                // only when the sheet has drawings.
                drawingWriter.prepare(drawingManager, this);
                wb.F();
            } else {
                drawingWriter = null;
            }
            InternalWorkbook _recordContext = wb.j;
            int written = 0;
            boolean pendingText = false;
            int chartIx = 0;
            boolean firstDrawing = true;
            for (int i = 0; i < count; i++) {
                RecordBase obj = this.records.get(i);
                if (chartCount > 0) {
                    // Several charts can share one position, so the loop keeps writing until the
                    // next chart wants a later index. After the last chart chartIx becomes -1 and
                    // the test never passes again.
                    while (chartIx >= 0 && chartIx < chartCount && (chartPos == i || chartPos < 0 && obj instanceof WindowTwoRecord)) {
                        org.apache.poi.hssf.usermodel.HSSFChart chart = this.charts.get(chartIx);
                        if (chart != null) {
                            written += ChartRecordsWriter.write(this, chartIx, chartCount, wb, chart, stream, buffer, this.streamMode, _tempFileService,
                                    drawingWriter, drawingManager, shapeBaseObjId, firstDrawing);
                            firstDrawing = false;
                        }
                        chartIx++;
                        if (chartIx < chartCount) {
                            chartPos = chartIndexAt(chartIx);
                            continue;
                        }
                        chartIx = -1;
                    }
                }
                // A text-holding drawing or a commented OBJ leaves text pending. The next TXO
                // triggers writePendingText, OBJ and Continue records in between keep it pending,
                // and any other record clears it.
                if (pendingText) {
                    if (obj instanceof TextObjectRecord && drawingWriter != null) {
                        written += drawingWriter.writePendingText(stream);
                    }
                    if (!(obj instanceof ObjRecord) && !(obj instanceof ContinueRecord)) {
                        pendingText = false;
                    }
                }
                if (obj instanceof RecordAggregate) {
                    // Aggregates are told their absolute offset: the caller's offset plus the
                    // bytes written so far.
                    written += ((RecordAggregate) obj).a(stream, offset + written, buffer, _recordContext);
                } else if (obj instanceof MSODrawingRecord) {
                    if (drawingWriter != null) {
                        ArrayList<Shape> _shapes = ((MSODrawingRecord) obj)._shapes;
                        if (_shapes != null) {
                            written += drawingWriter.writeShapes(stream, wb.z, drawingManager, _shapes, (short) shapeBaseObjId, firstDrawing);
                            int shapeCount = _shapes.size();
                            if (shapeCount > 0) {
                                Shape sh = _shapes.get(shapeCount - 1);
                                // In stream mode a TextBoxShape is written with its text
                                // immediately, while another text-holding shape waits for its TXO.
                                if (sh instanceof TextBoxShape) {
                                    written += drawingWriter.writeTextBox(stream, (TextBoxShape) sh, wb);
                                } else if (sh != null && sh.hasText()) {
                                    pendingText = true;
                                }
                                firstDrawing = false;
                            } else {
                                firstDrawing = false;
                                pendingText = false;
                            }
                        }
                    }
                } else if (obj instanceof ObjRecord) {
                    int objWritten = obj.a(0, buffer, _recordContext);
                    stream.write(buffer, 0, objWritten);
                    written += objWritten;
                    if (((ObjRecord) obj).m_bHasComment) {
                        pendingText = true;
                    }
                } else {
                    int objWritten2 = obj.a(0, buffer, wb.j);
                    stream.write(buffer, 0, objWritten2);
                    written += objWritten2;
                }
            }
            // Stream mode reports only the final progress for this sheet.
            exportListener.setProgress(step * (progStep + 1) / 100 + 40);
            return written;
        }
        int count = this.records.size();
        ExportProgress.nextObjectId = this.maxObjectId + 1;
        int chartPos;
        int chartCount;
        if (this.charts != null) {
            chartCount = this.charts.size();
            chartPos = chartIndexAt(0);
        } else {
            chartPos = -1;
            chartCount = 0;
        }
        DrawingManager drawingManager = this.drawingManager;
        int shapeBaseObjId = wb.E;
        ShapeTreeWriter drawingWriter;
        if (drawingManager != null) {
            drawingWriter = new ShapeTreeWriter();
            drawingWriter.prepare(drawingManager, this);
            wb.F();
        } else {
            drawingWriter = null;
        }
        // conditional formats, hyperlinks and data validations follow the last sheet view record
        int idx = this.records.size() - 2;
        int viewEndIdx;
        while (true) {
            if (idx < 0) {
                viewEndIdx = -1;
                break;
            }
            Object record = this.records.get(idx);
            if (record instanceof MergedCellsTable) {
                viewEndIdx = idx + 1;
                break;
            }
            // Every entry other than the merged-cells table is cast to Record here, so any other
            // aggregate reached by the scan would throw ClassCastException.
            short sid = ((Record) record).a();
            if (sid == 29 || sid == 65 || sid == 153 || sid == 160 || sid == 239 || sid == 351 || sid == 574) {
                viewEndIdx = idx + 1;
                break;
            }
            idx--;
        }
        boolean hasDefaultColWidth = false;
        int recordCount = this.records.size();
        // The protection records are written only in front of a DefaultColWidthRecord, so a list
        // without one is refused.
        for (int i = 0; i < recordCount; i++) {
            if (this.records.get(i) instanceof DefaultColWidthRecord) {
                hasDefaultColWidth = true;
                break;
            }
        }
        if (!hasDefaultColWidth) {
            throw new RuntimeException("DefaultColWidthRecord not found");
        }
        InternalWorkbook _recordContext = wb.j;
        int featuresIdx;
        if (this.protection != null) {
            // Features go in front of the last record whose a() is neither 2204 nor 2161. When
            // that is the final record, the loop below never reaches it and they are written after
            // the loop instead.
            featuresIdx = lastNonIndexRecord();
        } else {
            featuresIdx = -1;
        }
        int written = 0;
        boolean mergedWritten = false;
        boolean featuresWritten = false;
        boolean pendingText = false;
        int chartIx = 0;
        boolean firstDrawing = true;
        int lastProgress = 0;
        int last = count - 1;
        // The final record is left out so that anything still unwritten (merged regions, view
        // extras, features) goes in front of it.
        for (int i = 0; i < last; i++) {
            // The view extras are written before the record at viewEndIdx, i.e. right after the
            // last view record.
            if (i == viewEndIdx) {
                written = written + writeConditionalFormats(stream, offset, buffer, wb) + writeHyperlinks(stream, offset, buffer, wb)
                        + writeDataValidations(stream, offset, buffer, wb);
            }
            RecordBase obj = this.records.get(i);
            if (chartCount > 0) {
                while (chartIx >= 0 && chartIx < chartCount) {
                    // A chart at a real index waits for that index; a chart with a negative index
                    // waits for the first WINDOW2 record.
                    if (chartPos != i) {
                        if (chartPos >= 0) {
                            break;
                        }
                        if (!(obj instanceof WindowTwoRecord)) {
                            break;
                        }
                    }
                    org.apache.poi.hssf.usermodel.HSSFChart chart = this.charts.get(chartIx);
                    if (chart != null) {
                        written += ChartRecordsWriter.write(this, chartIx, chartCount, wb, chart, stream, buffer, this.streamMode, _tempFileService,
                                drawingWriter, drawingManager, shapeBaseObjId, firstDrawing);
                        firstDrawing = false;
                    }
                    chartIx++;
                    if (chartIx < chartCount) {
                        chartPos = chartIndexAt(chartIx);
                        continue;
                    }
                    chartIx = -1;
                }
            }
            if (pendingText) {
                if (obj instanceof TextObjectRecord && drawingWriter != null) {
                    written += drawingWriter.writePendingText(stream);
                }
                if (!(obj instanceof ObjRecord) && !(obj instanceof ContinueRecord)) {
                    pendingText = false;
                }
            }
            if (featuresIdx == i) {
                written += writeFeatures(stream, buffer, _recordContext);
                featuresWritten = true;
            }
            if (obj instanceof MergedCellsTable) {
                // The table listed in records is written through mergedRegions itself, and the
                // flag stops a second copy after the loop.
                written += this.mergedRegions.a(stream, offset, buffer, _recordContext);
                mergedWritten = true;
            } else if (obj instanceof RecordAggregate) {
                written += ((RecordAggregate) obj).a(stream, offset + written, buffer, _recordContext);
            } else if (obj instanceof MSODrawingRecord) {
                if (drawingWriter != null) {
                    ArrayList<Shape> _shapes2 = ((MSODrawingRecord) obj)._shapes;
                    if (_shapes2 != null) {
                        written += drawingWriter.writeShapes(stream, wb.z, drawingManager, _shapes2, (short) shapeBaseObjId, firstDrawing);
                        int shapeCount2 = _shapes2.size();
                        if (shapeCount2 > 0) {
                            Shape sh2 = _shapes2.get(shapeCount2 - 1);
                            // Unlike stream mode, a TextBoxShape here also has to report hasText
                            // before it is written as a text box.
                            if (sh2 != null && sh2.hasText()) {
                                if (sh2 instanceof TextBoxShape) {
                                    written += drawingWriter.writeTextBox(stream, (TextBoxShape) sh2, wb);
                                } else {
                                    pendingText = true;
                                }
                            }
                            firstDrawing = false;
                        } else {
                            firstDrawing = false;
                            pendingText = false;
                        }
                    }
                }
            } else if (obj instanceof ObjRecord) {
                int objWritten3 = obj.a(0, buffer, _recordContext);
                stream.write(buffer, 0, objWritten3);
                written += objWritten3;
                if (((ObjRecord) obj).m_bHasComment) {
                    pendingText = true;
                }
            } else if (obj instanceof DrawingGroupRecord) {
                if (!assertionsDisabled) {
                    throw new AssertionError();
                }
            } else if (obj instanceof DimensionsRecord) {
                // The auto-filter records are written immediately before the DimensionsRecord.
                written += writeAutoFilter(stream, buffer, _recordContext);
                int objWritten4 = obj.a(0, buffer, _recordContext);
                stream.write(buffer, 0, objWritten4);
                written += objWritten4;
            } else if (obj instanceof DefaultColWidthRecord) {
                // The protection state taken apart while reading is written again here, in this
                // order: a ProtectRecord when protection.a is false, scenario protection when isScenariosLocked()
                // is false, object protection when isObjectsLocked() is false, and then the password when it is
                // not 0. The password is cut to a short, so 65535 is written as -1.
                if (this.protection != null) {
                    // The ProtectRecord is written as protected when protection.a is false.
                    if (!this.protection.a) {
                        ProtectRecord protectRecord = new ProtectRecord();
                        protectRecord.a(true);
                        int off = protectRecord.a(0, buffer, _recordContext);
                        stream.write(buffer, 0, off);
                        written += off;
                    }
                    boolean pwr2 = !this.protection.isScenariosLocked();
                    if (pwr2) {
                        ScenarioProtectRecord scenarioPr = new ScenarioProtectRecord();
                        if (pwr2) {
                            scenarioPr.field_1_protect = 1;
                        } else {
                            scenarioPr.field_1_protect = 0;
                        }
                        int off2 = scenarioPr.a(0, buffer, _recordContext);
                        stream.write(buffer, 0, off2);
                        written += off2;
                    }
                    boolean pwr3 = !this.protection.isObjectsLocked();
                    if (pwr3) {
                        ObjectProtectRecord objectPr = new ObjectProtectRecord();
                        if (pwr3) {
                            objectPr.field_1_protect = 1;
                        } else {
                            objectPr.field_1_protect = 0;
                        }
                        int off3 = objectPr.a(0, buffer, _recordContext);
                        stream.write(buffer, 0, off3);
                        written += off3;
                    }
                    int pwd = this.protection.getPasswordHash();
                    if (pwd != 0) {
                        PasswordRecord passwordRecord = new PasswordRecord();
                        // The cast keeps only 16 bits, so a stored 65535 is written as -1.
                        passwordRecord.field_1_password = (short) pwd;
                        int off4 = passwordRecord.a(0, buffer, _recordContext);
                        stream.write(buffer, 0, off4);
                        written += off4;
                    }
                }
                int objWritten5 = obj.a(0, buffer, _recordContext);
                stream.write(buffer, 0, objWritten5);
                written += objWritten5;
            } else {
                int objWritten6 = obj.a(0, buffer, _recordContext);
                stream.write(buffer, 0, objWritten6);
                written += objWritten6;
            }
            // Progress is updated at most once per 50 records. Example: step 2000, 500 records and
            // i 250 add 250*2000/50000 = 10 to the starting value.
            if (i - lastProgress >= 50) {
                exportListener.setProgress(startProg + i * step / (count * 100));
                lastProgress = i;
            }
        }
        // A list without the merged-cells table still gets its merged regions, written just before
        // the final record.
        if (!mergedWritten) {
            written += this.mergedRegions.a(stream, offset, buffer, _recordContext);
        }
        // When the view extras belong right before the final record, the loop never reached that
        // index and they are written here.
        if (viewEndIdx > 0 && last == viewEndIdx) {
            written = written + writeConditionalFormats(stream, offset, buffer, wb) + writeHyperlinks(stream, offset, buffer, wb)
                    + writeDataValidations(stream, offset, buffer, wb);
        }
        if (!featuresWritten && featuresIdx >= 0) {
            written += writeFeatures(stream, buffer, _recordContext);
        }
        RecordBase lastRecord = this.records.get(last);
        int result;
        // The final record is written through the aggregate path when it is an aggregate, with the
        // offset advanced past everything written before it.
        if (lastRecord instanceof RecordAggregate) {
            result = written + ((RecordAggregate) lastRecord).a(stream, offset + written, buffer, _recordContext);
        } else {
            int objWritten8 = lastRecord.a(0, buffer, _recordContext);
            stream.write(buffer, 0, objWritten8);
            result = written + objWritten8;
        }
        exportListener.setProgress(step * (progStep + 1) / 100 + 40);
        return result;
    }

    /**
     * Widens the dimensions' column span before storing the cell, comparing the cell's f() value
     * with the column bounds. The last column is stored one past the highest column: a cell whose
     * f() is 7 with last_col 5 sets last_col to 8. The span never shrinks.
     */
    public final void addCellValue(CellValueRecordInterface row) {
        DimensionsRecord dims = this.dimensions;
        if (row.f() >= dims.field_4_last_col) {
            dims.field_4_last_col = (short) (row.f() + 1);
        }
        if (row.f() < dims.field_3_first_col) {
            dims.field_3_first_col = row.f();
        }
        this.rowRecords.a(row);
    }

    public final void removeCellValue(int ri, CellValueRecordInterface row) {
        // The row index is used only for the log message; the cell is removed by identity.
        logger.a("remove value record row %", new int[]{ri});
        this.rowRecords.b(row);
    }

    /**
     * Removing and re-adding lets the aggregate place the cell again from its current contents.
     */
    public final void refreshCellValue(CellValueRecordInterface row) {
        RowRecordsAggregate rows = this.rowRecords;
        rows.b(row);
        rows.a(row);
    }

    public final void replaceCellValue(CellValueRecordInterface oldRow, CellValueRecordInterface newRow) {
        RowRecordsAggregate rows = this.rowRecords;
        rows.b(oldRow);
        rows.a(newRow);
    }

    /**
     * Widens the row span of the dimensions (last row stored exclusive, e.g. row 9 makes it 10,
     * when it was at most 9), then replaces any row already stored under the same number with the
     * new one.
     */
    public final void addRow(RowRecord row) {
        DimensionsRecord dims = this.dimensions;
        if (row.field_1_row_number >= dims.field_2_last_row) {
            dims.field_2_last_row = row.field_1_row_number + 1;
        }
        if (row.field_1_row_number < dims.field_1_first_row) {
            dims.field_1_first_row = row.field_1_row_number;
        }
        RowRecord oldRow = this.rowRecords.a(row.field_1_row_number);
        if (oldRow != null) {
            this.rowRecords.b(oldRow);
        }
        this.rowRecords.a(row);
    }

    public final void removeRow(RowRecord row) {
        this.rowRecords.b(row);
    }

    /**
     * Collects every non-null cell from the value aggregate in its row-then-column storage order
     * into a new array; rows with no cells are skipped.
     */
    public final CellValueRecordInterface[] getCellValues() {
        ValueRecordsAggregate values = this.rowRecords._valuesAgg;
        List<CellValueRecordInterface> _list = new ArrayList<>();
        for (int i = 0; i < values.records.length; i++) {
            CellValueRecordInterface[] row = values.records[i];
            if (row != null) {
                for (int j = 0; j < row.length; j++) {
                    CellValueRecordInterface cvr = row[j];
                    if (cvr != null) {
                        _list.add(cvr);
                    }
                }
            }
        }
        CellValueRecordInterface[] result = new CellValueRecordInterface[_list.size()];
        _list.toArray(result);
        return result;
    }

    /**
     * Returns each row record once in the aggregate's order, then null on every later call.
     */
    public final RowRecord nextRow() {
        if (this.rowIterator == null) {
            this.rowIterator = new ReadOnlyIterator<>(this.rowRecords._rowRecords);
        }
        if (this.rowIterator.hasNext()) {
            return this.rowIterator.next();
        }
        return null;
    }

    /**
     * The height in twentieths is divided by 20 using integer division. A row whose f() is true
     * counts as 0, and a row without a record uses the default, e.g. the default 255 gives 12.
     */
    public final int getRowHeightPoints(int rowIndex) {
        short rowHeight;
        RowRecord rowRec = this.rowRecords.a(rowIndex);
        int rval;
        if (rowRec != null) {
            if (rowRec.f()) {
                rowHeight = 0;
            } else {
                rowHeight = rowRec.field_4_height;
            }
            rval = rowHeight;
        } else {
            rval = this.defaultRowHeight.field_2_row_height;
        }
        return rval / 20;
    }

    /**
     * Fixed BOF contents used for new sheets; only the file type differs between the normal (16)
     * and stream (32) forms.
     */
    private static BOFRecord createBof(short fileType) {
        BOFRecord retval = new BOFRecord();
        retval.field_1_version = 1536;
        retval.field_2_type = fileType;
        retval.field_3_build = 3515;
        retval.field_4_year = 1996;
        retval.field_5_history = 193;
        retval.field_6_rversion = 6;
        return retval;
    }

    private static CalcModeRecord createCalcMode() {
        CalcModeRecord retval = new CalcModeRecord();
        retval.field_1_calcmode = 1;
        return retval;
    }

    private static CalcCountRecord createCalcCount() {
        CalcCountRecord retval = new CalcCountRecord();
        retval.field_1_iterations = 100;
        return retval;
    }

    private static RefModeRecord createRefMode() {
        RefModeRecord retval = new RefModeRecord();
        retval.field_1_mode = 1;
        return retval;
    }

    private static IterationRecord createIteration() {
        IterationRecord retval = new IterationRecord();
        retval.field_1_iteration = 0;
        return retval;
    }

    private static DeltaRecord createDelta() {
        DeltaRecord retval = new DeltaRecord();
        retval.field_1_max_change = 0.001d;
        return retval;
    }

    private static SaveRecalcRecord createSaveRecalc() {
        SaveRecalcRecord retval = new SaveRecalcRecord();
        retval.field_1_recalc = 1;
        return retval;
    }

    private static PrintHeadersRecord createPrintHeaders() {
        PrintHeadersRecord retval = new PrintHeadersRecord();
        retval.field_1_print_headers = 0;
        return retval;
    }

    private static PrintGridlinesRecord createPrintGridlines() {
        PrintGridlinesRecord retval = new PrintGridlinesRecord();
        retval.a(false);
        return retval;
    }

    private static GridsetRecord createGridset() {
        GridsetRecord retval = new GridsetRecord();
        retval.field_1_gridset_flag = 1;
        return retval;
    }

    private static GutsRecord createGuts() {
        GutsRecord retval = new GutsRecord();
        retval.field_1_left_row_gutter = 0;
        retval.field_2_top_col_gutter = 0;
        retval.field_3_row_level_max = 0;
        retval.field_4_col_level_max = 0;
        return retval;
    }

    /**
     * 255 twentieths, which getRowHeightPoints turns into 12.
     */
    private static DefaultRowHeightRecord createDefaultRowHeight() {
        DefaultRowHeightRecord retval = new DefaultRowHeightRecord();
        retval.field_1_option_flags = 0;
        retval.field_2_row_height = 255;
        return retval;
    }

    private static WSBoolRecord createWsBool() {
        WSBoolRecord retval = new WSBoolRecord();
        retval.field_1_wsbool = 4;
        retval.field_2_wsbool = -63;
        return retval;
    }

    /**
     * Width 8 in characters; getDefaultColWidthUnits and getColumnWidth turn it into 8 * 256 =
     * 2048 units.
     */
    private static DefaultColWidthRecord createDefaultColWidth() {
        DefaultColWidthRecord retval = new DefaultColWidthRecord();
        retval.field_1_col_width = 8;
        return retval;
    }

    public final int getDefaultColWidth() {
        return this.defaultColWidth.field_1_col_width;
    }

    public final int getDefaultColWidthUnits() {
        // Example: a default width of 8 gives 2048.
        return this.defaultColWidth.field_1_col_width * 256;
    }

    /**
     * Creates the record on first use and inserts it before the first sid-10 record in records,
     * since it may not have been read from the file.
     */
    public final void setPrintGridlines(boolean newPrintGridlines) {
        if (this.printGridlines == null) {
            this.printGridlines = createPrintGridlines();
            this.records.add(indexOfSid((short) 10), this.printGridlines);
        }
        this.printGridlines.a(newPrintGridlines);
    }

    public final void setDefaultRowHeight(short height) {
        this.defaultRowHeight.field_2_row_height = height;
    }

    public final short getDefaultRowHeight() {
        return this.defaultRowHeight.field_2_row_height;
    }

    /**
     * Only columns 0 to 255 are cached, and -1 marks an empty slot. A column whose record has e()
     * true reads as 0 when units is set, and its width is not cached. A column without a record gets the
     * default width times 256. Only setColumnInfo clears the cache, so changes made through
     * columnInfo directly are not seen here.
     */
    public final int getColumnWidth(int _columnIndex, boolean units) {
        int width;
        if (_columnIndex < 0) {
            return 0;
        }
        // Columns 256 and above are never cached and are looked up on each call.
        boolean useCache = _columnIndex < this.columnWidthCache.length;
        int width2 = useCache ? this.columnWidthCache[_columnIndex] : -1;
        if (width2 >= 0) {
            return width2;
        }
        ColumnInfoRecord ci = this.columnInfo.c(_columnIndex);
        if (ci != null) {
            useCache = useCache && !ci.e();
            if (!units || !ci.e()) {
                width = ci.field_3_col_width;
            } else {
                return 0;
            }
        } else {
            // Example: with default width 8 and no column record, the result 2048 is cached for
            // that column.
            width = this.defaultColWidth.field_1_col_width * 256;
        }
        if (useCache) {
            this.columnWidthCache[_columnIndex] = width;
        }
        return width;
    }

    public final void initColumnWidthCache() {
        int count = this.columnWidthCache.length;
        for (int i = 0; i < count; i++) {
            this.columnWidthCache[i] = -1;
        }
    }

    public final int getColumnInfoCount() {
        if (this.columnInfo != null) {
            return this.columnInfo.a();
        }
        return 0;
    }

    public final ColumnInfoRecord getColumnInfo(int index) {
        if (this.columnInfo != null) {
            return this.columnInfo.a(index);
        }
        return null;
    }

    /**
     * Columns without a record use XF index 15.
     */
    public final short getXfIndexForColumn(short cellIndex) {
        ColumnInfoRecord ci = this.columnInfo.c(cellIndex);
        if (ci != null) {
            return (short) ci.field_4_xf_index;
        }
        return 15;
    }

    /**
     * A style already attached to the column record is returned first. Otherwise the XF index, 15
     * for a column without a record, is looked up in the workbook. A negative index, or any
     * failure of the lookup, gives null.
     */
    public final org.apache.poi.hssf.usermodel.HSSFCellStyle getColumnStyle(HSSFWorkbook book, short cellIndex) {
        short offset = 15;
        ColumnInfoRecord ci = this.columnInfo.c(cellIndex);
        if (ci != null) {
            if (ci._style != null) {
                return ci._style;
            }
            offset = (short) ci.field_4_xf_index;
            if (offset < 0) {
                return null;
            }
        }
        try {
            return book.c(offset);
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Sets the XF index, width or hidden flag of one column, keeping the column records sorted and
     * non-overlapping; a null argument leaves that attribute as it is. A record spanning several
     * columns is split so that only col changes. Example: for record 2..6 and col 4 the result is
     * 2..3, 4..4 and 5..6. The width cache is always cleared afterwards.
     */
    public final void setColumnInfo(int col, Short xfIndex, Integer width, Boolean hidden) {
        ColumnInfoRecord oldCol;
        ColumnInfoRecordsAggregate columns = this.columnInfo;
        int ix = 0;
        // The records are sorted by first column, so the scan stops at the first record that
        // starts after col; ix is then the insertion point for a new record.
        while (true) {
            if (ix >= columns.records.size()) {
                oldCol = null;
                break;
            }
            ColumnInfoRecord cir = columns.records.get(ix);
            if (cir.b(col)) {
                oldCol = cir;
                break;
            } else if (cir.field_1_first_col > col) {
                oldCol = null;
                break;
            } else {
                ix++;
            }
        }
        if (oldCol == null) {
            // No record covers col: a single-column record is inserted at the sorted position.
            ColumnInfoRecord oldCol2 = new ColumnInfoRecord();
            oldCol2.field_1_first_col = col;
            oldCol2.field_2_last_col = col;
            ColumnInfoRecordsAggregate.a(oldCol2, xfIndex, width, null, hidden, null);
            columns.a(ix, oldCol2);
            columns.b(ix);
        } else {
            // Nothing changes unless at least one non-null argument differs from the current
            // record.
            boolean dirty = false;
            if (xfIndex != null && oldCol.field_4_xf_index != xfIndex.shortValue()) {
                dirty = true;
            }
            if (width != null && oldCol.field_3_col_width != width.shortValue()) {
                dirty = true;
            }
            if (hidden != null && oldCol.e() != hidden.booleanValue()) {
                dirty = true;
            }
            if (dirty) {
                if (oldCol.field_1_first_col == col && oldCol.field_2_last_col == col) {
                    ColumnInfoRecordsAggregate.a(oldCol, xfIndex, width, null, hidden, null);
                    columns.b(ix);
                } else if (oldCol.field_1_first_col != col && oldCol.field_2_last_col != col) {
                    ColumnInfoRecord split = ColumnInfoRecordsAggregate.b(oldCol);
                    ColumnInfoRecord nextColumn = ColumnInfoRecordsAggregate.b(oldCol);
                    int lastColOrig = oldCol.field_2_last_col;
                    oldCol.field_2_last_col = col - 1;
                    split.field_1_first_col = col;
                    split.field_2_last_col = col;
                    ColumnInfoRecordsAggregate.a(split, xfIndex, width, null, hidden, null);
                    columns.a(ix + 1, split);
                    nextColumn.field_1_first_col = col + 1;
                    nextColumn.field_2_last_col = lastColOrig;
                    columns.a(ix + 2, nextColumn);
                } else {
                    // col is at one edge. For record 2..6 and col 2 the original becomes 3..6 and
                    // the new 2..2 goes in front of it at ix. For col 6 the original becomes 2..5
                    // and the new record goes after it at ix + 1.
                    if (oldCol.field_1_first_col == col) {
                        oldCol.field_1_first_col = col + 1;
                    } else {
                        oldCol.field_2_last_col = col - 1;
                        ix++;
                    }
                    ColumnInfoRecord newColumn = ColumnInfoRecordsAggregate.b(oldCol);
                    newColumn.field_1_first_col = col;
                    newColumn.field_2_last_col = col;
                    ColumnInfoRecordsAggregate.a(newColumn, xfIndex, width, null, hidden, null);
                    columns.a(ix, newColumn);
                    columns.b(ix);
                }
            }
        }
        initColumnWidthCache();
    }

    /**
     * One cell at row 0, column 0, with the last row and column stored one past the end, as addRow
     * and addCellValue keep them.
     */
    private static DimensionsRecord createDimensions() {
        DimensionsRecord retval = new DimensionsRecord();
        retval.field_3_first_col = 0;
        retval.field_2_last_row = 1;
        retval.field_1_first_row = 0;
        retval.field_4_last_col = 1;
        return retval;
    }

    private static WindowTwoRecord createWindowTwo() {
        WindowTwoRecord retval = new WindowTwoRecord();
        retval.field_1_options = (short) 1718;
        retval.field_2_top_row = 0;
        retval.field_3_left_col = 0;
        retval.field_4_header_color = 64;
        retval.field_5_page_break_zoom = 0;
        retval.field_6_normal_zoom = 0;
        return retval;
    }

    private static SelectionRecord createSelection() {
        return new SelectionRecord(0, 0);
    }

    /**
     * Without WINDOW2 the top row and left column read as 0 and setting them does nothing.
     */
    public final short getTopRow() {
        if (this.window2 == null) {
            return 0;
        }
        return this.window2.field_2_top_row;
    }

    public final void setTopRow(short topRow) {
        if (this.window2 != null) {
            this.window2.field_2_top_row = topRow;
        }
    }

    public final void setLeftCol(short leftCol) {
        if (this.window2 != null) {
            this.window2.field_3_left_col = leftCol;
        }
    }

    public final short getLeftCol() {
        if (this.window2 == null) {
            return 0;
        }
        return this.window2.field_3_left_col;
    }

    public final List<RecordBase> getRecords() {
        return this.records;
    }

    /**
     * Returns the first plain Record whose a() equals sid, skipping aggregates; null when there is
     * none.
     */
    private Record findRecord(short sid) {
        int index = indexOfSid(sid);
        if (index < 0) {
            return null;
        }
        return (Record) this.records.get(index);
    }

    private int indexOfSid(short sid) {
        int len = this.records.size();
        for (int k = 0; k < len; k++) {
            Object rb = this.records.get(k);
            if ((rb instanceof Record) && ((Record) rb).a() == sid) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Scans the whole list and keeps the last matching index, or -1.
     */
    private int lastIndexOfSid(short sid) {
        int len = this.records.size();
        int result = -1;
        for (int k = 0; k < len; k++) {
            Object rb = this.records.get(k);
            if ((rb instanceof Record) && ((Record) rb).a() == sid) {
                result = k;
            }
        }
        return result;
    }

    private int lastRowRecordsIndex() {
        int len = this.records.size();
        int result = -1;
        for (int k = 0; k < len; k++) {
            if (this.records.get(k) instanceof RowRecordsAggregate) {
                result = k;
            }
        }
        return result;
    }

    /**
     * New rows go right after the last row aggregate, or after the first sid-512 record when there
     * is no aggregate; -1 when neither exists.
     */
    public final int getRowInsertIndex() {
        int idx;
        int rval = lastRowRecordsIndex();
        if (rval < 0 && (idx = indexOfSid((short) 512)) >= 0) {
            rval = idx;
        }
        return rval >= 0 ? rval + 1 : rval;
    }

    /**
     * Returns the drawing record at shapeIdx together with the ObjRecords and ContinueRecords that
     * directly follow it, or null when the index is out of range or not a drawing. Any exception
     * while collecting also gives null.
     */
    public final ArrayList<Record> getDrawingRecords(int shapeIdx) {
        if (shapeIdx < 0) {
            return null;
        }
        try {
            if (shapeIdx >= this.records.size()) {
                return null;
            }
            ArrayList<Record> result = new ArrayList<>();
            if (shapeIdx < 0) {
                return null;
            }
            RecordBase recordBase = this.records.get(shapeIdx);
            if (recordBase instanceof MSODrawingRecord) {
                result.add((Record) recordBase);
                for (int i = shapeIdx + 1; i >= 0; i++) {
                    RecordBase recordBase2 = this.records.get(i);
                    if (!(recordBase2 instanceof ObjRecord) && !(recordBase2 instanceof ContinueRecord)) {
                        break;
                    }
                    result.add((Record) recordBase2);
                }
                if (result.size() > 0) {
                    return result;
                }
                return null;
            }
            return null;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Removes the drawing at shapeIdx and every directly following OBJ or Continue record; any
     * other record at that index is left alone.
     */
    public final void removeDrawingRecords(int shapeIdx) {
        if (shapeIdx < 0) {
            return;
        }
        if (shapeIdx >= this.records.size()) {
            return;
        }
        if (shapeIdx < 0) {
            return;
        }
        if (shapeIdx >= this.records.size()) {
            return;
        }
        if (this.records.get(shapeIdx) instanceof MSODrawingRecord) {
            this.records.remove(shapeIdx);
            while (shapeIdx < this.records.size()) {
                RecordBase recordBase = this.records.get(shapeIdx);
                if (!(recordBase instanceof ObjRecord) && !(recordBase instanceof ContinueRecord)) {
                    break;
                }
                this.records.remove(shapeIdx);
            }
        }
    }

    /**
     * Searches backwards from the last sid-236 record for the drawing that contains _shape. It
     * removes that record and every following drawing, OBJ or Continue record, up to the first
     * record of another kind.
     */
    public final void removeShape(Shape _shape) {
        int ii;
        for (ii = lastIndexOfSid((short) 236); ii >= 0; ii--) {
            RecordBase recordBase = this.records.get(ii);
            if (recordBase instanceof MSODrawingRecord && ((MSODrawingRecord) recordBase).a(_shape)) {
                break;
            }
        }
        if (ii < 0) {
            return;
        }
        while (ii < this.records.size()) {
            RecordBase recordBase2 = this.records.get(ii);
            if (!(recordBase2 instanceof MSODrawingRecord) && !(recordBase2 instanceof ObjRecord) && !(recordBase2 instanceof ContinueRecord)) {
                break;
            }
            this.records.remove(ii);
        }
    }

    /**
     * Picks where a new drawing goes. Trailing drawings that hold a single text shape are skipped
     * backwards, and the new drawing goes after the last other drawing and its OBJ/Continue
     * records, which puts it in front of the notes. Example: drawing A at 21, OBJ at 22 and a note
     * drawing at 23 give 23. Without drawings it uses the slot after the last row aggregate, then
     * after a DBCell or dimensions record before WINDOW2.
     */
    public final int getDrawingInsertIndex() {
        int rval = -1;
        try {
            if (this.drawingManager != null) {
                int idx = lastIndexOfSid((short) 236);
                if (idx >= 0) {
                    // skip back over the trailing drawings that only hold text boxes / notes
                    int firstNoteIdx = -1;
                    while (true) {
                        if (idx < 0) {
                            idx = -1;
                            break;
                        }
                        RecordBase recordBase = this.records.get(idx);
                        if (recordBase instanceof MSODrawingRecord) {
                            MSODrawingRecord shape = (MSODrawingRecord) recordBase;
                            boolean validTextBoxNote = shape._shapes != null && shape._shapes.size() == 1 && shape._shapes.get(0).hasText();
                            if (!validTextBoxNote) {
                                break;
                            }
                            firstNoteIdx = idx;
                        }
                        idx--;
                    }
                    if (idx >= 0) {
                        int len = this.records.size();
                        rval = idx + 1;
                        for (int ii = rval; ii < len; ii++) {
                            RecordBase recordBase2 = this.records.get(ii);
                            if (!(recordBase2 instanceof ObjRecord) && !(recordBase2 instanceof ContinueRecord)) {
                                rval = ii;
                                break;
                            }
                        }
                    } else if (firstNoteIdx >= 0) {
                        rval = firstNoteIdx;
                    }
                }
            }
            // An index of 0 also falls through to the later rules.
            if (rval > 0) {
                return rval;
            }
            rval = lastRowRecordsIndex();
            if (rval >= 0) {
                return rval + 1;
            }
            // Without a DBCell or dimensions record before WINDOW2, the WINDOW2 index itself is
            // returned, or -1 when there is no WINDOW2.
            rval = lastIndexOfSid((short) 574);
            for (int i3 = rval - 1; i3 >= 0; i3--) {
                RecordBase recordBase3 = this.records.get(i3);
                if (recordBase3 instanceof DBCellRecord) {
                    return i3 + 1;
                }
                if (recordBase3 instanceof DimensionsRecord) {
                    return i3 + 1;
                }
            }
            return rval;
        } catch (Throwable th) {
            return rval;
        }
    }

    /**
     * Returns the index of the last plain Record whose a() is neither 2204 nor 2161, skipping
     * aggregates; writeSheet writes the protection features in front of it.
     */
    private int lastNonIndexRecord() {
        for (int i = this.records.size() - 1; i >= 0; i--) {
            Object obj = this.records.get(i);
            if (obj instanceof Record) {
                Record rec = (Record) obj;
                if (rec.a() != 2204 && rec.a() != 2161) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Finds the records index in front of which chart chartIx is written. When the manager knows a
     * shape for the chart, it is the first record after that shape's drawing and its OBJ/Continue
     * records; example: drawing at 30, OBJ at 31, so 32. A chart without a shape uses the first
     * drawing, except in stream mode when z() is null. Any result of 0 or less falls back to the
     * slot after the last EOF, DBCell or dimensions record before WINDOW2.
     */
    private int chartIndexAt(int chartIx) {
        int rval = -1;
        found:
        {
            int defaultIdx;
            try {
                if (this.drawingManager == null) {
                    break found;
                }
                // Default position: right after the last row aggregate, or 0 when there is none,
                // which then takes the fallback below.
                defaultIdx = lastRowRecordsIndex() + 1;
            } catch (Throwable th) {
                return rval;
            }
            try {
                if (getChartCount() > 0) {
                    org.apache.poi.hssf.usermodel.HSSFChart chart = getChart(chartIx);
                    if (chart != null) {
                        Shape shape = this.drawingManager.getChartShape(chart);
                        int idxFirstMSODrawing = indexOfSid((short) 236);
                        if (idxFirstMSODrawing >= 0) {
                            if (shape == null) {
                                if (!this.streamMode || chart.z() != null) {
                                    rval = idxFirstMSODrawing;
                                }
                            } else {
                                int len = this.records.size();
                                boolean chartFound = false;
                                for (rval = idxFirstMSODrawing; rval < len; rval++) {
                                    RecordBase recordBase = this.records.get(rval);
                                    if (chartFound) {
                                        if (!(recordBase instanceof ObjRecord) && !(recordBase instanceof ContinueRecord)) {
                                            // Leaving the block here keeps rval at the first index
                                            // past the chart's drawing and its OBJ/Continue
                                            // records.
                                            break found;
                                        }
                                    } else if (recordBase instanceof MSODrawingRecord && ((MSODrawingRecord) recordBase).a(shape)) {
                                        chartFound = true;
                                    }
                                }
                                // A shape with no drawing record in the list puts the chart at the
                                // default position.
                                rval = defaultIdx;
                            }
                        } else {
                            rval = defaultIdx;
                        }
                    } else {
                        rval = defaultIdx;
                    }
                } else {
                    rval = defaultIdx;
                }
            } catch (Throwable th) {
                return defaultIdx;
            }
        }
        if (rval <= 0) {
            int i2;
            try {
                // When no earlier record qualifies, the result is the WINDOW2 index itself, or -1
                // without WINDOW2.
                rval = lastIndexOfSid((short) 574);
                i2 = rval - 1;
            } catch (Throwable th) {
                return rval;
            }
            while (i2 >= 0) {
                try {
                    RecordBase recordBase2 = this.records.get(i2);
                    if (recordBase2 instanceof EOFRecord) {
                        return i2 + 1;
                    }
                    if (recordBase2 instanceof DBCellRecord) {
                        return i2 + 1;
                    }
                    if (recordBase2 instanceof DimensionsRecord) {
                        return i2 + 1;
                    }
                    i2--;
                    continue;
                } catch (Throwable th) {
                }
                break;
            }
            return rval;
        }
        return rval;
    }

    public final WindowTwoRecord getWindow2() {
        return this.window2;
    }

    /**
     * Replaces any pane record with a new one placed right after the last WINDOW2 record, sets
     * both WINDOW2 flags through a() and b(), and copies the active pane into the selection.
     * Example: freezePanes(2, 0, 5, 3) has no row split, so the top row is forced to 0 and the
     * active pane is 1. A SelectionRecord must be in records, because the result of findRecord is
     * used without a null check.
     */
    public final void freezePanes(int colSplit, int rowSplit, int topRow, int leftmostColumn) {
        this.panesLoaded = false;
        this.paneRecord = null;
        this.panes = null;
        // Only the first pane record is removed, and the cached pane information is dropped so
        // getPane reads the new one.
        int oldPaneIndex = indexOfSid((short) 65);
        if (oldPaneIndex != -1) {
            this.records.remove(oldPaneIndex);
        }
        int paneLoc = lastIndexOfSid((short) 574);
        PaneRecord pane = new PaneRecord();
        pane.field_1_x = (short) colSplit;
        pane.field_2_y = (short) rowSplit;
        pane.field_3_topRow = (short) topRow;
        pane.field_4_leftColumn = (short) leftmostColumn;
        if (rowSplit == 0) {
            pane.field_3_topRow = 0;
            pane.field_5_activePane = 1;
        } else if (colSplit == 0) {
            pane.field_4_leftColumn = 0;
            pane.field_5_activePane = 2;
        } else {
            pane.field_5_activePane = 0;
        }
        this.records.add(paneLoc + 1, pane);
        this.window2.a(true);
        this.window2.b(true);
        SelectionRecord sel = (SelectionRecord) findRecord((short) 29);
        sel.field_1_pane = (byte) pane.field_5_activePane;
    }

    /**
     * Clears the pane cache, removes the first pane record and clears both WINDOW2 flags; it
     * requires WINDOW2 to exist.
     */
    public final void unfreezePanes() {
        this.panesLoaded = false;
        this.paneRecord = null;
        this.panes = null;
        int paneIndex = indexOfSid((short) 65);
        if (paneIndex != -1) {
            this.records.remove(paneIndex);
        }
        this.window2.a(false);
        this.window2.b(false);
    }

    /**
     * The pane record is searched for only once; after that a sheet without panes returns null
     * without searching. The result is cached until freezePanes or unfreezePanes runs.
     */
    public final org.apache.poi.hssf.b.PaneInformation getPane() {
        if (this.panes != null) {
            return this.panes;
        }
        if (!this.panesLoaded) {
            this.paneRecord = (PaneRecord) findRecord((short) 65);
            this.panesLoaded = true;
        }
        if (this.paneRecord == null) {
            return null;
        }
        this.panes = new org.apache.poi.hssf.b.PaneInformation(this.paneRecord.field_1_x, this.paneRecord.field_2_y, this.paneRecord.field_3_topRow, this.paneRecord.field_4_leftColumn, (byte) this.paneRecord.field_5_activePane, this.window2.g());
        return this.panes;
    }

    public final SelectionRecord getSelection() {
        return this.selection;
    }

    /**
     * Copies the fields into the existing selection instead of replacing it, so the object already
     * in records keeps being written.
     */
    public final void setSelection(SelectionRecord selection2) {
        if (this.selection == null) {
            this.selection = createSelection();
        }
        SelectionRecord sel = this.selection;
        sel.field_1_pane = selection2.field_1_pane;
        sel.field_2_row_active_cell = selection2.field_2_row_active_cell;
        sel.field_3_col_active_cell = selection2.field_3_col_active_cell;
        sel.field_4_active_cell_ref_index = selection2.field_4_active_cell_ref_index;
        sel.field_6_refs = selection2.field_6_refs;
    }

    public final void updateEscher() {
        for (RecordBase record : this.records) {
            if (record instanceof EscherAggregate) {
                record.b();
            }
        }
    }

    /**
     * Builds a default block on first request and lets RecordOrderer place it into records, so
     * later writes include it.
     */
    public final PageSettingsBlock getPageSettings() {
        if (this.pageSettings == null) {
            this.pageSettings = new PageSettingsBlock();
            RecordOrderer.addNewSheetRecord(this.records, this.pageSettings);
        }
        return this.pageSettings;
    }

    /**
     * Runs only when no AutoFilter exists yet. The filter area comes from the AreaPtg tokens of
     * the filter name's formula, and each AreaPtg overwrites the previous one, so the last wins.
     */
    private void initAutoFilter(NameRecord criteria) {
        if (this.autoFilter != null) {
            return;
        }
        this.autoFilter = new AutoFilter();
        if (criteria != null) {
            Ptg[] arr = criteria.l();
            if (arr != null) {
                int arrLen = arr.length;
                for (int i = 0; i < arrLen; i++) {
                    if (arr[i] instanceof org.apache.poi.hssf.record.formula.AreaPtg) {
                        this.autoFilter.e(((org.apache.poi.hssf.record.formula.AreaPtg) arr[i]).g());
                        this.autoFilter.f(((org.apache.poi.hssf.record.formula.AreaPtg) arr[i]).h());
                        this.autoFilter.c(((org.apache.poi.hssf.record.formula.AreaPtg) arr[i]).a());
                        this.autoFilter.d(((org.apache.poi.hssf.record.formula.AreaPtg) arr[i]).f());
                    }
                }
            }
        }
    }

    /**
     * Drops the filter, so later filter records are ignored and writeAutoFilter writes nothing;
     * System.gc() is then requested.
     */
    private void clearAutoFilter() {
        this.autoFilter = null;
        System.gc();
    }

    /**
     * Needs an existing AutoFilter, otherwise the record is ignored. A list filter is built with
     * its column from rec.e(). Its flag is true when _flags has 0x08 set or _idList is -1, and
     * each criterion that reads as non-null is added. The filter is stored under its own column,
     * replacing any earlier filter there.
     */
    private void readAutoFilter12(AutoFilter12Record rec) {
        if (rec == null) {
            return;
        }
        if (this.autoFilter == null) {
            return;
        }
        AutoFilter.ListFilter filter12 = new AutoFilter.ListFilter();
        filter12.a(rec.e());
        filter12.a(rec);
        filter12.c(rec._filterType);
        filter12.a((rec._flags & 8) != 0 || rec._idList == -1);
        filter12.d(rec._customFilter);
        int criteriaCount = rec._rgCriteria.size();
        for (int i = 0; i < criteriaCount; i++) {
            AutoFilter.Condition fc = readFilterCriterion(rec.a(i), rec.b(i));
            if (fc != null) {
                filter12.a(fc);
            }
        }
        this.autoFilter.a(filter12.e(), filter12);
    }

    /**
     * Builds a condition from a raw criterion: byte 0 is the value type and byte 1 the operator,
     * and only operators 1 to 6 are copied. Null data gives null.
     */
    private static AutoFilter.Condition readFilterCriterion(byte[] fbData, String strData) {
        if (fbData == null) {
            return null;
        }
        byte vt = fbData[0];
        byte op = fbData[1];
        AutoFilter.Condition fc = new AutoFilter.Condition();
        fc.b(vt);
        switch (op) {
            case 1:
                fc.c(1);
                break;
            case 2:
                fc.c(2);
                break;
            case 3:
                fc.c(3);
                break;
            case 4:
                fc.c(4);
                break;
            case 5:
                fc.c(5);
                break;
            case 6:
                fc.c(6);
                break;
            default:
                break;
        }
        if (vt == 2) {
            // RK value: the flags are in the low bits of its first byte
            boolean divideBy100 = (fbData[2] & 1) != 0;
            boolean isInteger = (fbData[2] & 2) != 0;
            // Bytes 2 to 5 form a little-endian int shifted right by 2. Example: bytes 0x16 00 00
            // 00 have the integer bit, giving 5.0, and 0x17 also divides by 100, giving 0.05.
            // Without the integer bit the 30 bits become the top of a double's bits.
            long lval = (int) ((((fbData[5] & 0xff | 0L) << 8 | fbData[4] & 0xff) << 8 | fbData[3] & 0xff) << 8 | fbData[2] & 0xff) >> 2;
            double dval;
            if (isInteger) {
                dval = lval;
            } else {
                dval = Double.longBitsToDouble(lval << 34);
            }
            fc.a(divideBy100 ? dval / 100.0 : dval);
        } else if (vt == 4) {
            // Type 4 reads its value from byte 2 onwards, type 6 takes the separate string, and
            // type 8 uses byte 2 as a number.
            fc.a(LittleEndian.f(fbData, 2));
        } else if (vt == 6) {
            fc.a(strData);
        } else if (vt == 8) {
            fc.a((double) fbData[2]);
        }
        return fc;
    }

    /**
     * Writes the filter in front of the dimensions record: a FilterModeRecord, an info record with
     * the column count, then one record per non-null column filter. Null entries are still counted
     * in the info record. Columns are written relative to the filter's first column, so column 5
     * in a filter starting at 3 is written as 2. Returns the total bytes, or 0 without a filter.
     */
    private int writeAutoFilter(OutputStream stream, byte[] buffer, InternalWorkbook rc) throws IOException {
        if (this.autoFilter == null) {
            return 0;
        }
        int filterModeLen = new FilterModeRecord().a(0, buffer, rc);
        stream.write(buffer, 0, filterModeLen);
        int size = this.autoFilter.f.size();
        AutoFilterInfoRecord info = new AutoFilterInfoRecord();
        info.a(size);
        int infoLen = info.a(0, buffer, rc);
        stream.write(buffer, 0, infoLen);
        int firstCol = this.autoFilter.c();
        int written = filterModeLen + infoLen;
        for (int i = 0; i < size; i++) {
            AutoFilter.ColumnFilter filter = this.autoFilter.a(i);
            if (filter == null) {
                continue;
            }
            if (filter instanceof AutoFilter.CustomFilter) {
                AutoFilter.CustomFilter simple = (AutoFilter.CustomFilter) filter;
                AutoFilterRecord rec = new AutoFilterRecord();
                rec.a((short) (simple.e() - firstCol));
                // The option is 1 when b() is false and 0 when it is true.
                rec.b((short) (1 ^ (simple.b() ? 1 : 0)));
                byte[] doper = new byte[10];
                AutoFilter.Condition first = simple.c();
                String secondText = null;
                String firstText = first != null ? first.i() : null;
                // The same 10-byte array is reused: it is filled for the first condition, handed
                // to the record, then cleared and filled for the second.
                writeDoper(first, doper, false);
                rec.a(doper);
                rec.a(firstText);
                AutoFilter.Condition second = simple.d();
                if (second != null) {
                    secondText = second.i();
                }
                writeDoper(second, doper, false);
                rec.b(doper);
                rec.b(secondText);
                int len = rec.a(0, buffer, rc);
                stream.write(buffer, 0, len);
                written += len;
            } else if (filter instanceof AutoFilter.ListFilter) {
                AutoFilter.ListFilter advanced = (AutoFilter.ListFilter) filter;
                AutoFilter12Record rec = new AutoFilter12Record();
                short firstRow = (short) this.autoFilter.a();
                short lastRow = (short) this.autoFilter.b();
                short firstColumn = (short) this.autoFilter.c();
                short lastColumn = (short) this.autoFilter.d();
                rec._refHeader.a(firstRow, lastRow, firstColumn, lastColumn);
                rec._startCol = (short) (advanced.e() - firstColumn);
                rec._filterType = 0;
                rec._customFilter = advanced.c();
                rec._criteriaItemsNum = advanced.g.size();
                // Flag 0x08 and _idList -1 are always set when writing; readAutoFilter12 treats
                // either as setting the list filter's flag.
                rec._flags |= 8;
                rec._idList = -1;
                byte[] doper = new byte[10];
                int criteriaCount = advanced.g.size();
                for (int j = 0; j < criteriaCount; j++) {
                    AutoFilter.Condition criterion = advanced.b(j);
                    if (criterion != null) {
                        writeDoper(criterion, doper, true);
                        rec.a(doper, criterion.i());
                    }
                }
                int len = rec.a(0, buffer, rc);
                stream.write(buffer, 0, len);
                written += len;
            } else if (filter instanceof AutoFilter.Top10Filter) {
                AutoFilter.Top10Filter top = (AutoFilter.Top10Filter) filter;
                AutoFilterRecord rec = new AutoFilterRecord();
                rec.a((short) (top.e() - firstCol));
                // The top-10 count from b() sits above bit 7 with 0x10 always set, and 0x20 and
                // 0x40 are added from d() and c(). Example: a count of 10 gives 10 << 7 | 0x10 =
                // 1296 before those bits.
                short options = (short) ((short) ((short) top.b() << 7) | 0x10);
                if (top.d()) {
                    options |= 0x20;
                }
                if (top.c()) {
                    options |= 0x40;
                }
                rec.b(options);
                byte[] doper = new byte[10];
                Arrays.fill(doper, (byte) 0);
                if (top != null) {
                    double value = top.h();
                    // A NaN value leaves the comparison bytes all zero.
                    if (!Double.isNaN(value)) {
                        doper[0] = 4;
                        if (top.d()) {
                            doper[1] = 6;
                        } else {
                            doper[1] = 3;
                        }
                        LittleEndian.a(doper, 2, value);
                    }
                }
                rec.a(doper);
                int len = rec.a(0, buffer, rc);
                stream.write(buffer, 0, len);
                written += len;
            }
        }
        return written;
    }

    /**
     * Fills a 10-byte comparison block from a condition: byte 0 the value type, byte 1 the
     * operator (1 to 6 only), then the value. A null condition or type 0 leaves zeros.
     */
    private static void writeDoper(AutoFilter.Condition criterion, byte[] doper, boolean isFilter12) {
        int textOffset = 0;
        Arrays.fill(doper, (byte) 0);
        if (criterion == null) {
            return;
        }
        doper[0] = (byte) criterion.b();
        int textLength = 1;
        switch (criterion.h()) {
            case 1:
                doper[1] = 1;
                break;
            case 2:
                doper[1] = 2;
                break;
            case 3:
                doper[1] = 3;
                break;
            case 4:
                doper[1] = 4;
                break;
            case 5:
                doper[1] = 5;
                break;
            case 6:
                doper[1] = 6;
                break;
            default:
                break;
        }
        byte vt = doper[0];
        if (vt == 0) {
            return;
        }
        if (vt == 2) {
            double value = criterion.c();
            int intValue = (int) value;
            // Whole numbers are packed as value << 2 | 2, so 5 becomes 22. Other values keep the
            // top 30 bits of the double shifted left by 2, so 0.5 becomes 0x3FE00000, which
            // readFilterCriterion reads back as 0.5.
            LittleEndian.c(doper, 2, intValue == value ? intValue << 2 | 2 : (int) (Double.doubleToLongBits(value) >> 34) << 2);
            return;
        }
        if (vt == 4) {
            LittleEndian.a(doper, 2, criterion.c());
            return;
        }
        // Text stores only its length, capped at 252 and 1 when null: at byte 2 for AutoFilter12
        // and at byte 6 otherwise.
        if (vt == 6) {
            if (!isFilter12) {
                textOffset = 4;
            }
            String text = criterion.i();
            if (text != null) {
                textLength = text.length();
                if (textLength > 252) {
                    textLength = 252;
                }
            }
            doper[textOffset + 2] = (byte) textLength;
            return;
        }
        if (vt == 8) {
            // The value is cut to one byte at byte 2, and byte 3 is 1 when d() is false.
            double value = criterion.c();
            boolean flag = criterion.d();
            doper[2] = (byte) (int) value;
            if (!flag) {
                doper[3] = 1;
            }
        }
    }

    public final AutoFilter getAutoFilter() {
        return this.autoFilter;
    }

    public final void setAutoFilter(AutoFilter autoFilterModel) {
        this.autoFilter = autoFilterModel;
    }

    public final DrawingManager getDrawingManager() {
        return this.drawingManager;
    }

    public final void setDrawingManager(DrawingManager newManager) {
        this.drawingManager = newManager;
    }

    /**
     * Creates a manager only when none exists. A failing constructor leaves the field null.
     */
    public final void initDrawingManager() {
        try {
            if (this.drawingManager == null) {
                this.drawingManager = new DrawingManager();
            }
        } catch (Throwable th) {
            this.drawingManager = null;
        }
    }

    /**
     * Builds a drawing record holding one shape and an OBJ with a new object id (maxObjectId
     * raised by one), object type 0, a group marker and an end subrecord. Nothing is inserted into
     * records; callers add the list with insertRecords. Any exception prints its stack trace and
     * gives null.
     */
    public final ArrayList<Record> createShapeRecords(Shape shape) {
        if (shape == null) {
            return null;
        }
        try {
            ArrayList<Shape> _shapes = new ArrayList<>();
            _shapes.add(shape);
            MSODrawingRecord drawingRec = new MSODrawingRecord(_shapes);
            ArrayList<Record> result = new ArrayList<>();
            result.add(drawingRec);
            ObjRecord objRec = new ObjRecord();
            CommonObjectDataSubRecord cmo = new CommonObjectDataSubRecord();
            this.maxObjectId++;
            cmo.field_2_objectId = (short) this.maxObjectId;
            cmo.field_1_objectType = 0;
            cmo.field_3_option = 24593;
            cmo.field_4_reserved1 = 0;
            cmo.field_5_reserved2 = 0;
            cmo.field_6_reserved3 = 0;
            objRec.a(cmo);
            objRec.a(new GroupMarkerSubRecord());
            objRec.a(new EndSubRecord());
            result.add(objRec);
            return result;
        } catch (Throwable th) {
            ThrowableExtension.printStackTrace(th);
            return null;
        }
    }

    /**
     * Like createShapeRecords but for a picture: object type 8 with picture-format and
     * picture-flags subrecords before the end record.
     */
    public final ArrayList<Record> createPictureRecords(PictureShape picture) {
        if (picture == null) {
            return null;
        }
        try {
            ArrayList<Shape> _shapes = new ArrayList<>();
            _shapes.add(picture);
            MSODrawingRecord drawingRec = new MSODrawingRecord(_shapes);
            ArrayList<Record> result = new ArrayList<>();
            result.add(drawingRec);
            ObjRecord objRec = new ObjRecord();
            CommonObjectDataSubRecord cmo = new CommonObjectDataSubRecord();
            this.maxObjectId++;
            cmo.field_2_objectId = (short) this.maxObjectId;
            cmo.field_1_objectType = 8;
            cmo.field_3_option = 24593;
            cmo.field_4_reserved1 = 0;
            cmo.field_5_reserved2 = 0;
            cmo.field_6_reserved3 = 0;
            objRec.a(cmo);
            objRec.a(new PictFormatSubRecord());
            objRec.a(new PictFlagsSubRecord());
            objRec.a(new EndSubRecord());
            result.add(objRec);
            return result;
        } catch (Throwable th) {
            ThrowableExtension.printStackTrace(th);
            return null;
        }
    }

    /**
     * Returns the index of the first drawing record whose only shape is exactly this shape
     * instance, or -1; exceptions also give -1.
     */
    public final int indexOfShapeRecord(Shape shape) {
        try {
            int len = this.records.size();
            for (int k = 0; k < len; k++) {
                Object recordBase = this.records.get(k);
                if (recordBase == null || (recordBase instanceof MSODrawingRecord)) {
                    MSODrawingRecord drawing2 = (MSODrawingRecord) recordBase;
                    if (shape != null && drawing2._shapes != null && drawing2._shapes.size() == 1 && drawing2._shapes.get(0) == shape) {
                        return k;
                    }
                }
            }
            return -1;
        } catch (Throwable th) {
            return -1;
        }
    }

    /**
     * Inserts the records one after another starting at position, skipping nulls; a null list or
     * negative position returns false without changes.
     */
    public final boolean insertRecords(ArrayList<Record> recArray, int position) {
        if (recArray == null) {
            return false;
        }
        if (position < 0) {
            return false;
        }
        int len = recArray.size();
        for (int i = 0; i < len; i++) {
            Record record = recArray.get(i);
            if (record != null) {
                this.records.add(position + i, record);
            }
        }
        return true;
    }

    /**
     * Builds the four records of a cell comment in the order drawing, OBJ, TXO, Note;
     * insertNoteRecords relies on the Note being last. The shape is anchored from the row below
     * the cell to five rows further, across one column. Example: a comment at row 3, column 2
     * spans rows 4 to 9 and columns 2 to 3. The shape is added to the drawing manager, and the OBJ
     * and the note share one new object id.
     */
    public final ArrayList<Record> createNoteRecords(HSSFComment comment) {
        if (comment == null) {
            return null;
        }
        try {
            Shape shapeBody = new Shape();
            short col = comment.b;
            short row = comment.c;
            shapeBody.setCol1(col);
            shapeBody.setDx1(0);
            shapeBody.setRow1(row + 1);
            shapeBody.setDy1(0);
            shapeBody.setCol2(col + 1);
            shapeBody.setDx2(1024);
            shapeBody.setRow2(row + 6);
            shapeBody.setDy2(256);
            shapeBody.addProperty(Shape.Property.create(128, 0, false, false, (byte) 1));
            shapeBody.addProperty(Shape.Property.create(139, 2, false, false, (byte) 1));
            shapeBody.addProperty(Shape.Property.create(191, 524296, false, false, (byte) 1));
            shapeBody.addProperty(Shape.Property.create(344, 0, false, false, (byte) 1));
            shapeBody.addProperty(Shape.Property.create(385, 14811135, false, false, (byte) 1));
            shapeBody.addProperty(Shape.Property.create(387, 14811135, false, false, (byte) 1));
            shapeBody.addProperty(Shape.Property.create(389, 268435700, false, false, (byte) 1));
            shapeBody.addProperty(Shape.Property.create(447, 1048592, false, false, (byte) 1));
            shapeBody.addProperty(Shape.Property.create(451, 268435700, false, false, (byte) 1));
            shapeBody.addProperty(Shape.Property.create(513, 0, false, false, (byte) 1));
            shapeBody.addProperty(Shape.Property.create(515, 268435700, false, false, (byte) 1));
            shapeBody.addProperty(Shape.Property.create(575, 196611, false, false, (byte) 1));
            shapeBody.addProperty(Shape.Property.create(959, 131074, false, false, (byte) 1));
            shapeBody.updateProperties();
            shapeBody.markHasText();
            shapeBody.setShapeType((short) 202);
            ArrayList<Shape> _shapes = new ArrayList<>();
            _shapes.add(shapeBody);
            initDrawingManager();
            this.drawingManager.addShape(shapeBody);
            MSODrawingRecord drawingRec = new MSODrawingRecord(_shapes);
            ArrayList<Record> result = new ArrayList<>();
            result.add(drawingRec);
            ObjRecord objRec = new ObjRecord();
            CommonObjectDataSubRecord cmo = new CommonObjectDataSubRecord();
            this.maxObjectId++;
            cmo.field_2_objectId = (short) this.maxObjectId;
            cmo.field_1_objectType = 25;
            cmo.field_3_option = 16401;
            cmo.field_4_reserved1 = 0;
            cmo.field_5_reserved2 = 0;
            cmo.field_6_reserved3 = 0;
            objRec.a(cmo);
            objRec.a(new EndSubRecord());
            result.add(objRec);
            TextObjectRecord textObject = new TextObjectRecord();
            textObject.a(1);
            textObject.b(1);
            textObject.a(true);
            textObject.field_2_textOrientation = 0;
            // The TXO and the note are stored back on the comment so findNoteRecords can find them
            // again by identity.
            textObject._text = comment.u;
            result.add(textObject);
            comment.f = textObject;
            NoteRecord noteRec = new NoteRecord();
            noteRec.field_2_col = (short) col;
            noteRec.field_1_row = (short) row;
            noteRec.field_3_flags = 0;
            noteRec.field_4_shapeid = (short) this.maxObjectId;
            String sAuthor = comment.d;
            // The author is set only when it is non-empty.
            if (sAuthor != null && sAuthor.length() > 0) {
                noteRec.field_5_author = sAuthor;
            }
            result.add(noteRec);
            comment.e = noteRec;
            return result;
        } catch (Throwable th) {
            ThrowableExtension.printStackTrace(th);
            return null;
        }
    }

    /**
     * Inserts the note in front of the last WINDOW2 record, then the other records in order
     * starting at the first record whose a() is 28, looked up after the note is in place. The list
     * must end with a NoteRecord, otherwise false. Null or empty lists count as success. A false
     * from the second lookup leaves the note already inserted.
     */
    public final boolean insertNoteRecords(ArrayList<Record> comms) {
        if (comms == null) {
            return true;
        }
        try {
            int idx = comms.size() - 1;
            if (idx < 0) {
                return true;
            }
            Record noteRec = comms.get(idx);
            if (noteRec instanceof NoteRecord) {
                int idxWindow2 = lastIndexOfSid((short) 574);
                if (idxWindow2 < 0) {
                    return false;
                }
                this.records.add(idxWindow2, noteRec);
                int idxData = indexOfSid((short) 28);
                if (idxData < 0) {
                    return false;
                }
                for (int ii = 0; ii != idx; ii++) {
                    this.records.add(idxData + ii, comms.get(ii));
                }
                return true;
            }
            return false;
        } catch (Throwable th) {
            ThrowableExtension.printStackTrace(th);
            return false;
        }
    }

    /**
     * Removes records by identity, matching from the end of both lists, so the records must appear
     * in records in the same relative order as in recArray. Returns true once every one has been
     * removed and false if some were not found; those found are removed either way.
     */
    public final boolean removeRecords(ArrayList<Record> recArray) {
        if (recArray == null) {
            return true;
        }
        try {
            int idx = recArray.size() - 1;
            if (idx < 0) {
                return true;
            }
            Record record = recArray.get(idx);
            for (int ii = this.records.size() - 1; ii >= 0; ii--) {
                if (this.records.get(ii) == record) {
                    this.records.remove(ii);
                    if (--idx < 0) {
                        return true;
                    }
                    record = recArray.get(idx);
                }
            }
            return false;
        } catch (Throwable th) {
            ThrowableExtension.printStackTrace(th);
            return false;
        }
    }

    /** The comment of a note record: its cell, author and the text of the text object that its shape holds. */
    public final HSSFComment findComment(NoteRecord note) {
        TextObjectRecord text = null;
        boolean found = false;
        for (RecordBase record : this.records) {
            if (record instanceof ObjRecord) {
                found = ((ObjRecord) record).objID == note.field_4_shapeid;
            } else if (found && record instanceof TextObjectRecord) {
                text = (TextObjectRecord) record;
                break;
            }
        }
        HSSFComment comment = new HSSFComment(note.field_1_row, note.field_2_col, note.field_5_author, text != null ? text._text : new org.apache.poi.hssf.usermodel.HSSFRichTextString(""));
        comment.e = note;
        comment.f = text;
        return comment;
    }

    /**
     * Collects a comment's records by identity: everything from its drawing (or first OBJ) up to
     * its TXO, then the TXO and the note. Example: drawing at 40, OBJ at 41 and TXO at 42 give
     * those three plus the note. The note need not be in records. Any gap other than sid-60
     * records ends the backward scan, and the result is then null when no OBJ was found.
     */
    public final ArrayList<Record> findNoteRecords(HSSFComment comment) {
        if (comment == null) {
            return null;
        }
        try {
            TextObjectRecord textRec = comment.f;
            if (textRec == null) {
                return null;
            }
            NoteRecord _noteRec = comment.e;
            if (_noteRec == null) {
                return null;
            }
            int ix2 = -1;
            for (int ii = this.records.size() - 1; ii >= 0; ii--) {
                if (this.records.get(ii) == textRec) {
                    ix2 = ii;
                    break;
                }
            }
            if (ix2 < 0) {
                return null;
            }
            int ix1 = -1;
            boolean beginPartFound = false;
            for (int ii2 = ix2 - 1; ii2 >= 0; ii2--) {
                Object record = this.records.get(ii2);
                if (record instanceof Record) {
                    short sid = ((Record) record).a();
                    if (sid == 236) {
                        ix1 = ii2;
                        break;
                    } else if (beginPartFound) {
                        if (sid != 60) {
                            break;
                        }
                    } else if (sid == 93) {
                        ix1 = ii2;
                        beginPartFound = true;
                    } else if (sid != 60) {
                        break;
                    }
                }
            }
            if (ix1 < 0) {
                return null;
            }
            ArrayList<Record> result = new ArrayList<>();
            for (int ii3 = ix1; ii3 < ix2; ii3++) {
                Object record2 = this.records.get(ii3);
                if (record2 instanceof Record) {
                    result.add((Record) record2);
                }
            }
            result.add(textRec);
            result.add(_noteRec);
            return result;
        } catch (Throwable th) {
            ThrowableExtension.printStackTrace(th);
            return null;
        }
    }

    /**
     * Gives a chart a fresh drawing manager and a drawing record holding only the chart shape;
     * nulls are ignored.
     */
    public static void attachDrawing(org.apache.poi.hssf.usermodel.HSSFChart cm, ChartShape drawing) {
        if (cm != null && drawing != null) {
            cm.t = new DrawingManager();
            ArrayList<Shape> _shapes = new ArrayList<>();
            _shapes.add(drawing);
            cm.a(new MSODrawingRecord(_shapes));
        }
    }

    /**
     * Falls back to the shared SharedValueManager.a when there is no row aggregate.
     */
    public final SharedValueManager getSharedValueManager() {
        if (this.rowRecords == null) {
            return SharedValueManager.a;
        }
        return this.rowRecords._sharedValueManager;
    }

    private int writeConditionalFormats(OutputStream stream, int offset, byte[] buffer, HSSFWorkbook wb) throws IOException {
        if (this.conditionalFormats == null) {
            return 0;
        }
        return org.apache.poi.hssf.usermodel.ConditionalFormatWriter.a(this.conditionalFormats, stream, offset, buffer, wb);
    }

    /**
     * Writes one HyperlinkRecord per link with a range and returns the bytes written; links
     * without a range add nothing. Type 0, 1 and 2 each pick a record setter, and any other type
     * is treated as 0.
     */
    private int writeHyperlinks(OutputStream stream, int offset, byte[] buffer, HSSFWorkbook wb) throws IOException {
        if (this.hyperlinks == null) {
            return 0;
        }
        SheetHyperlinks linkHolder = this.hyperlinks;
        if (linkHolder == null) {
            return 0;
        }
        int written = 0;
        int cnt = linkHolder.a();
        for (int i = 0; i < cnt; i++) {
            SheetHyperlinks.Hyperlink hlnk = linkHolder.b(i);
            if (hlnk != null) {
                org.apache.poi.hssf.b.CellRangeAddressBase region = hlnk.a();
                int len;
                if (region == null) {
                    len = 0;
                } else {
                    int row1 = region.a;
                    int row2 = region.c;
                    int col1 = region.b;
                    int col2 = region.d;
                    HyperlinkRecord hrec = new HyperlinkRecord();
                    switch (hlnk.d) {
                        case 0:
                            hrec.h();
                            break;
                        case 1:
                            hrec.i();
                            break;
                        case 2:
                            hrec.j();
                            break;
                        default:
                            hrec.h();
                            break;
                    }
                    hrec.colFirst = (short) col1;
                    hrec.colLast = (short) col2;
                    hrec.rwFirst = row1;
                    hrec.rwLast = row2;
                    // A NUL is appended to address and label, so "Sheet2!A1" is written as
                    // "Sheet2!A1" followed by '\0'.
                    hrec.address = hlnk.b() + '\0';
                    hrec.label = hlnk.c() + '\0';
                    len = hrec.a(0, buffer, wb.j);
                    stream.write(buffer, 0, len);
                }
                written += len;
            }
        }
        return written;
    }

    private int writeDataValidations(OutputStream stream, int offset, byte[] bytes, HSSFWorkbook book) throws IOException {
        if (this.dataValidations == null) {
            return 0;
        }
        return org.apache.poi.hssf.usermodel.DataValidationWriter.a(this.dataValidations, stream, offset, bytes, book);
    }

    /**
     * Reads one conditional-format header and the sid-433 rule records after it. Sid-2171 records
     * between them are skipped, and the first other sid is left in the stream. Each rule becomes
     * an entry with a new differential format, a type, an operator and its formulas. Rules past
     * the header's count, or all rules when the header has no ranges, are consumed but not stored.
     * A rule that throws prints its stack trace and is skipped.
     */
    private void readConditionalFormatting(RecordStream rs, Record record, HSSFWorkbook _book) {
        CFHeaderRecord cfHeader;
        if (record instanceof CFHeaderRecord) {
            cfHeader = (CFHeaderRecord) record;
        } else {
            cfHeader = null;
        }
        if (cfHeader == null) {
            return;
        }
        if (this.conditionalFormats == null) {
            this.conditionalFormats = new org.apache.poi.hssf.usermodel.ConditionalFormats();
        }
        int rulesCount = cfHeader.field_1_numcf;
        org.apache.poi.hssf.b.CellRangeList list = cfHeader.field_4_cell_ranges;
        org.apache.poi.hssf.b.CellRangeAddress[] ranges = new org.apache.poi.hssf.b.CellRangeAddress[list.a.size()];
        list.a.toArray(ranges);
        int rangeCount = ranges.length;
        int cfNumber = 0;
        boolean writeDataToCondFmts;
        if (rangeCount > 0) {
            this.conditionalFormats.a();
            for (int ii = 0; ii < rangeCount; ii++) {
                this.conditionalFormats.a(ranges[ii]);
            }
            writeDataToCondFmts = true;
        } else {
            writeDataToCondFmts = false;
        }
        while (rs.hasNext()) {
            int sid = rs.peekNextSid();
            if (sid == 433) {
                Record cfRecord = rs.getNext();
                if (writeDataToCondFmts && cfNumber < rulesCount) {
                    CFRuleRecord cfRule = (CFRuleRecord) cfRecord;
                    if (_book != null) {
                        try {
                            int formatId = createCfRuleFormat(cfRule._dxfn, _book);
                            // Condition type 1 becomes type 2 and every other condition becomes
                            // type 9.
                            int type = cfRule.field_1_condition_type == 1 ? 2 : 9;
                            this.conditionalFormats.a(type, this.cfPriority, formatId, _book);
                            this.cfPriority++;
                            int oper;
                            // Operators map 1 to 1, 2 to 9, 4 to 11, 5 to 5, 6 to 7, 7 to 6 and 8
                            // to 8; 3 and any other value become 4.
                            switch (cfRule.field_2_comparison_operator) {
                                case 1:
                                    oper = 1;
                                    break;
                                case 2:
                                    oper = 9;
                                    break;
                                case 4:
                                    oper = 11;
                                    break;
                                case 5:
                                    oper = 5;
                                    break;
                                case 6:
                                    oper = 7;
                                    break;
                                case 7:
                                    oper = 6;
                                    break;
                                case 8:
                                    oper = 8;
                                    break;
                                default:
                                    oper = 4;
                                    break;
                            }
                            this.conditionalFormats.a(oper);
                            Ptg[] ptgs_1 = cfRule.field_17_formula1;
                            if (ptgs_1 != null) {
                                this.conditionalFormats.a(ptgs_1);
                            }
                            Ptg[] ptgs_2 = cfRule.field_18_formula2;
                            if (ptgs_2 != null) {
                                this.conditionalFormats.b(ptgs_2);
                            }
                            this.conditionalFormats.c();
                            // Marks the workbook as holding conditional formats.
                            _book.i = true;
                        } catch (Throwable th) {
                            ThrowableExtension.printStackTrace(th);
                        }
                    }
                }
                cfNumber++;
                continue;
            }
            if (sid != 2171) {
                break;
            }
            rs.getNext();
        }
        if (writeDataToCondFmts) {
            this.conditionalFormats.b();
        }
    }

    /**
     * Converts a rule's format into a new differential format in the workbook and returns its
     * index, which is the count before adding, or -1 for a null format. The workbook's list is
     * created if it does not exist. Fill, font, alignment and border parts are added only when the
     * rule's format has them.
     */
    private static int createCfRuleFormat(CFRuleRecord.RuleFormat dxfRec, HSSFWorkbook _book) {
        if (dxfRec == null) {
            return -1;
        }
        org.apache.poi.hssf.usermodel.DifferentialFormats coll = _book.j.r();
        if (coll == null) {
            _book.j.q();
            coll = _book.j.r();
        }
        org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat fmt = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat();
        PaletteRecord palette = _book.j.p();
        new HSSFPalette(palette);
        org.apache.poi.hssf.record.a.BorderFormatting td = null;
        if (dxfRec.a(CFRuleRecord.RuleFormat.f)) {
            org.apache.poi.hssf.record.a.PatternFormatting f = dxfRec.a(CFRuleRecord.RuleFormat.f) ? dxfRec.j : null;
            if (f != null) {
                org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FillPart ft = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FillPart();
                // The fill colour comes from c() when a() is 1, else from b(), converted through
                // the workbook's palette lookup.
                if (f.a() == 1) {
                    ft.a = _book.j.a(f.c(), false);
                } else {
                    ft.a = _book.j.a(f.b(), false);
                }
                fmt.a = ft;
            }
        }
        if (dxfRec.a(CFRuleRecord.RuleFormat.c_3)) {
            org.apache.poi.hssf.record.a.FontFormatting pt = dxfRec.a(CFRuleRecord.RuleFormat.c_3) ? dxfRec.g : null;
            if (pt != null) {
                org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart ptn = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
                short colorIndex = (short) pt.b(80);
                if (colorIndex != -1) {
                    ptn.l = true;
                    ptn.a = _book.j.a((short) colorIndex, true);
                }
                if (pt.b(100) == 0) {
                    ptn.c = pt.a(72) == 700;
                    ptn.g = true;
                }
                if (pt.b(org.apache.poi.hssf.record.a.FontFormatting.d)) {
                    ptn.d = pt.a(org.apache.poi.hssf.record.a.FontFormatting.b);
                    ptn.h = true;
                }
                if (pt.a()) {
                    ptn.e = pt.a(76) != 0;
                    ptn.i = true;
                }
                if (pt.b(org.apache.poi.hssf.record.a.FontFormatting.e)) {
                    ptn.j = true;
                    ptn.f = pt.a(org.apache.poi.hssf.record.a.FontFormatting.c_3);
                }
                int height = pt.b(64);
                if (height >= 0) {
                    ptn.k = true;
                    // The height is in twentieths: 240 becomes 12.0. A negative value leaves the
                    // height unset.
                    ptn.b = height / 20.0;
                }
                fmt.b = ptn;
            }
        }
        if (dxfRec.a(CFRuleRecord.RuleFormat.d)) {
            org.apache.poi.hssf.record.a.AlignmentFormatting bd = dxfRec.a(CFRuleRecord.RuleFormat.d) ? dxfRec.h : null;
            if (bd != null) {
                org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.AlignmentPart alignment = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.AlignmentPart();
                int horizontal = bd.a();
                int vertical = bd.b();
                alignment.d = true;
                alignment.c = true;
                // Horizontal 1, 2 and 3 map to 0, 2 and 1, and vertical 0, 1 and 2 map to 0, 2 and
                // 1. Any other value clears the flag that was set to true just before the switch.
                switch (horizontal) {
                    case 1:
                        alignment.b = 0;
                        break;
                    case 2:
                        alignment.b = 2;
                        break;
                    case 3:
                        alignment.b = 1;
                        break;
                    default:
                        alignment.d = false;
                        break;
                }
                switch (vertical) {
                    case 0:
                        alignment.a = 0;
                        break;
                    case 1:
                        alignment.a = 2;
                        break;
                    case 2:
                        alignment.a = 1;
                        break;
                    default:
                        alignment.c = false;
                        break;
                }
                fmt.c = alignment;
            }
        }
        if (dxfRec.a(CFRuleRecord.RuleFormat.e)) {
            if (dxfRec.a(CFRuleRecord.RuleFormat.e)) {
                td = dxfRec.i;
            }
            if (td != null) {
                org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.BorderPart tdn = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.BorderPart();
                // All four border styles are always copied, while each colour is copied and
                // flagged only when its index is not -1.
                tdn.i = true;
                tdn.j = true;
                tdn.k = true;
                tdn.l = true;
                tdn.m = false;
                tdn.n = false;
                tdn.o = false;
                tdn.p = false;
                tdn.d = td.d();
                short bottomColorIndex = td.h();
                if (bottomColorIndex != -1) {
                    tdn.n = true;
                    tdn.c = _book.j.a((short) bottomColorIndex, true);
                }
                tdn.b = td.c();
                short topColorIndex = td.g();
                if (topColorIndex != -1) {
                    tdn.m = true;
                    tdn.a = _book.j.a((short) topColorIndex, true);
                }
                tdn.f = td.a();
                short leftColorIndex = td.e();
                if (leftColorIndex != -1) {
                    tdn.o = true;
                    tdn.e = _book.j.a((short) leftColorIndex, true);
                }
                tdn.h = td.b();
                short rightColorIndex = td.f();
                if (rightColorIndex != -1) {
                    tdn.p = true;
                    tdn.g = _book.j.a((short) rightColorIndex, true);
                }
                fmt.d = tdn;
            }
        }
        int fmtId = coll.a();
        coll.a(fmt);
        return fmtId;
    }

    /**
     * Like readConditionalFormatting but for sid-2169 headers and sid-2170 rules. Each rule's
     * priority is taken from the record itself. Type 3 becomes 16 and stores each threshold, type
     * 4 becomes 6 and stores one colour, and any other type is stored as -1.
     */
    private void readCondFormat12(RecordStream rs, Record record, HSSFWorkbook _book) {
        CondFmt12Record cf12;
        if (record instanceof CondFmt12Record) {
            cf12 = (CondFmt12Record) record;
        } else {
            cf12 = null;
        }
        if (cf12 == null) {
            return;
        }
        if (this.conditionalFormats == null) {
            this.conditionalFormats = new org.apache.poi.hssf.usermodel.ConditionalFormats();
        }
        int rulesCount = cf12.f();
        int rangeCount = cf12.e();
        boolean writeDataToCondFmts;
        if (rangeCount > 0) {
            this.conditionalFormats.a();
            for (int ii = 0; ii < rangeCount; ii++) {
                org.apache.poi.hssf.b.CellRangeAddress cellRange = cf12.a(ii);
                if (cellRange != null) {
                    this.conditionalFormats.a(cellRange);
                }
            }
            writeDataToCondFmts = true;
        } else {
            writeDataToCondFmts = false;
        }
        int cfNumber = 0;
        while (rs.hasNext()) {
            int sid = rs.peekNextSid();
            if (sid == 2170) {
                Record cfRecord = rs.getNext();
                if (writeDataToCondFmts && cfNumber < rulesCount) {
                    CF12Record cfRule = (CF12Record) cfRecord;
                    if (_book != null) {
                        try {
                            int formatId = createCfRuleFormat(cfRule.e(), _book);
                            int type = -1;
                            switch (cfRule.f()) {
                                case 3:
                                    type = 16;
                                    break;
                                case 4:
                                    type = 6;
                                    break;
                                default:
                                    break;
                            }
                            this.cfPriority = cfRule._priority;
                            this.conditionalFormats.a(type, this.cfPriority, formatId, _book);
                            this.cfPriority++;
                            if (type == 16) {
                                int numThresholds = cfRule.g();
                                for (int ii2 = 0; ii2 < numThresholds; ii2++) {
                                    int thresholdInd = cfRule.a(ii2, _book);
                                    int thresholdValue = cfRule.a(ii2);
                                    this.conditionalFormats.b(thresholdInd, thresholdValue);
                                }
                            } else if (type == 6) {
                                int color = cfRule.a(_book);
                                // A colour of 0 is replaced by the fixed value -16776978.
                                if (color == 0) {
                                    this.conditionalFormats.c(-16776978);
                                } else {
                                    this.conditionalFormats.c(color);
                                }
                            }
                            this.conditionalFormats.c();
                            _book.i = true;
                        } catch (Throwable th) {
                            ThrowableExtension.printStackTrace(th);
                        }
                    }
                }
                cfNumber++;
                continue;
            }
            if (sid != 2171) {
                break;
            }
            rs.getNext();
        }
        if (writeDataToCondFmts) {
            this.conditionalFormats.b();
        }
    }

    /**
     * Moves one validation record into dataValidations when it has at least one range; the record
     * is never kept. Any exception is swallowed, which can leave a half-filled entry.
     */
    private void readDataValidation(Record record) {
        if (record == null) {
            return;
        }
        if (!(record instanceof DVRecord)) {
            return;
        }
        try {
            DVRecord dvRec = (DVRecord) record;
            int rangeCount = dvRec.f();
            if (rangeCount <= 0) {
                return;
            }
            if (this.dataValidations == null) {
                this.dataValidations = new org.apache.poi.hssf.usermodel.DataValidations();
            }
            this.dataValidations.a();
            for (int ii = 0; ii < rangeCount; ii++) {
                org.apache.poi.hssf.b.CellRangeAddress cellRange = dvRec.a(ii);
                if (cellRange != null) {
                    this.dataValidations.a(cellRange);
                }
            }
            int dataType = DVRecord.ValueType.a(dvRec._option_flags);
            int type;
            // Value types map 1 to 7, 2 to 2, 3 to 3, 4 to 1, 5 to 6, 6 to 5 and 7 to 0; 0 and any
            // other value become 4.
            switch (dataType) {
                case 1:
                    type = 7;
                    break;
                case 2:
                    type = 2;
                    break;
                case 3:
                    type = 3;
                    break;
                case 4:
                    type = 1;
                    break;
                case 5:
                    type = 6;
                    break;
                case 6:
                    type = 5;
                    break;
                case 7:
                    type = 0;
                    break;
                default:
                    type = 4;
                    break;
            }
            this.dataValidations.b(type);
            int oper = 7;
            // Operators map 1 to 6, 2 to 1, 3 to 7, 4 to 2, 5 to 4, 6 to 3 and 7 to 5; 0 and any
            // other value become 0.
            switch (DVRecord.Operator.a(dvRec._option_flags)) {
                case 1:
                    oper = 6;
                    break;
                case 2:
                    oper = 1;
                    break;
                case 3:
                    break;
                case 4:
                    oper = 2;
                    break;
                case 5:
                    oper = 4;
                    break;
                case 6:
                    oper = 3;
                    break;
                case 7:
                    oper = 5;
                    break;
                default:
                    oper = 0;
                    break;
            }
            this.dataValidations.a(oper);
            Ptg[] ptgs_1 = dvRec._formula1;
            if (ptgs_1 != null) {
                this.dataValidations.a(ptgs_1);
            }
            Ptg[] ptgs_2 = dvRec._formula2;
            if (ptgs_2 != null) {
                this.dataValidations.b(ptgs_2);
            }
            // The drop-down setting is the inverse of the record's suppress flag.
            this.dataValidations.b(!DVRecord.SuppressDropDown.b(dvRec._option_flags));
            this.dataValidations.a(DVRecord.AllowBlank.b(dvRec._option_flags));
            this.dataValidations.c(DVRecord.ShowError.b(dvRec._option_flags));
            int ds = 2;
            // Error style 0 becomes 1 and 2 becomes 0; every other style becomes 2.
            switch (DVRecord.ErrorStyle.a(dvRec._option_flags)) {
                case 0:
                    ds = 1;
                    break;
                case 2:
                    ds = 0;
                    break;
                default:
                    break;
            }
            this.dataValidations.c(ds);
            String errorTitle = null;
            if (dvRec._errorTitle != null) {
                errorTitle = dvRec._errorTitle.c_3;
                // A string made of a single NUL counts as empty and is not stored; the same rule
                // holds for the error text and both prompt strings.
                if (errorTitle.length() == 1 && errorTitle.charAt(0) == '\0') {
                    errorTitle = "";
                }
            }
            if (errorTitle != null && errorTitle.length() > 0) {
                this.dataValidations.a(errorTitle);
            }
            String errorMessage = null;
            if (dvRec._errorText != null) {
                errorMessage = dvRec._errorText.c_3;
                if (errorMessage.length() == 1 && errorMessage.charAt(0) == '\0') {
                    errorMessage = "";
                }
            }
            if (errorMessage != null && errorMessage.length() > 0) {
                this.dataValidations.b(errorMessage);
            }
            this.dataValidations.d(DVRecord.ShowPrompt.b(dvRec._option_flags));
            String caption = null;
            if (dvRec._promptTitle != null) {
                caption = dvRec._promptTitle.c_3;
                if (caption.length() == 1 && caption.charAt(0) == '\0') {
                    caption = "";
                }
            }
            if (caption != null && caption.length() > 0) {
                this.dataValidations.c(caption);
            }
            String prompt = null;
            if (dvRec._promptText != null) {
                prompt = dvRec._promptText.c_3;
                if (prompt.length() == 1 && prompt.charAt(0) == '\0') {
                    prompt = "";
                }
            }
            if (prompt != null && prompt.length() > 0) {
                this.dataValidations.d(prompt);
            }
            this.dataValidations.b();
        } catch (Throwable th) {
        }
    }

    public final int getRowBreakCount() {
        if (this.rowBreaks == null) {
            return 0;
        }
        return this.rowBreaks.length;
    }

    /**
     * Returns -1 for any index outside the break array, and when there is none.
     */
    public final int getRowBreak(int index) {
        if (index < 0) {
            return -1;
        }
        if (this.rowBreaks == null) {
            return -1;
        }
        if (index >= this.rowBreaks.length) {
            return -1;
        }
        return this.rowBreaks[index];
    }

    /**
     * Finds the index just past the sheet's content. With drawings this is after the later of the
     * last TXO and the last drawing; otherwise after the last row aggregate, then after a DBCell
     * or dimensions record before the last WINDOW2. Returns -1 when nothing qualifies or on an
     * exception.
     */
    public final int findSheetEnd() {
        int ii;
        try {
            if (this.drawingManager != null) {
                int idx = lastIndexOfSid((short) 438);
                int idx2 = lastIndexOfSid((short) 236);
                if (idx <= idx2) {
                    idx = idx2;
                }
                if (idx >= 0) {
                    return idx + 1;
                }
            }
            int rowsIdx = lastRowRecordsIndex();
            if (rowsIdx >= 0) {
                return rowsIdx + 1;
            }
            ii = lastIndexOfSid((short) 574) - 1;
        } catch (Throwable th) {
            return -1;
        }
        while (true) {
            RecordBase recordBase;
            try {
                if (ii < 0) {
                    return -1;
                }
                recordBase = this.records.get(ii);
                if (recordBase instanceof DBCellRecord) {
                    return ii + 1;
                }
            } catch (Throwable th) {
                break;
            }
            if (recordBase instanceof DimensionsRecord) {
                return ii + 1;
            }
            ii--;
        }
        return -1;
    }

    /**
     * Only the drawing record is created; the OBJ and TXO for a text box are made later by
     * updateTextBoxes and kept on the shape.
     */
    public static ArrayList<Record> createTextBoxRecords(TextBoxShape shapeBody) {
        if (shapeBody == null) {
            return null;
        }
        try {
            ArrayList<Shape> _shapes = new ArrayList<>();
            _shapes.add(shapeBody);
            MSODrawingRecord drawingRec = new MSODrawingRecord(_shapes);
            ArrayList<Record> result = new ArrayList<>();
            result.add(drawingRec);
            return result;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Searches backwards from the last WINDOW2 record for the drawing holding this text box. It
     * removes that drawing, then an OBJ directly after it, then a TXO at the same place. Errors
     * are swallowed.
     */
    public final void removeTextBox(TextBoxShape shapeBody) {
        if (shapeBody == null) {
            return;
        }
        try {
            int idx2 = lastIndexOfSid((short) 574);
            for (int ii = idx2 - 1; ii >= 0; ii--) {
                RecordBase recordBase = this.records.get(ii);
                if (recordBase instanceof MSODrawingRecord && ((MSODrawingRecord) recordBase).a(shapeBody)) {
                    this.records.remove(ii);
                    if (ii < idx2) {
                        RecordBase recordBase2 = this.records.get(ii);
                        if (recordBase2 instanceof ObjRecord) {
                            this.records.remove(ii);
                            if (ii >= idx2) {
                                return;
                            }
                            recordBase2 = this.records.get(ii);
                        }
                        if (recordBase2 instanceof TextObjectRecord) {
                            this.records.remove(ii);
                            return;
                        }
                    }
                    return;
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Gives every TextBoxShape in the drawing manager an OBJ and a TXO when it has none yet. New
     * OBJs get object type 6 and the next object id. The TXO gets the converted text and a
     * horizontal alignment mapped back from attachTextBox's values (1 to 2, 2 to 3, 3 to 4, others
     * to 1). Errors stop the loop silently.
     */
    public final void updateTextBoxes(HSSFWorkbook _book) {
        if (this.drawingManager == null) {
            return;
        }
        if (_book == null) {
            return;
        }
        try {
            int count = this.drawingManager.getObjectCount();
            for (int ii = 0; ii < count; ii++) {
                DrawingObject shape = this.drawingManager.getObject(ii);
                if (shape instanceof TextBoxShape) {
                    TextBoxShape textBox = (TextBoxShape) shape;
                    if (textBox.getObjRecord() == null) {
                        CommonObjectDataSubRecord cmo = new CommonObjectDataSubRecord();
                        cmo.field_2_objectId = (short) (this.maxObjectId + 1);
                        cmo.field_1_objectType = 6;
                        cmo.field_3_option = 24593;
                        cmo.field_4_reserved1 = 0;
                        cmo.field_5_reserved2 = 0;
                        cmo.field_6_reserved3 = 0;
                        EndSubRecord end = new EndSubRecord();
                        ObjRecord objRec = new ObjRecord();
                        objRec.a(cmo);
                        objRec.a(end);
                        textBox.setObjRecord(objRec);
                        this.maxObjectId++;
                    }
                    if (textBox.getTextObjectRecord() == null) {
                        HSSFRichTextString textRec = FormattedTextConverter.toRichText(_book, textBox.text);
                        int halign;
                        switch (textBox.horizontalAlignment) {
                            case 1:
                                halign = 2;
                                break;
                            case 2:
                                halign = 3;
                                break;
                            case 3:
                                halign = 4;
                                break;
                            default:
                                halign = 1;
                                break;
                        }
                        TextObjectRecord txobj = new TextObjectRecord();
                        txobj._text = textRec;
                        txobj.a(1);
                        txobj.b(halign);
                        txobj.a(false);
                        txobj.field_2_textOrientation = 0;
                        textBox.setTextObjectRecord(txobj);
                    }
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Sums the widths of columns 0 to columnsCount-1. Each column record is clipped to that span,
     * and a record given backwards is read forwards. A hidden column (e() true) counts as covered
     * but adds nothing. Uncovered columns get the default width times 256. Example: 10 columns,
     * one record for 2..4 with width 3000 and default 8 give 9000 + 7 * 2048 = 23336.
     */
    public final int getColumnsWidthSum(int columnsCount, boolean units) {
        if (columnsCount <= 0) {
            return 0;
        }
        if (this.columnInfo == null) {
            return 0;
        }
        int lastCol = columnsCount - 1;
        int colinfos = this.columnInfo.a();
        int coveredCount = 0;
        int result = 0;
        for (int ii = 0; ii < colinfos; ii++) {
            ColumnInfoRecord ci = this.columnInfo.a(ii);
            if (ci != null) {
                int first = ci.field_1_first_col;
                int last = ci.field_2_last_col;
                if (first > last) {
                    int tmp = first;
                    first = last;
                    last = tmp;
                }
                if (lastCol >= first) {
                    if (last > lastCol) {
                        last = lastCol;
                    }
                    last++;
                    int count = last - first;
                    coveredCount += count;
                    if (!ci.e()) {
                        result += ci.field_3_col_width * count;
                    }
                }
            }
        }
        return columnsCount > coveredCount ? result + (this.defaultColWidth.field_1_col_width << 8) * (columnsCount - coveredCount) : result;
    }

    /**
     * For every formula cell, the token array from o() is given to the shifter with the row. When
     * a() returns true the tokens are stored back and _userInput is cleared, so the formula is
     * later rebuilt from the tokens.
     */
    public final void shiftFormulas(org.apache.poi.hssf.record.formula.FormulaShifter context, int row) {
        ValueRecordsAggregate values = this.rowRecords._valuesAgg;
        for (int i = 0; i < values.records.length; i++) {
            CellValueRecordInterface[] row2 = values.records[i];
            if (row2 != null) {
                for (int j = 0; j < row2.length; j++) {
                    CellValueRecordInterface cvr = row2[j];
                    if (cvr instanceof FormulaRecordAggregate) {
                        FormulaRecord record = ((FormulaRecordAggregate) cvr)._formulaRecord;
                        Ptg[] tokens = record.o();
                        if (context.a(tokens, row)) {
                            record.field_8_parsed_expr = tokens;
                            record._userInput = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same walk as shiftFormulas, but the static FormulaShifter.a applies the list of shift
     * operations to each formula's tokens.
     */
    public final void updateFormulas(org.apache.poi.hssf.record.formula.FormulaShifter context, ArrayList<org.apache.poi.hssf.record.formula.FormulaShifter.Shift> operations) {
        ValueRecordsAggregate values = this.rowRecords._valuesAgg;
        for (int i = 0; i < values.records.length; i++) {
            CellValueRecordInterface[] row = values.records[i];
            if (row != null) {
                for (int j = 0; j < row.length; j++) {
                    CellValueRecordInterface cvr = row[j];
                    if (cvr instanceof FormulaRecordAggregate) {
                        FormulaRecord record = ((FormulaRecordAggregate) cvr)._formulaRecord;
                        Ptg[] tokens = record.o();
                        if (org.apache.poi.hssf.record.formula.FormulaShifter.a(operations, tokens)) {
                            record.field_8_parsed_expr = tokens;
                            record._userInput = null;
                        }
                    }
                }
            }
        }
    }
}
