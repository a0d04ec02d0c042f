package org.apache.poi.hslf.model.textproperties;

/**
 * The character flags: bold, italic, underline, shadow, strikethrough, emboss and others.
 */
public class CharFlagsTextProp extends BitMaskTextProp {
    public CharFlagsTextProp() {
        super(2, 0xFFFF, "char_flags", new String[] {"bold", "italic", "underline", "char_unknown_1", "shadow",
                "fehint", "char_unknown_2", "kumi", "strikethrough", "emboss", "pp9_rt_1", "pp9_rt_2", "pp9_rt_3",
                "pp9_rt_4", "char_unknown_4"});
    }
}
