/*
 * Models a slide table as a grid of TableCell rows with parallel column-width and row-height
 * lists, and keeps the three consistent through editing, styling, resizing and drawing. insertRow,
 * insertColumn, removeRow, removeColumn and mergeCells change the grid and then rerun
 * applyCellStyles; all of them but mergeCells also renumber cells through refreshPositions.
 * Geometry flows from the width and height lists through layoutCells into cell rectangles, and
 * relayout then joins merged spans, grows rows to fit measured text and fits the table bounds to
 * the last cell. Styling goes through the shared TableStyleGetter, whose size must match the grid
 * before part styles are picked for each cell.
 */
package org.apache.poi.hslf.model;

import android.graphics.RectF;
import android.util.Log;

import com.fenlerel.awt.Color;
import com.fenlerel.awt.Graphics;
import com.fenlerel.slideshow.parser.TableStyleParser;
import com.fenlerel.drawml.parse.XmlHelper;
import com.fenlerel.drawml.reader.styles.CellStyleApplier;
import com.fenlerel.drawml.reader.styles.FillApplier;
import com.dalnevia.office.OOXML.PowerPointDrawML.TableStyleGetter;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.FillProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.TablePartStyle;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.TableStyle;
import com.dalnevia.office.powerpoint.DocumentSource;
import com.dalnevia.office.powerpoint.geometry.RectHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.poi.hslf.b.EdgePosition;
import org.apache.poi.hslf.model.color.PPTXRGBColor;
import org.w3c.dom.Element;

public class PPTXTable extends Shape implements Iterable<TableCell>
{
	public static final String[] BLANK_STRINGS = {
		"", "", "", "",	"", "", 
		"", "", "", "",	"", "",
		"", "", "", "",	"", "", 
		"", "", "",	"", "", "",
		"", "", "",	"", "", "",
		"", "", "",	"", "", "",
		"", "", "",	"", "", "",
		"", "", "",	"", "", "",
		"", "", "",	"", "", "",
		"", "", "",	"", "", "",
		"", ""	};
	
	/**
	 * Background built by applyStyle from the table style's background fill; draw uses it only
	 * when _background is null.
	 */
	private Shape _styleBackground;
	/**
	 * Outer list holds rows, inner lists hold the cells of one row; getColumnCount reads only row
	 * 0, so every row is expected to hold the same number of cells.
	 */
	protected List<List<TableCell> > cells = new ArrayList<List<TableCell> >();
	/**
	 * One width per column, consumed in order by layoutCells; a(RectF, DocumentSource) and
	 * insertColumn replace this list rather than editing it.
	 */
	public List<Float> _columnWidths = new ArrayList<Float>();
	/**
	 * One height per row, indexed like cells; insertRow and deleteRow keep it in step with the row
	 * list.
	 */
	public List<Float> _rowHeights = new ArrayList<Float>();
	public TableStyleGetter _styleGetter;
	public Shape _background; 
	/**
	 * Deep-copies the grid: each cell is copied and re-pointed at this table so later edits on the
	 * copy do not reach the source cells, while the style getter reference is shared between both
	 * tables.
	 */
	private PPTXTable(final PPTXTable t)
	{
		super(t);
		if ( t.cells != null )
		{
			// Counts are read once from the source, so the copy has exactly its shape; addRow
			// before each inner loop gives addCell a row to append to.
			for (int j = 0, rowCount = t.getRowCount(), colCount = t.getColumnCount(); j < rowCount; ++j)
			{
				addRow();
				for (int i = 0; i < colCount; ++i)
				{
					final TableCell cellCopy = new TableCell(t.getCell(j, i));
					cellCopy._table = this;
					addCell(cellCopy);
				}
			}
		}
		_columnWidths.addAll(t._columnWidths);
		_rowHeights.addAll(t._rowHeights);
		_styleGetter = t._styleGetter;
		if ( t._background != null )
		{
			_background = t._background.l();	
		}
		if ( t._styleBackground != null )
		{
			_styleBackground = t._styleBackground.l();
		}
	}


	public PPTXTable()
	{
		// Starts with no rows; getColumnCount throws until addRow has been called, so callers must
		// build rows before asking for sizes.
		super(-1, null);
	}

	public final TableCell getCell(final int row, final int col)
	{
		return cells.get(row).get(col);
	}

	@Override
	public Iterator<TableCell> iterator()
	{
		return new CellIterator(this);
	}

	/**
	 * Walks cells row by row, turning one running index into a row and column; with 3 columns,
	 * index 4 gives row 4 / 3 = 1 and column 4 % 3 = 1.
	 */
	private static final class CellIterator implements Iterator<TableCell>
	{
		private int index = 0;
		private PPTXTable table;

		private CellIterator(final PPTXTable table)
		{
			this.table = table;
		}

		@Override
		public final boolean hasNext()
		{
			// Counts are read on every call, so rows or columns added during iteration change
			// where the walk goes.
			return index < table.getRowCount() * table.getColumnCount();
		}

