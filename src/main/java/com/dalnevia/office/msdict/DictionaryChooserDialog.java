/*
 * Lists the found dictionaries in an AlertDialog with a custom layout and reports the tapped entry
 * to the caller's click listener by its position. A checkbox lets the user store that choice as
 * the default, and ticking it reveals an info line built from string resources.
 */
package com.dalnevia.office.msdict;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnevia.office.OfficePreferences;
import com.dalnevia.office.officeCommon.R;

import java.util.ArrayList;

public class DictionaryChooserDialog extends AlertDialog implements AdapterView.OnItemClickListener,
    CompoundButton.OnCheckedChangeListener
{
    private ArrayList<DictionaryConfiguration.DictionaryDescriptor> dictionaries;
    private DialogInterface.OnClickListener listener;
    
    public DictionaryChooserDialog(final Context context,
        final ArrayList<DictionaryConfiguration.DictionaryDescriptor> dictionaries,
        final DialogInterface.OnClickListener listener)
    {
        super(context);
        
        // Checked only when assertions are enabled.
        assert dictionaries != null;
        
        this.dictionaries = dictionaries;
        this.listener = listener;
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        this.setTitle(R.string.wordeditor_lookup_word);
        final Context context = this.getContext();
        final View root = LayoutInflater.from(this.getContext()).inflate(R.layout.dictionary_chooser, null); 
        // The custom view must be set before super.onCreate builds the dialog content from it; the
        // list, checkbox and info lookups below work only after that call.
        this.setView(root, 0, 0, 0, 0);
        super.onCreate(savedInstanceState);
        this.getListView().setAdapter(new DictionaryAdapter(context, this.dictionaries));
        this.getListView().setOnItemClickListener(this);
        
        this.getDefaultCheckBox().setOnCheckedChangeListener(this);

        this.getDefaultInfo().setText(String.format(
            context.getString(R.string.default_check_info),
                context.getString(R.string.word_settings_menu),
                context.getString(R.string.dictionary_lookup)));
    }
    
    public ListView getListView()
    {
        // Has the same signature as AlertDialog.getListView, so callers get the list from the
        // inflated layout rather than a built-in alert list.
        return (ListView)findViewById(R.id.list);
    }
    
    private CheckBox getDefaultCheckBox()
    {
        return (CheckBox)findViewById(R.id.default_checkbox);
    }
    
    private TextView getDefaultInfo()
    {
        return (TextView)findViewById(R.id.default_info);
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
    {
        // The info line is visible only while the checkbox is ticked.
        this.getDefaultInfo().setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // The default is stored as "package/id" before the listener runs; position indexes the
        // same list the adapter was built from.
        if (this.getDefaultCheckBox().isChecked())
        {
            final DictionaryConfiguration.DictionaryDescriptor dict = this.dictionaries.get(position);
    		OfficePreferences.setDefaultDictionary(dict._package + "/" + dict._id);
        }
        if (this.listener != null)
            this.listener.onClick(this, position);
        // Dismisses after notifying, whether or not a listener was given.
        this.dismiss();
    }
}
