package com.dalnevia.office.powerpoint.save.ppt;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.BaseRecord;
import org.apache.poi.ddf.EscherBSERecord;
import org.apache.poi.ddf.EscherContainerRecord;
import org.apache.poi.ddf.EscherDgRecord;
import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.model.Fill;
import org.apache.poi.hslf.model.Hyperlink;
import org.apache.poi.hslf.model.Notes;
import org.apache.poi.hslf.model.PPFont;
import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.SlideMaster;
import org.apache.poi.hslf.model.TextProps;
import org.apache.poi.hslf.model.TitleMaster;
import org.apache.poi.hslf.model.Transition;
import org.apache.poi.hslf.model.textproperties.TextProp;
import org.apache.poi.hslf.model.TextPropsConverter;
import org.apache.poi.hslf.record.BinaryTagDataBlob;
import org.apache.poi.hslf.record.CString;
import org.apache.poi.hslf.record.ColorSchemeAtom;
import org.apache.poi.hslf.record.Document;
import org.apache.poi.hslf.record.ExHyperlink;
import org.apache.poi.hslf.record.ExObjList;
import org.apache.poi.hslf.record.ExtraMasterParagraphStyleAtom;
import org.apache.poi.hslf.record.FontCollection;
import org.apache.poi.hslf.record.FontEntityAtom;
import org.apache.poi.hslf.record.MainMaster;
import org.apache.poi.hslf.record.PPDrawingGroup;
import org.apache.poi.hslf.record.PersistPtrHolder;
import org.apache.poi.hslf.record.Record;
import org.apache.poi.hslf.record.RecordTypes;
import org.apache.poi.hslf.record.SSSlideInfoAtom;
import org.apache.poi.hslf.record.ShapeProgBinaryTagContainer;
import org.apache.poi.hslf.record.ShapeProgBinaryTagSubContainer;
import org.apache.poi.hslf.record.SheetContainer;
import org.apache.poi.hslf.record.SlideAtom;
import org.apache.poi.hslf.record.SlideAtomContainer;
import org.apache.poi.hslf.record.SlideListWithText;
import org.apache.poi.hslf.record.SlidePersistAtom;
import org.apache.poi.hslf.record.Sound;
import org.apache.poi.hslf.record.SoundCollection;
import org.apache.poi.hslf.record.TimeNodeContainer;
import org.apache.poi.hslf.record.TxMasterStyleAtom;
import org.apache.poi.hslf.record.UserEditAtom;
import org.apache.poi.hslf.record.VisualShapeOrSoundAtom;
import org.apache.poi.util.LittleEndian;
import com.dalnevia.office.crypto.EncryptingOutputStream;
import com.dalnevia.office.crypto.CryptoContext;
import com.dalnevia.office.powerpoint.DocumentSource;
import com.dalnevia.office.powerpoint.save.ppt.convert.ShapeConverters;
import com.dalnevia.office.powerpoint.save.ppt.convert.ShapeKinds;
import com.dalnevia.office.powerpoint.save.SaveTask.SaveContext;

@SuppressLint({"UseSparseArrays"})
public class PptWriter {
    private static final boolean assertionsOff;
    private Map<Integer, Integer> persistIndex;
    private Record[] records;
    private Record[] sheetRecords;
    Document document;
    List<Slide> slides;
    List<SlideMaster> masters;
    Map<Sheet, SheetContainer> sheetContainers;
    private Map<SheetContainer, Integer> containerIds;
    private ShapeWriter shapeWriter;
    HSLFSlideShow slideShow;
    Map<org.apache.poi.hslf.model.ClickAction, Integer> hyperlinkIds;
    org.apache.poi.hslf.usermodel.SlideShow sourceShow;
    ShapeConverters drawState;

    static {
        assertionsOff = true;
    }

    static int allocateSlidePersistId(PptWriter writer, Record rec) {
        return writer.allocatePersistId(rec, (short) 1);
    }

    PptWriter(HSLFSlideShow slideShow, org.apache.poi.hslf.usermodel.SlideShow sourceShow, DocumentSource source) {
        persistIndex = new HashMap<>();
        sheetContainers = new HashMap<>();
        containerIds = new HashMap<>();
        shapeWriter = new ShapeWriter();
        hyperlinkIds = new HashMap<>();
        this.slideShow = slideShow;
        this.sourceShow = sourceShow;
        drawState = new ShapeConverters(source, this.sourceShow);
    }

    private MainMaster createMainMaster() {
        MainMaster main = new MainMaster(document);
        int nextId;
        SlideListWithText slideLst1 = document.getMasterSlideListWithText();
        if (slideLst1 == null) {
            slideLst1 = new SlideListWithText();
            slideLst1.c(1);
            document.a(slideLst1);
        }
        SlidePersistAtom maxSlide = null;
        SlideListWithText.SlideAtomsSet[] sl = slideLst1.slideAtomsSets;
        SlideListWithText.SlideAtomsSet sas;
        SlidePersistAtom sla;

        // Masters use negative slide identifiers; find the highest one in use.
        for (SlideListWithText.SlideAtomsSet slideAtomsSet : sl) {
            sas = slideAtomsSet;
            sla = sas.slidePersistAtom;
            if ((sla.slideIdentifier < 0) && (maxSlide == null || maxSlide.slideIdentifier < sla.slideIdentifier)) {
                maxSlide = sla;
            }
        }

        SlidePersistAtom spa1 = new SlidePersistAtom();
        if (maxSlide == null) {
            nextId = Integer.MIN_VALUE;
        } else {
            nextId = maxSlide.slideIdentifier + 1;
        }
        spa1.slideIdentifier = nextId;
        slideLst1.a(spa1);
        main.sheetId = spa1.slideIdentifier;
        spa1.refID = allocatePersistId(main, (short) -1);
        return main;
    }