		@Override
		public final TableCell next()
		{
			// Post-increment sits in the column expression, so the row uses the old index too;
			// both divisions use the same pre-increment value.
			return table.getCell(index / table.getColumnCount(), index++ % table.getColumnCount());
		}

		@Override
		public final void remove()
		{
			throw new UnsupportedOperationException("");
		}
	}

	@Override
	public Object clone()
	{
		return copy();
	}

	@Override
	public final Shape l()
	{
		return copy();
	}

	/** The cells, row by row. */
	public final List<Shape> F()
	{
		final List<Shape> all = new ArrayList<Shape>();
		for (final List<TableCell> row : cells)
			all.addAll(row);
		return all;
	}

	public final int getColumnCount()
	{
		return cells.get(0).size();
	}

	public final int getRowCount()
	{
		return cells.size();
	}
	
	/**
	 * Grows or shrinks one row to neededHeight and shifts every row below by the same delta;
	 * column 0 gives the current height, truncated to an int before subtracting.
	 */
	private void resizeRow(int rowNumber, float neededHeight)
	{
		float delta = neededHeight - (int) getCell(rowNumber, 0 ).getAnchorInMasterUnits().height();
		for ( int i = rowNumber; i < getRowCount(); ++i )
			for ( TableCell c : cells.get(i) )
			{
				if ( c != null )
				{
					final RectF rect = c.getAnchorInMasterUnits();
					// Rows below only move, the target row keeps its top and stretches its bottom,
					// so cell gaps stay closed.
					if ( i > rowNumber )
						rect.offset(0, delta);
					else
					{
						rect.bottom +=  delta;
					}
					c.e(rect);
				}
			}
	}

	public final PPTXTable copy()
	{
		return new PPTXTable(this);
	}
	
	public final String getStyleId()
	{
		if ( _styleGetter == null )
		{
			return null;
		}
		return _styleGetter._styleId ;
	}
	
	/**
	 * Throws IndexOutOfBoundsException when column is past the width list, which can differ from
	 * the grid after a direct setCells.
	 */
	public final float getColumnWidth(int column)
	{
		return _columnWidths.get(column);
	}
	
	/**
	 * Collects the table top plus every cell bottom; the set drops repeated values, so cells of
	 * one row add a single edge when they agree.
	 */
	public final List<Float> getRowEdges()
	{
		Set<Float> h = new HashSet<Float>( getRowCount()+ 1);
		h.add( getAnchor().top );
		{
			for ( TableCell cell : this )
			{
				h.add( cell.getAnchor().bottom);
			}
		}
		return sortedList(h);
	}
	
	/**
	 * Builds sorted horizontal edge positions after scaling row heights by scale: each column is
	 * walked from the table top, adding the scaled height of every cell not marked _vMerge, so
	 * merged cells add no extra edge.
	 */
	private List<Float> computeEdges(float scale)
	{
		Set<EdgePosition> h = new HashSet<EdgePosition>( getRowCount()+ 1);
		EdgePosition e =  new EdgePosition( getAnchor().top );
		h.add(e);
		
		for ( int j = 0; j < getColumnCount(); ++j )
		{
			EdgePosition tt = e;
			for ( int i =0; i < getRowCount(); ++i )
			{
				final TableCell c = getCell(i, j);
				if (!c._vMerge)
				{
					final float newHeight = tt.a + c.getAnchor().height() * scale;
					tt = new EdgePosition( newHeight );
					h.add(tt);
				}
			}
		}
		final List<Float> vertexList = new ArrayList<Float>(h.size());
		for( EdgePosition f  : h )
		{
			vertexList.add(f.a);
		}
		Collections.sort(vertexList);
		return vertexList;
	}


	/**
	 * Returns a new sorted list; the input set is left as it was.
	 */
	public static List<Float> sortedList(final Set<Float> set)
	{
		final List<Float> vertexList = new ArrayList<Float>(set);
		Collections.sort(vertexList);
		return vertexList;
	} 

	public final void setStyleGetter(final TableStyleGetter styleGetter)
	{
		this._styleGetter = styleGetter;
		// The getter is sized to the current grid, so it should be set after the cells exist, as
		// createTable does.
		if ( _styleGetter != null )
			_styleGetter.setSize(getRowCount(), getColumnCount() );
	}
	
	/**
	 * Cell styles run first; the style background is then cleared and rebuilt, so a style with no
	 * background fill leaves none.
	 */
	public final void applyStyle()
	{
		applyCellStyles();
		_styleBackground = null;
		if ( _styleGetter != null )
		{
			if ( _styleGetter._style != null )
			{
				final FillProperties fill = _styleGetter._style.getBackground();
				if ( fill != null )
				{
					_styleBackground = createBackground( fill );
				}
			}
		}
	}
	
