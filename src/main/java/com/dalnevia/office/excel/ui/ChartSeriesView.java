/*
 * Lists a chart's data series as a column of selectable rows and edits the selected series through
 * name, range, type and color controls found by id in this layout. bindChart must run first: it
 * stores the chart, creates the row list, fills the type spinner and calls showChart, which builds
 * the rows. Each row click and each add, delete or move first calls commitEdits, which writes the
 * control values back into the currently selected series. It then changes chart.seriesList and the
 * rows in step and calls setSelectedEntry, which loads the new selection into the controls through
 * applySeries.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.fenlerel.customUi.AdvancedColorSelector;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.chart.ChartPreviewRenderer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Виджет, отображающий все ряды данных диаграммы.
 */
public class ChartSeriesView extends LinearLayout implements View.OnClickListener {
    /**
     * Chart being edited; its seriesList is changed in place by the buttons and by commitEdits.
     */
    private ChartData chart;

    /**
     * One row view per series, in the same order as chart.seriesList, so a position in one list
     * names the same series in the other; created by bindChart.
     */
    private List<SeriesItemView> entries;
    /**
     * Position of the selected series in both lists; starts at 0 and is left unchanged when
     * setSelectedEntry gets an index past the end.
     */
    private int selectedIndex;
    /**
     * Set when the last series is deleted and the edit controls are disabled; the add button
     * clears it and enables them again.
     */
    private boolean emptyState;

    /**
     * Spinner labels in the order column, bar, line, pie, area, built on the first bindChart and
     * reused after that; the position mappings in applySeries and commitEdits depend on this
     * order.
     */
    private String[] typeNames = null;
    /**
     * Held weakly, so this view does not keep the dialog from being collected; getDialog returns
     * null when it is unset or already collected.
     */
    private WeakReference<ChartEditDialog> dialogRef = null;

    public ChartSeriesView(Context context) {
        super(context);
    }

