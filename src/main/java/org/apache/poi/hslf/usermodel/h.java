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
public class h {
    public List<Slide> e = new ArrayList<Slide>();
    public List<Notes> f = new ArrayList<Notes>();
    public List<SlideMaster> a = new ArrayList<SlideMaster>();
    public List<TitleMaster> b_3 = new ArrayList<TitleMaster>();
    public List<LayoutMaster> c = new ArrayList<LayoutMaster>();
    public NotesMaster d;
    /** Slide size, master units; 10 by 7.5 inches unless the file says otherwise. */
    public Point A = new Point(5760, 4320);
    /** Notes page size, master units. */
    public Point B = new Point(4320, 5760);
    /** Default character styles by indent level. */
    public TextProps[] C = new TextProps[9];
    /** Default paragraph styles by indent level. */
    public TextProps[] D = new TextProps[9];
    public final FontList g = new FontList();
    public g p = new g();
    /** Embedded objects' data by persist id. */
    public Map<Integer, InputStream> w = new HashMap<Integer, InputStream>();
    /** Sounds by id. */
    public Map<Integer, i> u = new HashMap<Integer, i>();
    /** 0 for a binary presentation, 1 for one read from DrawingML. */
    public int h;
    /** The author of the last change, from the document's properties. */
    public String z;
    /** The file's own document properties, kept to be written back. */
    public Object y;
    /** The charts of a pptx (copied as they are into a saved pptx). */
    public final Charts r = new Charts();
    /** The videos. */
    public final List<j> videos = new ArrayList<j>();
    /** The entry names of the package the presentation was read from (pptx), so new names avoid them. */
    public final java.util.Set<String> sourceEntries = new java.util.HashSet<String>();

    /** The presentation's charts. */
    public static final class Charts {
        public final List<b> a = new ArrayList<b>();
    }

    /** The videos. */
    public final List<j> l() {
        return videos;
    }

    /** Whether the package the presentation was read from has an entry of the name. */
    public final boolean c(String entryName) {
        return sourceEntries.contains(entryName);
    }

    /** Puts a picture in the place of another wherever the picture store holds it. */
    public final void a(f old, f replacement) {
        if (p.b == null) return;
        for (int k = 0; k < p.b.size(); k++) {
            if (p.b.get(k) == old) p.b.set(k, replacement);
        }
    }

    /** The password the file is encrypted with, or null. */
    public final String m;
    public final TempFileFactory tempFiles;

    public h(String password, TempFileFactory tempFiles) {
        this.m = password;
        this.tempFiles = tempFiles;
    }

    public h(TempFileFactory tempFiles) {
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
        return C.length;
    }

    /** A size in master units as points. */
    public static Point a(Point masterUnits) {
        return new Point(masterUnits.x / 8, masterUnits.y / 8);
    }

    public final void b(Point slideSize) {
        A = new Point(slideSize);
    }

    public final int b() {
        return e.size();
    }

    public final Slide d(int index) {
        return e.get(index);
    }

    public final void a(PPFont font) {
        g._fonts.add(font);
    }

    /** The index of a font by name, or -1. */
    public final int a(String name) {
        for (int i = 0; i < g._fonts.size(); i++) {
            if (g._fonts.get(i)._name != null && g._fonts.get(i)._name.equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    /** The name of the font at an index, or null. */
    public final String c(int index) {
        return index >= 0 && index < g._fonts.size() ? g._fonts.get(index)._name : null;
    }

    public final void a(SlideMaster master) {
        a.add(master);
        master.a(this);
    }

    public final void a(TitleMaster master) {
        b_3.add(master);
        master.a(this);
    }

    public final void a(LayoutMaster layout) {
        c.add(layout);
        layout.a(this);
        if (layout._masterSheet instanceof SlideMaster
                && !((SlideMaster) layout._masterSheet)._layoutMasters.contains(layout))
            ((SlideMaster) layout._masterSheet)._layoutMasters.add(layout);
    }

    public final void a(NotesMaster master) {
        d = master;
        master.a(this);
    }

    public final void a(Notes notes) {
        f.add(notes);
        notes.a(this);
    }

    public final void a(Slide slide) {
        e.add(slide);
        slide.a(this);
    }

    /** A sheet number no master has yet. */
    public final int c() {
        int max = 0;
        for (java.util.List<? extends org.apache.poi.hslf.model.Sheet> list : java.util.Arrays.asList(a, b_3, c)) {
            for (org.apache.poi.hslf.model.Sheet s : list) max = Math.max(max, s._sheetNo);
        }
        return max + 1;
    }

    /** The picture data of a 1-based picture index, or null. */
    public final f i(int index) {
        return p.a(index);
    }

    /** Called when loading has ended: every sheet knows its presentation. */
    public final void j() {
        for (Slide s : e) s.a(this);
        for (Notes n : f) n.a(this);
        for (LayoutMaster layout : c) {
            if (layout._masterSheet instanceof SlideMaster
                    && !((SlideMaster) layout._masterSheet)._layoutMasters.contains(layout))
                ((SlideMaster) layout._masterSheet)._layoutMasters.add(layout);
        }
    }

    /** Pictures made ready for drawing; its b hears when the last one is (see Slide.a(float)). */
    public final d v = new d();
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
}
