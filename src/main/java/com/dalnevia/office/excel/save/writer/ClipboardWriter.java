/*
 * Builds a BIFF8 Workbook stream in memory and stores it in a compound file, optionally carrying
 * over the other streams of the source file. workbookStream serialises the workbook-level records
 * into a byte buffer, then appends each sheet's records through that sheet's writer, noting where
 * each sheet starts. It then patches those start offsets into the BOUNDSHEET records already in
 * the buffer. write puts the finished bytes into a stream named Workbook. For a source of format 0
 * it also copies every other stream and directory of the source except Workbook and Book. Progress
 * is set to 30 after the globals, follows the sheet writers, and is set to 100 at the end.
 */
package com.dalnevia.office.excel.save.writer;

import com.dalnevia.office.excel.export.biff.ExportProgress;
import com.dalnevia.office.excel.g.ProgressTracker;
import com.fenlerel.storage.CompoundFileWriter;
import com.fenlerel.storage.CompoundStream;
import com.fenlerel.tempFiles.TempFileFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.a.InternalWorkbook;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.EOFRecord;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.UnknownRecord;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.WorkbookProtection;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.EntryNode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.util.LittleEndian;

/**
 * Writes a workbook as an xls file: the workbook-level records and each sheet's records (BIFF8) in the
 * Workbook stream of a compound file. When the document came from an xls file (source format 0), the
 * other streams of that file (document properties, macros) are copied over.
 */
public class ClipboardWriter {
    /**
     * Size of the scratch buffer shared by every record serialisation and handed to the sheet
     * writers; a record larger than this gets its own array in writeRecord.
     */
    private static final int BUFFER = 0x10000;
    private final ProgressTracker.ProgressHandle progress;
    private final HSSFWorkbook workbook;
    private final String sourcePath;
    private final int sourceFormat;
    private final TempFileFactory tempFiles;

    public ClipboardWriter(ProgressTracker.ProgressHandle progress, HSSFWorkbook workbook, String sourcePath, int sourceFormat, TempFileFactory tempFiles) {
        this.progress = progress;
        this.workbook = workbook;
        this.sourcePath = sourcePath;
        this.sourceFormat = sourceFormat;
        this.tempFiles = tempFiles;
    }

    /** Writes the workbook to the file. */
    public void write(File file) throws IOException {
        // The whole stream is built before the CompoundFileWriter is constructed, so a failure
        // while serialising is thrown before any compound file writer exists.
        byte[] stream = workbookStream();
        CompoundFileWriter writer = new CompoundFileWriter(file);
        CompoundStream out = writer.createStream("Workbook");
        out.write(stream);
        // Only a source of format 0 with a known path has its other streams copied; any other
        // source yields a file holding just the Workbook stream.
        if (sourceFormat == 0 && sourcePath != null)
            copyOtherStreams(writer);
        // finish runs after every stream and directory has been created, including those copied
        // from the source.
        writer.finish();
        progress(100);
    }

    /**
     * A null progress handle is allowed; progress updates are then dropped.
     */
    private void progress(int value) {
        if (progress != null)
            progress.setProgress(value);
    }