	/**
	 * Restyles every cell from scratch: style properties, fills without _customFill and borders
	 * whose _customLine flag is off are reset before the table style is applied again.
	 */
	public final void applyCellStyles()
	{
		// Resizing the getter first keeps its last row and column in step with grid edits made
		// since the last call.
		if ( _styleGetter != null )
			_styleGetter.setSize(getRowCount(), getColumnCount());
		for ( int i = 0; i < getRowCount(); ++i)
			for ( int j = 0; j < getColumnCount(); ++j)
			{
				TableCell c = getCell(i, j);
				c._styleProps = null;
				if ( !c._customFill )
				{
					c.d(false);
				}
				for ( int k = 0; k < c._borders.length ; ++k)
				{
					if ( c._borders[k] != null && !c._customLine[k]  )
					{
						c._borders[k] = null;
					}
				}
				
				TablePartStyle tps = null;
				if ( _styleGetter != null)
				{
					final TableStyleGetter g = _styleGetter;
					if ( g._style != null )
					{
						// A fresh part style collects every match for this one cell; it becomes
						// tps once all rules have run.
						g._temp = new TablePartStyle();
						// corner cells
						if ( g._useFirstRowFormat && g._useFirstColFormat && i == 0 && j == 0
								&& g._style.getPartStyle(12) != null )
						{
							g.addPartStyle( g._style.getPartStyle(12) );
						}
						if ( g._useFirstRowFormat && g._useLastColFormat && i == 0 && j == g._lastCol
								&& g._style.getPartStyle(11) != null )
						{
							g.addPartStyle( g._style.getPartStyle(11) );
						}
						if ( g._useLastRowFormat && g._useFirstColFormat && i == g._lastRow && j == 0
								&& g._style.getPartStyle(10) != null )
						{
							g.addPartStyle( g._style.getPartStyle(10) );
						}
						if ( g._useLastRowFormat && g._useLastColFormat && i == g._lastRow
								&& j == g._lastCol && g._style.getPartStyle(9) != null )
						{
							g.addPartStyle( g._style.getPartStyle(9) );
						}
						// first and last rows and columns
						if ( g.isLastRow(i) )
						{
							g.addPartStyle( g._style.getPartStyle(7) );
						}
						if ( g.isFirstRow(i) )
						{
							g.addPartStyle( g._style.getPartStyle(8) );
						}
						if ( g.isLastColumn(j) )
						{
							g.addPartStyle( g._style.getPartStyle(5) );
						}
						if ( g.isFirstColumn(j) )
						{
							g.addPartStyle( g._style.getPartStyle(6) );
						}
						// banded columns and rows
						if ( g._useVBand && !g.isFirstColumn(j) && !g.isLastColumn(j) )
						{
							final int band = ( g._useFirstColFormat ^ ( j % 2 != 0 ) ) ? 4 : 3;
							g.addPartStyle( g._style.getPartStyle(band) );
						}
						// Same parity rule for inner rows with parts 1 and 2, flipped by
						// _useFirstRowFormat.
						if ( g._useHBand && !g.isFirstRow(i) && !g.isLastRow(i) )
						{
							final int band = ( g._useFirstRowFormat ^ ( i % 2 != 0 ) ) ? 2 : 1;
							g.addPartStyle( g._style.getPartStyle(band) );
						}
						// whole table style, borders depend on the cell position
						final TablePartStyle whole = g._style.getPartStyle(0);
						if ( whole != null )
						{
							// Outer edges of the grid take the matching outer borders of the
							// whole-table part, inner edges take border 4 for rows and 5 for
							// columns, so interior lines look the same on both sides of a cell.
							g.addWholeTableStyle( whole );
							if ( i == 0 )
							{
								g.copyBorder(2, whole, 2);
							}
							else if ( i == g._lastRow )
							{
								g.copyBorder(3, whole, 3);
							}
							else
							{
								g.copyBorder(2, whole, 4);
								g.copyBorder(3, whole, 4);
							}
							if ( j == 0 )
							{
								g.copyBorder(0, whole, 0);
							}
							else if ( j == g._lastCol )
							{
								g.copyBorder(1, whole, 1);
							}
							else
							{
								g.copyBorder(0, whole, 5);
								g.copyBorder(1, whole, 5);
							}
							g.finishWholeTableStyle( whole );
						}
						tps = g._temp;
					}
					// Runs only when a style getter exists; with a getter but no loaded style, tps
					// stays null.
					CellStyleApplier.apply(tps, c);
				}
					
			}
			
	}
	
	/**
	 * Wraps the fill in a detached TextBox on this table's sheet so the shape painter can draw it
	 * like any other shape.
	 */
	public final Shape createBackground(final FillProperties fill)
	{
		final Shape t = new TextBox((ShapeGroup) null );
		t.b(getSheet());
		FillApplier.apply(fill, t);
		return t;
	}
	
