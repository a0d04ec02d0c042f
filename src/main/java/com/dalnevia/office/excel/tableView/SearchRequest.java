package com.dalnevia.office.excel.tableView;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;

/**
 * A find (and replace) under way in a sheet: what is looked for, what replaces it and how it
 * matches (where it is within its range: RangeModel), its last result (1 found, 0 not found) and
 * the replacements made.
 */
public class SearchRequest extends RangeModel {

	public final String query;
	/** The query in lower case, for matching without case. */
	public String lowerQuery;
	public final String replacement;
	public final boolean matchCase;
	/** The query must be the cell's whole text. */
	public final boolean wholeCell;
	/** Formulas are searched as written, not their results. */
	public final boolean searchFormulas;
	public HSSFDataFormatter formatter = new HSSFDataFormatter();
	/** How the text matches, for ValueFormatter.replace: MATCH_CASE and WHOLE_CELL. */
	public final int options;

	/** 1 when the last search found a cell, 0 when not. */
	public int result;
	public int replaceCount;
	/** Where the last match starts in its cell's text. */
	public int matchOffset = -1;

	public SearchRequest(String query, String replacement, boolean matchCase, boolean wholeCell, boolean searchValues) {
		this.query = query != null ? query : "";
		this.lowerQuery = this.query.toLowerCase();
		this.replacement = replacement != null ? replacement : "";
		this.matchCase = matchCase;
		this.wholeCell = wholeCell;
		this.searchFormulas = !searchValues;
		this.options = (matchCase ? com.dalnevia.office.util.ValueFormatter.MATCH_CASE : 0)
				| (wholeCell ? com.dalnevia.office.util.ValueFormatter.WHOLE_CELL : 0);
	}
}
