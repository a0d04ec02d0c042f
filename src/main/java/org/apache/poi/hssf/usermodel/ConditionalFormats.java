package org.apache.poi.hssf.usermodel;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.b.CellRangeAddress;
import org.apache.poi.hssf.record.formula.Ptg;

/**
 * The conditional formats of a sheet: each has ranges and rules. Rule type codes: 0 above average,
 * 1 begins with, 2 cell value, 3 contains blanks, 4 contains errors, 5 contains text, 6 data bar,
 * 7 duplicate values, 8 ends with, 9 formula, 10 no blanks, 11 no errors, 12 does not contain text,
 * 13 unique values, 14 top/bottom, 15 time period, 16 colour scale.
 */
public class ConditionalFormats {

    /** A rule: type c(), priority a(), differential format b(). */
    public static class Rule {
        public final int type;
        public int priority;
        public int format;

        public Rule(int type) {
            this.type = type;
        }

        public int a() {
            return priority;
        }

        public int b() {
            return format;
        }

        public int c() {
            return type;
        }
    }

    /** Above (d()) or below average, or equal (e()), by standard deviations f(). */
    public static class AverageRule extends Rule {
        public boolean above = true;
        public boolean equal;
        public int deviations;

        public AverageRule() {
            super(0);
        }

        public boolean d() {
            return above;
        }

        public boolean e() {
            return equal;
        }

        public int f() {
            return deviations;
        }
    }

    /** A rule about a text d(). */
    public static class TextRule extends Rule {
        public String text = "";

        public TextRule(int type) {
            super(type);
        }

        public String d() {
            return text;
        }
    }

    /** Begins with a text. */
    public static class BeginsWithRule extends TextRule {
        public BeginsWithRule() {
            super(1);
        }
    }

    /** Cell value compared by operator d() (1 between, 2 not between, 3 equal, 4 not equal, 5 greater,
     * 6 less, 7 greater or equal, 8 less or equal, 9 not between, 11 not equal) with formulas e() and f(). */
    public static class CellValueRule extends Rule {
        public int operator;
        public Ptg[] formula1;
        public Ptg[] formula2;

        public CellValueRule() {
            super(2);
        }

        public int d() {
            return operator;
        }

        public Ptg[] e() {
            return formula1;
        }

        public Ptg[] f() {
            return formula2;
        }
    }

    /** Contains a text. */
    public static class ContainsTextRule extends TextRule {
        public ContainsTextRule() {
            super(5);
        }
    }

    /** A data bar of colour d(). */
    public static class DataBarRule extends Rule {
        public int color = 0xFF638EC6;

        public DataBarRule() {
            super(6);
        }

        public int d() {
            return color;
        }
    }

    /** Ends with a text. */
    public static class EndsWithRule extends TextRule {
        public EndsWithRule() {
            super(8);
        }
    }

    /** A formula d() that is true for the cells to format. */
    public static class FormulaRule extends Rule {
        public Ptg[] formula;

        public FormulaRule() {
            super(9);
        }

        public Ptg[] d() {
            return formula;
        }
    }

    /** Does not contain a text. */
    public static class NotContainsTextRule extends TextRule {
        public NotContainsTextRule() {
            super(12);
        }
    }

    /** A date in a time period d() (0 today, 1 yesterday, 2 tomorrow, 3 last 7 days, 4 this month, ...). */
    public static class TimePeriodRule extends Rule {
        public int period;

        public TimePeriodRule() {
            super(15);
        }

        public int d() {
            return period;
        }
    }

    /** The top or bottom (e()) f() items, in percent when d(). */
    public static class TopBottomRule extends Rule {
        public boolean top = true;
        public int rank = 10;
        public boolean percent;

        public TopBottomRule() {
            super(14);
        }

        /** Whether the rank is a percentage. */
        public boolean d() {
            return percent;
        }

        /** Whether the bottom items are meant. */
        public boolean e() {
            return !top;
        }

        /** The number (or percentage) of items. */
        public int f() {
            return rank;
        }
    }

    /** A colour scale: thresholds (kind, value) and their colours. */
    public static class ColorScaleRule extends Rule {
        public final List<int[]> thresholds = new ArrayList<>();
        public final List<Integer> colors = new ArrayList<>();

        public ColorScaleRule() {
            super(16);
        }

        public int d() {
            return thresholds.size();
        }

        /** The value of the threshold of the index. */
        public int a(int index) {
            return thresholds.get(index)[1];
        }

        /** The colour (RGB) of the threshold of the index. */
        public int b(int index) {
            return index < colors.size() ? colors.get(index) & 0xFFFFFF : 0;
        }

        /** The lowest and the highest value that the scale colours. */
        public double h;
        public double i = 1;

