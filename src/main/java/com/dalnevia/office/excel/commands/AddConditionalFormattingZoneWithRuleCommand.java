package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.a.FormulaConverter;
import org.apache.poi.hssf.b.CellRangeAddress;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.record.formula.StringPtg;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.ConditionalFormats;
import org.apache.poi.hssf.usermodel.DifferentialFormats;

/**
 * Adds a conditional format zone over a range with one rule (the rule kinds of the highlight and
 * top/bottom dialogs), puts an existing zone's rules over the range (IndexRule), or moves zones in
 * the list (ZonesRule). Undo puts the sheet's list of zones back as it was.
 */
public class AddConditionalFormattingZoneWithRuleCommand extends SheetCommand {

	/** What the command adds: a rule that builds itself into the sheet's formats. */
	public abstract static class Rule {
		final DifferentialFormats.DifferentialFormat format;

		Rule(DifferentialFormats.DifferentialFormat format) {
			this.format = format;
		}

		/** The rule as the model holds it (its differential format registered in the workbook). */
		ConditionalFormats.Rule build(HSSFWorkbook workbook, int sheetIndex, CellRangeAddress range) {
			ConditionalFormats.Rule rule = create(workbook, sheetIndex, range);
			if (format != null) {
				DifferentialFormats formats = workbook.j.r();
				rule.format = formats.a();
				formats.a(new DifferentialFormats.DifferentialFormat(format));
			}
			return rule;
		}

		abstract ConditionalFormats.Rule create(HSSFWorkbook workbook, int sheetIndex, CellRangeAddress range);

		/** Puts the new zone into the list. */
		void apply(List<ConditionalFormats.ConditionalFormat> zones, HSSFWorkbook workbook, int sheetIndex, CellRangeAddress range) {
			ConditionalFormats.ConditionalFormat zone = new ConditionalFormats.ConditionalFormat();
			zone.ranges.add(new CellRangeAddress(range));
			ConditionalFormats.Rule rule = build(workbook, sheetIndex, range);
			int priority = 0;
			for (ConditionalFormats.ConditionalFormat other : zones) {
				for (ConditionalFormats.Rule each : other.rules)
					priority = Math.max(priority, each.priority);
			}
			rule.priority = priority + 1;
			zone.rules.add(rule);
			zones.add(zone);
		}
	}

	/** Cell value compared with one value, or two (between, not between). */
	public static class CellIsRule extends Rule {
		final int operator;
		final String first;
		final String second;

		public CellIsRule(DifferentialFormats.DifferentialFormat format, int operator, String first, String second) {
			super(format);
			this.operator = operator;
			this.first = first;
			this.second = second;
		}

		@Override
		ConditionalFormats.Rule create(HSSFWorkbook workbook, int sheetIndex, CellRangeAddress range) {
			ConditionalFormats.CellValueRule rule = new ConditionalFormats.CellValueRule();
			rule.operator = operator;
			rule.formula1 = value(workbook, sheetIndex, range, first);
			rule.formula2 = second == null ? null : value(workbook, sheetIndex, range, second);
			return rule;
		}
	}

	/** Text rules: 1 begins with, 5 contains, 8 ends with, 12 does not contain. */
	public static class TextRule extends Rule {
		final int type;
		final String text;

		public TextRule(int type, DifferentialFormats.DifferentialFormat format, String text) {
			super(format);
			this.type = type;
			this.text = text;
		}

		@Override
		ConditionalFormats.Rule create(HSSFWorkbook workbook, int sheetIndex, CellRangeAddress range) {
			ConditionalFormats.TextRule rule = type == 1 ? new ConditionalFormats.BeginsWithRule() : type == 8 ? new ConditionalFormats.EndsWithRule() : type == 12 ? new ConditionalFormats.NotContainsTextRule() : new ConditionalFormats.ContainsTextRule();
			rule.text = text == null ? "" : text;
			return rule;
		}
	}

	/** A date in a time period. */
	public static class TimePeriodRule extends Rule {
		final int period;

		public TimePeriodRule(DifferentialFormats.DifferentialFormat format, int period) {
			super(format);
			this.period = period;
		}

		@Override
		ConditionalFormats.Rule create(HSSFWorkbook workbook, int sheetIndex, CellRangeAddress range) {
			ConditionalFormats.TimePeriodRule rule = new ConditionalFormats.TimePeriodRule();
			rule.period = period;
			return rule;
		}
	}

	/** Rules without values: 3 blanks, 4 errors, 7 duplicates, 10 no blanks, 11 no errors, 13 unique. */
	public static class TypeRule extends Rule {
		final int type;

		public TypeRule(int type, DifferentialFormats.DifferentialFormat format) {
			super(format);
			this.type = type;
		}

		@Override
		ConditionalFormats.Rule create(HSSFWorkbook workbook, int sheetIndex, CellRangeAddress range) {
			return new ConditionalFormats.Rule(type);
		}
	}

	/** The top or bottom items, by count or percent. */
	public static class TopBottomRule extends Rule {
		final int rank;
		final boolean bottom;
		final boolean percent;

		public TopBottomRule(DifferentialFormats.DifferentialFormat format, int rank, boolean bottom, boolean percent) {
			super(format);
			this.rank = rank;
			this.bottom = bottom;
			this.percent = percent;
		}

