/*
 * Loads a PowerPoint package from a zip archive into a SlideShow model by running a fixed sequence
 * of part readers. parse() and the static loadPresentation open the archive, then read the content
 * types, the presentation relationships, the relationships of the scanned parts and finally the
 * presentation part. The masters, layouts, notes master and slides found there go to dedicated
 * part parsers, which receive this object and can call back into it for themes, sheets, table
 * styles and notes. Parsed masters and layouts are kept in a sheet cache keyed by part path, and
 * themes in a theme cache. After parsing, a pass over the sheets gathers the fonts in use, and
 * progress is reported to the listener on a 0 to 1000 scale.
 */
package com.fenlerel.slideshow.parser;

import android.graphics.Point;
import android.util.Log;

import com.fenlerel.drawml.parse.DrawMLStyleParser;
import com.fenlerel.drawml.parse.XmlHelper;
import com.dalnevia.office.OOXML.ContentTypes;
import com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text.TextLevelStyle;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.TableStyle;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.Theme;
import com.dalnevia.office.documentLoader.LoadCallback;
import com.dalnevia.office.powerpoint.loader.DocumentLoaderBase;
import com.dalnevia.office.util.LengthParser;
import com.fenlerel.drawml.opc.Relationship;
import com.fenlerel.drawml.opc.Relationships;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.model.LayoutMaster;
import org.apache.poi.hslf.model.Notes;
import org.apache.poi.hslf.model.PPFont;
import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.SlideMaster;
import org.apache.poi.hslf.model.TextProp;
import org.apache.poi.hslf.model.TextProps;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** SlideShowParser
 *
 * This class is responsible for parsing a .pptx file into a 
 * presentation object.
 * You provide it a file, and get back the presentation object.
 */
public final class SlideShowParser extends DocumentLoaderBase<LoadCallback> {
    /**
     * Override and Default entries from [Content_Types].xml, filled by parseContentTypes, which
     * also uses them to decide isSlideshow.
     */
    ContentTypes contentTypes = new ContentTypes();
    /**
     * The model being built; it is created at the start of parse or loadPresentation and handed to
     * every part parser, which adds its results to it.
     */
    public org.apache.poi.hslf.usermodel.SlideShow presentation;
    /**
     * Slide part paths in presentation order; parseSlideIds fills the whole list before the first
     * SlideParser runs.
     */
    List<String> slideNames = new ArrayList();
    /** path to ppt presentation */
    private String path;
    /** Zip file corresponding to the path */
    ZipFile zipFile;
    /**
     * Passed to the SlideShow constructor in parse(); the loadPresentation route never sets it.
     */
    private com.fenlerel.tempFiles.TempFileFactory tempFiles;

    /** will be used to find default tables styles */ 
    com.dalnevia.office.powerpoint.DocumentSource assetProvider;
 
    /**
     * Relationships of the presentation part, set by parsePresentationRels; masters, the notes
     * master, slides and the theme are located by looking up their ids here, so it must be loaded
     * before parsePresentation.
     */
    private Relationships relations;

    /**
     * Themes keyed by part path, so a theme shared by several masters is parsed and handed to the
     * presentation once; only successfully parsed themes are stored, so a failing path is retried
     * on every call.
     */
    private Map<String, Theme> themeCache = new HashMap();

    /**
     * Table styles keyed by id: those parsed from the package's table style part, plus predefined
     * ones added lazily by getTableStyle; only parse() assigns it.
     */
    private Map<String, TableStyle> tableStyles;

    /**
     * Kept after parse() so getTableStyle can parse predefined styles with the same loader and
     * theme.
     */
    private TableStyleParser tableStyleLoader;

    /**
     * Masters and layouts keyed by part path, filled by parseSlides and served by getSheet.
     */
    private Map<String, Sheet> sheetCache = new HashMap();

    /**
     * Set by parseContentTypes when the slideshow main content type is declared; nothing resets it
     * to false.
     */
    public boolean isSlideshow;
    /**
     * Progress in tenths of a percent; advanceProgress caps it at 950, and only parse() reports
     * 1000 at the end.
     */
    private int progress;

    Map<String, Integer> slideIndexes = new HashMap<String, Integer>();
    Map<String, Integer> masterIndexes = new HashMap<String, Integer>();
    Map<String, Integer> noteIndexes = new HashMap<String, Integer>();
    Map<String, Integer> shapeIndexes = new HashMap<String, Integer>();
    /**
     * Merged results of every PartRelationsParser run in loadPartRelations; when two parts yield
     * the same key, the entry read later wins.
     */
    Map<String, String> partRelations = new HashMap<String, String>();

