/*
 * Loads a BIFF8 xls workbook from a compound file into an HSSFWorkbook. read pulls the whole
 * Workbook (or Book) stream into memory and checks its opening BOF record and version. decrypt
 * then undoes any RC4 encryption in place, before any record is parsed. The globals substream,
 * bounded by substreamEnd, fills the InternalWorkbook with fonts, cell formats, palette, shared
 * strings, names, external references, date mode and protection; records the record factory leaves
 * unknown are decoded here from their raw bytes. Each bound sheet's substream is then parsed into
 * a SheetModel and added as an HSSFSheet, with progress reported to the optional listener.
 */
package org.apache.poi.hssf.usermodel;

import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.exceptions.PasswordInvalidException;
import com.dalnevia.office.exceptions.UnsupportedCryptographyException;
import com.dalnevia.office.exceptions.UnsupportedFileFormatException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.a.RecordStream;
import org.apache.poi.hssf.a.SheetModel;
import org.apache.poi.hssf.a.InternalWorkbook;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.PaletteRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordFactory;
import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.UnknownRecord;
import org.apache.poi.hssf.record.XLUnicodeString;
import org.apache.poi.poifs.POIFSException;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.util.LittleEndian;

/**
 * Reads an xls workbook (BIFF8 in the compound file's Workbook stream) into the workbook model:
 * decrypts an RC4-encrypted stream with the password, reads the workbook-level records and each
 * sheet's records.
 */
final class BiffReader {
    /**
     * Record type numbers of the records that are decoded here from raw bytes or looked for while
     * scanning the stream.
     */
    private static final int FILEPASS = 0x2F;
    private static final int INTERFACEHDR = 0xE1;
    private static final int FORMAT = 0x41E;
    private static final int EXTERNSHEET = 0x17;
    private static final int SUPBOOK = 0x1AE;
    private static final int EXTERNNAME = 0x23;
    private static final int DATEMODE = 0x22;
    private static final int WINDOW1 = 0x3D;
    private static final int PROTECT = 0x12;
    private static final int WINDOWPROTECT = 0x19;
    private static final int PASSWORD = 0x13;
    /** The password of files that are only protected against writing. */
    static final String DEFAULT_PASSWORD = "VelvetSweatshop";

    /**
     * The workbook being filled. password may be null, in which case DEFAULT_PASSWORD is tried;
     * listener may also be null.
     */
    private final HSSFWorkbook workbook;
    private final String password;
    private final WorkbookLoader.LoadListener listener;

    BiffReader(HSSFWorkbook workbook, String password, WorkbookLoader.LoadListener listener) {
        this.workbook = workbook;
        this.password = password;
        this.listener = listener;
    }

