package org.apache.poi.poifs.filesystem;

import org.apache.poi.poifs.POIFSException;

/**
 * A compound file has no entry of the asked name.
 */
public class POIFSFileNotFoundException extends POIFSException {

    public POIFSFileNotFoundException(String name) {
        super("No entry named " + name);
    }
}
