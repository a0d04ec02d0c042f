/*
 * Path segment types as a package-private enum. getEnum maps each number to the constant at that
 * position, so the declaration order is significant.
 */
package org.apache.poi.hslf.model.ecma376;

enum SHAPE_PATH_SEGMENT_TYPE {
    SPS_ARC_TO,
    SPS_CLOSE,
    SPS_CUBIC_BEZ_TO,
    SPS_LINE_TO,
    SPS_MOVE_TO,
    SPS_QUAD_BEZ_TO;

    public static SHAPE_PATH_SEGMENT_TYPE getEnum(int i) {
        for(SHAPE_PATH_SEGMENT_TYPE val: SHAPE_PATH_SEGMENT_TYPE.values()) {
            if (val.ordinal() == i) {
                return val;
            }
        }
        // Out-of-range input such as 6 or -1 gives null rather than an exception.
        return null;
    }

}
