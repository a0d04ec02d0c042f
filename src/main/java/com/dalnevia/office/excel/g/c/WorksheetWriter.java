/*
 * Serializes one sheet of an HSSF workbook as SpreadsheetML XML through an XmlSink. writeContent
 * emits a chartsheet holding only views and drawings when the entry type is 12. Otherwise it emits
 * a worksheet whose sections follow the call order in writeContent: dimension, views, format,
 * columns, rows, protection, protected ranges, auto-filter, sort state, merged cells, conditional
 * formats, validations, hyperlinks, drawings, legacy drawings and table parts. The row scan in
 * writeContent stores firstRow, firstCol and lastCol, and writeSheetViews reads them for the
 * selection, so the scan must run before the views are written. Drawings, table parts and linked
 * hyperlinks are numbered by one-based position in the entry's flags list.
 */
package com.dalnevia.office.excel.g.c;

import com.dalnevia.office.excel.g.ProgressTracker;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.ColumnInfoRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.aggregates.ColumnInfoRecordsAggregate;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.usermodel.SortState;
import org.apache.poi.hssf.usermodel.AutoFilter;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HashBytes;
import org.apache.poi.hssf.usermodel.SheetProtection;

/**
 * One instance writes one sheet. Its state comes from the constructor and from the fields
 * writeContent sets during its column scan.
 */
public final class WorksheetWriter extends SheetPartWriter
{

	/**
	 * The sheet's index selects the HSSFSheet, its type chooses chart-sheet output, and its flags
	 * list supplies the positions used to number drawings, legacy drawings, table parts and linked
	 * hyperlinks.
	 */
	private SheetEntry sheet = null;

	/**
	 * Every section reads its records from this sheet, which the constructor resolves once.
	 */
	private HSSFSheet model = null;

	private final String empty = "";

	/**
	 * Row used for the selection's active cell. It is set to the scan's start index only when the
	 * scan finds a row; otherwise it stays 0, which is also its value for chart sheets.
	 */
	private int firstRow = 0;

	/**
	 * Smallest row1.b() found by the scan. It feeds both the selection cell and the first half of
	 * every row's spans value.
	 */
	private int firstCol = 0;

	/**
	 * Largest row1.c() minus one found by the scan. Plus one, it becomes the second half of every
	 * row's spans value.
	 */
	private int lastCol = 0;

	/**
	 * Receives progress while rows are written. setProgress is called only when the computed step
	 * is positive.
	 */
	private ProgressTracker.ProgressHandle progress = null;

	/**
	 * Offset added to every computed step before it is reported.
	 */
	private int progressBase = 0;

	/**
	 * Scale for the row fraction, so the reported steps grow with the rows written relative to
	 * dxsi.
	 */
	private int progressSpan = 0;


	/**
	 * Stores the entry and the progress window, then resolves the sheet through wb.f(sheet.index).
	 * Nothing is written until writeContent runs.
	 */
	public WorksheetWriter(XmlContext context, SheetEntry entry, HSSFWorkbook wb,
			ProgressTracker.ProgressHandle progress, int progressBase, int progressSpan)
	{
		super(context);
		this.sheet = entry;
		// This line reads sheet.index from the field assigned just above, so the two assignments
		// must stay in this order.
		this.model = wb.f(sheet.index);
		this.progress = progress;
		this.progressBase = progressBase;
		this.progressSpan = progressSpan;
	}