    public ChartSeriesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds a focusable, clickable row showing the series display name and color. Its click
     * handler commits pending edits to the previous selection first, then walks rows and series
     * together by position, selecting the clicked row, deselecting the others and loading the
     * clicked series into the controls.
     */
    private SeriesItemView createEntryView(ChartData.SeriesContext series) {
        String text = series.getDisplayName();
        SeriesItemView entry = new SeriesItemView(getContext(), text, series.color);
        entry.setFocusable(true);
        entry.setClickable(true);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (entries == null) {
                    return;
                }
                commitEdits();
                int index = 0;
                for (SeriesItemView entry : entries) {
                    // Looked up for every row but used only for the clicked one, which relies on
                    // rows and series sharing positions.
                    ChartData.SeriesContext item_series = chart.seriesList.get(index);
                    if (entry == view) {
                        entry.setSelected(true);
                        setSelectedSeriaId(index);
                        applySeries(item_series);
                    } else {
                        entry.setSelected(false);
                    }
                    entry.invalidate();
                    index++;
                }
            }
        });
        return entry;
    }

    /**
     * Rebuilds the rows from chart.seriesList after removing the existing ones, then reselects
     * selectedIndex; an index past the new end is ignored by setSelectedEntry. It needs the row
     * list created by bindChart, and any exception is swallowed, leaving the rows as far as they
     * got.
     */
    public final void showChart(ChartData chart) {
        try {
            // очищаем всё
            getSeriesList().removeAllViews();
            entries.clear();

            Context context = getContext();
            float density = context.getResources().getDisplayMetrics().density;

            // отображаем все ряды
            if (chart.seriesList == null || chart.seriesList.size() <= 0) {
                return;
            }

            // Rows are 48 dp high: a density of 2.0 gives 96 pixels, truncated to int.
            LinearLayout.LayoutParams layout_params = new LinearLayout.
                    LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) (48 * density)
            );

            // добавляем все ряды
            for (ChartData.SeriesContext series : chart.seriesList) {
                SeriesItemView entry = createEntryView(series);
                entries.add(entry);
                getSeriesList().addView(entry, layout_params);
            }
            setSelectedEntry(selectedIndex);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Resets the row list and selects the first series before building rows, then registers this
     * view as click listener of the four buttons and the color selector.
     */
    public final void bindChart(ChartData chart) {
        this.chart = chart;
        this.entries = new ArrayList<>();
        this.selectedIndex = 0;

        // настроим список типов
        if (typeNames == null) {
            typeNames = new String[5];
            typeNames[0] = getContext().getString(R.string.excel_chart_column);
            typeNames[1] = getContext().getString(R.string.excel_chart_bar);
            typeNames[2] = getContext().getString(R.string.excel_chart_line);
            typeNames[3] = getContext().getString(R.string.excel_chart_pie);
            typeNames[4] = getContext().getString(R.string.excel_chart_area);
        }
        ArrayAdapter<String> type_adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, typeNames);
        type_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner type_spinner = getTypeSpinner();
        type_spinner.setAdapter(type_adapter);
        // Starts at position 0; showChart then calls applySeries, which moves it to the selected
        // series' type when there is at least one series.
        type_spinner.setSelection(0);

        // отображаем все ряды
        showChart(chart);

        // обработчики событий
        getAddButton().setOnClickListener(this);
        getDeleteButton().setOnClickListener(this);
        getMoveUpButton().setOnClickListener(this);
        getMoveDownButton().setOnClickListener(this);
        getColorSelector().setOnClickListener(this);

        // цвет текста
        int text_color;
        // The scroll view's text uses the add button's default text color, or opaque black when
        // the button has no color list.
        ColorStateList color_list = getAddButton().getTextColors();
        if (color_list != null) {
            text_color = color_list.getDefaultColor();
        } else {
            text_color = 0xFF000000;
        }
        getScrollView().setTextColor(text_color);
        // Posted so the scroll to the top runs after the new rows are laid out.
        getScrollView().post(new Runnable() {
            @Override
            public void run() {
                getScrollView().fullScroll(View.FOCUS_UP);
            }
        });
    }

    private LinearLayout getSeriesList() {
        return (LinearLayout) findViewById(R.id.chart_dialog_series_list);
    }

    final BlockScrollView getScrollView() {
        return (BlockScrollView) findViewById(R.id.chart_dialog_series_scrollview);
    }

    public List<SeriesItemView> getEntries() {
        return entries;
    }

    /**
     * Marks only the row at index as selected, stores index in selectedIndex and loads that series
     * into the controls; does nothing when the row list is missing or index is past its end.
     */
    private void setSelectedEntry(int index) {
        if (entries == null) {
            return;
        }
        if (index >= entries.size()) {
            return;
        }
        int item_index = 0;
        for (SeriesItemView entry : entries) {
            if (item_index == index) {
                entry.setSelected(true);
                selectedIndex = index;
            } else {
                entry.setSelected(false);
            }
            entry.invalidate();
            item_index++;
        }
        applySeries(this.chart.seriesList.get(index));
    }

    public int getSelectedSeriaId() {
        return selectedIndex;
    }

    /**
     * Only stores the index; rows and controls are not updated, unlike in setSelectedEntry.
     */
    public void setSelectedSeriaId(int id) {
        selectedIndex = id;
    }

    /**
     * Handles clicks on the add, delete, move up and move down buttons and on the color selector;
     * each branch returns when done, and any exception is swallowed.
     */
    @Override
    public void onClick(View view) {
        try {
            if (view == getAddButton()) {
                // Committing first makes the current control values land on the series selected
                // before the add.
                commitEdits();

                ChartData.SeriesContext series;

                // если нет рядов, то добавляем.
                if (chart.seriesList == null) {
                    chart.seriesList = new ArrayList<>();
                }
                // The size before adding is the new series' position: with three series the new
                // one gets index 3, which picks its default name and color.
                int index = chart.seriesList.size();
                series = chart.new SeriesContext();
                series.defaultName = ChartData.getDefaultSeriesName(index);
                // цвет берём из палитры диаграммы, если она задана
                if (chart.colorScheme != null) {
                    series.color = chart.colorScheme.getSeriesColor(index);
                } else {
                    series.color = ChartPreviewRenderer.getDefaultSeriesColor(chart.chartType, index);
                }
                chart.seriesList.add(series);

                // если мы были в пустом режиме, то снимаем его
                if (emptyState) {
                    emptyState = false;
                    getNameField().setEnabled(true);
                    getRangeField().setEnabled(true);
                    getTypeSpinner().setEnabled(true);
                    getColorSelector().setEnabled(true);
                }

                // добавляем лейаут на панель
                Context context = getContext();
                float density = context.getResources().getDisplayMetrics().density;

                LinearLayout.LayoutParams layout_params = new LinearLayout.
                        LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) (48 * density)
                );

                SeriesItemView view_entry = createEntryView(series);
                entries.add(view_entry);
                getSeriesList().addView(view_entry, layout_params);
                // Posted so the scroll to the bottom happens after the new row is laid out.
                getScrollView().post(new Runnable() {
                    @Override
                    public void run() {
                        getScrollView().fullScroll(View.FOCUS_DOWN);
                    }
                });

                // помечаем запись как активную
                setSelectedEntry(entries.size() - 1);

                return;
            }

            if (view == getDeleteButton()) {
                commitEdits();

                // если выбран ряд, то удаляем его
                int series_index = getSelectedSeriaId();
                // Removes the selected series from the model and then its row, using the same
                // index for both because the lists share positions.
                if (series_index < chart.seriesList.size()) {
                    chart.seriesList.remove(series_index);

                    // удалить вью
                    if (selectedIndex < entries.size()) {
                        SeriesItemView entry = entries.get(selectedIndex);
                        getSeriesList().removeView(entry);
                        entries.remove(selectedIndex);

                        // помечаем запись как активную
                        if (selectedIndex < entries.size()) {
                            // The next series has moved into the removed slot, so the same index
                            // now selects it: deleting index 1 of 3 selects what was index 2.
                            setSelectedEntry(selectedIndex);
                        } else {
                            if (entries.isEmpty()) {
                                // No series left: the controls are cleared and disabled and the
                                // selector color is set to -1 until add is pressed.
                                emptyState = true;
                                getNameField().setText("");
                                getNameField().setEnabled(false);
                                getRangeField().setText("");
                                getRangeField().setEnabled(false);
                                getTypeSpinner().setEnabled(false);
                                getColorSelector().setColor(-1);
                                getColorSelector().setEnabled(false);
                            } else {
                                // делаем активной последнюю
                                setSelectedEntry(entries.size() - 1);
                            }
                        }
                    }
                }
                return;
            }

            // чтобы поднять текущую позицию, надо переместить её на позицию выше
            if (view == getMoveUpButton()) {
                commitEdits();

                int series_index = getSelectedSeriaId();

                // перемещаем ряд
                if (series_index > 0) {
                    // Removing and re-inserting at index - 1 swaps the series with the one above:
                    // the series at 2 moves to 1 and the former 1 becomes 2.
                    ChartData.SeriesContext series = chart.seriesList.get(series_index);
                    chart.seriesList.remove(series_index);
                    chart.seriesList.add(series_index - 1, series);

                    // перемещаем ряд в UI
                    if (selectedIndex > 0 && selectedIndex < entries.size()) {
                        // удаляем representation в UI
                        SeriesItemView entry = entries.get(selectedIndex);
                        // The row is removed and re-added one position higher in both the layout
                        // and the row list so both follow the new series order.
                        getSeriesList().removeView(entry);

                        // добавляем на позицию выше
                        getSeriesList().addView(entry, selectedIndex - 1);

                        // переносим в списке
                        entries.remove(selectedIndex);
                        entries.add(selectedIndex - 1, entry);

                        // продолжаем следить за той же записью на позиции выше
                        setSelectedEntry(selectedIndex - 1);
                    }
                }
                return;
            }

            if (view == getMoveDownButton()) {
                commitEdits();

                int series_index = getSelectedSeriaId();

                // перемещаем ряд
                if (series_index < chart.seriesList.size() - 1) {
                    // Runs only when the selected series is not the last; it moves one position
                    // down in the model, the layout and the row list, and the selection follows
                    // it.
                    ChartData.SeriesContext series = chart.seriesList.get(series_index);
                    chart.seriesList.remove(series_index);
                    chart.seriesList.add(series_index + 1, series);

                    // перемещаем ряд в UI
                    if (selectedIndex < entries.size() - 1) {
                        // удаляем representation в UI
                        SeriesItemView entry = entries.get(selectedIndex);
                        getSeriesList().removeView(entry);

                        // добавляем на позицию ниже
                        getSeriesList().addView(entry, selectedIndex + 1);

                        // переносим в списке
                        entries.remove(selectedIndex);
                        entries.add(selectedIndex + 1, entry);

                        // продолжаем следить за той же записью на позиции ниже
                        setSelectedEntry(selectedIndex + 1);
                    }
                }
                return;

            }

            // Writes the selector's current color to the selected series and its row; unlike the
            // other branches it does not commit the text fields first.
            if (view == getColorSelector()) {
                // если выбран ряд, то обновляем его данные
                int series_index = getSelectedSeriaId();
                if (series_index < this.chart.seriesList.size()) {
                    ChartData.SeriesContext series = this.chart.seriesList.get(series_index);

                    // обновляем цвет
                    series.color = getColorSelector().getColor();
                    entries.get(series_index).setColor(series.color);
                    entries.get(series_index).invalidate();
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Fills the name, range, color and type controls from a series, then moves focus to the
     * dialog's pager when a dialog is set. The name shown is the custom name when non-empty,
     * otherwise the default name.
     */
    public final void applySeries(ChartData.SeriesContext series) {
        // название
        getNameField().setText(
                (series.customName != null && !series.customName.equals(""))
                        ? series.customName
                        : series.defaultName
        );

        // диапазон
        getRangeField().setText(series.range);

        // цвет
        getColorSelector().setColor(series.color);

        // тип ряда
        int series_type = chart.chartType;
        // A per-series type override takes precedence over the chart's type.
        if (series.typeOverride != null) {
            series_type = series.typeOverride.chartType;
        }
        int index = 2; // по-умолчанию - линии
        // тип ряда -> позиция в списке типов
        switch (series_type) {
            case 1:
            case 2:
            case 4:
                index = 1;
                break;
            case 3:
                index = 3;
                break;
            case 5:
                index = 4;
                break;
            case 6:
                index = 0;
                break;
            default:
                break;
        }
        getTypeSpinner().setSelection(index);
        getTypeSpinner().postInvalidate();

        // возвращаем фокус на страницы диалога
        ChartEditDialog dialog = getDialog();
        if (dialog != null) {
            ViewPager view_pager = dialog.getViewPager();
            if (view_pager != null) {
                view_pager.requestFocus();
            }
        }
    }


    private Button getAddButton() {
        return (Button) findViewById(R.id.chart_dialog_series_add);
    }

    private Button getDeleteButton() {
        return (Button) findViewById(R.id.chart_dialog_series_delete);
    }

    private Button getMoveUpButton() {
        return (Button) findViewById(R.id.chart_dialog_series_move_up);
    }

    private Button getMoveDownButton() {
        return (Button) findViewById(R.id.chart_dialog_series_move_down);
    }

    private EditText getNameField() {
        return (EditText) findViewById(R.id.chart_dialog_series_name);
    }

    private EditText getRangeField() {
        return (EditText) findViewById(R.id.chart_dialog_series_range);
    }

    private AdvancedColorSelector getColorSelector() {
        return (AdvancedColorSelector)
                findViewById(R.id.chart_dialog_series_color);
    }

    /**
     * Stores a name on the selected series: a name equal to the default name, or an empty one,
     * clears the custom name so the row falls back to its display name, and null is ignored. The
     * row label is then refreshed.
     */
    public final void setSeriesName(String name) {
        try {
            if (selectedIndex >= entries.size()) {
                return;
            }
            if (name == null) {
                return;
            }
            ChartData.SeriesContext series = chart.seriesList.get(selectedIndex);
            if (name.equals(series.defaultName)) {
                series.customName = null;
            } else if (name.equals("")) {
                series.customName = null;
            } else {
                series.customName = name;
            }
            entries.get(selectedIndex).setName(series.getDisplayName());
            entries.get(selectedIndex).invalidate();
        } catch (Throwable ignored) {
        }
    }

    private Spinner getTypeSpinner() {
        return (Spinner) findViewById(R.id.chart_dialog_series_type);
    }

    /**
     * Stores a range on the selected series only when it is non-empty and differs, ignoring case,
     * from the current one, and then sets chart.rangeChanged; "a1:b5" over "A1:B5" changes
     * nothing.
     */
    public final void setSeriesRange(String range) {
        if (selectedIndex >= entries.size()) {
            return;
        }
        if (range == null || range.equals("")) {
            return;
        }
        ChartData.SeriesContext series = chart.seriesList.get(selectedIndex);
        if (series.range == null) {
            chart.rangeChanged = true;
            series.range = range;
        } else {
            if (range.compareToIgnoreCase(series.range) != 0) {
                chart.rangeChanged = true;
                series.range = range;
            }
        }
    }

    /**
     * Writes the name field, range field and type spinner back into the selected series, then
     * hides the dialog's range data layout once a range has changed. It runs before each row
     * click, add, delete and move, so the control values go to the series they were loaded from.
     */
    public final void commitEdits() {
        try {
            // фиксируем имя серии данных
            setSeriesName(getNameField().getText().toString());

            // фиксируем диапазон данных
            setSeriesRange(getRangeField().getText().toString());

            // фиксируем тип ряда данных
            try {
                if (selectedIndex >= 0 && selectedIndex < entries.size()) {
                    // For an ArrayAdapter the item id equals the position, so this is the spinner
                    // index.
                    int selected_index = (int) getTypeSpinner().getSelectedItemId();
                    // позиция в списке типов -> тип ряда
                    int series_type = 6;
                    // Reverses the applySeries mapping: 1 gives 4 (bar), 2 gives 0 (line), 3 gives
                    // 3 (pie), 4 gives 5 (area), and 0 or anything else gives 6 (column).
                    switch (selected_index) {
                        case 1:
                            series_type = 4;
                            // типы 1 и 2 тоже показываются как линейчатая, сохраняем их
                            ChartData.SeriesContext current = chart.seriesList.get(selectedIndex);
                            int current_type = current.typeOverride != null
                                    ? current.typeOverride.chartType : chart.chartType;
                            // Types 1 and 2 also show as bar, so keeping them stops a series of
                            // such a type from turning into type 4 just by being selected and
                            // committed.
                            if (current_type == 1 || current_type == 2) {
                                series_type = current_type;
                            }
                            break;
                        case 2:
                            series_type = 0;
                            break;
                        case 3:
                            series_type = 3;
                            break;
                        case 4:
                            series_type = 5;
                            break;
                        default:
                            break;
                    }
                    ChartData.SeriesContext series = chart.seriesList.get(selectedIndex);
                    // A type equal to the chart's own type drops the override instead of storing a
                    // redundant one.
                    if (series_type == chart.chartType) {
                        series.typeOverride = null;
                    } else {
                        series.typeOverride = chart.createTypeOverride(series_type);
                    }
                    entries.get(selectedIndex).invalidate();
                }
            } catch (Throwable ignored) {
            }
            // Runs only when rangeChanged is set, and returns quietly when no dialog is available.
            if (chart.rangeChanged) {
                ChartEditDialog dlg = getDialog();
                if (dlg == null) {
                    return;
                }
                LinearLayout data_layout = dlg.getRangeDataLayout();
                if (data_layout != null) {
                    data_layout.setVisibility(View.GONE);
                }
            }
        } catch (Throwable ignored) {
        }

    }

    protected void setDialog(ChartEditDialog dlg) {
        dialogRef = new WeakReference<ChartEditDialog>(dlg);
    }

    private ChartEditDialog getDialog() {
        if (dialogRef == null) {
            return null;
        }
        return dialogRef.get();
    }

    /**
     * Returns the selected series, or null when selectedIndex is past the row list or the lookup
     * fails.
     */
    public ChartData.SeriesContext getSelectedSeriaContext() {
        try {
            if (selectedIndex < entries.size()) {
                return this.chart.seriesList.get(selectedIndex);
            }
            return null;
        } catch (Throwable ignored) {
        }
        return null;
    }
}
