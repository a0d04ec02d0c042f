/*
 * Shape formula operations as a public enum. getEnum turns an integer into the constant declared
 * at that position, so reordering constants changes how stored numbers decode.
 */
package org.apache.poi.hslf.model.ecma376;

public enum SHAPE_FORMULA_OPERATION {
    SFO_MULTIPLY_DIVIDE,
    SFO_ADD_SUBSTRACT,
    SFO_ADD_DIVIDE,
    SFO_IF_ELSE,
    SFO_ABS,
    SFO_ARC_TAN,
    SFO_COSINE_ARC_TAN,
    SFO_COSINE,
    SFO_MAX,
    SFO_MIN,
    SFO_MOD,
    SFO_PIN,
    SFO_SINE_ARC_TAN,
    SFO_SINE,
    SFO_SQRT,
    SFO_TAN,
    SFO_VALUE;

    public static SHAPE_FORMULA_OPERATION getEnum(int i) {
        for(SHAPE_FORMULA_OPERATION val: SHAPE_FORMULA_OPERATION.values()) {
            // Matching on ordinal means 0 gives SFO_MULTIPLY_DIVIDE and 3 gives SFO_IF_ELSE.
            if (val.ordinal() == i) {
                return val;
            }
        }
        // Reached for any i below 0 or above 16, so callers must handle null.
        return null;
    }
}
