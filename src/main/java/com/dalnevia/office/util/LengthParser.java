package com.dalnevia.office.util;

/**
 * Lengths and angles of the presentation formats: master units (576 to the inch), EMU (914400 to
 * the inch), and angles in 1/65536 degrees (binary) or 1/60000 degrees (DrawingML).
 */
public final class LengthParser {
    private static final double EMU_PER_MASTER_UNIT = 914400.0 / 576.0;

    private LengthParser() {
    }

    /**
     * An XML length with its unit ("2.5cm", "10mm", "1in", "12pt", "3pc", "96px", or EMU without a
     * unit) as EMU; 0 when it is not a length.
     */
    public static int parse(String length) {
        if (length == null) return 0;
        String s = length.trim();
        int end = s.length();
        while (end > 0 && Character.isLetter(s.charAt(end - 1))) end--;
        double value;
        try {
            value = Double.parseDouble(s.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
        String unit = s.substring(end).toLowerCase(java.util.Locale.ENGLISH);
        double perUnit = "cm".equals(unit) ? 360000 : "mm".equals(unit) ? 36000 : "in".equals(unit) ? 914400
                : "pt".equals(unit) ? 12700 : "pc".equals(unit) ? 152400 : "px".equals(unit) ? 9525 : 1;
        return (int) Math.round(value * perUnit);
    }

    /** Master units as EMU. */
    public static int convertLength(int masterUnits) {
        return (int) Math.round(masterUnits * EMU_PER_MASTER_UNIT);
    }

    /** EMU as master units. */
    public static int fromEmu(int emu) {
        return (int) Math.round(emu / EMU_PER_MASTER_UNIT);
    }

    /** EMU as master units (a slide size). */
    public static int toPixels(int emu) {
        return fromEmu(emu);
    }

    /** A binary angle (1/65536 degree) as a DrawingML angle (1/60000 degree). */
    public static int convertAngle(int angle) {
        return (int) Math.round(angle / 65536.0 * 60000.0);
    }

    /** A DrawingML angle brought into 0..21600000 (a full turn). */
    public static int normalizeAngle(int angle) {
        int a = angle % 21600000;
        return a < 0 ? a + 21600000 : a;
    }

    // --- the shared clipboard's lengths: EMU throughout

    /** A length (EMU) as the clipboard writes it. */
    public static int toLengthUnits(int emu) {
        return emu;
    }

    /** A length the clipboard wrote, in EMU. */
    public static int fromLengthUnits(int length) {
        return length;
    }

    /** A size in master units as the clipboard writes it (EMU). */
    public static int toSizeUnits(float masterUnits) {
        return Math.round((float) (masterUnits * EMU_PER_MASTER_UNIT));
    }

    /** A size the clipboard wrote, as a length (EMU). */
    public static int fromSizeUnits(int size) {
        return size;
    }
}
