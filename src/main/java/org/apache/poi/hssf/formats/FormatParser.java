/*
 * Walks the format left to right, turns each token into a FormattingSections object and hands it
 * to the visitor through accept, stopping at the end or at the first ';'. Characters from
 * ymdhse0#?,% are grouped into runs of the same letter, ignoring case, and the run length becomes
 * the section's width. Quotes, escapes, brackets and AM/PM markers are consumed whole. An m
 * becomes minutes or months by looking ahead for seconds or by reading the visitor's afterTime
 * flag, which the parser reads but never sets.
 */
package org.apache.poi.hssf.formats;

import java.util.Locale;

/**
 * Cuts a number format (of its first part, up to a ;) into sections and hands each to the visitor:
 * dates and times, digits, separators, literal text, colours, locales and repeats.
 */
public class FormatParser {

    /** Parses the format. */
    public void parse(String format, SectionVisitor visitor) {
        String f = format;
        // A format equal to General, in any case, yields a single GeneralSection and nothing else.
        if (f.equalsIgnoreCase("General")) {
            new FormattingSections.GeneralSection().accept(visitor);
            return;
        }
        int i = 0;
        while (i < f.length()) {
            char c = f.charAt(i);
            char lc = Character.toLowerCase(c);
            if (c == ';')
                break;
            // Counts how many following characters repeat this one, ignoring case, but only for
            // the listed letters and symbols; yyyy gives a run of 4, while '-' or ':' keeps a run
            // of 1.
            int run = 1;
            while (i + run < f.length() && Character.toLowerCase(f.charAt(i + run)) == lc && "ymdhse0#?,%".indexOf(lc) >= 0)
                run++;
            FormattingSections.FormatSection section;
            if (c == '"') {
                // An unclosed quote takes the rest of the format as text; i then passes the end,
                // so the loop stops.
                int end = f.indexOf('"', i + 1);
                if (end < 0)
                    end = f.length();
                section = new FormattingSections.TextSection(f.substring(i + 1, end));
                i = end + 1;
                section.accept(visitor);
                continue;
            } else if (c == '\\' && i + 1 < f.length()) {
                section = new FormattingSections.TextSection(f.charAt(i + 1));
                i += 2;
                section.accept(visitor);
                continue;
            } else if (c == '_' && i + 1 < f.length()) {
                section = new FormattingSections.InvisibleSection(f.charAt(i + 1));
                i += 2;
                section.accept(visitor);
                continue;
            } else if (c == '*' && i + 1 < f.length()) {
                section = new FormattingSections.RepeatSection(f.charAt(i + 1));
                i += 2;
                section.accept(visitor);
                continue;
            } else if (c == '[') {
                // The bracket contents decide the section: [$...] is a currency or locale, a run
                // of h, m or s is an elapsed time whose width is the run, a leading <, > or = is a
                // condition, and any other bracket text is taken as a colour.
                int end = f.indexOf(']', i);
                if (end < 0)
                    end = f.length();
                String inside = f.substring(i + 1, end);
                String lower = inside.toLowerCase(Locale.ROOT);
                if (lower.startsWith("$")) {
                    // The text after '-' is read as hexadecimal, so [$X-1A] gives symbol X, code
                    // 1A and lcid 26; a code that is not hex leaves lcid at 0.
                    int dash = inside.indexOf('-');
                    String symbol = dash > 0 ? inside.substring(1, dash) : inside.substring(1);
                    String code = dash > 0 ? inside.substring(dash + 1) : "";
                    long lcid = 0;
                    try {
                        lcid = code.isEmpty() ? 0 : Long.parseLong(code, 16);
                    } catch (NumberFormatException ignored) {
                    }
                    section = new FormattingSections.LocaleSection(symbol, symbol, code, lcid);
                } else if (lower.matches("h+")) {
                    section = new FormattingSections.ElapsedHoursSection(lower.length());
                } else if (lower.matches("m+")) {
                    section = new FormattingSections.ElapsedMinutesSection(lower.length());
                } else if (lower.matches("s+")) {
                    section = new FormattingSections.ElapsedSecondsSection(lower.length());
                } else if (!lower.isEmpty() && "<>=".indexOf(lower.charAt(0)) >= 0) {
                    section = new FormattingSections.UnsupportedExcelSection("[" + inside + "]");
                } else {
                    section = new FormattingSections.ColorSection(inside);
                }
                i = end + 1;
                section.accept(visitor);
                continue;
            } else if (f.regionMatches(true, i, "AM/PM", 0, 5)) {
                visitor.hasAmPm = true;
                section = new FormattingSections.AmPmSection(f.substring(i, i + 5));
                run = 5;
            } else if (f.regionMatches(true, i, "A/P", 0, 3)) {
                visitor.hasAmPm = true;
                section = new FormattingSections.AmPmSection(f.substring(i, i + 3));
                run = 3;
            } else {
                switch (lc) {
                    case 'y':
                        section = new FormattingSections.YearsSection(run);
                        break;
                    case 'm':
                        // In yyyy-mm-dd the lookahead from after mm meets d first, so mm is months
                        // unless afterTime is set and the run is at most 2; in h:mm:ss it meets s,
                        // so mm is minutes.
                        section = minutesNext(f, i + run) || visitor.afterTime && run <= 2
                                ? new FormattingSections.MinutesSection(run) : new FormattingSections.MonthsSection(run);
                        break;
                    case 'd':
                        // Three or more d letters give a day-of-week section, while one or two
                        // give the day number.
                        section = run >= 3 ? new FormattingSections.DayOfWeekSection(c, run) : new FormattingSections.DaysSection(run);
                        break;
                    case 'h':
                        section = new FormattingSections.HoursSection(run);
                        break;
                    case 's':
                        section = new FormattingSections.SecondsSection(run);
                        break;
                    case 'e':
                        // E followed by + or - is a scientific exponent, and both characters are
                        // consumed; any other e run is an era year.
                        if (i + 1 < f.length() && (f.charAt(i + 1) == '+' || f.charAt(i + 1) == '-')) {
                            section = new FormattingSections.ExponentSection(1);
                            run = 2;
                        } else {
                            section = new FormattingSections.EraYearSection(run);
                        }
                        break;
                    case '0':
                        section = new FormattingSections.DigitOrZeroSection(run);
                        break;
                    case '#':
                        section = new FormattingSections.DigitSection(run);
                        break;
                    case '?':
                        section = new FormattingSections.DigitOrSpaceSection(run);
                        break;
                    case ',':
                        section = new FormattingSections.ThousandsSeparatorSection(run);
                        break;
                    case '%':
                        section = new FormattingSections.PercentageSection(run);
                        break;
                    case '@':
                        section = new FormattingSections.PrintTextSection(1);
                        break;
                    case '.':
                        // After a time, a point followed by zeros is fractional seconds, so ss.00
                        // gives HundredthsOfSecondsSection(2) and consumes three characters.
                        if (visitor.afterTime && i + 1 < f.length() && f.charAt(i + 1) == '0') {
                            int zeros = 0;
                            while (i + 1 + zeros < f.length() && f.charAt(i + 1 + zeros) == '0')
                                zeros++;
                            section = new FormattingSections.HundredthsOfSecondsSection(zeros);
                            run = 1 + zeros;
                        } else {
                            section = new FormattingSections.DecimalPointSection(1);
                        }
                        break;
                    case '/':
                        section = new FormattingSections.DateDelimiterSection();
                        break;
                    default:
                        section = new FormattingSections.TextSection(c);
                        break;
                }
            }
            // Advances past every character the section consumed, either the run length or the
            // fixed width set above.
            i += run;
            section.accept(visitor);
        }
    }

    /** Whether seconds come next (so that the m before them means minutes). */
    private static boolean minutesNext(String f, int from) {
        // Answers at the first date or time letter found: true for s, and false for y, d, h or m
        // or when the end is reached.
        for (int i = from; i < f.length(); i++) {
            char c = Character.toLowerCase(f.charAt(i));
            if (c == 's')
                return true;
            if (c == 'y' || c == 'd' || c == 'h' || c == 'm')
                return false;
        }
        return false;
    }
}