	@Override
	public final void a(final Graphics canvas, final boolean fast)
	{

		// Paints the table shape first, then the background, then the cells in row order so cells
		// draw over it.
		RectF r = getAnchor();
		final RectF clip = a(r,canvas);
		ShapePainter.a(this, canvas,r, clip, 1f);
		
		Shape s;
		// An explicit _background takes priority over the one derived from the style.
		if ( _background != null )
		{
			s = _background;
		}
		else 
		{
			s = _styleBackground;
		}
		
		if ( s != null )
		{
			ShapePainter.a(s, canvas, r, 1f);
		}
		for (List<TableCell> list : cells)
		{
			for (TableCell c : list )
			{
				c.a(canvas, fast);
			}
		}
	}

	public final void addRow()
	{
		cells.add(new ArrayList<TableCell>());
	}

	/**
	 * Appends to the last row and tells the cell its row and column; addRow must have been called
	 * first.
	 */
	public final void addCell(final TableCell cell)
	{
		final int row = cells.size() - 1;
		final List<TableCell> currentRow = cells.get(row);
		final int col = currentRow.size();
		currentRow.add(cell);
		cell.a(row, col);
	}
	
	/**
	 * Hides cells marked _vMerge and stretches each other cell over the rows below it that its row
	 * span covers.
	 */
	private void joinMergedCells()
	{
		for (int i = 0; i < getRowCount(); ++i)
			for (int j = 0; j < getColumnCount(); ++j)
			{
				final TableCell c = getCell(i, j);
				if (c != null)
					if ( c._vMerge )
					{
						c._visible = false;
					}
					else
					{
						// With cells in rows 1 and 2 below it marked _vMerge, rowSpan is 3 and the
						// bounds of rows 1 and 2 are unioned into it.
						int rowSpan = getRowSpan(c._row, c._col);
						for (int k = i + 1; k < i + rowSpan; ++k)
						{
							unionBounds(c, getCell(k, j));
						}
					}
			}
	}
	
	/**
	 * Copies of both rectangles are unioned, so the rectangles held by the cells themselves are
	 * not changed in place.
	 */
	private static void unionBounds(final TableCell cell, final TableCell other)
	{
		RectF r = RectHelper.copy(cell.getAnchorInMasterUnits());
		r.union(RectHelper.copy(other.getAnchorInMasterUnits()));
		cell.d(r);
	}
	
	/**
	 * Sets every cell rectangle from the width and height lists, starting at the table anchor;
	 * widths [100, 200], height [50], anchor (10, 20) give cells (10,20,110,70) and
	 * (110,20,310,70).
	 */
	public final void layoutCells()
	{
		RectF r = getAnchorInMasterUnits();
		float top = r.top;
		final float left = r.left;
		for (int rowCount = 0; rowCount < getRowCount(); ++rowCount )
		{
			float right = left;
			final float down = top + _rowHeights.get(rowCount);
			for (int i = 0; i < getColumnCount(); ++i )
			{
				final float rightEdge = right + getColumnWidth(i);
				final TableCell cell = getCell(rowCount, i);
				cell.e(new RectF(right, top, rightEdge, down));
				right = rightEdge;
			}
			top = down;
		}
	}
	
	/**
	 * A cached _neededCellHeight wins; otherwise text is measured, and a blank cell is measured
	 * with a temporary 50-wide rectangle so it still reports a height.
	 */
	private static float measureCellHeight(TableCell c, DocumentSource dso)
	{
		if ( c._neededCellHeight != null )
		{
			return c._neededCellHeight;
		}
		String text = c.f();
		boolean isBlank = text == null || text.isEmpty();
		RectF t = null;
		if ( isBlank )
		{
			// measure a blank cell with a temporary text box
			t = c.av()? c.n: null;
			final RectF r	= new RectF(0,0,50, 0);
			c.n = r;
			c.a("");
		}
		float neededHeight = TextPainter.a(c, dso);
		if ( isBlank )
		{
			c.n	= t;
			c.a("");
		}
		return neededHeight;
	}

	@Override
	public final Boolean E()
	{
		return _background != null || _styleBackground != null;
	}

	/**
	 * Parses the style asset for guid, hands it to the getter and reapplies styles; any exception,
	 * including one from a null _styleGetter, is logged and gives null.
	 */
	public final TableStyle loadStyle(final String guid, final DocumentSource dso)
	{
		final String path = "" + guid + "";
		try
		{
			final Element element = XmlHelper.parse(dso.getAsset(path));
			final TableStyle ts = new TableStyleParser(null, null, null, getSheet().e()).parseTableStyle(element);
			_styleGetter.setStyle(ts, guid);
			applyStyle();
			return ts;
		}
		catch(Exception e )
		{
			Log.w("", "" + guid,e);
			return null;
		}
	}
	
	/**
	 * Counts the cell itself plus the run of _hMerge cells right after it; with columns 1 and 2
	 * marked, getColumnSpan(0, 0) is 3.
	 */
	public final int getColumnSpan(int i, int j)
	{
		int result = 1;
		++j;
		for ( ; j < getColumnCount() && getCell(i,j)._hMerge; ++j,++result )
		{}
		return result;
	}

