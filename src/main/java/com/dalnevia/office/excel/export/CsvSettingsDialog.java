package com.dalnevia.office.excel.export;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalnevia.office.encoding.TextEncodings;
import com.dalnevia.office.excel.ExcelSettings;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.util.DialogUtils;
import com.fenlerel.prefs.PreferenceFactory;

import java.util.Arrays;

/**
 * Asks how a CSV file is read and written: its text encoding (or found from the file) and its
 * field, decimal and thousands separators. OK keeps them in the spreadsheet settings
 * (csv_encoding, csv_separator, decimal_separator, group_separator), which CsvWorkbookLoader and
 * CsvExporter read; an empty field or decimal separator keeps the one set before. Either way the
 * listener hears the file's uri when the dialog closes.
 */
public class CsvSettingsDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    public interface Listener {
        void onDismissCSVSettings(Uri uri);
    }

    private static final String[] KEYS = { "csv_separator", "decimal_separator", "group_separator" };
    private static final int[] FIELDS = { R.id.csv_separator, R.id.decimal_separator, R.id.group_separator };
    private static final String[] DEFAULTS = { ",", ".", "" };

    private final Listener listener;
    private final Uri uri;
    private final View view;
    private final String[] encodings;

    public CsvSettingsDialog(Activity activity, Listener listener, Uri uri) {
        super(activity);
        this.listener = listener;
        this.uri = uri;
        PreferenceFactory settings = PreferenceFactory.get(ExcelSettings.PREFERENCES);
        view = LayoutInflater.from(getContext()).inflate(R.layout.excel_csv_settings_dialog, null);
        // the first choice finds the encoding from the file (no encoding set)
        String[] known = TextEncodings.getEncodings();
        encodings = new String[known.length + 1];
        encodings[0] = activity.getString(R.string.excel_csv_encoding_auto);
        System.arraycopy(known, 0, encodings, 1, known.length);
        Spinner encoding = (Spinner) view.findViewById(R.id.csv_encoding);
        encoding.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, encodings));
        encoding.setSelection(Math.max(0, Arrays.asList(encodings).indexOf(ExcelSettings.getDefaultEncoding())));
        for (int i = 0; i < KEYS.length; i++)
            ((EditText) view.findViewById(FIELDS[i])).setText(settings.getString(KEYS[i], DEFAULTS[i]));
        setTitle(R.string.excel_csv_settings);
        setView(view);
        setButton(BUTTON_POSITIVE, activity.getString(R.string.ok), this);
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.cancel), this);
        setOnDismissListener(this);
    }

    /** Shows the dialog for the CSV file at uri over the activity. */
    public static void show(Activity activity, Listener listener, Uri uri) {
        if (activity != null && !activity.isFinishing())
            DialogUtils.showDialog(new CsvSettingsDialog(activity, listener, uri));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which != BUTTON_POSITIVE)
            return;
        PreferenceFactory settings = PreferenceFactory.get(ExcelSettings.PREFERENCES);
        int picked = ((Spinner) view.findViewById(R.id.csv_encoding)).getSelectedItemPosition();
        settings.putString("csv_encoding", picked > 0 ? encodings[picked] : null);
        for (int i = 0; i < KEYS.length; i++) {
            String text = ((EditText) view.findViewById(FIELDS[i])).getText().toString();
            // only the thousands separator may be none
            if (text.length() > 0 || DEFAULTS[i].length() == 0)
                settings.putString(KEYS[i], text);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        listener.onDismissCSVSettings(uri);
    }
}