    /**
     * Prefix for the paths of presentation.xml and its relationships; every constructor sets the
     * same value.
     */
    private final String basePath;

    /**
     * Leaves path, temp files and assets unset; open() supplies them before loading.
     */
    public SlideShowParser() {
        basePath = "";
    }

    /**
     * Constructor for callback-driven loading; parse() or load() later opens the stored path.
     */
    public SlideShowParser(String path, com.fenlerel.tempFiles.TempFileFactory tempFiles, com.dalnevia.office.powerpoint.DocumentSource assetProvider, LoadCallback callback) {
        super(callback);
        this.path = path;
        this.tempFiles = tempFiles;
        this.assetProvider = assetProvider;
        basePath = "";
    }

    /**
     * Used only by loadPresentation, so no callback or temp file factory is involved.
     */
    private SlideShowParser(String path, com.dalnevia.office.powerpoint.DocumentSource assetProvider) {
        this.path = path;
        this.assetProvider = assetProvider;
        basePath = "";
    }

    /** 
     * Parses all information we want from the PPTX file
     */
    public static org.apache.poi.hslf.usermodel.SlideShow loadPresentation(String path, com.dalnevia.office.powerpoint.DocumentSource assets) throws IOException, SAXException {
        // Unlike parse(), this route skips the table styles, the presentation theme, the core
        // properties and the final progress report, and gives the SlideShow null temp files.
        SlideShowParser parser = new SlideShowParser(path, assets);
        parser.zipFile = new ZipFile(parser.path);
        parser.presentation = new org.apache.poi.hslf.usermodel.SlideShow(null);
        parser.presentation.pictureList = new org.apache.poi.hslf.usermodel.PictureList();

        // The order matters: content types set isSlideshow, and the presentation relationships
        // must exist before parsePresentation resolves masters and slides through them.
        parser.parseContentTypes();
        parser.parsePresentationRels();
        parser.loadPartRelations();
        parser.parsePresentation();
        
        // Runs last because it reads the shapes and text properties of every sheet parsed above.
        parser.collectFonts();

        return parser.presentation;
    }

    /** 
    * Parses all information we want from the PPTX file
    */
    public final org.apache.poi.hslf.usermodel.SlideShow parse() throws IOException, SAXException {
        this.zipFile = new ZipFile(this.path);
        this.presentation = new org.apache.poi.hslf.usermodel.SlideShow(this.tempFiles);
        presentation.h = 1;

        presentation.pictureList = new org.apache.poi.hslf.usermodel.PictureList();

        parseContentTypes();
        
        parsePresentationRels();

        loadPartRelations();

        // Table styles and the theme are looked up by relationship type among the presentation
        // relationships.
        String tableStylePath = this.relations.getTargetByType("officeDocument/2006/relationships/tableStyles");

        if (tableStylePath == null) {
            // just so that entry will be null and everything will run
            tableStylePath = "";
        }

        // The theme is loaded first because TableStyleParser is constructed with it in both
        // branches below.
        Theme theme = loadTheme(this.relations.getTargetByType("officeDocument/2006/relationships/theme"));

        // When the part exists, its styles are parsed and its raw bytes are also stored on the
        // presentation; otherwise the loader gets no path and the map starts empty, to be filled
        // on demand by getTableStyle.
        ZipEntry ts = this.zipFile.getEntry(tableStylePath);
        if (ts != null) {
            this.tableStyleLoader = new TableStyleParser(this, this.zipFile, tableStylePath, theme);
            this.tableStyles = this.tableStyleLoader.parseTableStyles();
            InputStream is = this.zipFile.getInputStream(ts);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            com.fenlerel.util.StreamUtils2.copy(is, os);
            os.flush();
            presentation.y = os;

        } else {
            this.tableStyleLoader = new TableStyleParser(this, this.zipFile, null, theme);
            this.tableStyles = new HashMap();
        }

        // Progress budget: 5 here, then 5, 10 and 5 inside parsePresentation and 70 spread over
        // the slides add to 95 percent, stored as 950, which is exactly the cap; the final
        // NotifyProgress(1000) supplies the rest.
        this.advanceProgress(5);

        parsePresentation();   
        collectFonts();

        // Core properties are optional; the creator replaces lastAuthor only when the part exists
        // and yields a non-null name.
        ZipEntry zipEntry = this.zipFile.getEntry("docProps/core.xml");
        if (zipEntry != null) {
            Element element = XmlHelper.parse(this.zipFile.getInputStream(zipEntry));
            String userName = DrawMLStyleParser.getCreator(element);
            if (userName != null) {
                this.presentation.lastAuthor = userName;
            }
        }

        if (this.listener != null) {
            this.listener.NotifyProgress(1000);
        }

        return presentation;
    }

