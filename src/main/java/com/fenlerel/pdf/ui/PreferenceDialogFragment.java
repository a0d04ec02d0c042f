/*
 * Builds a dialog whose body is a tree of preference rows and keeps each row's value in sync with
 * the widget that edits it. The caller assembles a PreferenceGroup of Preference subclasses and
 * hands it to setPreference. Once the fragment has a view, each preference's createView inflates a
 * wrapper with a title and asks createWidget for its control. User edits are written back into the
 * preference's fields before its change listener runs. When the view is destroyed, unbind drops
 * the widget references, but the tree and its values stay and are rebuilt on the next
 * onCreateView.
 */
package com.fenlerel.pdf.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenlerel.pdf.R;

import java.util.ArrayList;

public class PreferenceDialogFragment extends DialogFragment {
  /**
   * Inner layout group that holds the root preference's view. It is non-null only between
   * onCreateView and onDestroyView, and setPreference uses that to decide whether to build views
   * now.
   */
  ViewGroup container;
  /**
   * Root of the preference tree. It outlives the fragment's view, so the same objects and values
   * are shown again when the view is recreated.
   */
  PreferenceGroup preference;
  
  public PreferenceDialogFragment() {
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    ViewGroup fragmentView =
        (ViewGroup) inflater.inflate(R.layout.pdf_preference_dialog_fragment, container, false);
    this.container = (ViewGroup) fragmentView.findViewById(R.id.container);
    // Builds views for a root assigned before the view existed. The removal branch in
    // setPreference is skipped because an unbound root has a null view.
    setPreference(preference);
    return fragmentView;
  }
  
  @Override
  public void onDestroyView() {
    // Only the widgets are torn down. The Preference objects keep their values, so a later
    // onCreateView can rebind them.
    if (preference != null && preference.view != null) {
      container.removeView(preference.view);
      preference.unbind();
    }
    // With no container, later setPreference calls only store the root and defer building views to
    // the next onCreateView.
    container = null;
    super.onDestroyView();
  }

