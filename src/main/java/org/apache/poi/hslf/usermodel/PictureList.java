package org.apache.poi.hslf.usermodel;

import com.fenlerel.list.IntArrayList;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of a presentation: their data (b), and for a binary file the index into b of each
 * entry of the picture store (a), which shapes refer to 1-based.
 */
public class PictureList {
    public IntArrayList a;
    public List<PictureData> b;

    public PictureList() {
        b = new ArrayList<PictureData>();
    }

    public PictureList(IntArrayList storeIndexes, List<PictureData> pictures) {
        a = storeIndexes;
        b = pictures;
    }

    /** The picture of a 1-based index, or null. */
    public final PictureData a(int index) {
        int i = index - 1;
        if (a != null) {
            i = i >= 0 && i < a.size() ? a.get(i) : -1;
        }
        return b != null && i >= 0 && i < b.size() ? b.get(i) : null;
    }

    /** Adds a picture and answers its 1-based index. */
    public final int a(PictureData picture) {
        b.add(picture);
        if (a != null) a.add(b.size() - 1);
        return a != null ? a.size() : b.size();
    }
}
