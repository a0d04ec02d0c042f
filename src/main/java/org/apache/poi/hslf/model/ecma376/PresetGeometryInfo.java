package org.apache.poi.hslf.model.ecma376;

/**
 * What the editor asks of a shape type's preset geometry: how many adjust handles it has.
 */
public final class PresetGeometryInfo {
    private final int handles;

    private PresetGeometryInfo(int handles) {
        this.handles = handles;
    }

    /** The geometry facts of a shape type. */
    public static PresetGeometryInfo c(int shapeType) {
        PresetGeometry geometry = PresetGeometry.get(ShapeTypes.getPresetName(shapeType));
        return new PresetGeometryInfo(geometry == null ? 0 : geometry.handleCount());
    }

    /** The number of adjust handles. */
    public int a() {
        return handles;
    }
}