  public final void setPreference(PreferenceGroup preference) {
    // The previous root is detached and unbound before it is replaced, so it holds no widgets from
    // this fragment.
    if (this.preference != null && container != null && this.preference.view != null) {
      container.removeView(this.preference.view);
      this.preference.unbind();
    }
    this.preference = preference;
    // Builds views only while a container exists. Otherwise the root is stored and built by the
    // next onCreateView.
    if (container != null && preference != null) {
      LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);
      View preferenceView = preference.createView(inflater, container);
      container.addView(preferenceView);
    }
  }
  
  public interface PreferenceChangeListener {
    void onChanged(Preference pref);
  }

  public interface PreferenceClickListener {
    void onClick();
  }
  
  /**
   * Base for one row. Every value lives in a field. Setters store it first and push it to the
   * widget only while bound (view non-null), so a preference can be configured before or after its
   * views exist.
   */
  public static abstract class Preference {
    protected String title;
    protected String summary;
    protected PreferenceChangeListener changeListener;
    protected PreferenceClickListener clickListener;
    protected boolean enabled = true;
    protected boolean visible = true;
    /**
     * Wrapper group returned by createView, holding the title block and the widget. It is null
     * while unbound.
     */
    ViewGroup view;
    /**
     * Set once by PreferenceGroup.addPreference and used to refuse a second parent.
     */
    PreferenceGroup parent;

    public Preference() {
    }
    
    /**
     * Subclasses that keep a widget field override this to clear it as well.
     */
    public void unbind() {
      view = null;
    }
    
    public final void setTitle(CharSequence title) {
      if (title == null)
        this.title = null;
      else
        this.title = title.toString();
      if (view != null) {
        TextView titleView = (TextView) view.findViewById(R.id.title); 
        titleView.setText(this.title); 
        View titleBlock = view.findViewById(R.id.title_block);
        // A null or empty title hides the whole title block. For example, setTitle("") stores ""
        // and sets the block to GONE.
        if (this.title == null || this.title.length() == 0)
          titleBlock.setVisibility(View.GONE);
        else
          titleBlock.setVisibility(View.VISIBLE);
      }
    }

    public final CharSequence getSummary() {
      return summary;
    }

    /**
     * The base only stores the text. Subclasses that show the summary in their widget override
     * this to update it while bound.
     */
    public void setSummary(CharSequence summary) {
      if (summary != null)
        this.summary = summary.toString();
      else
        this.summary = null;
    }

    public final void setOnChangeListener(PreferenceChangeListener listener) {
      changeListener = listener;
    }

    /**
     * Widget listeners update the stored value before calling this, so a listener can read the new
     * value through the getters.
     */
    protected final void notifyChanged() {
      if (changeListener != null)
        changeListener.onChanged(this);
    }

    public final void setOnClickListener(PreferenceClickListener listener) {
      clickListener = listener;
    }
    
    protected final void performClick() {
      if (clickListener != null)
        clickListener.onClick();
    }
    
    /**
     * Order matters. The wrapper is assigned to view before setTitle runs, so setTitle fills and
     * shows or hides the title block immediately.
     */
    protected final View createView(LayoutInflater inflater, ViewGroup parentContainer) {
      // every widget is wrapped in a group layout that also holds the title
      view = (ViewGroup) inflater.inflate(R.layout.pdf_preference_group, parentContainer, false);
      View widget = createWidget(inflater, view);
      if (widget != null) {
        view.addView(widget);
        // Applies the enabled flag stored while unbound to the new widget.
        widget.setEnabled(enabled);
      }
      if (visible)
        view.setVisibility(View.VISIBLE);
      else
        view.setVisibility(View.GONE);
      setTitle(title);
      return view;
    }

    /**
     * Returns the control placed under the title, or null for none. It is called only from
     * createView, with the wrapper as parent.
     */
    public abstract View createWidget(LayoutInflater inflater, ViewGroup parent);

    /**
     * Stores the flag only. Subclasses with a widget override this to apply it at once.
     */
    public void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }
    
    public final boolean isEnabled() {
      return enabled;
    }
    
    public void setVisible(boolean visible) {
      this.visible = visible;
      if (view != null) {
        if (visible)
          view.setVisibility(View.VISIBLE);
        else
          view.setVisibility(View.GONE);
      }
    }
    
    public final boolean isVisible() {
      return visible;
    }
  }

  public static final class PreferenceGroup extends Preference {
    /**
     * Insertion order is display order, because createWidget adds the children in list order.
     */
    protected ArrayList<Preference> children = new ArrayList<Preference>();
    
    /*package*/final void addPreference(Preference preference) {
      // A preference can belong to only one group, so adding it a second time throws
      // IllegalStateException. Children added after the group was built appear only when its views
      // are created again.
      if (preference.parent != null)
        throw new IllegalStateException("Already has a parent");
      children.add(preference);
      preference.parent = this;
    }
    
    @Override
    public final View createWidget(LayoutInflater inflater, ViewGroup parent) {
      // Each child is wrapped by its own createView. A nested group recurses through this same
      // method.
      ViewGroup fragmentView = (ViewGroup) inflater.inflate(
          R.layout.pdf_preference_group, parent, false);
      for (Preference child: children)
        fragmentView.addView(child.createView(inflater, fragmentView));
      return fragmentView;
    }
    
    @Override
    public final void unbind() {
      super.unbind();
      // Children that were never bound have a null view and are skipped. Nested groups unbind
      // their own children through this same override.
      for (Preference child: children)
        if (child.view != null)
          child.unbind();
    }
  }

  public static abstract class TwoStatePreference extends Preference {
    protected boolean checked;
    protected String textOn;
    protected String textOff;

    public TwoStatePreference() {
    }

    /**
     * The base stores the state only. Subclasses push it to their button while bound.
     */
    public void setChecked(boolean checked) {
      this.checked = checked;
    }

    public final boolean isChecked() {
      return checked;
    }

    public void setTextOn(CharSequence textOn) {
      this.textOn = null;
      if (textOn != null)
        this.textOn = textOn.toString();
    }

    public void setTextOff(CharSequence textOff) {
      this.textOff = null;
      if (textOff != null)
        this.textOff = textOff.toString();
    }
  }
  
  /**
   * A check box whose label is the summary and whose state is the checked flag.
   */
  public static final class CheckBoxPreference extends TwoStatePreference {
    CheckBox checkBox;

    @Override
    public final View createWidget(LayoutInflater inflater, ViewGroup parent) {
      checkBox = (CheckBox) inflater.inflate(
          R.layout.pdf_preference_checkbox, parent, false);
      // State and label are set before the listener is attached, so building the widget never
      // calls notifyChanged.
      checkBox.setChecked(checked);
      checkBox.setText(getSummary());
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          checked = isChecked;
          notifyChanged();
        }
      });
      return checkBox;
    }

    @Override
    public final void unbind() {
      super.unbind();
      checkBox = null;
    }

    @Override
    public final void setChecked(boolean checked) {
      super.setChecked(checked);
      // While bound, CompoundButton.setChecked runs the listener when the state actually changes,
      // so a programmatic change also reaches the change listener.
      if (checkBox != null)
        checkBox.setChecked(checked);
    }

    @Override
    public final void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      if (checkBox != null)
        checkBox.setEnabled(enabled);
    }

    @Override
    public final void setSummary(CharSequence summary) {
      super.setSummary(summary);
      if (checkBox != null)
        checkBox.setText(summary);
    }
  }
  
  public static final class EditTextPreference extends Preference {
    // current user input text, regardless if the editText has been created or not
    protected String text = "";
    /**
     * Plain text until setPasswordInput changes it. The value is reapplied each time the widget is
     * created.
     */
    protected int inputType = InputType.TYPE_CLASS_TEXT;
    protected EditText editText;
    /**
     * Kept so the error reappears when the widget is recreated.
     */
    protected String error;

    /**
     * Null is stored as "", so text is never null. While bound, setText also fires the TextWatcher
     * and therefore the change listener.
     */
    public  final void setText(CharSequence text) {
      if (text != null)
        this.text = text.toString();
      else
        this.text = "";
      if (editText != null) 
        editText.setText(this.text);
    }

    /**
     * Text is copied from the widget only here. After unbind, the stored value is whatever the
     * last call to this method read.
     */
    public final CharSequence getText() {
      if (editText != null)
        text = editText.getText().toString();
      return text;
    }
    
    /**
     * Posted when the field gains focus, so the soft keyboard is requested after focus handling
     * finishes.
     */
    private Runnable showKeyboard = new Runnable() {
      @Override
      public void run() {
        // The field may have been unbound between post and run.
        if (editText == null)
          return;
        InputMethodManager imm =
            (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
          imm.showSoftInput(editText, 0);
      }
    };
    
    @Override
    public final View createWidget(LayoutInflater inflater, ViewGroup parent) {
      editText = (EditText) inflater.inflate(
          R.layout.pdf_preference_edittext, parent, false);
      // Filled before the watcher is added, so the initial text does not fire notifyChanged.
      editText.setText(text);
      editText.setHint(getSummary());
      editText.setError(error);
      editText.setInputType(inputType);
      editText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
          // Fires after every edit without updating text, so listeners read the value through
          // getText.
          notifyChanged();
        }
      });
      editText.setEnabled(isEnabled());
      editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          // Gaining focus queues the keyboard. Losing it cancels a pending request and hides the
          // keyboard.
          if (hasFocus)
            editText.post(showKeyboard);
          else {
            editText.removeCallbacks(showKeyboard);
            InputMethodManager imm =
                (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
              imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
          }
        }
      });
      return editText;
    }

    @Override
    public final void unbind() {
      super.unbind();
      editText = null;
    }

    @Override
    public final void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      if (editText != null)
        editText.setEnabled(enabled);
    }

    /**
     * A null argument clears the stored error and the shown error.
     */
    public final void setError(CharSequence error) {
      this.error = null;
      if (error != null)
        this.error = error.toString();
      if (editText != null)
        editText.setError(error);
    }
    
    public final CharSequence getError() {
      return error;
    }
    
    public final void setPasswordInput() {
      // Password input is the text class combined with the password variation. No method switches
      // back.
      inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
      if (editText != null)
        editText.setInputType(inputType);
    }
    
    /**
     * Precondition: the widget must exist, because editText is used without a null check.
     */
    public final void requestFocus() {
      editText.requestFocus();
    }
    
    @Override
    public final void setVisible(boolean visible) {
      super.setVisible(visible);
    }
  }
  
  /**
   * Inner (non-static) class, so each instance is tied to a fragment instance. The summary is the
   * button label, and clicks go to the click listener.
   */
  final class ButtonPreference extends Preference {
    Button button;
    
    @Override
    public final View createWidget(LayoutInflater inflater, ViewGroup parent) {
      button = (Button) inflater.inflate(R.layout.pdf_preference_button, parent, false);
      button.setText(getSummary());
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Stores nothing. It only forwards the click to the click listener through performClick.
          performClick();
        }
      });
      return button;
    }

    @Override
    public final void setSummary(CharSequence summary) {
      super.setSummary(summary);
      if (button != null)
        button.setText(summary);
    }
  }

  final class SingleChoicePreference extends Preference {
    CharSequence[] entries;
    /**
     * Index of the chosen entry, or -1 after the spinner reports no selection.
     */
    int selected;
    Spinner spinner;
    
    @Override
    public final View createWidget(LayoutInflater inflater, ViewGroup parent) {
      spinner = (Spinner) inflater.inflate(
          R.layout.pdf_preference_list, parent, false);
      // Without entries the spinner gets no adapter, and selected is not applied.
      if (entries != null) {
        spinner.setAdapter(new TextArrayAdapter(spinner.getContext(), R.layout.pdf_multiline_spinner_dropdown_item, entries));
        // Applied before the listener is attached at the next step.
        spinner.setSelection(selected);
      }
      spinner.setOnItemSelectedListener(onItemSelectedListener);
      return spinner;
    }

    @Override
    public final void unbind() {
      super.unbind();
      spinner = null;
    }

    /**
     * The array is cloned, so later changes by the caller do not alter the shown entries. Null
     * removes the adapter.
     */
    public final void setEntries(CharSequence[] _entries) {
      if (_entries != null) {
        this.entries = _entries.clone();
        if (spinner != null)
          spinner.setAdapter(new TextArrayAdapter(spinner.getContext(), R.layout.pdf_multiline_spinner_dropdown_item, this.entries));
      } else {
        this.entries = null;
        if (spinner != null)
          spinner.setAdapter(null);
      }
    }
    
    public final int getEntryCount() {
      return entries == null? 0: entries.length;
    }
    
    /**
     * Does not notify by itself. When the spinner reports this same position, the listener ignores
     * it because selected already matches.
     */
    public final void setSelected(int position) {
      this.selected = position;
      if (spinner != null)
        spinner.setSelection(position);
    }
    
    @Override
    public final void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      if (spinner != null)
        spinner.setEnabled(enabled);
    }
    
    AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
      @Override
      public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reports that match the stored index are ignored. For example, with selected 2, a report
        // of 2 does nothing, and a report of 0 sets selected to 0 and notifies.
        if (SingleChoicePreference.this.selected != position) {
          SingleChoicePreference.this.selected = position;
          notifyChanged();
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        // Notifies only on the change from a real index to -1, not on repeated empty reports.
        if (SingleChoicePreference.this.selected >= 0) {
          SingleChoicePreference.this.selected = -1;
          notifyChanged();
        }
      }
    };
    
  }
  
  /**
   * A toggle button that shows textOn or textOff for the checked flag. User toggles update checked
   * before notifying.
   */
  final class TogglePreference extends TwoStatePreference {
    ToggleButton toggleButton;
    
    @Override
    public final View createWidget(LayoutInflater inflater, ViewGroup parent) {
      toggleButton = (ToggleButton) inflater.inflate(
          R.layout.pdf_preference_toggle_button, parent, false);
      toggleButton.setText(summary);
      toggleButton.setTextOn(textOn);
      toggleButton.setTextOff(textOff);
      toggleButton.setChecked(checked);
      toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          checked = isChecked;
          notifyChanged();
        }
      });
      return toggleButton;
    }

    @Override
    public final void setChecked(boolean value) {
      super.setChecked(value);
      if (toggleButton != null)
        toggleButton.setChecked(value);
    }

    @Override
    public final void setEnabled(boolean value) {
      super.setEnabled(value);
      if (toggleButton != null)
        toggleButton.setEnabled(value);
    }

    @Override
    public final void setSummary(CharSequence summary) {
      super.setSummary(summary);
      if (toggleButton != null)
        toggleButton.setText(summary);
    }

    @Override
    public final void setTextOn(CharSequence value) {
      super.setTextOn(value);
      if (toggleButton != null)
        toggleButton.setTextOn(value);
    }

    @Override
    public final void setTextOff(CharSequence value) {
      super.setTextOff(value);
      if (toggleButton != null)
        toggleButton.setTextOff(value);
    }
  }

  /**
   * An array adapter that shows each CharSequence entry in the text1 view of the given layout,
   * both in the closed spinner and in the drop-down list.
   */
  final class TextArrayAdapter extends ArrayAdapter<CharSequence> {
    LayoutInflater inflater;
    /**
     * The same layout serves the closed view and the drop-down rows.
     */
    int layoutResource;
  
    public TextArrayAdapter(Context context, int resource, CharSequence[] objects) {
      super(context, resource, objects);
      layoutResource = resource;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Reuses a recycled row when one is given and always refills text1 for the current position.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
      View view;
      if (convertView == null)
        convertView = view = inflater.inflate(layoutResource, parent, false);
      else
        view = convertView;
      TextView text = (TextView) view.findViewById(android.R.id.text1);
      text.setText(getItem(position));
      return view;
    }
    
    @Override
    public final View getDropDownView(final int position, View convertView, ViewGroup parent) {
      View view;
      if (convertView == null)
        convertView = view = inflater.inflate(layoutResource, parent, false);
      else
        view = convertView;
      TextView text = (TextView) view.findViewById(android.R.id.text1);
      text.setText(getItem(position));
      return view;
    }
  }
  
  /** A spinner preference in which several entries can be checked. */ 
  final class MultiChoicePreference extends Preference {
    CharSequence[] entries;
    boolean[] checked;
    String prompt;
    Spinner spinner;
    /**
     * The prompt must be non-null. It is used as the adapter's format string for the count of
     * checked items.
     */
    MultiChoicePreference(CharSequence prompt) {
      this.prompt = prompt.toString();
    }
    
    /**
     * Requires spinner and entries to be set and checked to match entries in length. The states
     * are seeded before the observer is registered, so seeding never calls notifyChanged.
     */
    private MultiChoiceAdapter<CharSequence> createAdapter() {
      MultiChoiceAdapter<CharSequence> adapter = new MultiChoiceAdapter<CharSequence>(spinner.getContext(),
          R.layout.pdf_multichoice_spinner_dropdown_item, entries, prompt);
      adapter.setSummary(getSummary());
      for (int i = 0; i < entries.length; i++)
        adapter.setChecked(i, checked[i]);
      adapter.registerDataSetObserver(new DataSetObserver() {
        @Override
        public void onChanged() {
          // Every adapter change copies all states back and notifies. This includes changes made
          // through setItemChecked, so setCheckedValues fires the listener for each item it flips
          // while bound.
          @SuppressWarnings("unchecked")
          MultiChoiceAdapter<CharSequence> adapter =  (MultiChoiceAdapter<CharSequence>) spinner.getAdapter();
          // sync the checked values on onChange basis
          for (int i = 0; i < checked.length; i++)
            checked[i] = adapter.isChecked(i);
          notifyChanged();
        }
      });
      return adapter;
    }
    
    @Override
    public final View createWidget(LayoutInflater inflater, ViewGroup parent) {
      spinner = (Spinner) inflater.inflate(
          R.layout.pdf_preference_list, parent, false);
      // Without entries the spinner gets no adapter, and checked stays null.
      if (entries != null)
        spinner.setAdapter(createAdapter());
      return spinner;
    }

    @Override
    public final void unbind() {
      super.unbind();
      spinner = null;
    }

    /**
     * Entries must be non-null. All checks are reset to false, and a fresh adapter replaces the
     * old one.
     */
    public final void setEntries(CharSequence[] entries) {
      this.entries = entries.clone();
      checked = new boolean[entries.length];
      if (spinner != null) {
        spinner.setAdapter(createAdapter());
        spinner.setSelection(AdapterView.INVALID_POSITION);
      }
    }
    
    @Override
    public final void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      if (spinner != null)
        spinner.setEnabled(enabled);
    }
    
    /**
     * Matching is by string value. For example, entries {"A","B","C"} with values ["B"] give
     * checked {false,true,false}. Values must be non-null whenever entries are set.
     */
    public final void setCheckedValues(ArrayList<String> values) {
      if (entries == null)
        return;
      for (int i =  0; i < entries.length; i++) {
        if (values.contains(entries[i].toString()))
          setItemChecked(i, true);
        else
          setItemChecked(i, false);
      }
    }
    
    /**
     * Keeps the preference's array and the adapter's array in step while bound.
     */
    private void setItemChecked(int pos, boolean value) {
      checked[pos] = value;
      if (spinner != null) {
        @SuppressWarnings("unchecked")
        MultiChoiceAdapter<CharSequence> adapter = (MultiChoiceAdapter<CharSequence>) spinner.getAdapter();
        adapter.setChecked(pos, value);
      }
    }
  }
   
  private final class MultiChoiceAdapter<T> extends ArrayAdapter<T> {
    protected boolean[] checked;
    /**
     * Number of true entries in checked. It is kept in step by setChecked and the row click
     * handler, and shown in the closed spinner.
     */
    protected int checkedCount;
    protected String summary;
    protected String countFormat;
    int layoutResource;
    LayoutInflater inflater;

    public MultiChoiceAdapter(Context context, int resource, T[] objects, CharSequence countFormat) {
      super(context, resource, objects);
      checked = new boolean[objects.length];
      checkedCount = 0;
      this.countFormat = countFormat.toString();
      layoutResource = resource;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public final void setSummary(CharSequence summary) {
      this.summary = null;
      if (summary != null)
        this.summary = summary.toString();
    }
    
    /**
     * Each drop-down row carries a check box that shows the checked state of its own position.
     */
    @Override
    public final View getDropDownView(final int position, View convertView, ViewGroup parent) {
      View view;
      if (convertView == null)
        convertView = view = inflater.inflate(layoutResource, parent, false);
      else
        view = convertView;
      // The listener is replaced each time a row is bound. A recycled row therefore toggles the
      // position it now shows, not the one it was made for.
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          boolean nchecked = !checked[position];
          checked[position] = nchecked;
          CheckBox box = (CheckBox) v.findViewById(R.id.checkbox1);
          box.setChecked(nchecked);
          if (nchecked)
            checkedCount++;
          else
            checkedCount--;
          // Notifies the adapter's observers, including the preference's observer that copies the
          // states back.
          notifyDataSetChanged();
        }
      });
      TextView text = (TextView) view.findViewById(android.R.id.text1);
      text.setText((CharSequence) getItem(position));
      CheckBox box = (CheckBox) view.findViewById(R.id.checkbox1);
      box.setChecked(checked[position]);
      return view;
    }
    
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
      View view;
      if (convertView == null)
        convertView = view = inflater.inflate(layoutResource, parent, false);
      else
        view = convertView;
      CheckBox box = (CheckBox) view.findViewById(R.id.checkbox1);
      // The closed spinner shows a summary line, not an item, so its check box is hidden.
      box.setVisibility(View.GONE);
      String summaryText = summary;
      // The summary shows only while nothing is checked. For example, with summary "Pick" and
      // countFormat "%d selected", zero checks shows "Pick" and two checks show "2 selected". A
      // null summary always uses the count.
      if (checkedCount > 0 || summaryText == null)
        summaryText = String.format(countFormat, checkedCount);
      TextView text = (TextView) view.findViewById(android.R.id.text1);
      text.setText(summaryText);
      return view;
    }

    final boolean isChecked(int position) {
      return checked[position];
    }
    
    public final void setChecked(int position, boolean value) {
      // Setting an unchanged state returns early, so calling setChecked(1, true) twice increments
      // checkedCount only once.
      if (checked[position] == value)
        return;
      checked[position] = value;
      // keep the count shown in the closed spinner in step with the checked items
      if (value)
        checkedCount++;
      else
        checkedCount--;
      notifyDataSetChanged(); 
    }
  }
}
