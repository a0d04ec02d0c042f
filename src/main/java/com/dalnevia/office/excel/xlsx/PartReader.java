/*
 * Opens an Office Open XML package, a zip file, and gives its parts by path and the relationships
 * of each part. The constructor indexes every entry under a normalized, lower-cased path, so
 * lookups through hasPart, open and read ignore case and accept backslashes and leading slashes.
 * relationships finds a part's .rels file next to it, parses it with SAX, and resolves each
 * internal target against the part's folder. close releases the zip file, and no part can be read
 * after that.
 */
package com.dalnevia.office.excel.xlsx;

import com.dalnevia.office.util.EmptyEntityHandler;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;

/**
 * The parts of an Office Open XML package (a zip file) by path, and the relationships of a part.
 */
public final class PartReader implements Closeable {
    private final ZipFile zip;
    /**
     * Keys are normalized and lower-cased; two entries that differ only in case keep the later
     * one.
     */
    private final Map<String, ZipEntry> parts = new HashMap<>();

    public PartReader(File file) throws IOException {
        this.zip = new ZipFile(file);
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
            ZipEntry entry = e.nextElement();
            // Lower-casing with Locale.ROOT keeps keys the same under any default locale.
            parts.put(normalize(entry.getName()).toLowerCase(java.util.Locale.ROOT), entry);
        }
    }

    /**
     * Turns backslashes into slashes and strips any leading slashes, so "\xl\a.xml" and
     * "/xl/a.xml" both become "xl/a.xml".
     */
    private static String normalize(String path) {
        String p = path.replace('\\', '/');
        while (p.startsWith("/"))
            p = p.substring(1);
        return p;
    }

    /** Whether the package has the part (paths compared ignoring case). */
    public boolean hasPart(String path) {
        return path != null && parts.containsKey(normalize(path).toLowerCase(java.util.Locale.ROOT));
    }

    /** The part's content. */
    public InputStream open(String path) throws IOException {
        ZipEntry entry = parts.get(normalize(path).toLowerCase(java.util.Locale.ROOT));
        if (entry == null)
            throw new IOException("The package has no part " + path);
        return zip.getInputStream(entry);
    }

    /** The part's bytes. */
    public byte[] read(String path) throws IOException {
        try (InputStream in = open(path)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** The paths of the parts. */
    public Iterable<String> paths() {
        java.util.List<String> list = new java.util.ArrayList<>();
        // Gives the entries' own case, not the lower-cased keys.
        for (ZipEntry e : parts.values())
            list.add(normalize(e.getName()));
        return list;
    }

    /** The relationships of a part: id to {type, target path resolved against the part's folder}. */
    public Map<String, String[]> relationships(String partPath) throws IOException {
        final Map<String, String[]> map = new HashMap<>();
        String p = normalize(partPath);
        int slash = p.lastIndexOf('/');
        final String folder = slash >= 0 ? p.substring(0, slash + 1) : "";
        // For "xl/drawings/drawing1.xml" this is "xl/drawings/_rels/drawing1.xml.rels".
        String rels = folder + "_rels/" + p.substring(slash + 1) + ".rels";
        // A part with no relationships file gets an empty map, not an error.
        if (!hasPart(rels))
            return map;
        try (InputStream in = open(rels)) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(in, new EmptyEntityHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes a) {
                    if (!"Relationship".equals(localName))
                        return;
                    String target = a.getValue("Target");
                    if (target == null)
                        return;
                    // External targets stay as written and get "external" as the third element;
                    // internal ones get "".
                    boolean external = "External".equals(a.getValue("TargetMode"));
                    // A repeated Id keeps the last one.
                    map.put(a.getValue("Id"), new String[]{a.getValue("Type"), external ? target : resolve(folder, target), external ? "external" : ""});
                }
            });
        } catch (Exception e) {
            // Any parse or read failure is reported as an IOException naming the part.
            throw new IOException("The relationships of " + partPath + " can't be read", e);
        }
        return map;
    }

    /** A target path relative to a folder, with . and .. steps resolved. */
    static String resolve(String folder, String target) {
        // A leading slash means the package root; otherwise the target is relative. Example:
        // folder "xl/drawings/" and "../media/image1.png" give "xl/media/image1.png".
        String path = target.startsWith("/") ? target.substring(1) : folder + target;
        java.util.Deque<String> parts = new java.util.ArrayDeque<>();
        for (String s : path.split("/")) {
            if (s.isEmpty() || s.equals("."))
                continue;
            if (s.equals("..")) {
                // A ".." at the root is dropped rather than leaving the package.
                if (!parts.isEmpty())
                    parts.removeLast();
            } else {
                parts.addLast(s);
            }
        }
        return String.join("/", parts);
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