    final void indexRecords() {
        records = slideShow.i;

        // Persist id -> on-disk offset, later entries overriding earlier ones.
        Map<Integer, Integer> mapping = new HashMap<>();

        for (Record record : records) {
            if (record instanceof PersistPtrHolder) {
                PersistPtrHolder ptr = (PersistPtrHolder) record;
                int[] persistIds = ptr.getKnownSlideIDs();

                for (int persistId : persistIds) {
                    if (mapping.containsKey(persistId)) {
                        mapping.remove(persistId);
                    }
                }

                Map<Integer, Integer> slideOffsets = ptr._slideLocations;
                for (int persistId : persistIds) {
                    Integer pos = slideOffsets.get(persistId);
                    mapping.put(persistId, pos);
                }
            }
        }

        persistIndex.clear();
        sheetRecords = new Record[mapping.size()];
        List<Integer> keys = new ArrayList<>();

        for (Map.Entry<Integer, Integer> entry : mapping.entrySet()) {
            keys.add(entry.getKey());
        }
        Collections.sort(keys);

        for (int i = 0; i < keys.size(); i++) {
            persistIndex.put(keys.get(i), i);
        }

        for (Record record : records) {
            if (record instanceof org.apache.poi.hslf.record.PositionDependentRecord) {
                int offset1 = ((org.apache.poi.hslf.record.PositionDependentRecord) record).getLastOnDiskOffset();

                for (int i = 0; i < keys.size(); i++) {
                    int pos1 = keys.get(i);
                    int offset2 = mapping.get(pos1);
                    if (offset2 == offset1) {
                        int pos2 = persistIndex.get(pos1);
                        if (record instanceof SheetContainer) {
                            ((SheetContainer) record).sheetId = pos1;
                        }

                        sheetRecords[pos2] = record;
                    }
                }
            }
        }

        for (Record record : sheetRecords) {
            if (record == null) {
                if (!assertionsOff) {
                    throw new AssertionError();
                }
            } else if (record.getRecordType() == RecordTypes.Document.typeID) {
                document = (Document) record;
            }
        }
    }

    final void writeFonts() {
        FontCollection fonts = document.environment.fontCollection;
        if (!sourceShow.fontList._fonts.isEmpty()) {
            fonts.h();

            for (PPFont font : Collections.unmodifiableList(sourceShow.fontList._fonts)) {
                String typeface = font.a();
                int pitch = font.b();
                int family = font.c();
                int charset = font.d();
                int flags = font.e();
                if (fonts.fonts.contains(typeface)) {
                    fonts.fonts.indexOf(typeface);
                } else {
                    FontEntityAtom fnt = new FontEntityAtom();
                    int beg1 = fonts.fonts.size() << 4;
                    LittleEndian.a(fnt._header, 0, (short) beg1);
                    String fontname = typeface;
                    if (!typeface.endsWith("\u0000")) {
                        fontname = typeface + "\u0000";
                    }

                    if (fontname.length() > 32) {
                        throw new RuntimeException("The length of the font name, including null termination, must not exceed 32 characters");
                    }

                    try {
                        byte[] ex = fontname.getBytes("UTF-16LE");
                        System.arraycopy(ex, 0, fnt._recdata, 0, ex.length);
                    } catch (UnsupportedEncodingException ex) {
                        throw new RuntimeException(ex.getMessage(), ex);
                    }

                    fnt._recdata[64] = (byte) pitch;
                    fnt._recdata[65] = (byte) family;
                    fnt._recdata[66] = (byte) charset;
                    fnt._recdata[67] = (byte) flags;
                    fonts.fonts.add(typeface);
                    fonts.b(fnt);
                    fonts.fonts.size();
                }
            }
        }

    }

    final void writeTxMasterStyles() {
        TxMasterStyleAtom txmaster = document.environment.txmaster;
        if (txmaster != null) {
            for (short i = 0; i < sourceShow.m(); ++i) {
                txmaster.a(i, TextPropsConverter.a(sourceShow.defaultParagraphStyles[i], sourceShow._masters.get(0)), TextPropsConverter.b(sourceShow.defaultCharStyles[i], sourceShow._masters.get(0)));
            }
        }

    }

