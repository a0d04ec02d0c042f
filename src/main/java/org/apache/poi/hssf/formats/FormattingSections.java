/*
 * Models the pieces an Excel number-format pattern is split into. Each section reports its kind
 * through ESectionType, writes itself back as Excel pattern text (excelPattern) and as a java.text
 * date pattern fragment (javaPattern), and passes itself to SectionVisitor.visit in accept.
 * Several accept methods first change the section: digit, day and month runs are split into
 * several visits, seconds and minutes are capped at two letters, and hours and months read visitor
 * state (hasAmPm, afterTime). DateFormatFactory joins the javaPattern of the sections in
 * visitor.sections, so a section returning an empty string adds nothing to the Java date format.
 */
package org.apache.poi.hssf.formats;

public class FormattingSections {
	/**
	 * Has no Java form, so a pattern made only of General gives DateFormatFactory an empty Java
	 * pattern and therefore no format.
	 */
	public static final class GeneralSection extends FormatSection {
		
		@Override
		public final ESectionType getType() {
			return ESectionType.general;
		}
	
		@Override
		public final void accept(SectionVisitor visitor) {
			visitor.visit(this);
		}
		
		@Override
		public final String javaPattern() {
			return "";
		}

		@Override
		public final String excelPattern() {
			return "General";
		}
	}

	/**
	 * Wraps the colour name in brackets, so "Red" gives "[Red]"; it adds nothing to a Java
	 * pattern.
	 */
	public static final class ColorSection extends FormatSection {

		
		String colorName;

		public ColorSection(String colorName) {
			this.colorName = colorName;
		}
	
		@Override
		public final ESectionType getType() {
			return ESectionType.color;
		}
		
		@Override
		public final String excelPattern() {
			return "[" + colorName + "]";
		}
	
		@Override
		public final void accept(SectionVisitor visitor) {
			visitor.visit(this);
		}
		
		@Override
		public final String javaPattern() {
			return "";
		}
	}

	/**
	 * The Excel form is "*" followed by the fill character, so '-' gives "*-"; there is no Java
	 * form.
	 */
	public static final class RepeatSection extends FormatSection {

		
		char fill;

		public RepeatSection(char fill) {
			this.fill = fill;
		}
	
		@Override
		public final ESectionType getType() {
			return ESectionType.repeat;
		}
		
		@Override
		public final String excelPattern() {
			return "*" + fill;
		}
	
		@Override
		public final void accept(SectionVisitor visitor) {
			visitor.visit(this);
		}
		
		@Override
		public final String javaPattern() {
			return "";
		}
	}

	/**
	 * Holds one character. excelPattern prefixes it with '_' and javaPattern with '*', so ')'
	 * gives "_)" and "*)". DateFormatFactory skips sections of this type when it joins Java
	 * patterns.
	 */
	public static final class InvisibleSection extends FormatSection {
		protected String chars;

		public InvisibleSection(char chars) {
			this.chars = String.valueOf(chars);
		}

		@Override
		public final ESectionType getType() {
			return ESectionType.invisible;
		}

		@Override
		public final String javaPattern() {
			if (chars == null) {
				return "";
			}

			StringBuilder result = new StringBuilder("");
			int thisLength = chars.length();
			for (int i = 0; i < thisLength; i++) {
				result.append('*');
				result.append(chars.charAt(i));
			}

			return result.toString();
		}

		@Override
		public final String excelPattern() {
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < chars.length(); i++) {
				char c = chars.charAt(i);
				result.append('_');
				result.append(c);
			}
			return result.toString();
		}

