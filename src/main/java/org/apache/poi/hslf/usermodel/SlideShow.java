package org.apache.poi.hslf.usermodel;

import android.graphics.Point;

import com.fenlerel.tempFiles.TempFileFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hslf.model.LayoutMaster;
import org.apache.poi.hslf.model.Notes;
import org.apache.poi.hslf.model.NotesMaster;
import org.apache.poi.hslf.model.PPFont;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.SlideMaster;
import org.apache.poi.hslf.model.TextProps;
import org.apache.poi.hslf.model.TitleMaster;

/**
 * A presentation: its slides, notes and masters, the slide size in master units (576 to the inch),
 * the default text styles by indent level, the fonts, pictures, sounds and embedded objects.
 */
public class SlideShow {
    public List<Slide> _slides = new ArrayList<Slide>();
    public List<Notes> _notes = new ArrayList<Notes>();
    public List<SlideMaster> _masters = new ArrayList<SlideMaster>();
    public List<TitleMaster> _titleMasters = new ArrayList<TitleMaster>();
    public List<LayoutMaster> _layoutMasters = new ArrayList<LayoutMaster>();
    public NotesMaster _notesMaster;
    /** Slide size, master units; 10 by 7.5 inches unless the file says otherwise. */
    public Point pageSize = new Point(5760, 4320);
    /** Notes page size, master units. */
    public Point notesSize = new Point(4320, 5760);
    /** Default character styles by indent level. */
    public TextProps[] defaultCharStyles = new TextProps[9];
    /** Default paragraph styles by indent level. */
    public TextProps[] defaultParagraphStyles = new TextProps[9];
    public final FontList fontList = new FontList();
    public PictureList pictureList = new PictureList();
    /** Embedded objects' data by persist id. */
    public Map<Integer, InputStream> w = new HashMap<Integer, InputStream>();
    /** Sounds by id. */
    public Map<Integer, SoundData> sounds = new HashMap<Integer, SoundData>();
    /** 0 for a binary presentation, 1 for one read from DrawingML. */
    public int h;
    /** The author of the last change, from the document's properties. */
    public String lastAuthor;
    /** The file's own document properties, kept to be written back. */
    public Object y;
    /** The charts of a pptx (copied as they are into a saved pptx). */
    public final Charts r = new Charts();
    /** The videos. */
    public final List<VideoData> videos = new ArrayList<VideoData>();
    /** The entry names of the package the presentation was read from (pptx), so new names avoid them. */
    public final java.util.Set<String> sourceEntries = new java.util.HashSet<String>();

    /** The presentation's charts. */
    public static final class Charts {
        public final List<ChartParts> a = new ArrayList<ChartParts>();
    }

    /** The videos. */
    public final List<VideoData> l() {
        return videos;
    }

    /** Whether the package the presentation was read from has an entry of the name. */
    public final boolean c(String entryName) {
        return sourceEntries.contains(entryName);
    }

    /** Puts a picture in the place of another wherever the picture store holds it. */
    public final void a(PictureData old, PictureData replacement) {
        if (pictureList.b == null) return;
        for (int k = 0; k < pictureList.b.size(); k++) {
            if (pictureList.b.get(k) == old) pictureList.b.set(k, replacement);
        }
    }

    /** The password the file is encrypted with, or null. */
    public final String password;
    public final TempFileFactory tempFiles;

    public SlideShow(String password, TempFileFactory tempFiles) {
        this.password = password;
        this.tempFiles = tempFiles;
    }

    public SlideShow(TempFileFactory tempFiles) {
        this(null, tempFiles);
    }

    /** The fonts of a presentation, in the order their indexes refer to them. */
    public static final class FontList {
        public final List<PPFont> _fonts = new ArrayList<PPFont>();
    }

    /** The XML each theme was read from, to be written back as it was. */
    private final java.util.Map<com.dalnevia.office.OOXML.PowerPointDrawML.theme.Theme, java.io.ByteArrayOutputStream> themeXml =
            new java.util.IdentityHashMap<com.dalnevia.office.OOXML.PowerPointDrawML.theme.Theme, java.io.ByteArrayOutputStream>();

    public final void a(com.dalnevia.office.OOXML.PowerPointDrawML.theme.Theme theme, java.io.ByteArrayOutputStream xml) {
        themeXml.put(theme, xml);
    }

