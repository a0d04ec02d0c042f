/*
 * Edits a spreadsheet chart in a four-page tabbed AlertDialog: chart type and subtype, data ranges
 * and series, colour style, and a live preview. Every edit goes into one shared ChartData model.
 * Three preview providers draw sample charts from that model into MultipleChartPreview lists, and
 * a ChartPreview shows the model applied to a working chart. Range buttons hide the dialog and let
 * the viewer pick cells; picker listeners then write the result back and re-show the dialog on the
 * data page. onCreate must build the type and subtype providers before loading the model, because
 * type changes reconfigure the subtype list; OK applies the model to the edited chart and passes
 * it to one of two callbacks.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.fenlerel.customUi.AdvancedColorSelector;
import com.fenlerel.customUi.ThreeStateCheckBox;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.office.ChartTabAdapter;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.chart.ChartColorScheme;
import com.dalnevia.office.excel.chart.ChartPreviewRenderer;
import com.dalnevia.office.excel.tableView.ChartPreview;
import com.dalnevia.office.util.DialogUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFChart;

import java.lang.ref.WeakReference;

/**
 * The dialog is its own listener for the OK and Cancel buttons, for dismissal, for clicks on
 * colour selectors and range buttons, for focus changes of text fields, for the markers and legend
 * check boxes, and for the 2-D/3-D radio group. The rows/columns group and the legend-label and
 * category boxes get the inner listener classes instead.
 */
public final class ChartEditDialog extends android.support.v7.app.AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, View.OnClickListener, View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener
{
	/**
	 * Keeps currentTab in step with the TabLayout. onCreate adds the pages as type (0), data (1),
	 * style (2) and preview (3), so leaving page 1 commits pending series edits and entering page
	 * 3 rebuilds the preview.
	 */
	private final class TabSelectionListener implements TabLayout.OnTabSelectedListener
	{
		@Override
		public void onTabUnselected(TabLayout.Tab tab)
		{
		}
		
		@Override
		public void onTabSelected(TabLayout.Tab tab)
		{
			if (tab == null)
			{
				return;
			}
			
			try
			{
				int position = tab.getPosition();
				
				// currentTab still holds the page being left, so series edits are committed only
				// when the user moves off the data page; onClick repeats this for the case where
				// OK is pressed on that page.
				if (ChartEditDialog.this.currentTab == 1)
				{
					ChartSeriesView view = ChartEditDialog.this.getSeriesView();
					
					if (view != null)
					{
						view.commitEdits();
					}
				}
				
				ChartEditDialog.this.currentTab = position;
				
				if (position == 3)
				{
					// Pushes the current model into chartModel, the chart the preview view draws,
					// before the sheet number is chosen.
					ChartEditDialog.this.model.applyTo(ChartEditDialog.this.chartModel);
					
					// The sheet number starts from the workbook's f() value, and a non-negative
					// q() from the chart model's m(0) replaces it. A throw from that lookup is
					// swallowed and the workbook value is kept; a negative result is then clamped
					// to 0, so f() = -1 with q() = -1 gives 0.
					int sheetNumber = ChartEditDialog.this.sheet.f();
					
					try
					{
						int chartSheet = ChartEditDialog.this.chartModel.m(0).q();
						
						if (chartSheet >= 0)
						{
							sheetNumber = chartSheet;
						}
					}
					catch (Throwable t)
					{
					}
					
					if (sheetNumber < 0)
					{
						sheetNumber = 0;
					}
					
					ChartPreview preview = ChartEditDialog.this.getChartPreview();
					
					if (preview != null)
					{
						preview.refresh(ChartEditDialog.this.sheet, sheetNumber);
					}
				}
			}
			catch (Throwable t)
			{
			}
		}
		
		@Override
		public void onTabReselected(TabLayout.Tab tab)
		{
		}
	}
	
	/**
	 * Receives the category range chosen on the sheet after onClick hid the dialog for
	 * R.id.selectcategory. A null or empty result means nothing was picked: the model is left
	 * alone and the dialog just comes back on the data page.
	 */
	private final class CategoryPicker implements RangeSelector.RangeSelectListener
	{
		@Override
		public void onRangeSelected(String range)
		{
			if (range == null || range.equals(""))
			{
				try
				{
					// Page 1 is the data page, which holds the range buttons, so switching to it
					// before re-showing returns the user to where the pick started.
					ViewPager viewPager = ChartEditDialog.this.getViewPager();
					
					if (viewPager != null)
					{
						viewPager.setCurrentItem(1);
					}
				}
				catch (Throwable t)
				{
				}
				
				// onClick hid the dialog rather than dismissing it, so onDismiss has cleared
				// nothing and the same instance is passed back to DialogUtils.showDialog.
				DialogUtils.showDialog(ChartEditDialog.this);
				return;
			}
			
			try
			{
				// The range goes into the model first and is then mirrored in the category field;
				// unlike RangePicker, no updateSeries call follows, so the series list is not
				// rebuilt.
				ChartEditDialog.this.model.categoryRange = range;
				EditText editText = ChartEditDialog.this.getCategoryField();
				
				if (editText != null)
				{
					editText.setText(range);
				}
				
				try
				{
					ViewPager viewPager = ChartEditDialog.this.getViewPager();
					
					if (viewPager != null)
					{
						viewPager.setCurrentItem(1);
					}
				}
				catch (Throwable t)
				{
				}
				
				DialogUtils.showDialog(ChartEditDialog.this);
			}
			catch (Throwable t)
			{
			}
		}
	}
	
	/**
	 * Receives the whole data range. Unlike the category picker, it rebuilds the series from the
	 * new range through updateSeries on editedChart and rebinds the series view, so the list
	 * matches the new cells.
	 */
	private final class RangePicker implements RangeSelector.RangeSelectListener
	{
		@Override
		public void onRangeSelected(String range)
		{
			if (range == null || range.equals(""))
			{
				try
				{
					ViewPager viewPager = ChartEditDialog.this.getViewPager();
					
					if (viewPager != null)
					{
						viewPager.setCurrentItem(1);
					}
				}
				catch (Throwable t)
				{
				}
				
				DialogUtils.showDialog(ChartEditDialog.this);
				return;
			}
			
			try
			{
				// The order matters: dataRange must be set before updateSeries reads the model,
				// and bindChart must run after it so the series view shows the rebuilt list.
				ChartEditDialog.this.model.dataRange = range;
				ChartEditDialog.this.model.updateSeries(ChartEditDialog.this.editedChart);
				EditText editText = ChartEditDialog.this.getDataRangeField();
				
				if (editText != null)
				{
					editText.setText(range);
				}
				
				ChartSeriesView view = ChartEditDialog.this.getSeriesView();
				
				if (view != null)
				{
					view.bindChart(ChartEditDialog.this.model);
				}
				
				try
				{
					ViewPager viewPager = ChartEditDialog.this.getViewPager();
					
					if (viewPager != null)
					{
						viewPager.setCurrentItem(1);
					}
				}
				catch (Throwable t)
				{
				}
				
				DialogUtils.showDialog(ChartEditDialog.this);
			}
			catch (Throwable t)
			{
			}
		}
	}
	
	/**
	 * Receives the value range for the series selected in ChartSeriesView. The view is updated
	 * first, and the text field then mirrors the same string.
	 */
	private final class SeriesValuesPicker implements RangeSelector.RangeSelectListener
	{
		@Override
		public void onRangeSelected(String range)
		{
			if (range == null || range.equals(""))
			{
				try
				{
					ViewPager viewPager = ChartEditDialog.this.getViewPager();
					
					if (viewPager != null)
					{
						viewPager.setCurrentItem(1);
					}
				}
				catch (Throwable t)
				{
				}
				
				DialogUtils.showDialog(ChartEditDialog.this);
				return;
			}
			
			try
			{
				ChartSeriesView view = ChartEditDialog.this.getSeriesView();
				
				if (view != null)
				{
					view.setSeriesRange(range);
				}
				
				EditText editText = ChartEditDialog.this.getSeriesRangeField();
				
				if (editText != null)
				{
					editText.setText(range);
				}
				
				try
				{
					ViewPager viewPager = ChartEditDialog.this.getViewPager();
					
					if (viewPager != null)
					{
						viewPager.setCurrentItem(1);
					}
				}
				catch (Throwable t)
				{
				}
				
				DialogUtils.showDialog(ChartEditDialog.this);
			}
			catch (Throwable t)
			{
			}
		}
	}
	
	/**
	 * Follows the same flow as SeriesValuesPicker, but the picked range becomes the selected
	 * series' name through setSeriesName.
	 */
	private final class SeriesNamePicker implements RangeSelector.RangeSelectListener
	{
		@Override
		public void onRangeSelected(String range)
		{
			if (range == null || range.equals(""))
			{
				try
				{
					ViewPager viewPager = ChartEditDialog.this.getViewPager();
					
					if (viewPager != null)
					{
						viewPager.setCurrentItem(1);
					}
				}
				catch (Throwable t)
				{
				}
				
				DialogUtils.showDialog(ChartEditDialog.this);
				return;
			}
			
			try
			{
				ChartSeriesView view = ChartEditDialog.this.getSeriesView();
				
				if (view != null)
				{
					view.setSeriesName(range);
				}
				
				EditText editText = ChartEditDialog.this.getSeriesNameField();
				
				if (editText != null)
				{
					editText.setText(range);
				}
				
				try
				{
					ViewPager viewPager = ChartEditDialog.this.getViewPager();
					
					if (viewPager != null)
					{
						viewPager.setCurrentItem(1);
					}
				}
				catch (Throwable t)
				{
				}
				
				DialogUtils.showDialog(ChartEditDialog.this);
			}
			catch (Throwable t)
			{
			}
		}
	}
	
	/**
	 * Called on OK when editingExisting is false. It receives the type passed to the constructor,
	 * the chart given as oldGraph, and the edited chart after the model has been applied to it.
	 */
	public static interface ChartApplyCallback
	{
		public void onChartChanged(int type, HSSFChart original, HSSFChart edited);
	}
	