    final void addSounds() {
        for (Map.Entry<Integer, org.apache.poi.hslf.usermodel.SoundData> entry : sourceShow.sounds.entrySet()) {
            org.apache.poi.hslf.usermodel.SoundData sound = entry.getValue();
            SoundCollection coll = null;
            Document document = this.document;
            int idx = entry.getKey();
            String extension = sound.b;
            if (extension != null) {
                if (!extension.toLowerCase(Locale.ENGLISH).endsWith("wav")) {
                    continue;
                }

                byte[] soundData;
                try {
                    soundData = org.apache.poi.util.IOUtils.toByteArray(sound.a());
                } catch (IOException e) {
                    continue;
                }

                Record envRec = null;
                Record[] children = document.getChildRecords();
                int count = children.length;

                for (int i = 0; i < count; ++i) {
                    Record element = children[i];
                    if (element.getRecordType() == RecordTypes.SoundCollection.typeID) {
                        coll = (SoundCollection) element;
                        break;
                    }

                    if (element.getRecordType() == RecordTypes.Environment.typeID) {
                        envRec = element;
                    }
                }

                if (coll == null) {
                    coll = new SoundCollection(idx);
                    document.a(coll, envRec);
                }

                Sound snd = new Sound(sound.a, extension, soundData, idx);
                coll.b(snd);
                if (idx > coll._soundCollectionAtom._soundIdSeed) {
                    coll._soundCollectionAtom._soundIdSeed = idx;
                }
            }
        }

    }

    static void setCountOn(SaveContext ctx, int total) {
        if (ctx != null) {
            ctx.setCount(total);
        }

    }

    static <T extends Sheet> void processSheets(List<T> sheets, ShapeConverters drawState) {
        for (T sheet : sheets) {
            processShapes(sheet._shapes, drawState);
            if (sheet.h()) {
                drawState.processors[0].process(sheet.d());
            }
        }

    }

    private static void processShapes(List<Shape> children, ShapeConverters drawState) {
        Map<Integer, Shape> replacements = new HashMap<>();

        for (int i = 0; i < children.size(); ++i) {
            Shape shape = children.get(i);
            boolean isVml = ShapeKinds.isVml(shape);
            if (shape instanceof ShapeGroup && !isVml) {
                processShapes(((ShapeGroup) shape)._shapes, drawState);
            }

            if (!shape.Y()) {
                ShapeProcessor processor = null;
                if (isVml) {
                    processor = drawState.processors[3];
                } else if (shape instanceof Picture) {
                    processor = drawState.processors[2];
                } else {
                    Fill fill = shape.getFill();
                    if (fill.e() == 10) {
                        processor = drawState.processors[1];
                    } else if (fill.t() != null) {
                        processor = drawState.processors[0];
                    }
                }

                if (processor != null) {
                    processor.process(shape);
                    Shape replacement = processor.getResult();
                    if (replacement != null) {
                        replacements.put(i, replacement);
                    }
                }
            }
        }

        if (!replacements.isEmpty()) {
            for (int key : replacements.keySet()) {
                children.set(key, replacements.get(key));
            }
        }

    }

    final void mapSlideIds() {
        List<SlideListWithText> slwtList = Arrays.asList(document.getMasterSlideListWithText(), document.getSlideSlideListWithText(), document.getNotesSlideListWithText());

        for (SlideListWithText slwt : slwtList) {
            if (slwt != null) {
                for (SlideListWithText.SlideAtomsSet set : slwt.slideAtomsSets) {
                    int id = set.slidePersistAtom.slideIdentifier;
                    Record slide = resolveAtomRecord(set);
                    containerIds.put((SheetContainer) slide, id);
                }
            }
        }
    }

    final void linkNotes() {
        Map<Slide, org.apache.poi.hslf.record.Slide> refs = new HashMap<>();

        for (Map.Entry<Sheet, SheetContainer> entry : sheetContainers.entrySet()) {
            Sheet sh = entry.getKey();
            SheetContainer sc = entry.getValue();
            if (Slide.class.isAssignableFrom(sh.getClass()) && org.apache.poi.hslf.record.Slide.class.isAssignableFrom(sc.getClass())) {
                refs.put(Slide.class.cast(sh), org.apache.poi.hslf.record.Slide.class.cast(sc));
            }
        }

        Map<Slide, org.apache.poi.hslf.record.Slide> unmodifiableRef = Collections.unmodifiableMap(refs);

        for (Slide slideortitle : unmodifiableRef.keySet()) {
            Notes note = slideortitle._notes;
            if (note == null) {
                continue;
            }

            org.apache.poi.hslf.record.Notes n = (org.apache.poi.hslf.record.Notes) sheetContainers.get(note);
            org.apache.poi.hslf.record.Slide s = unmodifiableRef.get(slideortitle);
            int sid = containerIds.get(s);
            if (n.notesAtom != null) {
                n.notesAtom.slideID = sid;
            }

            SlideAtom sa = s.getSlideAtom();
            sa.notesID = containerIds.get(n);
        }
    }

    final void linkMasters() {
        for (Map.Entry<Sheet, SheetContainer> entry : sheetContainers.entrySet()) {
            Sheet sheet = entry.getKey();
            Sheet master = sheet._masterSheet;
            if (master != null && !(sheet instanceof SlideMaster) && !(sheet instanceof Notes)) {
                SheetContainer masterContainer = sheetContainers.get(master);
                int masterId = containerIds.get(masterContainer);
                SlideAtomContainer container = (SlideAtomContainer) entry.getValue();
                SlideAtom sa = container.getSlideAtom();
                sa.masterID = masterId;
            }
        }
    }

    protected final void addExObject(BaseRecord rec, int objId) {
        ExObjList lst = document.exObjList;
        if (lst == null) {
            lst = new ExObjList();
            document.a(lst, document.documentAtom);
            document.exObjList = lst;
        }

        lst.a(rec);
        if (LittleEndian.d(lst.exObjListAtom._data, 0) < objId) {
            LittleEndian.c(lst.exObjListAtom._data, 0, objId);
        }

    }

