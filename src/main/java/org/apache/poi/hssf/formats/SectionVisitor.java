package org.apache.poi.hssf.formats;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the sections of a format in order and what they show: a date, a time, an AM/PM marker, and
 * whether a time part came last (so that m means minutes).
 */
public class SectionVisitor {

    /** What a format shows. */
    public static final class ParseResult {
        public boolean hasDate;
        public boolean hasTime;
    }

    public final List<FormattingSections.FormatSection> sections = new ArrayList<>();
    /** Whether the format has an AM/PM marker (hours then count to 12). */
    public boolean hasAmPm;
    /** Whether the last date or time part was a time part. */
    public boolean afterTime;
    private boolean hasDate;
    private boolean hasTime;

    /** Takes a section. */
    public void visit(FormattingSections.FormatSection section) {
        sections.add(section);
        FormattingSections.ESectionType type = section.getType();
        if (type == null)
            return;
        switch (type) {
            case days:
            case months:
            case years:
            case dayOfWeek:
            case eraYear:
            case emperorReign:
                hasDate = true;
                afterTime = false;
                break;
            case hours:
            case elapsedHours:
            case minutes:
            case elapsedMinutes:
            case seconds:
            case elapsedSeconds:
            case hudrethOfSeconds:
            case ampm:
                hasTime = true;
                afterTime = true;
                break;
            default:
                break;
        }
    }

    /** What the gathered sections show. */
    public ParseResult build() {
        ParseResult result = new ParseResult();
        result.hasDate = hasDate;
        result.hasTime = hasTime;
        return result;
    }
}
