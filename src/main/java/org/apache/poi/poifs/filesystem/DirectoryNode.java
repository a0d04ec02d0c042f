package org.apache.poi.poifs.filesystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.poifs.property.Property;

/**
 * A directory of a compound file (the root or a storage): its entries and their documents.
 */
public class DirectoryNode extends EntryNode {
    private final List<EntryNode> entries = new ArrayList<>();

    DirectoryNode(Property property, POIFSFileSystem fileSystem) {
        super(property, fileSystem);
    }

    void add(EntryNode entry) {
        entries.add(entry);
    }

    /** The entries of this directory. */
    public Iterator<EntryNode> a() {
        return entries.iterator();
    }

    /** The entry of the name (compared ignoring case, as compound files do), or null. */
    public EntryNode b(String name) {
        for (EntryNode entry : entries) {
            if (entry.c.b.equalsIgnoreCase(name))
                return entry;
        }
        return null;
    }

    /** Opens the document of the name in this directory. */
    public DocumentInputStream a(String name) throws IOException, POIFSFileNotFoundException {
        EntryNode entry = b(name);
        if (entry == null || !entry.c())
            throw new POIFSFileNotFoundException(name);
        return new DocumentInputStream(fileSystem.read(entry.c));
    }
}
