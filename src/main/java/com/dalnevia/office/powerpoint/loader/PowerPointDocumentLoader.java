/*
 * Turns a binary PowerPoint file into a SlideShow model. read() opens the file through
 * HSLFSlideShow and maps each persist id to the record stored at its latest on-disk location. It
 * takes slide and notes sizes, fonts, default text styles, sounds and embedded object data from
 * the Document record, then links pictures, builds masters, notes and slides, and copies the
 * author. The records, persistIndex, slideRecords and documentRecord fields are filled first in
 * read(), and every later step reads them. Call load() after the full constructor, or open(),
 * which sets the file itself and then calls load().
 */
package com.dalnevia.office.powerpoint.loader;

import android.graphics.Point;

import com.fenlerel.drawml.theme.ColorMapParser;
import com.fenlerel.slideshow.parser.ThemeParser;
import com.fenlerel.drawml.parse.XmlHelper;
import com.fenlerel.list.IntArrayList;
import com.fenlerel.tempFiles.TempFileFactory;
import com.dalnevia.office.crypto.CryptoContext;
import com.dalnevia.office.crypto.DecryptionStream;
import com.dalnevia.office.documentLoader.LoadingCanceledException;
import com.dalnevia.office.exceptions.FileCorruptedException;
import com.dalnevia.office.powerpoint.DocumentSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.BaseRecord;
import org.apache.poi.POIException;
import org.apache.poi.ddf.EscherBSERecord;
import org.apache.poi.ddf.EscherContainerRecord;
import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.exceptions.CorruptPowerPointFileException;
import org.apache.poi.hslf.model.Background;
import org.apache.poi.hslf.model.ColorScheme;
import org.apache.poi.hslf.model.NotesMaster;
import org.apache.poi.hslf.model.PPFont;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.SlideMaster;
import org.apache.poi.hslf.model.TextBox;
import org.apache.poi.hslf.model.TextProp;
import org.apache.poi.hslf.model.TextProps;
import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.model.TitleMaster;
import org.apache.poi.hslf.model.Transition;
import org.apache.poi.hslf.model.TextPropsConverter;
import org.apache.poi.hslf.model.textproperties.TextPropCollection;
import org.apache.poi.hslf.record.CString;
import org.apache.poi.hslf.record.ColorSchemeAtom;
import org.apache.poi.hslf.record.Document;
import org.apache.poi.hslf.record.DocumentAtom;
import org.apache.poi.hslf.record.Environment;
import org.apache.poi.hslf.record.FontEntityAtom;
import org.apache.poi.hslf.record.HeadersFootersAtom;
import org.apache.poi.hslf.record.HeadersFootersContainer;
import org.apache.poi.hslf.record.MainMaster;
import org.apache.poi.hslf.record.Notes;
import org.apache.poi.hslf.record.NotesAtom;
import org.apache.poi.hslf.record.PPDrawingGroup;
import org.apache.poi.hslf.record.PersistPtrHolder;
import org.apache.poi.hslf.record.RecordTypes;
import org.apache.poi.hslf.record.Record;
import org.apache.poi.hslf.record.RecordContainer;
import org.apache.poi.hslf.record.SSSlideInfoAtom;
import org.apache.poi.hslf.record.SheetContainer;
import org.apache.poi.hslf.record.Slide;
import org.apache.poi.hslf.record.SlideAtom;
import org.apache.poi.hslf.record.SlideAtomContainer;
import org.apache.poi.hslf.record.SlideListWithText;
import org.apache.poi.hslf.record.Sound;
import org.apache.poi.hslf.record.TimeNodeContainer;
import org.apache.poi.hslf.record.TxMasterStyleAtom;
import org.apache.poi.hslf.record.VisualShapeOrSoundAtom;
import org.apache.poi.hslf.record.PositionDependentRecord;
import org.apache.poi.hslf.usermodel.PictureData;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.apache.poi.poifs.POIFSException;
import org.apache.poi.poifs.filesystem.POIFSFileNotFoundException;
import org.apache.poi.util.LittleEndian;
import org.apache.poi.util.StringUtil;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class PowerPointDocumentLoader extends DocumentLoaderBase<com.dalnevia.office.powerpoint.loader.ExportListener> {

/**
 * Low-level parse of the file; read() takes the record array from its field i, and picture, crypto
 * and OLE data come from it too.
 */
private HSLFSlideShow hslfDocument;
/**
 * The model that read() fills; it is created right after hslfDocument and returned by
 * getPresentation().
 */
private SlideShow presentation;

/**
 * Only the full constructor sets this; when true, read() asks the listener for a password before
 * opening the file.
 */
private boolean encrypted;
private TempFileFactory tempFiles;
/**
 * Opened by open() or passed to the constructor; load() closes it only when reading fails, so on
 * success it stays open.
 */
private RandomAccessFile file;

// Used to store the indexed records of the file, so we can work with
//  them more easily
private Record[] records;
/**
 * Set in read() when a Document record is found among slideRecords; linkPictureRefs, buildSlides,
 * applyShapes and findHeadersFooters all read it.
 */
private Document documentRecord;
/**
 * Maps a persist id to its slot in slideRecords; slots follow ascending id order, so ids {3, 7,
 * 12} map to 0, 1 and 2.
 */
private Map<Integer, Integer> persistIndex = new HashMap<Integer, Integer>();
/**
 * Holds, at each persistIndex slot, the record whose last on-disk offset equals that id's
 * location; a slot stays null when no record matched.
 */
private Record[] slideRecords;

/**
 * Keeps the source file, the encryption flag and the temp file factory so that load() can be
 * called directly.
 */
public PowerPointDocumentLoader(RandomAccessFile file, boolean encrypted, TempFileFactory tempFiles, com.dalnevia.office.powerpoint.loader.ExportListener exportListener) {
    super(exportListener);
    this.file = file;
    this.encrypted = encrypted;
    this.tempFiles = tempFiles;
}

/**
 * Leaves file null and encrypted false, so this form must go through open(), which sets the file
 * before loading.
 */
public PowerPointDocumentLoader() {

}

@Override
public final SlideShow getPresentation() {
    return presentation;
}

/**
 * @param src An abstraction for the input source data.
 * @param srcFileName Source file name.
 * @param tempFiles Temporary files factory.
 */
@Override
public final void open(DocumentSource src, String srcFileName, TempFileFactory tempFiles) throws IOException, POIFSException {
    // Resolves the source into a local file, using tempFiles when getSourceFile needs it.
    File file = getSourceFile(src, srcFileName, tempFiles);

    this.tempFiles = tempFiles;
    // Opened read-only; if load() fails, load() closes it again.
    this.file = new RandomAccessFile(file, "r");

    load();
}

@Override
public final void load() throws IOException, POIFSException {
    // A flag is used instead of a catch, so the original exception reaches the caller unchanged
    // while the file is still closed on failure.
    boolean loaded = false;
    try {
        read();
        loaded = true;
    } finally {
        if (!loaded) {
            this.file.close();
        }
    }
}

/**
 * Steps run in a fixed order: persist locations, then the id index, then the record-to-slot
 * mapping, then Document processing. linkPictureRefs and buildSlides come after that because they
 * need documentRecord and findRecord.
 */
private void read() throws IOException, POIFSException {
    // Open the source document
    String password = null;
    // A null password counts as the user cancelling. The LoadingCanceledException then makes
    // load() close the file.
    if (encrypted) {
        password = listener.providePassword();
        if (password == null)
            throw new LoadingCanceledException();
    }

    // For an unencrypted file the password passed here stays null.
    hslfDocument = new HSLFSlideShow(file, password);

    // Create an empty presentation.
    presentation = new SlideShow(password, tempFiles);

    // Grab the array of records
    records = hslfDocument.i;

    // Collect the latest known location of every persist id;
    //  later holders replace the entries of earlier ones
    Map<Integer, Integer> slideLocations = new HashMap<Integer, Integer>();
    // Persist holders are visited in record order, so when an id appears twice the later holder's
    // location wins. For example, id 5 at offset 100 in one holder and at 200 in a later one ends
    // up as 200.
    for (Record record : records) {
        if (record instanceof PersistPtrHolder) {
            PersistPtrHolder holder = (PersistPtrHolder) record;
            int[] ids = holder.getKnownSlideIDs();
            for (int id : ids) {
                if (slideLocations.containsKey(id)) {
                    slideLocations.remove(id);
                }
            }

            Map<Integer, Integer> addlocations = holder._slideLocations;
            for (int id : ids) {
                slideLocations.put(id, addlocations.get(id));
            }
        }
    }

    // use indexed fields for faster search
    persistIndex.clear();
    // Sized to the number of distinct persist ids, one slot per id.
    slideRecords = new Record[slideLocations.size()];

    // Build up an index of PersistID to record Position
    List<Integer> slideIds = new ArrayList<Integer>();
    // The ids are sorted ascending so that each id's slot number is its rank. findRecord depends
    // on this mapping.
    for (Map.Entry<Integer, Integer> entry : slideLocations.entrySet()) {
        slideIds.add(entry.getKey());
    }
    Collections.sort(slideIds);
    for (int i = 0; i < slideIds.size(); i++) {
        persistIndex.put(slideIds.get(i), i);
    }

    // Now grab slideSheetContainers
    for (Record r : records) {
        // Each position-dependent record is checked against every id's location. If several ids
        // share one offset, the record fills each of their slots, and sheetId ends up as the
        // largest matching id because the ids are walked in ascending order.
        if (r instanceof PositionDependentRecord) {
            int sheetRefId = ((PositionDependentRecord) r).getLastOnDiskOffset();
            for (int i = 0; i < slideIds.size(); i++) {
                int id = slideIds.get(i);
                if (slideLocations.get(id) == sheetRefId) {
                    int placement = persistIndex.get(id);

                    // Set the sheet Id on the sheet if possible
                    if (r instanceof SheetContainer) {
                        ((SheetContainer) r).sheetId = id;
                    }
                    // Store the sheet records into the array of slide records 
                    slideRecords[placement] = r;
                }
            }
        }
    }


    // Grab the Document Record so we can pre-process some stuff
    for (Record r : slideRecords) {
        // Slots whose id matched no record stay null and are skipped.
        if (r == null) {
            continue;
        }
        if (r.getRecordType() == RecordTypes.Document.typeID) {
            documentRecord = (Document) r;

            DocumentAtom documentAtom = documentRecord.documentAtom;
            // The DocumentAtom sizes are cast to int. The slide size goes to presentation.b, while
            // the notes size is written straight into presentation.notesSize below.
            presentation.b(new Point((int) documentAtom.slideSizeX, (int) documentAtom.slideSizeY));

            SlideShow p = presentation;
            Point point = new Point((int) documentAtom.notesSizeX, (int) documentAtom.notesSizeY);
            p.notesSize.x = point.x;
            p.notesSize.y = point.y;

            Environment environment = documentRecord.environment;

            for (Record child : environment.fontCollection.getChildRecords()) {
                if (child.getRecordType() == RecordTypes.FontEntityAtom.typeID) {
                    FontEntityAtom fontEntityAtom = (FontEntityAtom) child;
                    byte[] recdata = fontEntityAtom._recdata;
                    // Bytes 64, 65 and 67 are read below, so index 67 requires at least 68 bytes.
                    // A shorter or missing body is reported as a corrupt file instead of an index
                    // error.
                    if (recdata == null || recdata.length < 68) {
                        throw new CorruptPowerPointFileException("A FontEntityAtom record is too short");
                    }
                    // The PPFont is built from three raw bytes of the atom plus its name; fonts
                    // are handed over in collection order.
                    PPFont ppFont = new PPFont(recdata[64], recdata[65], recdata[67], fontEntityAtom.getFontName());
                    presentation.a(ppFont);
                }
            }

            TxMasterStyleAtom txmaster = environment.txmaster;
            // Without a TxMasterStyleAtom the presentation keeps its own default styles.
            if (txmaster != null) {
                TextPropCollection[] tx = txmaster.chstyles;
                // Only the overlap of both arrays is copied. For example, 9 parsed levels against
                // 5 default slots fill slots 0 to 4. A null parsed level leaves that default
                // untouched.
                for (int j = 0; j < tx.length && j < presentation.defaultCharStyles.length; j++) {
                    if (tx[j] != null) {
                        TextProps textProps = TextPropsConverter.b(tx[j]);
                        presentation.defaultCharStyles[j] = textProps;
                    }
                }
                tx = txmaster.prstyles;
                for (int j = 0; j < tx.length && j < presentation.defaultParagraphStyles.length; j++) {
                    if (tx[j] != null) {
                        TextProps textProps = TextPropsConverter.a(tx[j]);
                        // Paragraph styles go through adjustIndent before storing, the same as
                        // master paragraph styles in buildSlides.
                        adjustIndent(textProps);
                        presentation.defaultParagraphStyles[j] = textProps;
                    }
                }
            }

            // Grab the embedded sounds
            loadSounds((Document) r);
            // Register the compressed data of the embedded OLE objects
            for (org.apache.poi.hslf.usermodel.ObjectData e : hslfDocument.d()) {

                // Each object's stream is stored under its persist id, so shapes can find it by
                // that id.
                int id = e.a._persistId;

                // Reading starts at byte 4. ByteArrayInputStream caps the end at the array length
                // even though the full length is passed, so the stream covers bytes 4 to the end.
                // InflaterInputStream decompresses only when the consumer reads.
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(e.a._data, 4, e.a._data.length);
                InflaterInputStream inflaterInputStream = new InflaterInputStream(byteArrayInputStream);

                presentation.w.put(id, inflaterInputStream);
            }
        }
    }


    // Link Pictures to the PPDrawing by ref id and offset in the Pictures stream
    linkPictureRefs();
    // Runs after linkPictureRefs; both depend on the Document record found above.
    buildSlides();

    // The property set may be absent. lastAuthor is only overwritten when both the set and its
    // author are present.
    PropertySet ps = hslfDocument.a(false);

    if (ps != null) {
        String data = ps.getAuthor();
        if (data != null) {
            presentation.lastAuthor = data;
        }
    }

    // Called last, once slides, pictures and author are all set on the presentation.
    presentation.j();
}

/**
 * Links the pictures of the Pictures stream to the BLIP store entries by
 * {@link org.apache.poi.hslf.a.StreamPictureData#a}, which is a byte offset in the Pictures stream.
 */
private void linkPictureRefs() {
    // A failure to read the Pictures stream becomes a CorruptPowerPointFileException, so callers
    // see one exception type for a broken file.
    try {
        ArrayList<PictureData> mpicts = readPictures();

        PPDrawingGroup ppdt = documentRecord.ppDrawing;
        int n1 = 0;
        // With no BLIP store n1 stays 0, the loop below does not run, and the PictureList receives
        // a null index list.
        if (ppdt._bstore != null) {
            n1 = ppdt._bstore.d().size();
        }
        IntArrayList dg = null;
        if (n1 > 0) {
            dg = new IntArrayList(n1);
            dg.setSize(n1);
        }
        // BLIP store entries are walked from last to first. dg gets one slot per entry: the index
        // of its picture in mpicts, or -1. For example, if entry 2 has field_7_offset 1024 and
        // picture 1 starts at byte 1024, dg[2] becomes 1.
        for (int g = n1; g > 0; g--) {
            EscherBSERecord bse = (EscherBSERecord) ppdt._bstore.a(g - 1);

            // index of the matching picture, or -1
            int r = -1;
            // Entries whose field_6_ref is 0 or less are not matched and keep -1.
            if (bse.field_6_ref > 0) {
                for (int i = mpicts.size() - 1; i >= 0; i--) {
                    org.apache.poi.hslf.a.StreamPictureData pict = (org.apache.poi.hslf.a.StreamPictureData) mpicts.get(i);
                    // The match is by start offset as produced by readPictures. The entry's
                    // field_6_ref is copied onto the matched picture before the search stops.
                    if (pict != null && pict.a == bse.field_7_offset) {
                        pict.d_3 = bse.field_6_ref;
                        r = i;
                        break;
                    }
                }
            }
            dg.set(g - 1, r);
        }
        ppdt.i();
        org.apache.poi.hslf.usermodel.PictureList pl = new org.apache.poi.hslf.usermodel.PictureList(dg, mpicts);
        presentation.pictureList = pl;
    } catch (IOException e) {
        throw new CorruptPowerPointFileException("The Pictures stream could not be read");
    }
}

/**
 * Walks the Pictures stream record by record. Each record has an 8-byte header with a signature at
 * byte 2 and a body size at byte 4, followed by the body, which is skipped. pos tracks the byte
 * offset, so every picture's start matches the BLIP store offsets used by linkPictureRefs.
 */
private ArrayList<PictureData> readPictures() throws IOException {
    ArrayList<PictureData> pictures = new ArrayList<PictureData>();
    org.apache.poi.poifs.filesystem.DocumentInputStream stream;
    try {
        // A file without a Pictures stream gives an empty list. Any other POI failure on opening
        // the stream is treated as corruption.
        stream = hslfDocument.e();
    } catch (POIFSFileNotFoundException e) {
        return pictures;
    } catch (POIException e) {
        // Pictures stream is broken
        throw new FileCorruptedException();
    }

    CryptoContext docstream = hslfDocument.f();
    // The crypto context is null for unencrypted files, and then headers are used as read.
    DecryptionStream cryptoDocStream = docstream == null ? null : new DecryptionStream(docstream);

    int pos = 0;
    byte[] uh = new byte[8];
    // A trailing fragment shorter than a full header ends the loop without error.
    while (stream.available() >= 8) {
        int start = pos;

        // Picture record header
        stream.read(uh);
        // pos gains 2, then 6 below, then imgsize, so each record advances it by 8 + imgsize. A
        // first record with a 100-byte body makes the next start 108.
        pos += 2;

        // Decrypt the header if the document is encrypted
        if (cryptoDocStream != null) {
            cryptoDocStream.seek(0);
            cryptoDocStream.decrypt(uh);
        }

        // Parse the image signature
        int signature = LittleEndian.b(uh, 2);

        // Parse the other header fields
        int imgsize = LittleEndian.c(uh, 4);
        pos += 2 + 4; // blip signature (2b) + image size (4b)

        // A negative size cannot be skipped or used to advance pos, so reading stops with a
        // corruption error.
        if (imgsize < 0) {
            // This one is bad, but we have no idea how bad
            // (we don't have a length)
            throw new FileCorruptedException();
        }
        stream.skip(imgsize);

        // Records for which the factory returns null are left out of the list, but pos still
        // advances past them, so later start offsets stay correct.
        org.apache.poi.hslf.a.StreamPictureData picture = org.apache.poi.hslf.a.StreamPictureData.a(signature, hslfDocument.g(), start, imgsize, hslfDocument.f(), null);
        if (picture != null) {
            pictures.add(picture);
        }
        pos += imgsize;
    }

    return pictures;
}

/**
 * Masters are built first so that findMaster can resolve them. Then come the notes master, the
 * notes sheets, and last the slides, which look up their notes in presentation._notes.
 */
private void buildSlides() {
    if (documentRecord == null) {
        throw new CorruptPowerPointFileException("The PowerPoint file didn't contain a Document Record in its Persist blocks. It is probably corrupt.");
    }

    // Grab the SlideListWithText for the masters
    SlideListWithText masterSLWT = documentRecord.getMasterSlideListWithText();
    // Grab the SlideListWithText for the slides
    SlideListWithText slidesSLWT = documentRecord.getSlideSlideListWithText();
    // Grab the SlideListWithText for notes
    SlideListWithText notesSLWT = documentRecord.getNotesSlideListWithText();

    // Entries whose record is neither a Slide nor a MainMaster, including null ones, are skipped
    // without error.
    if (masterSLWT != null) {
        for (SlideListWithText.SlideAtomsSet slide : masterSLWT.slideAtomsSets) {
            Record r = getRecord(slide);
            // The slide identifier becomes the sheet number that findMaster later compares with
            // each SlideAtom's masterID.
            int idx = slide.slidePersistAtom.slideIdentifier;
            if (r instanceof Slide) {
                // Grab the title master, if we have one
                TitleMaster master = new TitleMaster(idx);
                presentation.a(master);
                Slide slideRecord = (Slide) r;

                master._masterSheet = findMaster(slideRecord);
                applySlideFlags(master, slideRecord);

                ColorScheme ss = toColorScheme(slideRecord.getColorScheme());

                master._colorScheme = ss;

                applyBackground(master, slideRecord);

                master._name = slideRecord._name;

                applyShapes(master, slideRecord);
            } else if (r instanceof MainMaster) {
                SlideMaster master = new SlideMaster(idx);
                presentation.a(master);
                MainMaster mainSheet = (MainMaster) r;

                master._masterSheet = findMaster(mainSheet);
                applySlideFlags(master, mainSheet);

                ColorScheme ss = toColorScheme(mainSheet.getColorScheme());

                master._colorScheme = ss;

                // build text styles
                TxMasterStyleAtom[] txs = mainSheet.getTxMasterStyleAtoms();
                // For each text type, every non-null character and paragraph level is converted
                // and stored on the master by text type and level index.
                for (int i = 0; i < txs.length; i++) {
                    TextPropCollection[] tx = txs[i].chstyles;
                    for (int j = 0; j < tx.length; j++) {
                        if (tx[j] != null) {
                            TextProps textProps = TextPropsConverter.b(tx[j]);
                            master.a(txs[i].getTextType(), j, textProps);
                        }
                    }

                    tx = txs[i].prstyles;
                    for (int j = 0; j < tx.length; j++) {
                        if (tx[j] != null) {
                            TextProps textProps = TextPropsConverter.a(tx[j]);
                            master.b(txs[i].getTextType(), j, textProps);

                            // Indent adjustment is applied to the array kept in master._paraProps,
                            // not to the local converted object. An empty 9-level array is created
                            // when none exists yet for this text type.
                            int textType = txs[i].getTextType();
                            TextProps[] levelProps = master._paraProps.get(textType);
                            if (levelProps == null) {
                                levelProps = new TextProps[9];
                                master._paraProps.put(textType, levelProps);
                            }
                            if (j < levelProps.length) {
                                adjustIndent(levelProps[j]);
                            }
                        }
                        // The base-style lookup runs for every paragraph level index, even when
                        // tx[j] is null. Its properties are merged only into a level that already
                        // exists.
                        org.apache.poi.hslf.record.TextPFException9 baseStyle = mainSheet.b(txs[i].getTextType(), j);
                        if (baseStyle != null) {
                            TextProps textProps = TextPropsConverter.a(baseStyle);
                            TextProps[] levelProps = master._paraProps.get(txs[i].getTextType());
                            if (levelProps != null && j < levelProps.length && levelProps[j] != null) {
                                levelProps[j].putAll(textProps);
                            }
                        }
                    }
                }


                applyBackground(master, mainSheet);
                master._name = mainSheet.l();

                applyShapes(master, mainSheet);
                applyTransition(master, mainSheet);

                // Child records of type 0x040E carry a zip holding theme1.xml, and type 0x040F
                // carries a colour map XML. Both are read from the body without its 8-byte header.
                for (Record r2 : mainSheet.getChildRecords()) {
                    short type = (short) r2.getRecordType();

                    try {
                        // see if it's the theme
                        if (type == 0x040E) {
                            byte[] bytes = getRecordBytes(r2);
                            Element m = findZipEntryXml(bytes, "theme/theme/theme1.xml");
                            ThemeParser parser = new ThemeParser(null, null, null);
                            master._theme = parser.parseThemeElement(m);
                        }

                        //see if it's the clrMap
                        if (type == 0x040F) {
                            byte[] bytes = getRecordBytes(r2);
                            master._colorMap = ColorMapParser.parse(XmlHelper.readElement(new ByteArrayInputStream(bytes)));
                        }
                    } catch (Throwable e) {
                        // ignore
                    }
                }

                // When master.e() returns null, _theme comes from SlideMaster.a with the legacy
                // color scheme, and _colorMap is replaced by SlideMaster.c(), even if a colour map
                // was parsed above.
                if (master.e() == null) {
                    master._theme = SlideMaster.a(master._colorScheme);
                    master._colorMap = SlideMaster.c();
                }
            }
        }
    }

    // Setup master for notes
    int notesMasterRef = documentRecord.documentAtom.notesMasterPersist;
    // A persist reference of 0 means no notes master. A reference that does not resolve to a Notes
    // record is also ignored, leaving _notesMaster unset for the notes built below.
    if (notesMasterRef != 0) {
        Record rec = findRecord(notesMasterRef);
        if (rec instanceof Notes) {
            NotesMaster master = new NotesMaster(-1);
            presentation.a(master);
            applyNotes(master, (Notes) rec);
        }
    }

    Map<Integer, Integer> notesRefs = new HashMap<Integer, Integer>();
    List<Notes> notesList = new ArrayList<Notes>();
    if (notesSLWT != null) {
        for (SlideListWithText.SlideAtomsSet notes : notesSLWT.slideAtomsSets) {
            // Non-Notes or missing records are left out and get no entry in notesRefs.
            Record r = getRecord(notes);
            if (r != null && r instanceof Notes) {
                notesList.add((Notes) r);
                // Stores the position in notesList; the slide loop reads presentation._notes with it,
                // so notes must reach presentation._notes in notesList order.
                notesRefs.put(notes.slidePersistAtom.slideIdentifier, notesList.size() - 1);
            }
        }
    }

    List<Slide> slideList = new ArrayList<Slide>();
    if (slidesSLWT != null) {
        SlideListWithText.SlideAtomsSet[] slideAtomsSets = slidesSLWT.slideAtomsSets;
        // Unlike masters and notes, every slide entry must resolve to a Slide record. Anything
        // else, including null, aborts loading with the entry index and refID in the message.
        for (int i = 0; i < slideAtomsSets.length; i++) {
            SlideListWithText.SlideAtomsSet slide = slideAtomsSets[i];
            Record r = getRecord(slide);
            if (r instanceof Slide) {
                slideList.add((Slide) r);
            } else {
                throw new CorruptPowerPointFileException("A Slide SlideAtomSet at " + i + " said its record was at refID " + slide.slidePersistAtom.refID + ", but that was actually a " + r);
            }
        }
    }

    // Notes sheets are built before slides so that each slide can be given its notes object when
    // it is created.
    for (int i = 0; i < notesList.size(); i++) {
        int slideId = notesList.get(i).notesAtom.slideID;

        org.apache.poi.hslf.model.Notes notes = new org.apache.poi.hslf.model.Notes(slideId);
        presentation.a(notes);
        // Every notes sheet gets presentation._notesMaster as its master, whatever its own record names.
        notes._masterSheet = presentation._notesMaster;

        applyNotes(notes, notesList.get(i));
    }

    // Index k is valid for both slideList and slidesSLWT.slideAtomsSets because the loop above
    // threw on any non-Slide entry, so the two line up one to one. Slide numbers are 1-based: k =
    // 0 gives 1.
    for (int k = 0; k < slideList.size(); k++) {
        int slideId = slidesSLWT.slideAtomsSets[k].slidePersistAtom.slideIdentifier;

        int notesId = slideList.get(k).getSlideAtom().notesID;
        org.apache.poi.hslf.model.Notes notes = null;
        // A notesID of 0 means the slide has no notes. An id with no entry in notesRefs also
        // leaves notes null.
        if (notesId != 0) {
            Integer ind = notesRefs.get(notesId);
            if (ind != null) notes = presentation._notes.get(ind);
        }

        org.apache.poi.hslf.model.Slide slide = new org.apache.poi.hslf.model.Slide(notes, slideId, k + 1);
        presentation._slides.add(slide);
        slide.a(presentation);

        Slide slideRecord = slideList.get(k);

        // Resolved against the masters built above; null when no master's sheet number equals the
        // SlideAtom's masterID.
        slide._masterSheet = findMaster(slideRecord);

        applySlideFlags(slide, slideRecord);

        ColorScheme ss = toColorScheme(slideRecord.getColorScheme());

        slide._colorScheme = ss;

        applyBackground(slide, slideRecord);

        slide._name = slideRecord._name;

        // The slide's own headers and footers container takes priority. Only when it has none is
        // the document-level container of type 0x3f used.
        HeadersFootersContainer headerFooter = (HeadersFootersContainer) slideRecord.findFirstOfType(RecordTypes.HeadersFooters.typeID);
        if (headerFooter == null) {
            // fall back to the document's slide headers and footers
            headerFooter = findHeadersFooters(0x3f);
        }
        if (headerFooter != null) applyHeadersFooters(slide, headerFooter);

        applyShapes(slide, slideRecord);
        applyTransition(slide, slideRecord);

        // Animation targets are linked after applyShapes, because the lookup finds shapes by id
        // among those just added to the slide.
        TimeNodeContainer anim = slideRecord.o();
        if (anim != null) {
            linkAnimationShapes(slide, anim);
            slide._timingTree = anim;
        }

        slide._pptLayoutType = slideRecord.getSlideAtom().layoutAtom.a;
    }
}

/**
 * Link animation targets to the drawing command container records.
 * Animation refers a shape by the slide-unique shape Id.
 */
private static void linkAnimationShapes(org.apache.poi.hslf.model.Slide slide, TimeNodeContainer anim) {
    // Every VisualShapeOrSoundAtom anywhere in the timing tree is collected. Each gets the shape
    // returned by slide.a for its id, which may be null if no shape has that id.
    List<BaseRecord> vsas = anim.a((short) RecordTypes.VisualShapeOrSoundAtom.typeID);
    for (BaseRecord r : vsas) {
        VisualShapeOrSoundAtom vsa = (VisualShapeOrSoundAtom) r;
        vsa._shape = slide.a(vsa._shapeOrSoundIdRef);
    }
}

private static void applyTransition(Sheet s, SlideAtomContainer slideAtom) {
    // Sheets without an SSSlideInfoAtom get no transition object; _transition keeps its previous
    // value.
    SSSlideInfoAtom sis = slideAtom.getSSSlideInfoAtom();
    if (sis != null) {
        byte effect = sis._effectType;
        byte direction = sis._effectDirection;
        byte speed = sis._speed;
        int soundRef = sis._soundIdRef;
        boolean slideAdvanceOnMouseClick = SSSlideInfoAtom.a(sis._data, 10, 4);
        boolean slideAdvanceOnMouseClickBits = SSSlideInfoAtom.a(sis._data, 10, 0);
        boolean slideAdvanceAutomatically = SSSlideInfoAtom.a(sis._data, 10, 10);
        long slideAdvanceDuration = sis._slideTime;

        // Speed 0 gives 1500 ms and speed 2 gives 500 ms. Every other value, 1 included, keeps the
        // 1000 ms default.
        long duration = 1000;
        switch (speed) {
            case 0:
                duration = 1500;
                break;
            case 2:
                duration = 500;
                break;
        }
        s._transition = new Transition(effect, direction, duration, soundRef, slideAdvanceOnMouseClick, slideAdvanceOnMouseClickBits, slideAdvanceAutomatically, slideAdvanceDuration);
    }
}

/**
 * Takes the first child of the sheet's drawing as the drawing container and its 0xF003 child as
 * the shape tree. Children from index 1 on are each turned into a shape and added in file order.
 * Each child is cast to EscherContainerRecord.
 */
private void applyShapes(Sheet s, SheetContainer sheetContainer) {
    EscherContainerRecord dgContainer = (EscherContainerRecord) sheetContainer.getPPDrawing().d().get(0);

    // 0xF003: shape group container
    EscherContainerRecord spgrContainer = (EscherContainerRecord) dgContainer.b((short) 0xF003);
    if (spgrContainer == null) {
        return;
    }

    List<BaseRecord> sp = spgrContainer.d();
    for (int i = 1; i < sp.size(); i++) {
        EscherContainerRecord spcont = (EscherContainerRecord) sp.get(i);
        s.a(org.apache.poi.hslf.model.ShapeFactory.a(
                spcont,
                documentRecord,
                null,
                s));
    }
}

/**
 * Works only against the sheet's master: each visible item copies the matching master placeholder
 * (7 date, 8 slide number, 10 header, 9 footer) into a new text box. A sheet without a master gets
 * nothing.
 */
private static void applyHeadersFooters(Sheet s, HeadersFootersContainer container) {
    assert container != null;

    Sheet master = s._masterSheet;
    if (master == null) return;

    HeadersFootersAtom hdAtom = container.hdAtom;

    // DateAtom visible
    if (hdAtom.getFlag(1)) {
        TextShape sh = findPlaceholder(7, master);
        // date placeholder not existing in sheet -> nothing to do (?)
        if (sh != null) {
            TextShape hf = createPlaceholder(sh, 7);

            // The date box is added only when flag 4 is set and a date string exists. With flag 1
            // alone, no date shape is added.
            if (hdAtom.getFlag(4)) {
                CString cs = container.csDate;
                if (cs != null) {
                    // CString text is stored as UTF-16LE bytes and decoded before it replaces the
                    // run's text.
                    hf.getTextRun().d(StringUtil.getFromUnicodeLE(cs._text));
                    s.a(hf);
                }
            }

        }
    }

    // SlideNumberAtom visible
    if (hdAtom.getFlag(8)) {
        TextShape sh = findPlaceholder(8, master);
        if (sh != null) {
            TextShape hf = createPlaceholder(sh, 8);
            //the slide number is auto-generated text
            s.a(hf);
        }
    }

    // HeaderAtom
    if (hdAtom.getFlag(16)) {
        TextShape sh = findPlaceholder(10, master);
        // header placeholder not existing in sheet -> nothing to do
        if (sh != null) {
            // The header box is added with the text copied from the master placeholder, since no
            // header string is read here.
            TextShape hf = createPlaceholder(sh, 10);
            s.a(hf);
        }
    }

    // FooterAtom visible
    if (hdAtom.getFlag(32)) {
        TextShape sh = findPlaceholder(9, master);
        if (sh != null) {
            TextShape hf = createPlaceholder(sh, 9);
            CString cs = container.csFooter;
            // The footer box is added only when the container has a footer string.
            if (cs != null) {
                hf.getTextRun().d(StringUtil.getFromUnicodeLE(cs._text));
                s.a(hf);
            }
        }
    }
}

/**
 * Searches the given sheet's shapes first, then its master's shapes once. No further masters are
 * searched, and null is returned when neither has the placeholder.
 */
private static TextShape findPlaceholder(int phType, Sheet s) {
    TextShape ph = s.a(phType, s._shapes);
    if (ph == null && s._masterSheet != null)
        ph = s._masterSheet.a(phType, s._masterSheet._shapes);
    return ph;
}

/**
 * The new box belongs to no group and points back to the master placeholder. Its TextRun is built
 * from the placeholder's run, so the caller can then replace the text.
 */
private static TextShape createPlaceholder(TextShape phShape, int phType) {
    TextBox txt = new TextBox((ShapeGroup) null);
    txt._placeholderType = phType;
    txt._masterShape = phShape;
    txt.a(new TextRun(phShape.getTextRun()));
    return txt;
}

/**
 * Unlike applyShapes, this reads the drawing's dgContainer field and uses its first direct 0xF004
 * child. The Background is added to the sheet before being filled from that container. When either
 * piece is missing, no background is added.
 */
private static void applyBackground(Sheet s, SheetContainer src) {
    EscherContainerRecord dgContainer = src.getPPDrawing().dgContainer;
    if (dgContainer != null) {
        // 0xF004: shape container
        EscherContainerRecord shapeContainer = (EscherContainerRecord) dgContainer.b((short) 0xF004);
        if (shapeContainer != null) {
            Background bg = new Background();
            s.a(bg);
            org.apache.poi.hslf.model.ShapeFactory.a(shapeContainer, bg);
        }
    }
}

/**
 * Copies the three follow-master flags from the SlideAtom.
 */
private static void applySlideFlags(Sheet s, SlideAtomContainer src) {
    SlideAtom slideAtom = src.getSlideAtom();
    s._followMasterBackground = slideAtom.followMasterBackground;
    s._followMasterObjects = slideAtom.followMasterObjects;
    s._followMasterScheme = slideAtom.followMasterScheme;
}

/**
 * Find the master sheet ref'd by the supplied record, or null if none is found.
 */
private Sheet findMaster(SlideAtomContainer rec) {
    // Lists are searched in the order layout masters, masters, title masters, and the first sheet
    // whose _sheetNo equals masterID wins. Null lists are skipped. For example, masterID 5 matches
    // a SlideMaster created with slide identifier 5.
    int id = rec.getSlideAtom().masterID;
    for (List<? extends Sheet> mlist : Arrays.asList(presentation._layoutMasters,
            presentation._masters, presentation._titleMasters)) {
        if (mlist == null) continue;
        for (Sheet ms : mlist) {
            if (id == ms._sheetNo) return ms;
        }
    }

    return null;
}

/**
 * Find the HeadersFootersContainer of the document whose header matches the given type
 */
private HeadersFootersContainer findHeadersFooters(int headerType) {
    // Only direct children of the Document record are searched. The value compared is read by
    // LittleEndian.a from the start of each container's header bytes, and the first match wins.
    for (Record r : documentRecord.getChildRecords()) {
        if (r instanceof HeadersFootersContainer) {
            HeadersFootersContainer cont = (HeadersFootersContainer) r;
            if (LittleEndian.a(cont._header, 0) == headerType) return cont;
        }
    }
    return null;
}

/**
 * Same steps as for a slide, but the flags come from the NotesAtom, the name is cleared, and
 * headers and footers always come from the document's container of type 0x4f, never from the notes
 * record itself.
 */
private void applyNotes(Sheet s, Notes record) {
    ColorScheme colorScheme = toColorScheme(record.getColorScheme());

    s._colorScheme = colorScheme;

    NotesAtom notesAtom = record.notesAtom;
    s._followMasterBackground = notesAtom.followMasterBackground;
    s._followMasterObjects = notesAtom.followMasterObjects;
    s._followMasterScheme = notesAtom.followMasterScheme;

    applyBackground(s, record);
    s._name = null;
    applyShapes(s, record);

    HeadersFootersContainer headerFooter = findHeadersFooters(0x4f);
    if (headerFooter != null) applyHeadersFooters(s, headerFooter);
}

/**
 * Returns zip entry as XML
 */
private static Element findZipEntryXml(byte[] bytes, String entryName) throws IOException, SAXException {
    // Entries are scanned in order and the first one whose name equals entryName is parsed while
    // the zip stream is positioned on it. Null is returned when no entry matches. Closing happens
    // in finally, and close errors are ignored so they cannot hide the result.
    ZipInputStream zis = null;
    try {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        zis = new ZipInputStream(bais);
        ZipEntry zipEntry;
        while ((zipEntry = zis.getNextEntry()) != null) {
            if (zipEntry.getName().equals(entryName)) {
                return XmlHelper.readElement(zis);
            }
        }
    } finally {
        try {
            if (zis != null) zis.close();
        } catch (Exception e) {
            // ignore this
        }
    }

    return null;
}

/**
 * Returns record body without the header
 */
private static byte[] getRecordBytes(Record record) {
    // For example, 20 bytes of record data give a 12-byte body. Data shorter than the 8-byte
    // header gives an empty array.
    byte[] bytes = record.aR_();
    if (bytes.length < 8) {
        return new byte[0];
    }
    byte[] buffer = new byte[bytes.length - 8];
    System.arraycopy(bytes, 8, buffer, 0, buffer.length);
    return buffer;
}

/**
 * Returns a Slide, MasterSheet, or Notes record, based on the slide
 * (read: sheet) in the SlideAtomsSet, or null if there is none.
 */
private Record getRecord(SlideListWithText.SlideAtomsSet sas) {
    // The set's refID is a persist id, looked up through persistIndex.
    return findRecord(sas.slidePersistAtom.refID);
}

private Record findRecord(int persistId) {

    // Returns null for a persist id read() never saw, and also for a known id whose slot no record
    // filled.
    Integer slideLoc = persistIndex.get(persistId);
    if (slideLoc != null) return slideRecords[slideLoc];
    else return null;
}

private void loadSounds(Document doc) {
    // Only Sound children of SoundCollection records are taken. A later sound with the same id
    // replaces an earlier one in presentation.sounds.
    for (Record ch : doc.getChildRecords()) {
        if (ch.getRecordType() != RecordTypes.SoundCollection.typeID) continue;

        RecordContainer sndColl = (RecordContainer) ch;
        for (Record s : sndColl.getChildRecords()) {
            if (s instanceof Sound) {
                Sound snd = (Sound) s;
                int soundRef = snd._soundId;

                String name = StringUtil.getFromUnicodeLE(snd._name._text);
                String type = StringUtil.getFromUnicodeLE(snd._type._text);
                // Name and type are UTF-16LE. A sound without a data record gets an empty stream
                // instead of null.
                org.apache.poi.hslf.usermodel.SoundData sound = new org.apache.poi.hslf.usermodel.SoundData(name, type, new ByteArrayInputStream(snd._data == null ? new byte[0] : snd._data._data));
                presentation.sounds.put(soundRef, sound);
            }
        }
    }
}

@Override
public final boolean isEditable() {
    // Always false, whatever was loaded.
    return false;
}

/**
 * Replaces property 13 by its value minus property 12, when both are set.
 */
private static void adjustIndent(TextProps props) {
    // For example, property 13 at 720 and property 12 at 360 make property 13 become 360. Both
    // values are cast to Integer, and the new value is stored through props.a.
    if (props != null) {
        TextProp level = props.get(13);
        if (level != null) {
            TextProp indent = props.get(12);
            if (indent != null) {
                int marginLeft = ((Integer) level._value) - ((Integer) indent._value);
                props.a(new TextProp(13, marginLeft));
            }
        }
    }
}

/**
 * Converts a {@link org.apache.poi.hslf.record.ColorSchemeAtom} record to
 * a {@link org.apache.poi.hslf.model.ColorScheme}
 *
 * @param colors ColorSchemeAtom record
 * @return color scheme
 */
private static ColorScheme toColorScheme(ColorSchemeAtom colors) {
    // The eight RGB fields go into a fixed order, from background at index 0 to followed-hyperlink
    // accent at index 7. Each value is passed through ColorSchemeAtom.c before being stored.
    ColorScheme scheme = new ColorScheme();

    int[] rgb = {colors.backgroundColourRGB,
            colors.textAndLinesColourRGB,
            colors.shadowsColourRGB,
            colors.titleTextColourRGB,
            colors.fillsColourRGB,
            colors.accentColourRGB,
            colors.accentAndHyperlinkColourRGB,
            colors.accentAndFollowingHyperlinkColourRGB,};
    int[] colors2 = new int[rgb.length];
    for (int i = 0; i < colors2.length; i++) {
        colors2[i] = ColorSchemeAtom.c(rgb[i]);
    }
    scheme.colors = colors2;
    return scheme;
}

}
