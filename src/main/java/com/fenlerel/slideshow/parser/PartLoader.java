/*
 * Base for pptx part readers. It holds the package, the part's path and the shared
 * SlideShowParser, opens and parses the part, and reads and caches the part's relationships. It
 * also copies related pictures into the presentation's picture list.
 */
package com.fenlerel.slideshow.parser;

import com.fenlerel.drawml.opc.Relationship;
import com.fenlerel.drawml.opc.Relationships;
import com.fenlerel.drawml.parse.DrawMLStyleParser;
import com.fenlerel.drawml.parse.XmlHelper;
import com.dalnevia.office.powerpoint.formats.com.wordoffice.ZipPictureData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A part of a pptx package being read: its stream, its relationships, and the pictures they point
 * at, loaded into the presentation.
 */
public abstract class PartLoader extends com.fenlerel.drawml.opc.PartLoader {
    protected final SlideShowParser parser;
    protected final ZipFile zipFile;
    protected final String path;
    private Relationships relationships;

    protected PartLoader(SlideShowParser parser, ZipFile zipFile, String path) {
        this.parser = parser;
        this.zipFile = zipFile;
        this.path = path;
    }

    /** The part's stream. */
    public final InputStream openStream() throws IOException {
        // A null package or path counts as a missing part, so callers get an IOException rather
        // than a NullPointerException.
        ZipEntry entry = zipFile == null || path == null ? null : zipFile.getEntry(path);
        if (entry == null) throw new IOException("no part " + path);
        return zipFile.getInputStream(entry);
    }

    /** The part's root element. */
    protected final Element parsePart() throws IOException, SAXException {
        try (InputStream in = openStream()) {
            return XmlHelper.parse(in);
        }
    }

    /** The part's relationships (none when it has no relationships part). */
    public final Relationships getRelationships() {
        // The relationships are built once and cached, and later calls return the same object, so
        // a failed read is not retried.
        if (relationships == null) {
            relationships = new Relationships();
            // For ppt/slides/slide1.xml, dir is ppt/slides/ and name is slide1.xml, giving
            // ppt/slides/_rels/slide1.xml.rels; a path without a slash gives an empty dir.
            int slash = path == null ? -1 : path.lastIndexOf('/');
            String dir = slash < 0 ? "" : path.substring(0, slash + 1);
            String name = path == null ? "" : path.substring(slash + 1);
            ZipEntry entry = zipFile == null ? null : zipFile.getEntry(dir + "_rels/" + name + ".rels");
            if (entry != null) {
                try (InputStream in = zipFile.getInputStream(entry)) {
                    relationships = DrawMLStyleParser.parseRelationships(dir, XmlHelper.parse(in));
                } catch (IOException | SAXException e) {
                    // An unreadable or malformed relationships part gives an empty set instead of
                    // failing the whole part.
                    relationships = new Relationships();
                }
            }
        }
        return relationships;
    }

    @Override
    public int loadPicture(String relationshipId) throws Exception {
        Relationship r = getRelationships().get(relationshipId);
        // An unknown id, or a relationship without a target, fails the picture load with an
        // IOException.
        if (r == null || r.target == null) throw new IOException("no picture " + relationshipId);
        ZipEntry entry = zipFile.getEntry(r.target);
        if (entry == null) throw new IOException("no part " + r.target);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = zipFile.getInputStream(entry)) {
            byte[] buffer = new byte[8192];
            // Copies the picture in 8 KB chunks until read returns no more bytes.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        // The result is the value the picture list returns for the copied bytes, which are wrapped
        // together with their target path.
        return parser.presentation.pictureList.a(new ZipPictureData(r.target, out.toByteArray()));
    }
}
