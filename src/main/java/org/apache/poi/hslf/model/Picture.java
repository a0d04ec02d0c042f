package org.apache.poi.hslf.model;

/**
 * A picture: the 1-based index of its data in the presentation's pictures, and crops in
 * thousandths of a percent of each side (as DrawingML gives them, scaled to 65536ths).
 */
public class Picture extends SimpleShape {
    public int _pictureIndex;
    public int _cropLeft;
    public int _cropTop;
    public int _cropRight;
    public int _cropBottom;

    public Picture(int pictureIndex, ShapeGroup parent) {
        super(75, parent);
        _pictureIndex = pictureIndex;
    }

    protected Picture(Picture other) {
        super(other);
        _pictureIndex = other._pictureIndex;
        _cropLeft = other._cropLeft;
        _cropTop = other._cropTop;
        _cropRight = other._cropRight;
        _cropBottom = other._cropBottom;
    }

    public final void b(int crop) {
        _cropLeft = crop;
    }

    public final void c(int crop) {
        _cropTop = crop;
    }

    public final void e(int crop) {
        _cropRight = crop;
    }

    public final void d(int crop) {
        _cropBottom = crop;
    }

    @Override
    public Shape l() {
        return new Picture(this);
    }
}