    /** The XML a theme was read from, or null. */
    public final java.io.ByteArrayOutputStream a(com.dalnevia.office.OOXML.PowerPointDrawML.theme.Theme theme) {
        return themeXml.get(theme);
    }

    /** The number of indent levels of the default styles. */
    public final int m() {
        return defaultCharStyles.length;
    }

    /** A size in master units as points. */
    public static Point a(Point masterUnits) {
        return new Point(masterUnits.x / 8, masterUnits.y / 8);
    }

    public final void b(Point slideSize) {
        pageSize = new Point(slideSize);
    }

    public final int getSlideCount() {
        return _slides.size();
    }

    public final Slide getSlide(int index) {
        return _slides.get(index);
    }

    public final void a(PPFont font) {
        fontList._fonts.add(font);
    }

    /** The index of a font by name, or -1. */
    public final int a(String name) {
        for (int i = 0; i < fontList._fonts.size(); i++) {
            if (fontList._fonts.get(i)._name != null && fontList._fonts.get(i)._name.equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    /** The name of the font at an index, or null. */
    public final String getFontName(int index) {
        return index >= 0 && index < fontList._fonts.size() ? fontList._fonts.get(index)._name : null;
    }

    public final void a(SlideMaster master) {
        _masters.add(master);
        master.a(this);
    }

    public final void a(TitleMaster master) {
        _titleMasters.add(master);
        master.a(this);
    }

    public final void a(LayoutMaster layout) {
        _layoutMasters.add(layout);
        layout.a(this);
        if (layout._masterSheet instanceof SlideMaster
                && !((SlideMaster) layout._masterSheet)._layoutMasters.contains(layout))
            ((SlideMaster) layout._masterSheet)._layoutMasters.add(layout);
    }

    public final void a(NotesMaster master) {
        _notesMaster = master;
        master.a(this);
    }

    public final void a(Notes notes) {
        _notes.add(notes);
        notes.a(this);
    }

    public final void a(Slide slide) {
        _slides.add(slide);
        slide.a(this);
    }

    /** A sheet number no master has yet. */
    public final int c() {
        int max = 0;
        for (java.util.List<? extends org.apache.poi.hslf.model.Sheet> list : java.util.Arrays.asList(_masters, _titleMasters, _layoutMasters)) {
            for (org.apache.poi.hslf.model.Sheet s : list) max = Math.max(max, s._sheetNo);
        }
        return max + 1;
    }

    /** The picture data of a 1-based picture index, or null. */
    public final PictureData getPictureData(int index) {
        return pictureList.a(index);
    }

    /** Called when loading has ended: every sheet knows its presentation. */
    public final void j() {
        for (Slide s : _slides) s.a(this);
        for (Notes n : _notes) n.a(this);
        for (LayoutMaster layout : _layoutMasters) {
            if (layout._masterSheet instanceof SlideMaster
                    && !((SlideMaster) layout._masterSheet)._layoutMasters.contains(layout))
                ((SlideMaster) layout._masterSheet)._layoutMasters.add(layout);
        }
    }

    /** Pictures made ready for drawing; its b hears when the last one is (see Slide.a(float)). */
    public final PictureLoader v = new PictureLoader();
    /** The PDF export running on the slides, if any. */
    private com.dalnevia.office.powerpoint.pdfExport.SlidesPdfExporter pdfExporter;

    /** Exports the slides as PDF pages into the file at uri, telling listener how it goes. */
    public final void a(android.content.Context context, android.net.Uri uri, com.dalnevia.office.pdfExport.PdfExportListener listener,
            com.dalnevia.office.powerpoint.DocumentSource source, android.util.DisplayMetrics metrics, TempFileFactory tempFiles) {
        pdfExporter = new com.dalnevia.office.powerpoint.pdfExport.SlidesPdfExporter(context, uri, listener, this, source, metrics, tempFiles);
        pdfExporter.start2();
    }

    /** Stops the PDF export: its listener hears no more of it. */
    public final void k() {
        if (pdfExporter != null) {
            pdfExporter.detach();
            pdfExporter = null;
        }
    }

    // --- what the editor does to the presentation

    /** Draws the slides for the views, one at a time. */
    public final RenderQueue s = new RenderQueue();

    /** Hears of the shapes the editor adds and changes: the viewer draws their slide again. */
    public interface ShapeListener {
        void a(org.apache.poi.hslf.model.Shape shape, boolean changed);
    }

    /** The editor's listener, or null. */
    public ShapeListener o;

    /** Tells the listener that a shape was added, removed or changed. */
    public final void a(org.apache.poi.hslf.model.Shape shape) {
        if (o != null && shape != null) o.a(shape, true);
    }

    /** Takes a shape away from the slide (0-based index), or from the group it is in. */
    public final void a(int slideIndex, org.apache.poi.hslf.model.Shape shape) {
        if (shape == null) return;
        Slide slide = getSlide(slideIndex);
        if (!slide._shapes.remove(shape) && shape._parent != null) shape._parent._shapes.remove(shape);
        a(shape);
    }

    /** Puts a shape on the slide (0-based index) at a place in its drawing order. */
    public final void a(int slideIndex, org.apache.poi.hslf.model.Shape shape, int place) {
        a(slideIndex, shape, place, false);
    }

    /** Puts a shape on the slide at a place; more says more shapes follow (the listener hears of each). */
    public final void a(int slideIndex, org.apache.poi.hslf.model.Shape shape, int place, boolean more) {
        if (shape == null) return;
        Slide slide = getSlide(slideIndex);
        slide._shapes.remove(shape);
        slide._shapes.add(Math.max(0, Math.min(place, slide._shapes.size())), shape);
        shape.b(slide);
        a(shape);
    }

    /**
     * Gives a new shape without bounds its place: the middle of the slide, sized percent of a box a
     * quarter of the slide's width by an eighth of its height.
     */
    public final void a(org.apache.poi.hslf.model.Shape shape, int percent) {
        android.graphics.RectF bounds = shape.getAnchorInMasterUnits();
        if (bounds.width() > 0 && bounds.height() > 0) return;
        float width = pageSize.x / 4f * percent / 100f;
        float height = pageSize.y / 8f * percent / 100f;
        shape.e(new android.graphics.RectF((pageSize.x - width) / 2, (pageSize.y - height) / 2, (pageSize.x + width) / 2, (pageSize.y + height) / 2));
    }

    /** Numbers the slides from 1 in their order. */
    private void numberSlides() {
        for (int k = 0; k < _slides.size(); k++) _slides.get(k)._slideNo = k + 1;
    }

    /** Takes the slide at the index (and its notes) out of the presentation. */
    public final void g(int index) {
        Slide slide = _slides.remove(index);
        if (slide._notes != null) _notes.remove(slide._notes);
        numberSlides();
    }

    /** Puts a slide (and its notes) at the index. */
    public final void a(int index, Slide slide) {
        _slides.add(Math.max(0, Math.min(index, _slides.size())), slide);
        slide.a(this);
        if (slide._notes != null && !_notes.contains(slide._notes)) a(slide._notes);
        numberSlides();
    }

    /** Puts the slides in the order of their ids; notify tells the listener. */
    public final void a(int[] slideIds, boolean notify) {
        List<Slide> ordered = new ArrayList<Slide>(_slides.size());
        for (int id : slideIds) {
            for (Slide slide : _slides) {
                if (slide._slideId == id && !ordered.contains(slide)) {
                    ordered.add(slide);
                    break;
                }
            }
        }
        for (Slide slide : _slides) if (!ordered.contains(slide)) ordered.add(slide);
        _slides.clear();
        _slides.addAll(ordered);
        numberSlides();
        if (notify && o != null) o.a(null, true);
    }

    /** The ids of the slides in their order. */
    public final int[] n() {
        int[] ids = new int[_slides.size()];
        for (int k = 0; k < ids.length; k++) ids[k] = _slides.get(k)._slideId;
        return ids;
    }

    /** The names of the fonts the text of a slide uses, added to the set. */
    public final java.util.Set<String> a(Slide slide, java.util.Set<String> fonts) {
        java.util.List<org.apache.poi.hslf.model.Shape> shapes = new ArrayList<org.apache.poi.hslf.model.Shape>(slide._shapes);
        for (int k = 0; k < shapes.size(); k++) {
            org.apache.poi.hslf.model.Shape shape = shapes.get(k);
            if (shape instanceof org.apache.poi.hslf.model.ShapeGroup) shapes.addAll(((org.apache.poi.hslf.model.ShapeGroup) shape)._shapes);
            else if (shape instanceof org.apache.poi.hslf.model.PPTXTable) shapes.addAll(((org.apache.poi.hslf.model.PPTXTable) shape).F());
            if (shape instanceof org.apache.poi.hslf.model.TextShape) {
                for (RichTextRun run : ((org.apache.poi.hslf.model.TextShape) shape).getTextRun()._rtRuns) fonts.add(run.C());
            }
        }
        return fonts;
    }

    /** New notes for a slide: a notes page of the notes master with an empty body (placeholder 12). */
    public final Notes b(Slide slide) {
        Notes notes = new Notes(slide._slideId);
        notes._masterSheet = _notesMaster;
        org.apache.poi.hslf.model.TextBox body = new org.apache.poi.hslf.model.TextBox((org.apache.poi.hslf.model.ShapeGroup) null);
        body._placeholderType = 12;
        body.getTextRun()._runType = 2;
        android.graphics.RectF anchor = null;
        if (_notesMaster != null) {
            for (org.apache.poi.hslf.model.Shape shape : _notesMaster._shapes) {
                if (shape._placeholderType == 12) {
                    anchor = shape.getAnchorInMasterUnits();
                    body._masterShape = shape;
                }
            }
        }
        body.e(anchor != null ? anchor : new android.graphics.RectF(notesSize.x / 8f, notesSize.y / 2f, notesSize.x * 7 / 8f, notesSize.y * 7 / 8f));
        notes.a(body);
        notes.a(this);
        return notes;
    }

    /** The text of a shape changed; its selection is now [from, to) (-1: none). */
    public final void a(org.apache.poi.hslf.model.TextShape shape, int from, int to, boolean notify, boolean layout, boolean keep) {
        shape.a(from, to, true);
    }

    // --- the editor's undo history

    /** The edits done, for undo and redo. */
    public final com.dalnevia.office.undoredo.UndoCommandManager undoHistory = new com.dalnevia.office.undoredo.UndoCommandManager();

    /** An edit that has been done joins the history; the edits undone before can no longer be redone. */
    public final void a(com.dalnevia.office.undoredo.UndoCommand command) throws java.io.IOException {
        undoHistory.add(command);
    }

    /** Does an edit and puts it in the history. */
    public final void execute(com.dalnevia.office.undoredo.UndoCommand command) throws java.io.IOException {
        command.redo();
        a(command);
    }

    public final boolean canUndo() {
        return undoHistory.canUndo();
    }

    public final boolean canRedo() {
        return undoHistory.canRedo();
    }

    /** Takes back the last edit. */
    public final void undo() {
        if (undoHistory.undo() && o != null) o.a(null, true);
    }

    /** Does again the last edit taken back. */
    public final void redo() {
        if (!undoHistory.canRedo()) return;
        undoHistory.redo();
        if (o != null) o.a(null, true);
    }

    // --- the slide show's sounds

    private final Map<Integer, String> soundFiles = new HashMap<Integer, String>();
    private final List<android.media.MediaPlayer> players = new ArrayList<android.media.MediaPlayer>();

    /** A player of a sound of the presentation (by its id), ready to start; null when it cannot play. */
    public final synchronized android.media.MediaPlayer a(int soundId, boolean loop) {
        SoundData sound = sounds.get(soundId);
        if (sound == null || tempFiles == null) return null;
        try {
            String path = soundFiles.get(soundId);
            if (path == null) {
                java.io.File file = tempFiles.createTempFile("sound" + soundId + "." + (sound.b != null ? sound.b : "wav"));
                InputStream in = sound.a();
                java.io.OutputStream out = new java.io.FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                } finally {
                    out.close();
                }
                path = file.getPath();
                soundFiles.put(soundId, path);
            }
            android.media.MediaPlayer player = new android.media.MediaPlayer();
            try {
                player.setDataSource(path);
                player.setLooping(loop);
                player.prepare();
            } catch (java.io.IOException | RuntimeException e) {
                player.release();
                throw e;
            }
            players.add(player);
            return player;
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        }
    }

    /** Stops the sounds that play. */
    public final synchronized void h() {
        for (android.media.MediaPlayer player : players) {
            if (player.isPlaying()) player.pause();
        }
    }

    /** Lets go of the sounds' players. */
    public final synchronized void i() {
        for (android.media.MediaPlayer player : players) player.release();
        players.clear();
    }
}
