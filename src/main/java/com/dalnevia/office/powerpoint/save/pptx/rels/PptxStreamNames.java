package com.dalnevia.office.powerpoint.save.pptx.rels;

import java.util.HashMap;
import java.util.Map;

/**
 * The part names of a pptx package and the relationships of each part. Paths are package paths
 * ("ppt/slides/slide1.xml"); relative paths are relative to "ppt/" ("slides/slide1.xml").
 * The relationships of slides, layouts, masters, notes and the presentation are made on first use;
 * other parts get them through createRels.
 */
public class PptxStreamNames {
    public static final String PRESENTATION = "ppt/presentation.xml";

    private final Map<String, PptxSubDocumentRels> rels = new HashMap<String, PptxSubDocumentRels>();

    public static String slideRelativePath(int index) {
        return "slides/slide" + index + ".xml";
    }

    public static String slideLayoutRelativePath(int index) {
        return "slideLayouts/slideLayout" + index + ".xml";
    }

    public static String slideMasterRelativePath(int index) {
        return "slideMasters/slideMaster" + index + ".xml";
    }

    public static String notesSlideRelativePath(int index) {
        return "notesSlides/notesSlide" + index + ".xml";
    }

    public static String notesMasterRelativePath() {
        return "notesMasters/notesMaster1.xml";
    }

    public static String mediaRelativePath(String name) {
        return "media/" + name;
    }

    /** The target of a link from one slide to the slide with the (1-based) number. */
    public static String slideTarget(int index) {
        return "slide" + index + ".xml";
    }

    public final String toPartPath(String relativePath) {
        return relativePath.startsWith("ppt/") ? relativePath : "ppt/" + relativePath;
    }

    public final String slidePath(int index) {
        return toPartPath(slideRelativePath(index));
    }

    public final String slideLayoutPath(int index) {
        return toPartPath(slideLayoutRelativePath(index));
    }

    public final String slideMasterPath(int index) {
        return toPartPath(slideMasterRelativePath(index));
    }

    public final String notesSlidePath(int index) {
        return toPartPath(notesSlideRelativePath(index));
    }

    public final String notesMasterPath() {
        return toPartPath(notesMasterRelativePath());
    }

    public final String mediaPath(String name) {
        return toPartPath(mediaRelativePath(name));
    }

    /** The relationships of the part; made now for the parts that always have them, else null until createRels. */
    public final PptxSubDocumentRels getRels(String path) {
        PptxSubDocumentRels r = rels.get(path);
        if (r == null && hasOwnRels(path)) r = createRels(path);
        return r;
    }

    public final PptxSubDocumentRels createRels(String path) {
        PptxSubDocumentRels r = rels.get(path);
        if (r == null) {
            r = new PptxSubDocumentRels(path);
            rels.put(path, r);
        }
        return r;
    }

    private static boolean hasOwnRels(String path) {
        return path.equals(PRESENTATION) || path.startsWith("ppt/slides/") || path.startsWith("ppt/slideLayouts/")
                || path.startsWith("ppt/slideMasters/") || path.startsWith("ppt/notesSlides/")
                || path.startsWith("ppt/notesMasters/");
    }
}
