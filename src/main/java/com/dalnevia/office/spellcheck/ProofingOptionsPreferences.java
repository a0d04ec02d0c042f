/*
 * Builds a settings screen of on/off switches for auto-correct and auto-format options and keeps
 * each switch's state as a boolean in the "proofing_preferences" store under the option's key. The
 * constructor fills an ordered key/item list, createPreferences walks it to add category headers
 * and one switch per enabled item, and onPreferenceChange writes each toggle back. The static
 * readers let other code query an option by the same key, and they report true for any key that
 * has never been written.
 */
package com.dalnevia.office.spellcheck;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.preference.Preference;

import com.fenlerel.prefs.PreferenceFactory;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.libfilemng.OfficePreferencesBase;
import com.dalnevia.libfilemng.PreferencesFragment;
import com.dalnevia.office.officeCommon.R;

import java.util.ArrayList;
import java.util.List;

public class ProofingOptionsPreferences extends OfficePreferencesBase implements Preference.OnPreferenceChangeListener
{
    /**
     * Insertion order here is the display order, and it also decides where headers appear, because
     * createPreferences adds them in front of specific keys.
     */
    private ArrayList<Pair<String, PreferencesFragment.PreferenceItem>> options = new ArrayList<>();

    public ProofingOptionsPreferences() {
        options.add(new Pair<>("correct_two_initial_capitals", new PreferencesFragment.PreferenceItem(-1, R.string.correct_two_initial_capitals, 0, true)));
        options.add(new Pair<>("capitalize_first_letter", new PreferencesFragment.PreferenceItem(-1, R.string.capitalize_first_letter, 0, true)));
        options.add(new Pair<>("detect_hyperlinks", new PreferencesFragment.PreferenceItem(-1, R.string.detect_hyperlinks, 0, true)));
        // Bulleted lists come before numbered lists, so the auto-format header added in front of
        // "automatic_bulleted_lists" also covers the numbered-lists switch that follows.
        options.add(new Pair<>("automatic_bulleted_lists", new PreferencesFragment.PreferenceItem(-1, R.string.automatic_bulleted_lists, 0, true)));
        options.add(new Pair<>("automatic_numbered_lists", new PreferencesFragment.PreferenceItem(-1, R.string.automatic_numbered_lists, 0, true)));
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final List<Preference> createPreferences()
    {
        // Options preferences
        boolean autoCorrectHeaderAdded = false;
        List<Preference> preferencesList = new ArrayList<>();
        for (Pair<String, PreferencesFragment.PreferenceItem> pair : options)
        {
            String key = pair.first;
            PreferencesFragment.PreferenceItem item = pair.second;
            PreferencesFragment.MySwitchButtonPreference pref = null;

            // The flag keeps the auto-correct header to one copy: it goes in front of whichever of
            // the two keys is met first, and a later match adds nothing.
            if (!autoCorrectHeaderAdded &&
                    ("show_auto_correct_button".equals(key) || "correct_two_initial_capitals".equals(key)))
            {
                autoCorrectHeaderAdded = true;
                preferencesList.add(createCategoryHeader(R.string.auto_correct_options));
            }

            if ("automatic_bulleted_lists".equals(key)) {
                preferencesList.add(createCategoryHeader(R.string.auto_format_options));
            }

            // Items that are not enabled leave pref null, and the check below then skips them, so
            // they get no switch.
            if (item.enabled)
            {
                pref = new PreferencesFragment.MySwitchButtonPreference(getPreferenceManager().getContext());
                // An unwritten key reads as true, so on first run every switch shows as on.
                // item.selected is kept in step with the stored value.
                boolean isOn = readBooleanPreference(key);
                pref.setChecked(isOn);
                item.selected = isOn;
            }

            if (!UiUtils.reportIfTrue(pref == null)) {
                pref.setTitle(item.order);
                pref.setKey(key);
                item.preference = pref;
                // Without this listener, toggles would change the switch on screen but never reach
                // the stored preferences.
                pref.setOnPreferenceChangeListener(this);
                preferencesList.add(pref);
            }
        }
        return preferencesList;
    }

    @Override
    public final boolean onPreferenceChange(Preference pref, Object objValue)
    {
        // Only Boolean values are saved, under the key set in createPreferences, which is the same
        // key the static readers use. The method returns true for any value, so the switch always
        // takes its new state. apply() writes in the background rather than blocking the UI.
        if (objValue instanceof Boolean) {
            String key = pref.getKey();
            boolean isChecked = (Boolean) objValue;
            SharedPreferences.Editor prefsEdit = PreferenceFactory.get("proofing_preferences").edit();
            prefsEdit.putBoolean(key, isChecked);
            prefsEdit.apply();
        }
        return true;
    }

    /**
     * The default is true, which matches what a fresh install shows on screen.
     */
    private static boolean readBooleanPreference(String key) {
        return PreferenceFactory.get("proofing_preferences").getBoolean(key, true);
    }

    public static boolean isTwoInitialCapitalsEnabled(){
        return readBooleanPreference("correct_two_initial_capitals");
    }

    public static boolean isCapitalizeFirstLetterEnabled(){
        return readBooleanPreference("capitalize_first_letter");
    }

    public static boolean isDetectHyperlinksEnabled(){
        return readBooleanPreference("detect_hyperlinks");
    }

    public static boolean isAutomaticNumberedListsEnabled(){
        return readBooleanPreference("automatic_numbered_lists");
    }

    public static boolean isAutomaticBulletedListsEnabled(){
        return readBooleanPreference("automatic_bulleted_lists");
    }
}
