package org.apache.poi.poifs.filesystem;

import org.apache.poi.poifs.property.Property;

/**
 * An entry of a compound file: a directory (storage) or a document (stream).
 */
public class EntryNode {
    /** The entry's directory record; its name is c.b. */
    public final Property c;
    protected final POIFSFileSystem fileSystem;

    EntryNode(Property property, POIFSFileSystem fileSystem) {
        this.c = property;
        this.fileSystem = fileSystem;
    }

    /** Whether this entry is a directory. */
    public boolean b() {
        return c.isDirectory();
    }

    /** Whether this entry is a document (a stream of bytes). */
    public boolean c() {
        return c.type == Property.STREAM;
    }
}