		@Override
		public final void accept(SectionVisitor visitor) {
			visitor.visit(this);
		}
	}

	/**
	 * Written as "," in both forms.
	 */
	public static final class ThousandsSeparatorSection extends NumericSection {

		public ThousandsSeparatorSection(int count) {
			super(count);
		}
	
		@Override
		public final ESectionType getType() {
			return ESectionType.thousandsSeparator;
		}
	
		@Override
		public final void accept(SectionVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public final String javaPattern() {
			return ",";
		}

		@Override
		public final String excelPattern() {
			return ",";
		}
	}

	public static final class DecimalPointSection extends NumericSection {
		public DecimalPointSection(int count) {
			super(count);
		}

		@Override
		public final ESectionType getType() {
			return ESectionType.decimalPoint;
		}

		@Override
		public final void accept(SectionVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public final String javaPattern() {
			return ".";
		}

		@Override
		public final String excelPattern() {
			return ".";
		}
	}

	/**
	 * Holds a literal character that is written unchanged in both forms.
	 */
	public static final class DigitLiteralSection extends NumericSection {

		private char literal;
			
		public DigitLiteralSection(char literal, int count) {
			super(count);
			this.literal = literal;
		}
	

		@Override
		public final ESectionType getType() {
			return ESectionType.digitLiteral;
		}

		@Override
		public final String javaPattern() {
			return excelPattern();
		}

		@Override
		public final String excelPattern() {
			return "" + literal;
		}

		@Override
		public final void accept(SectionVisitor visitor) {
			// Splits a run so the visitor sees single characters. Count 3 gives two new
			// one-character sections and then this one, three visits in all. A count of zero or
			// less still gives one visit.
			for (int i = 0; i < getCount() - 1; i++) {
				visitor.visit(new DigitLiteralSection(literal, 1));
			}
			// Count is rewritten to 1 before the final visit, so a second accept on the same
			// object visits only once.
			this.count = 1;
			visitor.visit(this);
		}
	}

	/**
	 * Uses the same splitting as digit literals, and each piece is written as "0".
	 */
	public static final class DigitOrZeroSection extends NumericSection {
		public DigitOrZeroSection(int count) {
			super(count);
		}
	
		@Override
		public final ESectionType getType() {
			return ESectionType.digitOrZero;
		}
	
		@Override
		public final void accept(SectionVisitor visitor) {
			for (int i = 0; i < getCount() - 1; i++) {
				visitor.visit(new DigitOrZeroSection(1));
			}
			this.count = 1;
			visitor.visit(this);
		}
		
		@Override
		public final String javaPattern() {
			return "0";
		}
		@Override
		public final String excelPattern() {
			return "0";
		}
	}

	/**
	 * Excel "?" maps to Java "#"; runs are split into single visits as above.
	 */
	public static final class DigitOrSpaceSection extends NumericSection {
		public DigitOrSpaceSection(int count) {
			super(count);
		}
	
		@Override
		public final ESectionType getType() {
			return ESectionType.digitOrSpace;
		}
	
		@Override
		public final void accept(SectionVisitor visitor) {
			for (int i = 0; i < getCount() - 1; i++) {
				visitor.visit(new DigitOrSpaceSection(1));
			}
			this.count = 1;
			visitor.visit(this);
		}
		
		@Override
		public final String javaPattern() {
			return "#";
		}
		@Override
		public final String excelPattern() {
			return "?";
		}
	}

	/**
	 * Both forms are "#", with one visit per character.
	 */
	public static final class DigitSection extends NumericSection {
		public DigitSection(int count) {
			super(count);
		}
	
		@Override
		public final ESectionType getType() {
			return ESectionType.digit;
		}
	
		@Override
		public final void accept(SectionVisitor visitor) {
			for (int i = 0; i < getCount() - 1; i++) {
				visitor.visit(new DigitSection(1));
			}
			this.count = 1;
			visitor.visit(this);
		}

		@Override
		public final String javaPattern() {
			return "#";
		}

		@Override
		public final String excelPattern() {
			return "#";
		}
	}

	/**
	 * Excel "@" has no Java form.
	 */
	public static final class PrintTextSection extends NumericSection {
		public PrintTextSection(int count) {
			super(count);
		}

		@Override
		public final ESectionType getType() {
			return ESectionType.printText;
		}

		@Override
		public final void accept(SectionVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public final String javaPattern() {
			return "";
		}

		@Override
		public final String excelPattern() {
			return "@";
		}
	}

	public static final class ExponentSection extends NumericSection {
		public ExponentSection(int count) {
			super(count);
		}

		@Override
		public final ESectionType getType() {
			return ESectionType.exponent;
		}

		@Override
		public final void accept(SectionVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public final String javaPattern() {
			return "";
		}

		@Override
		public final String excelPattern() {
			return "";
		}
	}

	/**
	 * Excel "%" has no Java form.
	 */
	public static final class PercentageSection extends NumericSection {
		public PercentageSection(int count) {
			super(count);
		}
	
		@Override
		public final ESectionType getType() {
			return ESectionType.percentage;
		}
	
		@Override
		public final void accept(SectionVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public final String javaPattern() {
			return "";
		}

		@Override
		public final String excelPattern() {
			return "%";
		}
	}

	/**
	 * The delimiter is written as "/" in both forms.
	 */
	public static final class DateDelimiterSection extends NumericSection {

		/**
		 * Because this field is static, one value is shared by every instance. Each constructor
		 * call sets it to "/", and javaPattern also falls back to "/" when it is empty.
		 */
		private static String delimiter = "";	
		
		public DateDelimiterSection() {
			super(1);
			delimiter = new StringBuilder("/").toString();
		}

	
		@Override
		public final ESectionType getType() {
			return ESectionType.dateDelimiter;
		}
	
		@Override
		public final String javaPattern() {
			if (delimiter.length() == 0) {
				delimiter = "/";
			}
			return delimiter;
		}
	
		@Override
		public final void accept(SectionVisitor visitor) {
			visitor.visit(this);
		}
	
		@Override
		public final String excelPattern() {
			return "/";
		}
	}

	/**
	 * Carries the locale taken from the pattern, and DateFormatFactory.createDateFormat reads
	 * localeCode to choose the format's locale. Its Excel form is the original text, and it has no
	 * Java form.
	 */
	public static final class LocaleSection extends TextSection {

		String displayName;
		String localeCode;
		private long lcid;

		public LocaleSection(String text, String displayName, String localeCode,
				long lcid) {
			super(text);
			this.displayName = displayName;
			this.localeCode = localeCode;
			this.lcid = lcid;
		}
	
		@Override
		public final ESectionType getType() {
			return ESectionType.locale;
		}
	
		@Override
		public final void accept(SectionVisitor visitor) {
			visitor.visit(this);
		}
	
		@Override
		public final String excelPattern() {
			return this.text;
		}
	
		@Override
		public final String javaPattern() {
			return "";
		}
	}

	public static final class AmPmSection extends TextSection {

		private String am = "";
		private String pm = "";

		/**
		 * Splits the text at its first '/': "AM/PM" gives am "AM" and pm "PM", and any later
		 * slashes stay in pm. Text with no slash all goes to am, so "AMPM" is written back as
		 * "AMPM/". The inherited text field stays null.
		 */
		public AmPmSection(String text) {
			boolean isAm = false;
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (isAm) {
					pm += c;
				} else if (c == '/') {
					isAm = true;
				} else {
					am += c;
				}
			}
		}

		@Override
		public final ESectionType getType() {
			return ESectionType.ampm;
		}

		@Override
		public final void accept(SectionVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public final String excelPattern() {
			return am + "/" + pm;
		}

		@Override
		public final String javaPattern() {
			return "";
		}
	}

	/**
	 * Keeps the text for its double-quoted Excel form but adds nothing to a Java pattern.
	 */
	public static final class UnsupportedExcelSection extends TextSection {

		
		public UnsupportedExcelSection(String text) {
			super(text);
		}
	

		@Override
		public final ESectionType getType() {
			return ESectionType.unsupportedExcel;
		}

		@Override
		public final String javaPattern() {
			return "";
		}
	}

	/**
	 * Holds literal text. The Java form is wrapped in single quotes so a date format prints it as
	 * is, e.g. at becomes 'at'. The Excel form wraps the same text in double quotes.
	 */
	public static class TextSection extends FormatSection {
		protected String text;

		public TextSection() {
		}

		public TextSection(String text) {
			this.text = text;
		}
	
		public TextSection(char text) {
			this.text = String.valueOf(text);
		}
	
		@Override
		public ESectionType getType() {
			return ESectionType.text;
		}
	
		@Override
		public String javaPattern() {
			return "'" + this.text + "'";
		}
	
		/**
		 * Appends the other section's text, so "ab" merged with "c" gives "abc". A null other text
		 * changes nothing, a null own text takes the other's, and the other section is left
		 * unchanged.
		 */
		public final void mergeText(TextSection other) {
			if (other.text == null) {
				return;
			}
	
			if (this.text == null) {
				this.text = other.text;
			} else {
				this.text = this.text + other.text;
			}
	
		}


		@Override
		public void accept(SectionVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public String excelPattern() {
			return "\"" + this.text + "\"";
		}
	}

	/**
	 * The Excel form is count 's' letters in brackets, so 2 gives "[ss]". Only count 2 has a Java
	 * form, "ss". Any count other than 0, 1 or 2 fails the assert when assertions are enabled and
	 * otherwise yields "".
	 */
	public static final class ElapsedSecondsSection extends NumericSection {
		public ElapsedSecondsSection(int count) {
			super(count);
		}

		@Override
		public final ESectionType getType() {
			return ESectionType.elapsedSeconds;
		}

		@Override
		public final String javaPattern() {
			switch (count) {
			case 1:
				return "";
			case 2:
				return "ss";
			case 0:
				return "";
			default:
				assert (false);
				return "";
			}
		}

		@Override
		public final void accept(SectionVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public final String excelPattern() {
			StringBuilder result = new StringBuilder("[");
			for (int i = 0; i < getCount(); i++) {
				result.append('s');
			}
			return result.append(']').toString();
		}
	}

	/**
	 * Count 2 gives "ss" in both forms, and every other count gives "".
	 */
	public static final class SecondsSection extends NumericSection {
		public SecondsSection(int count) {
			super(count);
		}

		@Override
		public final ESectionType getType() {
			return ESectionType.seconds;
		}

		@Override
		public final String javaPattern() {
			return excelPattern();
		}

		@Override
		public final void accept(SectionVisitor visitor) {
			// Caps the run at two before visiting, so "sss" (count 3) is written as "ss".
			this.count = Math.min(this.count, 2);
			visitor.visit(this);
		}

		@Override
		public final String excelPattern() {
			switch (count) {
			case 1:
				return "";
			case 2:
				return "ss";
			default:
				return "";
			}
		}
	}

	/**
	 * The Excel form is count 'm' letters in brackets, such as "[mm]"; the Java form is "mm" only
	 * for count 2.
	 */
	public static final class ElapsedMinutesSection extends NumericSection {
		public ElapsedMinutesSection(int count) {
			super(count);
		}

		@Override
		public final ESectionType getType() {
			return ESectionType.elapsedMinutes;
		}

		@Override
		public final String javaPattern() {
			switch (count) {
			case 1:
				return "";
			case 2:
				return "mm";
			default:
				return "";
			}
		}
			
		@Override
		public final void accept(SectionVisitor visitor) {
			visitor.visit(this);
		}
			
		@Override
		public final String excelPattern() {
			StringBuilder result = new StringBuilder("[");
			for (int i = 0; i < getCount(); i++) {
				result.append('m');
			}
			return result.append(']').toString();
		}
	}

	public static final class MinutesSection extends NumericSection {
			public MinutesSection(int count) {
			super(count);
			}

		@Override
		public final ESectionType getType() {
			return ESectionType.minutes;
			}

		@Override
		public final String javaPattern() {
			return excelPattern();
			}

		@Override
		public final void accept(SectionVisitor visitor) {
			// Caps the run at two letters, as for seconds; count 2 then gives "mm" in both forms.
			this.count = Math.min(this.count, 2);
			visitor.visit(this);
			}

			@Override
			public final String excelPattern() {
			switch (count) {
				case 1:
			return "";
				case 2:
			return "mm";
				default:
			return "";
			}
			}
			}

	/**
	 * The Excel form is count 'h' letters in brackets, so 3 gives "[hhh]"; there is no Java form.
	 */
	public static final class ElapsedHoursSection extends NumericSection {
		public ElapsedHoursSection(int count) {
			super(count);
		}
	
			@Override
			public final ESectionType getType() {
				return ESectionType.elapsedHours;
			}
	
			@Override
			public final void accept(SectionVisitor visitor) {
				visitor.visit(this);
					}
			
			@Override
			public final String excelPattern() {
				StringBuilder result = new StringBuilder("[");
				for (int i = 0; i < getCount(); i++) {
				result.append('h');
				}
					return result.append(']').toString();
			}
	
		@Override
		public final String javaPattern() {
				return "";
		}
	}

	public static final class HoursSection extends NumericSection {
			/**
			 * Copied from the visitor's hasAmPm in accept and false until then, so javaPattern's
			 * result depends on when accept ran.
			 */
			private boolean hasAmPm = false;
	
		public HoursSection(int count) {
				super(count);
		}
	
			@Override
			public final ESectionType getType() {
				return ESectionType.hours;
			}
	
			/**
			 * Only count 2 yields letters: "hh" when the am/pm flag is set and "HH" otherwise.
			 * Counts 0 and 1 give "".
			 */
			@Override
			public final String javaPattern() {
				switch (count) {
					case 1:
						if (hasAmPm)
						return "";
						else
						return "";
					case 2:
						if (hasAmPm)
						return "hh";
						else
						return "HH";
					case 0:
						return "";
					default:
					assert (false);
						return "";
				}
			}

		@Override
		public final void accept(SectionVisitor visitor) {
			this.hasAmPm = visitor.hasAmPm;
			visitor.visit(this);
			}

			@Override
			public final String excelPattern() {
			switch (count) {
					case 1:
			return "";
				case 2:
			return "hh";
				default:
			return "";
				}
			}
	}

	/**
	 * Only counts 2 and 4 are written, as "yy" and "yyyy"; "yyy" (count 3) gives "" in both forms.
	 */
	public static final class YearsSection extends NumericSection {
				public YearsSection(int count) {
		super(count);
	}

	@Override
	public final ESectionType getType() {
		return ESectionType.years;
	}

	@Override
	public final String javaPattern() {
		switch (count) {
				case 0:
			return "";
				case 2:
			return "yy";
				case 4:
			return "yyyy";
				default:
	return "";
		}
		}

	@Override
	public final void accept(SectionVisitor visitor) {
		visitor.visit(this);
		}

	@Override
	public final String excelPattern() {
		switch (count) {
				case 0:
			return "";
				case 2:
			return "yy";
				case 4:
			return "yyyy";
				default:
			return "";
		}
		}
		}

	/**
	 * The Excel form is "" for count 1 and "ee" for any other count; there is no Java form.
	 */
	public static final class EraYearSection extends NumericSection {
		public EraYearSection(int count) {
		super(count);
	}

	@Override
	public final ESectionType getType() {
		return ESectionType.eraYear;
		}

	@Override
	public final void accept(SectionVisitor visitor) {
		visitor.visit(this);
	}

			@Override
			public final String excelPattern() {
		if (getCount() == 1) {
			return "";
	} else {
			return "ee";
		}
		}

		@Override
		public final String javaPattern() {
			return "";
		}
	}

	/**
	 * The Excel form repeats 'g' count times, and the Java form is always "".
	 */
	public static final class EmperorReignSection extends NumericSection {
			public EmperorReignSection(int count) {
		super(count);
	}

	@Override
	public final ESectionType getType() {
			return ESectionType.emperorReign;
	}

	@Override
	public final String javaPattern() {
			String result = "";
	for (int j = 0; j < count; j++) {
			result += "";
		}
	return result;
	}

	@Override
	public final void accept(SectionVisitor visitor) {
	visitor.visit(this);
	}

	@Override
	public final String excelPattern() {
	StringBuilder result = new StringBuilder();
		for (int i = 0; i < getCount(); i++) {
	result.append('g');
	}
	return result.toString();
			}

	}

	public static final class MonthsSection extends NumericSection {

		/**
		 * Set in accept from the negation of the visitor's afterTime.
		 */
		private boolean afterTime;

			public MonthsSection(int count) {
				this(count, false);
				}

			private MonthsSection(int count, boolean afterTime) {
		super(count);
		this.afterTime = afterTime;
		}

					@Override
					public final ESectionType getType() {
					return ESectionType.months;
		}

		@Override
		public final String javaPattern() {
				String result = "";
		for (int j = 0; j < count; j++) {
				result += "";
		}
		return result;
				}

			@Override
			public final void accept(SectionVisitor visitor) {
				// Splits a long run: each full group of six letters is visited as a new section of
				// count 5, and this section keeps the remainder. Count 13 gives two sections of 5
				// and this one with 1. Count 6 leaves this one with 0, whose Excel form is "".
				long groups = count / 6;
		for (long i = 0; i < groups; i++) {
				visitor.visit(new MonthsSection(5, !visitor.afterTime));
		}
		this.count = count % 6;
			this.afterTime = !visitor.afterTime;
				visitor.visit(this);
		}

		@Override
		public final String excelPattern() {
			StringBuilder result = new StringBuilder();
		int length = getCount();
				// Count 4 is written as five letters, so a section of 4 gives "mmmmm".
				if (length == 4) {
			length = 5;
		}
				for (int i = 0; i < length; i++) {
					result.append('m');
		}
					return result.toString();

		}
				}

	/**
	 * The Excel form repeats the stored symbol count times. The Java form is "EEEE" unless count
	 * is 3.
	 */
	public static final class DayOfWeekSection extends NumericSection {
				private char symbol;

				public DayOfWeekSection(char symbol, int count) {
		super(count);
	this.symbol = symbol;
	}

				@Override
				public final ESectionType getType() {
		return ESectionType.dayOfWeek;
	}

				@Override
				public final String javaPattern() {
					if (count == 3) {
			return "";
		} else {
		return "EEEE";
		}
		}

	@Override
	public final void accept(SectionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public final String excelPattern() {
		StringBuilder result = new StringBuilder();
	for (int i = 0; i < getCount(); i++) {
		result.append(symbol);
		}
	return result.toString();
		}
	}

	public static final class DaysSection extends NumericSection {
	public DaysSection(int count) {
			super(count);
		}

			@Override
			public final ESectionType getType() {
			return ESectionType.days;
			}

		/**
		 * Count 2 gives "dd" and count 4 gives "EEEE"; every other count gives "".
		 */
		@Override
		public final String javaPattern() {
				switch (count) {
				case 1:
		return "";
					case 2:
		return "dd";
					case 3:
		return "";
					case 4:
		return "EEEE";
					case 0:
		return "";
					default:
		return "";

				}
		}

	@Override
	public final void accept(SectionVisitor visitor) {
		// Runs of five or more are split: each full group of five is visited as a new
		// DaysSection(5), and this section keeps count % 5. So 7 gives one section of 5 and one of
		// 2, and 5 leaves this one at 0.
		long groups = count / 5;

			for (long i = 0; i < groups; i++) {
		visitor.visit(new DaysSection(5));
			}
		this.count = count % 5;
		visitor.visit(this);
		}

		@Override
		public final String excelPattern() {
		StringBuilder result = new StringBuilder();
	for (int i = 0; i < getCount(); i++) {
	result.append('d');
		}
		return result.toString();
	}

	}

	/**
	 * The Excel form is "." followed by count zeros, so 2 gives ".00"; the Java form is just ".".
	 */
	public static final class HundredthsOfSecondsSection extends NumericSection {
				public HundredthsOfSecondsSection(int count) {
		super(count);
	}

	@Override
	public final ESectionType getType() {
			return ESectionType.hudrethOfSeconds;
	}

	@Override
	public final String javaPattern() {
					String result = ".";
	for (int j = 0; j < count; j++) {
						result += "";
		}
					return result;
	}

				@Override
				public final void accept(SectionVisitor visitor) {
	visitor.visit(this);
	}

				@Override
				public final String excelPattern() {
		StringBuilder result = new StringBuilder(".");
	for (int i = 0; i < getCount(); i++) {
	result.append('0');
		}
		return result.toString();

				}
			}

	/**
	 * Base for sections that carry a run length; the accept methods of several subclasses rewrite
	 * count. The base getType and javaPattern return null.
	 */
	public static class NumericSection extends FormatSection {

				protected int count;

				public NumericSection() {
		}

				public NumericSection(int count) {
					this.count = count;
	}

	public final int getCount() {
	return count;
	}

			@Override
			public ESectionType getType() {
			return null;
			}

			@Override
			public String javaPattern() {
			return null;
		}
	}

			/**
			 * Root type with a null kind and null patterns, and an accept that visits nothing. A
			 * subclass that does not override accept therefore never reaches the visitor.
			 */
			public static class FormatSection {
				public ESectionType getType() {
					return null;
	}

			public void accept(SectionVisitor visitor) {
	}

			public String javaPattern() {
						return null;
	}

				public String excelPattern() {
		return null;
			}
			}

		/**
		 * The kinds reported by getType; DateFormatFactory compares sections against invisible and
		 * locale.
		 */
		enum ESectionType {
		days, months, years, hours, elapsedHours, minutes, elapsedMinutes, seconds, elapsedSeconds, hudrethOfSeconds, ampm,
		text, locale, unsupportedISO, timeDelimiter, dayOfWeek, eraYear, emperorReign, digit, digitOrZero, digitOrSpace, decimalPoint,
		thousandsSeparator, invisible, repeat, currencyPlaceholder, dateDelimiter,percentage, exponent, printText, fraction, digitLiteral, color, general, unsupportedExcel
		}
	}
