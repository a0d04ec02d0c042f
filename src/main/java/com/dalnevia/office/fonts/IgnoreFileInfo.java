package com.dalnevia.office.fonts;

import java.io.Serializable;

/**
 * Data structure holding the information for the ignore files info
 */
public class IgnoreFileInfo implements Serializable {
	/**
	 * Fixed so stored instances stay readable. Changing it makes saved data fail to deserialize.
	 */
	private static final long serialVersionUID = 8013616746363304568L;

	private String _fontName;

    private int _style;

    /**
     * Leaves the font name null and the style 0.
     */
    public IgnoreFileInfo()
    {
        _fontName = null;
        _style    = 0;
    }

    public IgnoreFileInfo(String fontName, int style)
    {
        _fontName = fontName;
        _style  = style;

    }

}
