/*
 * Detects an image type by checking a stream's leading bytes against a fixed, ordered list of
 * signatures, returning the first match's MimeType or UNKNOWN. Each signature pairs a MimeType
 * with a byte pattern and an offset. detect marks, reads and resets the stream for every
 * signature, so each check starts at the same position.
 */
package com.dalnevia.office.pdf;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public final class ImageFormat
{
  /**
   * Signatures are checked in the order they are added, and the first match wins, so an earlier
   * entry takes precedence over later ones.
   */
  private static final ArrayList<ImageSignature> SIGNATURES = new ArrayList<>();
  
  static
  {
    SIGNATURES.add(new ImageSignature(MimeType.BMP, new byte[] { 66, 77 }));
    SIGNATURES.add(new ImageSignature(MimeType.PNG, new byte[0]));
    SIGNATURES.add(new ImageSignature(MimeType.JPEG, new byte[0]));
    SIGNATURES.add(new ImageSignature(MimeType.GIF87, new byte[0]));
    SIGNATURES.add(new ImageSignature(MimeType.GIF89, new byte[0]));
  }
  
  // Compares the leading bytes of the stream with the known signatures; the stream position is restored
  public static MimeType detect(BufferedInputStream stream)
    throws IOException
  {
    MimeType type = MimeType.UNKNOWN;
    
    Iterator<ImageSignature> iterator = SIGNATURES.iterator();
    while (iterator.hasNext())
    {
      ImageSignature signature = iterator.next();
      
      int length = signature.magic.length;
      // The mark limit covers the offset plus the pattern length, so the reset below still works
      // after the read.
      stream.mark(signature.offset + length);
      byte[] header = new byte[length];
      
      // Reading fewer bytes than the pattern length, for example near the end of the stream,
      // counts as no match rather than an error.
      int read = stream.read(header, signature.offset, length);
      int matches;
      if (read == length) {
        matches = 1;
      } else {
        matches = 0;
      }
      // The reset comes before the comparison, whatever its result, so both the next signature and
      // the caller see the stream at its starting position.
      stream.reset();
      if (matches != 0) {
        if (Arrays.equals(signature.magic, header)) {
          matches = 1;
        } else {
          matches = 0;
        }
      }
      if (matches != 0) {
        type = signature.format;
        break;
      }
    }
    return type;
  }
  
  /**
   * GIF87 and GIF89 share the value "gif", and UNKNOWN carries null, so callers of getValue must
   * handle a null result.
   */
  public static enum MimeType
  {
    BMP("bmp"),
    JPEG("jpeg"),
    PNG("png"),
    GIF87("gif"),
    GIF89("gif"),
    UNKNOWN(null);
    
    String _value;
    
    private MimeType(String value)
    {
      _value = value;
    }
    
    public final String getValue()
    {
      return _value;
    }
  }
  
  private static final class ImageSignature
  {
    byte[] magic;
    ImageFormat.MimeType format;
    /**
     * The offset is 0 for every entry in SIGNATURES, because each is built with the two-argument
     * constructor.
     */
    int offset;
    
    ImageSignature(ImageFormat.MimeType format, byte[] magic)
    {
      this(format, magic, 0);
    }
    
    private ImageSignature(ImageFormat.MimeType format, byte[] magic, int offset)
    {
      this.format = format;
      this.magic = magic;
      this.offset = offset;
    }
  }
}