    /**
     * Runs a PartRelationsParser on each archive entry whose name passes the filter and merges
     * each result into partRelations.
     */
    private void loadPartRelations() throws IOException, SAXException{
        Enumeration<? extends ZipEntry> it = this.zipFile.entries();
        while(it.hasMoreElements()){
            String name = it.nextElement().getName();
            if(name.endsWith("")){
                PartRelationsParser loader = new PartRelationsParser(this, this.zipFile, name);
                
                Map<String, String> relations = loader.parseRelations();

                this.partRelations.putAll(relations);
            }
        }
    }

    /**
     * Three passes feed one font set: the shapes of every sheet, the text properties stored on
     * each slide master, and the presentation default styles per level.
     */
    private void collectFonts() {
        // We need to iterate over all shapes, in order to find out which fonts are used.
        // As the shapes form a tree, we need to traverse into groups and tables

        for (List<?> s : Arrays.<List<?>>asList(presentation._masters, presentation._layoutMasters, presentation._slides, presentation._notes, Collections.singletonList(presentation._notesMaster))) {
            for (org.apache.poi.hslf.model.Sheet i : (List<org.apache.poi.hslf.model.Sheet>) s) {
                if (i == null) {
                    continue;
                }

                for(org.apache.poi.hslf.model.Shape shape: i._shapes){
                    this.collectShapeFonts(shape);
                }
            }
        }

        // we also need to iterate over all the masters for the slide masters
        for (org.apache.poi.hslf.model.SlideMaster s : presentation._masters) {
            if (s != null) {
                Collection<TextProps[]> txts = Collections.unmodifiableMap(s._charProps).values();
                Collection<TextProps[]> paras = Collections.unmodifiableMap(s._paraProps).values();
                addFonts(presentation, s, txts, 8);
                addFonts(presentation, s, paras, 5);
            }
        }

        // for text, we pick the first slide master
        for (int level = 0; level < presentation.m(); level++) {
            TextProps textProps = presentation.defaultCharStyles[level];
            TextProps paraProps = presentation.defaultParagraphStyles[level];

            org.apache.poi.hslf.model.Sheet sheet = presentation._masters.get(0);
            addFont(presentation, sheet, textProps, 8);
            addFont(presentation, sheet, paraProps, 5);
        }

    }
    
    /**
     * Walks the shape tree recursively: text shapes contribute two font names per rich text run,
     * tables are iterated as collections of shapes, groups through their child list, and any other
     * shape kind adds nothing.
     */
    private void collectShapeFonts(org.apache.poi.hslf.model.Shape shape){
        if (shape instanceof org.apache.poi.hslf.model.TextShape) {
            org.apache.poi.hslf.model.TextShape ts = (org.apache.poi.hslf.model.TextShape) shape;
            org.apache.poi.hslf.model.TextRun tr = ts.getTextRun();
            if (tr != null) {
                List<RichTextRun> runs = tr._rtRuns;
                if (runs != null && !runs.isEmpty()) {
                    for (RichTextRun txt : runs) {
                        addFontName(presentation, txt.C());
                        addFontName(presentation, txt.s());
                    }
                }
            }

        } else if(shape instanceof PPTXTable) {
            PPTXTable pt = (PPTXTable) shape;
            for(org.apache.poi.hslf.model.Shape child: pt){
                this.collectShapeFonts(child);
            }
        }  else if(shape instanceof org.apache.poi.hslf.model.ShapeGroup) {
            org.apache.poi.hslf.model.ShapeGroup sg = (org.apache.poi.hslf.model.ShapeGroup) shape;
            for(org.apache.poi.hslf.model.Shape child: sg._shapes){
                this.collectShapeFonts(child);
            }
        }
    }

