/*
 * Walks a BIFF8 byte range header by header and builds the list of typed records in file order.
 * For the record kinds listed in ownsContinues, the CONTINUE records that directly follow are
 * joined into one RecordInputStream that marks where each part began. add expands RK, MULRK and
 * MULBLANK cells into one NUMBER or BLANK record per cell. Every other record goes to create,
 * which maps its sid to a class and keeps unknown ids as raw bytes.
 */
package org.apache.poi.hssf.record;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.util.LittleEndian;

/**
 * Makes records from the bytes of a BIFF8 stream. CONTINUE records are joined to the record before them
 * where that record's data runs on (shared strings, text objects, drawings, names, formulas); RK, MULRK
 * and MULBLANK cells become NUMBER and BLANK records.
 */
public final class RecordFactory {
    /**
     * Ids of the compact cell records that add expands; they never appear in the returned list.
     */
    private static final short RK = 0x27E;
    private static final short MULRK = 0xBD;
    private static final short MULBLANK = 0xBE;

    private RecordFactory() {
    }

    /** Whether the record's CONTINUE records hold more of its own data. */
    private static boolean ownsContinues(int sid) {
        switch (sid) {
            case 0xFC:  // SST
            case TextObjectRecord.sid:
            case DrawingRecord.sid:
            case DrawingGroupRecord.sid:
            case NameRecord.sid:
            case FormulaRecord.sid:
            case StringRecord.sid:
            case 0x1AE: // SUPBOOK
            case 0x23:  // EXTERNNAME
                return true;
            default:
                return false;
        }
    }

    /** The records of the bytes from offset to end. */
    public static List<Record> createRecords(byte[] data, int offset, int end) {
        List<Record> records = new ArrayList<>();
        int pos = offset;
        // A header needs 4 bytes; a tail shorter than that ends the walk silently.
        while (pos + 4 <= end) {
            int sid = LittleEndian.b(data, pos);
            int length = LittleEndian.b(data, pos + 2);
            pos += 4;
            // A length running past end stops the whole parse instead of reading into other data.
            if (pos + length > end)
                throw new RecordFormatException("Record 0x" + Integer.toHexString(sid) + " runs past the stream");
            List<byte[]> parts = new ArrayList<>();
            // Copied, so the records never share the caller's array.
            parts.add(java.util.Arrays.copyOfRange(data, pos, pos + length));
            pos += length;
            if (ownsContinues(sid)) {
                // Only CONTINUEs that follow one another directly are joined; the first other
                // record ends the chain.
                while (pos + 4 <= end && LittleEndian.b(data, pos) == ContinueRecord.sid) {
                    int n = LittleEndian.b(data, pos + 2);
                    // A CONTINUE running past end is not joined. The outer loop then reads it as a
                    // record of its own and throws at the length check.
                    if (pos + 4 + n > end)
                        break;
                    parts.add(java.util.Arrays.copyOfRange(data, pos + 4, pos + 4 + n));
                    pos += 4 + n;
                }
            }
            // join records where each CONTINUE part begins, so strings split across parts can be
            // read again with their own option byte.
            add(records, RecordInputStream.join(sid, parts));
        }
        return records;
    }

    private static void add(List<Record> records, RecordInputStream in) {
        switch (in.sid) {
            case RK: {
                // RK: row, column and xf as shorts, then the 32-bit RK value.
                int row = in.readUShort();
                int col = in.readUShort();
                int xf = in.readUShort();
                records.add(NumberRecord.fromRK(row, col, xf, in.readInt()));
                return;
            }
            // MULRK: row and first column, then one 6-byte xf-and-RK pair per cell, then a 2-byte
            // last column. Columns count up from the first.
            case MULRK: {
                int row = in.readUShort();
                int col = in.readUShort();
                // Needing 8 bytes leaves the trailing last-column field unread: two cells give 18
                // bytes, 14 remain after the header, two pairs are read and 2 bytes stay.
                while (in.remaining() >= 8) {
                    int xf = in.readUShort();
                    records.add(NumberRecord.fromRK(row, col++, xf, in.readInt()));
                }
                return;
            }
            // MULBLANK: row and first column, a 2-byte xf per cell, then a 2-byte last column.
            case MULBLANK: {
                int row = in.readUShort();
                int col = in.readUShort();
                // Needing 4 bytes skips the last-column field: three cells give 12 bytes; 8, 6 and
                // 4 remain before each read, and the loop stops at 2.
                while (in.remaining() >= 4) {
                    BlankRecord blank = new BlankRecord();
                    blank.field_1_row = row;
                    blank.field_2_col = (short) col++;
                    blank.field_3_xf = in.readShort();
                    records.add(blank);
                }
                return;
            }
            default:
                // Every other id is handled by create.
                records.add(create(in));
        }
    }

