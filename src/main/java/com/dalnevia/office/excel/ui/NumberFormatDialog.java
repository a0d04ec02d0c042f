/*
 * Lets the user pick a number category for a spreadsheet cell style, edit that category's settings
 * and write the resulting format code back to the style. The path runs in three stages. onStart
 * reads the style's current format code, sorts it into one of ten categories and selects that
 * category in the type spinner. onItemSelected then shows the controls for the category and fills
 * them from the same code. onClick builds a new code from those controls, turns it into a format
 * index, stores it on the style and passes the style to the controller. numberType and
 * formatEntries carry state between these stages, so the date list must be loaded for the current
 * category before OK is pressed.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlerel.customUi.ThreeStateCheckBox;
import com.fenlerel.widgets.NumberPicker;
import com.fenlerel.widgets.NumberPickerFormatterChanger;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.util.Counter;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.poi.hssf.formats.DefaultDateFormatUtil;
import org.apache.poi.hssf.formats.FixedSymbolsDateFormat;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;

/**
 * Acts as its own button, dismiss and type-spinner listener, so all three callbacks share the
 * fields below.
 */
public class NumberFormatDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, AdapterView.OnItemSelectedListener {
    /**
     * Because this is true, every assertion check guarded by it is skipped at run time.
     */
    private static final boolean assertionsOff = true;
    /**
     * Entries for the custom-format spinner, in spinner order. selectCustomFormat and
     * CustomTypeSyncListener both use positions in this array.
     */
    private static final String[] customTypeNames = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    /**
     * Cached by measureSpinnerWidth on its first successful call, together with the two padding
     * fields, and reused on later calls.
     */
    private TextPaint measurePaint;
    private int paddingLeft;
    private int paddingRight;
    /**
     * Receives the edited style when OK is pressed.
     */
    BorderCommitter controller;
    /**
     * The style being edited. onStart, onItemSelected, loadDateFormats and onClick read its format
     * code from here, and onDismiss clears it.
     */
    org.apache.poi.hssf.usermodel.HSSFCellStyle cellStyle;
    /**
     * The date entries shown in the date/time spinner, in spinner order. loadDateFormats rebuilds
     * the list and getDateFormatText looks up the selected position in it.
     */
    private List<FormatEntry> formatEntries;
    /**
     * Position of the category currently shown in the type spinner. Starting at -1 means the first
     * selection always passes the same-position guard in onItemSelected.
     */
    int numberType = -1;
    org.apache.poi.hssf.usermodel.HSSFWorkbook workbook;

    /**
     * Sets several flags on the style through its single-letter setters before any view exists,
     * and keeps the controller and workbook for use in onClick.
     */
    public NumberFormatDialog(BorderCommitter controller, Context context, org.apache.poi.hssf.usermodel.HSSFCellStyle cellStyle, org.apache.poi.hssf.usermodel.HSSFWorkbook workbook) {
        super(context);
        this.cellStyle = cellStyle;
        this.workbook = workbook;
        this.controller = controller;
        this.cellStyle.h(false);
        this.cellStyle.i(false);
        this.cellStyle.b(false);
        this.cellStyle.a(true);
        this.cellStyle.e(false);
        this.cellStyle.g(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.format_number_dialog, null);
        setView(rootView);
        setTitle(R.string.format_cell_number_title);
        // The values -1 and -2 are the AlertDialog BUTTON_POSITIVE and BUTTON_NEGATIVE ids. Both
        // buttons are routed to onClick, which acts only on the positive one.
        setButton(-1, context.getString(R.string.ok), this);
        setButton(-2, context.getString(R.string.cancel), this);
        // The view, title and buttons are set before super.onCreate so the AlertDialog builds them
        // into its layout.
        super.onCreate(savedInstanceState);
    }

