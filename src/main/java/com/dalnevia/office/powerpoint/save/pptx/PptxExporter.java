/*
 * Exports a SlideShow to a pptx zip package written to a work file. export runs fixed phases in
 * order: slide masters with their themes, layouts, layout relationships, slides with notes, the
 * notes master and the presentation part. It then writes the sound data, video data, charts and
 * pictures, then queued parts, and last the package relationships and content types. Part writers
 * receive this object and call back into its shared helpers for colors, fills, lines, text
 * properties, hyperlinks and blip fills; while a part is being written, those helpers add
 * relationships to whatever currentRels holds. Later phases read names recorded by earlier ones
 * (pictureNames, embeddedNames, sheetNames, masterNames), so the phase order matters.
 */
package com.dalnevia.office.powerpoint.save.pptx;

import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.awt.Color;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.util.FileUtils;
import com.fenlerel.util.StreamUtils;
import com.dalnevia.office.OOXML.ContentTypes;
import com.dalnevia.office.OOXML.OOXMLException;
import com.dalnevia.office.OOXML.OOXMLStrings;
import com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text.AutoNumberTypes;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.FillProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.Theme;
import com.dalnevia.office.OOXML.PowerPointDrawML.transforms.ColorTransform;
import com.dalnevia.office.OOXML.XMLRelationship;
import com.dalnevia.office.OOXML.crypt.OOXMLDecrypter;
import com.dalnevia.office.OOXML.writers.RelsWriter;
import com.dalnevia.office.OOXML.writers.XMLNamespace;
import com.dalnevia.office.OOXML.writers.XmlWriter;
import com.dalnevia.office.io.ZipEntryInputStream;
import com.dalnevia.office.powerpoint.LinkedPictureData;
import com.dalnevia.office.powerpoint.formats.attributes.EffectAttributes;
import com.dalnevia.office.powerpoint.formats.com.wordoffice.ZipPictureData;
import com.dalnevia.office.powerpoint.save.SaveTask;
import com.dalnevia.office.powerpoint.save.pptx.parts.NotesMasterWriter;
import com.dalnevia.office.powerpoint.save.pptx.parts.NotesWriter;
import com.dalnevia.office.powerpoint.save.pptx.parts.SlideLayoutWriter;
import com.dalnevia.office.powerpoint.save.pptx.parts.SlideMasterWriter;
import com.dalnevia.office.powerpoint.save.pptx.parts.SlideWriter;
import com.dalnevia.office.powerpoint.save.pptx.rels.PptxStreamNames;
import com.dalnevia.office.powerpoint.save.pptx.rels.PptxSubDocumentRels;
import com.dalnevia.office.powerpoint.units.UnitConverter;
import com.dalnevia.office.util.Units;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hslf.model.DiagramShape;
import org.apache.poi.hslf.model.Fill;
import org.apache.poi.hslf.model.Hyperlink;
import org.apache.poi.hslf.model.LayoutMaster;
import org.apache.poi.hslf.model.NotesMaster;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.SimpleShape;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.SlideMaster;
import org.apache.poi.hslf.model.TextProp;
import org.apache.poi.hslf.model.TextProps;
import org.apache.poi.hslf.model.TitleMaster;
import org.apache.poi.hslf.model.bitmap.AlphaModFixEffect;
import org.apache.poi.hslf.model.bitmap.BitmapEffect;
import org.apache.poi.hslf.model.bitmap.ColorBitmapEffect;
import org.apache.poi.hslf.model.bitmap.DuotoneEffect;
import org.apache.poi.hslf.model.bitmap.LuminanceEffect;
import org.apache.poi.hslf.model.color.PPColor;
import org.apache.poi.hslf.model.color.PPTXColor;
import org.apache.poi.hslf.model.color.PPTXRGBColor;
import org.apache.poi.hslf.model.color.PPTXSchemeColor;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.hslf.usermodel.PictureData;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Converts a PPT into PPTX format (zip & xml).
 *
 */
public class PptxExporter {

	/**
	 * The slide show being exported; read throughout, and export may give it a notes master.
	 */
	public SlideShow presentation;
	/**
	 * Set to the work file only after export returns without an exception.
	 */
	public File outputFile;
	/**
	 * Target of the zip stream; export opens it with a new FileOutputStream, replacing its
	 * content.
	 */
	File workFile;
	TempFileFactory tempFiles;

	/**
	 * The one zip stream every part goes into; it is opened and closed inside export, so all write
	 * methods must run during that call.
	 */
	ZipOutputStream zipOutput;

	/**
	 * Receives progress updates; when null, reportProgress does nothing.
	 */
	SaveTask.SaveContext progress;

	// helpers
	OOXMLDecrypter decrypter;

	/**
	 * Helper property that allows all code anywhere to write its content type
	 * declarations.
	 */
	public ContentTypes contentTypes;

	/**
	 * Resolves the part names.
	 */
	public PptxStreamNames streamNames;

	/**
	 * Paths of the relationship parts that writeRels has written.
	 */
	HashSet<String> writtenParts;
	private boolean finished = false;

	/**
	 * Slide master to its relative part path; writeSlideMasters fills it and writeMasterRel reads
	 * it to link layouts to their masters. It is keyed by identity, so distinct master objects
	 * stay distinct.
	 */
	private IdentityHashMap<SlideMaster, String> masterNames = new IdentityHashMap<SlideMaster, String>();
	/**
	 * 1-based number of the next layout part; title masters and layout masters share it, so their
	 * paths are numbered in one run.
	 */
	private int layoutIndex = 1;

	/**
	 * Next value returned by nextId; ids count up from here for the whole export, and masterIds
	 * takes the first ones.
	 */
	private long nextId = 2147483648L;
	/**
	 * Suffix for generated imageN names; it also advances past names that are skipped as taken.
	 */
	private int imageCounter = 1;
	/**
	 * Suffix for newMediaName; it also advances past names that are skipped as taken.
	 */
	private int mediaCounter = 1;
	/**
	 * Picture to the media file name given by getImageName; writeVideos writes exactly these
	 * pictures, so a picture lands in the package only if some part asked for its name.
	 */
	private IdentityHashMap<PictureData, String> pictureNames = new IdentityHashMap<PictureData, String>();
	/**
	 * Sound or video object to the media file name set by registerName; writeImages and writeAudio
	 * skip objects that have no entry here.
	 */
	private IdentityHashMap<Object, String> embeddedNames = new IdentityHashMap<Object, String>();

	/** The current subdocument for which rels are being written. */
	public PptxSubDocumentRels currentRels;
	/**
	 * Part path to bytes queued by addRelationship and putPart, written by writePendingParts; a
	 * second put for the same path replaces the first.
	 */
	private Map<String, byte[]> pendingParts = new HashMap<String, byte[]>();

	// ------------------------------------------------------------------------------

	public PptxExporter(SlideShow pres, File workFile, TempFileFactory tempFiles) {
		this.presentation = pres;
		this.workFile = workFile;
		this.tempFiles = tempFiles;

		writtenParts = new HashSet<String>();
	}

	/**
	 * Writes the presentation as a pptx package into the work file: masters with their themes, layouts,
	 * slides with their notes, the notes master, the presentation part, media, charts and the package's
	 * relationships and content types. Progress goes to the context (may be null).
	 */
	public final void export(SaveTask.SaveContext context) throws OOXMLException, IOException {
		// Content types and stream names are created fresh on each call, so each call rebuilds
		// every relationship and override.
		this.progress = context;
		contentTypes = new ContentTypes();
		streamNames = new PptxStreamNames();
		contentTypes.addDefault("rels", "application/vnd.openxmlformats-package.relationships+xml");
		contentTypes.addDefault("xml", "application/xml");

		// every slide's layout is known (and made when missing) before the masters list theirs
		for (Slide slide : presentation._slides)
			layoutOf(slide);
		// A notes master is made only when the presentation lacks one and at least one slide has
		// notes, so the notesMaster relationships added in writeSlides have a part written by
		// writeNotesMaster to point to.
		if (presentation._notesMaster == null) {
			for (Slide slide : presentation._slides) {
				if (slide._notes != null) {
					presentation.a(new NotesMaster(1));
					break;
				}
			}
		}

		// Divisor for progress steps: masters, layout masters and slides, plus 2, plus title
		// masters when h is 0. Example: 1 master, 2 layouts, 5 slides and no title masters give
		// 10, so each advanceProgress adds 100 on the 0..1000 scale.
		int parts = presentation._masters.size() + presentation._layoutMasters.size() + presentation._slides.size() + 2
				+ (presentation.h == 0 ? presentation._titleMasters.size() : 0);
		progressStep = 1000f / parts;
		progressPercent = 0;

		// the masters' ids come before their layouts' ids, as PowerPoint wants them
		masterIds.clear();
		// writePresentation reads these ids back by master index for each sldMasterId.
		for (int i = 0; i < presentation._masters.size(); i++)
			masterIds.add(nextId());

		zipOutput = new ZipOutputStream(new java.io.FileOutputStream(workFile));
		// Later phases read what earlier ones recorded: layout rels need masterNames, slides need
		// sheetNames, the media phases write only what parts named, and content types go last,
		// after every override is added. The finally closes the zip even when a phase throws; in
		// that case outputFile and finished stay unset.
		try {
			writeSlideMasters();
			writeLayouts();
			writeLayoutRels();
			writeSlides();
			writeNotesMaster();
			writePresentation();
			writeImages();
			writeAudio();
			writeCharts();
			writeVideos();
			writePendingParts();
			writePackageParts();
		} finally {
			zipOutput.close();
		}
		outputFile = workFile;
		finished = true;
		// 1000 on the internal scale reports 100 percent.
		reportProgress(1000);
	}

	/**
	 * One slide master id per master, in presentation order, created in export before any part is
	 * written.
	 */
	private final List<Long> masterIds = new ArrayList<Long>();

