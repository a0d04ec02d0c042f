package com.dalnevia.office;

import com.dalnevia.libfilemng.PreferencesFragment;

final class OfficePreferences$6
    implements Runnable
{

    final OfficePreferences this$0;

    OfficePreferences$6(OfficePreferences preferences)
    {
        this$0 = preferences;
    }

    /**
     * Writes to item 26's key and refreshes index 26; both indexes must stay the same.
     */
    @Override
    public final void run()
    {
        ((PreferencesFragment.PreferenceItem) this$0.preferenceItems.get(26)).key = this$0.getFontsScanSummary();
        this$0.refreshPreference(26);
    }
}
