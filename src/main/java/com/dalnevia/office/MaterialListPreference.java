/*
 * List preference that shows its choices in an AlertDialog built on every click and styles its row
 * with the given title and summary resources. The builder is first prepared by a
 * DictionaryPreferenceDialogFragmentCompat for this key. It is then given the title, icon,
 * negative button and entries. Picking an entry stores its value only if the change listener
 * accepts it.
 */
package com.dalnevia.office;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.TypedValue;

import com.dalnevia.libfilemng.PreferencesFragment;
import com.dalnevia.libfilemng.R;

public class MaterialListPreference extends ListPreference implements DialogInterface.OnClickListener
{
    private Context context;
    private int titleResId;
    private int summaryResId;
    private AlertDialog.Builder dialogBuilder;

    public MaterialListPreference(Context context, int titleResId, int summaryResId)
    {
        super(context);
        this.context = context;
        this.titleResId = titleResId;
        this.summaryResId = summaryResId;
    }

    @Override
    protected void onClick()
    {
        // A new builder on every click, so configureDialog and the current entries are applied
        // fresh each time.
        dialogBuilder = new AlertDialog.Builder(context);

        configureDialog(dialogBuilder);
        dialogBuilder.setTitle(getDialogTitle());
        dialogBuilder.setIcon(getDialogIcon());
        dialogBuilder.setNegativeButton(getNegativeButtonText(), null);
        dialogBuilder.setItems(getEntries(), this);
        dialogBuilder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes the entry values directly; negative values and null entry values are ignored.
        if (which >= 0 && getEntryValues() != null) {
            String value = getEntryValues()[which].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    /**
     * Subclasses can override this to prepare the builder differently; the default borrows the
     * dictionary dialog fragment's setup.
     */
    protected void configureDialog(AlertDialog.Builder builder) {
        DictionaryPreferenceDialogFragmentCompat mDialog = DictionaryPreferenceDialogFragmentCompat.newInstance(getKey());
        mDialog.prepareDialogBuilder(builder);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder preferenceViewHolder) {
        super.onBindViewHolder(preferenceViewHolder);
        TypedValue typedValue = new TypedValue();
        // The theme's preferenceSummaryColor attribute is resolved to a resource id for the row
        // styling.
        getContext().getTheme().resolveAttribute(R.attr.preferenceSummaryColor, typedValue, true);
        PreferencesFragment.applyRowStyle(titleResId, summaryResId, typedValue.resourceId, preferenceViewHolder);
    }


}
