/*
 * Date format that accepts a parse only if the parsed date, formatted back and compared ignoring
 * case, exactly fills the input from the start index. Otherwise parse returns null and restores
 * the index.
 */
package org.apache.poi.hssf.formats;

import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;

public class StrictSimpleDateFormat extends FixedSymbolsDateFormat {

	protected boolean strict = true;

	public StrictSimpleDateFormat(String string, Locale locale) {
		super(string, locale);
		strict = true;
		setLenient(false);
	}

	@Override
	public Date parse(String text, ParsePosition pos) {
		int index = pos.getIndex();

		Date int_date = super.parse(text, pos);

		if (strict && int_date != null) {
			String dateStr = format(int_date);

			text = text.toLowerCase();
			dateStr = dateStr.toLowerCase();

			int parsedDateLength = dateStr.length();

			// For example, from index 0, a date printed as "2020" rejects the input "2020x",
			// because 0 + 4 ≠ 5.
			if (index + parsedDateLength != text.length()
					|| !text.endsWith(dateStr)) {
				int_date = null;
				pos.setErrorIndex(index);
				pos.setIndex(index);
			}

		}

		return int_date;

	}

}
