/*
 * Reads a delimited text file into a new HSSF workbook with one sheet, on the loader thread. run
 * reads the separator settings, picks an encoding and feeds the file line by line to parseLine.
 * parseLine splits each line into fields and hands each non-empty one to setCell, which stores it
 * as a formula, boolean, formatted number or text. Both methods share the cellText builder and the
 * percent, decimal and grouped flags as scratch state, so they must not run concurrently.
 */
package com.dalnevia.office.excel.csv;

import android.content.Context;
import android.net.Uri;

import com.fenlerel.prefs.PreferenceFactory;
import com.fenlerel.tempFiles.TempFileFactory;
import com.dalnevia.office.excel.ExcelSettings;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.exceptions.FileCorruptedException;
import com.dalnevia.office.util.EncodingDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;

public final class CsvWorkbookLoader extends WorkbookLoader
{
	private File file2;
	/**
	 * Filled and cached by getEncoding; while null, run reads the file with FileReader.
	 */
	private String encoding = null;
	private Context context;
	private PreferenceFactory settings;

	private HSSFWorkbook workbook = null;
	private HSSFSheet sheet = null;
    /**
     * Reused by parseLine for quoted field text and by setCell for the normalised number and its
     * format pattern; each caller reads it before handing over to the other.
     */
    private StringBuilder cellText = null;

	private boolean percent = false;
	private boolean decimal = false;
	private boolean grouped = false;

	private char quoteChar = '\"';
	private char separator = ',';
	private char decimalSeparator = '.';
	/**
	 * An int so that -1 can mean "no group separator": a char widened to int is 0 to 65535, so it
	 * never matches -1.
	 */
	private int groupSeparator = -1;

	public CsvWorkbookLoader(Uri uri, LoadListener listener, Context context, TempFileFactory tempFiles)
	{
		super(listener, tempFiles);

		String path = uri.getPath();
		file2 = new File(path);
        this.context = context;
        this.settings = PreferenceFactory.get(ExcelSettings.PREFERENCES);
	}

	/**
	 * A default encoding from the settings wins over detection from the file contents. Any error
	 * is swallowed and leaves null, and null is not cached, so a later call tries again.
	 */
	public final String getEncoding()
	{
		if (encoding != null) return encoding;

		try
		{
			String defaultEncoding = ExcelSettings.getDefaultEncoding();
			if ((defaultEncoding != null) && (defaultEncoding.length() > 0))
			{
				encoding = EncodingDetector.normalize(defaultEncoding);
			}
			else
			{
				EncodingDetector.EncodingResult result = new EncodingDetector.EncodingResult();

				EncodingDetector.detect(file2, result);

				encoding = result.encoding;
			}
		}
		catch (Throwable tr)
		{
		}

		return encoding;
	}

