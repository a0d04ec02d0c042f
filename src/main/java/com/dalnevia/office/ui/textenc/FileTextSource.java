/*
 * Supplies preview text for a file by reading at most its first 8192 bytes once, in the
 * constructor, then decoding them on demand in a chosen or detected charset. Each decodeText call
 * rewinds the same byte view and refills the same char buffer, so calls must not overlap.
 * Subclasses supply a fallback encoding guess and an error hook that can run during construction.
 */
package com.dalnevia.office.ui.textenc;

import com.dalnevia.office.util.EncodingDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public abstract class FileTextSource implements TextEncodingPreview.TextPreviewSource
{
	/**
	 * Held weakly, so one builder is reused across previews but can still be collected between
	 * them.
	 */
	private WeakReference<StringBuilder>	builderCache;
	
	public String						encoding;
	private byte[]						buffer	= new byte[8192];
	private int							byteCount;
	private boolean						fullyRead;
	private ByteBuffer					byteView;
	private CharBuffer					charBuffer;
	
	
	protected FileTextSource(File file)
	{
		// only the head of the file is read for the preview
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(file);
			byteCount = fis.read(buffer);
			if (byteCount < 0)
			{
				byteCount = 0; 
				fullyRead = true;
			}
			else
			{
				// A short read counts as the end of the file; after a full 8192-byte read one more
				// byte is probed, so a file of exactly 8192 bytes is still marked fully read.
				fullyRead = byteCount < buffer.length || fis.read() < 0;
			}

			this.byteView = ByteBuffer.wrap(this.buffer, 0, byteCount);
			this.charBuffer = CharBuffer.allocate(byteCount);
		}
		catch (IOException ex)
		{
			// Runs inside this constructor, before subclass fields are set; byteView and
			// charBuffer then hold only the bytes read before the error.
			this.byteView = ByteBuffer.wrap(this.buffer, 0, byteCount);
			this.charBuffer = CharBuffer.allocate(byteCount);
			onError(ex);
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}		
	}
	
	@Override
	public final void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}
	
	@Override
	public final CharSequence decodeText(String encoding)
	{
		String enc;
		// A null or empty name, as sent by the Default entry, falls back to detection over the
		// buffered bytes.
		if (encoding != null && encoding.length() > 0)
		{
			enc = EncodingDetector.toCharsetName(encoding);
		}
		else
		{
			EncodingDetector.EncodingResult encResult = new EncodingDetector.EncodingResult();
			EncodingDetector.detect(buffer, byteCount, encResult, true, fullyRead);
			enc = encResult.encoding;
		}
		
		this.byteView.rewind();
		this.charBuffer.clear();
		Charset charset = Charset.forName(enc);
		CharsetDecoder dec = charset.newDecoder();
		dec.onMalformedInput(CodingErrorAction.REPLACE);
		dec.onUnmappableCharacter(CodingErrorAction.REPLACE);
		// Malformed or unmappable input becomes the replacement string; unless the file was fully
		// read, endOfInput is false, so a multibyte sequence cut off at the buffer end is left
		// undecoded instead of replaced.
		dec.decode(this.byteView, this.charBuffer, fullyRead);
		this.charBuffer.limit(this.charBuffer.position());
		this.charBuffer.rewind();
		
		CharSequence s = this.charBuffer;
		String replacementStr = dec.replacement();

		// copy into a reused builder only once a character has to be replaced
		StringBuilder sb = null;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (EncodingDetector.shouldReplace(c))
			{
				if (sb == null)
				{
					int capacity = s.length();
					sb = builderCache == null ? null : builderCache.get();
					if (sb == null)
					{
						sb = new StringBuilder(capacity);
						builderCache = new WeakReference<StringBuilder>(sb);
					}
					else
					{
						sb.delete(0, sb.length());
						sb.ensureCapacity(capacity);
					}
					// On the first replaced char the untouched prefix before it is copied; after
					// that every char is appended one by one.
					sb.append(s, 0, i);
				}
				sb.append(replacementStr);
			}
			else if (sb != null)
				sb.append(c);
		}
		
		String result = sb == null ? s.toString() : sb.toString();
		if (result == null)	
			return null;
		
		// drop a trailing partial line
		String text = result.trim();
		int lastNl = text.lastIndexOf('\n');
		// The tail after the last newline is cut only if that newline lies past half the byte
		// count: with 8192 bytes, a newline at index 5000 drops what follows it, while one at 3000
		// keeps the whole text.
		if (lastNl > byteCount / 2)
		{
			text = text.substring(0, lastNl);
		}
		text = text.replace("\r", "");
		return text;
	}
	
	@Override
	public final String getDefaultEncoding()
	{
		EncodingDetector.EncodingResult encResult = new EncodingDetector.EncodingResult();
		EncodingDetector.detect(buffer, byteCount, encResult, false, fullyRead);
		// When the detector gives no encoding, the subclass's own guess is used.
		return encResult.encoding != null ? encResult.encoding : detectEncoding();
	}
		
	public abstract String detectEncoding();
	public abstract void onError(Throwable error);
}