	/**
	 * Called on OK when editingExisting is true. The overload with an index is used when the
	 * constructor's selectedSeria is 0 or more, and the other overload when it is negative.
	 */
	public static interface ChartEditCallback
	{
		public void onChartReady(HSSFChart newDoc, int seriesIndex);
		
		public void onChartReady(HSSFChart newDoc);
	}
	
	/**
	 * Supplies the style tab's eight previews, one per colour scheme, all drawn from one sample
	 * chart. Renderers are built lazily in drawPreview and cached per position; refresh empties
	 * the cache so the next draw picks up the model's current type and flags.
	 */
	private final class StylePreviewProvider implements MultipleChartPreview.DataProvider
	{
		// Color schemes offered in the style tab, in display order
		protected final ChartColorScheme[] styleSchemes = new ChartColorScheme[] { ChartColorScheme.DEFAULT, ChartColorScheme.PRESET_2, ChartColorScheme.PRESET_3, ChartColorScheme.PRESET_4, ChartColorScheme.PRESET_5, ChartColorScheme.PRESET_6, ChartColorScheme.PRESET_7, ChartColorScheme.PRESET_8 };
		
		/**
		 * Equals the length of styleSchemes, which is 8; the renderer cache size and the bounds
		 * checks below use it.
		 */
		protected final int styleCount = this.styleSchemes.length;
		
		protected HSSFChart styleChart = null;
		
		/**
		 * Cache of prepared renderers, aligned by index with styleSchemes; a null slot means that
		 * preview is rebuilt on its next draw.
		 */
		protected ChartPreviewRenderer[] renderers = new ChartPreviewRenderer[this.styleCount];
		
		/**
		 * Read only in the constructor, to pick the starting scheme at index 0 (DEFAULT);
		 * onPreviewSelected records the choice in the model instead of here.
		 */
		protected int selectedIndex = 0;
		
		/**
		 * Copies the chart type and the 3-D, stacked and percent values from the model into the
		 * sample chart, then drops every cached renderer so all eight previews are prepared again
		 * from the changed chart. Any throw is swallowed.
		 */
		public final void refresh()
		{
			try
			{
				this.styleChart.a(ChartEditDialog.this.model.chartType);
				this.styleChart.d(ChartEditDialog.this.model.threeD);
				this.styleChart.a(ChartEditDialog.this.model.stacked);
				this.styleChart.b(ChartEditDialog.this.model.percent);
				
				for (int i = 0; i < this.styleCount; ++i)
				{
					this.renderers[i] = null;
				}
				
				MultipleChartPreview preview = ChartEditDialog.this.getStylePreviewList();
				
				if (preview != null)
				{
					// postInvalidate is the View method that schedules a redraw on the UI thread,
					// so the list repaints with the emptied cache.
					preview.updateVisibility();
					preview.postInvalidate();
				}
			}
			catch (Throwable t)
			{
			}
		}
		
		/**
		 * Builds the sample chart with three h() calls, each followed by two a calls taking an
		 * index from 0 to 2, a position of 0 or 1, and a fixed number. The number pairs are (2,
		 * 6), (4, 5) and (3, 1). The eight previews therefore share their data and differ only by
		 * the scheme applied in drawPreview.
		 */
		public StylePreviewProvider()
		{
			this.styleChart = new HSSFChart();
			this.styleChart.h();
			this.styleChart.a(0, 0, 2.0D);
			this.styleChart.a(0, 1, 6.0D);
			this.styleChart.h();
			this.styleChart.a(1, 0, 4.0D);
			this.styleChart.a(1, 1, 5.0D);
			this.styleChart.h();
			this.styleChart.a(2, 0, 3.0D);
			this.styleChart.a(2, 1, 1.0D);
			this.styleChart.e(false);
			// Applies the starting scheme, so the chart holds DEFAULT colours until drawPreview
			// applies each position's own scheme.
			this.styleSchemes[this.selectedIndex].applyTo(this.styleChart);
		}
		
		@Override
		public int getPreviewCount()
		{
			return this.styleCount;
		}
		
		@Override
		public String getPreviewTitle(int position)
		{
			// Returns null for every position, so this provider supplies no caption text for any
			// style preview.
			return null;
		}
		
		@Override
		public int getPreviewVisibility(int position)
		{
			// 0 equals View.VISIBLE, so all eight style previews are always visible.
			return 0;
		}
		
		@Override
		public void drawPreview(int position, Canvas canvas, Rect screenRect)
		{
			// Negative and out-of-range positions draw nothing; the upper check sits inside the
			// try, so any other failure is swallowed as well.
			if (position < 0)
			{
				return;
			}
			
			try
			{
				if (position >= this.styleCount)
				{
					return;
				}
				
				ChartPreviewRenderer renderer = this.renderers[position];
				
				// For a cached renderer only new bounds are set; the chart is not prepared again
				// until refresh clears the slot.
				if (renderer != null)
				{
					renderer.setBounds(screenRect);
					renderer.draw(canvas);
				}
				else
				{
					ChartColorScheme scheme = this.styleSchemes[position];
					
					int sheetNumber = ChartEditDialog.this.sheet.f();
					
					if (sheetNumber < 0)
					{
						sheetNumber = 0;
					}
					
					// The shared sample chart is recoloured with this position's scheme just
					// before prepare, so each renderer captures its own colours. The chart keeps
					// the last drawn scheme afterwards, which is why every uncached position
					// reapplies its own.
					scheme.applyTo(this.styleChart);
					boolean canCache = VersionCompatibilityUtils.canCacheBitmaps();
					
					// canCacheBitmaps sets the renderer's constructor flag. The renderer is stored
					// in renderers[position], so later draws skip prepare.
					renderer = new ChartPreviewRenderer(canCache);
					this.renderers[position] = renderer;
					
					renderer.prepare(ChartEditDialog.this.sheet, this.styleChart, sheetNumber, false);
					renderer.setBounds(screenRect);
					renderer.draw(canvas);
				}
			}
			catch (Throwable t)
			{
			}
		}
		
		/**
		 * Marks the tapped scheme as selected, stores it in the model, and runs applyColorScheme.
		 * That copies the scheme's colours into the model and its series and redraws the type,
		 * subtype and chart previews; focus moves to the preview after that work.
		 */
		@Override
		public void onPreviewSelected(int position)
		{
			if (position < 0)
			{
				return;
			}
			
			try
			{
				if (position >= this.styleCount)
				{
					return;
				}
				
				MultipleChartPreview preview = ChartEditDialog.this.getStylePreviewList();
				
				if (preview != null)
				{
					preview.setSelectedPreview(position);
				}
				
				ChartEditDialog.this.model.colorScheme = this.styleSchemes[position];
				ChartEditDialog.this.applyColorScheme(ChartEditDialog.this.model.colorScheme);
				
				if (preview != null)
				{
					preview.setFocusPreview(position);
				}
			}
			catch (Throwable t)
			{
			}
		}
	}
	
	/**
	 * Supplies the subtype list, which shows up to three variants of the chosen chart type. Unlike
	 * the other providers, it prepares all its renderers eagerly in configure, and drawPreview
	 * only draws what configure built. stacked, percent and selectedIndex hold the subtype choice
	 * that onPreviewSelected writes into the model.
	 */
	private final class SubtypePreviewProvider implements MultipleChartPreview.DataProvider
	{
		/**
		 * One slot per subtype position; configure fills all three, and the pie overload fills
		 * only slot 0.
		 */
		private ChartPreviewRenderer[] renderers = new ChartPreviewRenderer[3];
		/**
		 * Holds a View visibility constant per slot. The non-pie configure makes all three
		 * visible, and the pie overload hides slots 1 and 2.
		 */
		private int[] visibilities = new int[3];
		/**
		 * Constructor flag for every ChartPreviewRenderer this provider creates, read once from
		 * VersionCompatibilityUtils.canCacheBitmaps.
		 */
		private boolean renderFlag;
		private boolean percent;
		private boolean stacked;
		private int selectedIndex;
		/**
		 * The sheet number from the workbook's f() at construction, clamped to 0; unlike the
		 * preview tab, it is never replaced by the chart's own m(0).q().
		 */
		private int sheetIndex;
		/**
		 * The string array R.array.insert_chart_types, read by getPreviewTitle with an offset for
		 * each chart type.
		 */
		private String[] subtypeNames;
		/**
		 * Type code of the chart shown in the list; getPreviewTitle chooses its offset from it.
		 */
		private short styleCode;
		
		public SubtypePreviewProvider()
		{
			// Reads the workbook given to the dialog's constructor, so the provider must be
			// created after that field is set, which onCreate ensures.
			this.sheetIndex = sheet.f();
			
			if (this.sheetIndex < 0)
			{
				this.sheetIndex = 0;
			}
			
			this.renderFlag = VersionCompatibilityUtils.canCacheBitmaps();
			Context context = ChartEditDialog.this.getContext();
			this.subtypeNames = context.getResources().getStringArray(R.array.insert_chart_types);
		}
		
		@Override
		public int getPreviewCount()
		{
			return 3;
		}
		
		@Override
		public String getPreviewTitle(int position)
		{
			try
			{
				// Each type code has its own offset into subtypeNames: code 0 starts at 6, code 3
				// at 9, code 4 at 3, code 5 at 10 and code 6 at 0. For example, code 0 at position
				// 2 reads index 8. Any other code returns null, and so does an index past the
				// array end, because the exception is swallowed.
				switch (this.styleCode)
				{
					case 0:
					{
						return subtypeNames[6 + position];
					}
					case 3:
					{
						return subtypeNames[9 + position];
					}
					case 4:
					{
						return subtypeNames[3 + position];
					}
					case 5:
					{
						return subtypeNames[10 + position];
					}
					case 6:
					{
						return subtypeNames[position];
					}
				}
			}
			catch (Throwable t)
			{
			}
			
			return null;
		}
		
		@Override
		public int getPreviewVisibility(int position)
		{
			// Returns 4, which equals View.INVISIBLE, when the array is missing or the position is
			// negative; otherwise it returns the slot's value as set by configure.
			if (visibilities == null)
			{
				return 4;
			}
			
			if (position < 0)
			{
				return 4;
			}
			
			if (position > visibilities.length)
			{
				return 4;
			}
			
			return visibilities[position];
		}
		
