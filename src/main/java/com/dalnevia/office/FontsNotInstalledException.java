package com.dalnevia.office;

/**
 * No font with glyphs to offer is installed (the symbol table has nothing to show).
 */
public class FontsNotInstalledException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FontsNotInstalledException()
    {
        super();
    }

    public FontsNotInstalledException(Throwable cause)
    {
        super(cause);
    }
}
