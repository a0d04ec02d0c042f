/*
 * Runnable that stores the preferences' current fonts-scan summary as the key of preference item
 * 26, then has the preferences redraw that item.
 */
package com.dalnevia.office;

import com.dalnevia.libfilemng.PreferencesFragment;

final class FontsScanSummaryRefresher
    implements Runnable
{

    final OfficePreferences preferences;

    FontsScanSummaryRefresher(OfficePreferences preferences)
    {
        this.preferences = preferences;
    }

    @Override
    public final void run()
    {
        ((PreferencesFragment.PreferenceItem) preferences.preferenceItems.get(26)).key = preferences.getFontsScanSummary();
        // The redraw follows the write, so item 26 picks up the new value.
        preferences.refreshPreference(26);
    }
}