		@Override
		public void drawPreview(int position, Canvas canvas, Rect rect)
		{
			// Draws only renderers that configure has prepared. An empty slot draws nothing, and
			// so does an index outside the array, through the swallowed exception.
			try
			{
				ChartPreviewRenderer renderer;
				
				renderer = renderers[position];
				
				if (renderer != null)
				{
					renderer.setBounds(rect);
					renderer.draw(canvas);
				}
			}
			catch (Throwable t)
			{
			}
		}
		
		/**
		 * Prepares all three subtype previews from one chart. First, a(hasSeriesFlag) is called on
		 * each series m(i). Then renderers 0, 1 and 2 are prepared with the chart's a and b set to
		 * (false, false), (true, false) and (true, true). These are the same stacked/percent pairs
		 * that onPreviewSelected maps to positions 0, 1 and 2.
		 */
		public void configure(HSSFChart chart, short aStyleCode, boolean threeD, boolean hasSeriesFlag, boolean isInput, boolean isStacked, boolean isPercent)
		{
			try
			{
				visibilities[0] = View.VISIBLE;
				visibilities[1] = View.VISIBLE;
				visibilities[2] = View.VISIBLE;
				
				styleCode = aStyleCode;
				
				chart.a(styleCode);
				chart.d(threeD);
				
				int n = chart.w();
				
				for (int i = 0; i < n; i++)
				{
					chart.m(i).a(hasSeriesFlag);
				}
				
				chart.a(false);
				chart.b(false);
				
				// colorScheme here is the dialog's field, changed by applyColorScheme, so subtype
				// previews follow the chosen style.
				if (colorScheme != null)
				{
					colorScheme.applyTo(chart);
				}
				
				// Each prepare must run before the next a/b change, because all three renderers
				// are built from the same chart object.
				renderers[0] = new ChartPreviewRenderer(renderFlag);
				renderers[0].prepare(sheet, chart, sheetIndex, false);
				chart.a(true);
				chart.b(false);
				renderers[1] = new ChartPreviewRenderer(renderFlag);
				renderers[1].prepare(sheet, chart, sheetIndex, false);
				chart.a(true);
				chart.b(true);
				renderers[2] = new ChartPreviewRenderer(renderFlag);
				renderers[2].prepare(sheet, chart, sheetIndex, false);
				// The chart goes back to (false, false) with its series flags off, because the
				// same object is shared with the type previews, which set only the type code and
				// the 3-D flag before drawing.
				chart.a(false);
				chart.b(false);
				n = chart.w();
				
				for (int i = 0; i < n; i++)
				{
					chart.m(i).a(false);
				}
				
				MultipleChartPreview multipleChartPreview = getSubtypePreviewList();
				
				// isInput true marks a redraw caused by a 3-D or markers change, so the earlier
				// subtype choice is reselected. Otherwise the choice comes from the flags: stacked
				// with percent gives 2, stacked alone gives 1, and neither gives 0. Percent
				// without stacked leaves selectedIndex unchanged but still stores both flags.
				if (isInput)
				{
					if (multipleChartPreview != null)
					{
						multipleChartPreview.setSelectedPreview(selectedIndex);
					}
				}
				else
				{
					stacked = isStacked;
					percent = isPercent;
					
					if (isStacked)
					{
						if (isPercent)
						{
							if (multipleChartPreview != null)
							{
								multipleChartPreview.setSelectedPreview(2);
							}
							selectedIndex = 2;
						}
						else
						{
							if (multipleChartPreview != null)
							{
								multipleChartPreview.setSelectedPreview(1);
							}
							selectedIndex = 1;
						}
					}
					else
					{
						if (!isPercent)
						{
							if (multipleChartPreview != null)
							{
								multipleChartPreview.setSelectedPreview(0);
							}
							selectedIndex = 0;
						}
					}
				}
				
				if (multipleChartPreview != null)
				{
					multipleChartPreview.updateVisibility();
				}
			}
			catch (Throwable t)
			{
			}
		}
		
		/**
		 * Pie variant, for type code 3. Only one preview is prepared, with stacked and percent
		 * forced off, and slots 1 and 2 are hidden, so the list offers a single choice. Slot 0
		 * keeps its existing visibility: VISIBLE, either from the array default or from the other
		 * overload.
		 */
		public void configure(HSSFChart chart, boolean threeD)
		{
			try
			{
				styleCode = 3;
				
				stacked = false;
				percent = false;
				
				chart.a(styleCode);
				
				chart.d(threeD);
				chart.a(false);
				chart.b(false);
				
				if (colorScheme != null)
				{
					colorScheme.applyTo(chart);
				}
				
				renderers[0] = new ChartPreviewRenderer(renderFlag);
				renderers[0].prepare(sheet, chart, sheetIndex, false);
				
				MultipleChartPreview preview = getSubtypePreviewList();
				
				if (preview != null)
				{
					preview.setSelectedPreview(0);
				}
				
				visibilities[1] = View.INVISIBLE;
				visibilities[2] = View.INVISIBLE;
				
				if (preview != null)
				{
					preview.updateVisibility();
				}
			}
			catch (Throwable t)
			{
			}
		}
		
		/**
		 * Maps the position to the subtype flags: position 0 is plain, 1 is stacked and 2 is
		 * stacked percent. Any other position keeps the previous flags. The flags and the type
		 * provider's current code go into the model, and the style previews are refreshed because
		 * their sample chart copies these values.
		 */
		@Override
		public void onPreviewSelected(int position)
		{
			try
			{
				MultipleChartPreview preview = getSubtypePreviewList();
				
				if (preview != null)
				{
					preview.setSelectedPreview(position);
				}
				
				selectedIndex = position;
				
				switch (position)
				{
					case 0:
					{
						stacked = false;
						percent = false;
						break;
					}
					case 1:
					{
						stacked = true;
						percent = false;
						break;
					}
					case 2:
					{
						stacked = true;
						percent = true;
						break;
					}
				}
				
				// The type is read from typePreviewData rather than from this provider's
				// styleCode. The type provider passes that same code to every configure call, so
				// the two agree.
				ChartEditDialog.this.model.chartType = typePreviewData.styleCode;
				ChartEditDialog.this.model.stacked = stacked;
				ChartEditDialog.this.model.percent = percent;
				
				if (stylePreviewData != null)
				{
					stylePreviewData.refresh();
				}
			}
			catch (Throwable t)
			{
			}
		}
	}
	
	/**
	 * Supplies the five chart-type previews (column, bar, line, pie and area) and drives the
	 * subtype provider whenever the type, the 3-D flag or the markers flag changes. The previews
	 * share two sample charts, so each drawPreview sets its position's type and 3-D values on the
	 * shared chart before preparing the renderer.
	 */
	private final class TypePreviewProvider implements MultipleChartPreview.DataProvider
	{
		private boolean threeD;
		
		/**
		 * Lazy renderer cache per type position; clearRenderers empties all of it, while
		 * setSeriesFlag empties only slot 2.
		 */
		private ChartPreviewRenderer[] renderers = new ChartPreviewRenderer[5];
		
		/**
		 * Positions 0, 1 and 3 map to barChart, and positions 2 and 4 map to lineChart; the same
		 * objects are also handed to the subtype provider's configure.
		 */
		private SparseArray<HSSFChart> chartsByType = new SparseArray<HSSFChart>();
		
		private SparseArray<String> typeNames = new SparseArray<String>();
		
		/**
		 * Position of the current type, from 0 to 4, kept in step with styleCode by setStyle and
		 * onPreviewSelected.
		 */
		private int selectedType;
		
		private HSSFChart lineChart;
		
		private HSSFChart barChart;
		
		/**
		 * Passed to m(i).a for every series of the line sample chart; it comes from the model's
		 * showMarkers through setSeriesFlag.
		 */
		private boolean highlightSeries;
		
		/**
		 * Type code for the selected position: 6, 4, 0, 3 and 5 for positions 0 to 4. The initial
		 * 6 matches position 0 until setStyle loads the model.
		 */
		short styleCode = 6;
		
		/**
		 * Drops all five cached renderers, so each type preview is prepared again on its next
		 * draw, for example after a colour scheme or 3-D change.
		 */
		void clearRenderers()
		{
			for (int i = 0; i < 5; ++i)
			{
				renderers[i] = null;
			}
		}
		
		/**
		 * Builds two fixed sample charts: barChart from two h() groups with the values (2, 6) and
		 * (4, 5), and lineChart from two groups of four values, (1, 2, 10, 7) and (4, 7, 4, 14).
		 * threeD starts from editedChart.r(), so editedChart must be non-null when onCreate runs;
		 * otherwise the throw reaches onCreate's outer catch, and the rest of the setup is
		 * skipped.
		 */
		public TypePreviewProvider()
		{
			barChart = new HSSFChart();
			barChart.h();
			barChart.a(0, 0, 2.0d);
			barChart.a(0, 1, 6.0d);
			barChart.h();
			barChart.a(1, 0, 4.0d);
			barChart.a(1, 1, 5.0d);
			barChart.l(0);
			barChart.i(0);
			barChart.g(0);
			barChart.e(false);
			lineChart = new HSSFChart();
			lineChart.h();
			lineChart.a(0, 0, 1.0d);
			lineChart.a(0, 1, 2.0d);
			lineChart.a(0, 2, 10.0d);
			lineChart.a(0, 3, 7.0d);
			lineChart.h();
			lineChart.a(1, 0, 4.0d);
			lineChart.a(1, 1, 7.0d);
			lineChart.a(1, 2, 4.0d);
			lineChart.a(1, 3, 14.0d);
			lineChart.l(0);
			lineChart.i(0);
			lineChart.g(0);
			lineChart.e(false);
			threeD = editedChart.r();
			chartsByType.put(0, barChart);
			chartsByType.put(1, barChart);
			chartsByType.put(2, lineChart);
			chartsByType.put(3, barChart);
			chartsByType.put(4, lineChart);
			// Titles are keyed by position, in the same order as the type codes in
			// onPreviewSelected.
			typeNames.put(0, ChartEditDialog.this.getContext().getString(R.string.excel_chart_column));
			typeNames.put(1, ChartEditDialog.this.getContext().getString(R.string.excel_chart_bar));
			typeNames.put(2, ChartEditDialog.this.getContext().getString(R.string.excel_chart_line));
			typeNames.put(3, ChartEditDialog.this.getContext().getString(R.string.excel_chart_pie));
			typeNames.put(4, ChartEditDialog.this.getContext().getString(R.string.excel_chart_area));
		}
		