    /** The Workbook stream: globals, then the sheets, with the sheets' positions set in their BOUNDSHEET records. */
    public byte[] workbookStream() throws IOException {
        // Runs before globals.strings is read below to fill the SST record.
        workbook.gatherStrings();
        InternalWorkbook globals = workbook.j;
        List<Record> records = new ArrayList<>();
        List<BoundSheetRecord> bounds = new ArrayList<>();
        records.add(bof(5));
        records.add(raw(0xE1, new byte[]{(byte) 0xB0, 0x04}));             // INTERFACEHDR: code page 1200
        records.add(raw(0x42, le16(1200)));                                 // CODEPAGE
        WorkbookProtection protection = workbook.M();
        // protection.a set means the book is unprotected, so WINDOWPROTECT, PROTECT and PASSWORD
        // are each written as 0 in that case.
        boolean protectedBook = !protection.a;
        records.add(raw(0x19, le16(protectedBook && protection.c() ? 1 : 0))); // WINDOWPROTECT
        records.add(raw(0x12, le16(protectedBook && protection.b() ? 1 : 0))); // PROTECT
        records.add(raw(0x13, le16(protectedBook ? protection.d() : 0)));       // PASSWORD
        // WINDOW1 holds nine 16-bit fields; only the one at offset 10 depends on the workbook,
        // taking workbook.f() clamped so that a negative value is written as 0.
        byte[] window1 = new byte[18];
        LittleEndian.b(window1, 0, 0x168);
        LittleEndian.b(window1, 2, 0x10E);
        LittleEndian.b(window1, 4, 0x3A5C);
        LittleEndian.b(window1, 6, 0x23BE);
        LittleEndian.b(window1, 8, 0x38);
        LittleEndian.b(window1, 10, Math.max(0, workbook.f()));
        LittleEndian.b(window1, 12, 0);
        LittleEndian.b(window1, 14, 1);
        LittleEndian.b(window1, 16, 0x258);
        records.add(raw(0x3D, window1));                                    // WINDOW1
        records.add(raw(0x22, le16(globals.date1904 ? 1 : 0)));             // DATEMODE
        records.add(raw(0x0E, le16(1)));                                    // PRECISION
        records.add(raw(0xDA, le16(0)));                                    // BOOKBOOL
        // Fonts, number formats and XF records are appended in the order their collections yield
        // them.
        for (FontRecord font : globals.fonts)
            records.add(font);
        for (Map.Entry<Short, String> format : globals.a().b().entrySet())
            records.add(format(format.getKey(), format.getValue()));
        for (ExtendedFormatRecord xf : globals.formats)
            records.add(xf);
        records.add(raw(0x293, new byte[]{0x00, (byte) 0x80, 0x00, (byte) 0xFF})); // STYLE: Normal
        // The p() record is written only when it is not in its default state.
        if (!globals.p().isDefault())
            records.add(globals.p());
        for (HSSFSheet sheet : workbook.sheets()) {
            // Each BOUNDSHEET is created before any sheet is written, so its BOF position is
            // unknown here; it is set at the sheet loop and written into the serialised bytes by
            // the patch loop at the end.
            BoundSheetRecord bound = new BoundSheetRecord(sheet.name());
            int index = workbook.a(sheet);
            // Option flags combine the visibility value from g(index) with 0x200 when k(index) is
            // true.
            bound.field_2_option_flags = workbook.g(index) | (workbook.k(index) ? 0x200 : 0);
            bounds.add(bound);
            records.add(bound);
        }
        records.add(raw(0x8C, new byte[]{1, 0, 1, 0}));                     // COUNTRY
        // SUPBOOK and EXTERNSHEET records are written only when there is at least one extern sheet
        // reference; the add-in SUPBOOK and its EXTERNNAME records follow only when add-in names
        // exist.
        if (!globals.externSheets.isEmpty()) {
            boolean addIn = !globals.addIns.isEmpty();
            byte[] internal = new byte[4];
            // The first SUPBOOK carries workbook.j(), the same count used below to loop over the
            // sheets, followed by 0x401.
            LittleEndian.b(internal, 0, workbook.j());
            LittleEndian.b(internal, 2, 0x401);
            records.add(raw(0x1AE, internal));                              // SUPBOOK: this file
            if (addIn) {
                records.add(raw(0x1AE, new byte[]{1, 0, 1, 0x3A}));         // SUPBOOK: add-in functions
                for (String name : globals.addIns)
                    records.add(externName(name));
            }
            // EXTERNSHEET data is a 16-bit count followed by three 16-bit fields per reference;
            // for 3 references the array is 2 + 18 = 20 bytes.
            byte[] refs = new byte[2 + 6 * globals.externSheets.size()];
            LittleEndian.b(refs, 0, globals.externSheets.size());
            int at = 2;
            for (int[] ref : globals.externSheets) {
                // Add-in references point at SUPBOOK 1 with 0xFFFE in both sheet fields; other
                // references point at SUPBOOK 0, with a negative sheet index written as 0xFFFF.
                // For example {2, -1} becomes 0, 2, 0xFFFF.
                boolean isAddIn = ref[0] == InternalWorkbook.ADD_IN;
                LittleEndian.b(refs, at, isAddIn ? 1 : 0);
                LittleEndian.b(refs, at + 2, isAddIn ? 0xFFFE : ref[0] < 0 ? 0xFFFF : ref[0]);
                LittleEndian.b(refs, at + 4, isAddIn ? 0xFFFE : ref[1] < 0 ? 0xFFFF : ref[1]);
                at += 6;
            }
            records.add(raw(0x17, refs));                                   // EXTERNSHEET
        }
        for (NameRecord name : globals.names)
            records.add(name);
        byte[] drawingGroup = com.dalnevia.office.excel.drawing.records.ShapeTreeWriter.drawingGroup(workbook);
        if (drawingGroup != null)
            records.add(raw(0xEB, drawingGroup));                           // MSODRAWINGGROUP
        // The SST holds every gathered string once, so its total count equals the number of
        // strings added.
        SSTRecord sst = new SSTRecord();
        for (HSSFRichTextString text : globals.strings)
            sst.strings.add(text.a);
        sst.totalCount = globals.strings.size();
        records.add(sst);
        // This EOF ends the globals; the patch loop below stops when it reaches it.
        records.add(EOFRecord.a);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One buffer is reused for all global records and then passed on to each sheet writer.
        byte[] buffer = new byte[BUFFER];
        for (Record r : records)
            writeRecord(r, out, globals, buffer);
        progress(30);

        // Adapter that routes the sheet writers' progress values into the same handle as the rest
        // of the export.
        ExportProgress sheetProgress = new ExportProgress() {
            @Override
            public void setProgress(int value) {
                progress(value);
            }
        };
        workbook.E = 1;
        int count = workbook.j();
        for (int k = 0; k < count; k++) {
            HSSFSheet sheet = workbook.f(k);
            // The sheet's BOF lands at the current end of the buffer; bounds.get(k) is paired with
            // workbook.f(k), relying on sheets() having yielded the sheets in index order.
            bounds.get(k).field_1_position_of_BOF = out.size();
            sheet.b.writeSheet(workbook, out, out.size(), buffer, sheetProgress, k + 1, count + 1, tempFiles);
        }
        byte[] stream = out.toByteArray();
        // the sheets' positions into their BOUNDSHEET records
        int pos = 0;
        int sheet = 0;
        // Walks record headers of 2-byte sid and 2-byte length from the start of the stream,
        // stopping at the first EOF, once every BOUNDSHEET is patched, or when fewer than 4 bytes
        // remain.
        while (pos + 4 <= stream.length && sheet < bounds.size()) {
            int sid = LittleEndian.b(stream, pos);
            int length = LittleEndian.b(stream, pos + 2);
            // The offset is written at the start of the BOUNDSHEET's data, just after its 4-byte
            // header; for a record at 500 that is byte 504.
            if (sid == BoundSheetRecord.sid)
                LittleEndian.c(stream, pos + 4, bounds.get(sheet++).field_1_position_of_BOF);
            if (sid == EOFRecord.sid)
                break;
            // Skips the header and the data; a record at 500 with length 12 leads to the next
            // header at 516.
            pos += 4 + length;
        }
        return stream;
    }

