package com.fenlerel.pdf;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;

import java.io.IOException;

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
	
	private int init()
	{
		_handle = PDFHandles.handleOf(null, this);
		return PDFError.PDF_NO_ERROR;
	}

	private void destroy()
	{
		PDFHandles.release(this);
	}

	/**
	 * Reads the font's naming table with the font parser of PDFBox.
	 */
	private String getTrueTypePostscriptNameNative(String fontFile, int[] errorCode)
	{
		try
		{
			TrueTypeFont font = new TTFParser().parse(new RandomAccessReadBufferedFile(fontFile));
			try
			{
				errorCode[0] = PDFError.PDF_NO_ERROR;
				return font.getNaming().getPostScriptName();
			}
			finally
			{
				font.close();
			}
		}
		catch (IOException e)
		{
			errorCode[0] = PDFError.PDF_ERR_INVALID_FORMAT;
			return null;
		}
	}
	private long _handle;
	
}