		@Override
		public int getPreviewCount()
		{
			return 5;
		}
		
		@Override
		public String getPreviewTitle(int position)
		{
			return typeNames.get(position);
		}
		
		@Override
		public int getPreviewVisibility(int position)
		{
			return 0;
		}
		
		/**
		 * Stores the flag and drops every cached type renderer, since each preview passes threeD
		 * to its chart. It then rebuilds the subtype list for the selected type with isInput true,
		 * so the current subtype stays selected.
		 */
		public void setThreeD(boolean threeD)
		{
			try
			{
				this.threeD = threeD;
				clearRenderers();
				
				MultipleChartPreview multipleChartPreview = getTypePreviewList();
				
				if (multipleChartPreview != null)
				{
					multipleChartPreview.updateVisibility();
				}
				
				HSSFChart chart = chartsByType.get(selectedType);
				
				// Code 3 uses the pie overload, which offers only one subtype.
				if (this.styleCode == 3)
				{
					subtypePreviewData.configure(chart, this.threeD);
				}
				else
				{
					subtypePreviewData.configure(chart, styleCode, this.threeD, highlightSeries, true, false, false);
				}
			}
			catch (Throwable t)
			{
			}
		}
		
		@Override
		public void drawPreview(int position, Canvas canvas, Rect screenRect)
		{
			try
			{
				ChartPreviewRenderer renderer = this.renderers[position];
				
				if (renderer != null)
				{
					renderer.setBounds(screenRect);
					renderer.draw(canvas);
				}
				else
				{
					int sheetNumber = ChartEditDialog.this.sheet.f();
					
					if (sheetNumber < 0)
					{
						sheetNumber = 0;
					}
					
					HSSFChart chart = this.chartsByType.get(position);
					
					// The line preview shows markers only while it is drawn
					boolean addPointLabelsToSeries = false;
					
					// Each position sets its type code and the 3-D flag on the shared chart. The
					// codes match the ones onPreviewSelected stores; for example, position 1 gives
					// 4.
					switch (position)
					{
					case 0:
					{
						chart.a((short) 6);
						chart.d(this.threeD);
						break;
					}
					case 1:
					{
						chart.a((short) 4);
						chart.d(this.threeD);
						break;
					}
					case 2:
					{
						addPointLabelsToSeries = true;
						
						int n = chart.w();
						
						for (int i = 0; i < n; ++i)
						{
							chart.m(i).a(this.highlightSeries);
						}
						
						chart.a((short) 0);
						chart.d(this.threeD);
						break;
					}
					case 3:
					{
						chart.a((short) 3);
						chart.d(this.threeD);
						break;
					}
					case 4:
					{
						chart.a((short) 5);
						chart.d(this.threeD);
						break;
					}
					}
					
					// colorScheme is the dialog's current scheme, so renderers rebuilt after
					// clearRenderers pick up colours chosen on the style page.
					if (colorScheme != null)
					{
						colorScheme.applyTo(chart);
					}
					
					boolean canCache = VersionCompatibilityUtils.canCacheBitmaps();
					
					renderer = new ChartPreviewRenderer(canCache);
					renderers[position] = renderer;
					
					renderer.prepare(sheet, chart, sheetNumber, false);
					renderer.setBounds(screenRect);
					renderer.draw(canvas);
					
					// The reset runs after prepare and draw, so the cached line renderer keeps the
					// flag while the shared lineChart, which also serves the area preview at
					// position 4, goes back to false.
					if (addPointLabelsToSeries)
					{
						int n = chart.w();
						
						for (int i = 0; i < n; ++i)
						{
							chart.m(i).a(false);
						}
					}
				}
			}
			catch (Throwable t)
			{
			}
		}
		
		/**
		 * Only the line preview uses highlightSeries, so only renderers[2] is dropped. The subtype
		 * list is rebuilt from the line sample chart with the current code and isInput true, which
		 * keeps the chosen subtype.
		 */
		public void setSeriesFlag(boolean flag)
		{
			try
			{
				this.highlightSeries = flag;
				this.renderers[2] = null;
				
				HSSFChart chart = chartsByType.get(2);
				
				MultipleChartPreview preview = getTypePreviewList();
				
				if (preview != null)
				{
					preview.updateVisibility();
				}
				
				subtypePreviewData.configure(chart, this.styleCode, threeD, highlightSeries, true, false, false);
			}
			catch (Throwable t)
			{
			}
		}
		
		/**
		 * Loads a type code into the provider. It maps the code to a position (6→0, 4→1, 0→2, 3→3,
		 * 5→4), selects that preview, resets the markers box, and rebuilds the subtype list with
		 * isInput false, so the given stacked and percent values pick the subtype. For example,
		 * code 4 with stacked true and percent false selects bar and subtype 1. An unknown code
		 * leaves selectedType as it was.
		 */
		public void setStyle(short styleCode, boolean stacked, boolean percent)
		{
			try
			{
				this.styleCode = styleCode;
				
				switch (this.styleCode)
				{
					case 6:
					{
						this.selectedType = 0;
						break;
					}
					case 4:
					{
						this.selectedType = 1;
						break;
					}
					case 0:
					{
						this.selectedType = 2;
						break;
					}
					case 3:
					{
						this.selectedType = 3;
						break;
					}
					case 5:
					{
						this.selectedType = 4;
						break;
					}
				}
				
				MultipleChartPreview preview = getTypePreviewList();
				
				if (preview != null)
				{
					preview.setSelectedPreview(selectedType);
				}
				
				// This unchecks the markers box. If the box was checked and the dialog's listener
				// is already attached, the change also clears model.showMarkers, which is why
				// applyColorScheme saves and restores that flag around setStyle.
				updateMarkersCheckBox();
				
				HSSFChart chart = chartsByType.get(this.selectedType);
				
				if (this.styleCode == 3)
				{
					subtypePreviewData.configure(chart, this.threeD);
				}
				else
				{
					subtypePreviewData.configure(chart, styleCode, threeD, highlightSeries, false, stacked, percent);
				}
				
				// stylePreviewData is still null during onCreate's first setStyle call, which is
				// why these checks exist.
				if (ChartEditDialog.this.stylePreviewData != null)
				{
					ChartEditDialog.this.stylePreviewData.refresh();
				}
				
				MultipleChartPreview stylePreviewList = ChartEditDialog.this.getStylePreviewList();
				
				if (stylePreviewList != null)
				{
					stylePreviewList.postInvalidate();
				}
			}
			catch (Throwable t)
			{
			}
		}
		
		/**
		 * Switches the chart type. The position maps to a code (0→6, 1→4, 2→0, 3→3, 4→5), and the
		 * subtype list is rebuilt with stacked and percent off, so subtype 0 is chosen. The same
		 * values go into the model, and the series and style views are refreshed. A position
		 * outside 0 to 4 keeps the previous code but still becomes selectedType.
		 */
		@Override
		public void onPreviewSelected(int position)
		{
			try
			{
				MultipleChartPreview preview;
				
				preview = ChartEditDialog.this.getTypePreviewList();
				
				if (preview != null)
				{
					preview.setSelectedPreview(position);
				}
				
				switch (position)
				{
					case 0:
					{
						this.styleCode = 6;
						break;
					}
					case 1:
					{
						this.styleCode = 4;
						break;
					}
					case 2:
					{
						this.styleCode = 0;
						break;
					}
					case 3:
					{
						this.styleCode = 3;
						break;
					}
					case 4:
					{
						this.styleCode = 5;
						break;
					}
					default:
					{
						break;
					}
				}
				
				this.selectedType = position;
				
				updateMarkersCheckBox();
				
				HSSFChart chart = this.chartsByType.get(position);
				
				if (this.styleCode == 3)
				{
					subtypePreviewData.configure(chart, this.threeD);
				}
				else
				{
					subtypePreviewData.configure(chart, styleCode, threeD, this.highlightSeries, false, false, false);
				}
				
				ChartEditDialog.this.model.chartType = this.styleCode;
				ChartEditDialog.this.model.stacked = false;
				ChartEditDialog.this.model.percent = false;
				ChartSeriesView view = ChartEditDialog.this.getSeriesView();
				
				if (view != null)
				{
					view.showChart(ChartEditDialog.this.model);
				}
				
				if (ChartEditDialog.this.stylePreviewData != null)
				{
					ChartEditDialog.this.stylePreviewData.refresh();
				}
				
				if (preview != null)
				{
					preview.setFocusPreview(position);
				}
			}
			catch (Throwable t)
			{
			}
		}
		
		/**
		 * The markers box is visible only for code 0, which onPreviewSelected assigns to the line
		 * position. Both branches uncheck it, so once the dialog's listener is attached, every
		 * type change turns markers off in the model.
		 */
		private void updateMarkersCheckBox()
		{
			CheckBox markersCheckBox = getMarkersCheckBox();
			
			if (markersCheckBox == null)
			{
				return;
			}
			
			if (this.styleCode == 0)
			{
				markersCheckBox.setVisibility(View.VISIBLE);
				markersCheckBox.setChecked(false);
			}
			else
			{
				markersCheckBox.setVisibility(View.INVISIBLE);
				markersCheckBox.setChecked(false);
			}
		}
	}
	
	/**
	 * Reads the rows/columns choice from the group itself rather than from checkedId, and only
	 * insert_chart_inrows counts as rows. The series are rebuilt only when the value actually
	 * changes; then the series view is rebound and the category field is reloaded from the model
	 * after updateSeries.
	 */
	private final class RowsColsListener implements RadioGroup.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			RadioGroup deccorationGroup = getRowsColsGroup();
			boolean newValue = false;
			