    void read(POIFSFileSystem file) throws IOException, POIFSException, UnsupportedCryptographyException, UnsupportedFileFormatException,
            PasswordInvalidException {
        DirectoryNode root = file.a();
        // Prefers the "Workbook" stream and falls back to "Book"; a file with neither is rejected.
        String name = root.b("Workbook") != null ? "Workbook" : root.b("Book") != null ? "Book" : null;
        if (name == null)
            throw new UnsupportedFileFormatException("The file has no workbook stream");
        byte[] data = readAll(root.a(name));
        // At least 8 bytes are needed so that both the sid at offset 0 and the version at offset 4
        // can be read.
        if (data.length < 8 || LittleEndian.b(data, 0) != BOFRecord.sid)
            throw new UnsupportedFileFormatException("The workbook stream does not start with a BOF record");
        int version = LittleEndian.b(data, 4);
        if (version != 0x600)
            throw new UnsupportedFileFormatException("Only BIFF8 workbooks can be read");
        // Decryption must come before parsing because record payloads are ciphertext; decrypt
        // never changes record headers, so offsets found below stay valid.
        decrypt(data);
        progress(10);

        // The globals span from offset 0 through the EOF record that closes the first BOF.
        int globalsEnd = substreamEnd(data, 0);
        List<Record> globals = RecordFactory.createRecords(data, 0, globalsEnd);
        List<BoundSheetRecord> boundSheets = new ArrayList<>();
        // A SUPBOOK's position in this list is the book index that EXTERNSHEET entries refer to,
        // so entries are added in stream order.
        List<int[]> supBooks = new ArrayList<>(); // {kind: 0 this file, 1 add-in, 2 other}
        int activeTab = 0;
        InternalWorkbook globalsOf = workbook.j;
        boolean structureLocked = false, windowsLocked = false;
        int passwordHash = 0;
        for (Record r : globals) {
            short sid = r.a();
            if (r instanceof FontRecord) {
                globalsOf.fonts.add((FontRecord) r);
            } else if (r instanceof ExtendedFormatRecord) {
                globalsOf.formats.add((ExtendedFormatRecord) r);
            } else if (r instanceof PaletteRecord) {
                globalsOf.palette((PaletteRecord) r);
            } else if (r instanceof BoundSheetRecord) {
                boundSheets.add((BoundSheetRecord) r);
            } else if (r instanceof SSTRecord) {
                for (XLUnicodeString s : ((SSTRecord) r).strings)
                    globalsOf.addRead(s);
            } else if (r instanceof NameRecord) {
                globalsOf.names.add((NameRecord) r);
            } else if (r instanceof UnknownRecord) {
                // Sids the record factory does not model are read field by field from the raw
                // payload.
                byte[] raw = ((UnknownRecord) r)._rawData;
                RecordInputStream in = new RecordInputStream(sid, raw);
                switch (sid) {
                    case FORMAT: {
                        short index = in.readShort();
                        globalsOf.a().a(index, in.readString());
                        break;
                    }
                    case SUPBOOK: {
                        int sheets = in.readUShort();
                        // The marker is read only when two more bytes remain, otherwise it is 0
                        // and the book gets kind 2; for example sheets 1 with marker 0x3A01 gives
                        // kind 1.
                        int marker = in.remaining() >= 2 ? in.readUShort() : 0;
                        supBooks.add(new int[]{marker == 0x401 ? 0 : sheets == 1 && marker == 0x3A01 ? 1 : 2});
                        break;
                    }
                    case EXTERNNAME:
                        // Only names under a kind 1 SUPBOOK are kept, which relies on each SUPBOOK
                        // preceding its EXTERNNAME records in the stream.
                        if (!supBooks.isEmpty() && supBooks.get(supBooks.size() - 1)[0] == 1) {
                            // Skips the 2-byte field and the 4-byte field that come before the
                            // name.
                            in.readUShort();
                            in.readInt();
                            globalsOf.addIns.add(in.readShortString());
                        }
                        break;
                    case EXTERNSHEET: {
                        int count = in.readUShort();
                        for (int c = 0; c < count; c++) {
                            int book = in.readUShort();
                            int first = in.readShort();
                            int last = in.readShort();
                            // A book index past the SUPBOOKs seen so far is treated as kind 2.
                            int kind = book < supBooks.size() ? supBooks.get(book)[0] : 2;
                            // Every entry adds exactly one pair, so positions in externSheets
                            // match the record's entry indexes; e.g. book 0 of kind 0 with first 1
                            // and last 3 is stored as {1, 3}.
                            if (kind == 0)
                                globalsOf.externSheets.add(new int[]{first, last});
                            else if (kind == 1)
                                globalsOf.externSheets.add(new int[]{InternalWorkbook.ADD_IN, InternalWorkbook.ADD_IN});
                            else
                                globalsOf.externSheets.add(new int[]{-2, -2});
                        }
                        break;
                    }
                    case DATEMODE:
                        globalsOf.date1904 = in.readShort() != 0;
                        break;
                    case WINDOW1:
                        // The active tab is the 16-bit value at byte 10; a shorter record leaves
                        // it at 0.
                        if (raw.length >= 12)
                            activeTab = LittleEndian.b(raw, 10);
                        break;
                    case PROTECT:
                        // A nonzero value in the first two bytes sets the lock; a record shorter
                        // than two bytes counts as unlocked.
                        structureLocked = raw.length >= 2 && LittleEndian.b(raw, 0) != 0;
                        break;
                    case WINDOWPROTECT:
                        windowsLocked = raw.length >= 2 && LittleEndian.b(raw, 0) != 0;
                        break;
                    case PASSWORD:
                        // The hash is kept as read, or 0 for a short record, and is applied below
                        // only when a lock is on.
                        passwordHash = raw.length >= 2 ? LittleEndian.b(raw, 0) : 0;
                        break;
                    case org.apache.poi.hssf.record.DrawingGroupRecord.sid:
                        // the pictures that the sheets' picture shapes show
                        workbook.z.readBlips(raw);
                        break;
                    default:
                        break;
                }
            }
        }
        // the fonts' colours as shown
        for (FontRecord font : globalsOf.fonts)
            font._color = globalsOf.a(font.field_3_color_palette_index, true) & 0xFFFFFF;
        // The workbook must hold more formats than InternalWorkbook.g() returns.
        if (globalsOf.formats.size() <= InternalWorkbook.g())
            throw new UnsupportedFileFormatException("The workbook has too few cell formats");
        // The protection object is fetched and set only when at least one lock flag is on.
        if (structureLocked || windowsLocked) {
            WorkbookProtection protection = workbook.M();
            protection.a = false;
            protection.b(structureLocked);
            protection.c(windowsLocked);
            protection.b(passwordHash);
        }
        progress(20);

        // If the temporary file cannot be created, sheets are still read, with a null chart store.
        RandomAccessFile chartStore = null;
        if (workbook.o != null) {
            try {
                chartStore = new RandomAccessFile(workbook.o.createTempFile("charts"), "rw");
            } catch (IOException ignored) {
                chartStore = null;
            }
        }
        int done = 0;
        // Sheets are added in BOUNDSHEET order, which fixes their indexes.
        for (BoundSheetRecord bound : boundSheets) {
            // Cancellation is checked before each sheet, so one started sheet is always read to
            // the end.
            workbook.checkCancelled();
            int start = bound.field_1_position_of_BOF;
            // The offset must lie inside the stream and point at a BOF sid; otherwise a sheet with
            // the same name is added, so later sheet indexes still match the BOUNDSHEET order.
            if (start < 0 || start >= data.length || LittleEndian.b(data, start) != BOFRecord.sid) {
                // a sheet whose stream is not where the record says: an empty sheet keeps its place
                workbook.b(bound.field_5_sheetname);
                continue;
            }
            int end = substreamEnd(data, start);
            List<Record> records = RecordFactory.createRecords(data, start, end);
            // Each LabelRecord is replaced by a LabelSSTRecord with the same row, column and xf,
            // storing the index that globalsOf.a returns for the added string; SheetModel.read
            // therefore sees no LabelRecord.
            for (int k = 0; k < records.size(); k++) {
                if (records.get(k) instanceof LabelRecord) {
                    LabelRecord label = (LabelRecord) records.get(k);
                    LabelSSTRecord sst = new LabelSSTRecord();
                    sst.field_1_row = label.field_1_row;
                    sst.field_2_col = label.field_2_column;
                    sst.field_3_xf_index = label.field_3_xf_index;
                    sst.field_4_sst_index = globalsOf.a(new HSSFRichTextString(label.field_6_value));
                    records.set(k, sst);
                }
            }
            // The current sheet count is the index that the new sheet takes.
            int index = workbook.j();
            NameRecord filter = null;
            // FILTER_DATABASE names carry a 1-based sheet number, hence index + 1; if several
            // match, the last one wins.
            for (NameRecord n : globalsOf.names) {
                if (n.builtInCode() == NameRecord.FILTER_DATABASE && n.field_6_sheetNumber == index + 1)
                    filter = n;
            }
            SheetModel model = SheetModel.read(new RecordStream(records, 0), chartStore, filter, workbook.z, workbook);
            HSSFSheet sheet = new HSSFSheet(workbook, model, bound.field_5_sheetname);
            sheet.visibility = bound.visibility();
            sheet.chartSheet = bound.kind() == 2;
            workbook.a(sheet, index);
            done++;
            // Sheets move progress from 20 to 95; e.g. after the 2nd of 3 sheets, 20 + 75 * 2 / 3
            // = 70 with integer division.
            progress(20 + 75 * done / Math.max(1, boundSheets.size()));
        }
        // The workbook always ends with at least one sheet, which keeps the index below from being
        // negative.
        if (workbook.j() == 0)
            workbook.b("Sheet1");
        // Clamps the stored tab to the last sheet; e.g. tab 5 with 3 sheets selects sheet 2.
        workbook.setActiveSheet(Math.min(activeTab, workbook.j() - 1));
        workbook.c(false);
        progress(100);
    }