    /**
     * Serialises into the shared buffer when the record's b() size fits, otherwise into a fresh
     * array; for a size of 70000 against the 65536-byte buffer a new array is made. Only the n
     * bytes reported by a() are copied out.
     */
    private static void writeRecord(Record r, ByteArrayOutputStream out, InternalWorkbook globals, byte[] buffer) {
        int size = r.b();
        byte[] data = size <= buffer.length ? buffer : new byte[size];
        int n = r.a(0, data, globals);
        out.write(data, 0, n);
    }

    /**
     * Only the substream type varies between calls; 5 is passed for the globals.
     */
    private static BOFRecord bof(int type) {
        BOFRecord bof = new BOFRecord();
        bof.field_1_version = 0x600;
        bof.field_2_type = (short) type;
        bof.field_3_build = 0x0DBB;
        bof.field_4_year = 0x07CC;
        bof.field_5_history = 0x41;
        bof.field_6_rversion = 6;
        return bof;
    }

    /**
     * Wraps raw record data in an UnknownRecord so hand-built records serialise through the same
     * writeRecord path as typed ones.
     */
    private static UnknownRecord raw(int sid, byte[] data) {
        return new UnknownRecord(sid, data);
    }

    /**
     * Two bytes, low byte first: 1200 (0x04B0) gives 0xB0, 0x04, the same bytes INTERFACEHDR is
     * given literally.
     */
    private static byte[] le16(int value) {
        byte[] b = new byte[2];
        LittleEndian.b(b, 0, value);
        return b;
    }