    final int allocatePersistId(Record rec, short instance) {
        UserEditAtom editAtom = null;
        PersistPtrHolder ptrHolder = null;
        int psrOffset = 0;
        int idx = slideShow.a(rec);
        records = slideShow.i;

        Record r;
        for (int i = 0; i < records.length; ++i) {
            r = records[i];
            if (r != null) {
                if (r.getRecordType() == RecordTypes.PersistPtrIncrementalBlock.typeID) {
                    ptrHolder = (PersistPtrHolder) r;
                }

                if (r.getRecordType() == RecordTypes.UserEditAtom.typeID) {
                    editAtom = (UserEditAtom) r;
                }

                if (i < idx) {
                    psrOffset += r.a();
                }
            }
        }

        int maxId = editAtom.maxPersistWritten + 1;
        editAtom.maxPersistWritten = maxId;
        if (instance != -1) {
            editAtom.lastViewType = instance;
        }

        ptrHolder.b(maxId, psrOffset);
        if (rec instanceof org.apache.poi.hslf.record.PositionDependentRecord) {
            ((org.apache.poi.hslf.record.PositionDependentRecord) rec).setLastOnDiskOffset(psrOffset);
        }

        return maxId;
    }

    public static byte[] readStream(InputStream inStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int bytesRead;
            while ((bytesRead = inStream.read(buffer, 0, buffer.length)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }
        } catch (EOFException e) {
            return outStream.toByteArray();
        }
        return outStream.toByteArray();
    }

    final void writeMasters() {
        if (masters == null || masters.isEmpty()) {
            throw new IllegalStateException("Slide show has no slide masters!");
        } else {
            MainMaster emptyMaster = this.findSheet(MainMaster.class);
            if (emptyMaster == null) {
                throw new IllegalStateException("empty ppt has no slide master!");
            } else {
                trimDrawingShapes(emptyMaster);

                for (int i = 0; i < masters.size(); ++i) {
                    MainMaster container = i == 0 ? emptyMaster : this.createMainMaster();
                    SlideMaster master = masters.get(i);
                    sheetContainers.put(master, (SheetContainer) container);
                    this.writeName(container, master);
                    this.writeFollowFlags(container, master);
                    this.writeColorScheme(container, master);
                    this.writeTextStyles(container, master);
                    this.writeBackground(container, master);
                    this.writeShapes(container, master);
                    this.writeTransition(container, master);
                }

            }
        }
    }

    final void writeTitleMasters() {
        List<TitleMaster> tt = sourceShow._titleMasters;
        if (tt != null && !tt.isEmpty()) {
            org.apache.poi.hslf.record.Slide emptyMaster = this.findSheet(org.apache.poi.hslf.record.Slide.class);

            SlideListWithText.SlideAtomsSet[] sets;
            int setCount;
            int setIndex;
            SlideListWithText.SlideAtomsSet slideAtomsSet;
            for (int i = 0; i < tt.size(); ++i) {
                org.apache.poi.hslf.record.Slide container;
                if (i == 0 && emptyMaster != null) {
                    trimDrawingShapes(emptyMaster);
                    container = emptyMaster;
                } else {
                    SlideListWithText slideLst1 = document.getMasterSlideListWithText();
                    if (slideLst1 == null) {
                        slideLst1 = new SlideListWithText();
                        slideLst1.c(1);
                        document.a(slideLst1);
                    }

                    SlidePersistAtom maxSlide = null;
                    sets = slideLst1.slideAtomsSets;
                    setCount = sets.length;

                    for (setIndex = 0; setIndex < setCount; ++setIndex) {
                        slideAtomsSet = sets[setIndex];
                        SlidePersistAtom sla = slideAtomsSet.slidePersistAtom;
                        if ((sla.slideIdentifier < 0) && (maxSlide == null || maxSlide.slideIdentifier < sla.slideIdentifier)) {
                            maxSlide = sla;
                        }
                    }

                    int nextId;
                    SlidePersistAtom spa1 = new SlidePersistAtom();
                    if (maxSlide == null) {
                        nextId = Integer.MIN_VALUE;
                    } else {
                        nextId = maxSlide.slideIdentifier + 1;
                    }

                    spa1.slideIdentifier = nextId;
                    slideLst1.a(spa1);
                    container = new org.apache.poi.hslf.record.Slide(document);
                    container.sheetId = spa1.slideIdentifier;
                    container.b(new byte[]{3, 4, 7, 9, 8, 0, 0, 0});
                    spa1.refID = allocatePersistId(container, (short) -1);
                }

                TitleMaster child = tt.get(i);
                sheetContainers.put(child, container);
                this.writeName(container, child);
                this.writeFollowFlags(container, child);
                this.writeColorScheme(container, child);
                this.writeBackground(container, child);
                this.writeShapes(container, child);
            }

        }
    }

