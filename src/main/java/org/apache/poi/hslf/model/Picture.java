package org.apache.poi.hslf.model;

/**
 * A picture: the 1-based index of its data in the presentation's pictures (property 260 as a
 * binary file stores it) and crops from each side in 65536ths (properties 256 top, 257 bottom,
 * 258 left, 259 right).
 */
public class Picture extends SimpleShape {
    public int _pictureIndex;

    public Picture(int pictureIndex, ShapeGroup parent) {
        super(75, parent);
        _pictureIndex = pictureIndex;
    }

    protected Picture(Picture other) {
        super(other);
        _pictureIndex = other._pictureIndex;
    }

    /** The picture's data from the presentation's picture store, or null. */
    public final org.apache.poi.hslf.usermodel.PictureData F() {
        Sheet sheet = getSheet();
        org.apache.poi.hslf.usermodel.SlideShow presentation = sheet == null ? null : sheet.g();
        return presentation == null ? null : presentation.getPictureData(getPictureIndex());
    }

    /** The picture's index: its own, or property 260's. */
    public final int getPictureIndex() {
        if (_pictureIndex > 0) return _pictureIndex;
        return ((Number) b((short) 260, Integer.valueOf(0))).intValue();
    }

    /** A crop: 256 top, 257 bottom, 258 left, 259 right. */
    public final int p(int id) {
        return ((Number) b((short) id, Integer.valueOf(0))).intValue();
    }

    public final void b(int crop) {
        a((short) 258, Integer.valueOf(crop));
    }

    public final void c(int crop) {
        a((short) 256, Integer.valueOf(crop));
    }

    public final void e(int crop) {
        a((short) 259, Integer.valueOf(crop));
    }

    public final void d(int crop) {
        a((short) 257, Integer.valueOf(crop));
    }

    @Override
    public Shape l() {
        return new Picture(this);
    }
}