    /**
     * FORMAT data is index, character count, a flag byte and the characters. If any character is
     * above 0xFF every character takes two bytes. "0.00" gives 5 + 4 = 9 bytes with flag 0, while
     * a single U+20AC gives 5 + 2 = 7 bytes with flag 1.
     */
    private static UnknownRecord format(short index, String format) {
        boolean wide = false;
        for (int i = 0; i < format.length(); i++)
            if (format.charAt(i) > 0xFF)
                wide = true;
        byte[] data = new byte[5 + format.length() * (wide ? 2 : 1)];
        LittleEndian.b(data, 0, index);
        LittleEndian.b(data, 2, format.length());
        data[4] = (byte) (wide ? 1 : 0);
        putChars(data, 5, format, wide);
        return raw(0x41E, data);
    }

    /**
     * Data is six zero bytes, a length byte, a zero flag byte, the name as 8-bit characters, then
     * a 2-byte formula length of 2 and the two formula bytes. For "ABC" the array is 15 bytes,
     * with the formula length at 11 and the tokens at 13 and 14.
     */
    private static UnknownRecord externName(String name) {
        byte[] data = new byte[6 + 2 + name.length() + 4];
        data[6] = (byte) name.length();
        data[7] = 0;
        putChars(data, 8, name, false);
        // the name's formula: #REF! (an add-in name has none), as written by Excel
        LittleEndian.b(data, 8 + name.length(), 2);
        data[10 + name.length()] = 0x1C;
        data[11 + name.length()] = 0x17;
        return raw(0x23, data);
    }

    /**
     * Wide mode stores each character low byte then high byte; narrow mode keeps only the low
     * byte.
     */
    private static void putChars(byte[] data, int at, String s, boolean wide) {
        for (int i = 0; i < s.length(); i++) {
            if (wide) {
                data[at + 2 * i] = (byte) s.charAt(i);
                data[at + 2 * i + 1] = (byte) (s.charAt(i) >> 8);
            } else {
                data[at + i] = (byte) s.charAt(i);
            }
        }
    }

    /** Copies the streams of the source xls file other than the workbook into the new file. */
    private void copyOtherStreams(CompoundFileWriter writer) {
        // A missing or non-regular source file is skipped silently, leaving only the Workbook
        // stream.
        File source = new File(sourcePath);
        if (!source.isFile())
            return;
        try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
            POIFSFileSystem file = new POIFSFileSystem(in);
            copyDirectory(file.a(), writer);
        } catch (Exception ignored) {
            // the source is not a compound file (or not readable): only the workbook is written
        }
    }

    /**
     * Mirrors the source tree into the writer: each directory is created, entered, filled
     * recursively and left, so the writer's current directory always matches the one being read.
     * Streams named Workbook or Book (any case) are not copied, since the new Workbook stream is
     * already written. Entries that are neither directory nor stream are passed over.
     */
    private static void copyDirectory(DirectoryNode directory, CompoundFileWriter writer) throws Exception {
        for (java.util.Iterator<EntryNode> it = directory.a(); it.hasNext(); ) {
            EntryNode entry = it.next();
            String name = entry.c.b;
            if (entry.b()) {
                writer.createDirectory(name);
                writer.enterDirectory(name);
                copyDirectory((DirectoryNode) entry, writer);
                writer.leaveDirectory();
            } else if (entry.c() && !name.equalsIgnoreCase("Workbook") && !name.equalsIgnoreCase("Book")) {
                CompoundStream out = writer.createStream(name);
                java.io.InputStream in = directory.a(name);
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KiB chunks until read returns 0 or -1.
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            }
        }
    }
}