	/**
	 * Empty or null values create no cell. A trimmed value that parses as a number becomes a
	 * numeric cell with a matching format. Any exception, such as NumberFormatException from
	 * parseDouble, lands in the catch, which stores the raw value as text.
	 */
	private void setCell(HSSFRow row, int col, String value)
	{
		if ((value == null) || (value.length() <= 0)) return;

		try
		{
			if (value.charAt(0) == '=')
			{
				String formulaStr = value.substring(1);

				HSSFCell cell = row.a(col, 2);

				cell.a(formulaStr);
			}
			else
			{
				String valueUC = value.toUpperCase();

				if (valueUC.compareTo("TRUE") == 0)
				{
					HSSFCell cell = row.a(col, 4);

					cell.a(true);
				}
				else if (valueUC.compareTo("FALSE") == 0)
				{
					HSSFCell cell = row.a(col, 4);

					cell.a(false);
				}
				else
				{
					String strValue = null;

					if ((value != null) && (value.length() > 0))
					{
						int len = value.length();

						int start = 0;
						int end = len;

						char chr = 0;

						for (start = 0; start < end; ++start)
						{
							chr = value.charAt(start);

							if (!Character.isWhitespace(chr)) break;
						}

						for (end = len; --end > start; )
						{
							chr = value.charAt(end);

							if (!Character.isWhitespace(chr)) break;
						}

						// leaving this block early keeps strValue null, so the value is stored as text
						numeric:
						if (start <= end)
						{
							// a trailing '%' marks a percentage and is left out of the number
							percent = (chr == '%');

							// end becomes exclusive here; with '%', the old end already leaves out
							// the sign, and a lone '%' is not a number.
							if (!percent) ++end;
							else
							{
								if (start == end) break numeric;
							}

							grouped = false;
							decimal = false;

							if ((cellText != null) && (cellText.length() > 0)) cellText.setLength(0);

							int lastIndex = start;

							// strip group separators and turn the decimal separator into '.'
							for (int index = start; index < end; ++index)
							{
								char grpChr = value.charAt(index);

								if ((grpChr == groupSeparator) || (grpChr == decimalSeparator))
								{
									// A separator at the start or right after another keeps the
									// value as text, so '.5' and '1,,2' are not numbers.
									if (lastIndex >= index) break numeric;

									if (cellText == null) cellText = new StringBuilder();

									cellText.append(value, lastIndex, index);

									lastIndex = index + 1;

									decimal = (grpChr == decimalSeparator);

									if (decimal)
									{
										cellText.append('.');

										// Only the first decimal separator is converted; a second
										// one is copied as is and makes parseDouble fail.
										break;
									}

									grouped |= true;
								}
							}

							// Example with ',' grouping and '.' decimal: ' 1,234.50 ' gives
							// '1234.50', parsed as 1234.5, with the format '#,##0.00'.
							if ((cellText != null) && (cellText.length() > 0))
							{
								if (lastIndex < end)
								{

									cellText.append(value, lastIndex, end);
								}

								strValue = cellText.toString();
							}
							else if (lastIndex < end)
							{
								// No separator was seen, so the trimmed slice is used, or the
								// original string if nothing was trimmed; '45%' gives '45', stored
								// as 0.45 with the format '0%'.
								if ((lastIndex <= 0) && (end >= len))
								{
									strValue = value;
								}
								else
								{
									strValue = value.substring(lastIndex, end);
								}
							}
						}
					}

					if (strValue != null)
					{
						int len = strValue.length();

						if (len > 0)
						{
							double dbl = Double.parseDouble(strValue);

							if (percent) dbl /= 100.0D;

							// long values and values with leading zeros are kept as text
							if ((len > 9) || ((len > 1) && (strValue.charAt(0) == '0') && (Character.isDigit(strValue.charAt(1)))))
							{
								// '1234567890' (10 characters) and '007' stay text; '0.5' is
								// numeric because its second character is not a digit.
								HSSFRichTextString str = new HSSFRichTextString(strValue);

								HSSFCell cell = row.a(col, 1);

								cell.a(str);
							}
							else
							{
								// The pattern is '0', with '#,##' before it when grouped, '.00'
								// after it when decimal and '%' last when percent.
								int dataFormatID = 0;

								if (cellText == null) cellText = new StringBuilder();
									else
								{
									if (cellText.length() > 0) cellText.setLength(0);
								}

								if (grouped)
								{
									cellText.append('#');
									cellText.append(',');
									cellText.append("##");
								}

								cellText.append('0');

								if (decimal) cellText.append(".00");

								if (percent) cellText.append('%');

								String dataFormatStr = cellText.toString();

								dataFormatID = workbook.j.a().a(dataFormatStr);

								HSSFCellStyle cellStyle = workbook.q();

								cellStyle.a((short)dataFormatID);
								cellStyle.a(true);

								short styleID = workbook.a(cellStyle).a();

								HSSFCell cell = row.a(col, 0);

								cell.a(dbl);
								cell.a(styleID);
							}
						}
						else
						{
							HSSFRichTextString str = new HSSFRichTextString(value);

							HSSFCell cell = row.a(col, 1);

							cell.a(str);
						}
					}
					else
					{
						HSSFRichTextString str = new HSSFRichTextString(value);

						HSSFCell cell = row.a(col, 1);

						cell.a(str);
					}
				}
			}
		}
		catch (Throwable tr)
		{
			HSSFRichTextString str = new HSSFRichTextString(value);

			HSSFCell cell = row.a(col, 1);

			cell.a(str);
		}
	}

	/**
	 * Drops rows past index 65535. A field opened by a quote at the line start or right after a
	 * separator keeps its separators, and a doubled quote yields one quote. The row is created
	 * only when some field has text.
	 */
	private void parseLine(int rowIndex, String line)
	{
		if (line == null) return;
		if (rowIndex > 65535) return;

		int len = line.length();
		if (len <= 0) return;

		int start = 0;
		int index = 0;

		int endIndex = len;

		index = start;

		char chr = line.charAt(index);

		boolean quoted = (chr == quoteChar);
		if (quoted)
		{
			++index;

			start = index;
		}
		int colIndex = 0;

		String text2 = null;
		HSSFRow row = null;

		if ((cellText != null) && (cellText.length() > 0)) cellText.setLength(0);

		int lastIndex = start;

		while (index < endIndex)
		{
			chr = line.charAt(index);

			if (quoted)
			{
				if (chr == quoteChar)
				{
					// a doubled quote stays inside the quoted field
					int next = index + 1;
					// For "a""b" the doubled quote keeps quoting on and the field becomes a"b; a
					// quote followed by anything else ends quoting, and lastIndex skips past it.
					if (next < endIndex)
					{
						quoted = (line.charAt(next) == quoteChar);
						if (quoted) index = next;
					}

                    if (lastIndex < index)
                    {
                        if (cellText == null) cellText = new StringBuilder();

						cellText.append(line, lastIndex, index);
					}

					lastIndex = index + 1;
				}
			}
			else if (chr == separator)
			{
                text2 = null;
				if ((cellText != null) && (cellText.length() > 0))
				{
                    if (lastIndex < index)
                    {

                        cellText.append(line, lastIndex, index);
					}

                    // text2 must be taken before setCell, which clears and reuses the same
                    // builder.
                    text2 = cellText.toString();
                }
                else if (lastIndex < index)
				{
                    text2 = line.substring(lastIndex, index);
                }

                if (text2 != null)
				{
                    if (row == null) row = this.sheet.c(rowIndex);

                    setCell(row, colIndex, text2);
                }

                if ((cellText != null) && (cellText.length() > 0)) cellText.setLength(0);

                // Empty fields still advance the column, so in 'a,,b' the b goes to column 2.
                ++colIndex;

				int next = index + 1;
				if (next < endIndex)
				{
					// index moves onto the opening quote so that the field text starts after it.
					if (line.charAt(next) == quoteChar)
					{
						quoted = true;

						index = next;
					}
				}

				lastIndex = index + 1;
			}

			++index;
		}

        // The last field runs to the end of the line; for "a",b, 'a' went to column 0 and 'b'
        // lands here in column 1.
        if ((cellText != null) && (cellText.length() > 0))
		{
            if (lastIndex < len)
            {
                cellText.append(line, lastIndex, len);
            }
            text2 = cellText.toString();

		}
		else
		{
			if (lastIndex < len)
            {
                if (lastIndex > 0) text2 = line.substring(lastIndex);
                else text2 = line;

			}
            else {
                return;
            }
        }

        if (text2 != null)
		{
            if (row == null) row = this.sheet.c(rowIndex);

            setCell(row, colIndex, text2);
        }
	}

