package org.apache.poi.hslf.model.ecma376;

/**
 * What the editor asks of a shape type's preset geometry: how many adjust handles it has.
 */
public final class a_2 {
    private final int handles;

    private a_2(int handles) {
        this.handles = handles;
    }

    /** The geometry facts of a shape type. */
    public static a_2 c(int shapeType) {
        PresetGeometry geometry = PresetGeometry.get(ShapeTypes.getPresetName(shapeType));
        return new a_2(geometry == null ? 0 : geometry.handleCount());
    }

    /** The number of adjust handles. */
    public int a() {
        return handles;
    }
}
