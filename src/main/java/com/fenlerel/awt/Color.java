package com.fenlerel.awt;

/**
 * A colour as one 32-bit ARGB value, with the app's named colours (list row backgrounds).
 */
public class Color
    {
    public static final Color evenRowBackground = new Color(0xFFFFFFFF);
    public static final Color oddRowBackground = new Color(0xFFF0F0F0);

    public int _argb;

    public Color(int argb)
        {
        _argb = argb;
        }
    }