    // Drops every shape but the first from the group container and resets the shape count.
    private static void trimDrawingShapes(SlideAtomContainer container) {
        EscherContainerRecord dgRecord = (EscherContainerRecord) container.getPPDrawing().childRecords[0];
        EscherContainerRecord spgrRecord = null;
        Iterator<BaseRecord> iterator = dgRecord.d().iterator();

        BaseRecord record;
        while (iterator.hasNext()) {
            record = iterator.next();
            if (record.aU_() == -4093) {
                spgrRecord = (EscherContainerRecord) record;
                break;
            }
        }

        if (spgrRecord != null) {
            record = spgrRecord.a(0);
            spgrRecord.d().clear();
            spgrRecord.d().add(record);
        }

        EscherDgRecord dgRecordRecord = (EscherDgRecord) dgRecord.b((short) -4088);
        dgRecordRecord.field_1_numShapes = 1;
    }

    final void writeSlides() {
        for (Slide slide : slides) {
            Document doc = this.document;
            SlideListWithText ppt = doc.getSlideSlideListWithText();
            if (ppt == null) {
                ppt = new SlideListWithText();
                ppt.c(0);
                doc.a(ppt);
            }

            SlidePersistAtom maxSlide = null;
            SlideListWithText.SlideAtomsSet[] sets = ppt.slideAtomsSets;
            int setCount = sets.length;

            for (int setIndex = 0; setIndex < setCount; ++setIndex) {
                SlideListWithText.SlideAtomsSet slideAtomsSet = sets[setIndex];
                SlidePersistAtom sla = slideAtomsSet.slidePersistAtom;
                if (sla.slideIdentifier >= 0) {
                    if (maxSlide == null) {
                        maxSlide = sla;
                    }

                    if (maxSlide.slideIdentifier < sla.slideIdentifier) {
                        maxSlide = sla;
                    }
                }
            }

            int nextId;
            SlidePersistAtom spa1 = new SlidePersistAtom();
            if (maxSlide == null) {
                nextId = 256;
            } else {
                nextId = maxSlide.slideIdentifier + 1;
            }

            spa1.slideIdentifier = nextId;
            ppt.a(spa1);
            org.apache.poi.hslf.record.Slide container = new org.apache.poi.hslf.record.Slide(document);
            spa1.refID = allocatePersistId(container, (short) 1);
            container.sheetId = spa1.refID;
            sheetContainers.put(slide, container);
            this.writeName(container, slide);
            this.writeFollowFlags(container, slide);
            this.writeColorScheme(container, slide);
            this.writeBackground(container, slide);
            this.writeShapes(container, slide);
            this.writeTransition(container, slide);
            TimeNodeContainer rt = slide._timingTree;
            if (rt != null) {
                rt.a();

                for (BaseRecord t : rt.a((short) RecordTypes.VisualShapeOrSoundAtom.typeID)) {
                    VisualShapeOrSoundAtom vsatom = (VisualShapeOrSoundAtom) t;
                    Shape shape = vsatom._shape;
                    Integer spId = shapeWriter.shapeIds.get(shape);
                    vsatom.d(spId == null ? -1 : spId);
                }

                container.a(rt);
            }
        }
    }

    final void writeNotes() {
        for (Notes notes : sourceShow._notes) {
            Document doc = this.document;
            SlideListWithText ppt = doc.getNotesSlideListWithText();
            if (ppt == null) {
                ppt = new SlideListWithText();
                ppt.c(2);
                doc.a(ppt);
            }

            SlidePersistAtom maxSlide = null;
            SlideListWithText.SlideAtomsSet[] sets = ppt.slideAtomsSets;
            int setCount = sets.length;

            for (int setIndex = 0; setIndex < setCount; ++setIndex) {
                SlideListWithText.SlideAtomsSet slideAtomsSet = sets[setIndex];
                SlidePersistAtom sla = slideAtomsSet.slidePersistAtom;
                if (sla.slideIdentifier >= 0) {
                    if (maxSlide == null) {
                        maxSlide = sla;
                    }

                    if (maxSlide.slideIdentifier < sla.slideIdentifier) {
                        maxSlide = sla;
                    }
                }
            }

            int nextId;
            SlidePersistAtom spa = new SlidePersistAtom();
            if (maxSlide == null) {
                nextId = 256;
            } else {
                nextId = maxSlide.slideIdentifier + 1;
            }

            spa.slideIdentifier = nextId;
            ppt.a(spa);
            org.apache.poi.hslf.record.Notes container = new org.apache.poi.hslf.record.Notes(document, false);
            container.sheetId = spa.refID = allocatePersistId(container, (short) 1);
            sheetContainers.put(notes, container);
            this.writeSheet(container, notes);
        }

    }

    final void writeSheet(org.apache.poi.hslf.record.Notes container, Sheet sheet) {
        this.writeName(container, sheet);
        this.writeColorScheme(container, sheet);
        this.writeBackground(container, sheet);
        this.writeShapes(container, sheet);
    }

    private static void writeName(SheetContainer container, Sheet sheet) {
        String name = sheet._name;
        if (name != null) {
            container.a(name);
        }

    }

    private static void writeFollowFlags(SlideAtomContainer container, Sheet sheet) {
        SlideAtom sa = container.getSlideAtom();
        sa.followMasterBackground = sheet._followMasterBackground;
        sa.followMasterObjects = sheet._followMasterObjects;
        sa.followMasterScheme = sheet._followMasterScheme;
    }

