/*
 * Embeds a TrueType font into a PDF as a Type0 font with Identity-H encoding. glyphIndexFor maps
 * each drawn codepoint to the code written in content streams and records the glyphs used. The
 * write methods then turn those records into a ToUnicode CMap, a font descriptor, a font file
 * stream and the font dictionary. When FontManager enables subset encoding for the font, used
 * glyphs are renumbered 1, 2, 3 in order of first use, and glyphToIndex and charToGlyph drive both
 * the CMap and the widths. All font data, names and metrics come from FontManager by fontPath.
 */
package com.dalnevia.office.pdfExport;

import android.util.SparseIntArray;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.dalnevia.office.fonts.FontManager;
import com.dalnevia.office.fonts.ISfntlyLib;

import java.io.BufferedOutputStream;
import java.io.IOException;

public final class EmbeddedFont extends FontWriter.FontEntry {
    /**
     * Thrown if the font does not allow embedding.
     */
    public static class FontEmbeddingNotAllowedException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public String _fontName = null;
    }
    /**
     * Object references stay -1 until the matching writer.addObject call assigns them.
     */
    private int fontDescriptorRef = -1;
    int fontFileRef = -1;
    String fontName;
    private int toUnicodeRef = -1;

    /**
     * When false, glyphIndexFor returns the font's own glyph ids and glyphToIndex stays empty.
     */
    private boolean subsetEncoding;
    /**
     * Font glyph id to subset code; codes are assigned densely from 1 to size().
     */
    SparseIntArray glyphToIndex = new SparseIntArray(64);
    /**
     * Codepoint to subset code. -1 marks a codepoint the font has no glyph for, and 0,
     * SparseIntArray's default, means it has not been looked up yet.
     */
    SparseIntArray charToGlyph = new SparseIntArray(64);
    public String fontPath;

    public EmbeddedFont(String fontName, String fontPath) {
        super(fontName);
        this.fontPath = fontPath;
        subsetEncoding = false;
        try {
            // If the check fails, subsetEncoding stays false and real glyph ids are used.
            subsetEncoding = FontManager.getInstance().isEncodingEnabled(fontPath);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
    /**
     * Write the font CMap
     */
    @Override
    protected void writeToUnicode(PdfWriter writer) {
        toUnicodeRef = writer.addObject(new PdfObject() {
            @Override
            protected void writeTo(PdfWriter writer) {
                EmbeddedFont font = EmbeddedFont.this;
                int count = font.glyphToIndex.size();
                // Sized count + 1 because subset codes start at 1; slot 0 stays unused.
                int[] unicodes = new int[count + 1];
                int s = font.charToGlyph.size();
                for (int i = 0; i < s; ++i) {
                    int ucsIndex = font.charToGlyph.valueAt(i);
                    // Entries of -1 are skipped. When several codepoints share one glyph, the
                    // lowest codepoint wins, because SparseIntArray iterates its keys in ascending
                    // order.
                    if (ucsIndex >= 0 && unicodes[ucsIndex] == 0) {
                        unicodes[ucsIndex] = font.charToGlyph.keyAt(i);
                    }
                }
                writer.beginStream();

                writer.writeRaw("/CIDInit /ProcSet findresource begin\n" + "12 dict begin\n" + "begincmap\n" + "/CIDSystemInfo\n" + "<< /Registry (Adobe)\n" + "/Ordering (UCS)\n"
                        + "/Supplement 0\n" + ">> def\n" + "/CMapName /Adobe-Identity-UCS def\n" + "/CMapType 2 def\n" + "1 begincodespacerange\n" + "<0000> <FFFF>\n"
                        + "endcodespacerange\n" + "1 beginbfrange\n");
                // One bfrange covers codes 1 to count, followed by an array of Unicode values. For
                // example, if "H" and "i" received codes 1 and 2, the range runs from 1 to 2 and
                // the array holds 0x48 and 0x69.
                writer.writeHex(1);
                writer.writeHex(count);
                writer.beginArray();
                for (int i = 1; i <= count; ++i) {
                    writer.writeHex(unicodes[i]);
                }
                writer.endArray();
                writer.writeRaw("endbfrange\n" + "endcmap\n" + "CMapName currentdict /CMap defineresource pop\n" + "end\n" + "end\n");

                writer.endStream();
            }
        });
    }

    @Override
    protected void writeFontObjects(PdfWriter writer) {
        // write font descriptor object
        fontDescriptorRef = writer.addObject(new PdfObject() {
            @Override
            protected void writeTo(PdfWriter writer) {
                EmbeddedFont font = EmbeddedFont.this;
                // Slots read below: 1 italic angle, 2 ascent, 3 descent, 4 cap height, 5 StemV, 6
                // to 9 the bounding box; slot 0 is not written.
                Float[] descriptor = { 1000f, 0f, 800f, -200f, 800f, 88f, 0f, -200f, 1000f, 800f };
                int flags = FontManager.getInstance().initDescriptor(descriptor, font.fontPath);

                writer.beginDict();
                writer.writeKey("FontDescriptor");
                writer.writeText("FontName");
                // fontName is set in writeFontDictionary, so this writeTo depends on that method
                // having run first.
                writer.writeText(font.fontName);
                writer.writeText("Flags");
                writer.writeInt(flags);
                writer.writeText("FontBBox");
                writer.writeBox(descriptor[6].floatValue(), descriptor[7].floatValue(), descriptor[8].floatValue(), descriptor[9].floatValue());
                writer.writeText("ItalicAngle");
                writer.writeNumber(descriptor[1].floatValue());
                writer.writeText("Ascent");
                writer.writeNumber(descriptor[2].floatValue());
                writer.writeText("Descent");
                writer.writeNumber(descriptor[3].floatValue());
                writer.writeText("CapHeight");
                writer.writeNumber(descriptor[4].floatValue());
                writer.writeText("StemV");
                writer.writeNumber(descriptor[5].floatValue());
                writer.writeText("FontFile2");
                // fontFileRef is assigned only after this addObject call returns, so the reference
                // is valid only if this writeTo runs after writeFontObjects has finished.
                writer.writeRef(font.fontFileRef);
                writer.endDict();
            }
        });

        // write font stream object
        fontFileRef = writer.addObject(new PdfObject() {
            @Override
            protected void writeTo(PdfWriter writer) {
                EmbeddedFont font;
                font = EmbeddedFont.this;
                try {
                    ISfntlyLib sfntlyLib;
                    sfntlyLib = FontManager.getInstance();

                    PdfStream stream;
                    SparseIntArray charToGlyphMap;
                    BufferedOutputStream out;
                    FontStreamWriter fontStreamWriter;

                    charToGlyphMap = font.glyphToIndex;
                    stream = new PdfStream();
                    // Length1 points to a separate stream object rather than holding a number,
                    // because the length of the font data is not known until defineFontStream has
                    // written it.
                    int streamRef = writer.addObject(stream);
                    writer.beginStreamDict();
                    writer.writeText("Length1");
                    writer.writeRef(streamRef);
                    writer.writeText("Filter");
                    writer.writeText("FlateDecode");
                    writer.endDict();
                    writer.beginStreamData();
                    out = new BufferedOutputStream(new PdfWriter.OutputStreamAdapter(writer));
                    fontStreamWriter = new FontStreamWriter(writer, out, stream);

                    // glyphToIndex tells the library which glyphs were used and which codes they
                    // received.
                    sfntlyLib.defineFontStream(charToGlyphMap, fontStreamWriter, font.fontPath);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    // Every failure leaves as a WriteException whose cause is an IOException,
                    // wrapping other exception types.
                    throw new PdfWriter.WriteException(e instanceof IOException ? (IOException) e : new IOException(e));
                }
            }
        });
    }

    /**
     * Returns the code to write for a codepoint, with 0 meaning no glyph. A cached positive code
     * is returned directly and a cached -1 becomes 0. Otherwise FontManager is asked, and in
     * subset mode a new glyph gets the next dense code.
     */
    public int glyphIndexFor(int codepoint) {
        int ucsIndex = charToGlyph.get(codepoint);
        if (ucsIndex != 0) {
            return ucsIndex < 0 ? 0 : ucsIndex;
        }
        int glyphIndex = FontManager.getInstance().glyphForCodepoint(codepoint, fontPath);
        if (glyphIndex == 0) {
            charToGlyph.put(codepoint, -1);
            return 0;
        } else {
            // Without subsetting, the raw glyph id is returned without caching, so later calls ask
            // FontManager again.
            if (!subsetEncoding) {
                return glyphIndex;
            }
            ucsIndex = glyphToIndex.get(glyphIndex);
            if (ucsIndex != 0) {
                charToGlyph.put(codepoint, ucsIndex);
            } else {
                // For example, with glyphs 36 and 72 already holding codes 1 and 2, a new glyph 55
                // gets code 3; another codepoint that maps to glyph 36 reuses code 1 through the
                // branch above.
                ucsIndex = glyphToIndex.size() + 1;
                glyphToIndex.put(glyphIndex, ucsIndex);
                charToGlyph.put(codepoint, ucsIndex);
            }
            return ucsIndex;
        }
    }

    @Override
    protected void writeFontDictionary(PdfWriter writer) {
        try {
            FontManager.getInstance().loadFont(fontPath);
            if (!FontManager.getInstance().checkEmbedding(fontPath)) {
                // Thrown before anything is written, so no partial dictionary is emitted.
                FontEmbeddingNotAllowedException e = new FontEmbeddingNotAllowedException();
                throw e;
            }

            fontName = FontManager.getInstance().getFontName(fontPath);
            writer.beginDict();
            writer.writeKey("Font");
            writer.writeText("Subtype");
            writer.writeText("Type0");
            writer.writeText("BaseFont");
            writer.writeText(fontName);
            writer.writeText("Encoding");
            writer.writeText("Identity-H");
            writer.writeText("DescendantFonts");
            writer.beginArray();
            writer.beginDict();
            writer.writeKey("Font");
            writer.writeText("Subtype");
            writer.writeText("CIDFontType2");
            writer.writeText("BaseFont");
            writer.writeText(fontName);
            writer.writeText("CIDSystemInfo");
            writer.beginDict();
            writer.writeText("Registry");
            writer.writeName("Adobe");
            writer.writeText("Ordering");
            writer.writeName("Identity");
            writer.writeText("Supplement");
            writer.writeInt(0);
            writer.endDict();
            writer.writeText("FontDescriptor");
            writer.writeRef(fontDescriptorRef);
            // One slot per subset code plus slot 0, matching the code range 0 to size().
            int[] widths = new int[this.glyphToIndex.size() + 1];
            writeWs: {
                float w = 0;
                try {
                    // The returned value is the divisor that scales widths to the PDF's 1000-unit
                    // glyph space. If the call fails, the W entry is left out entirely.
                    w = FontManager.getInstance().getAdvancedWidths(widths, this.glyphToIndex, fontPath);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    break writeWs;
                }
                writer.writeText("W");
                writer.beginArray();
                boolean firstRangeElementWritten = false;
                // Runs of equal widths become "first last width" and single widths are grouped as
                // "first [w ...]". For example, widths 0, 500, 500, 600 with w = 1000 give 0 [0] 1
                // 2 500 3 [600].
                for (int i = 0, rangeLen = 0, currWidth; i < widths.length; i += rangeLen) {
                    currWidth = widths[i];
                    // create a range which will encompass all identical values
                    rangeLen = 1;
                    while (i + rangeLen < widths.length && currWidth == widths[i + rangeLen]) {
                        ++rangeLen;
                    }
                    // if rangeLen is 1, no range was found
                    if (rangeLen > 1) {
                        // close an unclosed range
                        if (firstRangeElementWritten) {
                            writer.endArray();
                            firstRangeElementWritten = false;
                        }
                        writer.writeInt(i);
                        writer.writeInt(i + rangeLen - 1);
                    } else if (!firstRangeElementWritten) {
                        writer.writeInt(i);
                        writer.beginArray();
                        firstRangeElementWritten = true;
                    }
                    writer.writeNumber(1000.0F * widths[i] / w);
                }
                if (firstRangeElementWritten) {
                    writer.endArray();
                }
                writer.endArray();
            }
            writer.endDict();
            writer.endArray();
            writer.writeText("ToUnicode");
            writer.writeRef(toUnicodeRef);
            writer.endDict();
        } catch (FontEmbeddingNotAllowedException e) {
            // Rethrown unchanged so callers can tell a font that forbids embedding apart from
            // write failures.
            throw e;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            // Other failures leave as a WriteException that keeps the original cause.
            throw new PdfWriter.WriteException(e instanceof IOException ? (IOException) e : new IOException(e));
        }
    }
}
