/*
 * Reads font files with the sfntly library, either by scanning the raw table directory of a stream
 * or by loading whole fonts. findTableRecord and seekToTable work as a pair: the first walks the
 * directory from the start of the stream, the second skips forward to the matched table, so
 * loadCMap, loadTable and hasTable can reach one table without parsing the rest. readStyle builds
 * on loadTable, collectGlyphs loads the full font to list code points by Unicode block, and
 * subsetFont writes a reduced font in two subsetting passes.
 */
package com.fenlerel.remote;

import android.os.Environment;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;
import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.data.FontInputStream;
import com.google.typography.font.sfntly.data.WritableFontData;
import com.google.typography.font.sfntly.table.core.CMap;
import com.google.typography.font.sfntly.table.core.CMapTable;
import com.google.typography.font.sfntly.table.core.FontHeaderTable;
import com.google.typography.font.sfntly.table.core.OS2Table;
import com.google.typography.font.sfntly.table.core.CMapReader;
import com.google.typography.font.sfntly.table.Header;
import com.google.typography.font.sfntly.table.Table;
import com.google.typography.font.tools.subsetter.Subsetter;
import com.google.typography.font.tools.subsetter.RenumberingSubsetter;
import com.google.typography.font.tools.subsetter.TableSubsetter;
import com.google.typography.font.tools.fontinfo.UnicodeBlockData;
import com.dalnevia.office.fonts.FontsManager;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FontUtilsRemote {
	/**
	 * Set once at class load from the platform system root, with a fixed path when the root is
	 * null; both values end in a slash so file names can be appended directly.
	 */
	public static String fontsDir;
	static {
		File rootDirectory = Environment.getRootDirectory();
		if (rootDirectory == null) {
			fontsDir = "/system/fonts/";
		} else {
			fontsDir = rootDirectory.getPath() + "/fonts/";
		}
	}

	/**
	 * Raised when a table record is missing or lies behind the current stream position; readStyle
	 * catches it to fall back from OS/2 to head.
	 */
	public static class FontDataNotFoundException extends IOException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Reads a Unicode subtable through CMapReader. A missing cmap record, an offset already
	 * passed, or no Unicode subtable all end in FontDataNotFoundException.
	 */
	public static CMap loadCMap(String path) throws IOException {
		FileInputStream inputStream = null;
		BufferedInputStream bufferedInputStream = null;
		try {
			inputStream = new FileInputStream(path);
			bufferedInputStream = new BufferedInputStream(inputStream, 4096);
			FontInputStream data = new FontInputStream(bufferedInputStream);
			Header tableHeader = FontUtilsRemote.findTableRecord(Tag.cmap, data);
			if (!seekToTable(tableHeader, data)) {
				throw new FontDataNotFoundException();
			}
			CMap cmap = CMapReader.readUnicodeCMap(data);
			if (cmap == null) {
				throw new FontDataNotFoundException();
			}
			return cmap;
		} finally {
			// Closing the buffered wrapper also closes the file stream beneath it, so one close is
			// enough; close errors are printed rather than rethrown so they cannot replace the
			// result or the original exception.
			try {
				if (bufferedInputStream != null) {
					bufferedInputStream.close();
				} else if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception exception) {
				ThrowableExtension.printStackTrace(exception);
			}
		}
	}

	/**
	 * The stream must be at the very start of the file. The 12-byte offset table is read as 4
	 * skipped bytes, a 2-byte table count and 6 more skipped bytes. Each directory record is 16
	 * bytes; on a mismatch only the 4-byte tag has been read, so 12 bytes are skipped to reach the
	 * next one. Returns null when no tag matches.
	 */
	private static Header findTableRecord(int tableTag,
			FontInputStream buffer) throws IOException {
		buffer.skip(4L);
		int nTables = buffer.readUShort();
		buffer.skip(6L);
		for (int i = 0; i < nTables; ++i) {
			int tag = buffer.readLong();
			if (tag == tableTag) {
				// On a match the stream is left just after this record, which seekToTable uses to
				// work out the remaining skip.
				long checksum = buffer.readULong();
				int offset = buffer.readLong();
				int length = buffer.readLong();
				return new Header(tag,
						checksum,
						offset,
						length);
			}
			buffer.skip(12L);
		}
		return null;
	}

	/**
	 * The stream only moves forward, so the skip is the table offset minus the current position:
	 * an offset of 300 with the stream at 28 skips 272 bytes. A null header or a negative distance
	 * returns false without moving.
	 */
	private static boolean seekToTable(Header tableHeader,
			FontInputStream buffer) throws IOException {
		if (tableHeader != null) {
			long offset = tableHeader.offset - buffer.position;
			if (offset >= 0) {
				buffer.skip(offset);
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies exactly the record's length into a writable buffer and lets sfntly's builder choose
	 * the table class from the header tag, so callers cast the result to the concrete type.
	 */
	public static Table loadTable(int tableTag, String path) throws IOException {
		FileInputStream inputStream = null;
		BufferedInputStream bufferedInputStream = null;
		try {
			inputStream = new FileInputStream(path);
			bufferedInputStream = new BufferedInputStream(inputStream, 1024);
			FontInputStream data = new FontInputStream(bufferedInputStream);
			Header tableHeader = findTableRecord(tableTag, data);
			if (!seekToTable(tableHeader, data)) {
				throw new FontDataNotFoundException();
			}
			WritableFontData fontData = WritableFontData
					.createWritableFontData(tableHeader.length);
			fontData.copyFrom(data, tableHeader.length);
			return Table.Builder.getBuilder(
					tableHeader,
					fontData)
					.build();
		} finally {
			try {
				if (bufferedInputStream != null) {
					bufferedInputStream.close();
				} else if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException exception) {
				ThrowableExtension.printStackTrace(exception);
			}
		}
	}

	/**
	 * glyphIds lists old glyph ids in their new order, so entry i becomes glyph i of the output.
	 * The first pass renumbers glyphs and drops tables tied to layout, kerning and vertical
	 * metrics; the second, run on the renumbered font, drops hinting programs and some of the same
	 * tables. os is written but not closed here.
	 */
	public static void subsetFont(Font font, List<Integer> glyphIds,
			OutputStream os) throws IOException {
		FontFactory fontFactory = new FontFactory();

		// The instance initializer runs after the superclass constructor has filled
		// tableSubsetters and removes every subsetter that handles cmap, so no cmap is rebuilt.
		RenumberingSubsetter glyphSubsetter = new RenumberingSubsetter(font, fontFactory) {
			{
				for (Iterator<TableSubsetter> it = tableSubsetters.iterator(); it.hasNext();) {
					TableSubsetter subsetTable = it.next();
					if (subsetTable.tagHandled(Tag.cmap)) {
						it.remove();
					}
				}
			}
		};
		glyphSubsetter.newToOldGlyphs = new ArrayList<Integer>(glyphIds);

		Set<Integer> tags = new HashSet<Integer>();
		tags.add(Tag.cmap);
		tags.add(Tag.GDEF);
		tags.add(Tag.GPOS);
		tags.add(Tag.GSUB);
		tags.add(Tag.hdmx);
		tags.add(Tag.kern);
		tags.add(Tag.VORG);
		tags.add(Tag.vhea);
		tags.add(Tag.vmtx);
		tags.add(Tag.DSIG);
		tags.add(Tag.intValue(new byte[] {}));
		tags.add(Tag.LTSH);
		glyphSubsetter.setRemoveTables(tags);
		Font glyphSubsetFont = glyphSubsetter
				.subset()
				.build();

		Subsetter binarySubsetter = new Subsetter(glyphSubsetFont, fontFactory);
		// The same set is reused for the second pass, so it must be cleared first.
		tags.clear();
		tags.add(Tag.fpgm);
		tags.add(Tag.prep);
		tags.add(Tag.cvt);
		tags.add(Tag.kern);
		tags.add(Tag.vhea);
		tags.add(Tag.vmtx);
		tags.add(Tag.DSIG);
		binarySubsetter.setRemoveTables(tags);
		Font subsetFont = binarySubsetter
				.subset()
				.build();

		fontFactory.serializeFont(subsetFont, os);
	}

	/**
	 * A font flagged both bold and italic returns 3. OS/2 fsSelection is preferred; head macStyle
	 * is read only when OS/2 cannot be found, and a missing head then propagates as the exception.
	 */
	public static int readStyle(String path) throws IOException {
		// bit 1: bold, bit 2: italic
		int style = 0;
		try {
			OS2Table os2 = (OS2Table) loadTable(
					Tag.OS_2, path);
			int fsSelection = os2.fsSelectionAsInt();
			if ((fsSelection & OS2Table.FsSelection.BOLD.mask()) != 0) {
				style |= 1;
			}
			if ((fsSelection & OS2Table.FsSelection.ITALIC.mask()) != 0) {
				style |= 2;
			}
		} catch (FontDataNotFoundException e) {
			FontHeaderTable head = (FontHeaderTable) loadTable(
					Tag.head, path);
			int macStyle = head.macStyleAsInt();
			if ((macStyle & FontHeaderTable.MacStyle.Bold.mask()) != 0) {
				style |= 1;
			}
			if ((macStyle & FontHeaderTable.MacStyle.Italic.mask()) != 0) {
				style |= 2;
			}
		}
		return style;
	}

	/**
	 * Fingerprinting is switched on before loading; the stream is closed even when parsing fails.
	 */
	private static Font[] loadFonts(String path) throws IOException {
		FontFactory fontFactory = new FontFactory();
		fontFactory.fingerprint = true;
		InputStream is = new FileInputStream(path);
		try {
			return fontFactory.loadFonts(is);
		} finally {
			is.close();
		}
	}

	/**
	 * Both outputs are cleared first, then the code points of the first loaded font's Windows
	 * Unicode cmap are walked, UCS-4 preferred over UCS-2. glyphIds receives the code points
	 * themselves, and glyphMap maps each block name to the running count at the first code point
	 * seen in that block.
	 */
	public static void collectGlyphs(String path, List<Integer> glyphIds,
			Map<String, Integer> glyphMap) throws IOException {
		glyphIds.clear();
		glyphMap.clear();

		Font[] fonts = FontUtilsRemote.loadFonts(FontsManager.getFontEntry(path, 0).filePath);
		if (fonts.length > 0) {
			Font font = fonts[0];
			Table generalTable = font.getTable(Tag.cmap);
			if (generalTable == null) {
				throw new RuntimeException("Font has no "
						+ Tag.stringValue(Tag.cmap) + " table");
			}
			CMapTable cmapTable = (CMapTable) generalTable;
			CMap cmap = cmapTable.cmap(Font.PlatformId.Windows
					.value(), Font.WindowsEncodingId.UnicodeUCS4
					.value());
			if (cmap == null) {
				cmap = cmapTable.cmap(Font.PlatformId.Windows
						.value(), Font.WindowsEncodingId.UnicodeUCS2
						.value());
			}
			if (cmap == null) {
				throw new UnsupportedOperationException("Font has no UCS-4 or UCS-2 cmap");
			}
			int glyphId = 0;
			// block_base is the last code point of the current block; the while loop below only
			// moves forward, so it relies on code points arriving in ascending order.
			int block_base = UnicodeBlockData.getBlockEnd(0);
			String block_name = UnicodeBlockData.getBlockName(0);
			int blockNumber = 0;
			for (Iterator<Integer> ch_it = cmap.iterator(); ch_it.hasNext();) {
				int ch = ch_it.next();
				if (ch != 0) {
					while (block_base < ch) { // empty block(s)
						++blockNumber;
						block_base = UnicodeBlockData
								.getBlockEnd(blockNumber);
						block_name = UnicodeBlockData
								.getBlockName(blockNumber);
					}
					// block 155 is skipped
					if (blockNumber != 155) {
						glyphIds.add(ch);

						if (!glyphMap.containsKey(block_name)) {
							glyphMap.put(block_name, glyphId);
						}
					}
				}

				// glyphId counts every iterated code point, skipped ones included, so glyphMap
				// values can exceed positions in glyphIds: if code point 0 comes first and then
				// 'A', 'A' sits at index 0 of glyphIds but its block maps to 1.
				++glyphId;
			}
		}
	}

	/**
	 * Reads only the table directory without seeking; any IOException, including a missing file,
	 * yields false.
	 */
	public static boolean hasTable(int tableTag, String path) {
		Header tableHeader = null;
		try {
			InputStream is = new FileInputStream(path);
			try {
				tableHeader = findTableRecord(tableTag,
						new FontInputStream(is));
			} finally {
				is.close();
			}
		} catch (IOException e) {
			// an unreadable file counts as having no such table
		}
		return tableHeader != null;
	}

	/**
	 * Needs both the loca and glyf records, the tables of TrueType outlines; each check reopens
	 * the file.
	 */
	public static boolean hasGlyphTables(String path) {
		return hasTable(Tag.loca, path)
				&& hasTable(Tag.glyf, path);
	}
}