    private void progress(int percent) {
        if (listener != null)
            listener.setExcelProgress(percent);
    }

    /**
     * Reads until read reports no bytes, then returns everything gathered.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The end of the substream that starts at offset: after the EOF that closes its BOF (nested BOFs counted). */
    static int substreamEnd(byte[] data, int offset) {
        int pos = offset;
        int depth = 0;
        // Each record has a 4-byte header of sid and payload length; e.g. BOF, a nested BOF (depth
        // 2), its EOF (1), then the closing EOF (0) returns the position after that EOF.
        while (pos + 4 <= data.length) {
            int sid = LittleEndian.b(data, pos);
            int length = LittleEndian.b(data, pos + 2);
            pos += 4 + length;
            if (sid == BOFRecord.sid)
                depth++;
            else if (sid == 0x0A && --depth <= 0)
                return Math.min(pos, data.length);
        }
        return Math.min(pos, data.length);
    }

    // ---- RC4 decryption

    /** Decrypts the stream in place when it has a FILEPASS record (with the password, or the write-protection default). */
    private void decrypt(byte[] data) throws UnsupportedCryptographyException, PasswordInvalidException {
        // The FILEPASS search stops at the first EOF or at any BOF after offset 0, so only the
        // leading globals records are searched.
        int pos = 0;
        int filePass = -1;
        while (pos + 4 <= data.length) {
            int sid = LittleEndian.b(data, pos);
            int length = LittleEndian.b(data, pos + 2);
            if (sid == FILEPASS) {
                filePass = pos;
                break;
            }
            if (sid == 0x0A || sid == BOFRecord.sid && pos > 0)
                break;
            pos += 4 + length;
        }
        if (filePass < 0)
            return;
        // The first 16-bit value of the FILEPASS payload must be 1, which is the only encryption
        // type read.
        int length = LittleEndian.b(data, filePass + 2);
        byte[] info = Arrays.copyOfRange(data, filePass + 4, filePass + 4 + length);
        if (LittleEndian.b(info, 0) != 1)
            throw new UnsupportedCryptographyException("Only RC4 encryption of xls files can be read");
        // With no password the default is tried; a wrong password gives a null key and then
        // PasswordInvalidException.
        Rc4Key key = Rc4Key.of(info, password != null ? password : DEFAULT_PASSWORD);
        if (key == null && password == null)
            throw new PasswordInvalidException();
        if (key == null)
            throw new PasswordInvalidException();
        // remove the FILEPASS record's meaning: the stream is clear after this
        LittleEndian.b(data, filePass, 0x1C1);
        byte[] stream = data;
        int p = 0;
        int block = -1;
        Rc4 rc4 = null;
        int keyPos = 0;
        // Walks records by their headers, which are never XORed.
        while (p + 4 <= stream.length) {
            int sid = LittleEndian.b(stream, p);
            int len = LittleEndian.b(stream, p + 2);
            int dataStart = p + 4;
            int dataEnd = Math.min(stream.length, dataStart + len);
            // Payloads of BOF, the renamed FILEPASS and INTERFACEHDR stay as they are.
            boolean clear = sid == BOFRecord.sid || sid == 0x1C1 || sid == INTERFACEHDR;
            // The first four payload bytes of a BOUNDSHEET, the sheet BOF offset that read uses
            // later, stay unencrypted.
            int from = sid == BoundSheetRecord.sid ? dataStart + 4 : dataStart;
            if (!clear) {
                // The keystream follows the absolute stream offset: each 1024-byte block gets a
                // fresh key, and bytes that are not XORed still use up keystream; e.g. x = 2050
                // uses block 2, discards 2 bytes, then XORs with the third.
                for (int x = from; x < dataEnd; x++) {
                    int b = x / 1024;
                    if (b != block) {
                        block = b;
                        rc4 = new Rc4(key.block(b));
                        keyPos = b * 1024;
                    }
                    // Discards keystream for bytes skipped since the last XOR, such as headers and
                    // clear data.
                    while (keyPos < x) {
                        rc4.next();
                        keyPos++;
                    }
                    stream[x] ^= rc4.next();
                    keyPos++;
                }
            }
            // dataEnd is clamped to the stream length, so a truncated last record ends the loop.
            p = dataEnd;
        }
        // the FILEPASS record is left as an unknown record (0x1C1 is not read)
    }