    private static void writeColorScheme(SheetContainer container, Sheet sheet) {
        if (sheet.a() != null) {
            ColorSchemeAtom csa = container.getColorScheme();
            if (csa == null) {
                csa = new ColorSchemeAtom((short) 1);
                container.a(csa);
            }

            int[] colors = sheet.a().colors;
            if (colors != null && colors.length == 8) {
                csa.backgroundColourRGB = ColorSchemeAtom.c(colors[0]) & 16777215;
                csa.textAndLinesColourRGB = ColorSchemeAtom.c(colors[1]) & 16777215;
                csa.shadowsColourRGB = ColorSchemeAtom.c(colors[2]) & 16777215;
                csa.titleTextColourRGB = ColorSchemeAtom.c(colors[3]) & 16777215;
                csa.fillsColourRGB = ColorSchemeAtom.c(colors[4]) & 16777215;
                csa.accentColourRGB = ColorSchemeAtom.c(colors[5]) & 16777215;
                csa.accentAndHyperlinkColourRGB = ColorSchemeAtom.c(colors[6]) & 16777215;
                csa.accentAndFollowingHyperlinkColourRGB = ColorSchemeAtom.c(colors[7]) & 16777215;
            }

        }
    }

    private void writeShapes(SheetContainer container, Sheet sheet) {
        List<Shape> shapes = sheet._shapes;
        if (shapes == null) {
            new StringBuilder("No shapes saved for sheet ").append(sheet._sheetNo).append(".");
        } else {
            for (Shape shape : shapes) {
                EscherContainerRecord spContainer = this.shapeWriter.write(shape, container, this.document, hyperlinkIds);
                EscherContainerRecord dg = (EscherContainerRecord) container.getPPDrawing().childRecords[0];
                EscherContainerRecord spgr = (EscherContainerRecord) dg.b((short) -4093);
                spgr.b(spContainer);
            }

        }
    }

    private static void writeTextStyles(MainMaster master, SlideMaster slideMaster) {
        ShapeProgBinaryTagSubContainer subtag = null;
        BinaryTagDataBlob tagdata = null;
        for (Map.Entry<Integer, TextProps[]> integerEntry : Collections.unmodifiableMap(slideMaster._charProps).entrySet()) {
            int textType = integerEntry.getKey();
            TextProps[] charstyle = integerEntry.getValue();
            TextProps[] parstyle = Collections.unmodifiableMap(slideMaster._paraProps).get(textType);
            TxMasterStyleAtom txstyle = new TxMasterStyleAtom((short) textType);
            List<org.apache.poi.hslf.record.TextPFException9> parStyleSheets = new ArrayList<>();

            for (short level = 0; level < charstyle.length; ++level) {
                if (charstyle[level] != null && parstyle[level] != null) {
                    org.apache.poi.hslf.model.textproperties.TextPropCollection paraprops = TextPropsConverter.a(parstyle[level], slideMaster);
                    org.apache.poi.hslf.model.textproperties.TextPropCollection charProps = TextPropsConverter.b(charstyle[level], slideMaster);
                    TextProp bullet = paraprops.a("bullet.offset");
                    if (bullet != null) {
                        TextProp text = paraprops.a("text.offset");
                        int textOffset = text != null ? text.d() : 0;
                        bullet.a(textOffset + bullet.d());
                    }

                    txstyle.a(level, paraprops, charProps);
                    if (TextPropsConverter.a(parstyle[level])) {
                        parStyleSheets.add(TextPropsConverter.b(parstyle[level]));
                    }
                }
            }

            if (parStyleSheets.size() > 0) {
                ExtraMasterParagraphStyleAtom extrastyle = ExtraMasterParagraphStyleAtom.a(textType, parStyleSheets);
                Record progTag = (Record) master.b((long) RecordTypes.ProgTags.typeID);
                if (progTag == null) {
                    progTag = new ShapeProgBinaryTagContainer();
                    master.b(progTag);
                }

                if (subtag == null) {
                    subtag = new ShapeProgBinaryTagSubContainer();
                    CString cs = new CString();
                    cs.a("___PPT9");
                    subtag.b(cs);
                    ((ShapeProgBinaryTagContainer) progTag).b(subtag);
                }

                if (tagdata == null) {
                    tagdata = new BinaryTagDataBlob();
                    subtag.a(tagdata);
                }

                tagdata.b(extrastyle);
            }

            master.a(txstyle);
        }

    }

    private static void writeBackground(SheetContainer container, Sheet sheet) {
        if (sheet.h()) {
            EscherContainerRecord dgContainer = container.getPPDrawing().dgContainer;
            EscherContainerRecord bgContainer = null;

            for (BaseRecord record : dgContainer.d()) {
                if (record.aU_() == -4092) {
                    bgContainer = (EscherContainerRecord) record;
                    break;
                }
            }

            if (bgContainer != null && sheet.d() != null) {
                BackgroundWriter bg = new BackgroundWriter(bgContainer, sheet.d());
                bg.prepare();
                bg.write();
            }

        }
    }