	/**
	 * Writes the whole part in one pass into the sink. The method returns early for chart sheets,
	 * so everything after that branch applies only to worksheets.
	 */
	@Override
	protected final void writeContent(XmlSink sink) throws IOException
	{
		// type 12 marks a chart sheet
		if (sheet.type == 12)
		{
			sink.startDocument();

			sink.startElement("chartsheet", "");

			sink.namespace("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "");

			sink.namespace("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "");

			sink.closeStartTag();

			// For a chart sheet no row scan has run yet, so the selection written here uses
			// firstRow and firstCol still at 0.
			writeSheetViews(sink);

			writeDrawings(sink);

			// Closes the chartsheet root element opened above.
			sink.endElement();

			return;
		}

		sink.startDocument();

		// The worksheet root stays open until the final endElement of this method, after the table
		// parts.
		sink.startElement("worksheet","");

		sink.namespace("http://schemas.openxmlformats.org/spreadsheetml/2006/main","");

		sink.namespace("http://schemas.openxmlformats.org/officeDocument/2006/relationships","");

		sink.closeStartTag();

		// firstColumn starts at -1 to mean "not yet set". lastColumn starts at -1 so that the
		// first row's last index replaces it.
		short firstColumn = -1;
		int lastColumn = -1;
		// dnsi and dxsi come from model.f and model.g. This scan visits indexes from dnsi up to
		// dxsi - 1.
		int dnsi = model.f;
		int dxsi = model.g;

		for (int x = dnsi; x < dxsi; x++)
		{
			// Indexes for which model.d returns null are skipped and do not affect the bounds.
			HSSFRow row1 = model.d(x);

			if (row1 == null)
			{
				continue;
			}

			short idx = row1.b();

			// Keeps the smallest start index across rows. For example, rows returning 3, 1 and 4
			// leave firstColumn at 1.
			if (
					(firstColumn < 0)
					||
					(idx < firstColumn)
				)
			{
				firstColumn = idx;
			}

			// One is subtracted from row1.c(). For example, rows with c() values of 5 and 8 give
			// lastColumn 7.
			int last = row1.c() - 1;

			if (last > lastColumn)
			{
				lastColumn = last;
			}
		}

		// The dimension element and the cached fields are set only when some row was found. An
		// empty sheet writes no dimension and keeps the fields at 0.
		if ((firstColumn >= 0) && (lastColumn >= 0))
		{
			firstRow = dnsi;
			this.firstCol = firstColumn;
			this.lastCol = lastColumn;

			// The reference covers rows dnsi to dxsi and the found columns. CellRangeAddress.a
			// formats it into a string.
			String range = org.apache.poi.hssf.b.CellRangeAddress.a(

					new org.apache.poi.hssf.b.CellRangeAddress(dnsi,dxsi,firstColumn,lastColumn));

			sink.startElement("dimension","");

			sink.attribute("ref","",range);

			sink.endEmptyElement();
		}

		// Views come after the scan because the selection inside them reads firstRow and firstCol.
		writeSheetViews(sink);

		// A fixed default height of 15 is written. writeRow separately compares each row with the
		// sheet's own default height.
		sink.startElement("sheetFormatPr","");
		sink.attribute("defaultRowHeight","","15");
		sink.endEmptyElement();

		// The cols element is opened whenever the count is positive. Individual records can still
		// be skipped by the i() test below.
		int amount = model.b.getColumnInfoCount();

		// salt is set only from the protection's salt value further down. While it stays null, no
		// saltValue attribute is written.
		String salt = null;

		// spa records whether the sheetProtection start tag is already open. Each attribute below
		// opens the tag at most once, and the element is closed only if it was opened.
		boolean spa = false;

		if (amount > 0)
		{
			sink.openElement("cols","");

			for (int i = 0; i < amount; i++)
			{
				org.apache.poi.hssf.a.SheetModel columns = model.b;

				ColumnInfoRecord columnRecord;

				if (columns.columnInfo != null)
				{
					ColumnInfoRecordsAggregate aggregate = columns.columnInfo;

					columnRecord = aggregate.a(i);
				}
				else
				{
					columnRecord = null;
				}

				// Only records for which columnRecord.i() is true produce a col element.
				if (columnRecord.i())
				{
					boolean save = false;

					sink.startElement("col","");

					// Record indexes are shifted up by one for output. For example, a record
					// covering 0 to 2 becomes min 1 and max 3.
					sink.attribute("min","",ColumnInfoRecord.a(columnRecord) + 1);
					sink.attribute("max","",ColumnInfoRecord.b(columnRecord) + 1);

					// Width is written only when it differs from the sheet default, divided by
					// 256. For example, 2560 becomes 10.0.
					if (ColumnInfoRecord.c(columnRecord) !=
							model.b.getDefaultColWidthUnits())
					{
						sink.attribute("width","",
								(ColumnInfoRecord.c(columnRecord) / 256d));
						save = true;
					}

					// The style is written only when it differs from InternalWorkbook.g(). Row and
					// cell styles are compared with the same value.
					if (ColumnInfoRecord.d(columnRecord) !=
							org.apache.poi.hssf.a.InternalWorkbook.g())
					{
						sink.attribute("style","",ColumnInfoRecord.d(columnRecord));
					}

					// Hidden columns also set save, so a column gets customWidth if it is hidden,
					// has a non-default width, or both. The attribute is emitted at most once.
					if (columnRecord.e())
					{
						sink.attribute("hidden","",1L);
						save = true;
					}

					if (save)
					{
						sink.attribute("customWidth","",1L);
					}

					// The outline level and the collapsed flag are written only when they are
					// nonzero or true.
					if (columnRecord.f() != 0)
					{
						sink.attribute("outlineLevel","",columnRecord.f());
					}

					if (columnRecord.g())
					{
						sink.attribute("collapsed","",1L);
					}

					sink.endEmptyElement();
				}
			}

			sink.endElement();
		}

		sink.startElement("sheetData","");

		sink.closeStartTag();

		// The bounds are read again before the rows are written. This loop includes dxsi itself.
		dnsi = model.f;
		dxsi = model.g;

		// Every row shares one spans string. For example, firstCol 0 and lastCol 4 give "1:5".
		String span = (firstCol + 1) + ":" + (lastCol + 1);

		for (int row = dnsi; row <= dxsi; row++)
		{
			HSSFRow current = model.d(row);

			if (current != null)
			{
				// Rows are written in index order, and absent rows produce nothing.
				writeRow(sink,current,row,span);
			}

			// report progress every 20 rows
			if (((row % 20) == 0) && (dxsi > 0))
			{
				// The step is the share of rows passed, scaled by progressSpan. For example, dnsi
				// 0, dxsi 400, progressSpan 30 and row 200 give 200*30/400 = 15, which is reported
				// as progressBase + 15.
				int step = ((row - dnsi) * progressSpan / dxsi);

				if (step > 0)
				{
					progress.setProgress(progressBase + step);
				}
			}
		}

		// Closes sheetData before the protection and the later sections.
		sink.endElement();

		// Protection attributes are added in a fixed order. Whichever attribute comes first opens
		// the element.
		SheetProtection sp = model.B();

		if (sp != null)
		{
			// A nonzero legacy hash is written as uppercase hexadecimal, so 0xCC3D becomes "CC3D".
			// A hash of zero writes no password.
			int shv = sp.getPasswordHash();

			if (shv != 0)
			{
				String hva = Integer.toHexString(shv);

				if (hva != null)
				{
					hva = hva.toUpperCase();

					sink.startElement("sheetProtection","");

					sink.attribute("password","",hva);

					spa = true;
				}
			}

			// When sp.a is false, the sheet attribute is set to 1 together with the objects and
			// scenarios flags when those are locked.
			if (sp.a == false)
			{
				if (spa == false)
				{
					sink.startElement("sheetProtection","");

					spa = true;
				}

				sink.attribute("sheet","","1");

				if (sp.isObjectsLocked())
				{
					sink.attribute("objects","","1");
				}

				if (sp.isScenariosLocked())
				{
					sink.attribute("scenarios","","1");
				}
			}

			// From here each lock is written only in its unlocked state, as "0". A locked action
			// leaves its attribute absent.
			if (sp.isFormatCellsLocked() == false)
			{
				if (spa == false)
				{
					sink.startElement("sheetProtection","");

					spa = true;
				}

				sink.attribute("formatCells","","0");
			}

			if (sp.isFormatColumnsLocked() == false)
			{
				if (spa == false)
				{
					sink.startElement("sheetProtection","");

					spa = true;
				}

				sink.attribute("formatColumns","","0");
			}

			if (sp.isFormatRowsLocked() == false)
			{
				if (spa == false)
				{
					sink.startElement("sheetProtection","");

					spa = true;
				}

				sink.attribute("formatRows","","0");
			}

			if (sp.isInsertColumnsLocked() == false)
			{
				if (spa == false)
				{
					sink.startElement("sheetProtection","");

					spa = true;
				}

				sink.attribute("insertColumns","","0");
			}

			if (sp.isInsertRowsLocked() == false)
			{
				if (spa == false)
				{
					sink.startElement("sheetProtection","");

					spa = true;
				}

				sink.attribute("insertRows","","0");
			}

			if (sp.isInsertHyperlinksLocked() == false)
			{
				if (spa == false)
				{
					sink.startElement("sheetProtection","");

					spa = true;
				}

				sink.attribute("insertHyperlinks","","0");
			}

			if (sp.isDeleteColumnsLocked() == false)
			{
				if (spa == false)
				{
					sink.startElement("sheetProtection","");

					spa = true;
				}

				sink.attribute("deleteColumns","","0");
			}

			if (sp.isDeleteRowsLocked() == false)
			{
				if (spa == false)
				{
					sink.startElement("sheetProtection","");

					spa = true;
				}

				sink.attribute("deleteRows","","0");
			}

			// selectLockedCells and selectUnlockedCells work the other way round: each is written
			// as "1" only when its lock is set.
			if (sp.isSelectLockedCellsLocked())
			{
				if (spa == false)
				{
					sink.startElement("sheetProtection","");

					spa = true;
				}

				sink.attribute("selectLockedCells","","1");
			}

			if (sp.isSortLocked() == false)
			{
				if (spa == false)
				{
					sink.startElement("sheetProtection","");

					spa = true;
				}

				sink.attribute("sort","","0");
			}

			if (sp.isAutoFilterLocked() == false)
			{
				if (spa == false)
				{
					sink.startElement("sheetProtection","");

					spa = true;
				}

				sink.attribute("autoFilter","","0");
			}

			if (sp.isPivotTablesLocked() == false)
			{
				if (spa == false)
				{
					sink.startElement("sheetProtection","");

					spa = true;
				}

				sink.attribute("pivotTables","","0");
			}

			if (sp.isSelectUnlockedCellsLocked())
			{
				if (spa == false)
				{
					sink.startElement("sheetProtection","");

					spa = true;
				}

				sink.attribute("selectUnlockedCells","","1");
			}

			// The hash and the salt come from HashBytes.a(). A null HashBytes, or a null string
			// from it, skips the attribute.
			HashBytes spcPwdHash = sp.getHashValue();

			String hashValue = (spcPwdHash != null) ? spcPwdHash.a() : null;

			if (hashValue != null)
			{
				if (spa == false)
				{
					sink.startElement("sheetProtection","");

					spa = true;
				}

				sink.attribute("hashValue","",hashValue);
			}

			String algorithmName = sp.getAlgorithmName();

			if (algorithmName != null)
			{
				if (spa == false)
				{
					sink.startElement("sheetProtection","");

					spa = true;
				}

				sink.attribute("algorithmName","",algorithmName);
			}

			HashBytes uphHash = sp.getSaltValue();

			if (uphHash != null)
			{
				salt = uphHash.a();
			}

			if (salt != null)
			{
				if (spa == false)
				{
					sink.startElement("sheetProtection","");

					spa = true;
				}

				sink.attribute("saltValue","",salt);
			}

			long spCount = sp.getSpinCount();

			// A spin count of -1 or less counts as absent. A count of 0 or more is written.
			if (spCount > -1L)
			{
				if (spa == false)
				{
					sink.startElement("sheetProtection","");

					spa = true;
				}

				sink.attribute("spinCount","",spCount);
			}

			// Attributes only exist after the start tag is open, so the element is closed only
			// when spa is true. A protection object that contributes no attribute writes nothing
			// at all.
			if (spa)
			{
				sink.endEmptyElement();
			}
		}

		// The remaining sections are written in this call order. Reordering the calls changes the
		// order of elements in the output.
		writeProtectedRanges(sink);

		AutoFilter filter = model.q();
		if (filter != null)
		{
			writeAutoFilter(sink,filter,model,context);
		}

		// model.i may be null; in that case writeSortState returns without writing.
		writeSortState(sink,model.i);

		writeMergeCells(sink);

		writeConditionalFormats(sink);

		writeDataValidations(sink);

		writeHyperlinks(sink);

		writeDrawings(sink);

		writeLegacyDrawings(sink);

		writeTableParts(sink);

		// Closes the worksheet root.
		sink.endElement();
	}

	/**
	 * Writes sheetViews holding a single sheetView. The selection takes firstRow and firstCol as
	 * they stand when the method is called.
	 */
	private void writeSheetViews(XmlSink sink) throws IOException
	{
		sink.startElement("sheetViews", "");
		sink.closeStartTag();

		sink.startElement("sheetView", "");

		// When streamMode is true, grid lines, tab selection, pane and selection are all left out.
		// Only workbookViewId and topLeftCell remain.
		if (model.b.streamMode == false)
		{
			if (model.d())
			{
				sink.attribute("showGridLines", "", 1L);
			}
			else
			{
				sink.attribute("showGridLines", "", 0L);
			}

			// tabSelected is written when embed.f() equals embed.a(model). Any exception during
			// that comparison only drops the attribute.
			HSSFWorkbook embed = model.m();

			if (embed != null)
			{
				try
				{
					if (
							embed.f() == embed.a(model)
						)
					{
						sink.attribute("tabSelected","",1L);
					}
				}
				catch (Throwable exception) {}
			}
		}

		sink.attribute("workbookViewId", "", 0L);

		// The top-left cell is built from the zero-based top row and left column, each plus one.
		// If building it fails, the attribute is dropped and the view is still written.
		try
		{
			String topLeftRange = org.apache.poi.hssf.record.formula.CellReferenceWriter.a

					(
						model.b.getTopRow() + 1,

						(short)(model.b.getLeftCol() + 1),

						(byte) 4,

						null
					);

			sink.attribute("topLeftCell","",topLeftRange);
		}
		catch (Throwable exception) {}

		// Closing the start tag lets pane and selection nest inside sheetView.
		sink.closeStartTag();

		if (model.b.streamMode == false)
		{
			org.apache.poi.hssf.b.PaneInformation viewPane = model.b.getPane();

			String topLeftCell = null;

			// A pane element is written only when getPane() returns one.
			if (viewPane != null)
			{
				sink.startElement("pane","");

				// The pane's top-left cell is a one-cell range at row viewPane.c and column
				// viewPane.d.
				topLeftCell = org.apache.poi.hssf.b.CellRangeAddress.a(

						new org.apache.poi.hssf.b.CellRangeAddress(
								viewPane.c,
								viewPane.c,
								viewPane.d,
								viewPane.d));

				sink.attribute("xSplit","",viewPane.a);

				sink.attribute("ySplit","",viewPane.b);

				sink.attribute("topLeftCell","",topLeftCell);

				// viewPane.e selects the active pane. Both 0 and any value outside 0 to 3 give
				// bottomRight.
				switch (viewPane.e)
				{
					case 0:
						sink.attribute("activePane","","bottomRight");
					break;

					case 1:
						sink.attribute("activePane","","topRight");
					break;

					case 2:
						sink.attribute("activePane","","bottomLeft");
					break;

					case 3:
						sink.attribute("activePane","","topLeft");
					break;

					default:
						sink.attribute("activePane","","bottomRight");
				}

				// viewPane.f chooses between a frozen and a split state.
				if (viewPane.f == true)
				{
					sink.attribute("state","","frozen");
				}
				else
				{
					sink.attribute("state","","split");
				}

				sink.endEmptyElement();
			}

			// The selection is a single cell at the scan's first row and column. activeCell and
			// sqref receive the same string.
			sink.startElement("selection","");

			topLeftCell = org.apache.poi.hssf.b.CellRangeAddress.a(

					new org.apache.poi.hssf.b.CellRangeAddress(firstRow,firstRow,firstCol,firstCol));

			sink.attribute("activeCell","",topLeftCell);

			sink.attribute("sqref","",topLeftCell);

			sink.endEmptyElement();
		}

		// The two endElement calls close sheetView and then sheetViews.
		sink.endElement();

		sink.endElement();
	}

	/**
	 * Static and public, and it reads nothing from an instance. It returns without output when
	 * filter or model is null or when autoFilterRange gives null. Each column holding a non-empty
	 * list of entries produces a filterColumn.
	 */
	public static void writeAutoFilter(

			XmlSink sink,

			AutoFilter filter,

			HSSFSheet model,

			XmlContext context) throws IOException
	{
		ArrayList<AutoFilter.ColumnFilter> filterColumn = null;

		if (filter == null)
		{
			return;
		}

		if (model == null)
		{
			return;
		}

		String autoFilterRange = autoFilterRange(filter,model);

		if (autoFilterRange == null)
		{
			return;
		}

		sink.startElement("autoFilter","");

		sink.attribute("ref","",autoFilterRange);

		sink.closeStartTag();

		// Scans at most 256 columns starting at filter.c(). A negative end, or an end more than
		// 255 past the start, becomes firstCol + 255. For example, a start of 2 with an end of -1
		// scans columns 2 to 257.
		int firstCol = filter.c();
		int lastCol = filter.d();

		if (lastCol < 0)
		{
			lastCol = (firstCol + 255);
		}

		if (lastCol > (firstCol + 255))
		{
			lastCol = (firstCol + 255);
		}

		for (int i = firstCol; i <= lastCol; i++)
		{
			filterColumn = filter.b(i);

			if (filterColumn != null)
			{
				// colId is relative to the first filter column. For example, column 5 in a filter
				// starting at column 3 gets colId 2.
				int colId = (i - firstCol);

				int filterCount = 0;

				if (filterColumn != null)
				{
					if ((filterCount = filterColumn.size()) > 0)
					{
						sink.startElement("filterColumn","");

						sink.attribute("colId","",colId);

						sink.closeStartTag();

						for (int k = 0; k < filterCount; k++)
						{
							AutoFilter.ColumnFilter element = filterColumn.get(k);

							if (element == null)
							{
								continue;
							}

							// element.a() selects the cast: 1 gives Top10Filter, 2 gives
							// ListFilter and 3 gives CustomFilter. Any other value writes nothing
							// inside filterColumn.
							switch (element.a())
							{
								case 1:
								{
									AutoFilter.Top10Filter current = (AutoFilter.Top10Filter) element;

									// top and percent are written as 1 or 0. val comes from
									// current.b() and filterVal from current.h().
									sink.startElement("top10","");

									if (current.d())
									{
										sink.attribute("top","",1L);
									}
									else
									{
										sink.attribute("top","",0L);
									}

									if (current.c())
									{
										sink.attribute("percent","",1L);
									}
									else
									{
										sink.attribute("percent","",0L);
									}

									sink.attribute("val","",current.b());

									sink.attribute("filterVal","",current.h());

									sink.endEmptyElement();

									break;
								}

								case 2:
								{
									AutoFilter.ListFilter current = (AutoFilter.ListFilter) element;

									// A list filter is written only when current.b() is 0.
									if (current.b() != 0)
									{
										break;
									}

									// current.c() chooses the form: 0 writes explicit values,
									// while 1 and 2 write an above-average or below-average
									// dynamic filter.
									switch (current.c())
									{
										case 0:
										{
											int valueCount = current.g.size();

											if (valueCount > 0)
											{
												// This first pass only sets the blank attribute. Any
												// condition with b() 12 and h() 2 sets it to 1.
												boolean blank = false;

												for (int j = 0; j < valueCount; j++)
												{
													AutoFilter.Condition value = current.b(j);

													if (
															(value != null)
															&&
															(value.b() == 12)
															&&
															(value.h() == 2)
														)
													{
														blank = true;
														break;
													}
												}

												sink.startElement("filters","");

												if (blank)
												{
													sink.attribute("blank","",1L);
												}
												else
												{
													sink.attribute("blank","",0L);
												}

												sink.closeStartTag();

												// The second pass writes one filter per condition
												// with h() 2 and skips type 12, which the blank
												// attribute already covers.
												for (int j = 0; j < valueCount; j++)
												{
													AutoFilter.Condition value = current.b(j);

													if (
															(value == null)
															||
															(value.h() != 2)
														)
													{
														continue;
													}

													int type = value.b();

													if (type == 12)
													{
														continue;
													}

													sink.startElement("filter","");

													String text = "";

													// For types 2 and 4, whole values are printed
													// without a fraction. For example, 3.0 becomes "3"
													// while 2.5 stays "2.5".
													if ((type == 2) || (type == 4))
													{
														double number = value.c();
														int whole = (int) number;

														if (whole == number)
														{
															text = "" + whole;
														}
														else
														{
															text = "" + number;
														}
													}
													else if (type == 6)
													{
														text = value.i();
													}
													else if (type == 8)
													{
														double number = value.c();
														int whole = (int) number;

														if (whole == number)
														{
															if (whole == 0)
															{
																text = "FALSE";
															}
															else if (whole == 1)
															{
																text = "TRUE";
															}
															else
															{
																text = "" + whole;
															}
														}
														else
														{
															text = "" + number;
														}
													}

													// A null text from value.i() is replaced by a single
													// space before it is written.
													if (text == null)
													{
														text = " ";
													}

													sink.attribute("val","",text);

													sink.endEmptyElement();
												}

												sink.endElement();
											}

											break;
										}

										case 1:
										case 2:
										{
											int dynamicType = current.c();

											if ((dynamicType != 1) && (dynamicType != 2))
											{
												break;
											}

											sink.startElement("dynamicFilter","");

											if (dynamicType == 1)
											{
												sink.attribute("type","","aboveAverage");
											}
											else
											{
												sink.attribute("type","","belowAverage");
											}

											sink.endEmptyElement();

											break;
										}

										default:
									}

									break;
								}

								case 3:
								{
									AutoFilter.CustomFilter current = (AutoFilter.CustomFilter) element;

									AutoFilter.Condition first = current.c();

									AutoFilter.Condition second = current.d();

									// The filter is skipped when both conditions are null, when
									// only the first exists and its b() is 0, or when both exist
									// and both have b() 0.
									if (
											((first == null) && (second == null))
											||
											((first != null) && (second == null) && (first.b() == 0))
											||
											((first != null) && (second != null) && (first.b() == 0) && (second.b() == 0))
										)
									{
										break;
									}

									boolean and = current.b();

									// write0 is true only when both conditions exist and neither
									// has b() 0. Only then is the and attribute written.
									boolean write0 = false;

									if (
											(first != null)
											&&
											(second != null)
										)
									{
										write0 = true;

										if (first.b() == 0)
										{
											write0 = false;
										}

										if (second.b() == 0)
										{
											write0 = false;
										}
									}

									if (write0 == false)
									{
										// When a single effective condition has type 12 or 14,
										// writeBlankFilter replaces customFilters and the case
										// ends there.
										if (
												(first != null)
												&&
												((second == null) || (second.b() == 0))
											)
										{
											int type = first.b();

											if ((type == 12) || (type == 14))
											{
												writeBlankFilter(sink,first);
												break;
											}
										}

										if (
												(second != null)
												&&
												((first == null) || (first.b() == 0))
											)
										{
											int type = second.b();

											if ((type == 12) || (type == 14))
											{
												writeBlankFilter(sink,second);
												break;
											}
										}
									}

									// Each non-null condition is passed to writeCustomFilter,
									// which writes nothing for conditions it cannot express.
									sink.startElement("customFilters","");

									if (write0)
									{
										if (and)
										{
											sink.attribute("and","",1L);
										}
										else
										{
											sink.attribute("and","",0L);
										}
									}

									sink.closeStartTag();

									if (first != null)
									{
										writeCustomFilter(sink,first);
									}

									if (second != null)
									{
										writeCustomFilter(sink,second);
									}

									sink.endElement();

									break;
								}

								default:
							}
						}

						// Closes filterColumn after all of its entries.
						sink.endElement();
					}
				}
			}
		}

		// Closes autoFilter, which stays open across all of the scanned columns.
		sink.endElement();
	}

	/**
	 * Writes an empty filters element. blank is 1 only for type 12 with h() 2; type 14 and every
	 * other combination write 0.
	 */
	private static void writeBlankFilter(XmlSink sink,AutoFilter.Condition filter) throws IOException
	{
		if (filter == null)
		{
			return;
		}

		boolean blank =

				(filter.b() == 12)

				?
					(filter.h() == 2)
				:
					false;

		sink.startElement("filters","");

		if (blank)
		{
			sink.attribute("blank","",1L);
		}
		else
		{
			sink.attribute("blank","",0L);
		}

		sink.endEmptyElement();
	}

	/**
	 * Writes one customFilter, or nothing for a null condition, for types 0, 12 and 14, or for an
	 * h() outside 1 to 6. h() picks the operator, and the type picks how val is rendered.
	 */
	private static void writeCustomFilter(XmlSink sink,AutoFilter.Condition filter) throws IOException
	{
		if (filter == null)
		{
			return;
		}

		String val = "";

		int type = filter.b();

		if (type == 0)
		{
			return;
		}

		if (type == 12)
		{
			return;
		}

		if (type == 14)
		{
			return;
		}

		// The element is started inside each operator case. As a result, the returns in case 0 and
		// in default leave no tag open.
		switch (filter.h())
		{
			case 0:
			{
				return;
			}
			case 1:
			{
				sink.startElement("customFilter","");

				sink.attribute("operator","","lessThan");
				break;
			}
			case 2:
			{
				sink.startElement("customFilter","");

				sink.attribute("operator","","equal");
				break;
			}
			case 3:
			{
				sink.startElement("customFilter","");

				sink.attribute("operator","","lessThanOrEqual");
				break;
			}
			case 4:
			{
				sink.startElement("customFilter","");

				sink.attribute("operator","","greaterThan");
				break;
			}
			case 5:
			{
				sink.startElement("customFilter","");

				sink.attribute("operator","","notEqual");
				break;
			}
			case 6:
			{
				sink.startElement("customFilter","");

				sink.attribute("operator","","greaterThanOrEqual");
				break;
			}

			default:
			{
				return;
			}
		}

		// Numeric types use the same whole-number rule as writeAutoFilter, so 4.0 becomes "4".
		if ((type == 2) || (type == 4))
		{
			double number = filter.c();
			int whole = (int) number;

			if (whole == number)
			{
				val = "" + whole;
			}
			else
			{
				val = "" + number;
			}
		}
		else if (type == 6)
		{
			val = filter.i();
		}
		else if (type == 8)
		{
			// For type 8, whole 0 and 1 are handled apart from other whole numbers, which print
			// without a fraction.
			double number = filter.c();
			int whole = (int) number;

			if (whole == number)
			{
				if (whole == 0)
				{
					val = "";
				}
				else if (whole == 1)
				{
					val = "";
				}
				else
				{
					val = "" + whole;
				}
			}
			else
			{
				val = "" + number;
			}
		}

		sink.attribute("val","",(val == null) ? "" : val);

		sink.endEmptyElement();
	}

	/**
	 * Applies the same 256-column cap as writeAutoFilter, and uses model.g when filter.b() is
	 * negative. For example, columns 0 to 300 become 0 to 255. Any exception returns null, so no
	 * autoFilter is written.
	 */
	private static String autoFilterRange(AutoFilter filter,HSSFSheet model)
	{
		if (filter == null)
		{
			return null;
		}

		try
		{
			int firstRow = filter.a();

			int lastRow = filter.b();

			int firstCol = filter.c();

			int lastCol = filter.d();

			if (lastCol < 0)
			{
				lastCol = (firstCol + 255);
			}

			if (lastCol > (firstCol + 255))
			{
				lastCol = (firstCol + 255);
			}

			if (lastRow < 0)
			{
				lastRow = model.g;
			}

			return org.apache.poi.hssf.b.CellRangeAddress.a(new org.apache.poi.hssf.b.CellRangeAddress(

					firstRow,lastRow,firstCol,lastCol));
		}
		catch (Throwable exception)
		{
			return null;
		}
	}

	/**
	 * Writes one mergeCell per region, reading each one through model.h(i). The count attribute
	 * matches the loop bound.
	 */
	private void writeMergeCells(XmlSink sink) throws IOException
	{
		int count = this.model.b.mergedRegions.a();

		if (count > 0)
		{
			sink.startElement("mergeCells","");

			sink.attribute("count","",count);

			sink.closeStartTag();

			String range;

			for (int i = 0; i < count; i++)
			{
				range = org.apache.poi.hssf.b.CellRangeAddress.a(model.h(i));

				sink.startElement("mergeCell","");

				sink.attribute("ref","",range);

				sink.endEmptyElement();
			}

			sink.endElement();
		}
	}

	/**
	 * Each flags entry of type 9 produces one drawing numbered by its one-based position. For
	 * example, such an entry at position 2 is numbered 3.
	 */
	private void writeDrawings(XmlSink sink) throws IOException
	{
		if (sheet.flags != null)
		{
			for (int i = 0; i < sheet.flags.size(); i++)
			{
				if (sheet.flags.get(i).type == 9)
				{
					sink.startElement("drawing","");

					sink.attribute("","","" + (i + 1));

					sink.endEmptyElement();
				}
			}
		}
	}

	/**
	 * Runs only when model.o() is true. It numbers type-13 entries the same way writeDrawings
	 * numbers type-9 entries.
	 */
	private void writeLegacyDrawings(XmlSink sink) throws IOException
	{
		if (model.o() == false)
		{
			return;
		}

		if (sheet.flags != null)
		{
			for (int i = 0; i < sheet.flags.size(); i++)
			{
				if (sheet.flags.get(i).type == 13)
				{
					sink.startElement("legacyDrawing","");

					sink.attribute("","","" + (i + 1));

					sink.endEmptyElement();
				}
			}
		}
	}

	/**
	 * Static, and writes nothing for null. The element is self-closed when sortState.a() is 0 or
	 * less; otherwise it holds one sortCondition per non-null condition.
	 */
	public static void writeSortState(XmlSink sink,SortState sortState)
		throws IOException
	{
		if (sortState == null)
		{
			return;
		}

		sink.startElement("sortState","");

		// caseSensitive and columnSort are written only when true.
		if (sortState.a)
		{
			sink.attribute("caseSensitive","","1");
		}

		if (sortState.b)
		{
			sink.attribute("columnSort","","1");
		}

		String sortMethod = null;

		if (sortState.d != null)
		{
			switch (sortState.d)
			{
				case none:
					sortMethod = "";
				break;

				case pinYin:
					sortMethod = "";
				break;

				case stroke:
					sortMethod = "";
				break;

				default:
				break;
			}

			// An enum value outside the three listed cases leaves sortMethod null, so no attribute
			// is written.
			if (sortMethod != null)
			{
				sink.attribute("sortMethod","",sortMethod);
			}
		}

		String rangeRef = null;

		if (sortState.c != null)
		{
			rangeRef = org.apache.poi.hssf.b.CellRangeAddress.a(sortState.c);

			if (rangeRef != null)
			{
				sink.attribute("ref","",rangeRef);
			}
		}

		int amount = sortState.a();

		// The choice between an empty and an open start tag uses the same test as the final
		// endElement, so the two checks must stay matched.
		if (amount <= 0)
		{
			sink.endEmptyElement();
		}
		else
		{
			sink.closeStartTag();
		}

		SortState.SortCondition sortCondition = null;

		for (int i = 0; i < amount; i++)
		{
			sortCondition = sortState.a(i);

			if (sortCondition == null)
			{
				continue;
			}

			sink.startElement("sortCondition","");

			// descending is written only when true; the ref is written only when it formats to a
			// non-null string.
			if (sortCondition.a)
			{
				sink.attribute("descending","","1");
			}

			if (sortCondition.b != null)
			{
				rangeRef = org.apache.poi.hssf.b.CellRangeAddress.a(sortCondition.b);

				if (rangeRef != null)
				{
					sink.attribute("ref","",rangeRef);
				}
			}

			sink.endEmptyElement();
		}

		if (amount > 0)
		{
			sink.endElement();
		}
	}

	/**
	 * Type-16 entries are counted first because the count attribute precedes the children. The
	 * method returns early when flags is null, when model.v() is 0 or less, or when nothing
	 * matches. Exceptions are swallowed.
	 */
	private void writeTableParts(XmlSink sink)
	{
		try
		{
			if (this.sheet.flags == null)
			{
				return;
			}

			if (this.model.v() <= 0)
			{
				return;
			}

			int amount = 0;

			for (int i = 0; i < this.sheet.flags.size(); i++)
			{
				if (this.sheet.flags.get(i).type == 16)
				{
					amount++;
				}
			}

			if (amount <= 0)
			{
				return;
			}

			sink.startElement("tableParts","");

			sink.attribute("count","",amount);

			sink.closeStartTag();

			for (int i = 0; i < this.sheet.flags.size(); i++)
			{
				if (this.sheet.flags.get(i).type == 16)
				{
					sink.startElement("tablePart", "");

					sink.attribute("", "", "" + (i + 1));

					sink.endEmptyElement();
				}
			}

			sink.endElement();
		}
		catch (Throwable exception) {}
	}

	/**
	 * Writes the row attributes, then one child per non-null cell from row.b() to row.c()
	 * inclusive. index is zero-based and is written plus one.
	 */
	private void writeRow(XmlSink sink, HSSFRow row, int index, String ref)
		throws IOException
	{
		if (row == null)
		{
			return;
		}

		sink.startElement("row","");

		sink.attribute("","",(index + 1));

		if (ref != null)
		{
			sink.attribute("spans","",ref);
		}

		try
		{
			// The row style comes from row.b.i(). It is written together with customFormat 1 only
			// when it differs from InternalWorkbook.g(); a failure skips both.
			short style = row.b.i();

			if (style != org.apache.poi.hssf.a.InternalWorkbook.g())
			{
				sink.attribute("","",style);

				sink.attribute("customFormat","",1L);
			}
		}
		catch (Throwable exception) {}

		// The height is written divided by 20, so 300 becomes "15.0". It is skipped when negative
		// or when equal to the sheet's default row height.
		short height = row.d();

		short dh = this.model.b.getDefaultRowHeight();

		if (

				(height >= 0)
				&&
				(height != dh)
			)
		{
			sink.attribute("","",Double.toString((height / 20d)));
		}

		if (row.b.f() == true)
		{
			sink.attribute("hidden","",1L);
		}

		if (row.g() == true)
		{
			sink.attribute("customHeight","",1L);
		}

		sink.closeStartTag();

		int firstCell = row.b();
		short lastCell = row.c();

		for (int col = firstCell; col <= lastCell; col++)
		{
			org.apache.poi.hssf.usermodel.HSSFCell cell = row.b(col);

			if (cell == null)
			{
				continue;
			}

			sink.startElement("","");

			// Each cell reference is formatted as a one-cell range at the row index and column.
			String r = org.apache.poi.hssf.b.CellRangeAddress.a(

					new org.apache.poi.hssf.b.CellRangeAddress(index,index,col,col));

			sink.attribute("","",r);

			short cellStyle = cell.n();

			if (cellStyle != org.apache.poi.hssf.a.InternalWorkbook.g())
			{
				sink.attribute("","",cellStyle);
			}

			int type = cell.c;

			String cellType = null;

			// a formula cell takes the type of its cached result
			if (type == 2)
			{
				CellValueRecordInterface record = cell.d;

				if (record instanceof FormulaRecordAggregate)
				{
					FormulaRecord frec = ((FormulaRecordAggregate) record)._formulaRecord;
					// A cached result type from frec.j() other than 1 replaces type 2, so the type
					// attribute follows the cached result.
					if (frec.j() != 1)
					{
						type = frec.j();
					}
				}
			}

			// Types 1, 2, 4 and 5 get a type attribute. Type 0 and any other value get none.
			switch (type)
			{
				case 1:
				{
					cellType = "";
					break;
				}

				case 2:
				{
					cellType = "";
					break;
				}

				case 4:
				{
					cellType = "";
					break;
				}

				case 5:
				{
					cellType = "";
					break;
				}

				default:
			}

			if (cellType != null)
			{
				sink.attribute("","",cellType);
			}

			sink.closeStartTag();

			// Value output switches on the original cell.c. A formula cell therefore always takes
			// case 2, whatever its type attribute became.
			int valueType = cell.c;

			CellValueRecordInterface record = cell.d;

			if (record != null)
			{
				switch (valueType)
				{
					case 0:
					{
						if (record instanceof NumberRecord)
						{
							double val = ((NumberRecord) record).field_4_value;

							sink.openElement("","");

							sink.text(val);

							sink.endElement();
						}

						break;
					}

					case 1:
					{
						if (record instanceof LabelSSTRecord)
						{
							// String cells write the shared-string index rather than the text. A
							// negative index writes no value.
							int sst = ((LabelSSTRecord) record).field_4_sst_index;

							if (sst >= 0)
							{
								sink.startElement("","");

								sink.closeStartTag();

								sink.text(sst);

								sink.endElement();
							}
						}
						break;
					}

					case 2:
					{
						if (record instanceof FormulaRecordAggregate)
						{
							FormulaRecordAggregate rx = (FormulaRecordAggregate) record;

							FormulaRecord frec = rx._formulaRecord;

							String formula;

							// FormulaConverter renders the tokens from frec.o(). On failure the
							// stack trace is printed and writing continues with fallback text.
							try
							{
								formula = org.apache.poi.hssf.a.FormulaConverter.a

										(model.m(),

										frec.o(),

										false);
							}
							catch (Throwable crash)
							{
								crash.printStackTrace();

								formula = "";
							}

							// Only formulas containing '[' whose cached type is 5 can be replaced
							// by the error text from frec.l(). Exceptions during that step keep
							// the formula unchanged.
							if ((formula != null) && formula.contains("["))
							{
								try
								{
									if (frec.j() == 5)
									{
										String lower = formula.toLowerCase();

										if (
												(lower.contains(""))
												||
												(lower.contains(""))
											)
										{
											formula =

													org.apache.poi.hssf.record.formula.eval.ErrorConstants.b

															(frec.l());
										}
									}
								}
								catch (Throwable thrown) {}
							}

							sink.startElement("", "");

							// When AlwaysCalcFlag.b reports the flag in the options, an extra
							// attribute set to 1 is written.
							if (FormulaRecord.AlwaysCalcFlag.b(frec.field_5_options))
							{
								sink.attribute("","",1L);
							}

							sink.closeStartTag();

							sink.text(formula);

							sink.endElement();

							// The cached result follows the formula. frec.j() 0 writes the number,
							// 1 writes rx.a(), 4 writes 1 or 0, 5 writes the error text, and any
							// other type leaves the element empty.
							sink.openElement("","");

							switch (frec.j())
							{
								case 0:
								{
									sink.text(frec.field_4_value);
									break;
								}

								case 1:
								{
									sink.text(rx.a());
									break;
								}

								case 4:
								{
									sink.text((frec.k()) ? 1L : 0L);
									break;
								}

								case 5:
								{
									try
									{
										sink.text(org.apache.poi.hssf.record.formula.eval.ErrorConstants.b(frec.l()));
									}
									catch (Throwable crash) {}
									break;
								}

								default:
							}

							sink.endElement();
						}

						break;
					}

					case 4:
					{
						if (record instanceof BoolErrRecord)
						{
							boolean bool = ((BoolErrRecord) record).i();

							sink.openElement("","");

							// Boolean cells write 1 for true and 0 for false.
							sink.text((bool) ? 1L : 0L);

							sink.endElement();
						}

						break;
					}

					case 5:
					{
						if (record instanceof BoolErrRecord)
						{
							// Error cells write the text that ErrorConstants.b gives for the
							// stored error code.
							String value = org.apache.poi.hssf.record.formula.eval.ErrorConstants.b

									(((BoolErrRecord) record).field_4_bBoolErr);

							sink.openElement("","");

							sink.text(value);

							sink.endElement();
						}

						break;
					}

					default:
				}
			}

			// Closes the cell; the endElement after the loop closes the row.
			sink.endElement();
		}

		sink.endElement();
	}

	/**
	 * rule.c() picks both the type name and the branch that writes attributes and children.
	 * conditionalRange is the first cell of the format's first range, and range supplies the
	 * offsets for shifting tokens. Codes outside 0 to 16 write nothing.
	 */
	private void writeConditionalRule

			(XmlSink sink,org.apache.poi.hssf.usermodel.ConditionalFormats.Rule rule,String conditionalRange,org.apache.poi.hssf.b.CellRangeAddress range)
					throws IOException
	{
		if (rule == null)
		{
			return;
		}

		int typeCode = rule.c();

		String formula1 = null;

		String type;

		switch (typeCode)
		{
			case 0:
				type = "";
			break;

			case 1:
				type = "";
			break;

			case 2:
				type = "";
			break;

			case 3:
				type = "";
			break;

			case 4:
				type = "";
			break;

			case 5:
				type = "";
			break;

			case 6:
				type = "";
			break;

			case 7:
				type = "";
			break;

			case 8:
				type = "";
			break;

			case 9:
				type = "";
			break;

			case 10:
				type = "";
			break;

			case 11:
				type = "";
			break;

			case 12:
				type = "";
			break;

			case 13:
				type = "";
			break;

			case 14:
				type = "";
			break;

			case 15:
				type = "";
			break;

			case 16:
				type = "";
			break;

			default:
				type = null;
			break;
		}

		if (type == null)
		{
			return;
		}

		sink.startElement("cfRule","");

		sink.attribute("type","",type);

		org.apache.poi.hssf.usermodel.DifferentialFormats differential = model.m().j.r();

		if (differential != null)
		{
			// The differential format id comes from DifferentialFormats.b(rule.b()) and is written
			// only when it is 0 or more.
			int id = differential.b(rule.b());

			if (id >= 0)
			{
				sink.attribute("","",id);
			}
		}

		int priority = rule.a();

		sink.attribute("priority","",priority);

		// colorIndex is used only by the color-scale case.
		int colorIndex = 0;

		switch (typeCode)
		{
			case 0:
			{
				org.apache.poi.hssf.usermodel.ConditionalFormats.AverageRule average =

						(org.apache.poi.hssf.usermodel.ConditionalFormats.AverageRule) rule;

				// aboveAverage is written, as 0, only when false. equalAverage is written only
				// when true, and the deviation only when it is positive.
				if (!(average.d()))
				{
					sink.attribute("aboveAverage","",0L);
				}

				if (average.e())
				{
					sink.attribute("equalAverage","",1L);
				}

				int deviation = average.f();

				if (deviation > 0)
				{
					sink.attribute("","",deviation);
				}

				sink.endEmptyElement();

				return;
			}

			case 1:
			{
				org.apache.poi.hssf.usermodel.ConditionalFormats.BeginsWithRule beginsWith =

						(org.apache.poi.hssf.usermodel.ConditionalFormats.BeginsWithRule) rule;

				sink.attribute("operator","","beginsWith");

				// The text from beginsWith.d() feeds both the text attribute and the built
				// formula.
				String text = beginsWith.d();

				sink.attribute("text","",text);

				sink.closeStartTag();

				sink.openElement("formula","");

				sink.text("LEFT(" + conditionalRange + ",LEN(\"" + text + "" + text + "\"");

				sink.endElement();

				sink.endElement();

				return;
			}

			case 2:
			{
				org.apache.poi.hssf.usermodel.ConditionalFormats.CellValueRule cellIs =

						(org.apache.poi.hssf.usermodel.ConditionalFormats.CellValueRule) rule;

				String operator;

				// cellIs.d() maps to an operator name, and any value outside 0 to 11 falls back to
				// equal.
				switch (cellIs.d())
				{
					case 0:
						operator = "beginsWith";
					break;

					case 1:
						operator = "between";
					break;

					case 2:
						operator = "containsText";
					break;

					case 3:
						operator = "endsWith";
					break;

					case 4:
						operator = "equal";
					break;

					case 5:
						operator = "greaterThan";
					break;

					case 6:
						operator = "greaterThanOrEqual";
					break;

					case 7:
						operator = "lessThan";
					break;

					case 8:
						operator = "lessThanOrEqual";
					break;

					case 9:
						operator = "notBetween";
					break;

					case 10:
						operator = "notContains";
					break;

					case 11:
						operator = "notEqual";
					break;

					default:
						operator = "equal";
					break;
				}

				sink.attribute("operator","",operator);

				sink.closeStartTag();

				Ptg[] first = cellIs.e();

				// Without a first token array, cfRule closes with no formula. A first array alone
				// writes one formula, and both arrays write two. A conversion failure leaves that
				// formula element empty.
				if (first == null)
				{
					sink.endElement();
					return;
				}

				HSSFWorkbook wrapper = model.m();

				sink.openElement("formula","");

				try
				{
					sink.text(org.apache.poi.hssf.a.FormulaConverter.a

							(wrapper,first,false));
				}
				catch (Throwable crash) {}

				sink.endElement();

				Ptg[] second = cellIs.f();

				if (second == null)
				{
					sink.endElement();
					return;
				}

				sink.openElement("formula","");

				try
				{
					sink.text(org.apache.poi.hssf.a.FormulaConverter.a

							(wrapper,second,false));
				}
				catch (Throwable crash) {}

				sink.endElement();

				sink.endElement();

				return;
			}

			case 3:
			{
				sink.closeStartTag();

				sink.openElement("formula","");

				// Tests the trimmed length of the first cell. For example, range A1 gives
				// LEN(TRIM(A1))=0.
				sink.text("LEN(TRIM(" + conditionalRange + "))=0");

				sink.endElement();

				sink.endElement();

				return;
			}

			case 4:
			{
				sink.closeStartTag();

				sink.openElement("formula","");

				sink.text("ISERROR(" + conditionalRange + ")");

				sink.endElement();

				sink.endElement();

				return;
			}

			case 5:
			{
				org.apache.poi.hssf.usermodel.ConditionalFormats.ContainsTextRule contains =

						(org.apache.poi.hssf.usermodel.ConditionalFormats.ContainsTextRule) rule;

				sink.attribute("operator","","containsText");

				String text = contains.d();

				sink.attribute("text","",text);

				sink.closeStartTag();

				sink.openElement("formula","");

				// For example, text "x" and range B2 give NOT(ISERROR(SEARCH("x",B2))).
				sink.text("NOT(ISERROR(SEARCH(\"" + text + "\"," + conditionalRange + ")))");

				sink.endElement();

				sink.endElement();

				return;
			}

			case 6:
			{
				org.apache.poi.hssf.usermodel.ConditionalFormats.DataBarRule dataBar =

						(org.apache.poi.hssf.usermodel.ConditionalFormats.DataBarRule) rule;

				sink.closeStartTag();

				sink.openElement("dataBar","");

				sink.startElement("","");
				sink.attribute("type","","min");
				sink.endEmptyElement();

				sink.startElement("","");
				sink.attribute("type","","max");
				sink.endEmptyElement();

				sink.startElement("color","");

				// The color is lowercase hexadecimal from Integer.toHexString. For example,
				// 0xFF638EC6 becomes ff638ec6.
				String value = Integer.toHexString(dataBar.d());

				sink.attribute("rgb","",value);

				sink.endEmptyElement();

				sink.endElement();

				sink.endElement();

				return;
			}

			case 7:
			{
				// This rule code, like code 13, writes a self-closed cfRule with no children.
				sink.endEmptyElement();

				return;
			}

			case 8:
			{
				org.apache.poi.hssf.usermodel.ConditionalFormats.EndsWithRule endsWith =

						(org.apache.poi.hssf.usermodel.ConditionalFormats.EndsWithRule) rule;

				sink.attribute("operator","","endsWith");

				String text = endsWith.d();

				sink.attribute("text","",text);

				sink.closeStartTag();

				sink.openElement("formula","");

				sink.text("RIGHT(" + conditionalRange + ",LEN(\"" + text + "" + text + "\"");

				sink.endElement();

				sink.endElement();

				return;
			}

			case 9:
			{
				Ptg[] formula = ((org.apache.poi.hssf.usermodel.ConditionalFormats.FormulaRule) rule).d();

				if (formula == null)
				{
					sink.endEmptyElement();

					return;
				}

				sink.closeStartTag();

				sink.openElement("formula","");

				HSSFWorkbook wrapper = model.m();

				int rowIndex;
				int columnIndex;

				if (range != null)
				{
					rowIndex = range.a;

					columnIndex = range.b;
				}
				else
				{
					// With no range, both offsets are 0. Unlike the cellIs branch, a failure while
					// converting here is not caught.
					columnIndex = 0;

					rowIndex = 0;
				}

				// shift the tokens to the first cell of the range
				Ptg[] tokens = Ptg.c(formula);

				org.apache.poi.hssf.usermodel.ConditionalFormatWriter.a(tokens,rowIndex,columnIndex);

				sink.text(org.apache.poi.hssf.a.FormulaConverter.a

						(wrapper,tokens,false));

				sink.endElement();

				sink.endElement();

				return;
			}

			case 10:
			{
				sink.closeStartTag();

				sink.openElement("formula","");

				// Same trimmed-length test as code 3, but it checks for a length above 0.
				sink.text("LEN(TRIM(" + conditionalRange + "))>0");

				sink.endElement();

				sink.endElement();

				return;
			}

			case 11:
			{
				sink.closeStartTag();

				sink.openElement("formula","");

				sink.text("NOT(ISERROR(" + conditionalRange + "))");

				sink.endElement();

				sink.endElement();

				return;
			}

			case 12:
			{
				org.apache.poi.hssf.usermodel.ConditionalFormats.NotContainsTextRule not =

						(org.apache.poi.hssf.usermodel.ConditionalFormats.NotContainsTextRule) rule;

				sink.attribute("operator","","notContains");

				String text = not.d();

				sink.attribute("text","",text);

				sink.closeStartTag();

				sink.openElement("formula","");

				// Same search as containsText, without the NOT, so it matches when the text is
				// absent.
				sink.text("ISERROR(SEARCH(\"" + text + "\"," + conditionalRange + "))");

				sink.endElement();

				sink.endElement();

				return;
			}

			case 13:
			{
				sink.endEmptyElement();

				return;
			}

			case 14:
			{
				org.apache.poi.hssf.usermodel.ConditionalFormats.TopBottomRule top =

						(org.apache.poi.hssf.usermodel.ConditionalFormats.TopBottomRule) rule;

				// percent and bottom are written only when true; rank is always written.
				if (top.d())
				{
					sink.attribute("percent","",1L);
				}

				if (top.e())
				{
					sink.attribute("bottom","",1L);
				}

				int rank = top.f();
				sink.attribute("rank","",rank);

				sink.endEmptyElement();

				return;
			}

			case 15:
			{
				int period = ((org.apache.poi.hssf.usermodel.ConditionalFormats.TimePeriodRule) rule).d();

				String name;

				// The period from rule.d() picks the timePeriod name. Values outside 0 to 9 fall
				// back to today.
				switch (period)
				{
					case 0:
						name = "";
					break;

					case 1:
						name = "lastMonth";
					break;

					case 2:
						name = "";
					break;

					case 3:
						name = "nextMonth";
					break;

					case 4:
						name = "";
					break;

					case 5:
						name = "thisMonth";
					break;

					case 6:
						name = "";
					break;

					case 7:
						name = "today";
					break;

					case 8:
						name = "tomorrow";
					break;

					case 9:
						name = "yesterday";
					break;

					default:
						name = "today";
					break;
				}

				sink.attribute("timePeriod","",name);

				sink.closeStartTag();

				// A formula is built only for a range string of at least two characters. For
				// example, period 7 with A1 gives FLOOR(A1,1)=TODAY().
				if (
						(conditionalRange != null)
						&&
						(conditionalRange.length() >= 2)
					)
				{
					StringBuilder buff = new StringBuilder();

					switch (period)
					{
						case 0:
							buff.append("AND(TODAY()-FLOOR(");
							buff.append(conditionalRange);
							buff.append(",1)<=6,FLOOR(");
							buff.append(conditionalRange);
							buff.append(",1)<=TODAY())");
							formula1 = buff.toString();
						break;

						case 1:
							// The month and year of the cell are compared with EDATE(TODAY(),0-1),
							// the same date one month earlier.
							buff.append("AND(MONTH(");
							buff.append(conditionalRange);
							buff.append(")=MONTH(EDATE(TODAY(),0-1)),YEAR(");
							buff.append(conditionalRange);
							buff.append(")=YEAR(EDATE(TODAY(),0-1)))");
							formula1 = buff.toString();
						break;

						case 2:
							buff.append("AND(TODAY()-ROUNDDOWN(");
							buff.append(conditionalRange);
							buff.append(",0)>=(WEEKDAY(TODAY())),TODAY()-ROUNDDOWN(");
							buff.append(conditionalRange);
							buff.append("");
							formula1 = buff.toString();
						break;

						case 3:
							buff.append("AND(MONTH(");
							buff.append(conditionalRange);
							buff.append(")=MONTH(EDATE(TODAY(),0+1)),YEAR(");
							buff.append(conditionalRange);
							buff.append(")=YEAR(EDATE(TODAY(),0+1)))");
							formula1 = buff.toString();
						break;

						case 4:
							buff.append("AND(ROUNDDOWN(");
							buff.append(conditionalRange);
							buff.append(",0)-TODAY()>(7-WEEKDAY(TODAY())),ROUNDDOWN(");
							buff.append(conditionalRange);
							buff.append("");
							formula1 = buff.toString();
						break;

						case 5:
							buff.append("AND(MONTH(");
							buff.append(conditionalRange);
							buff.append(")=MONTH(TODAY()),YEAR(");
							buff.append(conditionalRange);
							buff.append(")=YEAR(TODAY()))");
							formula1 = buff.toString();
						break;

						case 6:
							buff.append("AND(TODAY()-ROUNDDOWN(");
							buff.append(conditionalRange);
							buff.append(",0)<=WEEKDAY(TODAY())-1,ROUNDDOWN(");
							buff.append(conditionalRange);
							buff.append("");
							formula1 = buff.toString();
						break;

						case 7:
							buff.append("FLOOR("); buff.append(conditionalRange); buff.append(",1)=TODAY()");
							formula1 = buff.toString();
						break;

						case 8:
							buff.append("FLOOR("); buff.append(conditionalRange); buff.append(",1)=TODAY()+1");
							formula1 = buff.toString();
						break;

						case 9:
							buff.append("FLOOR("); buff.append(conditionalRange); buff.append(",1)=TODAY()-1");
							formula1 = buff.toString();
						break;

						default:
						break;
					}
				}

				// The formula element is written only when a period case built one.
				if (formula1 != null)
				{
					sink.openElement("formula","");

					sink.text(formula1);

					sink.endElement();
				}

				sink.endElement();

				return;
			}

			case 16:
			{
				org.apache.poi.hssf.usermodel.ConditionalFormats.ColorScaleRule scale =

						(org.apache.poi.hssf.usermodel.ConditionalFormats.ColorScaleRule) rule;

				sink.closeStartTag();

				sink.openElement("colorScale","");

				// scale.d() is the number of stops: min, then percent stops from scale.a(x) in
				// between, then max. For example, 3 stops write min, scale.a(1) and max, followed
				// by 3 colors.
				int maxCount = scale.d();

				sink.startElement("","");

				sink.attribute("type","","min");

				sink.endEmptyElement();

				for (int x = 1; x < (maxCount - 1); x++)
				{
					sink.startElement("","");

					sink.attribute("type","","percent");

					int g = scale.a(x);

					sink.attribute("val","",g);

					sink.endEmptyElement();
				}

				sink.startElement("","");

				sink.attribute("type","","max");

				sink.endEmptyElement();

				for (; colorIndex < maxCount; colorIndex++)
				{
					sink.startElement("color","");

					String value = Integer.toHexString(scale.b(colorIndex));

					sink.attribute("rgb","",value);

					sink.endEmptyElement();
				}

				sink.endElement();

				sink.endElement();

				return;
			}

			default:
			{
				sink.endEmptyElement();

				return;
			}
		}
	}

	/**
	 * Formats come from model.u(). Formats that are null, or for which a() is true, are skipped.
	 * Each remaining format becomes one conditionalFormatting element with one cfRule per rule.
	 */
	private void writeConditionalFormats(XmlSink sink) throws IOException
	{
		org.apache.poi.hssf.usermodel.ConditionalFormats container = this.model.u();

		if (container == null)
		{
			return;
		}

		int amount = container.e();

		for (int t = 0; t < amount; t++)
		{
			org.apache.poi.hssf.usermodel.ConditionalFormats.ConditionalFormat
					conditionalRuleList = container.f(t);

			if ((conditionalRuleList == null) || (conditionalRuleList.a()))
			{
				continue;
			}

			org.apache.poi.hssf.b.CellRangeAddress range1 = conditionalRuleList.a(0);

			String sqref0 = org.apache.poi.hssf.b.CellRangeAddress.a(range1);

			StringBuilder buff = new StringBuilder(sqref0);

			// The ranges are joined with spaces. For example, A1:B5 and D1 give "A1:B5 D1", and
			// sqref0 is cut to "A1".
			int rangeCount = conditionalRuleList.c();

			for (int i = 1; i < rangeCount; i++)
			{
				String next = org.apache.poi.hssf.b.CellRangeAddress.a(conditionalRuleList.a(i));

				buff.append(' ');

				buff.append(next);
			}

			String sqref = buff.toString();

			// rule formulas refer to the first cell of the first range
			int icolon = sqref0.indexOf(':');

			if (icolon != -1)
			{
				sqref0 = sqref0.substring(0,icolon);
			}

			sink.startElement("conditionalFormatting","");

			sink.attribute("sqref","",sqref);

			sink.closeStartTag();

			int maxRules = conditionalRuleList.d();

			for (int j = 0; j < maxRules; j++)
			{
				writeConditionalRule

						(sink,

						conditionalRuleList.b(j),

						sqref0,

						range1);
			}

			sink.endElement();
		}
	}

	/**
	 * Links come from model.z(). Links without a range are skipped. Type 2 writes location from
	 * record.b(); other types are looked up in sheet.flags.
	 */
	private void writeHyperlinks(XmlSink sink) throws IOException
	{
		org.apache.poi.hssf.a.SheetHyperlinks list = this.model.z();

		if (list == null)
		{
			return;
		}

		int amount = list.a();

		if (amount <= 0)
		{
			return;
		}

		sink.openElement("hyperlinks","");

		for (int i = 0; i < amount; i++)
		{
			org.apache.poi.hssf.a.SheetHyperlinks.Hyperlink record = list.b(i);

			if (record == null)
			{
				continue;
			}

			String location = null;

			String display = record.c();

			org.apache.poi.hssf.b.CellRangeAddress range = record.a();

			if (range != null)
			{
				String ref = org.apache.poi.hssf.b.CellRangeAddress.a(range);

				int linkType = record.d;

				int rid = -1;

				if (linkType == 2)
				{
					location = record.b();
				}
				else
				{
					RelationshipList relationships = this.sheet.flags;

					if (relationships != null)
					{
						int count = relationships.size();

						// The first type-17 entry whose hyperlinkIndex equals i supplies the id,
						// written as its position plus one. With no match, no id is written.
						for (int j = 0; j < count; j++)
						{
							Relationship relationship = relationships.get(j);

							if (
									(relationship.type == 17)
									&&
									(((HyperlinkRelationship) relationship).hyperlinkIndex == i)
								)
							{
								rid = j;

								break;
							}
						}
					}
				}

				sink.startElement("hyperlink","");

				sink.attribute("ref","",ref);

				if (rid >= 0)
				{
					sink.attribute("","","" + (rid + 1));
				}

				if (location != null)
				{
					sink.attribute("location","",location);
				}

				// display is written only when it is non-empty.
				if (display != null)
				{
					if (display.length() > 0)
					{
						sink.attribute("display","",display);
					}
				}

				sink.endEmptyElement();
			}
		}

		sink.endElement();
	}

	/**
	 * Validations come from model.A(), and list.e() is called before the count is read. Integer
	 * codes map to errorStyle, operator and type, and codes outside their listed values write no
	 * attribute.
	 */
	private void writeDataValidations(XmlSink sink) throws IOException
	{
		org.apache.poi.hssf.usermodel.DataValidations list = this.model.A();

		if (list == null)
		{
			return;
		}

		list.e();

		int amount = list.c();

		if (amount <= 0)
		{
			return;
		}

		sink.startElement("dataValidations","");

		// The count attribute is list.c() even when some entries are skipped by the null check
		// below.
		sink.attribute("count","",amount);

		for (int i = 0; i < amount; i++)
		{
			org.apache.poi.hssf.usermodel.DataValidations.DataValidation dataValidation =
					list.d(i);

			if (
					(dataValidation == null)
					||
					(dataValidation == null)
				)
			{
				continue;
			}

			sink.startElement("dataValidation","");

			if (dataValidation.s())
			{
				sink.attribute("allowBlank","","1");
			}

			String error = dataValidation.i();

			if (error != null)
			{
				sink.attribute("error","",error);
			}

			int oe = dataValidation.j();

			if (oe == 0)
			{
				sink.attribute("errorStyle","","information");
			}
				else
			if (oe == 1)
			{
				sink.attribute("errorStyle","","stop");
			}
				else
			if (oe == 2)
			{
				sink.attribute("errorStyle","","warning");
			}

			String errorTitle = dataValidation.h();

			if (errorTitle != null)
			{
				sink.attribute("errorTitle","",errorTitle);
			}

			int om = dataValidation.m();

			if (om == 0)
			{
				sink.attribute("operator","","between");
			}
				else
			if (om == 1)
			{
				sink.attribute("operator","","equal");
			}
				else
			if (om == 2)
			{
				sink.attribute("operator","","greaterThan");
			}
				else
			if (om == 3)
			{
				sink.attribute("operator","","greaterThanOrEqual");
			}
				else
			if (om == 4)
			{
				sink.attribute("operator","","lessThan");
			}
				else
			if (om == 5)
			{
				sink.attribute("operator","","lessThanOrEqual");
			}
				else
			if (om == 6)
			{
				sink.attribute("operator","","notBetween");
			}
				else
			if (om == 7)
			{
				sink.attribute("operator","","notEqual");
			}

			String prompt = dataValidation.g();

			if (prompt != null)
			{
				sink.attribute("prompt","",prompt);
			}

			String pt = dataValidation.f();

			if (pt != null)
			{
				sink.attribute("promptTitle","",pt);
			}

			// showDropDown is written as 1 when r() is false, the reverse of the other flags here.
			if (dataValidation.r() == false)
			{
				sink.attribute("showDropDown","","1");
			}

			if (dataValidation.k() == true)
			{
				sink.attribute("showErrorMessage","","1");
			}

			if (dataValidation.l() == true)
			{
				sink.attribute("showInputMessage","","1");
			}

			if (dataValidation != null)
			{
				int ca = dataValidation.p();

				StringBuilder builder = new StringBuilder();

				// Non-null ranges are joined with single spaces and no leading space. For example,
				// A1:A10 and C1 give "A1:A10 C1".
				for (int z = 0; z < ca; z++)
				{
					org.apache.poi.hssf.b.CellRangeAddress cra = dataValidation.d(z);

					if (cra == null)
					{
						continue;
					}

					String cellRangeAddress = org.apache.poi.hssf.b.CellRangeAddress.a(cra);

					if (cellRangeAddress == null)
					{
						continue;
					}

					if (builder.length() > 0)
					{
						builder.append(' ');

						builder.append(cellRangeAddress);
					}
					else
					{
						builder.append(cellRangeAddress);
					}
				}

				if (builder.length() > 0)
				{
					sink.attribute("sqref","",builder.toString());
				}
			}

			int vt = dataValidation.o();

			if (vt == 0)
			{
				sink.attribute("type","","custom");
			}
				else
			if (vt == 1)
			{
				sink.attribute("type","","date");
			}
				else
			if (vt == 2)
			{
				sink.attribute("type","","decimal");
			}
				else
			if (vt == 3)
			{
				sink.attribute("type","","list");
			}
				else
			if (vt == 4)
			{
				sink.attribute("type","","none");
			}
				else
			if (vt == 5)
			{
				sink.attribute("type","","textLength");
			}
				else
			if (vt == 6)
			{
				sink.attribute("type","","time");
			}
				else
			if (vt == 7)
			{
				sink.attribute("type","","whole");
			}

			sink.closeStartTag();

			if (dataValidation != null)
			{
				if (model != null)
				{
					HSSFWorkbook wrapper = model.m();

					// Each formula is copied with Ptg.c and shifted to range1.a and range1.b, or
					// to 0,0 without a first range, before it is rendered. Null or empty token
					// arrays write nothing.
					Ptg[] formula1 = dataValidation.d();

					org.apache.poi.hssf.b.CellRangeAddressBase range1 = dataValidation.d(0);

					if ((formula1 != null) && (formula1.length > 0))
					{
						int rowIndex = 0;

						int columnIndex = 0;

						if (range1 != null)
						{
							rowIndex = range1.a;

							columnIndex = range1.b;
						}

						Ptg[] tokens1 = Ptg.c(formula1);

						org.apache.poi.hssf.usermodel.ConditionalFormatWriter.a

								(tokens1,

								rowIndex,

								columnIndex);

						String f1text = org.apache.poi.hssf.a.FormulaConverter.a

								(wrapper,

								tokens1,

								false);

						if (f1text != null)
						{
							sink.openElement("formula1","");

							sink.text(f1text);

							sink.endElement();
						}
					}

					Ptg[] formula2 = dataValidation.e();

					if ((formula2 != null) && (formula2.length > 0))
					{
						int rowIndex = 0;

						int columnIndex = 0;

						if (range1 != null)
						{
							rowIndex = range1.a;

							columnIndex = range1.b;
						}

						Ptg[] tokens2 = Ptg.c(formula2);

						org.apache.poi.hssf.usermodel.ConditionalFormatWriter.a

								(tokens2,

								rowIndex,

								columnIndex);

						String f2text = org.apache.poi.hssf.a.FormulaConverter.a

								(wrapper,

								tokens2,

								false);

						if (f2text != null)
						{
							sink.openElement("formula2","");

							sink.text(f2text);

							sink.endElement();
						}
					}
				}
			}

			sink.endElement();
		}

		// Closes dataValidations after every entry.
		sink.endElement();
	}

	/**
	 * Reads model.B() again and writes protectedRanges only when F() is positive. The legacy hash,
	 * hashes, salt and spin count follow the same rules as in sheetProtection.
	 */
	private void writeProtectedRanges(XmlSink sink) throws IOException
	{
		SheetProtection ranges = model.B();

		if (ranges != null)
		{
			if (ranges.F() > 0)
			{
				sink.openElement("protectedRanges","");

				int amount = ranges.F();

				SheetProtection.ProtectedRange item = null;

				for (int i = 0; i < amount; i++)
				{
					item = ranges.b(i);

					// Ranges whose i() is 0 or less are skipped before any element is started, so
					// no half-written element remains.
					if (
							(item == null)
							||
							(item.i() <= 0)
						)
					{
						continue;
					}
					else
					{
						sink.startElement("protectedRange","");
					}

					String name = item.getTitle();

					if (name != null)
					{
						sink.attribute("name","",name);
					}

					int passwordNumber = item.getPasswordHash();

					if (passwordNumber != 0)
					{
						String passwordHexString = Integer.toHexString(passwordNumber);

						if (passwordHexString != null)
						{
							passwordHexString = passwordHexString.toUpperCase();

							sink.attribute("password","",passwordHexString);
						}
					}

					HashBytes passwordHash = item.getHashValue();

					String hva = (passwordHash != null) ? passwordHash.a() : null;

					if (hva != null)
					{
						sink.attribute("hashValue","",hva);
					}

					String algorithmName = item.getAlgorithmName();

					if (algorithmName != null)
					{
						sink.attribute("algorithmName","",algorithmName);
					}

					HashBytes phv = item.getSaltValue();

					hva = (phv != null) ? phv.a() : null;

					if (hva != null)
					{
						sink.attribute("saltValue","",hva);
					}

					long spinCount = item.getSpinCount();

					if (spinCount > -1L)
					{
						sink.attribute("spinCount","",spinCount);
					}

					String sdXml = item.a();

					if (sdXml != null)
					{
						// The securityDescriptor is written only when item.a() is non-null.
						sink.attribute("securityDescriptor","",sdXml);
					}

					int amount2 = item.i();

					org.apache.poi.hssf.b.CellRangeAddress coordinates = null;

					if (amount2 > 0)
					{
						StringBuilder buff = new StringBuilder();

						for (int l = 0; l < amount2; l++)
						{
							coordinates = item.b(l);

							if (coordinates == null)
							{
								continue;
							}

							buff.append(org.apache.poi.hssf.b.CellRangeAddressBase.a(coordinates));

							// A space follows each range except the one at the last position. For
							// example, two ranges are written as "A1:B2 D4".
							if (l != (amount2 - 1))
							{
								buff.append(" ");
							}
						}

						if (buff.length() > 0)
						{
							sink.attribute("sqref","",buff.toString());
						}
					}

					sink.endEmptyElement();
				}

				sink.endElement();
			}
		}
	}
}