    @Override // android.app.Dialog
    protected void onStart() {
        // Category index chosen for the existing format code, later used to select an item in the
        // type spinner.
        int begin = -1;
        try {
            // Everything from here to the final selection sits in a block that catches any
            // Throwable. If any step fails, the rest is skipped and the type spinner keeps
            // whatever selection it already had.
            super.onStart();
            Spinner typeSpinner = (Spinner) findViewById(R.id.cell_number_type);
            typeSpinner.setOnItemSelectedListener(this);
            // The string taken from the cell style is used as the format code that everything
            // below classifies.
            String formatCode = org.apache.poi.hssf.usermodel.StyleReader.b(this.cellStyle);
            if (formatCode.length() == 0 || formatCode.compareToIgnoreCase("") == 0) {
                begin = 0;
            } else if (formatCode.compareTo("") == 0) {
                begin = 7;
            } else {
                // The code is rendered through the POI data formatter, and the Java type of the
                // returned Format decides the main branch: DecimalFormat for numbers, DateFormat
                // for dates and times, anything else for special or custom codes.
                HSSFDataFormatter formatter = new HSSFDataFormatter();
                Format format = formatter.a(0.0d, 0, formatCode, true);
                // Numeric codes are told apart by substring tests in this order: category 2 first,
                // then 5, then 6, and category 1 when nothing matches.
                if (format instanceof DecimalFormat) {
                    if (formatCode.contains("")) {
                        begin = 2;
                    } else if (formatCode.contains("")) {
                        begin = 5;
                    } else if (formatCode.contains("") || formatCode.contains("")) {
                        begin = 6;
                    } else {
                        begin = 1;
                    }
                } else if (format instanceof DateFormat) {
                    if (formatCode.contains("") || formatCode.contains("") || formatCode.contains("") || formatCode.contains("")) {
                        begin = 3;
                    } else if (formatCode.contains("") || formatCode.contains("") || formatCode.contains("") || formatCode.contains("")) {
                        begin = 4;
                    } else {
                        begin = 3;
                    }
                } else {
                    // Codes that are neither numeric nor date are sorted by exact match. The
                    // literal "00000", isSpecialFormat or a few fixed codes give category 8, and
                    // everything else falls to category 9, the custom category.
                    begin = (formatCode.compareTo("00000") == 0 || formatCode.compareTo("") == 0 || formatCode.compareTo("") == 0 || isSpecialFormat(formatCode) || formatCode.compareTo("") == 0 || formatCode.compareTo("") == 0) ? 8 : 9;
                }
            }
            Context context = getContext();
            Resources r = context.getResources();
            // Both adapters are installed before the type selection below, because the
            // onItemSelected branches for the date and custom categories set positions on these
            // spinners.
            CharSequence[] dateTypeNames = r.getTextArray(R.array.cell_number_dates_arr);
            ArrayAdapter<CharSequence> typeAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, dateTypeNames);
            getDateTimeSpinner().setAdapter(typeAdapter);
            ArrayAdapter<String> typeCustomAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, customTypeNames);
            getCustomSpinner().setAdapter(typeCustomAdapter);
            // Passing false asks the spinner not to animate the change. The selection then leads
            // to onItemSelected, which sets up the controls for the category.
            typeSpinner.setSelection(begin, false);
        } catch (Throwable th) {
        }
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public void onDismiss(DialogInterface dialog) {
        // Drops the style reference. Any later callback that reads cellStyle will find null.
        this.cellStyle = null;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Reselecting the category already shown does nothing, so any edits in the visible
        // controls are kept.
        if (this.numberType == position) {
            return;
        }
        // When leaving the custom category, the sync listener is removed so the hidden custom
        // spinner no longer rewrites the definition text.
        if (this.numberType == 9) {
            getCustomSpinner().setOnItemSelectedListener(null);
        }
        this.numberType = position;
        TextView generalLabel = getGeneralLabel();
        LinearLayout numberLayout = (LinearLayout) findViewById(R.id.cell_number_layout);
        ThreeStateCheckBox digitSeparator = getSeparatorCheckBox();
        LinearLayout currencySymbolLayout = (LinearLayout) findViewById(R.id.cell_number_currency_layout);
        LinearLayout dateTimeLayout = (LinearLayout) findViewById(R.id.cell_number_datetime_layout);
        LinearLayout customLayout = (LinearLayout) findViewById(R.id.cell_number_custom_layout);
        EditText customEditText = getCustomEditText();
        // All category panels are first set to 4 (View.INVISIBLE). The switch below then sets the
        // panels for the new category to 0 (View.VISIBLE). INVISIBLE keeps layout space, so the
        // dialog size stays steady between categories.
        generalLabel.setVisibility(4);
        numberLayout.setVisibility(4);
        digitSeparator.setVisibility(4);
        currencySymbolLayout.setVisibility(4);
        dateTimeLayout.setVisibility(4);
        customLayout.setVisibility(4);
        customEditText.setVisibility(4);
        // Categories 0 and 7 use the plain label. Categories 1, 2, 5 and 6 use the decimal picker,
        // with 1 adding the separator box and 2 adding the currency spinner. Categories 3, 4 and 8
        // share the date/time spinner, and 9 uses the custom spinner and text field.
        switch (this.numberType) {
            case 0:
            case 7:
                generalLabel.setVisibility(0);
                break;
            case 1:
                numberLayout.setVisibility(0);
                digitSeparator.setVisibility(0);
                break;
            case 2:
                numberLayout.setVisibility(0);
                currencySymbolLayout.setVisibility(0);
                break;
            case 3:
            case 4:
            case 8:
                dateTimeLayout.setVisibility(0);
                break;
            case 5:
            case 6:
                numberLayout.setVisibility(0);
                break;
            case 9:
                customLayout.setVisibility(0);
                customEditText.setVisibility(0);
                break;
        }
        // The sync listener is attached only while the custom category is shown.
        if (this.numberType == 9) {
            CustomTypeSyncListener customTypeSyncListener = new CustomTypeSyncListener();
            getCustomSpinner().setOnItemSelectedListener(customTypeSyncListener);
        }
        // The current code is read again so that each category's controls start from what the
        // style already has.
        String formatCode = org.apache.poi.hssf.usermodel.StyleReader.b(this.cellStyle);
        DecimalFormat decimalFormat = null;
        // Only the numeric categories need a DecimalFormat. decimalFormat stays null when the code
        // does not render as one, and initDecimalPicker then starts the picker at 0.
        if (this.numberType == 1 || this.numberType == 2 || this.numberType == 5 || this.numberType == 6) {
            HSSFDataFormatter formatter = new HSSFDataFormatter();
            Format format = formatter.a(0.0d, 0, formatCode, true);
            if (format != null && (format instanceof DecimalFormat)) {
                decimalFormat = (DecimalFormat) format;
            }
        }
        switch (this.numberType) {
            case 0:
                CharSequence generalText = getContext().getResources().getText(R.string.cell_number_general);
                getGeneralLabel().setText(generalText);
                return;
            case 1:
                initDecimalPicker(decimalFormat);
                int state = 0;
                // The separator box is set to state 1 only when the parsed format uses grouping,
                // and to 0 otherwise, including when decimalFormat is null.
                if (decimalFormat != null && decimalFormat.isGroupingUsed()) {
                    state = 1;
                }
                digitSeparator.setState(state);
                return;
            case 2:
                initDecimalPicker(decimalFormat);
                // The currency spinner always starts at position 1 here, whatever currency the
                // existing code contains.
                getCurrencySpinner().setSelection(1);
                return;
            case 3:
                loadDateFormats(true);
                return;
            case 4:
                loadDateFormats(false);
                return;
            case 5:
            case 6:
                initDecimalPicker(decimalFormat);
                return;
            // Category 8 reuses the date/time spinner but replaces its adapter with the
            // special-format names. The exact-match chain below then maps the current code to
            // positions 0 to 3.
            case 8:
                Context context = getContext();
                Resources r = context.getResources();
                CharSequence[] formatNames = r.getTextArray(R.array.cell_number_special_arr);
                ArrayAdapter<CharSequence> typeAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, formatNames);
                Spinner timeSpinner = getDateTimeSpinner();
                timeSpinner.setAdapter(typeAdapter);
                int pos = -1;
                if (formatCode.compareTo("00000") == 0) {
                    pos = 0;
                } else if (formatCode.compareTo("") == 0 || formatCode.compareTo("") == 0) {
                    pos = 1;
                } else if (isSpecialFormat(formatCode)) {
                    pos = 2;
                } else if (formatCode.compareTo("") == 0 || formatCode.compareTo("") == 0) {
                    pos = 3;
                }
                // When no branch matched, pos stays -1 and the spinner keeps the adapter's default
                // first item.
                if (pos != -1) {
                    timeSpinner.setSelection(pos);
                    return;
                }
                return;
            case 9:
                selectCustomFormat(formatCode);
                return;
            case 7:
                CharSequence pattern = getContext().getResources().getText(R.string.cell_number_text);
                generalLabel.setText(pattern);
                return;
            default:
                return;
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Exact, case-sensitive comparison against two fixed codes. isSpecialFormat includes these
     * codes too.
     */
    public static boolean isDefaultFormat(String format) {
        return format.compareTo("") == 0 || format.compareTo("") == 0;
    }

    /**
     * True for any of several fixed codes or for a default code, all by exact, case-sensitive
     * comparison. onStart and the category 8 branch use it to pick the special category and its
     * spinner position.
     */
    public static boolean isSpecialFormat(String format) {
        return format.compareTo("") == 0 || format.compareTo("") == 0 || format.compareTo("") == 0 || format.compareTo("") == 0 || format.compareTo("") == 0 || isDefaultFormat(format);
    }

    /**
     * Shows the existing format's minimum fraction digits in the picker, or 0 when there is no
     * format. For example, a DecimalFormat with two minimum fraction digits starts the picker at
     * 2.
     */
    private void initDecimalPicker(DecimalFormat format) {
        int places = 0;
        if (format != null) {
            places = format.getMinimumFractionDigits();
        }
        NumberPicker picker = getDecimalPicker();
        NumberPickerFormatterChanger formatChanger = NumberPickerFormatterChanger.getFormatter(10);
        picker.setFormatter(formatChanger);
        // The picker is limited to 0 through 30 places. buildDecimalPattern and onClick read the
        // chosen value back with getCurrent.
        picker.setRange(0, 30);
        picker.setCurrent(places);
    }

    /**
     * Builds the date or time entry list and fills the date/time spinner from it. Built-in entries
     * come first, then patterns from the localized or default tables that are not already in the
     * list. If the cell's own code is not found, it is added as an extra entry. Any Throwable
     * stops the build without changing the spinner.
     */
    private void loadDateFormats(boolean date) {
        try {
            // A fresh list is created on every call, so a list built for the date category is
            // never mixed with one built for the time category.
            this.formatEntries = new ArrayList();
            DateFormatLoader formatLoader = new DateFormatLoader(date, (byte) 0);
            DateFormat findFormat = null;
            if (this.formatEntries != null) {
                Locale loc = org.apache.poi.hssf.formats.DateFormatFactory.fallbackLocale;
                if (loc == null) {
                    loc = org.apache.poi.hssf.formats.DateFormatFactory.defaultLocale;
                }
                // Date mode adds up to two built-in entries, flagged primary and alternate. Time
                // mode adds at most one, flagged alternate. getDateFormatText later turns these
                // flags into fixed codes instead of the stored pattern.
                if (formatLoader.dateMode) {
                    String shortPattern = DefaultDateFormatUtil.a();
                    if (shortPattern != null) {
                        DateFormat df = new FixedSymbolsDateFormat(shortPattern, loc);
                        df.setTimeZone(org.apache.poi.hssf.formats.DateFormatFactory.utcTimeZone);
                        FormatEntry format = new FormatEntry();
                        format.pattern = "";
                        format.format = df;
                        format.isPrimary = true;
                        this.formatEntries.add(format);
                    }
                    String mediumPattern = DefaultDateFormatUtil.b();
                    if (mediumPattern != null) {
                        DateFormat df2 = new FixedSymbolsDateFormat(mediumPattern, loc);
                        df2.setTimeZone(org.apache.poi.hssf.formats.DateFormatFactory.utcTimeZone);
                        FormatEntry format2 = new FormatEntry();
                        format2.pattern = "";
                        format2.format = df2;
                        format2.isAlternate = true;
                        this.formatEntries.add(format2);
                    }
                } else {
                    String longPattern = DefaultDateFormatUtil.c();
                    if (longPattern != null) {
                        DateFormat df3 = new FixedSymbolsDateFormat(longPattern, loc);
                        df3.setTimeZone(org.apache.poi.hssf.formats.DateFormatFactory.utcTimeZone);
                        FormatEntry format3 = new FormatEntry();
                        format3.pattern = "";
                        format3.format = df3;
                        format3.isAlternate = true;
                        this.formatEntries.add(format3);
                    }
                }
            }
            // Number of built-in entries. It marks where the cell's own unmatched code is
            // inserted, and how many leading labels get a prefix further down.
            int macLength = this.formatEntries.size();
            List<FormatEntry> formats = this.formatEntries;
            if (formats != null) {
                // The first table is looked up under a fixed key with a locale found by
                // LocaleLookup. addMissingFormats does nothing when that locale or the table is
                // null.
                Locale loc2 = org.apache.poi.hssf.formats.LocaleLookup.findLocale("");
                String[] macFormatArr = formatLoader.dateMode ? org.apache.poi.hssf.formats.ItemsListenerHolder.localizedPatterns.get("") : org.apache.poi.hssf.formats.ItemsListenerHolder.defaultPatterns.get("");
                DateFormatLoader.addMissingFormats(formats, macFormatArr, loc2);
            }
            // The second table is looked up under the fallback pattern key. When that key is empty
            // or has no table, the built-in pattern list for the current mode is used instead,
            // along with a looked-up locale if no fallback locale is set.
            List<FormatEntry> formats2 = this.formatEntries;
            if (formats2 != null) {
                Locale loc3 = org.apache.poi.hssf.formats.DateFormatFactory.fallbackLocale;
                String defLocaleKey = org.apache.poi.hssf.formats.DateFormatFactory.fallbackPattern;
                String[] defFormatArr = formatLoader.dateMode ? org.apache.poi.hssf.formats.ItemsListenerHolder.localizedPatterns.get(defLocaleKey) : org.apache.poi.hssf.formats.ItemsListenerHolder.defaultPatterns.get(defLocaleKey);
                if ("".equals(defLocaleKey) || defFormatArr == null) {
                    List<String> list = formatLoader.dateMode ? DefaultDateFormatUtil.a : DefaultDateFormatUtil.b;
                    defFormatArr = list.toArray(new String[list.size()]);
                    if (loc3 == null) {
                        loc3 = org.apache.poi.hssf.formats.LocaleLookup.findLocale("");
                    }
                }
                DateFormatLoader.addMissingFormats(formats2, defFormatArr, loc3);
            }
            // A fixed sample moment in the UTC time zone used by the formats. Each spinner item
            // shows that moment rendered by one entry, so the user sees examples instead of raw
            // codes.
            Calendar calendar = new GregorianCalendar(2016, 7, 1, 7, 5, 1);
            calendar.setTimeZone(org.apache.poi.hssf.formats.DateFormatFactory.utcTimeZone);
            Date date2 = calendar.getTime();
            String formatCode = org.apache.poi.hssf.usermodel.StyleReader.b(this.cellStyle);
            // The style's stored format index. In date mode, index 14 selects the first entry
            // directly.
            short cellFormatId = this.cellStyle.c();
            int matchPosition = -1;
            int length = this.formatEntries.size();
            // These checks run in order, and a later match overwrites an earlier one. For example,
            // in date mode with index 14 and a code that also passes the prefix test, position 1
            // wins over 0.
            if (date && cellFormatId == 14) {
                matchPosition = 0;
            }
            if (!date && formatCode != null && formatCode.toLowerCase().startsWith("")) {
                matchPosition = 0;
            }
            if (date && formatCode != null && formatCode.toLowerCase().startsWith("")) {
                matchPosition = 1;
            }
            // When no rule matched, the code is compared exactly with each entry's pattern, and
            // the first equal entry is selected.
            for (int formatIndex = 0; matchPosition == -1 && formatIndex < length; formatIndex++) {
                if (this.formatEntries.get(formatIndex).pattern.equals(formatCode)) {
                    matchPosition = formatIndex;
                }
            }
            // When the code still matches nothing but can be parsed as a date format, it is
            // inserted right after the built-in entries and selected. Entries at or after that
            // position move down by one.
            if (matchPosition == -1 && (findFormat = org.apache.poi.hssf.formats.DateFormatFactory.createDateFormat(formatCode, true)) != null) {
                FormatEntry format4 = new FormatEntry();
                format4.pattern = formatCode;
                format4.format = findFormat;
                this.formatEntries.add(macLength, format4);
                matchPosition = macLength;
            }
            // Labels are built in the same order as formatEntries, so a spinner position is also
            // an index into that list.
            List<String> items = new LinkedList<>();
            for (FormatEntry entry : this.formatEntries) {
                items.add(entry.format.format(date2));
            }
            // Only the leading built-in labels get the fixed prefix. These are the entries whose
            // codes come from the primary or alternate flags.
            for (int builtInIndex = 0; builtInIndex < macLength; builtInIndex++) {
                items.set(builtInIndex, "" + items.get(builtInIndex));
            }
            String[] itemsArr = items.toArray(new String[items.size()]);
            Spinner dateTimeSpinner = getDateTimeSpinner();
            // The widest label sets the minimum width for the closed spinner, so the selected
            // example is not cut off.
            int minWidth = measureSpinnerWidth(dateTimeSpinner, itemsArr);
            MinWidthArrayAdapter timeAdapter = new MinWidthArrayAdapter(getContext(), itemsArr, minWidth);
            dateTimeSpinner.setAdapter(timeAdapter);
            if (matchPosition != -1) {
                dateTimeSpinner.setSelection(matchPosition);
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Returns the pixel width of the widest item plus the dropdown item's left and right padding,
     * or 0 when an argument is null, the inflated item is not a TextView, or anything throws.
     */
    private int measureSpinnerWidth(Spinner spinner, String[] items) {
        if (spinner == null || items == null) {
            return 0;
        }
        try {
            // The paint comes from an inflated simple_spinner_dropdown_item, and its text size is
            // set to 16 times the display density. At density 2.0, for example, text is measured
            // at 32 px.
            if (this.measurePaint == null) {
                Context context = spinner.getContext();
                LayoutInflater li = LayoutInflater.from(context);
                View view = li.inflate(android.R.layout.simple_spinner_dropdown_item, null, false);
                if (view != null && (view instanceof TextView)) {
                    TextView tv = (TextView) view;
                    this.paddingLeft = tv.getPaddingLeft();
                    this.paddingRight = tv.getPaddingRight();
                    this.measurePaint = tv.getPaint();
                    float density = getContext().getResources().getDisplayMetrics().density;
                    this.measurePaint.setTextSize(16.0f * density);
                } else {
                    return 0;
                }
            }
            float maxWidth = 0.0f;
            int itemsLength = items.length;
            for (int i = 0; i < itemsLength; i++) {
                float width = this.measurePaint.measureText(items[i]);
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
            // Example: a widest item of 150.7 px with 16 px padding on each side gives 182.7,
            // which the cast truncates to 182.
            float totalWidth = maxWidth + this.paddingLeft + this.paddingRight;
            return (int) totalWidth;
        } catch (Throwable th) {
            return 0;
        }
    }

    /**
     * Selects the first customTypeNames entry equal to the code, ignoring case, or index 0 when
     * none matches. It always puts the full code into the edit field, so unlisted codes stay
     * editable.
     */
    private void selectCustomFormat(String formatCode) {
        int selectedIndex = 0;
        for (int i = 0; i < customTypeNames.length; i++) {
            if (formatCode.compareToIgnoreCase(customTypeNames[i]) == 0) {
                selectedIndex = i;
                break;
            }
        }
        Spinner customSpinner = getCustomSpinner();
        customSpinner.setSelection(selectedIndex);
        EditText customEditText = getCustomEditText();
        customEditText.setText(formatCode);
    }

    /**
     * Builds a pattern from a base DecimalFormat with the picker's value as the minimum fraction
     * digits. The currency, category 5 and category 6 codes in onClick build on this.
     */
    private String buildDecimalPattern() {
        DecimalFormat decimalFmt = new DecimalFormat("");
        NumberPicker decimalPicker = getDecimalPicker();
        int places = decimalPicker.getCurrent();
        decimalFmt.setMinimumFractionDigits(places);
        String decimalPattern = decimalFmt.toPattern();
        return decimalPattern;
    }

    /**
     * Applies a minimum width only to the closed spinner view from getView. The dropdown rows keep
     * the adapter's default sizing.
     */
    private static final class MinWidthArrayAdapter extends ArrayAdapter<String> {
        int minWidth;

        public MinWidthArrayAdapter(Context context, String[] text, int minWidth) {
            super(context, android.R.layout.simple_spinner_dropdown_item, text);
            this.minWidth = minWidth;
        }

        @Override // android.widget.ArrayAdapter, android.widget.Adapter
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view != null) {
                view.setMinimumWidth(this.minWidth);
            }
            return view;
        }
    }

    /**
     * One date or time choice. format renders the spinner's example label. pattern is the code
     * used for matching and for saving unless a flag says otherwise.
     */
    static final class FormatEntry {
        DateFormat format;
        String pattern;
        /**
         * Set only on the first date-mode built-in entry. getDateFormatText maps it to built-in
         * index 14.
         */
        boolean isPrimary = false;
        /**
         * Set on the second date-mode built-in entry and on the time-mode built-in entry.
         * getDateFormatText maps it to one of two fixed codes, chosen by its longest argument.
         */
        boolean isAlternate = false;

        FormatEntry() {
        }
    }

    /**
     * Returns the code for the selected date or time entry. It reads formatEntries, so
     * loadDateFormats must have built the list for the current category. It returns null when
     * nothing is selected. For the primary entry it also writes 14 into builtInFormat, which
     * onClick then uses instead of looking up the code.
     */
    private String getDateFormatText(boolean longest, Counter builtInFormat) {
        String fmtText;
        if (!assertionsOff && this.numberType != 3 && this.numberType != 4) {
            throw new AssertionError();
        }
        Spinner dateTimeSpinner = getDateTimeSpinner();
        int pos = dateTimeSpinner.getSelectedItemPosition();
        // A negative position means the spinner has no selection, and the method returns null.
        if (pos < 0 || pos > this.formatEntries.size()) {
            return null;
        }
        FormatEntry selectedFormat2 = this.formatEntries.get(pos);
        if (selectedFormat2 == null) {
            return "";
        }
        if (selectedFormat2.isPrimary) {
            builtInFormat.value = 14;
            fmtText = "";
        } else if (selectedFormat2.isAlternate) {
            // onClick passes true for category 3 and false for category 4, so the same alternate
            // flag gives a different code in each category.
            fmtText = longest ? "" : "";
        } else {
            fmtText = selectedFormat2.pattern;
        }
        return fmtText;
    }

    private TextView getGeneralLabel() {
        return (TextView) findViewById(R.id.cell_number_general_label);
    }

    private NumberPicker getDecimalPicker() {
        return (NumberPicker) findViewById(R.id.cell_number_decplaces);
    }

    private ThreeStateCheckBox getSeparatorCheckBox() {
        return (ThreeStateCheckBox) findViewById(R.id.cell_number_separator);
    }

    private Spinner getCurrencySpinner() {
        return (Spinner) findViewById(R.id.cell_number_currency_symbol);
    }

    private Spinner getDateTimeSpinner() {
        return (Spinner) findViewById(R.id.cell_number_datetime_type);
    }

    protected final Spinner getCustomSpinner() {
        return (Spinner) findViewById(R.id.cell_number_custom_type);
    }

    protected final EditText getCustomEditText() {
        return (EditText) findViewById(R.id.cell_custom_definition);
    }

    /**
     * Only the positive button does anything. Cancel just lets the dialog close, and the style is
     * left as onStart found it.
     */
    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE) {
            String formatCode = "";
            Counter builtInFormat = new Counter();
            // Each category turns the state of its controls into a format code. Categories 0 and 7
            // use fixed codes and ignore the controls.
            switch (this.numberType) {
                case 0:
                    formatCode = "";
                    break;
                case 1:
                    if (!assertionsOff && this.numberType != 1) {
                        throw new AssertionError();
                    }
                    // The separator box state 1 picks the base pattern with grouping, and any
                    // other state picks the plain one. The picker then sets the number of fraction
                    // digits.
                    DecimalFormat decimalFmt = getSeparatorCheckBox().getState() == 1 ? new DecimalFormat("") : new DecimalFormat("");
                    NumberPicker decimalPicker = getDecimalPicker();
                    int places = decimalPicker.getCurrent();
                    decimalFmt.setMinimumFractionDigits(places);
                    formatCode = decimalFmt.toPattern();
                    break;
                case 2:
                    if (!assertionsOff && this.numberType != 2) {
                        throw new AssertionError();
                    }
                    String decimalPattern = buildDecimalPattern();
                    String currencyPattern = "";
                    // Currency position 1 keeps the initial currencyPattern value. Position 3 puts
                    // the symbol after the number and every other position puts it before. For
                    // example, position 4 gives the symbol text followed by the decimal pattern.
                    int pos = getCurrencySpinner().getSelectedItemPosition();
                    switch (pos) {
                        case 0:
                            currencyPattern = "";
                            break;
                        case 2:
                            currencyPattern = "" + Character.toString((char) 8364) + "";
                            break;
                        case 3:
                            currencyPattern = "" + Character.toString((char) 8364) + "";
                            break;
                        case 4:
                            currencyPattern = "" + Character.toString((char) 163) + "";
                            break;
                        case 5:
                            currencyPattern = "" + Character.toString((char) 165) + "";
                            break;
                    }
                    formatCode = pos == 3 ? decimalPattern + currencyPattern : currencyPattern + decimalPattern;
                    break;
                case 3:
                    // Unlike the other categories, the date and time paths may set builtInFormat,
                    // which skips the workbook lookup below.
                    formatCode = getDateFormatText(true, builtInFormat);
                    break;
                case 4:
                    formatCode = getDateFormatText(false, builtInFormat);
                    break;
                case 5:
                    formatCode = buildDecimalPattern() + "";
                    break;
                case 6:
                    formatCode = buildDecimalPattern() + "";
                    break;
                case 7:
                    formatCode = "";
                    break;
                case 8:
                    // Special positions 0 to 3 map to fixed codes, and any other position falls
                    // back to formatCode2.
                    String formatCode2 = "";
                    Spinner spinner = getDateTimeSpinner();
                    int pos2 = spinner.getSelectedItemPosition();
                    switch (pos2) {
                        case 0:
                            formatCode = "";
                            break;
                        case 1:
                            formatCode = "";
                            break;
                        case 2:
                            formatCode = "";
                            break;
                        case 3:
                            formatCode = "";
                            break;
                        default:
                            formatCode = formatCode2;
                            break;
                    }
                    break;
                case 9:
                    EditText customText = getCustomEditText();
                    // The custom code is saved exactly as typed, without any check here.
                    formatCode = customText.getText().toString();
                    break;
            }
            short builtinformat = -1;
            // A built-in index recorded by getDateFormatText takes precedence. Otherwise the code
            // string is turned into an index through the workbook's format table.
            if (builtInFormat.value != -1) {
                builtinformat = (short) builtInFormat.value;
            } else {
                builtinformat = this.workbook.j.a().a(formatCode);
            }
            // The index is written to the style and then the style is handed to the controller.
            // Both happen only when the positive button is pressed.
            this.cellStyle.a(builtinformat);
            this.cellStyle.a(true);
            this.controller.commit(this.cellStyle);
        }
    }

    /**
     * Holds only the date or time mode. The static addMissingFormats works on whatever list it is
     * given.
     */
    private static final class DateFormatLoader {
        boolean dateMode;

        /**
         * The extra byte argument is ignored, and this constructor just calls the private one.
         */
        DateFormatLoader(boolean dm, byte b) {
            this(dm);
        }

        private DateFormatLoader(boolean dm) {
            this.dateMode = dm;
        }

        /**
         * Appends one entry for each pattern that the factory can turn into a format in the given
         * locale, unless an entry with an equal pattern already exists. Patterns that fail to
         * produce a format are skipped.
         */
        static void addMissingFormats(List<FormatEntry> formats, String[] stringFormats, Locale loc) {
            // When the list, the pattern array or the locale is null, the method adds nothing.
            if (formats == null || stringFormats == null || loc == null) {
                return;
            }
            for (String fmt : stringFormats) {
                org.apache.poi.hssf.formats.DateFormatFactory.FormatResult result = org.apache.poi.hssf.formats.DateFormatFactory.createResult(fmt, loc, true);
                if (result != null && result.format != null) {
                    FormatEntry format = new FormatEntry();
                    format.pattern = fmt;
                    format.format = result.format;
                    if (format.format != null) {
                        // The size is read again for each pattern, so entries added earlier in
                        // this same loop are checked too, and a pattern repeated in stringFormats
                        // is added only once.
                        int count = formats.size();
                        boolean add = true;
                        for (int i = 0; i < count; i++) {
                            FormatEntry existingFormat = formats.get(i);
                            if (existingFormat.pattern.equals(fmt)) {
                                add = false;
                            }
                        }
                        if (add) {
                            formats.add(format);
                        }
                    }
                }
            }
        }
    }

    /**
     * While the custom category is shown, copies the chosen custom spinner entry into the
     * definition field so the user can start from a preset.
     */
    final class CustomTypeSyncListener implements AdapterView.OnItemSelectedListener {
        @Override // android.widget.AdapterView.OnItemSelectedListener
        public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            Spinner spinner = NumberFormatDialog.this.getCustomSpinner();
            String formatCode = (String) spinner.getSelectedItem();
            // Empty entries leave the field untouched, so choosing one keeps whatever the user
            // already typed.
            if (formatCode.length() > 0) {
                EditText customText = NumberFormatDialog.this.getCustomEditText();
                customText.setText(formatCode);
            }
        }

        @Override // android.widget.AdapterView.OnItemSelectedListener
        public final void onNothingSelected(AdapterView<?> adapterView) {
        }
    }
}
