package com.dalnevia.office.util;

import android.graphics.Rect;
import android.graphics.RectF;

/** Conversions from the binary presentation's units to DrawingML's. */
public final class Units {
    private Units() {
    }

    /** EMU per master unit (576 master units to the inch, 914400 EMU to the inch). */
    public static final int EMU_PER_MASTER = 1587;

    /** Master units (1/576 inch) to EMU. */
    public static int masterToEmu(int master) {
        return (int) Math.round(master * 914400.0 / 576.0);
    }

    /** A rectangle in master units to EMU. */
    public static Rect toEmuRect(RectF master) {
        return new Rect((int) Math.round(master.left * 914400.0 / 576.0), (int) Math.round(master.top * 914400.0 / 576.0),
                (int) Math.round(master.right * 914400.0 / 576.0), (int) Math.round(master.bottom * 914400.0 / 576.0));
    }

    /** A 16.16 fixed point fraction to DrawingML's 1/1000 of a percent (0x8000 → 50000). */
    public static int fixedToPercent(int fixed) {
        return (int) Math.round(fixed * 100000.0 / 65536.0);
    }

    /** A rotation as the binary files store it (16.16 fixed point degrees) to 1/60000 degree. */
    public static int toAngle(int fixedDegrees) {
        return (int) Math.round(fixedDegrees / 65536.0 * 60000.0);
    }
}
