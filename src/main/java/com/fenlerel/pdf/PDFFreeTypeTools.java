package com.fenlerel.pdf;

/**
 * {@code PDFFreeTypeTools} is a tool for getting properties of fonts. For the time being
 * you can get only PostScript name of TrueType fonts.
 */
public class PDFFreeTypeTools
{

	/**
	 * Creates a {@code PDFFreeTypeTools} instance.
	 * @throws PDFError if an error occurred while creating the object
	 */
	public PDFFreeTypeTools() throws PDFError
	{
		PDFError.throwError(init());
	}

	/**
	 * The native handle is released only on finalization.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}	
	
	/**
	 * Gets PostScript name of TrueType font.
	 * @param fontFile font file
	 * @return PostScript name of the font
	 * @throws PDFError if an error occured while processing the font
	 */
	public String getTrueTypePostscriptName(String fontFile) throws PDFError
	{
		// The native call reports its status through this one-element array. The status is checked
		// by PDFError.throwError before the name is returned.
		int[] errorCode = new int[1];
		String res = getTrueTypePostscriptNameNative(fontFile, errorCode);
		PDFError.throwError(errorCode[0]);
		return res;
	}
	
	private native int init();
	private native void destroy();
	private native String getTrueTypePostscriptNameNative(String fontFile, int[] errorCode);
	private long _handle;
	
}