	/**
	 * Same count downward over _vMerge cells, stopping at the first unmarked cell or the last row.
	 */
	public final int getRowSpan(int i, int j)
	{
		++i;
		int result = 1; 
		for ( ; i < getRowCount() && getCell(i,j)._vMerge; ++i,++result )
		{}
		return result;
	}

	
	public final void insertRowAbove(final TableCell cell)
	{
		if (cell != null)
		{
			final int t = cell._row;
			insertRow(t, t);
		}
		else
			insertRow(0, 0);
	}

	/**
	 * Without a cell the row goes after the last one; with a cell it goes below the whole vertical
	 * span that starts at that cell.
	 */
	public final void insertRowBelow(final TableCell cell)
	{
		int r = getRowCount() - 1;
		int r2 = getRowCount();
		if (cell != null)
		{
			r = cell._row;
			r2 = r + getRowSpan(r, cell._col);
		}
		insertRow(r, r2);
	}
	
	/**
	 * Each pass inserts at before + 1 copying row before, so count new rows stack right after it.
	 */
	public final void insertRows(int before, int count)
	{
		for ( int i = 0; i < count; ++i)
			insertRow( before, before + 1);
	}

	/**
	 * Inserts a new row at index afterBefore, formatted from row; afterBefore equal to row means
	 * inserting above.
	 */
	public final void insertRow(int row, int afterBefore)
	{
		final List<TableCell> newRow = new ArrayList<TableCell>();
		// The modulo wraps the end position back to row 0; with 3 rows, inserting at 3 reads
		// _vMerge from row 0.
		int border = afterBefore % getRowCount(); 
		for (int j = 0; j < getColumnCount(); ++j)
		{
			final TableCell newCell = new TableCell(this, getSheet());
			TableCell c = getCell(row, j);
			TableCell nextRow = getCell(border, j);
			newCell._hMerge = c._hMerge;
			newCell._vMerge = nextRow._vMerge;
			// The format source is the row just above the new one, or row itself when inserting
			// above, then moves up while I() is false.
			int k = afterBefore-1;
			if ( afterBefore == row )
				k=afterBefore;
			TableCell currentCell = getCell(k , j );
			if ( !newCell._hMerge && !newCell._vMerge )
			{
				// take the format from the nearest visible cell above
				while ( k > 0 && !currentCell.I() )
					currentCell = getCell(--k, j);
				copyCellFormat( newCell, currentCell);
			}
			newRow.add(newCell);
		}
		cells.add(afterBefore, newRow);
		// The new row takes the height of row; positions are renumbered from the new row down
		// before restyling.
		float nextRowHeight = _rowHeights.get(row);
		_rowHeights.add(afterBefore, nextRowHeight);
		refreshPositions(afterBefore, 0);
		applyCellStyles();
	}

	public final void insertColumnLeft(final TableCell cell)
	{
		if (cell != null)
		{
			final int t = cell._col;
			insertColumn(t, t);
		}
		else
		{
			insertColumn(0, 0);
		}
	}

	/**
	 * Takes the cell's full horizontal span so the column goes right of the merged block.
	 */
	public final void insertColumnRight(final TableCell cell)
	{
		int r = getColumnCount() - 1;
		int r2 = getColumnCount();
		if (cell != null)
		{
			r = cell._col;
			r2 = r + getColumnSpan(cell._row, r);
		}
		insertColumn(r2, r);
	}
	
	public final void insertColumns(int after, int count)
	{
		for ( int i = 0; i < count; ++i)
			insertColumn(after + 1, after );
	}

	/**
	 * Inserts a column at new_index, formatted from column nbrow, then shrinks all widths so the
	 * table width stays the same.
	 */
	public final void insertColumn(final int new_index, final int nbrow )
	{
		final List<TableCell> newRow = new ArrayList<TableCell>();
		// Wraps an end position to column 0 for the _hMerge flag, as insertRow does for rows.
		int nbcol = new_index % getColumnCount(); 
		for (int j = 0; j < getRowCount(); ++j)
		{
			final TableCell newCell = new TableCell(this,getSheet());
			TableCell c = getCell(j, nbcol);
			TableCell nextRow = getCell(j, nbrow);
			newCell._hMerge = c._hMerge;
			newCell._vMerge = nextRow._vMerge;
			int k = new_index-1;
			if ( new_index == nbrow )
				k=new_index;
			TableCell currentCell = getCell(j, k);
			if ( !newCell._hMerge && !newCell._vMerge )
			{
				// take the format from the nearest visible cell to the left
				while ( k > 0 && !currentCell.I() )
					currentCell = getCell(j, --k);
				copyCellFormat( newCell, currentCell);
			}
			newRow.add(newCell);
		}
		for (int i =0; i < getRowCount(); ++i)
			cells.get(i).add(new_index, newRow.get(i));
		double nextColHeight = _columnWidths.get(nbrow);
		_columnWidths.add(new_index, (float) nextColHeight);
		// Scale is anchor width over anchor width plus the new column; with anchor 300, widths
		// [100, 200] and column 0 copied, [100, 100, 200] times 0.75 gives [75, 75, 150].
		double sum = getAnchorInMasterUnits().width();
		double scale = sum/(sum + nextColHeight);
		final List<Float> newColumnHeight = new ArrayList<Float>(_columnWidths.size());
		for ( int i = 0; i < _columnWidths.size(); ++i)
		{
			newColumnHeight.add( (float) ( _columnWidths.get(i) * scale) );
		}
		_columnWidths = newColumnHeight;
		refreshPositions(0, new_index);
		applyCellStyles();
	}
	