    /**
     * Flattens each array of per-level properties and registers each entry's font through addFont.
     */
    private static void addFonts(org.apache.poi.hslf.usermodel.SlideShow presentation, org.apache.poi.hslf.model.Sheet sheet, Collection<TextProps[]> all, int fontKey) {
        for (TextProps[] t : all) {
            for (TextProps props : t) {
                addFont(presentation, sheet, props, fontKey);
            }
        }
    }

    /**
     * Null properties or an absent entry for the key add nothing; otherwise the sheet lookup on
     * the stored value yields the name passed on.
     */
    private static void addFont(org.apache.poi.hslf.usermodel.SlideShow presentation, org.apache.poi.hslf.model.Sheet sheet, TextProps props, int fontKey) {
        if (props != null) {
            TextProp prop = props.get(fontKey);
            if (prop != null) {
                addFontName(presentation, sheet.a(prop._value, null));
            }
        }
    }

    /**
     * Null names are dropped; each other name is wrapped in a PPFont with zero for its remaining
     * arguments and handed to the presentation.
     */
    private static void addFontName(org.apache.poi.hslf.usermodel.SlideShow presentation, String name) {
        if (name != null) {
            presentation.a(new PPFont(0, 0, 0, name));
        }
    }

    /** 
     * Parses the content type file and fills in the ContentType hashmap
     * @throws IOException 
     * @throws SAXException 
     */
    private void parseContentTypes() throws IOException, SAXException {
        ZipEntry entry = this.zipFile.getEntry("[Content_Types].xml");
        Element types = XmlHelper.parse(this.zipFile.getInputStream(entry));
        // Override entries map a part name to a type and Default entries map an extension to a
        // type; entries lacking either attribute are dropped and other tags are ignored.
        for (Element e : XmlHelper.childElements(types)) {

            if ("Override".equals(e.getTagName())) {
                String path = XmlHelper.getAttribute(e, "PartName");
                String type = XmlHelper.getAttribute(e, "ContentType");
                if (path != null && type != null) {
                    this.contentTypes.addOverride(path, type);
                }

            } else if ("Default".equals(e.getTagName())) {
                String extension = XmlHelper.getAttribute(e, "Extension");
                String type = XmlHelper.getAttribute(e, "ContentType");
                if (extension != null && type != null) {
                    this.contentTypes.addDefault(extension, type);
                }
            }
        }

        // Either an override with the slideshow main type or that type reported anywhere by
        // contentTypes marks the package as a slideshow.
        if (this.contentTypes.overrides.values().contains("application/vnd.openxmlformats-officedocument.presentationml.slideshow.main+xml")
                || this.contentTypes.containsType("application/vnd.openxmlformats-officedocument.presentationml.slideshow.main+xml")) {
            this.isSlideshow = true;
        }
    }

    /**
     * Reads presentation.xml, sets the slide size in pixels via LengthParser, then parses default
     * text styles, masters with their layouts, the notes master and finally the slides; slides
     * come after masters and layouts, which by then are in the sheet cache.
     */
    private void parsePresentation() throws IOException, SAXException {
        ZipEntry entry = this.zipFile.getEntry(basePath + "/presentation.xml");
        Element presentation = XmlHelper.parse(this.zipFile.getInputStream(entry));

        Element presentationElement = XmlHelper.findChild(presentation, new String[]{""});
        int width = XmlHelper.getIntAttribute(presentationElement, "");
        int height = XmlHelper.getIntAttribute(presentationElement, "");

        int real_width = LengthParser.toPixels(width);
        int real_height = LengthParser.toPixels(height);

        this.presentation.b(new Point(real_width, real_height));

        parseDefaultTextStyle(presentation);

        this.advanceProgress(5);

        parseSlides(presentation);

        this.advanceProgress(10);

        // The notes master path comes from its relationship when listed; if that yields nothing, a
        // fallback name is used only when ppt/notesMasters/notesMaster1.xml exists, otherwise no
        // notes master is parsed.
        String masterPartName = null;
        Element notesMasterIdLst = XmlHelper.findChild(presentation, new String[]{"p:notesMasterIdLst"});
        if (notesMasterIdLst != null) {
            Element notesMasterId = XmlHelper.findChild(notesMasterIdLst, new String[]{"p:notesMasterId"});
            if (notesMasterId != null) {
                masterPartName = this.relations.getTarget(notesMasterId.getAttribute(""));
            }
        }

        if (masterPartName == null) {
            masterPartName = "";
            if (this.zipFile.getEntry("ppt/notesMasters/notesMaster1.xml") == null) {
                masterPartName = null;
            }
        }

        if (masterPartName != null) {
            NotesMasterParser parser = new NotesMasterParser(this, this.zipFile, masterPartName);
            parser.parse(this.presentation);
        }

        this.advanceProgress(5);

        // parse the slide order
        parseSlideIds(zipFile, presentation);
    }