    private static void writeTransition(SlideAtomContainer container, Sheet sheet) {
        Transition transition = sheet.j();
        if (transition != null) {
            SSSlideInfoAtom slideInfo = new SSSlideInfoAtom();

            int type = transition._type;
            byte direction = transition._direction;
            long duration = transition._duration;
            int soundRefId = transition._soundRefId;
            boolean soundFlag = transition._soundFlag;

            byte speed;
            if (duration == 500L) {
                speed = 2;
            } else if (duration == 1000L) {
                speed = 1;
            } else if (duration == 1500L) {
                speed = 0;
            } else {
                speed = 1;
            }

            slideInfo.d(type);
            slideInfo.c(direction);
            slideInfo._speed = speed;
            LittleEndian.a(slideInfo._data, 12, (int) slideInfo._speed);
            slideInfo._soundIdRef = soundRefId;
            LittleEndian.c(slideInfo._data, 4, slideInfo._soundIdRef);
            SSSlideInfoAtom.a(slideInfo._data, 10, 4, soundFlag);
            container.a(slideInfo);
        }
    }

    private <T extends SheetContainer> T findSheet(Class<T> type) {
        SlideListWithText master = document.getMasterSlideListWithText();
        Record record;
        if (master != null) {
            SlideListWithText.SlideAtomsSet[] sets = master.slideAtomsSets;
            int setCount = sets.length;
            for (int setIndex = 0; setIndex < setCount; ++setIndex) {
                SlideListWithText.SlideAtomsSet slideAtomsSet = sets[setIndex];
                record = this.resolveAtomRecord(slideAtomsSet);
                if (record.getClass().isAssignableFrom(type)) {
                    return type.cast(record);
                }
            }
        }

        return null;
    }

    private Record resolveAtomRecord(SlideListWithText.SlideAtomsSet set) {
        int refId = set.slidePersistAtom.refID;
        return this.getRecord(refId);
    }

    final Record getRecord(int id) {
        Integer offset = persistIndex.get(id);
        return offset != null ? sheetRecords[offset] : null;
    }

    public final void writeContent(PptSaver.ProgressOutputStream pos) throws IOException {
        OutputStream ms = pos;
        org.apache.poi.hslf.usermodel.PictureList gptr = sourceShow.pictureList;
        int totalWork = 0;
        int extraWork = 0;

        if (gptr.b != null) {
            for (int i = 0; i < gptr.b.size(); ++i) {
                if (gptr.b.get(i) != null) {
                    totalWork += (gptr.b.get(i)).e() + 8;
                }
            }
        }

        pos.setTotal(totalWork);
        HSLFSlideShow ppt = this.slideShow;
        PPDrawingGroup dg = this.document.ppDrawing;
        if (gptr.b != null) {
            CryptoContext key = ppt.f();
            if (key != null) {
                ms = new EncryptingOutputStream(pos, key);
            }

            for (int i = 0; i < gptr.b.size(); ++i) {
                org.apache.poi.hslf.usermodel.PictureData blip = gptr.b.get(i);
                if (blip != null) {
                    int offset = blip.b(ms);
                    gptr.b.set(i, org.apache.poi.hslf.a.StreamPictureData.a(blip.a() + 61464, ppt.g(), extraWork, offset - 8, key, blip));
                    extraWork += offset;
                }
            }
        }

        int blipCount = gptr.a == null ? 0 : gptr.a.size();
        dg.i();
        if (dg._bstore == null) {
            dg._bstore = new EscherContainerRecord();
            dg._bstore.recordId = -4095;
            dg._bstore.options = 15;
            ListIterator<BaseRecord> iter = dg.dggContainer.d().listIterator();

            while (iter.hasNext()) {
                BaseRecord br = iter.next();
                if (br.aU_() == -4085) {
                    iter.previous();
                    break;
                }
            }

            iter.add(dg._bstore);
        }

        dg._bstore.options = (short) (blipCount << 4 | 15);

        for (int i = 0; i < blipCount; ++i) {
            EscherBSERecord bse = new EscherBSERecord();
            bse.recordId = -4089;
            int blipId = gptr.a.get(i);
            if (blipId < 0) {
                bse.options = 2;
                bse.field_6_ref = 0;
            } else {
                org.apache.poi.hslf.a.StreamPictureData escherBlip = (org.apache.poi.hslf.a.StreamPictureData) gptr.b.get(blipId);
                if (escherBlip != null) {
                    short blipType = escherBlip.a();
                    bse.options = (short) (blipType << 4 | 2);
                    bse.field_5_size = escherBlip.e() + 8;
                    bse.field_3_uid = escherBlip.i();
                    bse.field_1_blipTypeWin32 = (byte) blipType;
                    bse.field_2_blipTypeMacOS = bse.field_1_blipTypeWin32;
                    if (blipType == 2) {
                        bse.field_2_blipTypeMacOS = (byte) 4;
                    } else if (blipType == 3) {
                        bse.field_2_blipTypeMacOS = (byte) 4;
                    } else if (blipType == 4) {
                        bse.field_1_blipTypeWin32 = (byte) 3;
                    }

                    bse.field_7_offset = escherBlip.a;
                    bse.field_6_ref = escherBlip.d_3;
                }
            }

            dg._bstore.b(bse);
        }

    }

    final void visitAll(ShapeVisitor visitor) {
        List<?>[] lists = new List<?>[]{masters, sourceShow._titleMasters, Collections.singletonList(sourceShow._notesMaster), slides, sourceShow._notes};

        for (List<?> list : Arrays.asList(lists)) {
            if (list != null) {
                for (Object item : list) {
                    Sheet sheet = (Sheet) item;
                    if (sheet != null && sheet._shapes != null) {
                        for (Shape shape : sheet._shapes) {
                            this.visitShape(visitor, shape);
                        }
                    }
                }
            }
        }
    }