	/**
	 * Merges the rectangle from b (top left) to e (bottom right): b gets the joined text, the rest
	 * are flagged as merged.
	 */
	public final void mergeCells(final TableCell b, final TableCell e)
	{		
		final StringBuilder s = new StringBuilder( b.f() );
		int beginRow = b._row;
		int beginCol = b._col;
		int endRow = e._row;
		int endCol = e._col;
		for (int i = beginRow; i <= endRow; ++i )
		{
			for (int j = beginCol; j <= endCol; ++j )
			{
				if ( i != beginRow || j != beginCol )
				{
					TableCell rst = getCell(i, j);
					// Texts equal to BLANK_STRINGS[16] are skipped; the others are joined with
					// line breaks in row order after b's own text.
					if ( !BLANK_STRINGS[16].equals( rst.f() ) )
					{
						if ( s.length() > 0 )
							s.append("\n");
						s.append( rst.f() );
					}
					// First-row cells are covered from the left, first-column cells from above,
					// all others from both.
					if ( i == beginRow )
					{
						rst._hMerge = true;
					}
					else if ( j == beginCol )
						rst._vMerge = true;
					else
					{
						rst._vMerge = true;
						rst._hMerge = true;
					}
				}
			}
		}
		b.a( s.toString() );
		applyCellStyles();
	}

	public final void removeRow(int index)
	{
		deleteRow(index);
		refreshPositions(index, 0);
		applyCellStyles();
	}
	
	/**
	 * Removes one row without renumbering; before that, any span starting here is handed to the
	 * next row, which becomes visible, takes the format and loses _vMerge across the span's width.
	 */
	public final void deleteRow(int nb_row)
	{
		for (int j = 0; j < getColumnCount(); ++j)
		{
			TableCell cell = getCell(nb_row, j);
			if ( cell.I() && getRowSpan(nb_row, j) > 1 )
			{
				int merge = getColumnSpan(nb_row, j);
				int ii = nb_row + 1;
				getCell( ii, j )._visible = true;
				copyCellFormat( getCell( ii, j ), cell);
				for ( int k = j; k < j + merge; ++k)
				{
					getCell(ii,k)._vMerge = false;
				}
			}
		}
		// Cells and heights are removed together so index i still matches in both lists.
		cells.remove(nb_row);
		_rowHeights.remove(nb_row);
	}
	
	public final void removeColumn(int index)
	{
		deleteColumn(index);
		refreshPositions(0, index);
		applyCellStyles();
	}
	
	/**
	 * Column version of deleteRow: a horizontal span starting here moves its start to the next
	 * column, clearing _hMerge down the span's height.
	 */
	public final void deleteColumn(final int nbcol)
	{
		for (int i = 0; i < getRowCount(); ++i)
		{
			TableCell cell = getCell( i, nbcol );
			if ( cell.I() && getColumnSpan( i, nbcol ) > 1 )
			{
				int merge = getRowSpan(i, nbcol);
				int jj = nbcol + 1;
				getCell(i, jj)._visible = true;
				copyCellFormat( getCell( i, jj ), cell);
				for ( int k = i; k < i + merge; ++k)
				{
					getCell(k, jj)._hMerge = false;
				}
			}
		}
		for (int i = 0; i < getRowCount(); ++i)
			cells.get(i).remove(nbcol);
		_columnWidths.remove(nbcol);
	}

	/**
	 * Resets the stored row and column of each cell from startRow on, for columns from startCol
	 * on; needed after any insert or delete shifts indices.
	 */
	public final void refreshPositions(int startRow, int startCol)
	{
		for ( ; startRow < getRowCount(); ++startRow)
			for ( int i = startCol; i < getColumnCount(); ++i)
			{
				getCell(startRow, i).a(startRow, i);
			}
	}
	