    /** Parse the default text styles */
    private void parseDefaultTextStyle(Element presentation){
        Element defaultTextStyle = XmlHelper.findChild(presentation, new String[]{"p:defaultTextStyle"});
        if (defaultTextStyle != null) {
            for (TextLevelStyle style : DrawMLStyleParser.parseParagraphLevels(defaultTextStyle, null)) {
                int level = style.level;
                TextProps runProps = org.apache.poi.hslf.model.TextPropsConverter.a(style);
                TextProps paraProps = org.apache.poi.hslf.model.TextPropsConverter.a(style.charProperties);

                this.presentation.defaultParagraphStyles[level] = runProps;
                this.presentation.defaultCharStyles[level] = paraProps;
            }
        }
    }

    /** Parse the file that contains the relationships of the presentation part
     * and keep them for resolving the referenced parts.
     * @throws SAXException 
     * @throws IOException 
     */
    private void parsePresentationRels() throws IOException, SAXException {
        ZipEntry entry = this.zipFile.getEntry(basePath + "/_rels/presentation.xml.rels");
        Element relations = XmlHelper.parse(this.zipFile.getInputStream(entry));
        this.relations = DrawMLStyleParser.parseRelationships(basePath + "", relations);
    }

    /**
     * For each master reference, parses the master and caches it under its path, then parses and
     * caches every layout the master's relationships list; a layout reached from two masters is
     * parsed twice and the later result stays in the cache.
     */
    private void parseSlides(Element presentation) throws IOException, SAXException {
        presentation = XmlHelper.findChild(presentation, new String[]{""});

        for (Element layouts : XmlHelper.findChildren(presentation, new String[]{})) {
            String rid = XmlHelper.getAttribute(layouts, "");
            String layoutPath = this.relations.getTarget(rid);

            MasterParser masterParser = new MasterParser(this, this.zipFile, layoutPath);
            SlideMaster master = masterParser.parse(this.presentation);
            this.sheetCache.put(layoutPath, master);
            Relationships slideMasterRels = masterParser.getRelationships();

            List<String> slideMasterLayouts = new ArrayList();
            for (Relationship r : slideMasterRels.items) {
                // Relationship types are matched by suffix, so any prefix before the slideLayout
                // type name is accepted.
                if (r.type.endsWith("officeDocument/2006/relationships/slideLayout")) {
                    slideMasterLayouts.add(r.target);
                }
            }

            for (String layout : slideMasterLayouts) {
                LayoutParser parser = new LayoutParser(this, this.zipFile, layout);
                LayoutMaster lm = parser.parse(this.presentation);

                this.sheetCache.put(layout, lm);
            }
        }
    }

    /**
     * Works in two passes: the first records every slide path in slideNames so the full order is
     * known before any slide is parsed, the second parses each slide and spreads 70 percent of
     * progress over them.
     */
    private void parseSlideIds(ZipFile zipFile, Element presentation) throws IOException, SAXException {
        Element slideRefs = XmlHelper.findChild(presentation, new String[]{""});

        if (slideRefs == null) {
            return;
        }

        List<Element> slideNum;
        slideNum = XmlHelper.findChildren(slideRefs, new String[]{});

        int progressPartial = 70;
        // With no slide references the quotient is infinite, but neither loop runs, so it is never
        // used.
        float partialProgressUpdate = progressPartial / (float) slideNum.size();

        for (int i = 0; i < slideNum.size(); i++) {
            Element slideRef = slideNum.get(i);
            String relId = XmlHelper.getAttribute(slideRef, "");
            String path = this.relations.getTarget(relId);
            this.slideNames.add(path);
        }

        // carry the rounding loss of each step over to the next one
        float step = partialProgressUpdate;
        float cumulated = 0.0f;
        for (Element slideRef : slideNum) {
            String relId = XmlHelper.getAttribute(slideRef, "");
            String path = this.relations.getTarget(relId);
            SlideParser parser = new SlideParser(this, zipFile, path);

            parser.parse(this.presentation);

            // Truncation plus carry keeps the total at 70; with four slides the share is 17.5,
            // giving steps 17, 18, 17, 18, since each half-unit lost is added to the next step.
            int increment = (int) step;
            this.advanceProgress(increment);
            cumulated += increment - partialProgressUpdate;
            step = partialProgressUpdate - cumulated;
        }
    }

