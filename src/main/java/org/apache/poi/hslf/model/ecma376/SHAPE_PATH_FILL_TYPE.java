/*
 * Path fill types as a package-private enum, looked up by declaration position through getEnum.
 */
package org.apache.poi.hslf.model.ecma376;

enum SHAPE_PATH_FILL_TYPE {
    SPF_NO_FILL,
    SPF_NORMAL,
    SPF_DARKEN,
    SPF_DARKEN_LESS,
    SPF_LIGHTEN,
    SPF_LIGHTEN_LESS;

    public static SHAPE_PATH_FILL_TYPE getEnum(int i) {
        for(SHAPE_PATH_FILL_TYPE val: SHAPE_PATH_FILL_TYPE.values()) {
            // For example, 2 matches SPF_DARKEN. Any number outside 0 to 5 falls through to null.
            if (val.ordinal() == i) {
                return val;
            }
        }
        return null;
    }

}
