package org.apache.poi.hslf.model.textproperties;

/**
 * The paragraph flags: whether the paragraph has a bullet, and whether the bullet's font, colour
 * and size are its own.
 */
public class ParagraphFlagsTextProp extends BitMaskTextProp {
    public ParagraphFlagsTextProp() {
        super(2, 0xF, "paragraph_flags", new String[] {"bullet", "bullet.hardfont", "bullet.hardcolor",
                "bullet.hardsize"});
    }
}
