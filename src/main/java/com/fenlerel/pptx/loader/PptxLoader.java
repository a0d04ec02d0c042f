package com.fenlerel.pptx.loader;

import com.fenlerel.slideshow.parser.SlideShowParser;
import com.fenlerel.tempFiles.TempFileFactory;
import com.dalnevia.office.powerpoint.DocumentSource;
import com.dalnevia.office.powerpoint.loader.DocumentLoaderBase;
import com.dalnevia.office.documentLoader.LoadCallback;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Loads a pptx (ppsx, pptm, potx) file through SlideShowParser on its own thread and reports to the
 * listener. The presentation remembers the entry names of its package so that parts written when it is
 * saved as pptx don't take them.
 */
public class PptxLoader extends DocumentLoaderBase<LoadCallback> {
    private final SlideShowParser parser;
    private final String path;

    public PptxLoader(String path, TempFileFactory tempFiles, DocumentSource source, LoadCallback listener) {
        super(listener);
        this.path = path;
        this.parser = new SlideShowParser(path, tempFiles, source, listener);
    }

    @Override
    public SlideShow getPresentation() {
        return parser.getPresentation();
    }

    @Override
    public void open(DocumentSource src, String srcFileName, TempFileFactory tempFiles) throws Exception {
        parser.open(src, srcFileName, tempFiles);
        check(srcFileName);
    }

    @Override
    public void load() throws Exception {
        parser.load();
        check(path);
    }

    @Override
    public boolean isSlideshow() {
        return parser.isSlideshow();
    }

    /** A parse that gave no presentation is an error; one that did learns its package's entry names. */
    private void check(String file) throws IOException {
        SlideShow presentation = parser.getPresentation();
        if (presentation == null) throw new IOException("Could not read the presentation " + file);
        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); )
                presentation.sourceEntries.add(e.nextElement().getName());
        }
    }
}