	/**
	 * Copies the source's format, fill colour resolved against the source's sheet, and custom fill
	 * flag to dest.
	 */
	private static void copyCellFormat(final TableCell dest, final TableCell src)
	{
		dest.a( src );
		Sheet d = src.getSheet();
		final Color cc = src.ag().a(d);
		dest.b(new PPTXRGBColor(cc));
		dest._customFill = src._customFill;
		dest.d( src.E() );
		// style properties copied for cells with a custom fill
		short[] copyStyles = {};
		if ( dest._customFill )
		{
			for ( short k: copyStyles)
			{
				Object o = src.c(k);
				if ( o != null )
				{
					try
					{
						if ( o instanceof Cloneable )
							dest.a(k, o.getClass().getMethod("").invoke(o) );
						else
							dest.a(k, o );
					}
					catch( Exception e )
					{}
				}
			}
		}
	}

	/**
	 * Builds a rows by columns table with equal column widths of 3840 / columns, so 4 columns give
	 * 960 each, and a fixed height per row.
	 */
	public static PPTXTable createTable(Sheet s, int rows, int columns, DocumentSource dse)
	{
		final PPTXTable tab = new PPTXTable();
		tab.b(s);
		final float f1 = 3840F/columns;
		List<Float> columnWidths = new ArrayList<Float>();
		List<Float> rowHeights = new ArrayList<Float>();
		for (int i = 0; i < columns; ++i)
		{
			columnWidths.add( f1);
		}
		for (int i = 0; i < rows; ++i)
		{
			rowHeights.add(234F);
		}

		tab._columnWidths = columnWidths;
		tab._rowHeights = rowHeights;
		
		for (int i = 0; i < rows; ++i)
		{
			tab.addRow();
			for (int j = 0; j < columns; ++j)
			{
				final TableCell tc = new TableCell(tab, s);
				tab.addCell(tc);
			}
		}
		// The style getter is set after the cells exist so its size matches the grid.
		tab.setStyleGetter( new TableStyleGetter(null, null) );
		tab._styleGetter.setFlags(false, true, false, false, true, false);
		tab.loadStyle("", dse);
		
		
		// The bounds height is the sum of the row heights, so layoutCells fills the bounds
		// exactly.
		RectF bounds = new RectF(880, 960, 880 + 3840, 960 + 234F * rows );
		tab.e(bounds);
		tab.layoutCells();
		return tab;
	}
	
	
	/**
	 * Resizes the table; when width or height changes beyond 0.0001 the matching size list is
	 * rebuilt from scaled cell sizes, then relayout places everything again.
	 */
	@Override
	public final void a(final RectF t, final DocumentSource dso)
	{
		// oldRect is captured before super.a runs, and the ratio against it is the scale.
		final RectF oldRect = getAnchor();
		super.a(t, dso);
		if ( Math.abs( t.width() - oldRect.width() ) > 0.0001f )
		{
			float scale = t.width() / oldRect.width();
			final Set<EdgePosition> edges = new HashSet<EdgePosition>( getColumnCount() + 1);
			EdgePosition e =  new EdgePosition( getAnchor().left );
			edges.add(e);
			// For each row, cells not marked _hMerge are walked from the left edge, adding scaled
			// widths; the sorted edge positions are turned into widths by differences.
			for ( int i =0; i < getRowCount(); ++i )
			{
				EdgePosition tt = e;
				for ( int j = 0; j < getColumnCount(); ++j)
				{
					TableCell b = getCell(i, j);
					if (!b._hMerge)
					{
						final float newHeight = tt.a + b.getAnchor().width() * scale;
						tt = new EdgePosition( newHeight );
						edges.add(tt);
					}
				}
			}
			final List<Float> vertexList = new ArrayList<Float>(edges.size());
			for( EdgePosition f  : edges )
			{
				vertexList.add(f.a);
			}
			Collections.sort(vertexList);
			_columnWidths = differences(vertexList);
		}
		if ( Math.abs( t.height() - oldRect.height() ) > 0.0001f )
		{
			float scale = t.height() / oldRect.height();
			List<Float> vertexList = computeEdges(scale);
			_rowHeights = differences( vertexList );
		}
		relayout(dso);
	}
	