    /**
     * Each known sid gets its own class, which reads the data from the stream.
     */
    private static Record create(RecordInputStream in) {
        switch (in.sid) {
            case BOFRecord.sid: return new BOFRecord(in);
            case SSTRecord.sid: return new SSTRecord(in);
            // The EOF record's data is not read.
            case EOFRecord.sid: return EOFRecord.a;
            case CalcModeRecord.sid: return new CalcModeRecord(in);
            case CalcCountRecord.sid: return new CalcCountRecord(in);
            case RefModeRecord.sid: return new RefModeRecord(in);
            case IterationRecord.sid: return new IterationRecord(in);
            case DeltaRecord.sid: return new DeltaRecord(in);
            case SaveRecalcRecord.sid: return new SaveRecalcRecord(in);
            case PrintHeadersRecord.sid: return new PrintHeadersRecord(in);
            case PrintGridlinesRecord.sid: return new PrintGridlinesRecord(in);
            case GridsetRecord.sid: return new GridsetRecord(in);
            case GutsRecord.sid: return new GutsRecord(in);
            case DefaultRowHeightRecord.sid: return new DefaultRowHeightRecord(in);
            case WSBoolRecord.sid: return new WSBoolRecord(in);
            case DefaultColWidthRecord.sid: return new DefaultColWidthRecord(in);
            case ColumnInfoRecord.sid: return new ColumnInfoRecord(in);
            case DimensionsRecord.sid: return new DimensionsRecord(in);
            case RowRecord.sid: return new RowRecord(in);
            case DBCellRecord.sid: return new DBCellRecord(in);
            case NumberRecord.sid: return new NumberRecord(in);
            case LabelSSTRecord.sid: return new LabelSSTRecord(in);
            case LabelRecord.sid: return new LabelRecord(in);
            case BlankRecord.sid: return new BlankRecord(in);
            case BoolErrRecord.sid: return new BoolErrRecord(in);
            case FormulaRecord.sid: return new FormulaRecord(in);
            case StringRecord.sid: return new StringRecord(in);
            case WindowTwoRecord.sid: return new WindowTwoRecord(in);
            case SelectionRecord.sid: return new SelectionRecord(in);
            case PaneRecord.sid: return new PaneRecord(in);
            case ProtectRecord.sid: return new ProtectRecord(in);
            case ObjectProtectRecord.sid: return new ObjectProtectRecord(in);
            case ScenarioProtectRecord.sid: return new ScenarioProtectRecord(in);
            case PasswordRecord.sid: return new PasswordRecord(in);
            case FeatHdrRecord.sid: return new FeatHdrRecord(in);
            case FeatRecord.sid: return new FeatRecord(in);
            case HyperlinkRecord.sid: return new HyperlinkRecord(in);
            case NoteRecord.sid: return new NoteRecord(in);
            case ObjRecord.sid: return new ObjRecord(in);
            case TextObjectRecord.sid: return new TextObjectRecord(in);
            case DrawingRecord.sid: return new DrawingRecord(in);
            case DrawingGroupRecord.sid: return new DrawingGroupRecord(in);
            case CFHeaderRecord.sid: return new CFHeaderRecord(in);
            case CFRuleRecord.sid: return new CFRuleRecord(in);
            case CondFmt12Record.sid: return new CondFmt12Record(in);
            case CF12Record.sid: return new CF12Record(in);
            case DVRecord.sid: return new DVRecord(in);
            case FilterModeRecord.sid: return new FilterModeRecord(in);
            case AutoFilterInfoRecord.sid: return new AutoFilterInfoRecord(in);
            case AutoFilterRecord.sid: return new AutoFilterRecord(in);
            case AutoFilter12Record.sid: return new AutoFilter12Record(in);
            case NameRecord.sid: return new NameRecord(in);
            case PaletteRecord.sid: return new PaletteRecord(in);
            case FontRecord.sid: return new FontRecord(in);
            case ExtendedFormatRecord.sid: return new ExtendedFormatRecord(in);
            case BoundSheetRecord.sid: return new BoundSheetRecord(in);
            case ChartRecord.sid: return new ChartRecord(in);
            case AreaFormatRecord.sid: return new AreaFormatRecord(in);
            case SeriesLineFormatRecord.sid: return new SeriesLineFormatRecord(in);
            case AxisRecord.sid: return new AxisRecord(in);
            case AxisLineFormatRecord.sid: return new AxisLineFormatRecord(in);
            case ChartFormatRecord.sid: return new ChartFormatRecord(in);
            case TextRecord.sid: return new TextRecord(in);
            case SeriesTextRecord.sid: return new SeriesTextRecord(in);
            case AIRecord.sid: return new AIRecord(in);
            case NumberFormatIndexRecord.sid: return new NumberFormatIndexRecord(in);
            case ObjectLinkRecord.sid: return new ObjectLinkRecord(in);
            case SeriesChartGroupIndexRecord.sid: return new SeriesChartGroupIndexRecord(in);
            case SeriesIndexRecord.sid: return new SeriesIndexRecord(in);
            // A CONTINUE reaching this point belongs to a record kind that does not join them, so
            // its bytes are kept as a separate record.
            case ContinueRecord.sid: return new ContinueRecord(in.readRemainder());
            // Any other id keeps its sid and raw bytes, so it can be written back unchanged.
            default: return new UnknownRecord(in.sid, in.readRemainder());
        }
    }
}
