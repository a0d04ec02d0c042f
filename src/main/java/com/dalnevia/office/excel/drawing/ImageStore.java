package com.dalnevia.office.excel.drawing;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of a workbook (the blip store), by index.
 */
public class ImageStore {
    private final List<byte[]> images = new ArrayList<>();

    /** Adds a picture's data; returns its 1-based index. */
    public int add(byte[] data) {
        images.add(data);
        return images.size();
    }

    /** The data of the picture of the 1-based index, or null. */
    public byte[] get(int index) {
        return index >= 1 && index <= images.size() ? images.get(index - 1) : null;
    }

    public int size() {
        return images.size();
    }
}