		@Override
		ConditionalFormats.Rule create(HSSFWorkbook workbook, int sheetIndex, CellRangeAddress range) {
			ConditionalFormats.TopBottomRule rule = new ConditionalFormats.TopBottomRule();
			rule.rank = rank;
			rule.top = !bottom;
			rule.percent = percent;
			return rule;
		}
	}

	/** Above or below the average, by standard deviations. */
	public static class AverageRule extends Rule {
		final boolean above;
		final boolean equal;
		final int deviations;

		public AverageRule(DifferentialFormats.DifferentialFormat format, boolean above, boolean equal, int deviations) {
			super(format);
			this.above = above;
			this.equal = equal;
			this.deviations = deviations;
		}

		@Override
		ConditionalFormats.Rule create(HSSFWorkbook workbook, int sheetIndex, CellRangeAddress range) {
			ConditionalFormats.AverageRule rule = new ConditionalFormats.AverageRule();
			rule.above = above;
			rule.equal = equal;
			rule.deviations = deviations;
			return rule;
		}
	}

	/** The rules of the zone of the index, put over the range too. */
	public static class IndexRule extends Rule {
		final int index;

		public IndexRule(int index) {
			super(null);
			this.index = index;
		}

		@Override
		ConditionalFormats.Rule create(HSSFWorkbook workbook, int sheetIndex, CellRangeAddress range) {
			return null;
		}

		@Override
		void apply(List<ConditionalFormats.ConditionalFormat> zones, HSSFWorkbook workbook, int sheetIndex, CellRangeAddress range) {
			if (index < 0 || index >= zones.size())
				return;
			ConditionalFormats.ConditionalFormat zone = new ConditionalFormats.ConditionalFormat();
			zone.ranges.add(new CellRangeAddress(range));
			zone.rules.addAll(zones.get(index).rules);
			zones.add(zone);
		}
	}

	/** Moves zones: the zone at from[k] goes to place to[k]. */
	public static class ZonesRule extends Rule {
		final int[] from;
		final int[] to;

		public ZonesRule(int[] from, int[] to) {
			super(null);
			this.from = from;
			this.to = to;
		}

		@Override
		ConditionalFormats.Rule create(HSSFWorkbook workbook, int sheetIndex, CellRangeAddress range) {
			return null;
		}

		@Override
		void apply(List<ConditionalFormats.ConditionalFormat> zones, HSSFWorkbook workbook, int sheetIndex, CellRangeAddress range) {
			int count = Math.min(from.length, to.length);
			for (int k = 0; k < count; k++) {
				if (from[k] < 0 || from[k] >= zones.size())
					continue;
				ConditionalFormats.ConditionalFormat zone = zones.remove(from[k]);
				zones.add(Math.min(Math.max(to[k], 0), zones.size()), zone);
			}
		}
	}

	/** A value typed in a rule dialog: a formula, a number, or else text. */
	static Ptg[] value(HSSFWorkbook workbook, int sheetIndex, CellRangeAddress range, String text) {
		Ptg[] tokens = null;
		try {
			tokens = FormulaConverter.b(text, workbook, sheetIndex, range.a, range.b);
		} catch (RuntimeException notFormula) {
			tokens = null;
		}
		if (tokens == null || tokens.length == 0)
			tokens = new Ptg[] {new StringPtg(text == null ? "" : text)};
		return tokens;
	}

	public CellRangeAddress _range = null;
	public Rule _rule = null;
	private ArrayList<ConditionalFormats.ConditionalFormat> _before = null;
	private ArrayList<ConditionalFormats.ConditionalFormat> _after = null;

	/** Sets the command up and does the edit. */
	public final void init(ExcelViewer viewer, HSSFWorkbook workbook, int sheetIndex, CellRangeAddress range, Rule rule) {
		_excelViewerRef = new WeakReference<>(viewer);
		_workbook = workbook;
		_sheetIndex = sheetIndex;
		_range = range;
		_rule = rule;
		redo();
	}

	@Override
	public final void redo() {
		try {
			HSSFSheet sheet = sheet();
			if (sheet == null || _rule == null || _range == null)
				return;
			ConditionalFormats formats = sheet.u();
			_before = new ArrayList<>(formats.formats);
			if (_after == null) {
				_rule.apply(formats.formats, _workbook, _sheetIndex, _range);
				_after = new ArrayList<>(formats.formats);
			} else {
				formats.formats.clear();
				formats.formats.addAll(_after);
			}
			formats.a(sheet);
			refreshViewer();
		} catch (Throwable t) {
			report(t);
		}
	}

	@Override
	public final void undo() {
		HSSFSheet sheet = sheet();
		if (sheet == null || _before == null)
			return;
		ConditionalFormats formats = sheet.u();
		formats.formats.clear();
		formats.formats.addAll(_before);
		formats.a(sheet);
		refreshViewer();
	}

	@Override
	public final int getCommandId() {
		return 72;
	}

	/** The state: the sheet and the range (the rule itself is not written yet). */
	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_sheetIndex);
		_range.b(stream);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		super.readState(excelViewer, workbook, stream);
		_range = new CellRangeAddress(stream);
		redo();
	}

	@Override
	public final void release() {
		super.release();
		_before = null;
		_after = null;
	}
}