	/**
	 * Lays out cells, joins horizontal spans, grows rows whose text does not fit, joins vertical
	 * spans, and finally fits the table bounds to the last cell.
	 */
	public final void relayout(final DocumentSource dso)
	{
		layoutCells();
		for (int i = 0; i < getRowCount(); ++i)
		{
			for (int j = 0; j < getColumnCount(); ++j)
			{
				final TableCell cell = getCell(i, j);
				if ( cell != null )
					if ( cell._hMerge )
					{
						cell._visible = false;
					}
					else
					{
						int rowSpan = getColumnSpan(cell._row, cell._col);
						for (int k = j + 1; k < j + rowSpan; ++k)
						{
							unionBounds(cell, getCell(i, k));
						}
					}
			}
		}
		
		for (int i = 0; i < getRowCount(); ++i)
		{
			for (int j = 0; j < getColumnCount(); ++j)
			{
				TableCell cell = getCell(i, j);
				// Anchor height times 8, the same factor that differences uses; a height of 10
				// gives 80.
				float actualHeight = cell.getAnchor().height() * 576/72;
				float neededHeight =0;
				// A cell starting a vertical span needs no height of its own; a _vMerge cell
				// measures the nearest unmerged cell above and subtracts the distance between
				// their tops.
				if ( getRowSpan(cell._row, cell._col) > 1 )
				{
					neededHeight = 0;
				}
				else
					if ( cell._vMerge )
					{
						boolean gotNeededHeight = false;
						for ( int k = cell._row - 1; k >= 0; --k )
						{
							TableCell s = getCell(k, cell._col);
							if (!s._vMerge)
							{
								neededHeight = measureCellHeight(s, dso) - ( cell.getAnchorInMasterUnits().top - s.getAnchorInMasterUnits().top );
								gotNeededHeight = true;
								break;
							}
						}
						// A _vMerge cell with no unmerged cell above it has nothing to measure, so
						// relayout stops with an exception.
						if ( !gotNeededHeight )
							throw new RuntimeException("");
					}
					else
					{
						neededHeight = measureCellHeight(cell, dso );
					}
				final float lEPSILON = 1f;

				// A row grows only when needed exceeds actual by more than 1; needed 100 against
				// actual 80 calls resizeRow with 100 times master height over 80.
				if ( neededHeight - actualHeight > lEPSILON )
					resizeRow(i, 	neededHeight * ( cell.getAnchorInMasterUnits().height() / actualHeight)  );
			}
		}
		// Vertical joining runs after resizing so merged cells cover the final row heights.
		joinMergedCells();
		// The last cell's right and bottom become the table's right and bottom, so grown rows also
		// grow the table.
		final RectF last = getCell( getRowCount() - 1, getColumnCount() - 1).getAnchorInMasterUnits();
		RectF newBounds = RectHelper.copy(getAnchorInMasterUnits());
		newBounds.right = last.right;
		newBounds.bottom = last.bottom;
		d(newBounds);
	}
	
	/**
	 * Replaces the grid without touching the width and height lists; callers must keep them
	 * matching.
	 */
	public final void setCells(final List<List<TableCell> > cells)
	{
		this.cells = cells;
	}
	
	/**
	 * Turns n sorted edges into n - 1 sizes, each times 8; [0, 10, 25] gives [80, 120].
	 */
	public static List<Float> differences(List<Float> list)
	{
		int index = list.size();
		List<Float> difference = new ArrayList<Float>( index - 1);
		for (int i = 1; i < index; ++i)
		{
			difference.add( (list.get(i) - list.get(i-1)) * 576/72 );
		}
		return difference;
	}

	public final List<Shape> getCells()
	{
		List<Shape> cellList = new ArrayList<Shape>( 
				getColumnCount() * getRowCount() );
		for (List<TableCell> v : cells)
		{
			cellList.addAll(v);
		}
		return cellList;
	}
	
	/**
	 * Builds a new table from a run of cells given in row order, first the top left and last the
	 * bottom right, and returns it alone in a list.
	 */
	public static List<Shape> subTable(final List<Shape> list, final DocumentSource dso)
	{
		final TableCell topleft = (TableCell) list.get(0);
		final TableCell right = (TableCell) list.get(list.size() - 1);
		final PPTXTable subtable = topleft._table.copy();
		final List<List<TableCell>> list2 = new ArrayList<List<TableCell>>();
		List<TableCell> row = new ArrayList<TableCell>();
		int beginRow = topleft._row;
		int beginCol = topleft._col;
		int endRow = right._row;
		int endCol = right._col;
		List<Float> rowHeight = new ArrayList<Float>( subtable._rowHeights.subList( beginRow, endRow + 1 ) );
		List<Float> colWidth = new ArrayList<Float>( subtable._columnWidths.subList(beginCol, endCol +1 ) );
		// A new row starts whenever the cell's row changes; cells are copied, pointed at the
		// subtable and renumbered from zero.
		for (int j, previousRow = beginRow, rowIndex = 0, i = 0 ; i < list.size(); previousRow = j)
		{
			final TableCell s = (TableCell) list.get(i++).l();
			s._table = subtable;
			j = s._row;
			if (j != previousRow)
			{
				++rowIndex;
				list2.add(row);
				row = new ArrayList<TableCell>(row.size());
				row.add(s);
				s.a( rowIndex, 0 );
			}
			else
			{
				s.a( rowIndex, row.size());
				row.add(s);
			}
		}
		list2.add(row);
		subtable.cells = list2;
		subtable._rowHeights = rowHeight;
		subtable._columnWidths = colWidth;
		
		// Relayout and restyle run after the size lists are cut to the selected range, since both
		// read them.
		subtable.relayout(dso);
		subtable.applyCellStyles();
		final List<Shape> list3 = new ArrayList<Shape>(1);
		list3.add(subtable);
		return list3;
	}
}