    /**
     * Returns the cached theme or parses the part, hands the theme and its raw bytes to the
     * presentation and caches it; any exception yields a fresh empty Theme that is logged but not
     * cached.
     */
    public final Theme loadTheme(String path) {
        Theme theme = this.themeCache.get(path);

        if (theme == null) {
            try {
                ThemeParser themeParser = new ThemeParser(this, this.zipFile, path);
                theme = themeParser.parseTheme();

                ZipEntry entry = this.zipFile.getEntry(path);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                com.fenlerel.util.StreamUtils2.copy(this.zipFile.getInputStream(entry), os);
                os.flush();

                this.presentation.a(theme, os);
                
                this.themeCache.put(path, theme);

            } catch (Exception ex) {
                theme = new Theme();
                Log.e("SlideShowParser", "Could not parse theme " + path, ex);
            }
        }

        return theme;
    }

    /**
     * Returns null for any part not parsed as a master or layout.
     */
    public final Sheet getSheet(String part) {
        return this.sheetCache.get(part);
    }

    @Override
    public final org.apache.poi.hslf.usermodel.SlideShow getPresentation() {
        return this.presentation;
    }

    @Override
    public final boolean isSlideshow() {
        return this.isSlideshow;
    }

    @Override
    public final void open(com.dalnevia.office.powerpoint.DocumentSource assets, String path, com.fenlerel.tempFiles.TempFileFactory tempFiles) throws IOException, SAXException {
        File file = getSourceFile(assets, path, tempFiles);
        this.tempFiles = tempFiles;
        this.assetProvider = assets;
        this.path = file.getPath();
        this.load();
    }

    @Override
    public final void load() throws IOException, SAXException {
        try {
            this.presentation = this.parse();
        } catch (IOException e) {
            Log.e("SlideShowParser", "Could not parse presentation", e);
            throw e;
        }
    }

    /**
     * Parses a notes part on request; needs zipFile and presentation, which exist only after
     * parsing has started.
     */
    public final Notes parseNotes(String notesPath) throws IOException, SAXException {
        NotesParser parser = new NotesParser(this, this.zipFile, notesPath);
        return parser.parse(this.presentation);
    }

    /**
     * Returns null when any argument is null or when opening the entry throws, including a missing
     * entry; the extension always comes from the part path.
     */
    static org.apache.poi.hslf.usermodel.SoundData createPicture(ZipFile zipFile, String path, String name) {
        if (zipFile == null || path == null || name == null) {
            return null;
        }

        // fall back to the part's file name when the given name has no extension
        if (!name.contains(".")) {
            name = com.fenlerel.util.FileUtils.getFileName(path);
        }

        String extension = com.fenlerel.util.FileUtils.getExtensionWithCompound(path);

        try {
            InputStream is = zipFile.getInputStream(zipFile.getEntry(path));
            return new org.apache.poi.hslf.usermodel.SoundData(name, extension, is);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * On a miss, tries a predefined style from the assets; a failure is only logged, get then
     * returns null, and since nothing is stored the load is retried on the next call; needs
     * tableStyles and tableStyleLoader set by parse().
     */
    public final TableStyle getTableStyle(String id) {
        if (!tableStyles.containsKey(id)) {
            // try to load it from the predefined table styles in the assets
            String filePath = "" + id + ".xml";
            try {
                InputStream is = assetProvider.getAsset(filePath);
                Element tblStyle = XmlHelper.parse(is);

                TableStyle style = tableStyleLoader.parseTableStyle(tblStyle);
               
                tableStyles.put(id, style);
            } catch (Exception e) {
                Log.w("SlideShowParser", "Could not find predefined table style " + id);
            }
            
        }

        return tableStyles.get(id);
    }

    /**
     * Converts percent to tenths and caps at 950; for example at 940, advancing by 5 gives
     * min(950, 990), so 950 is reported.
     */
    private void advanceProgress(int percent) {
        progress = Math.min(950, progress + (percent * 10));

        if (listener != null) {
            listener.NotifyProgress(progress);
        }
    }
}