    /** The RC4 keys of an xls file's encryption: standard (MD5) or CryptoAPI (SHA-1). */
    static final class Rc4Key {
        /**
         * base is the hashed password material each block key comes from; cryptoApi picks SHA-1
         * over MD5; keyLength is the CryptoAPI key size in bytes.
         */
        private final byte[] base;
        private final boolean cryptoApi;
        private final int keyLength;

        private Rc4Key(byte[] base, boolean cryptoApi, int keyLength) {
            this.base = base;
            this.cryptoApi = cryptoApi;
            this.keyLength = keyLength;
        }

        /**
         * A block's key is the hash of base followed by the block number as 4 little-endian bytes;
         * e.g. block 1 appends 01 00 00 00.
         */
        byte[] block(int block) {
            try {
                MessageDigest digest = MessageDigest.getInstance(cryptoApi ? "SHA-1" : "MD5");
                digest.update(base);
                digest.update(new byte[]{(byte) block, (byte) (block >> 8), (byte) (block >> 16), (byte) (block >> 24)});
                byte[] hash = digest.digest();
                // 40-bit CryptoAPI keys are the first 5 hash bytes padded with zeros to 16 bytes.
                if (cryptoApi && keyLength == 5) {
                    byte[] key = new byte[16];
                    System.arraycopy(hash, 0, key, 0, 5);
                    return key;
                }
                // Otherwise standard keys take the first 16 MD5 bytes and CryptoAPI keys take
                // keyLength bytes.
                return Arrays.copyOf(hash, cryptoApi ? keyLength : 16);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The keys of the FILEPASS data for the password, or null when the password is wrong. */
        static Rc4Key of(byte[] info, String password) throws UnsupportedCryptographyException {
            try {
                // Major and minor version follow the 16-bit type that decrypt has checked.
                int major = LittleEndian.b(info, 2);
                int minor = LittleEndian.b(info, 4);
                // The password is hashed as UTF-16LE bytes.
                byte[] pw = password.getBytes(StandardCharsets.UTF_16LE);
                Rc4Key key;
                byte[] salt, verifier, verifierHash;
                // Standard layout: salt, verifier and verifier hash are 16 bytes each, starting at
                // offset 6.
                if (major == 1 && minor == 1) {
                    salt = Arrays.copyOfRange(info, 6, 22);
                    verifier = Arrays.copyOfRange(info, 22, 38);
                    verifierHash = Arrays.copyOfRange(info, 38, 54);
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    // Base = first 5 bytes of MD5 over sixteen repetitions of (first 5 bytes of
                    // MD5(password) + salt).
                    byte[] h0 = Arrays.copyOf(md5.digest(pw), 5);
                    md5.reset();
                    for (int k = 0; k < 16; k++) {
                        md5.update(h0);
                        md5.update(salt);
                    }
                    byte[] h1 = Arrays.copyOf(md5.digest(), 5);
                    key = new Rc4Key(h1, false, 16);
                } else if (major >= 2 && minor == 2) {
                    // CryptoAPI layout: the header size is at offset 10, the header starts at 14,
                    // and the salt size, salt, 16-byte verifier, hash size and hash follow the
                    // header.
                    int headerSize = LittleEndian.c(info, 10);
                    int header = 14;
                    int keyBits = LittleEndian.c(info, header + 16);
                    int at = header + headerSize;
                    int saltSize = LittleEndian.c(info, at);
                    salt = Arrays.copyOfRange(info, at + 4, at + 4 + saltSize);
                    verifier = Arrays.copyOfRange(info, at + 4 + saltSize, at + 20 + saltSize);
                    int hashSize = LittleEndian.c(info, at + 20 + saltSize);
                    verifierHash = Arrays.copyOfRange(info, at + 24 + saltSize, at + 24 + saltSize + hashSize);
                    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                    sha1.update(salt);
                    byte[] h0 = sha1.digest(pw);
                    // A key size of 0 means 40 bits (5 bytes); e.g. 128 bits gives 16 bytes.
                    key = new Rc4Key(h0, true, keyBits == 0 ? 5 : keyBits / 8);
                } else {
                    throw new UnsupportedCryptographyException("Unknown RC4 encryption " + major + "." + minor);
                }
                // One block 0 keystream decrypts the verifier and then continues into the hash, so
                // the order of the two apply calls matters; the hash of the decrypted verifier,
                // cut to the stored hash length, must match.
                Rc4 rc4 = new Rc4(key.block(0));
                byte[] v = verifier.clone();
                rc4.apply(v);
                byte[] h = verifierHash.clone();
                rc4.apply(h);
                byte[] expected = MessageDigest.getInstance(key.cryptoApi ? "SHA-1" : "MD5").digest(v);
                return Arrays.equals(Arrays.copyOf(expected, h.length), h) ? key : null;
            } catch (NoSuchAlgorithmException | ArrayIndexOutOfBoundsException e) {
                throw new UnsupportedCryptographyException("The encryption can't be read: " + e.getMessage());
            }
        }
    }

    /** The RC4 stream cipher. */
    static final class Rc4 {
        /**
         * Permutation and indexes; each instance yields one keystream from its start.
         */
        private final int[] s = new int[256];
        private int i, j;

        Rc4(byte[] key) {
            for (int k = 0; k < 256; k++)
                s[k] = k;
            // Key scheduling, cycling through the key bytes.
            for (int k = 0, jj = 0; k < 256; k++) {
                jj = (jj + s[k] + (key[k % key.length] & 0xFF)) & 0xFF;
                int t = s[k];
                s[k] = s[jj];
                s[jj] = t;
            }
        }

        /**
         * Each call advances the state and returns the next keystream byte.
         */
        byte next() {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            return (byte) s[(s[i] + s[j]) & 0xFF];
        }

        /**
         * XORs in place, so the same call encrypts and decrypts.
         */
        void apply(byte[] data) {
            for (int k = 0; k < data.length; k++)
                data[k] ^= next();
        }
    }
}