			if (deccorationGroup != null)
			{
				int id = deccorationGroup.getCheckedRadioButtonId();
				
				if (id == R.id.insert_chart_inrows)
				{
					newValue = true;
				}
			}
			
			if (newValue != ChartEditDialog.this.model.seriesInRows)
			{
				ChartEditDialog.this.model.seriesInRows = newValue;
				ChartEditDialog.this.model.updateSeries(ChartEditDialog.this.editedChart);
				ChartSeriesView view = ChartEditDialog.this.getSeriesView();
				
				if (view != null)
				{
					view.bindChart(ChartEditDialog.this.model);
				}
				
				EditText xTitleEditText = ChartEditDialog.this.getCategoryField();
				
				if (xTitleEditText != null)
				{
					xTitleEditText.setText(ChartEditDialog.this.model.categoryRange);
				}
			}
		}
	}
	
	/**
	 * Unlike RowsColsListener, this rebuilds the series on every check change without comparing
	 * with the old value, then refreshes the series view and reloads the category field from the
	 * model.
	 */
	private final class LegendListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			ChartEditDialog.this.model.hasLegendLabels = isChecked;
			ChartEditDialog.this.model.updateSeries(ChartEditDialog.this.editedChart);
			ChartSeriesView view = ChartEditDialog.this.getSeriesView();
			
			if (view != null)
			{
				view.bindChart(ChartEditDialog.this.model);
			}
			
			EditText categoryEditText = ChartEditDialog.this.getCategoryField();
			
			if (categoryEditText != null)
			{
				categoryEditText.setText(ChartEditDialog.this.model.categoryRange);
			}
		}
	}
	
	/**
	 * Same flow as LegendListener, but it drives model.hasCategory.
	 */
	private final class CategoryCheckListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			ChartEditDialog.this.model.hasCategory = isChecked;
			ChartEditDialog.this.model.updateSeries(ChartEditDialog.this.editedChart);
			ChartSeriesView view = ChartEditDialog.this.getSeriesView();
			
			if (view != null)
			{
				view.bindChart(ChartEditDialog.this.model);
			}
			
			EditText categoryEditText = ChartEditDialog.this.getCategoryField();
			
			if (categoryEditText != null)
			{
				categoryEditText.setText(ChartEditDialog.this.model.categoryRange);
			}
		}
	}
	
	/**
	 * Workbook used for range parsing, for sheet-number lookup and by every preview renderer.
	 */
	private HSSFWorkbook sheet = null;
	
	/**
	 * Working chart drawn by the preview tab. refreshPreview fills it from editedChart, and the
	 * tab listener fills it from the model when the preview page is entered.
	 */
	private HSSFChart chartModel = new HSSFChart();
	
	/**
	 * Series to report in onClick; a negative value selects the onChartReady overload without an
	 * index.
	 */
	private int seriesIndex = -1;
	
	/**
	 * Id of the EditText that currently has focus, or 0 when none does. onClick saves it, so a
	 * value typed into a field that still has focus when OK is pressed is not lost.
	 */
	private int focusedFieldId = 0;
	
	/**
	 * Held weakly, so the dialog does not keep the viewer reachable; getViewer returns null once
	 * the viewer is collected or the reference is cleared in onDismiss.
	 */
	private WeakReference<ExcelViewer> viewerRef = null;
	/**
	 * Chooses which callback runs on OK, whether the range-data layout is shown, and whether
	 * onCreate ends by applying the default scheme.
	 */
	private boolean editingExisting;
	private SubtypePreviewProvider subtypePreviewData;
	private StylePreviewProvider stylePreviewData;
	/**
	 * Shared edit state that every listener and provider writes to; applyTo copies it into charts
	 * for the previews and on OK.
	 */
	private ChartData model;
	private ChartApplyCallback applyCallback;
	private ChartEditCallback seriesCallback;
	
	/**
	 * Receives the model on OK; originalChart is only passed through to ChartApplyCallback.
	 */
	private HSSFChart editedChart;
	private HSSFChart originalChart;
	
	/**
	 * Passed unchanged to ChartApplyCallback.
	 */
	private int chartType;
	private TypePreviewProvider typePreviewData;
	/**
	 * Inflated roots of the four tab pages; findViewInTabs searches them in the order type, data,
	 * style, preview.
	 */
	private WeakReference<View> styleTabRef;
	private WeakReference<View> previewTabRef;
	private WeakReference<View> dataTabRef;
	private WeakReference<View> typeTabRef;
	private WeakReference<View> chartViewRef;
	/**
	 * Index of the selected tab page, updated by TabSelectionListener.
	 */
	private int currentTab;
	/**
	 * Scheme used whenever new type and subtype previews are prepared; it starts as DEFAULT and
	 * changes only through applyColorScheme.
	 */
	private ChartColorScheme colorScheme;
	
	/**
	 * Only stores its arguments; views are built later in onCreate. The dialog registers itself as
	 * its own dismiss listener and sets the soft keyboard to start hidden; a throw while adjusting
	 * the window is ignored.
	 */
	public ChartEditDialog(ExcelViewer viewer, ChartData chartData, HSSFChart oldGraph, HSSFChart newGraph, HSSFWorkbook sh, boolean existingSeries, int selectedSeria, int type, ChartEditDialog.ChartApplyCallback cb, ChartEditDialog.ChartEditCallback seriesCb)
	{
		super(viewer.activity);
		
		this.colorScheme = ChartColorScheme.DEFAULT;
		this.viewerRef = null;
		this.chartViewRef = null;
		this.typeTabRef = null;
		this.dataTabRef = null;
		this.styleTabRef = null;
		this.previewTabRef = null;
		this.currentTab = 0;
		this.viewerRef = viewer != null ? new WeakReference<ExcelViewer>(viewer) : null;
		this.model = chartData;
		this.originalChart = oldGraph;
		this.editedChart = newGraph;
		this.sheet = sh;
		this.editingExisting = existingSeries;
		this.applyCallback = cb;
		this.seriesCallback = seriesCb;
		this.seriesIndex = selectedSeria;
		this.chartType = type;
		setOnDismissListener(ChartEditDialog.this);
		
		try
		{
			Window window = this.getWindow();
			
			if (window != null)
			{
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		}
		catch (Throwable e)
		{
		}
	}
	
	/**
	 * Inflates the dialog layout and the four tab pages, connects them to the ViewPager and
	 * TabLayout, and then sets up providers, fields and listeners from the model. Everything runs
	 * in one try, so a throw leaves the rest of the setup undone and shows no error.
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		try
		{
			Context context = this.getContext();
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.chart_dialog, null);
			this.chartViewRef = v != null ? new WeakReference<View>(v) : null;
			
			if (context != null && inflater != null)
			{
				ViewPager viewPager = getViewPager();
				
				if (viewPager != null)
				{
					// The pager and tab layout are found through findViewInTabs, which falls back
					// to the inflated layout because the dialog's content has not been set yet at
					// this point.
					View tabV = findViewInTabs(R.id.tab_layout);
					TabLayout tabLayout = null;
					
					if (tabV instanceof TabLayout)
					{
						tabLayout = (TabLayout) tabV;
					}
					
					if (tabLayout != null)
					{
						ChartTabAdapter tabAdapter = new ChartTabAdapter();
						
						// Pages are added in a fixed order: type, data, style, preview.
						// TabSelectionListener and the pickers rely on indexes 1 and 3.
						if (true)
						{
							View view = inflater.inflate(R.layout.chart_dialog_type_tab, null);
							String descr = context.getString(R.string.excel_chart_dialog_type);
							this.typeTabRef = view != null ? new WeakReference<View>(view) : null;
							tabAdapter.addTab(view, descr);
						}
						
						if (true)
						{
							View view = inflater.inflate(R.layout.chart_dialog_data_tab, null);
							String descr = context.getString(R.string.excel_chart_dialog_data);
							this.dataTabRef = view != null ? new WeakReference<View>(view) : null;
							tabAdapter.addTab(view, descr);
						}
						
						if (true)
						{
							View view = inflater.inflate(R.layout.chart_dialog_style_tab, null);
							String descr = context.getString(R.string.excel_chart_dialog_style);
							this.styleTabRef = view != null ? new WeakReference<View>(view) : null;
							tabAdapter.addTab(view, descr);
						}
						
						if (true)
						{
							View view = inflater.inflate(R.layout.chart_preview_tab, null);
							String descr = context.getString(R.string.excel_chart_dialog_preview);
							this.previewTabRef = view != null ? new WeakReference<View>(view) : null;
							tabAdapter.addTab(view, descr);
						}
						
						viewPager.setAdapter(tabAdapter);
						viewPager.setCurrentItem(0);
						tabLayout.setupWithViewPager(viewPager);
						tabLayout.addOnTabSelectedListener(new ChartEditDialog.TabSelectionListener());
					}
				}
			}
			
			// setView and both buttons must be set before super.onCreate, where AlertDialog builds
			// its content from them; both buttons report to onClick(DialogInterface, int).
			this.setView(v);
			String text = context.getString(R.string.ok);
			this.setButton(DialogInterface.BUTTON_POSITIVE, text, this);
			String text2 = context.getString(R.string.cancel);
			this.setButton(DialogInterface.BUTTON_NEGATIVE, text2, this);
			super.onCreate(savedInstanceState);
			RadioGroup rowsColsGroup;
			/* step 1 */
			this.typePreviewData = new TypePreviewProvider();
			
			if (true)
			{
				MultipleChartPreview multipleView = getTypePreviewList();
				
				if (multipleView != null)
				{
					multipleView.setDataProvider(this.typePreviewData);
				}
			}
			
			/* step 2 */
			this.subtypePreviewData = new SubtypePreviewProvider();
			
			if (true)
			{
				MultipleChartPreview multipleView = getSubtypePreviewList();
				
				if (multipleView != null)
				{
					multipleView.setDataProvider(this.subtypePreviewData);
				}
			}
			
			/* graph model load */
			if (true)
			{
				// Loads the model into the type and subtype lists. The markers listener is
				// attached only afterwards, so the unchecking done by setStyle does not reach
				// model.showMarkers.
				this.typePreviewData.setStyle(this.model.chartType, this.model.stacked, this.model.percent);
				this.typePreviewData.setSeriesFlag(this.model.showMarkers);
			}
			
			/* step 3 */
			if (true)
			{
				View view = getMarkersCheckBox();
				
				if (view instanceof CheckBox)
				{
					CheckBox checkBox = (CheckBox) view;
					
					// Checked before the listener is attached, so restoring the saved value does
					// not call setSeriesFlag a second time.
					checkBox.setChecked(this.model.showMarkers);
					checkBox.setOnCheckedChangeListener(this);
				}
			}
			
			if (true)
			{
				// setThreeD rebuilds the type renderers and the subtype list with the model's
				// flag. The radio group is checked before its listener is attached, so loading
				// does not trigger it.
				this.typePreviewData.setThreeD(this.model.threeD);
				
				View view = getDecorationGroup();
				
				if (view instanceof RadioGroup)
				{
					RadioGroup deccorationGroup = (RadioGroup) view;
					
					deccorationGroup.check(this.model.threeD ? R.id.insert_chart_3D : R.id.insert_chart_2D);
					deccorationGroup.setOnCheckedChangeListener(this);
				}
			}
			
			/* step 4 */
			if (true)
			{
				ChartSeriesView view = getSeriesView();
				
				if (view != null)
				{
					view.setDialog(this);
					view.bindChart(this.model);
				}
			}
			
			if (true)
			{
				LinearLayout view = getRangeDataLayout();
				
				if (view != null)
				{
					// When editingExisting is false the layout is GONE, so it takes no space on
					// the data page.
					view.setVisibility(this.editingExisting ? View.VISIBLE : View.GONE);
				}
			}
			
			if (true)
			{
				rowsColsGroup = getRowsColsGroup();
				
				if (rowsColsGroup != null)
				{
					int vId = this.model.seriesInRows ? R.id.insert_chart_inrows : R.id.insert_chart_incols;
					ChartEditDialog.RowsColsListener rowsColsListener = new ChartEditDialog.RowsColsListener();
					
					// check runs before the listener is attached, so loading the orientation does
					// not rebuild the series.
					rowsColsGroup.check(vId);
					rowsColsGroup.setOnCheckedChangeListener(rowsColsListener);
				}
			}
			
			if (true)
			{
				EditText titleEditText = getTitleField();
				
				if (titleEditText != null)
				{
					String title = this.model.title;
					
					titleEditText.setText(title);
					// Title fields are saved through saveFieldValue when they lose focus, not on
					// each keystroke.
					titleEditText.setOnFocusChangeListener(this);
				}
				
				EditText xTitleEditText = getXTitleField();
				
				if (xTitleEditText != null)
				{
					String title = this.model.xTitle;
					
					xTitleEditText.setText(title);
					xTitleEditText.setOnFocusChangeListener(this);
				}
				
				EditText yTitleEditText = getYTitleField();
				
				if (yTitleEditText != null)
				{
					String title = this.model.yTitle;
					
					yTitleEditText.setText(title);
					yTitleEditText.setOnFocusChangeListener(this);
				}
			}
			
			if (true)
			{
				View view = findViewInTabs(R.id.insert_chart_haslegend);
				ThreeStateCheckBox hasLegendCheckBox = null;
				
				if (view instanceof ThreeStateCheckBox)
				{
					hasLegendCheckBox = (ThreeStateCheckBox) view;
				}
				
				if (hasLegendCheckBox != null)
				{
					// The legend-label and category boxes get their own listeners; their initial
					// checked state is not set here.
					hasLegendCheckBox.setOnCheckedChangeListener(new LegendListener());
				}
			}
			
			if (true)
			{
				View view = findViewInTabs(R.id.insert_chart_hascategory);
				ThreeStateCheckBox categoryCheckBox = null;
				
				if (view instanceof ThreeStateCheckBox)
				{
					categoryCheckBox = (ThreeStateCheckBox) view;
				}
				
				if (categoryCheckBox != null)
				{
					categoryCheckBox.setOnCheckedChangeListener(new CategoryCheckListener());
				}
			}
			
			if (true)
			{
				EditText nodeName = getSeriesNameField();
				
				if (nodeName != null)
				{
					nodeName.setOnFocusChangeListener(this);
				}
				
				EditText nodeValues = getSeriesRangeField();
				
				if (nodeValues != null)
				{
					nodeValues.setOnFocusChangeListener(this);
				}
				
				View nodeNameButton = findViewInTabs(R.id.chart_dialog_series_select_name);
				Button nameButton = null;
				
				if (nodeNameButton instanceof Button)
				{
					nameButton = (Button) nodeNameButton;
				}
				
				if (nameButton != null)
				{
					nameButton.setOnClickListener(this);
				}
				
				View nodeValuesButton = findViewInTabs(R.id.chart_dialog_series_select_values);
				Button valuesButton = null;
				
				if (nodeValuesButton instanceof Button)
				{
					valuesButton = (Button) nodeValuesButton;
				}
				
				if (valuesButton != null)
				{
					valuesButton.setOnClickListener(this);
				}
			}
			
			if (true)
			{
				View categoryRangeButton = findViewInTabs(R.id.selectrange);
				Button rangeButton = null;
				
				if (categoryRangeButton instanceof Button)
				{
					rangeButton = (Button) categoryRangeButton;
				}
				
				if (rangeButton != null)
				{
					rangeButton.setOnClickListener(this);
				}
				
				View categoryButton = findViewInTabs(R.id.selectcategory);
				Button categoryPickerButton = null;
				
				if (categoryButton instanceof Button)
				{
					categoryPickerButton = (Button) categoryButton;
				}
				
				if (categoryPickerButton != null)
				{
					categoryPickerButton.setOnClickListener(this);
				}
				
				EditText rangeEdit = getDataRangeField();
				
				if (rangeEdit != null)
				{
					String range = this.model.dataRange;
					
					rangeEdit.setText(range);
					rangeEdit.setOnFocusChangeListener(this);
				}
				
				EditText categoryRangeEdit = getCategoryField();
				
				if (categoryRangeEdit != null)
				{
					String range = this.model.categoryRange;
					
					categoryRangeEdit.setText(range);
					categoryRangeEdit.setOnFocusChangeListener(this);
				}
			}
			
			if (true)
			{
				// The style provider is created last of the three providers, so the earlier null
				// checks on stylePreviewData skip its refresh until this point.
				this.stylePreviewData = new StylePreviewProvider();
				
				MultipleChartPreview multipleView = getStylePreviewList();
				
				if (multipleView != null)
				{
					multipleView.setDataProvider(this.stylePreviewData);
				}
				
				this.stylePreviewData.refresh();
				
				AdvancedColorSelector selector = getTextColorSelector();
				
				if (selector != null)
				{
					int textColor = this.model.textColor;
					
					// Each colour selector starts from the model and reports back through
					// onClick(View), which reads the selector's colour into the model.
					selector.setColor(textColor);
					selector.setOnClickListener(this);
				}
				
				selector = getLinesColorSelector();
				
				if (selector != null)
				{
					int linesColor = this.model.linesColor;
					
					selector.setColor(linesColor);
					selector.setOnClickListener(this);
				}
				
				selector = getBackgroundColorSelector();
				
				if (selector != null)
				{
					selector.setColor(this.model.backgroundColor);
					selector.setOnClickListener(this);
				}
				
				selector = getGridColorSelector();
				
				if (selector != null)
				{
					selector.setColor(this.model.gridColor);
					selector.setOnClickListener(this);
				}
				
				CheckBox cb = getShowLegendCheckBox();
				
				if (cb != null)
				{
					cb.setChecked(this.model.showLegend);
					cb.setOnCheckedChangeListener(this);
				}
			}
			
			// Builds the preview tab's chart from the loaded model once all fields are set.
			this.refreshPreview();
			
			// editingExisting is set by the insert path (a chart made from the selected range), which
			// starts with the default scheme; a chart opened for editing keeps its own colors.
			if (this.editingExisting)
			{
				this.applyColorScheme(ChartColorScheme.DEFAULT);
			}
		}
		catch (Throwable t)
		{
		}
	}
	
	/**
	 * Only OK does any work; Cancel and any other button return at once.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		if (which != DialogInterface.BUTTON_POSITIVE)
		{
			return;
		}
		
		try
		{
			// Series edits on the data page and a text field that still has focus are saved first,
			// because neither a tab change nor a focus loss has happened yet.
			if (this.currentTab == 1)
			{
				ChartSeriesView seriesView = this.getSeriesView();
				
				if (seriesView != null)
				{
					seriesView.commitEdits();
				}
			}
			
			if (this.focusedFieldId != 0)
			{
				this.saveFieldValue(this.focusedFieldId);
				this.focusedFieldId = 0;
			}
			
			if (this.editedChart == null)
			{
				return;
			}
			
			// Field A of editedChart is cleared only when editingExisting is false, and before
			// applyTo writes the model into the chart.
			if (!this.editingExisting)
			{
				this.editedChart.A = null;
			}
			
			this.model.applyTo(this.editedChart);
			
			if (this.editingExisting)
			{
				if (this.seriesIndex >= 0)
				{
					this.seriesCallback.onChartReady(this.editedChart, this.seriesIndex);
				}
				else
				{
					this.seriesCallback.onChartReady(this.editedChart);
				}
			}
			else
			{
				this.applyCallback.onChartChanged(this.chartType, this.originalChart, this.editedChart);
			}
		}
		catch (Throwable t)
		{
		}
	}
	
	/**
	 * Drops the edited chart, the type and subtype providers, and the viewer reference. The hide()
	 * in onClick(View) does not lead here, so these survive a range pick.
	 */
	@Override
	public final void onDismiss(DialogInterface dialog)
	{
		this.editedChart = null;
		this.typePreviewData = null;
		this.subtypePreviewData = null;
		
		if (this.viewerRef != null)
		{
			this.viewerRef.clear();
			this.viewerRef = null;
		}
	}
	
	/**
	 * Returns null if no viewer was given, after onDismiss, or once the viewer has been garbage
	 * collected.
	 */
	private ExcelViewer getViewer()
	{
		ExcelViewer temp = null;
		
		if (this.viewerRef != null)
		{
			temp = this.viewerRef.get();
		}
		
		return temp;
	}
	
	public final ViewPager getViewPager()
	{
		View view = this.findViewInTabs(R.id.view_pager);
		
		if (view instanceof ViewPager)
		{
			return (ViewPager) view;
		}
		
		return null;
	}
	
	/**
	 * Every view getter in this group follows one pattern: it searches through findViewInTabs and
	 * returns null when the id is missing or the view has another class, so callers check for null
	 * instead of catching ClassCastException.
	 */
	private EditText getCategoryField()
	{
		View view = this.findViewInTabs(R.id.chart_dialog_category);
		
		if (view instanceof EditText)
		{
			return (EditText) view;
		}
		
		return null;
	}
	
	private CheckBox getShowLegendCheckBox()
	{
		View view = this.findViewInTabs(R.id.showlegend);
		
		if (view instanceof CheckBox)
		{
			return (CheckBox) view;
		}
		
		return null;
	}
	
	final LinearLayout getRangeDataLayout()
	{
		View view = this.findViewInTabs(R.id.rangedata);
		
		if (view instanceof LinearLayout)
		{
			return (LinearLayout) view;
		}
		
		return null;
	}
	
	private AdvancedColorSelector getGridColorSelector()
	{
		View view = this.findViewInTabs(R.id.excel_chart_grid_color);
		
		if (view instanceof AdvancedColorSelector)
		{
			return (AdvancedColorSelector) view;
		}
		
		return null;
	}
	
	private AdvancedColorSelector getBackgroundColorSelector()
	{
		View view = this.findViewInTabs(R.id.excel_chart_background_color);
		
		if (view instanceof AdvancedColorSelector)
		{
			return (AdvancedColorSelector) view;
		}
		
		return null;
	}
	
	private AdvancedColorSelector getLinesColorSelector()
	{
		View view = this.findViewInTabs(R.id.excel_chart_lines_color);
		
		if (view instanceof AdvancedColorSelector)
		{
			return (AdvancedColorSelector) view;
		}
		
		return null;
	}
	
	private AdvancedColorSelector getTextColorSelector()
	{
		View view = this.findViewInTabs(R.id.excel_chart_text_color);
		
		if (view instanceof AdvancedColorSelector)
		{
			return (AdvancedColorSelector) view;
		}
		
		return null;
	}
	
	private EditText getYTitleField()
	{
		View view = this.findViewInTabs(R.id.insert_chart_ytitle);
		
		if (view instanceof EditText)
		{
			return (EditText) view;
		}
		
		return null;
	}
	
	private EditText getXTitleField()
	{
		View view = this.findViewInTabs(R.id.insert_chart_xtitle);
		
		if (view instanceof EditText)
		{
			return (EditText) view;
		}
		
		return null;
	}
	
	private EditText getTitleField()
	{
		View view = this.findViewInTabs(R.id.insert_chart_title);
		
		if (view instanceof EditText)
		{
			return (EditText) view;
		}
		
		return null;
	}
	
	private ChartSeriesView getSeriesView()
	{
		View view = this.findViewInTabs(R.id.chart_dialog_series_view);
		
		if (view instanceof ChartSeriesView)
		{
			return (ChartSeriesView) view;
		}
		
		return null;
	}
	
	private EditText getSeriesNameField()
	{
		View view = this.findViewInTabs(R.id.chart_dialog_series_name);
		
		if (view instanceof EditText)
		{
			return (EditText) view;
		}
		
		return null;
	}
	
	private EditText getSeriesRangeField()
	{
		View view = this.findViewInTabs(R.id.chart_dialog_series_range);
		
		if (view instanceof EditText)
		{
			return (EditText) view;
		}
		
		return null;
	}
	
	private RadioGroup getRowsColsGroup()
	{
		View view = this.findViewInTabs(R.id.insert_chart_rowscols);
		
		if (view instanceof RadioGroup)
		{
			return (RadioGroup) view;
		}
		
		return null;
	}
	
	private ChartPreview getChartPreview()
	{
		View view = this.findViewInTabs(R.id.chart_preview);
		
		if (view instanceof ChartPreview)
		{
			return (ChartPreview) view;
		}
		
		return null;
	}
	
	private RadioGroup getDecorationGroup()
	{
		View view = this.findViewInTabs(R.id.insert_chart_decoration);
		
		if (view instanceof RadioGroup)
		{
			return (RadioGroup) view;
		}
		
		return null;
	}
	
	private MultipleChartPreview getStylePreviewList()
	{
		View view = this.findViewInTabs(R.id.chart_styles_preview);
		
		if (view instanceof MultipleChartPreview)
		{
			return (MultipleChartPreview) view;
		}
		
		return null;
	}
	
	private MultipleChartPreview getSubtypePreviewList()
	{
		View view = this.findViewInTabs(R.id.chart_subtype_preview_list);
		
		if (view instanceof MultipleChartPreview)
		{
			return (MultipleChartPreview) view;
		}
		
		return null;
	}
	
	private MultipleChartPreview getTypePreviewList()
	{
		View typePreviewList = this.findViewInTabs(R.id.chart_type_preview_list);
		
		if (typePreviewList instanceof MultipleChartPreview)
		{
			return (MultipleChartPreview) typePreviewList;
		}
		
		return null;
	}
	
	private CheckBox getMarkersCheckBox()
	{
		View view = this.findViewInTabs(R.id.chart_dialog_has_markers);
		
		if (view instanceof CheckBox)
		{
			return (CheckBox) view;
		}
		
		return null;
	}
	
	private EditText getDataRangeField()
	{
		View view = this.findViewInTabs(R.id.chart_dialog_datarange);
		
		if (view instanceof EditText)
		{
			return (EditText) view;
		}
		
		return null;
	}
	
	/**
	 * Handles two kinds of click. Colour selectors copy their current colour into the model. Range
	 * buttons hide the dialog and ask the viewer for a cell range, passing a picker that writes
	 * the result back. The current range is offered as the starting value only when
	 * CellRangeAddress.a returns non-null for it with this workbook; otherwise an empty string is
	 * offered.
	 */
	@Override
	public final void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		
		int id = v.getId();
		
		if (id == R.id.excel_chart_text_color)
		{
			AdvancedColorSelector selector = this.getTextColorSelector();
			
			if (selector != null)
			{
				this.model.textColor = selector.getColor();
			}
			
			return;
		}
		else if (id == R.id.excel_chart_lines_color)
		{
			AdvancedColorSelector selector = this.getLinesColorSelector();
			
			if (selector != null)
			{
				this.model.linesColor = selector.getColor();
			}
			
			return;
		}
		else if (id == R.id.excel_chart_background_color)
		{
			AdvancedColorSelector selector = this.getBackgroundColorSelector();
			
			if (selector != null)
			{
				this.model.backgroundColor = selector.getColor();
			}
			
			return;
		}
		else if (id == R.id.excel_chart_grid_color)
		{
			AdvancedColorSelector selector = this.getGridColorSelector();
			
			if (selector != null)
			{
				this.model.gridColor = selector.getColor();
			}
			
			return;
		}
		else if (id == R.id.chart_dialog_series_select_name)
		{
			// hide keeps the dialog and its state, so the picker can bring back the same instance.
			this.hide();
			String name = "";
			ChartSeriesView chartSeriesView = this.getSeriesView();
			
			if (chartSeriesView != null)
			{
				// Uses the series selected in the series view; with no selection the picker starts
				// with an empty string.
				ChartData.SeriesContext chartSeries = chartSeriesView.getSelectedSeriaContext();
				
				if (chartSeries != null && org.apache.poi.hssf.b.CellRangeAddress.a(chartSeries.customName, sheet) != null)
				{
					name = chartSeries.customName;
				}
			}
			
			ExcelViewer viewer = this.getViewer();
			
			if (viewer != null)
			{
				viewer.selectRangeForInput(new SeriesNamePicker(), name, true, true, true);
			}
			
			return;
		}
		else if (id == R.id.chart_dialog_series_select_values)
		{
			this.hide();
			String range = "";
			ChartSeriesView chartSeriesView = this.getSeriesView();
			
			if (chartSeriesView != null)
			{
				ChartData.SeriesContext chartSeries = chartSeriesView.getSelectedSeriaContext();
				
				if (chartSeries != null && org.apache.poi.hssf.b.CellRangeAddress.a(chartSeries.range, sheet) != null)
				{
					range = chartSeries.range;
				}
			}
			
			ExcelViewer viewer = this.getViewer();
			
			if (viewer != null)
			{
				viewer.selectRangeForInput(new SeriesValuesPicker(), range, true, true, true);
			}
			
			return;
		}
		else if (id == R.id.selectrange)
		{
			this.hide();
			String range = "";
			
			if (org.apache.poi.hssf.b.CellRangeAddress.a(this.model.dataRange, sheet) != null)
			{
				range = this.model.dataRange;
			}
			
			ExcelViewer viewer = this.getViewer();
			
			if (viewer != null)
			{
				viewer.selectRangeForInput(new RangePicker(), range, true, true, true);
			}
			
			return;
		}
		else if (id == R.id.selectcategory)
		{
			this.hide();
			String range = "";
			
			if (org.apache.poi.hssf.b.CellRangeAddress.a(this.model.categoryRange, sheet) != null)
			{
				range = this.model.categoryRange;
			}
			
			ExcelViewer viewer = this.getViewer();
			
			if (viewer != null)
			{
				viewer.selectRangeForInput(new CategoryPicker(), range, true, true, true);
			}
			
			return;
		}
	}
	
	/**
	 * Only the 2-D/3-D group is wired to this listener, and the identity check keeps any other
	 * group out. The model's 3-D flag then drives the type, subtype and style previews.
	 */
	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId)
	{
		if (group == this.getDecorationGroup())
		{
			this.model.threeD = checkedId == R.id.insert_chart_3D;
			this.typePreviewData.setThreeD(this.model.threeD);
			
			if (this.stylePreviewData != null)
			{
				this.stylePreviewData.refresh();
			}
		}
	}
	
	/**
	 * The markers box stores its flag and rebuilds the line preview and the subtype list. The
	 * legend box stores showLegend and rebuilds the preview chart. Any other button is ignored.
	 */
	@Override
	public final void onCheckedChanged(CompoundButton view, boolean checked)
	{
		if (view == null)
		{
			return;
		}
		
		try
		{
			if (view == this.getMarkersCheckBox())
			{
				this.model.showMarkers = checked;
				this.typePreviewData.setSeriesFlag(this.model.showMarkers);
			}
			else if (view == this.getShowLegendCheckBox())
			{
				this.model.showLegend = checked;
				this.refreshPreview();
			}
		}
		catch (Throwable t)
		{
		}
	}
	
	/**
	 * Records which EditText has focus, and saves a field's text into the model when it loses
	 * focus; onClick saves the field that still has focus when OK is pressed.
	 */
	@Override
	public final void onFocusChange(View paramView, boolean hasFocus)
	{
		if (paramView instanceof EditText)
		{
			int viewId = paramView.getId();
			
			if (hasFocus)
			{
				this.focusedFieldId = viewId;
			}
			else
			{
				this.focusedFieldId = 0;
				this.saveFieldValue(viewId);
			}
		}
	}
	
	/**
	 * Copies one field's text by id. The titles and the data and category ranges go to model
	 * fields, while the series name and range go to the selected series through ChartSeriesView.
	 * Unknown ids and missing views do nothing.
	 */
	private void saveFieldValue(int viewId)
	{
		if (viewId == R.id.insert_chart_title)
		{
			EditText titleEditText = this.getTitleField();
			
			if (titleEditText != null)
			{
				Editable editable = titleEditText.getText();
				
				this.model.title = editable.toString();
			}
		}
		else if (viewId == R.id.insert_chart_xtitle)
		{
			EditText xTitleEditText = this.getXTitleField();
			
			if (xTitleEditText != null)
			{
				Editable editable = xTitleEditText.getText();
				
				this.model.xTitle = editable.toString();
			}
		}
		else if (viewId == R.id.insert_chart_ytitle)
		{
			EditText yTitleEditText = this.getYTitleField();
			
			if (yTitleEditText != null)
			{
				Editable editable = yTitleEditText.getText();
				
				this.model.yTitle = editable.toString();
			}
		}
		else if (viewId == R.id.chart_dialog_series_name)
		{
			ChartSeriesView seriesView = this.getSeriesView();
			
			if (seriesView != null)
			{
				EditText nameEditText = this.getSeriesNameField();
				
				if (nameEditText != null)
				{
					seriesView.setSeriesName(nameEditText.getText().toString());
				}
			}
		}
		else if (viewId == R.id.chart_dialog_series_range)
		{
			ChartSeriesView seriesView = this.getSeriesView();
			
			if (seriesView != null)
			{
				EditText rangeEditText = this.getSeriesRangeField();
				
				if (rangeEditText != null)
				{
					seriesView.setSeriesRange(rangeEditText.getText().toString());
				}
			}
		}
		else if (viewId == R.id.chart_dialog_datarange)
		{
			EditText rangeEditText = this.getDataRangeField();
			
			if (rangeEditText != null)
			{
				Editable editable = rangeEditText.getText();
				
				this.model.dataRange = editable.toString();
			}
		}
		else if (viewId == R.id.chart_dialog_category)
		{
			EditText categoryEditText = this.getCategoryField();
			
			if (categoryEditText != null)
			{
				Editable editable = categoryEditText.getText();
				
				this.model.categoryRange = editable.toString();
			}
		}
	}
	
	/**
	 * Works in two phases. First, the scheme's colours go into the dialog and the model, each
	 * series gets its own scheme colour, and the cached type renderers are dropped; if anything
	 * here throws, the method stops. Then the type and subtype lists, the colour selectors, the
	 * series view and the preview are rebuilt from the model. A null scheme is ignored.
	 */
	private void applyColorScheme(ChartColorScheme schemeToUse)
	{
		if (schemeToUse == null)
		{
			return;
		}
		
		try
		{
			this.colorScheme = schemeToUse;
			this.model.textColor = schemeToUse.textColor;
			this.model.linesColor = schemeToUse.linesColor;
			this.model.backgroundColor = schemeToUse.backgroundColor;
			this.model.gridColor = schemeToUse.gridColor;
			
			if (this.model.seriesList != null)
			{
				int seriesCount = this.model.seriesList.size();
				
				// Series colours follow list order, so the third series gets getSeriesColor(2);
				// null entries are skipped.
				for (int i = 0; i < seriesCount; i++)
				{
					ChartData.SeriesContext seriesContext = this.model.seriesList.get(i);
					
					if (seriesContext != null)
					{
						seriesContext.color = schemeToUse.getSeriesColor(i);
					}
				}
			}
			
			if (this.typePreviewData != null)
			{
				this.typePreviewData.clearRenderers();
			}
		}
		catch (Throwable t)
		{
			return;
		}
		
		try
		{
			if (this.model == null)
			{
				return;
			}
			
			if (this.typePreviewData != null)
			{
				// setStyle unchecks the markers box, which clears model.showMarkers through the
				// dialog's listener. The value is saved before the call and written back
				// afterwards, and the box is rechecked to match.
				boolean showMarkers = this.model.showMarkers;
				this.typePreviewData.setStyle(this.model.chartType, this.model.stacked, this.model.percent);
				this.model.showMarkers = showMarkers;
				CheckBox markersCheckBox = this.getMarkersCheckBox();
				
				if (markersCheckBox != null)
				{
					markersCheckBox.setChecked(showMarkers);
				}
				
				// setSeriesFlag and setThreeD both reconfigure the subtype list with isInput true,
				// so the subtype that setStyle chose is kept.
				this.typePreviewData.setSeriesFlag(this.model.showMarkers);
				this.typePreviewData.setThreeD(this.model.threeD);
				MultipleChartPreview multipleView = this.getTypePreviewList();
				
				if (multipleView != null)
				{
					multipleView.postInvalidate();
				}
			}
			
			if (this.subtypePreviewData != null)
			{
				MultipleChartPreview view = this.getSubtypePreviewList();
				
				if (view != null)
				{
					view.postInvalidate();
				}
			}
			
			// Selectors are reset from the model so they show the new scheme's colours.
			AdvancedColorSelector selector = getTextColorSelector();
			
			if (selector != null)
			{
				int textColor = this.model.textColor;
				
				selector.setColor(textColor);
			}
			
			selector = getLinesColorSelector();
			
			if (selector != null)
			{
				int linesColor = this.model.linesColor;
				
				selector.setColor(linesColor);
			}
			
			selector = getBackgroundColorSelector();
			
			if (selector != null)
			{
				selector.setColor(this.model.backgroundColor);
			}
			
			selector = getGridColorSelector();
			
			if (selector != null)
			{
				selector.setColor(this.model.gridColor);
			}
			
			ChartSeriesView seriesView = this.getSeriesView();
			
			if (seriesView != null)
			{
				seriesView.showChart(this.model);
			}
			
			this.refreshPreview();
		}
		catch (Throwable t)
		{
		}
	}
	
	/**
	 * Applies the model to editedChart, hands editedChart to chartModel.a, and gives chartModel to
	 * the preview view. The sheet number is m(0).q() when that is non-negative, otherwise the
	 * workbook's f(), clamped to 0. A null editedChart skips the a call, and any throw ends the
	 * refresh silently.
	 */
	private void refreshPreview()
	{
		try
		{
			this.model.applyTo(this.editedChart);
			
			if (this.editedChart != null)
			{
				this.chartModel.a(this.editedChart);
			}
			
			ChartPreview chartView = this.getChartPreview();
			
			int number = this.sheet.f();
			
			try
			{
				int tempNumber = this.chartModel.m(0).q();
				
				if (tempNumber >= 0)
				{
					number = tempNumber;
				}
			}
			catch (Throwable t)
			{
			}
			
			if (number < 0)
			{
				number = 0;
			}
			
			if (chartView != null)
			{
				chartView.setChart(this.sheet, this.chartModel, number);
			}
		}
		catch (Throwable t)
		{
		}
	}
	
	/** The dialog's layout (its tabs), else its window's: the viewer moves the focus into it. */
	public View getContentView()
	{
		// Returns null when the layout is no longer referenced and the dialog has no window.
		View view = this.chartViewRef != null ? this.chartViewRef.get() : null;
		return view != null || getWindow() == null ? view : getWindow().getDecorView();
	}
	
	/**
	 * Finds a view in the dialog or in one of its inflated layouts.
	 * 
	 * @param viewId The view id
	 * @return The view, or null if not found
	 */
	private View findViewInTabs(int viewId)
	{
		// Searches the dialog window first, then the kept layout, then each page root in the order
		// type, data, style, preview, and returns the first match. Page roots are searched
		// directly because a page that is not attached to the window cannot be reached by the
		// window search. An id present in two pages resolves to the earlier one.
		View returnView = this.findViewById(viewId);
		
		if (returnView != null)
		{
			return returnView;
		}
		
		View view = this.chartViewRef != null ? this.chartViewRef.get() : null;
		
		if (view != null)
		{
			returnView = view.findViewById(viewId);
			
			if (returnView != null)
			{
				return returnView;
			}
		}
		
		view = this.typeTabRef != null ? this.typeTabRef.get() : null;
		
		if (view != null)
		{
			returnView = view.findViewById(viewId);
			
			if (returnView != null)
			{
				return returnView;
			}
		}
		
		view = this.dataTabRef != null ? this.dataTabRef.get() : null;
		
		if (view != null)
		{
			returnView = view.findViewById(viewId);
			
			if (returnView != null)
			{
				return returnView;
			}
		}
		
		view = this.styleTabRef != null ? this.styleTabRef.get() : null;
		
		if (view != null)
		{
			returnView = view.findViewById(viewId);
			
			if (returnView != null)
			{
				return returnView;
			}
		}
		
		view = this.previewTabRef != null ? this.previewTabRef.get() : null;
		
		if (view != null)
		{
			returnView = view.findViewById(viewId);
			
			if (returnView != null)
			{
				return returnView;
			}
		}
		
		return null;
	}
}