	/** ppt/presentation.xml with its relationships, and the presentation's properties parts. */
	private void writePresentation() throws IOException {
		// Relationships of the presentation part gather in rels while its elements are written;
		// each list entry adds its relationship just before the element so that the returned id
		// can go into r:id.
		String path = PptxStreamNames.PRESENTATION;
		PptxSubDocumentRels rels = streamNames.getRels(path);
		XmlWriter out = new XmlWriter(zipOutput, path, false);
		String p = "http://schemas.openxmlformats.org/presentationml/2006/main";
		out.pushNamespace(p);
		byte[] root = "presentation".getBytes();
		out.openElement(root);
		out.attribute("xmlns:a".getBytes(), "http://schemas.openxmlformats.org/drawingml/2006/main");
		out.attribute("xmlns:r".getBytes(), "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
		out.attribute("xmlns:p".getBytes(), p);
		out.attribute("saveSubsetFonts".getBytes(), "1");
		out.closeStartTag();

		// rId holds the attribute name "id"; it is used plain for the numeric id of sldMasterId
		// and sldId, and with the r prefix for the relationship id.
		byte[] rId = "id".getBytes(), r = "r".getBytes();
		out.startElement("sldMasterIdLst".getBytes());
		for (int i = 0; i < presentation._masters.size(); i++) {
			String id = rels.addRelationship(PptxStreamNames.slideMasterRelativePath(i + 1),
					"officeDocument/2006/relationships/slideMaster")._Id;
			out.openElement("sldMasterId".getBytes());
			out.attribute(rId, masterIds.get(i).longValue());
			out.attribute(r, rId, id.getBytes());
			out.closeEmptyElement();
		}
		out.endElement("sldMasterIdLst".getBytes());

		if (presentation._notesMaster != null) {
			String id = rels.addRelationship(PptxStreamNames.notesMasterRelativePath(),
					"officeDocument/2006/relationships/notesMaster")._Id;
			out.startElement("notesMasterIdLst".getBytes());
			out.openElement("notesMasterId".getBytes());
			out.attribute(r, rId, id.getBytes());
			out.closeEmptyElement();
			out.endElement("notesMasterIdLst".getBytes());
		}

		if (!presentation._slides.isEmpty()) {
			out.startElement("sldIdLst".getBytes());
			for (int i = 0; i < presentation._slides.size(); i++) {
				String id = rels.addRelationship(PptxStreamNames.slideRelativePath(i + 1),
						"officeDocument/2006/relationships/slide")._Id;
				out.openElement("sldId".getBytes());
				// Slide ids start at 256: slide 1 gets 256, slide 3 gets 258.
				out.attribute(rId, 256 + i);
				out.attribute(r, rId, id.getBytes());
				out.closeEmptyElement();
			}
			out.endElement("sldIdLst".getBytes());
		}

		// Slide and notes sizes are stored in master units and converted to EMU here.
		out.emptyElement("sldSz".getBytes(), "cx".getBytes(), String.valueOf(Units.masterToEmu(presentation.pageSize.x)).getBytes(),
				"cy".getBytes(), String.valueOf(Units.masterToEmu(presentation.pageSize.y)).getBytes());
		out.emptyElement("notesSz".getBytes(), "cx".getBytes(), String.valueOf(Units.masterToEmu(presentation.notesSize.x)).getBytes(),
				"cy".getBytes(), String.valueOf(Units.masterToEmu(presentation.notesSize.y)).getBytes());
		// The default text style resolves colors and fonts against the first master and is left
		// out when there are no masters.
		if (!presentation._masters.isEmpty())
			writeListStyle(out, "defaultTextStyle".getBytes(), presentation.defaultParagraphStyles, presentation.defaultCharStyles, presentation._masters.get(0));
		out.endElement(root);
		out.popNamespace();
		out.close();

		if (!presentation._masters.isEmpty()) {
			// Uses the same naming rule as writeSlideMasters, so the target matches the theme part
			// written there for master 0.
			String theme = masterThemeName(presentation._masters.get(0), 0, hasTheme1());
			rels.addRelationship("theme/" + theme, "officeDocument/2006/relationships/theme");
		}
		// These calls add relationships to rels, so writeRels for the presentation must come after
		// them.
		writeSmallPart("ppt/presProps.xml", "presentationPr", "presProps", rels);
		writeSmallPart("ppt/viewProps.xml", "viewPr", "viewProps", rels);
		writeRels(path);
		contentTypes.addOverride("/" + path,
				"application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml");
	}

	/** An empty presentation properties part (presProps, viewProps) related from the presentation. */
	private void writeSmallPart(String path, String rootName, String kind, PptxSubDocumentRels rels) throws IOException {
		// The root element is written with a literal p: prefix and closed empty, and its
		// namespaces are declared as plain attributes.
		XmlWriter out = new XmlWriter(zipOutput, path, false);
		out.openElement(("p:" + rootName).getBytes());
		out.attribute("xmlns:a".getBytes(), "http://schemas.openxmlformats.org/drawingml/2006/main");
		out.attribute("xmlns:r".getBytes(), "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
		out.attribute("xmlns:p".getBytes(), "http://schemas.openxmlformats.org/presentationml/2006/main");
		out.closeEmptyElement();
		out.close();
		// substring(4) drops the "ppt/" prefix so the target is relative to ppt/presentation.xml:
		// "ppt/presProps.xml" becomes "presProps.xml".
		rels.addRelationship(path.substring(4), "officeDocument/2006/relationships/" + kind);
		contentTypes.addOverride("/" + path,
				"application/vnd.openxmlformats-officedocument.presentationml." + kind + "+xml");
	}

	/** The package's relationships (_rels/.rels) and [Content_Types].xml. */
	private void writePackageParts() throws IOException {
		// The package root relationships hold a single officeDocument relationship to the
		// presentation part.
		XmlWriter out = new XmlWriter(zipOutput, "_rels/.rels", false);
		PptxSubDocumentRels rels = new PptxSubDocumentRels("");
		rels.addRelationship(PptxStreamNames.PRESENTATION, "officeDocument/2006/relationships/officeDocument");
		new RelsWriter(rels).write(out);
		out.close();

		// [Content_Types].xml is written raw from everything the earlier phases registered, so
		// this must be the last part written.
		zipOutput.putNextEntry(new ZipEntry("[Content_Types].xml"));
		contentTypes.write(zipOutput);
		zipOutput.closeEntry();
	}

	/**
	 * Progress is kept on a 0..1000 scale and divided by 10 into a percent: 450 reports 45.
	 */
	public final void reportProgress(int progress) {
		if (this.progress != null)
			this.progress.setProgress(progress / 10);
	}

	/**
	 * Adds one step and caps at 999, so only the final call in export reaches 1000. Example: with
	 * a step of 100, the tenth call would give 1000 and is capped to 999, which reports 99.
	 */
	final void advanceProgress() {
		this.progressPercent += progressStep;
		if (this.progressPercent > 999)
			this.progressPercent = 999;

		reportProgress((int) progressPercent);
	}

	int pendingCount;
	/**
	 * Set in export to 1000 divided by the part count.
	 */
	float progressStep;
	float progressPercent;

	/**
	 * For each master the theme part is written first, then the master part with its
	 * relationships, and the master's path is recorded for the layouts.
	 */
	final void writeSlideMasters() throws OOXMLException, IOException {
		List<SlideMaster> masters = presentation._masters;
		// Computed once, so every master in the loop follows the same naming rule that
		// writePresentation and writeNotesMaster also apply.
		boolean hasTheme1 = hasTheme1();
		for (int i = 0; i < masters.size(); i++) {
			SlideMaster master = masters.get(i);
			// write slide master

			String themeFileName = masterThemeName(master, i, hasTheme1);
			// The name is used only when the default theme template has to fill in a theme name.
			String masterName = (master._name == null) ? "Office Theme" : master._name;

			// write theme (PPT the theme is attached to slide master, so we
			// write
			// our themes 1:1 with our slide masters)
			Theme theme = master.e();
			// The theme XML bytes; when this is null, writeTheme falls back to the default
			// template.
			ByteArrayOutputStream themeXml = presentation.a(theme);
			writeTheme(theme, themeFileName, masterName, themeXml);

			String path = streamNames.slideMasterPath(i + 1);
			XmlWriter out = new XmlWriter(zipOutput, path, false);

			PptxSubDocumentRels rels = streamNames.getRels(path);

			// While currentRels holds this master's rels, the helpers called by SlideMasterWriter
			// add image and hyperlink relationships to it.
			this.currentRels = rels;
			new SlideMasterWriter(this, master, rels).write(out);
			out.close();

			// The theme relationship is added after the writer finishes, and the rels part is then
			// written once with everything in it.
			rels.addRelationship("../theme/" + themeFileName, "officeDocument/2006/relationships/theme");

			currentRels = null;
			writeRels(path);

			contentTypes.addOverride("/" + path,
					"application/vnd.openxmlformats-officedocument.presentationml.slideMaster+xml");

			String relativePath = PptxStreamNames.slideMasterRelativePath(i + 1);
			// Recorded for writeMasterRel, which links each layout to its master.
			masterNames.put(master, relativePath);

			advanceProgress();
		}
	}

	/**
	 * When no master names theme1.xml, index 0 always gets theme1.xml; other masters keep their
	 * stored file name, or theme<index+1>.xml if they have none. Example: two masters without
	 * names and no theme1 give theme1.xml and theme2.xml.
	 */
	private static String masterThemeName(SlideMaster master, int index, boolean hasTheme1) {
		String result = null;
		if (!hasTheme1 && index == 0)
			result = "theme1.xml";
		else
			result = master._themeFileName;

		if (result == null)
			result = "theme" + (index + 1) + ".xml";
		return result;
	}

	/**
	 * True when any master's stored theme file name is exactly "theme1.xml".
	 */
	private boolean hasTheme1() {
		for (SlideMaster master : presentation._masters) {
			if ("theme1.xml".equals(master._themeFileName))
				return true;
		}
		return false;
	}

	final void writeLayouts() throws OOXMLException, IOException {
		// Title masters become layouts only when h is 0; the first one gets the name "title" and
		// the label "Title Slide", and later ones get null for both.
		if (null != presentation._titleMasters && presentation.h == 0) {
			List<TitleMaster> ttlm = presentation._titleMasters;
			String name = "title";
			String label = "Title Slide";
			for (TitleMaster title : ttlm) {
				writeLayout(title, name, label);
				advanceProgress();
				name = null;
				label = null;
			}
		}

		if (presentation._layoutMasters != null) {
			for (LayoutMaster layout : presentation._layoutMasters) {
				// Layout masters pass no name and use their own name as the label.
				writeLayout(layout, null, layout._name);
				advanceProgress();
			}
		}
	}

	/**
	 * Relationships collected here are not written yet; writeLayoutRels writes them after adding
	 * the slideMaster relationship, so each layout's rels part is emitted once.
	 */
	private void writeLayout(Sheet sheet, String name, String label) throws OOXMLException, IOException {

		String path = streamNames.slideLayoutPath(layoutIndex);
		XmlWriter out = new XmlWriter(zipOutput, path, false);

		currentRels = streamNames.getRels(path);

		new SlideLayoutWriter(this, sheet, name, label).write(out);
		out.close();

		contentTypes.addOverride("/" + path,
				"application/vnd.openxmlformats-officedocument.presentationml.slideLayout+xml");

		String relativePath = PptxStreamNames.slideLayoutRelativePath(layoutIndex);
		// sheetNames is how writeSlides and writeMasterRel find the layout part of a sheet.
		sheetNames.put(sheet, relativePath);

		currentRels = null;
		// Advanced after each layout, so title masters and layout masters get consecutive numbers.
		layoutIndex++;
	}

	final void writeLayoutRels() throws OOXMLException, IOException {
		// Walks the same sheets under the same condition as writeLayouts, so every layout written
		// gets its rels part.
		if (null != presentation._titleMasters && presentation.h == 0) {
			List<TitleMaster> ttlm = presentation._titleMasters;
			for (TitleMaster title : ttlm) {
				writeMasterRel(title, (SlideMaster) title._masterSheet);
			}
		}

		if (presentation._layoutMasters != null) {
			for (LayoutMaster layout : presentation._layoutMasters) {
				writeMasterRel(layout, (SlideMaster) layout._masterSheet);
			}
		}
	}

	private void writeMasterRel(Sheet sheet, SlideMaster master) throws OOXMLException, IOException {

		// layoutPath is the relative path stored by writeLayout; toPartPath turns it into the path
		// under which streamNames keeps the layout's rels.
		String layoutPath = sheetNames.get(sheet);
		String layoutRelsPath = streamNames.toPartPath(layoutPath);

		String masterPath = masterNames.get(master);
		// A master with no masterNames entry yields no slideMaster relationship, but the layout's
		// rels are still written.
		if (masterPath != null) {
			// The "../" prefix makes the target relative to the layout part's folder.
			masterPath = "../" + masterPath;

			PptxSubDocumentRels rels = streamNames.getRels(layoutRelsPath);

			rels.addRelationship(masterPath, "officeDocument/2006/relationships/slideMaster");

		}

		writeRels(layoutRelsPath);
	}

	/**
	 * Sheet (title master, layout master or other master sheet) to the relative path of the layout
	 * part written for it.
	 */
	public IdentityHashMap<Sheet, String> sheetNames = new IdentityHashMap<Sheet, String>();

	private Sheet layoutOf(Slide slide) {
		// When h is 0 and the slide sits on a slide master, looks for the layout master whose name
		// matches Layouts.a of the slide's layout type and whose master is the same object;
		// otherwise the slide's master sheet itself serves as its layout.
		if (presentation.h == 0 && slide._masterSheet instanceof SlideMaster) {
			String pptxLayoutName = org.apache.poi.hslf.model.Layouts.a(slide._pptLayoutType);
			for (LayoutMaster layout : presentation._layoutMasters) {
				if (layout._name.equals(pptxLayoutName)
						&& layout._masterSheet == slide._masterSheet) {
					return layout;
				}
			}
			// no matching layout; fall back to one derived from the master
			return org.apache.poi.hslf.model.Layouts.a(presentation, slide._masterSheet);
		} else {
			return slide._masterSheet;
		}
	}

	final void writeSlides() throws OOXMLException, IOException {

		// Counts only slides that have notes, so notes parts are numbered without gaps: notes on
		// slides 1 and 3 go to notesSlide1 and notesSlide2.
		int notesIndex = 0;

		String masterRelativePath = "../" + PptxStreamNames.notesMasterRelativePath();

		List<Slide> slides = presentation._slides;

		for (int slideIndex = 0; slideIndex < slides.size(); slideIndex++) {
			String path = streamNames.slidePath(slideIndex + 1);
			XmlWriter out = new XmlWriter(zipOutput, path, false);

			Slide slide = slides.get(slideIndex);
			String notesPath = null;
			PptxSubDocumentRels notesRels = null;
			// The notes rels are fetched before the slide is written, so the relationships added
			// later in the loop go into the same object that the notes part writes.
			if (slide._notes != null) {
				notesPath = streamNames.notesSlidePath(notesIndex + 1);
				notesRels = streamNames.getRels(notesPath);
			}

			PptxSubDocumentRels rels = streamNames.getRels(path);

			currentRels = rels;
			new SlideWriter(this, slide).write(out);
			out.close();

			Sheet layout = layoutOf(slide);
			String relativeLayoutPath = sheetNames.get(layout);
			// No layout relationship is added when the layout was never written and so has no
			// sheetNames entry.
			if (relativeLayoutPath != null) {
				rels.addRelationship("../" + relativeLayoutPath,
						"officeDocument/2006/relationships/slideLayout");
			}

			currentRels = null;

			// add notes slide and rel
			if (slide._notes != null) {

				// The slide and its notes slide point at each other, and the notes rels also get
				// the notesMaster relationship before NotesWriter adds its own.
				String nPath = "../" + PptxStreamNames.slideRelativePath(slideIndex + 1);
				rels.addRelationship("../" + PptxStreamNames.notesSlideRelativePath(notesIndex + 1),
						"officeDocument/2006/relationships/notesSlide");
				notesRels.addRelationship(nPath, "officeDocument/2006/relationships/slide");
				notesRels.addRelationship(masterRelativePath, "officeDocument/2006/relationships/notesMaster");

			}

			// The slide's rels are written only now, after the layout and notes relationships are
			// in.
			writeRels(path);

			contentTypes.addOverride("/" + path,
					"application/vnd.openxmlformats-officedocument.presentationml.slide+xml");

			if (slide._notes != null) {
				// write notes slide

				XmlWriter notesOut = new XmlWriter(zipOutput, notesPath, false);

				// Helpers called by NotesWriter add their relationships to the notes rels.
				currentRels = notesRels;
				new NotesWriter("notes".getBytes(), this, slide._notes).write(notesOut);
				notesOut.close();

				currentRels = null;
				writeRels(notesPath);

				contentTypes.addOverride("/" + notesPath,
						"application/vnd.openxmlformats-officedocument.presentationml.notesSlide+xml");

				notesIndex++;
			}

			advanceProgress();
		}
	}

	final void writeNotesMaster() throws OOXMLException, IOException {
		NotesMaster notesMaster = presentation._notesMaster;
		if (notesMaster == null)
			return;

		String themeFileName = notesMaster._themeFileName;
		Set<String> themeFileNames = new HashSet<String>();
		List<SlideMaster> masters = presentation._masters;
		boolean hasTheme1 = hasTheme1();
		for (int i = 0; i < masters.size(); i++) {
			themeFileNames.add(masterThemeName(masters.get(i), i, hasTheme1));
		}
		// The notes master needs its own theme part: if its stored name is null, empty or used by
		// a slide master, the first free themeN.xml counting up from theme2.xml is taken. Example:
		// masters use theme1.xml and theme2.xml, so the notes master gets theme3.xml.
		if (themeFileNames.contains(themeFileName) || null == themeFileName
				|| themeFileName.isEmpty()) {
			// need to re-name the theme for the notes master
			for (int i = 2;; i++) {
				String candidate = "theme" + i + ".xml";
				if (!themeFileNames.contains(candidate)) {
					themeFileName = candidate;
					break;
				}
			}
		}

		String masterName = (notesMaster._name == null) ? "Office Theme" : notesMaster._name;

		Theme theme = notesMaster.e();
		ByteArrayOutputStream themeXml = presentation.a(theme);
		writeTheme(theme, themeFileName, masterName, themeXml);

		// write notes master
		String path = streamNames.notesMasterPath();
		XmlWriter out = new XmlWriter(zipOutput, path, false);

		currentRels = streamNames.getRels(path);
		new NotesMasterWriter(this, notesMaster).write(out);
		out.close();

		// getRels returns the rels for the same path that currentRels holds, so the theme
		// relationship joins those added by NotesMasterWriter.
		streamNames.getRels(path).addRelationship("../theme/" + themeFileName,
				"officeDocument/2006/relationships/theme");

		writeRels(path);

		contentTypes.addOverride("/" + path,
				"application/vnd.openxmlformats-officedocument.presentationml.notesMaster+xml");

		advanceProgress();

		currentRels = null;
	}

	/**
	 * Writes the rels collected for path as a new zip entry through RelsWriter; when streamNames
	 * has no rels for the path, nothing is written.
	 */
	private void writeRels(String path) throws IOException {

		PptxSubDocumentRels rels = streamNames.getRels(path);
		if (rels != null) {

			String relPath = rels.getPath();
			XmlWriter relsOut = new XmlWriter(zipOutput, relPath, false);

			new RelsWriter(rels).write(relsOut);

			relsOut.close();

			writtenParts.add(relPath);
		}
	}

	public final void writeShapeFill(XmlWriter writer, Shape shape) throws IOException {
		// if there's no fill property then the shape wasn't touched
		if (shape.c((short) 443) == null) {
			return;
		}

		writer.pushNamespace("http://schemas.openxmlformats.org/drawingml/2006/main");
		// shape.E() decides between writing a fill and writing noFill.
		if (shape.E()) {
			Fill fill = shape.getFill();
			// fill.e() selects the kind: 0 is solid, 1 is a pattern, 2 and 3 are pictures, and 4
			// to 8 and 10 are gradients; any other value writes nothing between the namespace push
			// and pop.
			switch (fill.e()) {
			case 0:
				byte[] solidFill = "solidFill".getBytes();
				writer.startElement(solidFill);
				writeColor(writer, fill.g(), fill.a().getSheet());
				writer.endElement(solidFill);
				break;
			case 1:
				String type = fill.x();
				// The pattern is written only when fill.x() gives a preset name; otherwise this
				// case writes nothing.
				if (type != null) {
					byte[] pattFill = "pattFill".getBytes();
					writer.openElement(pattFill);
					writer.attribute("prst".getBytes(), type);
					writer.closeStartTag();

					Sheet master = fill.a().getSheet();

					byte[] fgClr = "fgClr".getBytes();
					writer.startElement(fgClr);
					writeColor(writer, fill.g(), master);
					writer.endElement(fgClr);

					byte[] bgClr = "bgClr".getBytes();
					writer.startElement(bgClr);
					writeColor(writer, fill.i(), master);
					writer.endElement(bgClr);

					writer.endElement(pattFill);
				}
				break;
			case 2:
			case 3:
				// Picture fills go through writeBlipFill with forShape true, so the bitmap effects
				// come from the fill.
				writeBlipFill(writer, presentation.getPictureData(fill.j()), shape, true);
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
				byte[] gFill = "gradFill".getBytes();
				writer.openElement(gFill);
				Boolean rotWithShape = (Boolean) shape.c((short) 442);
				if (rotWithShape != null) {
					writer.booleanAttribute("rotWithShape".getBytes(), rotWithShape.booleanValue());
				}
				writer.closeStartTag();

				Fill f = shape.getFill();
				// focus defaults to -100 when unset; its sign sets the color direction and its
				// size decides whether the colors are mirrored.
				int focus = (Integer) f.a((short) 396, -100);

				Integer ang = (Integer) shape.c((short) 395);
				int angle = ang != null ? ang : 0;

				int colorCount = f.l();

				// without stored color arrays the gradient runs between the two fill colors
				boolean twoColors;
				// With no stored color arrays the gradient uses the two fill colors, g() and i(),
				// at positions 0 and 1.
				if (colorCount == 0) {
					colorCount = 2;
					twoColors = true;
				} else {
					twoColors = false;
				}

				int absFocus;
				boolean reversed;
				if (focus < 0) {
					absFocus = -focus;
					reversed = true;
				} else {
					absFocus = focus;
					reversed = false;
				}
				// a focus other than 100% mirrors the colors
				if (absFocus != 100)
					colorCount = colorCount << 1;

				PPColor colors[] = new PPColor[colorCount];
				float scale[] = new float[colorCount];

				// A mirrored gradient with a nonzero angle flips the direction once more. Example:
				// focus 50 with angle 90 is not reversed by its sign, so it ends up reversed here.
				if (absFocus != 100 && angle != 0)
					reversed = !reversed;

				if (twoColors) {
					scale[0] = 0f;
					scale[1] = 1f;
					if (reversed) {
						colors[0] = f.i();
						colors[1] = f.g();
					} else {
						colors[0] = f.g();
						colors[1] = f.i();
					}
				} else {
					// With stored arrays, colors and positions are copied in stored order;
					// reversed has no effect in this branch.
					Fill.FillArraysProperty b = (Fill.FillArraysProperty) f.b();
					for (int i = 0; i < b._colors.size(); i++)
						colors[i] = b._colors.get(i);
					for (int i = 0; i < b._percents.size(); i++)
						scale[i] = b._percents.get(i).floatValue();
				}

				// Mirroring copies the first half into the second half backwards and halves the
				// positions. Example: two colors A and B at 0 and 1 with focus 50 grow to four
				// stops: A at 0, B at 0.5, B at 0.5, A at 1.
				if (absFocus != 100) {
					int length = colorCount >> 1;
					int maxIndex = colorCount - 1;

					for (int i = 0; i < length; i++) {
						colors[maxIndex - i] = colors[i];
						scale[i] /= 2;
						scale[maxIndex - i] = 1f - scale[i];
					}
				}

				byte[] gsLst = "gsLst".getBytes();
				byte[] gs = "gs".getBytes();
				byte[] pos = "pos".getBytes();

				writer.startElement(gsLst);
				for (int i = 0; i < colors.length; i++) {
					writer.openElement(gs);
					// Positions are rounded to a whole percent and then written in thousandths of
					// a percent: 0.5 gives 50000 and 0.333 gives 33000.
					writer.attribute(pos, (int) Math.round(scale[i] * 100.0) * 1000);
					writer.closeStartTag();
					writeColor(writer, colors[i], shape.getSheet());
					writer.endElement(gs);
				}
				writer.endElement(gsLst);

				// Types 4 and 7 become a linear gradient (7 also scaled); the other gradient types
				// become a path gradient, with path "shape" for 6, "circle" for 10 and no path
				// attribute for 5 and 8.
				int fillType = f.e();
				// linear
				if (fillType == 4 || fillType == 7) {
					// lin
					writer.openElement("lin".getBytes());

					// ang
					if (ang != null) {
						// The angle is multiplied by 60000, DrawingML's angle unit being 1/60000
						// of a degree: 90 becomes 5400000.
						writer.attribute("ang".getBytes(), angle * 60000);
					}
					// scaled
					if (fillType == 7) {
						writer.booleanAttribute("scaled".getBytes(), true);
					}
					writer.closeEmptyElement();
				} else {
					// path ("shape" or "circle")
					byte[] pathTag = "path".getBytes();
					writer.openElement(pathTag);
					if (fillType == 6) {
						writer.attribute("path".getBytes(), "shape".getBytes());
					} else if (fillType == 10) {
						writer.attribute("path".getBytes(), "circle".getBytes());
					}
					writer.closeStartTag();

					writer.openElement("fillToRect".getBytes());

					Integer valueOf = (Integer) shape.c((short) 398);
					if (valueOf != null) {
						int top = Units.fixedToPercent(valueOf);
						writer.attribute("t".getBytes(), top);
					}
					valueOf = (Integer) shape.c((short) 397);
					if (valueOf != null) {
						int left = Units.fixedToPercent(valueOf);
						writer.attribute("l".getBytes(), left);
					}
					valueOf = (Integer) shape.c((short) 399);
					// Right and bottom are always written as 100000 minus the converted value, so
					// a missing value gives 100000; top and left are written only when present.
					int right = 100000 - (valueOf != null ? Units.fixedToPercent(valueOf.intValue()) : 0);
					writer.attribute("r".getBytes(), right);
					valueOf = (Integer) shape.c((short) 400);
					int bottom = 100000 - (valueOf != null ? Units.fixedToPercent(valueOf.intValue()) : 0);
					writer.attribute("b".getBytes(), bottom);

					writer.closeEmptyElement();
					writer.endElement(pathTag);
				}
				writer.endElement(gFill);
				break;
			default:
				break;
			}
		} else {
			// assume no fill
			writer.emptyElement("noFill".getBytes());
		}
		writer.popNamespace();
	}

	public static String toMediaPath(String ppPath) {
		// Keeps only the file name: "x/y/pic.png" becomes "../" plus the media relative path of
		// "pic.png".
		ppPath = FileUtils.getFileName(ppPath);
		return "../" + PptxStreamNames.mediaRelativePath(ppPath);
	}

	public static String toFileUri(String path) {
		return "file:///" + path;
	}

	public final String addRelationship(String path, byte[] content,
			String relationshipType, boolean reuseExisting) {
		// Queues content under path and relates it from the part being written. With no current
		// rels, nothing is queued or related and null is returned. The "ppt/" prefix becomes
		// "../": "ppt/embeddings/x.bin" gives "../embeddings/x.bin". reuseExisting chooses
		// addRelationship over addNewRelationship.
		if (currentRels != null) {
			pendingParts.put(path, content);
			path = path.replace("ppt/", Matcher.quoteReplacement("../"));
			if (reuseExisting) {
				return currentRels.addRelationship(path, relationshipType)._Id;
			} else {
				return currentRels.addNewRelationship(path, relationshipType)._Id;
			}
		} else
			return null;
	}

	public final void putPart(String path, byte[] content) {
		// A null path or content is ignored, so nothing null is queued through this method.
		if (path == null || content == null)
			return;

		pendingParts.put(path, content);
	}

	final void writePendingParts() throws IOException {
		// HashMap order, so the order of these entries in the zip is not fixed; null content,
		// which can arrive through addRelationship, is skipped.
		for (Map.Entry<String, byte[]> e : pendingParts.entrySet()) {
			String path = e.getKey();
			byte[] content = e.getValue();
			if (path == null || content == null)
				continue;

			XmlWriter out = new XmlWriter(zipOutput, path);
			out.write(content, 0, content.length);
			out.close();
		}
	}

	/**
	 * Writes a blipFill element referencing the given picture.
	 *
	 * @param writer the target writer
	 * @param picture the picture to reference, or null
	 * @param shape the shape owning the fill
	 * @param forShape true to take the bitmap effects from the shape's fill
	 * @throws IOException
	 */
	public final void writeBlipFill(XmlWriter writer, PictureData picture, Shape shape,
			boolean forShape) throws IOException {

		String imageName;
		// A null picture still gets an image relationship, with the target "NULL"; a picture whose
		// type has no extension makes the method return before anything is written.
		if (picture == null)
			imageName = "NULL";
		else {
			imageName = getImageName(picture);
			if (imageName == null)
				return;
			imageName = "../" + PptxStreamNames.mediaRelativePath(imageName);
		}

		XMLRelationship rel = null;
		// Without current rels the blip is written with no r:embed attribute.
		if (currentRels != null)
			rel = currentRels.addRelationship(imageName,
					"officeDocument/2006/relationships/image");

		byte[] blipFill = "blipFill".getBytes();
		writer.startElement(blipFill);
		writer.pushNamespace("http://schemas.openxmlformats.org/drawingml/2006/main");

		byte[] blip = "blip".getBytes();

		writer.openElement(blip);

		if (rel != null)
			writer.attribute("r".getBytes(),
					"embed".getBytes(),
					rel._Id.getBytes());

		writer.closeStartTag();

		// forShape takes the effects from the shape's fill; otherwise they come from shape
		// property 3034.
		BitmapEffect[] effects;
		if (forShape)
			effects = shape.getFill().t();
		else
			effects = (BitmapEffect[]) shape.a((short) 3034);

		if (effects != null) {
			writeBitmapEffects(writer, shape, effects);
		}

		writer.endElement(blip);

		writer.openElement("srcRect".getBytes());

		// Crop edges are written only for Picture shapes, and each edge only when it is set.
		if (shape instanceof Picture) {
			Picture pic = (Picture) shape;

			Integer valueOf = (Integer) pic.c((short) 258);
			if (valueOf != null)
				writer.attribute("l".getBytes(), Units.fixedToPercent(valueOf.intValue()));

			valueOf = (Integer) pic.c((short) 256);
			if (valueOf != null)
				writer.attribute("t".getBytes(), Units.fixedToPercent(valueOf.intValue()));

			valueOf = (Integer) pic.c((short) 259);
			if (valueOf != null)
				writer.attribute("r".getBytes(), Units.fixedToPercent(valueOf.intValue()));

			valueOf = (Integer) pic.c((short) 257);
			if (valueOf != null)
				writer.attribute("b".getBytes(), Units.fixedToPercent(valueOf.intValue()));
		}

		writer.closeEmptyElement();

		// The shape's fill decides between tile and stretch, even when forShape is false: type 2
		// tiles and anything else stretches.
		Fill fill = shape.getFill();
		if (fill.e() == 2) {
			writer.openElement("tile".getBytes());

			// Tile offsets default to 0; the scale is written only when both sx and sy are
			// nonzero.
			writer.attribute("tx".getBytes(), ((Integer) fill.a((short) 3026, 0)).intValue());
			writer.attribute("ty".getBytes(), ((Integer) fill.a((short) 3027, 0)).intValue());

			int sx = fill.u();
			int sy = fill.v();
			if (sx != 0 && sy != 0) {
				writer.attribute("sx".getBytes(), sx);
				writer.attribute("sy".getBytes(), sy);
			}

			String flip = fill.w();
			if (flip != null)
				writer.attribute("flip".getBytes(), flip);

			String algn = (String) fill.a((short) 3028);
			if (algn != null)
				writer.attribute("algn".getBytes(), algn);

			writer.closeEmptyElement();
		} else {
			writer.startElement("stretch".getBytes());
			writer.emptyElement("fillRect".getBytes());
			writer.endElement("stretch".getBytes());
		}

		writer.popNamespace();
		writer.endElement(blipFill);
	}

	public final String getImageName(PictureData picture) {

		// Names are cached per PictureData identity, so a picture used by many parts is named and
		// written once.
		String imageName = pictureNames.get(picture);

		if (imageName == null) {

			short type = picture.a();
			// Types outside IMAGE_EXTENSIONS or with a null entry (0 and 1) return null without
			// caching, so the next call checks again.
			if (type < 0 || type >= IMAGE_EXTENSIONS.length)
				return null;
			String extension = IMAGE_EXTENSIONS[type];
			if (extension == null)
				return null;

			// Pictures from a package keep the file name of their stored path.
			if (picture instanceof ZipPictureData) {
				String ooxmlPath = ((ZipPictureData) picture).path;

				File file = new File(ooxmlPath);
				imageName = file.getName();

			} else {
				// Other pictures get imageN.ext, skipping names the presentation reports under
				// ppt/media/ or theme/media/. Example: if image1.png is taken, the result is
				// image2.png and the counter is left at 3.
				do {
					imageName = "image" + imageCounter++ + "." + extension;
				} while (presentation.c("ppt/media/" + imageName)
						|| presentation.c("theme/media/" + imageName));
			}
			pictureNames.put(picture, imageName);
		}
		return imageName;
	}

	private static void writeBitmapEffects(XmlWriter writer, Shape shape,
			BitmapEffect[] effects) throws IOException {

		// Each effect is tested against all three kinds independently; effects of any other kind
		// write nothing.
		for (BitmapEffect effect : effects) {

			if (effect instanceof DuotoneEffect) {
				ColorBitmapEffect colorEffect = (DuotoneEffect) effect;
				byte[] duotoneTag = "duotone".getBytes();
				writer.startElement(duotoneTag);

				for (PPColor color : colorEffect._colors) {
					writeColor(writer, color, shape.getSheet());
				}

				writer.endElement(duotoneTag);
			}

			if (effect instanceof LuminanceEffect) {
				LuminanceEffect lum = (LuminanceEffect) effect;

				writer.openElement("lum".getBytes());

				// contrast 1.5 gives 50000; brightness 51 gives 51 * 100000 / 255 = 20000.
				int contrast = (int) ((lum._contrast - 1f) * 100000);
				int brightness = (int) ((lum._brightness * 100000) / 255);

				writer.attribute(EffectAttributes.CONTRAST,
						String.valueOf(contrast));
				writer.attribute(EffectAttributes.BRIGHT,
						String.valueOf(brightness));

				writer.closeEmptyElement();
			}

			if (effect instanceof AlphaModFixEffect) {
				AlphaModFixEffect amf = (AlphaModFixEffect) effect;
				writer.openElement("alphaModFix".getBytes());
				// An alpha of 0.5 gives an amount of 50000.
				writer.attribute(EffectAttributes.AMOUNT,
						String.valueOf((int) (amf._alpha * 100000)));
				writer.closeEmptyElement();
			}
		}
	}

	public static void writeColor(XmlWriter writer, PPColor color,
			org.apache.poi.hslf.model.ColorResolver sheet) throws IOException {

		// Non-PPTX colors are resolved against the sheet and written as srgbClr. PPTX RGB colors
		// are also srgbClr, followed by their transforms, and scheme colors are schemeClr with
		// their name and transforms. A PPTX color of neither kind writes nothing between the
		// namespace push and pop.
		if (!(color instanceof PPTXColor)) {
			byte[] hex = toHex(color.a(sheet));
			writer.pushNamespace("http://schemas.openxmlformats.org/drawingml/2006/main");

			// using srgb for OLD
			byte[] srgbClr = "srgbClr".getBytes();
			writer.openElement(srgbClr);
			writer.attribute("val".getBytes(), hex);
			writer.closeStartTag();

			// Alpha is the top byte of the resolved ARGB; 255 writes no alpha child, 1 is treated
			// as 0, and the rest scale to 100000 units: 128 gives 12800000 >> 8 = 50000.
			int alpha = color.a(sheet)._argb >>> 24;
			if (alpha != 0xFF) {
				if (alpha == 1)
					alpha = 0;
				alpha = (alpha * 100000) >> 8;

				writer.emptyElement("alpha".getBytes(),
						new byte[][] { OOXMLStrings.VAL, String.valueOf(alpha).getBytes() });
			}

			writer.endElement(srgbClr);
		} else {
			writer.pushNamespace("http://schemas.openxmlformats.org/drawingml/2006/main");

			PPTXColor pptxColor = (PPTXColor) color;
			if (pptxColor instanceof PPTXRGBColor) {
				byte[] hex = toHex(color.a(sheet));

				// srgb
				byte[] srgbClr = "srgbClr".getBytes();
				writer.openElement(srgbClr);
				writer.attribute("val".getBytes(), hex);
				writer.closeStartTag();

				// transforms
				List<ColorTransform> transforms = Collections.unmodifiableList(pptxColor._transforms);
				for (ColorTransform t : transforms) {
					t.write(writer);
				}

				writer.endElement(srgbClr);
			}

			if (pptxColor instanceof PPTXSchemeColor) {
				byte[] scheme = "schemeClr".getBytes();
				writer.openElement(scheme);
				writer.attribute("val".getBytes(),
						((PPTXSchemeColor) pptxColor)._name);
				writer.closeStartTag();

				// transforms
				List<ColorTransform> transforms = Collections.unmodifiableList(pptxColor._transforms);
				for (ColorTransform t : transforms) {
					t.write(writer);
				}

				writer.endElement(scheme);
			}
		}

		writer.popNamespace();
	}

	private static byte[] toHex(Color color) {
		// Builds uppercase hex of the low 24 bits from the rightmost digit, then pads the left
		// with zeros. Example: 0xFF00 gives '0','0','F','F' from the right, then padding, so
		// "00FF00"; 0 gives "000000".
		int rgb = color._argb & 0xffffff;

		byte[] hex = new byte[6];
		int i = hex.length - 1;

		for (; i >= 0 && rgb > 0; rgb >>= 4, i--) {
			int b = rgb & 15;
			if (b < 10)
				hex[i] = (byte) (b + '0');
			else
				hex[i] = (byte) (b + 'A' - 10);
		}

		for (; i >= 0; i--)
			hex[i] = '0';
		return hex;
	}

	/**
	 * An xfrm whose offset, extent, child offset and child extent are all zero.
	 */
	public static void writeEmptyXfrm(XmlWriter writer) throws IOException {
		byte[] xfrm = "xfrm".getBytes();
		writer.pushNamespace("http://schemas.openxmlformats.org/drawingml/2006/main");
		writer.startElement(xfrm);
		writer.emptyElement("off".getBytes(),
				"x".getBytes(), "0".getBytes(),
				"y".getBytes(), "0".getBytes());
		writer.emptyElement("ext".getBytes(),
				"cx".getBytes(), "0".getBytes(),
				"cy".getBytes(), "0".getBytes());
		writer.emptyElement("chOff".getBytes(),
				"x".getBytes(), "0".getBytes(),
				"y".getBytes(), "0".getBytes());
		writer.emptyElement("chExt".getBytes(),
				"cx".getBytes(), "0".getBytes(),
				"cy".getBytes(), "0".getBytes());
		writer.endElement(xfrm);
		writer.popNamespace();
	}

	public static void writeXfrm(XmlWriter writer, Shape shape,
			String nsShortcut) throws IOException {

		Integer rotv = (Integer) shape.c((short) 4);

		// No xfrm is written unless the shape has property 3002 or a rotation.
		if (shape.c((short) 3002) == null && rotv == null)
			return;

		byte[] xfrm = "xfrm".getBytes();
		writer.pushNamespace("http://schemas.openxmlformats.org/drawingml/2006/main");

		XMLNamespace xmlns = writer.getNamespace(nsShortcut);
		// The xfrm element takes the prefix the caller names through nsShortcut.
		writer.openElement(xmlns._nsShortcut, xfrm);

		if (rotv != null) {
			int rot = Units.toAngle(rotv);
			writer.attribute("rot".getBytes(), rot);
		}
		// only simple shapes carry flip flags
		if (shape instanceof SimpleShape) {
			if (shape.getFlipHorizontal())
				writer.booleanAttribute("flipH".getBytes(), true);
			if (shape.getFlipVertical())
				writer.booleanAttribute("flipV".getBytes(), true);
		}

		writer.closeStartTag();

		RectF anchor = shape.getAnchorInMasterUnits();
		if (anchor != null) {
			Rect rect;
			// Top-level anchors are converted to EMU; anchors of child shapes are only rounded,
			// like the group's chOff and chExt below, so the children stay in the group's own
			// coordinate space.
			if (shape._parent == null) {
				rect = Units.toEmuRect(anchor);
			} else {
				rect = new Rect();
				anchor.round(rect);
			}

			int x = rect.left;
			int y = rect.top;
			writer.emptyElement("off".getBytes(),
					"x".getBytes(), String.valueOf(x).getBytes(),
					"y".getBytes(), String.valueOf(y).getBytes());

			int cx = rect.width();
			int cy = rect.height();
			writer.emptyElement("ext".getBytes(),
					"cx".getBytes(),
					String.valueOf(cx).getBytes(),
					"cy".getBytes(),
					String.valueOf(cy).getBytes());
		}

		if (shape instanceof ShapeGroup) {
			ShapeGroup group = (ShapeGroup) shape;
			// DiagramShape groups get no chOff or chExt.
			if (!(shape instanceof DiagramShape)) {
				// child ratio
				RectF members = group.b();
				Rect rect = new Rect();
				members.round(rect);

				int chx = rect.left;
				int chy = rect.top;

				writer.emptyElement("chOff".getBytes(),
						"x".getBytes(), String.valueOf(chx).getBytes(),
						"y".getBytes(), String.valueOf(chy).getBytes());

				int chcx = rect.width();
				int chcy = rect.height();

				writer.emptyElement("chExt".getBytes(),
						"cx".getBytes(), String.valueOf(chcx).getBytes(),
						"cy".getBytes(), String.valueOf(chcy).getBytes());
			}
		}

		writer.endElement(xmlns._nsShortcut, xfrm);
		writer.popNamespace(); // xfrm
	}

	/**
	 * Indexed by the paragraph alignment value 0 to 3.
	 */
	private static final byte[] ALIGNMENT_NAMES[] = new byte[][] {
			"l".getBytes(),
			"ctr".getBytes(),
			"r".getBytes(),
			"just".getBytes()
	};

	/**
	 * Indexed by the line dash style; writeLineProps checks the range before indexing.
	 */
	private static final byte[][] DASH_NAMES = new byte[][] {
			"solid".getBytes(),
			"sysDash".getBytes(),
			"sysDot".getBytes(),
			"dashDot".getBytes(),
			"sysDashDotDot".getBytes(),
			"dot".getBytes(),
			"dash".getBytes(),
			"lgDash".getBytes(),
			"sysDashDot".getBytes(),
			"lgDashDot".getBytes(),
			"lgDashDotDot".getBytes()
	};

	public final void writeParagraphProps(XmlWriter writer, byte[] pPrTagName,
			RichTextRun para, boolean forceDefaults, Sheet sheet) throws IOException {

		// Attributes (lvl, algn, rtl, marL, indent) must all come before closeStartTag; spacing,
		// bullets and default run properties follow as children. Each value is read by index from
		// para._props.a(), and a missing one or -1 leaves its attribute out.
		writer.openElement(pPrTagName);

		int indentLevel = para.i();

		if (indentLevel >= 0)
			writer.attribute("lvl".getBytes(), indentLevel);

		TextProp prop = para._props.a().get(8);
		int align = prop == null ? -1 : (Integer) prop._value;
		if (align != -1)
			writer.attribute("algn".getBytes(), ALIGNMENT_NAMES[align]);

		prop = para._props.a().get(17);
		int rtl = prop == null ? -1 : (Integer) prop._value;
		if (rtl != -1)
			writer.attribute("rtl".getBytes(), rtl);

		prop = para._props.a().get(12);
		int marL = prop == null ? -1 : (Integer) prop._value;
		// Margin and indent are in master units and converted to EMU.
		if (marL != -1)
			writer.attribute("marL".getBytes(), Units.masterToEmu(marL));

		prop = para._props.a().get(13);
		int indent = prop == null ? -1 : (Integer) prop._value;
		if (indent != -1)
			writer.attribute("indent".getBytes(), Units.masterToEmu(indent));

		writer.closeStartTag();

		// Line spacing & indentation
		writeSpacing(writer, para._props.a().get(9), "lnSpc");
		writeSpacing(writer, para._props.a().get(10), "spcBef");
		writeSpacing(writer, para._props.a().get(11), "spcAft");

		org.apache.poi.hslf.b.OptionalBoolean bullet = RichTextRun.a(para._props.a().get(0));

		// When the bullet flag is unset, no bullet element is written; when it is set but false,
		// buNone is written.
		if (bullet.b()) {
			if (!bullet.a()) {
				writer.emptyElement("buNone".getBytes());
			} else {
				if (para.e(2).a()) {

					PPColor buClr = null;
					prop = para._props.a().get(7);

					if (prop != null)
						buClr = (PPColor) prop._value;
					if (buClr != null) {
						byte[] buClrTag = "buClr".getBytes();
						writer.startElement(buClrTag);
						writeColor(writer, buClr, sheet);
						writer.endElement(buClrTag);
					}
				}

				org.apache.poi.hslf.b.OptionalBoolean buBuSzPct = RichTextRun.a(para._props.a().get(3));
				if (buBuSzPct.a()) {

					// The bullet size changes sign when h is 0. A negative size scales with the
					// font, so 80 becomes -80 and gives buSzPct 80000; a positive size is in
					// points, so 12 gives buSzPts 1200.
					int size = para.c(6);
					if (presentation.h == 0)
						size = -size;

					if (size < 0) {
						// bullet scales with font
						writer.emptyElement("buSzPct".getBytes(),
								new byte[][] { OOXMLStrings.VALUE,
										String.valueOf(-size * 1000).getBytes() });

					} else {
						writer.emptyElement("buSzPts".getBytes(),
								new byte[][] { OOXMLStrings.VALUE,
										String.valueOf(size * 100).getBytes() });
					}
				}

				if (para.e(1).a()) {
					String fontName = RichTextRun.a(sheet,
							para.b(5), null);

					if (fontName != null)
						writer.emptyElement("buFont".getBytes(),
								new byte[][] { "typeface".getBytes(),
										fontName.getBytes() });
				}

				// A character bullet is written unless the character is 0xFFFF; auto-numbered
				// bullets write their type, with startAt only when it is not -1.
				if (!para.j()) {
					char bulletChar = para.m();

					if (bulletChar != 0xffff)
						writer.emptyElement("buChar".getBytes(),
								new byte[][] { "char".getBytes(),
										String.valueOf(bulletChar).getBytes() });
				} else {
					short autoNumNo = (short) para.k();
					byte[] autoNumType = AutoNumberTypes.toTypeName(autoNumNo);
					int autoNumStartAt = para.l();
					if (autoNumStartAt != -1)
						writer.emptyElement("buAutoNum".getBytes(),
								"type".getBytes(), autoNumType,
								"startAt".getBytes(),
								String.valueOf(autoNumStartAt).getBytes());
					else
						writer.emptyElement("buAutoNum".getBytes(),
								new byte[][] { "type".getBytes(), autoNumType });
				}
			}
		}

		// forceDefaults adds a defRPr built from the same run properties, with no hyperlink.
		if (forceDefaults)
			writeRunProps(writer, "defRPr".getBytes(), para, null, sheet);

		writer.endElement(pPrTagName);
	}

	private void writeSpacing(XmlWriter writer, TextProp prop,
			String nodeName) throws IOException {
		// -1 and 0 both write nothing. Negative values go through UnitConverter.toPoints and times
		// 100 into spcPts; positive values are percent, so 100 gives spcPct 100000.
		if (prop != null) {

			int spacing = (Integer) prop._value;
			if (spacing == -1) {
				spacing = 0;
			}

			if (spacing != 0) {
				byte[] name = nodeName.getBytes();

				writer.startElement(name);
				if (spacing < 0) {
					// negative values are absolute spacing
					writer.emptyElement("spcPts".getBytes(),
							new byte[][] { OOXMLStrings.VALUE,
									String.valueOf(UnitConverter.toPoints(-spacing) * 100).getBytes() });
				} else {
					writer.emptyElement("spcPct".getBytes(),
							new byte[][] { OOXMLStrings.VALUE,
									String.valueOf(spacing * 1000).getBytes() });
				}
				writer.endElement(name);
			}
		}
	}

	final public void writeRunProps(XmlWriter writer, byte[] runPropsTagName,
			RichTextRun para, Hyperlink link, Sheet sheet) throws IOException {

		writer.openElement(runPropsTagName);

		// Sizes are written times 100, so 18 gives sz 1800; baseline is written times 1000, so 30
		// gives 30000.
		TextProp prop = para.a(9);
		if (prop != null) {
			int size = ((Integer) prop._value).intValue() * 100;
			writer.attribute("sz".getBytes(), size);
		}

		writeBooleanProp(writer, "b".getBytes(), para.f(0));

		writeBooleanProp(writer, "i".getBytes(), para.f(1));

		if (para.f(25).a()) {
			writer.attribute("cap".getBytes(), "all");
		}

		org.apache.poi.hslf.b.OptionalBoolean flag = para.f(2);
		if (flag.b()) {
			writer.attribute("u".getBytes(),
					(flag.a() ? "sng" : "none").getBytes());
		}

		flag = para.f(6);
		if (flag.b()) {
			writer.attribute("strike".getBytes(), flag.a() ? "sngStrike".getBytes()
					: "noStrike".getBytes());
		}

		prop = para.a(11);
		if (prop != null) {
			int baseline = ((Integer) prop._value).intValue();
			writer.attribute("baseline".getBytes(), baseline * 1000);
		}

		String lang = para.g();
		if (lang != null)
			writer.attribute("lang".getBytes(), lang);

		// Every attribute above must precede this call; fill, shadow, font and hyperlink are child
		// elements.
		writer.closeStartTag();

		// The fill color comes from para.B(), while property 10 only decides whether a fill is
		// written.
		prop = para.a(10);
		if (prop != null) {
			byte[] solidFill = "solidFill".getBytes();
			writer.startElement(solidFill);
			writeColor(writer, para.B(), sheet);
			writer.endElement(solidFill);
		}

		flag = para.f(3);
		if (flag.a()) {
			byte[] effectLst = "effectLst".getBytes();
			writer.startElement(effectLst);
			byte[] outerShdw = "outerShdw".getBytes();
			writer.openElement(outerShdw);
			// The shadow values are fixed; dir is 60000 * 45 = 2700000.
			final int blurRadius = 38100, dist = 38100, angle = 45;
			writer.attribute("blurRad".getBytes(), blurRadius);
			writer.attribute("dist".getBytes(), dist);
			writer.attribute("dir".getBytes(), 60000 * angle);
			writer.attribute("algn".getBytes(), "tl");
			writer.closeStartTag();

			byte[] srgbClr = "srgbClr".getBytes();
			writer.openElement(srgbClr);
			writer.attribute("val".getBytes(), "000000");
			writer.closeStartTag();

			writer.openElement("alpha".getBytes());
			writer.attribute("val".getBytes(), "43137");
			writer.closeEmptyElement();

			writer.endElement(srgbClr);
			writer.endElement(outerShdw);
			writer.endElement(effectLst);
		}

		// para.h() gates the latin element; RichTextRun.a resolves the typeface from the sheet,
		// property 8 and the language.
		if (para.h()) {

			String font = RichTextRun.a(sheet,
					para.a(8), para.g());

			if (font != null) {
				writer.emptyElement("latin".getBytes(),
						new byte[][] { "typeface".getBytes(), font.getBytes() });
			}
		}

		writeHyperlink(writer, link);

		writer.endElement(runPropsTagName);
	}

	public final void writeHyperlink(XmlWriter writer, Hyperlink link)
			throws IOException {
		if (link != null) {
			// srRef defaults to "", so the jump types -1 and 0 to 3, and types that match no case,
			// write an empty r:id; type 50 sets it to null, which leaves r:id out.
			String srRef = "";

			String action = null;
			switch (link._type) {

			case -1:
				action = "ppaction://" + "noaction";
				break;

			case 0:
				action = "ppaction://" + "hlinkshowjump?jump="
						+ "nextslide";
				break;

			case 1:
				action = "ppaction://" + "hlinkshowjump?jump="
						+ "previousslide";
				break;

			case 2:
				action = "ppaction://" + "hlinkshowjump?jump="
						+ "firstslide";
				break;

			case 3:
				action = "ppaction://" + "hlinkshowjump?jump="
						+ "lastslide";
				break;

			case 50:
				srRef = null;
				action = "ppaction://media";
				break;

			// External link: a relationship to the address with an External target mode and no
			// action; without current rels the id stays "".
			case 8: {
				if (currentRels != null) {
					srRef = currentRels
							.addRelationship(link._address,
									"officeDocument/2006/relationships/hyperlink",
									"External")._Id;
				}
				break;
			}

			// Slide jump: a relationship to the slide whose index link.a() gives; without current
			// rels only the action is written, with an empty id.
			case 7:
				action = "ppaction://" + "hlinksldjump";
				if (currentRels != null) {
					int linkIndex = link.a();
					String rId = currentRels.addRelationship(
							PptxStreamNames.slideTarget(linkIndex),
							"officeDocument/2006/relationships/slide")._Id;
					srRef = rId;
				}
				break;

			default:
				break;
			}

			writer.pushNamespace("http://schemas.openxmlformats.org/drawingml/2006/main");

			writer.openElement("hlinkClick".getBytes());

			if (action != null)
				writer.attribute("action".getBytes(), action.getBytes());

			if (srRef != null) {
				writer.attribute("r".getBytes(),
						"id".getBytes(), srRef.getBytes());
			}

			if (link._highlightClick) {
				writer.attribute("highlightClick".getBytes(), "1".getBytes());
			}

			writer.closeEmptyElement();
			writer.popNamespace();
		}
	}

	private static void writeBooleanProp(XmlWriter writer, byte[] tagName,
			org.apache.poi.hslf.b.OptionalBoolean flag) throws IOException {
		// Written only when the flag is set, as true or false.
		if (flag.b())
			writer.booleanAttribute(tagName, flag.a());
	}

	// ------------------------------------------------------------------------

	private static final String[] IMAGE_EXTENSIONS = {
			null, null,
			"emf",
			"wmf",
			"pct",
			"jpeg",
			"png",
			"png",
			"gif",
	};
	/**
	 * Parallel to IMAGE_EXTENSIONS, indexed by the same picture type; type 7 maps to png because
	 * writeVideos converts it with writeBitmapAsPng.
	 */
	private static final String[] IMAGE_MIME_TYPES = {
			null, null,
			"image/x-emf",
			"image/x-wmf",
			"image/x-pict",
			"image/jpeg",
			"image/png",
			"image/png",
			"image/gif",
	};

	/**
	 * Extension to content type for the video files written by writeAudio; unlisted extensions get
	 * "video/unknown".
	 */
	private static final Map<String, String> VIDEO_MIME_TYPES = new HashMap<String, String>();
	static {
		VIDEO_MIME_TYPES.put("swf", "application/x-shockwave-flash");
		VIDEO_MIME_TYPES.put("asf", "video/x-ms-asf");
		VIDEO_MIME_TYPES.put("avi", "video/avi");
		VIDEO_MIME_TYPES.put("mpg", "video/mpg");
		VIDEO_MIME_TYPES.put("mpeg", "video/mpeg");
		VIDEO_MIME_TYPES.put("wmv", "video/x-ms-wmv");
		VIDEO_MIME_TYPES.put("mp4", "video/mp4");
	}

	// ------------------------------------------------------------------------

	/**
	 * Writes a text list style with one level paragraph properties element per
	 * defined level.
	 *
	 * @param out the target writer
	 * @param nodeName the list style element name
	 * @param levels the paragraph properties per level
	 * @param fnprops the character properties per level
	 * @param sheet the sheet used to resolve colors and fonts
	 * @throws IOException
	 */
	public final void writeListStyle(XmlWriter out, byte[] nodeName,
			TextProps[] levels, TextProps[] fnprops, Sheet sheet) throws IOException {
		out.startElement(nodeName);
		out.pushNamespace("http://schemas.openxmlformats.org/drawingml/2006/main");

		// Null levels are skipped, so a list style can have gaps; index 0 is written as lvl1pPr.
		// fnprops is read at the same index, and a throwaway RichTextRun carries the pair with
		// forceDefaults on.
		for (short lvlNo = 0; lvlNo < levels.length; lvlNo++) {

			if (levels[lvlNo] == null)
				continue;

			byte[] level = ("lvl" + (lvlNo + 1) + "pPr").getBytes();
			RichTextRun para = new RichTextRun(null, -1, -1);
			para.a(levels[lvlNo], fnprops[lvlNo]);
			writeParagraphProps(out, level, para, true, sheet);

		}
		out.popNamespace();
		out.endElement(nodeName);
	}

	public final long nextId() {
		// Post-increment: the first call returns 2147483648.
		return nextId++;
	}

	// ------------------------------------------------------------------------

	public static void writeLine(XmlWriter writer, SimpleShape shape,
			Sheet sheet) throws IOException {
		writeLineProps(writer, shape, sheet, "ln".getBytes());
	}

	public static void writeLineProps(XmlWriter writer, Shape shape,
			Sheet sheet, byte[] tagName) throws IOException {

		// Nothing is written when the line flag is missing. When it is false, the line gets
		// noFill, but width, cap and arrow ends are still written; the width only when positive.
		Boolean hasBorder = (Boolean) shape.c((short) 508);

		// if the shape has no line property there is nothing to write
		if (hasBorder == null) {
			return;
		}

		writer.pushNamespace("http://schemas.openxmlformats.org/drawingml/2006/main");
		writer.openElement(tagName);

		Integer w = (Integer) shape.c((short) 459);
		if (w != null && w.intValue() > 0)
			writer.attribute("w".getBytes(), w.intValue());

		Object objCap = shape.c((short) 471);
		String cap = null;
		if (objCap != null) {
			// Cap 2 is flat, 1 is square, and any other value is round.
			int iCap = (Integer) objCap;
			if (iCap == 2)
				cap = "flat";
			else if (iCap == 1)
				cap = "sq";
			else
				cap = "rnd";
		}
		if (cap != null)
			writer.attribute("cap".getBytes(), cap.getBytes());

		writer.closeStartTag();

		if (hasBorder) {
			PPColor lineColor = shape.ab();
			if (lineColor != null) {
				byte[] pSolidFillClr = "solidFill".getBytes();
				writer.startElement(pSolidFillClr);
				writeColor(writer, lineColor, sheet);
				writer.endElement(pSolidFillClr);
			}

			Integer iStyle = (Integer) shape.c((short) 462);
			if (iStyle != null
					&& iStyle.intValue() >= 0
					&& iStyle.intValue() < DASH_NAMES.length)
				writer.emptyElement("prstDash".getBytes(),
						new byte[][] { OOXMLStrings.VAL, DASH_NAMES[iStyle.intValue()] });

			String join = null;
			Object objJoin = shape.c((short) 470);
			if (objJoin != null) {
				// Join 0 is bevel, 1 is miter, and any other value is round; a missing join
				// becomes miter only when the sheet's presentation has h equal to 0.
				int iJoin = (Integer) objJoin;
				if (iJoin == 0)
					join = "bevel";
				else if (iJoin == 1)
					join = "miter";
				else
					join = "round";
			} else if (shape.getSheet().g().h == 0)
				join = "miter";

			if (join != null) {
				// Opened with "a" and the join name as the two arguments, the form writeXfrm uses
				// for prefix and element name.
				writer.openElement("a".getBytes(), join.getBytes());
				writer.closeEmptyElement();

			}
		} else {
			writer.emptyElement("noFill".getBytes());
		}

		Object val;
		// The head end reads properties 464, 466 and 467; the tail end reads 465, 468 and 469.
		val = shape.c((short) 464);
		if (val != null) {
			writeArrowEnd(writer, true, ((Integer) val).intValue(),
					shape.c((short) 466),
					shape.c((short) 467));
		}

		val = shape.c((short) 465);
		if (val != null) {
			writeArrowEnd(writer, false, ((Integer) val).intValue(),
					shape.c((short) 468),
					shape.c((short) 469));
		}

		writer.endElement(tagName);
		writer.popNamespace();
	}

	private static void writeArrowEnd(XmlWriter writer, boolean isHead,
			int type, Object width, Object length) throws IOException {
		// Indexes outside their lists are left out; width and length share the list l_3.
		String elementName = (isHead) ? "headEnd" : "tailEnd";
		writer.openElement(elementName.getBytes());
		if (type >= 0
				&& type < SimpleShape.k.size())
			writer.attribute("type".getBytes(),
					SimpleShape.k.get(type));

		if (width != null) {
			int iWidth = (Integer) width;
			if (iWidth >= 0
					&& iWidth < SimpleShape.l_3.size())
				writer.attribute("w".getBytes(),
						SimpleShape.l_3.get(iWidth));
		}
		if (length != null) {
			int iLength = (Integer) length;
			if (iLength >= 0
					&& iLength < SimpleShape.l_3.size())
				writer.attribute("len".getBytes(),
						SimpleShape.l_3.get(iLength));

		}
		writer.closeEmptyElement();
	}

	final void writeImages() throws OOXMLException, IOException {

		// Writes the presentation.sounds entries that have a name from registerName to their media
		// path; streams without a name are closed without being written.
		Map<Integer, org.apache.poi.hslf.usermodel.SoundData> pictures = presentation.sounds;
		if (pictures != null)
			for (Integer oleIndex : pictures.keySet()) {
				org.apache.poi.hslf.usermodel.SoundData oleObject = pictures.get(oleIndex);
				InputStream ins = oleObject.a();
				if (ins == null)
					continue;

				String fileName = embeddedNames.get(oleObject);
				if (fileName != null) {

					String pathName = streamNames.mediaPath(fileName);
					ZipEntry audioEntry = new ZipEntry(pathName);
					zipOutput.putNextEntry(audioEntry);

					try {
						// A RuntimeException while copying is logged, and the entry is still
						// closed, so it may be empty or partial.
						zipOutput.write(org.apache.poi.util.IOUtils.toByteArray(ins));
					} catch (RuntimeException e) {
						Log.e("PptxExporter", Log.getStackTraceString(e));
					} finally {
						StreamUtils.close(ins);
					}

					zipOutput.closeEntry();

					// The default content type follows the extension in b: wav, aif (registered
					// under "aiff") or mp3; other extensions register nothing.
					String extension = oleObject.b
							.toLowerCase(Locale.ENGLISH);

					if (extension.endsWith("wav")) {
						contentTypes.addDefault("wav", "audio/wav");
					} else if (extension.endsWith("aif")) {
						contentTypes.addDefault("aiff", "audio/aiff");
					} else if (extension.endsWith("mp3")) {
						contentTypes.addDefault("mp3", "audio/mp3");
					}
				} else {
					StreamUtils.close(ins);
				}

			}

	}

	final void writeAudio() throws IOException {
		// Writes each VideoData from presentation.l() that has a registered name to ppt/media/,
		// registering a default content type for its extension first.
		for (org.apache.poi.hslf.usermodel.VideoData v : presentation.l()) {
			String fileName = embeddedNames.get(v);
			if (null != fileName) {

				String ext = FileUtils.getExtension(fileName);
				String contentType = VIDEO_MIME_TYPES.get(ext);
				if (null == contentType)
					contentType = "video/unknown";
				contentTypes.addDefault(ext, contentType);

				try {
					// add the video file to the zip file
					ZipEntry entry = new ZipEntry("ppt/media/" + fileName);
					zipOutput.putNextEntry(entry);

					InputStream videoStream = v.a();
					if (videoStream != null) {
						StreamUtils.copy(videoStream, zipOutput);
						StreamUtils.close(videoStream);
					}
				} catch (Exception e) {
					Log.e(getClass().getName(),
							"Could not write video file " + fileName, e);
				}

				zipOutput.closeEntry();
			}
		}
	}

	/**
	 * Makes sure the audio clips are given names according to the global
	 * mediaCounter.
	 */
	public final String newMediaName(String extension) {
		String embName;
		// "mediaN." is checked as a substring of each registered name. Example: with "media1.wav"
		// registered, media1. is taken, so media2.<ext> is returned and the counter is left at 3.
		do {
			embName = "media" + mediaCounter++ + ".";
		} while (isNameUsed(embName));
		return embName + extension;
	}

	private boolean isNameUsed(String embName) {
		for (String s : embeddedNames.values()) {
			if (s.contains(embName))
				return true;
		}
		return false;
	}

	final void writeCharts() throws IOException {
		// Charts without b or c are skipped. For the others, entries are copied from the chart's
		// source zip under the same names: b with the chart override, c if it exists there, the
		// workbook named by c(), then d and e with their style overrides when set. The xlsx
		// default is registered once any chart exists.
		List charts = presentation.r.a;
		if (!charts.isEmpty()) {
			contentTypes.addDefault("xlsx",
					"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		}
		for (org.apache.poi.hslf.usermodel.ChartParts chart : (List<org.apache.poi.hslf.usermodel.ChartParts>) charts) {
			if (chart.b == null)
				continue;
			if (chart.c == null)
				continue;

			ZipEntry ze = chart.a.getEntry(chart.b);
			InputStream chartStream = new ZipEntryInputStream(chart.a, ze);
			ZipEntry entry = new ZipEntry(chart.b);
			zipOutput.putNextEntry(entry);
			StreamUtils.copy(chartStream, zipOutput);
			try {
				StreamUtils.close(chartStream);
			} catch (IOException e) {
				ThrowableExtension.printStackTrace(e);
			}

			contentTypes.addOverride("/" + chart.b,
					"application/vnd.openxmlformats-officedocument.drawingml.chart+xml");

			chartStream = null;

			ze = chart.a.getEntry(chart.c);
			if (ze != null) {
				chartStream = new ZipEntryInputStream(chart.a, ze);
			}

			if (chartStream != null) {
				entry = new ZipEntry(chart.c);
				zipOutput.putNextEntry(entry);
				StreamUtils.copy(chartStream, zipOutput);
				StreamUtils.close(chartStream);
			}

			String workbookName = chart.c();
			ze = chart.a.getEntry(workbookName);
			chartStream = new ZipEntryInputStream(chart.a, ze);
			entry = new ZipEntry(chart.c());
			zipOutput.putNextEntry(entry);
			StreamUtils.copy(chartStream, zipOutput);
			StreamUtils.close(chartStream);

			chartStream = null;
			if (chart.d != null) {
				ze = chart.a.getEntry(chart.d);
				chartStream = new ZipEntryInputStream(chart.a, ze);
			}
			if (chartStream != null) {
				entry = new ZipEntry(chart.d);
				zipOutput.putNextEntry(entry);
				StreamUtils.copy(chartStream, zipOutput);
				StreamUtils.close(chartStream);
				contentTypes.addOverride("/" + chart.d, "application/vnd.ms-office.chartcolorstyle+xml");
			}

			InputStream styleStream = null;
			if (chart.e != null) {
				ze = chart.a.getEntry(chart.e);
				styleStream = new ZipEntryInputStream(chart.a, ze);
			}
			if (styleStream != null) {
				entry = new ZipEntry(chart.e);
				zipOutput.putNextEntry(entry);
				StreamUtils.copy(styleStream, zipOutput);
				StreamUtils.close(styleStream);
				contentTypes.addOverride("/" + chart.e,
						"application/vnd.ms-office.chartstyle+xml");
			}
		}
	}

	final void writeVideos() throws OOXMLException, IOException {

		// Writes every picture named through getImageName, so it must run after all the parts that
		// reference pictures. Type 7 is converted by writeBitmapAsPng and the other types are
		// copied as is. A RuntimeException is logged and the entry is still closed.
		for (Map.Entry<PictureData, String> picture : pictureNames
				.entrySet()) {
			String imageName = streamNames.mediaPath(picture
					.getValue());

			PictureData image = picture.getKey();

			ZipEntry mediaEntry = new ZipEntry(imageName);
			zipOutput.putNextEntry(mediaEntry);

			short type = image.a();
			InputStream in = null;
			try {
				in = image.j();

				if (type == 7)
					FileUtils.writeBitmapAsPng(in, zipOutput);
				else
					StreamUtils.copy(in, zipOutput);
			} catch (RuntimeException e) {
				ThrowableExtension.printStackTrace(e);
			} finally {
				if (in != null)
					StreamUtils.close(in);
			}
			zipOutput.closeEntry();
			// The default content type is registered under the file's real extension: jpegs keep
			// their own spelling (photo.JPG registers "JPG" as image/jpeg), a png whose name ends
			// in tmp registers "tmp", and the rest use the table extension.
			String ending;
			// a jpeg may be stored with either the jpg or the jpeg extension
			if (type == 5
					&& (imageName.endsWith(".jpg") ||
							imageName.endsWith(".jpeg") ||
							imageName.endsWith(".JPG") ||
							imageName.endsWith(".JPEG"))) {
				ending = imageName.substring(imageName.lastIndexOf('.') + 1, imageName.length());
			} else if (type == 6 &&
					imageName.endsWith("tmp")) {
				ending = "tmp";
			} else {
				ending = IMAGE_EXTENSIONS[type];
			}
			contentTypes.addDefault(ending, IMAGE_MIME_TYPES[type]);
		}
	}

	public final void linkImages(ZipFile ooxml) throws OOXMLException {

		// After export, pairs each named picture with a ZipPictureData opened from the given zip
		// at the picture's media path and passes both to presentation.a.
		for (Map.Entry<PictureData, String> picture : pictureNames
				.entrySet()) {
			String imageName = streamNames.mediaPath(picture
					.getValue());

			PictureData image = picture.getKey();

			ZipPictureData testImage = ZipPictureData.create(ooxml,
					imageName, image, contentTypes);
			presentation.a(image, testImage);
		}
	}

	public final void registerName(Object object, String name) {
		// A later call for the same object replaces its name.
		embeddedNames.put(object, name);
	}

	private void writeTheme(Theme theme, String themeFileName,
			String masterName, ByteArrayOutputStream themeXml) throws IOException {

		// write the relationships for the images in the theme (if any)
		if (theme != null) {
			String rel = null;
			// iterate over the theme's fills
			List<FillProperties> fillList = new ArrayList<FillProperties>();
			fillList.addAll(Collections.unmodifiableCollection(theme._fills));
			fillList.addAll(Collections.unmodifiableCollection(theme._bgFills));
			for (FillProperties fillProp : fillList) {
				if (fillProp.pictureData != -1) {
					PictureData picture = presentation.getPictureData(fillProp.pictureData);
					boolean fromPackage = picture instanceof ZipPictureData;
					boolean link = fromPackage || (picture instanceof LinkedPictureData);
					if (link) {

						getImageName(picture);
						rel = "ppt/theme/" + themeFileName;
						PptxSubDocumentRels rels = streamNames.getRels(rel);
						if (rels == null) {
							streamNames.createRels(rel);
							rels = streamNames.getRels(rel);
						}
						String binPath;
						if (fromPackage) {
							binPath = ((ZipPictureData) picture).path;
							// The package path has "ppt" and "theme" replaced by "..":
							// "ppt/media/image1.png" becomes "../media/image1.png".
							binPath = binPath.replace("ppt", Matcher.quoteReplacement(".."))
									.replace("theme", Matcher.quoteReplacement(".."));
						} else {
							binPath = "../media/" + pictureNames.get(picture);
						}

						rels.addRelationship(binPath, "officeDocument/2006/relationships/image");
					}
				}
			}

			// The theme rels are written once after the loop, and only when some fill added a
			// relationship; a failure is only logged.
			if (null != rel) {
				try {
					// write out the relationships
					writeRels(rel);
				} catch (Exception e) {
					Log.e("PptxExporter", "Could not write theme rels!", e);
				}
			}
		}

		contentTypes.addOverride("/ppt/theme/" + themeFileName,
				"application/vnd.openxmlformats-officedocument.theme+xml");
		XmlWriter out = new XmlWriter(zipOutput, "ppt/theme/" + themeFileName);

		// Without theme bytes, the default template is used, with ${THEME_NAME} replaced by the
		// HTML-encoded master name: "A&B" becomes "A&amp;B".
		if (themeXml == null) {
			if (null == defaultThemeXml)
				loadDefaultTheme();
			masterName = TextUtils.htmlEncode(masterName);
			byte[] xml = defaultThemeXml.replace("${THEME_NAME}", masterName).getBytes("UTF-8");
			out.write(xml, 0, xml.length);
			out.close();
			return;
		}

		byte[] xml = themeXml.toByteArray();
		out.write(xml, 0, xml.length);
		out.close();
	}

	private String defaultThemeXml;

	private void loadDefaultTheme() throws IOException {
		InputStream bytes = org.apache.poi.hslf.model.ecma376.DataFiles.a("PptDefaultTheme.xml");
		// With no resource, defaultThemeXml stays null.
		if (null == bytes)
			return;

		try {
			// The buffer doubles whenever less than one chunk of room is left. Example: it starts
			// at 8192, and after one full read pos is 8192, so the next pass grows it to 16384
			// before reading.
			final int chunk = 8 * 1024;
			int size = chunk;
			byte[] buf = new byte[size];
			int pos = 0;
			while (bytes.available() > 0) {
				if (chunk > size - pos) {
					size *= 2;
					byte[] newBuf = new byte[size];
					System.arraycopy(buf, 0, newBuf, 0, pos);
					buf = newBuf;
				}
				int read = bytes.read(buf, pos, chunk);
				pos += read;
			}
			defaultThemeXml = new String(buf, 0, pos, "UTF-8");
		} finally {
			bytes.close();
		}
	}
}