    private void visitShape(ShapeVisitor visitor, Shape shape) {
        if (shape instanceof PPTXTable) {
            for (Shape row : (PPTXTable) shape) {
                this.visitShape(visitor, row);
            }
        } else if (shape instanceof ShapeGroup) {
            for (Shape child : ((ShapeGroup) shape)._shapes) {
                this.visitShape(visitor, child);
            }
        } else {
            try {
                visitor.visit(shape);
            } catch (Throwable t) {
                this.getClass().getName();
                t.getMessage();
                throw t;
            }
        }

    }

    static void addHyperlink(PptWriter writer, Hyperlink hyperlink) {
        if (hyperlink._type != 50) {
            ExHyperlink exHyperlink = new ExHyperlink(hyperlink._type);
            int linkId = writer.hyperlinkIds.get(hyperlink).intValue();
            LittleEndian.c(exHyperlink.linkAtom._data, 0, linkId);
            if (hyperlink._title != null) {
                String title = hyperlink._title;
                if (exHyperlink.friendlyName != null) {
                    exHyperlink.friendlyName.a(title);
                }
            }
            if (hyperlink._address != null) {
                String address = hyperlink._address;
                if (exHyperlink.address != null) {
                    exHyperlink.address.a(address);
                }
            } else {
                exHyperlink.h();
            }
            writer.addExObject(exHyperlink, linkId);
        }
    }

    /** Whether the presentation has pictures to write into the Pictures stream. */
    final boolean hasPictures() {
        org.apache.poi.hslf.usermodel.PictureList pictures = sourceShow.pictureList;
        return pictures != null && pictures.b != null && !pictures.b.isEmpty();
    }

    /** A pass over the shapes to save, for the writer. */
    abstract static class Task implements ShapeVisitor {
        final PptWriter writer;

        Task(PptWriter writer) {
            this.writer = writer;
        }
    }

    /** Gives each hyperlink of a shape an id and writes it into the external objects. */
    static final class Task3 extends Task {
        Task3(PptWriter writer) {
            super(writer);
        }

        @Override
        public void visit(Shape shape) {
            registerHyperlink(writer, shape._hyperlink);
        }
    }

    /** Gives a hyperlink an id and writes it into the external objects, once. */
    static void registerHyperlink(PptWriter writer, Hyperlink link) {
        if (link != null && !writer.hyperlinkIds.containsKey(link)) {
            writer.hyperlinkIds.put(link, writer.hyperlinkIds.size() + 1);
            addHyperlink(writer, link);
        }
    }

    /** Gives each hyperlink of a shape's text an id and writes it into the external objects. */
    static final class Task5 extends Task {
        Task5(PptWriter writer) {
            super(writer);
        }

        @Override
        public void visit(Shape shape) {
            if (!(shape instanceof org.apache.poi.hslf.model.TextShape)) return;
            for (Hyperlink link : ((org.apache.poi.hslf.model.TextShape) shape).getTextRun()._hyperlinks) {
                registerHyperlink(writer, link);
            }
        }
    }

    /**
     * Counts the shapes that show each picture (and fill picture), so that the picture store's
     * entries hold their reference counts.
     */
    static final class Task1 extends Task {
        Task1(PptWriter writer) {
            super(writer);
        }

        @Override
        public void visit(Shape shape) {
            int index = shape instanceof Picture ? ((Picture) shape).getPictureIndex() : shape.getFill().j();
            org.apache.poi.hslf.usermodel.PictureData picture = writer.sourceShow.getPictureData(index);
            if (picture instanceof org.apache.poi.hslf.a.StreamPictureData) ((org.apache.poi.hslf.a.StreamPictureData) picture).d_3++;
            else if (picture != null) writer.pictureUses.put(picture, writer.pictureUses.containsKey(picture)
                    ? writer.pictureUses.get(picture) + 1 : 1);
        }
    }

    /** Drops links of shapes to master shapes that are not written, as placeholders only name their type. */
    static final class Task2 extends Task {
        Task2(PptWriter writer) {
            super(writer);
        }

        @Override
        public void visit(Shape shape) {
            if (shape._masterShape != null && !shape.Y()) shape._masterShape = null;
        }
    }

    /** Raises the drawing group's highest shape id to the ids the written shapes got. */
    static final class Task4 extends Task {
        Task4(PptWriter writer) {
            super(writer);
        }

        @Override
        public void visit(Shape shape) {
            Integer id = writer.shapeWriter.shapeIds.get(shape);
            org.apache.poi.ddf.EscherDggRecord dgg = writer.document.ppDrawing == null ? null
                    : (org.apache.poi.ddf.EscherDggRecord) writer.document.ppDrawing.dggContainer.b((short) 0xF006);
            if (id != null && dgg != null) dgg.a(id + 1);
        }
    }

    /** How many shapes show each picture not read from a binary file. */
    final Map<org.apache.poi.hslf.usermodel.PictureData, Integer> pictureUses = new java.util.IdentityHashMap<org.apache.poi.hslf.usermodel.PictureData, Integer>();

    interface ShapeVisitor {
        void visit(Shape shape);
    }
}
