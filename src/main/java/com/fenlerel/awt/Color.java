package com.fenlerel.awt;

/**
 * A colour as one 32-bit ARGB value, with the app's named colours (list row backgrounds).
 */
public class Color
    {
    public static final Color evenRowBackground = new Color(0xFFFFFFFF);
    public static final Color oddRowBackground = new Color(0xFFF0F0F0);
    /** Text and lines that name no colour of their own. */
    public static final Color DEFAULT = new Color(0xFF000000);
    /** Fully transparent: nothing is painted. */
    public static final Color NONE = new Color(0x00000000);
    public static final Color WHITE = new Color(0xFFFFFFFF);
    public static final Color GRAY = new Color(0xFF808080);
    /** Table cells that name no fill of their own. */
    public static final Color DEFAULT_CELL_FILL = new Color(0xFFE7ECF6);

    public int _argb;

    public Color(int argb)
        {
        _argb = argb;
        }

    /**
     * A colour as the binary office formats store one: 0xAABBGGRR (red in the low byte); with
     * hasAlpha false it is opaque.
     */
    public Color(int abgr, boolean hasAlpha)
        {
        int a = hasAlpha ? abgr >>> 24 : 0xFF;
        _argb = a << 24 | (abgr & 0xFF) << 16 | (abgr & 0xFF00) | (abgr >> 16 & 0xFF);
        }

    public Color(int r, int g, int b)
        {
        this(r, g, b, 255);
        }

    public Color(int r, int g, int b, int a)
        {
        _argb = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
        }

    public int getRed()
        {
        return _argb >> 16 & 0xFF;
        }

    public int getGreen()
        {
        return _argb >> 8 & 0xFF;
        }

    public int getBlue()
        {
        return _argb & 0xFF;
        }

    public int getAlpha()
        {
        return _argb >>> 24;
        }

    /** The colour as RRGGBB hex digits. */
    @Override
    public String toString()
        {
        return String.format("%06X", _argb & 0xFFFFFF);
        }

    @Override
    public boolean equals(Object o)
        {
        return o instanceof Color && ((Color) o)._argb == _argb;
        }

    @Override
    public int hashCode()
        {
        return _argb;
        }
    }
