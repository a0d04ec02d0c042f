/*
 * Finds a date format whose output reproduces a given string, and builds strict Java date formats
 * from Excel-style format patterns. parseFormat tries three pattern sources in turn and returns
 * the first hit: patterns under the empty key with the US locale, then patterns under
 * fallbackPattern with fallbackLocale, then DefaultDateFormatUtil.patterns. Every candidate goes
 * through createResult, which runs FormatParser with a SectionVisitor and joins the Java fragments
 * of the visitor's sections into a StrictSimpleDateFormat. The static fallbackLocale and
 * fallbackPattern are shared settings read by both parseFormat and createDateFormat.
 */
package org.apache.poi.hssf.formats;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormatFactory {

	public static final Locale defaultLocale = Locale.US;

	public static final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");

	/**
	 * While null, the second parseFormat attempt yields null because parseWithLocaleKey rejects a
	 * null locale.
	 */
	public static Locale fallbackLocale;
	/**
	 * Serves as a lookup key for pattern lists in parseFormat and as a locale name in
	 * createDateFormat. When null, parseFormat's empty-string check still passes, but
	 * parseWithLocaleKey returns null for the null key.
	 */
	public static String fallbackPattern;

	/**
	 * The constructor leaves hasDate and hasTime false; createResult fills them from the parsed
	 * pattern.
	 */
	public static final class FormatResult {
		public DateFormat format;
		public String excelPattern;
		public String javaPattern;
		public boolean hasDate;
		public boolean hasTime;

		public FormatResult(DateFormat format, String excelPattern,
				String javaPattern) {
			this.format = format;
			this.excelPattern = excelPattern;
			this.javaPattern = javaPattern;
		}
	}

	/**
	 * Returns null when no source holds a pattern that round-trips the input. A null input always
	 * ends as null, because in tryPatterns a null text either yields no date or throws into its
	 * catch.
	 */
	public static FormatResult parseFormat(String stringValue) {

		FormatResult result = parseWithLocaleKey(stringValue, defaultLocale, "",
				false);

		if (result == null && !"".equals(DateFormatFactory.fallbackPattern)) {
			result = parseWithLocaleKey(stringValue,
					DateFormatFactory.fallbackLocale,
					DateFormatFactory.fallbackPattern, false);
		}

		if (result == null) {
			List<String> defaultPatterns = DefaultDateFormatUtil.patterns;
			String[] value = defaultPatterns
					.toArray(new String[defaultPatterns.size()]);

			return tryPatterns(stringValue, defaultLocale, value, false);
		}

		return result;
	}

	/**
	 * The localized list for localeKey is tried first, then the default list for the same key. A
	 * key found in neither map, or a null argument, gives null.
	 */
	private static FormatResult parseWithLocaleKey(String stringValue,
			Locale locale, String localeKey, boolean useUTC) {
		if (locale == null || localeKey == null) {
			return null;
		}

		if (stringValue == null) {
			return null;
		}

		String[] localizedPatterns = ItemsListenerHolder.localizedPatterns
				.get(localeKey);
		if (localizedPatterns != null) {
			FormatResult result = tryPatterns(stringValue, locale,
					localizedPatterns, false);
			if (result != null) {
				return result;
			}
		}

		String[] defaultPatterns = ItemsListenerHolder.defaultPatterns
				.get(localeKey);
		if (defaultPatterns != null) {
			return tryPatterns(stringValue, locale, defaultPatterns, false);
		}

		return null;
	}

	/**
	 * A pattern wins only if formatting the parsed date gives back the input, ignoring case, so
	 * the first such pattern in array order is returned. For example, an input that writes a day
	 * as "5" fails a pattern that prints it as "05".
	 */
	private static FormatResult tryPatterns(String strVal, Locale locale,
			String[] patterns, boolean useUtc) {

		for (String string : patterns) {
			FormatResult result = createResult(string, locale, useUtc);
			if (result == null) {
				continue;
			}
			try {
				DateFormat format = result.format;

				Date parsedDate = format.parse(strVal);
				if (parsedDate != null) {
					String parsedStrVal = format.format(parsedDate)
							.toLowerCase();
					String userProvidedStrVal = strVal.toLowerCase();
					int compareDifference = userProvidedStrVal
							.compareTo(parsedStrVal);

					if (compareDifference == 0) {
						return result;
					}
				}

			} catch (Throwable t) {
				continue;
			}
		}

		return null;
	}

	/**
	 * Returns null for a null or empty pattern, a null locale, any exception while parsing, or
	 * when every section yields an empty Java pattern, as a General-only pattern does. Unlike
	 * createDateFormat, it keeps patterns that have no date or time part.
	 */
	public static FormatResult createResult(String pattern, Locale locale,
			boolean useUtc) {
		if (pattern == null || pattern.length() <= 0 || locale == null) {
			return null;
		}

		try {
			FormatParser parser = new FormatParser();
			SectionVisitor visitor = new SectionVisitor();

			parser.parse(pattern, visitor);

			SectionVisitor.ParseResult parsedPattern = visitor.build();

			StringBuilder javaPattern = new StringBuilder();
			List<FormattingSections.FormatSection> list = visitor.sections;
			if (list != null) {
				for (FormattingSections.FormatSection e : list) {
					// Invisible sections are left out because their Java form would add
					// "*"-prefixed characters.
					if (e != null && e.getType() != FormattingSections.ESectionType.invisible) {
						javaPattern.append(e.javaPattern());
					}
				}
			}
			if (javaPattern.length() > 0) {
				StrictSimpleDateFormat format = new StrictSimpleDateFormat(
						javaPattern.toString(), locale);
				if (useUtc) {
					TimeZone tz = DateFormatFactory.utcTimeZone;
					format.setTimeZone(tz);
				}
				DateFormatFactory.FormatResult result = new DateFormatFactory.FormatResult(
						format, pattern, javaPattern.toString());
				result.hasDate = parsedPattern.hasDate;
				result.hasTime = parsedPattern.hasTime;

				return result;
			}
		} catch (Throwable t) {
			;
		}
		return null;

	}

	/**
	 * Builds a format only for patterns that contain a date or time part. The locale comes from
	 * the pattern's locale section, the last one read if there are several. Failing that,
	 * fallbackPattern is looked up as a locale name, then the empty name, and if every lookup
	 * fails the result is null.
	 */
	public static DateFormat createDateFormat(String pattern, boolean useUtc) {
		if (pattern != null && pattern.length() > 0) {
			try {
				FormatParser parser = new FormatParser();
				SectionVisitor visitor = new SectionVisitor();

				parser.parse(pattern, visitor);

				StringBuilder javaPattern = new StringBuilder();
				List<FormattingSections.FormatSection> list = visitor.sections;
				String lang = null;
				if (list != null) {
					for (FormattingSections.FormatSection e : list) {
						if (e != null && e.getType() != FormattingSections.ESectionType.invisible) {
							if (e.getType() == FormattingSections.ESectionType.locale) {
								lang = ((FormattingSections.LocaleSection) e).localeCode;
							}
							javaPattern.append(e.javaPattern());
						}
					}
				}
				if (javaPattern.length() > 0) {
					SectionVisitor.ParseResult parsedPattern = visitor.build();
					if (!parsedPattern.hasDate && !parsedPattern.hasTime) {
						// we've found not date or time, so, this isn't a date
						// format !
						return null;
					}
					Locale locale = LocaleLookup.findLocale(lang);
					if (locale == null) {
						locale = LocaleLookup.findLocale(fallbackPattern);
						if (locale == null) {
							locale = LocaleLookup.findLocale("");
						}
						if (locale == null) {
							return null;
						}
					}
					StrictSimpleDateFormat format = new StrictSimpleDateFormat(
							javaPattern.toString(), locale);
					if (useUtc) {
						TimeZone tz = DateFormatFactory.utcTimeZone;
						format.setTimeZone(tz);
					}
					return format;

				}
			} catch (Throwable t) {
				;
			}
			return null;

		}
		return null;
	}
}