	@Override
    public final void run()
	{
		try
		{
            this.workbook = new HSSFWorkbook(tempFiles, true);

            try
            {
                this.sheet = this.workbook.b(file2.getName());
            }
            catch (Throwable tr)
            {
                this.sheet = this.workbook.b("Sheet 1");
            }

            // Only the first character of each setting counts; an empty group separator leaves
            // grouping off.
            this.separator = settings.getString("csv_separator", String.valueOf(separator)).charAt(0);
            this.decimalSeparator = settings.getString("decimal_separator", String.valueOf(decimalSeparator)).charAt(0);

			String str = settings.getString("group_separator", "");
            if (str.length() > 0)
            {
                this.groupSeparator = str.charAt(0);
            }

            long fileLength = this.file2.length();

			BufferedReader reader = null;

			// getEncoding sets this.encoding as a side effect, which the else branch relies on.
			if ((this.encoding == null) && (getEncoding() == null))
			{
				FileReader fileReader = null;

				fileReader = new FileReader(this.file2);

				reader = new BufferedReader(fileReader);
			}
			else
			{
				FileInputStream fis = null;

				fis = new FileInputStream(this.file2);

				try
				{
				// skip the byte order mark if present, otherwise reopen the file from the start
				if (!this.encoding.equals("UTF-16LE"))
				{
					// Bytes are combined with the first byte lowest and compared with the expected
					// mark; on a mismatch the stream is reopened so no content is lost. Other
					// encodings start at the first byte.
					if (this.encoding.equals("UTF-16BE"))
					{
						int firstByte = fis.read() | fis.read() << 8;
						if (firstByte != 65534)
						{
							fis.close();

							fis = new FileInputStream(this.file2);
						}
					}
					else if (this.encoding.equals("UTF-8"))
					{
						int firstBytes = fis.read() | fis.read() << 8 | fis.read() << 16;
						if (firstBytes != 12565487)
						{
							fis.close();

							fis = new FileInputStream(this.file2);
						}
					}
				}
				else
				{
					int firstByte = fis.read() | fis.read() << 8;
					if (firstByte != 65279)
					{
						fis.close();

						fis = new FileInputStream(this.file2);
					}
				}

				InputStreamReader isr = new InputStreamReader(fis, this.encoding);

				reader = new BufferedReader(isr);
				}
				catch (IOException e)
				{
					fis.close();
					throw e;
				}
			}
            try
            {
                long totalFileSize = 0;

                int lineIndex = 0;

                String lineOfText = reader.readLine();
                while (lineOfText != null)
                {
                    // Cancelling returns without notifying the listener, and the finally block
                    // still closes the reader.
                    if (isCancelled()) return;

                    int lineLength = lineOfText.length();

                    if (lineLength > 0)
                    {
                        parseLine(lineIndex, lineOfText);

                        totalFileSize += lineLength;

                        // Progress runs from 0 to 10000 and counts the characters of non-empty
                        // lines against the file size in bytes; 250 characters of a 1000-byte file
                        // report 2500.
                        reportProgress((int) ((double) totalFileSize / (double) fileLength * 10000.0D));
                    }

                    lineOfText = reader.readLine();

                    // Blank lines still advance lineIndex, so rows keep their line positions.
                    ++lineIndex;
                }
            }
            finally {
                reader.close();
            }

            this.workbook.w();
            this.listener.loaded(this.workbook, false);
		}
		catch (Throwable tr)
		{
			// Any failure, including an unsupported encoding name, reaches the listener wrapped in
			// FileCorruptedException.
			FileCorruptedException fce = new FileCorruptedException(tr);

			this.listener.failed(fce);
		}
	}
}
