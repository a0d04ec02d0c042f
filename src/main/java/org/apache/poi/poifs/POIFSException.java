package org.apache.poi.poifs;

import org.apache.poi.POIException;

/**
 * A file is not a valid OLE2 compound file, or a part of it is broken.
 */
public class POIFSException extends POIException {

    public POIFSException(String message) {
        super(message);
    }
}