        /**
         * The colour (ARGB) of a value: the thresholds' colours spread evenly from h to i, blended
         * between them (red, yellow, green without colours of its own).
         */
        public int a(double value) {
            int[] scale = new int[colors.size() >= 2 ? colors.size() : 3];
            for (int k = 0; k < scale.length; k++)
                scale[k] = colors.size() >= 2 ? colors.get(k) : new int[]{0xF8696B, 0xFFEB84, 0x63BE7B}[k];
            double at = i > h ? (value - h) / (i - h) : 0;
            at = Math.max(0, Math.min(1, at)) * (scale.length - 1);
            int from = Math.min((int) at, scale.length - 2);
            double f = at - from;
            int rgb = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int x = scale[from] >> shift & 0xFF, y = scale[from + 1] >> shift & 0xFF;
                rgb |= (int) Math.round(x + (y - x) * f) << shift;
            }
            return 0xFF000000 | rgb;
        }
    }

    /** One conditional format: ranges a(i) (c() of them) and rules b(j) (d() of them). */
    public static class ConditionalFormat {
        public final List<CellRangeAddress> ranges = new ArrayList<>();
        public final List<Rule> rules = new ArrayList<>();

        /** Whether the format has no ranges. */
        public boolean a() {
            return ranges.isEmpty();
        }

        public CellRangeAddress a(int index) {
            return ranges.get(index);
        }

        public int c() {
            return ranges.size();
        }

        public int d() {
            return rules.size();
        }

        public Rule b(int index) {
            return rules.get(index);
        }
    }

    public final List<ConditionalFormat> formats = new ArrayList<>();
    private ConditionalFormat current;
    private Rule rule;

    /** Starts a new format. */
    public void a() {
        current = new ConditionalFormat();
    }

    /** Adds a range to the format being built. */
    public void a(CellRangeAddress range) {
        current.ranges.add(range);
    }

    /** Starts a rule of the type code in the format being built. */
    public void a(int type, int priority, int format, HSSFWorkbook workbook) {
        switch (type) {
            case 0:
                rule = new AverageRule();
                break;
            case 1:
                rule = new BeginsWithRule();
                break;
            case 2:
                rule = new CellValueRule();
                break;
            case 5:
                rule = new ContainsTextRule();
                break;
            case 6:
                rule = new DataBarRule();
                break;
            case 8:
                rule = new EndsWithRule();
                break;
            case 9:
                rule = new FormulaRule();
                break;
            case 12:
                rule = new NotContainsTextRule();
                break;
            case 15:
                rule = new TimePeriodRule();
                break;
            case 14:
                rule = new TopBottomRule();
                break;
            case 16:
                rule = new ColorScaleRule();
                break;
            default:
                rule = new Rule(type);
        }
        rule.priority = priority;
        rule.format = format;
    }

    /** Sets the operator of the rule being built. */
    public void a(int operator) {
        if (rule instanceof CellValueRule)
            ((CellValueRule) rule).operator = operator;
    }

    /** Sets the first formula of the rule being built. */
    public void a(Ptg[] formula) {
        if (rule instanceof CellValueRule)
            ((CellValueRule) rule).formula1 = formula;
        else if (rule instanceof FormulaRule)
            ((FormulaRule) rule).formula = formula;
    }

    /** Sets the second formula of the rule being built. */
    public void b(Ptg[] formula) {
        if (rule instanceof CellValueRule)
            ((CellValueRule) rule).formula2 = formula;
    }

    /** Adds a colour scale threshold to the rule being built. */
    public void b(int kind, int value) {
        if (rule instanceof ColorScaleRule)
            ((ColorScaleRule) rule).thresholds.add(new int[]{kind, value});
    }

    /** Sets the colour of the rule being built (a data bar's, or a colour scale's next). */
    public void c(int color) {
        if (rule instanceof DataBarRule)
            ((DataBarRule) rule).color = color;
        else if (rule instanceof ColorScaleRule)
            ((ColorScaleRule) rule).colors.add(color);
    }

    /** Sets the text of the text rule being built. */
    public void text(String text) {
        if (rule instanceof TextRule)
            ((TextRule) rule).text = text == null ? "" : text;
    }

    /** Sets the count (or percentage), side and unit of the top/bottom rule being built. */
    public void top(int rank, boolean bottom, boolean percent) {
        if (rule instanceof TopBottomRule) {
            ((TopBottomRule) rule).rank = rank;
            ((TopBottomRule) rule).top = !bottom;
            ((TopBottomRule) rule).percent = percent;
        }
    }

    /** Sets the side, equality and standard deviations of the average rule being built. */
    public void average(boolean above, boolean equal, int deviations) {
        if (rule instanceof AverageRule) {
            ((AverageRule) rule).above = above;
            ((AverageRule) rule).equal = equal;
            ((AverageRule) rule).deviations = deviations;
        }
    }

    /** Ends the rule being built. */
    public void c() {
        if (current != null && rule != null)
            current.rules.add(rule);
        rule = null;
    }

    /** Ends the format being built. */
    public void b() {
        if (current != null && !current.ranges.isEmpty())
            formats.add(current);
        current = null;
    }

    /** The number of formats. */
    public int e() {
        return formats.size();
    }

    /** The format at index. */
    public ConditionalFormat f(int index) {
        return formats.get(index);
    }

    /** Removes the format at index. */
    public void g(int index) {
        formats.remove(index);
    }

    /** Puts a format in at index (as undoing its removal does). */
    public void a(int index, ConditionalFormat format) {
        formats.add(Math.min(Math.max(index, 0), formats.size()), format);
    }

    /** The formats of the sheet changed: it is drawn again. */
    public void a(HSSFSheet sheet) {
        if (sheet != null)
            sheet.layoutChanged();
    }
}
