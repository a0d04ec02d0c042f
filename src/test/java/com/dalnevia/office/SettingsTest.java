/*
 * Each test marks the terms accepted, opens HomeBrowserActivity and reaches settings as a drawer
 * tap does: openLocation starts DialogsFullScreenActivity, which shows an
 * OfficePreferencesDialogFragment tagged "office_preferences" with the preference list as its
 * child. Entries are found by key among the top-level preferences and clicked; proofing options
 * open in a second dialog fragment tagged "proofing_settings". The checks cover a switch kept
 * across reopening, About's licence text, the proofing titles and a stored switch, the proofing
 * screen after recreation, and the closing of a dictionary provider's cursor.
 */
package com.dalnevia.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.widget.TextView;

import com.dalnevia.office.files.HomeBrowserActivity;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.spellcheck.ProofingOptionsPreferences;
import com.fenlerel.connect.client.push.ConnectClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings as a user reaches them from the home screen's drawer: a switch changed there is kept
 * when the screen opens again; About shows the licence state.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Advances the main looper's clock by one second, running anything posted with a delay up to
     * that.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Searches the group's direct children only, so nested groups are not entered; returns null
     * when no child has the key.
     */
    private static Preference find(PreferenceGroup group, String key) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            if (key.equals(group.getPreference(i).getKey()))
                return group.getPreference(i);
        }
        return null;
    }

    /** Opens the drawer entry's location as a tap on it does, and follows to the screen it starts. */
    private static DialogsFullScreenActivity openFromDrawer(HomeBrowserActivity home, android.net.Uri uri) {
        home.openLocation(uri, null, null);
        // The home activity starts another activity for the location; its intent is taken from the
        // shadow and used to build the full-screen screen.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(DialogsFullScreenActivity.class.getName(), started.getComponent().getClassName());
        DialogsFullScreenActivity screen = Robolectric.buildActivity(DialogsFullScreenActivity.class, started).setup().get();
        idle();
        return screen;
    }

    /**
     * Fails unless the preferences dialog exists and is showing; the preference fragment is the
     * child placed in the dialog's container.
     */
    private static OfficePreferences preferences(DialogsFullScreenActivity screen) {
        OfficePreferencesDialogFragment dialog = (OfficePreferencesDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("office_preferences");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        return (OfficePreferences) dialog.getChildFragmentManager().findFragmentById(com.dalnevia.office.officeCommon.R.id.office_preferences_dialog);
    }

    /**
     * Same as preferences, but for the dialog tagged "proofing_settings" that the proofing entry
     * opens.
     */
    private static ProofingOptionsPreferences proofing(DialogsFullScreenActivity screen) {
        OfficePreferencesDialogFragment dialog = (OfficePreferencesDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("proofing_settings");
        assertTrue(dialog.getDialog().isShowing());
        return (ProofingOptionsPreferences) dialog.getChildFragmentManager().findFragmentById(com.dalnevia.office.officeCommon.R.id.office_preferences_dialog);
    }

    @Test
    public void settingsFromDrawerKeepAChangedSwitch() {
        // Terms are marked accepted before the home screen starts, so it starts as it does for a
        // user who has accepted them.
        PdfExportListener.EulaSettings.setEulaAccepted();
        HomeBrowserActivity home = Robolectric.buildActivity(HomeBrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();

        OfficePreferences settings = preferences(openFromDrawer(home, IListEntry.SETTINGS_URI));
        // The switch keyed "21" starts on; one click turns it off and must also leave
        // ConnectClient's push sound off.
        SwitchPreferenceCompat sound = (SwitchPreferenceCompat) find(settings.getPreferenceScreen(), "21");
        assertTrue(sound.isChecked());
        sound.performClick();
        assertFalse(sound.isChecked());
        assertFalse(ConnectClient.isPushSoundEnabled());

        // A second openLocation builds a new screen; its switch reads off, so the change was
        // stored and not only held in the first screen's views.
        OfficePreferences again = preferences(openFromDrawer(home, IListEntry.SETTINGS_URI));
        assertFalse(((SwitchPreferenceCompat) find(again.getPreferenceScreen(), "21")).isChecked());
    }

    @Test
    public void helpFeedbackOpensAboutWithTheLicenceState() {
        PdfExportListener.EulaSettings.setEulaAccepted();
        HomeBrowserActivity home = Robolectric.buildActivity(HomeBrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();

        OfficePreferences help = preferences(openFromDrawer(home, IListEntry.HELP_FEEDBACK_URI));
        // Clicking the entry keyed "18" must open an AboutDialog; ShadowDialog.getLatestDialog
        // returns the last dialog shown.
        find(help.getPreferenceScreen(), "18").performClick();
        idle();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDialog);
        assertTrue(about.isShowing());
        TextView registration = (TextView) about.findViewById(com.fenlerel.office.common.R.id.about_registration);
        // The registration line must read the not-registered string, since the run has no licence.
        assertEquals(home.getString(com.fenlerel.office.common.R.string.about_not_registered), registration.getText().toString());
    }

    @Test
    public void proofingOptionsListTheirSwitchesWithTitlesUnderTheirHeaders() {
        PdfExportListener.EulaSettings.setEulaAccepted();
        HomeBrowserActivity home = Robolectric.buildActivity(HomeBrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        DialogsFullScreenActivity screen = openFromDrawer(home, IListEntry.SETTINGS_URI);
        // The entry keyed "33" opens the proofing options in their own dialog.
        find(preferences(screen).getPreferenceScreen(), "33").performClick();
        idle();

        PreferenceGroup proofing = proofing(screen).getPreferenceScreen();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < proofing.getPreferenceCount(); i++)
            titles.add(String.valueOf(proofing.getPreference(i).getTitle()));
        // All seven titles sit at the top level of the screen in this order: "AutoCorrect options"
        // followed by three switches, then "AutoFormat as you type" followed by two.
        assertEquals(Arrays.asList("AutoCorrect options", "Correct TWo INitial CApitals",
                "Capitalize first letter of sentences", "Detect hyperlinks", "AutoFormat as you type",
                "Automatic bulleted lists", "Automatic numbered lists"), titles);
        SwitchPreferenceCompat hyperlinks = (SwitchPreferenceCompat) find(proofing, "detect_hyperlinks");
        // One click on the hyperlink switch must leave its stored value off.
        hyperlinks.performClick();
        assertFalse(ProofingOptionsPreferences.isDetectHyperlinksEnabled());
    }

    /** The proofing options keep one screen when the device turns while they are shown. */
    @Test
    public void proofingOptionsKeepOneScreenWhenTheDeviceTurns() throws Exception {
        PdfExportListener.EulaSettings.setEulaAccepted();
        // a settings screen of an earlier test left the network monitor registered with its application
        java.lang.reflect.Field monitor = com.dalnevia.office.io.NetworkStateMonitor.class.getDeclaredField("receiver");
        // Setting the private static field to null drops that registration before this test's home
        // screen starts.
        monitor.setAccessible(true);
        monitor.set(null, null);
        HomeBrowserActivity home = Robolectric.buildActivity(HomeBrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        home.openLocation(IListEntry.SETTINGS_URI, null, null);
        // The controller is kept, not just the activity, so that recreate can be called later.
        ActivityController<DialogsFullScreenActivity> screen = Robolectric.buildActivity(DialogsFullScreenActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        idle();
        find(preferences(screen.get()).getPreferenceScreen(), "33").performClick();
        idle();

        // recreate destroys the activity and rebuilds it from its saved state, fragments included,
        // as a device rotation does.
        screen.recreate();
        idle();
        OfficePreferencesDialogFragment dialog = (OfficePreferencesDialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("proofing_settings");
        // After the rebuild, the proofing dialog must hold exactly one child fragment and one
        // back-stack entry; a count of 2 would mean the screen was added again on restore.
        assertEquals(1, dialog.getChildFragmentManager().getFragments().size());
        assertEquals(1, dialog.getChildFragmentManager().getBackStackEntryCount());
    }

    /** A dictionary app's list, read through its provider when the dictionary setting is tapped, is closed after reading. */
    @Test
    public void dictionarySettingClosesTheListItReadsFromADictionaryApp() {
        PdfExportListener.EulaSettings.setEulaAccepted();
        // The shared static cursor gets one row of id, name and package before the provider is
        // created under the authority that is queried.
        DictionaryApp.list.addRow(new Object[] {"en", "English", "org.dict"});
        Robolectric.buildContentProvider(DictionaryApp.class).create("org.dict.DictionaryEnumerationProvider");
        // An activity of package org.dict is registered for the enumeration action, so the package
        // manager resolves that action to it.
        android.content.pm.ResolveInfo receiver = new android.content.pm.ResolveInfo();
        receiver.activityInfo = new android.content.pm.ActivityInfo();
        receiver.activityInfo.packageName = "org.dict";
        receiver.activityInfo.name = "org.dict.Enumeration";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.fenlerel.msdict.intent.action.ENUMERATE_DICTS"), receiver);
        HomeBrowserActivity home = Robolectric.buildActivity(HomeBrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();

        // Clicking the entry keyed "29" reads the list through the provider.
        find(preferences(openFromDrawer(home, IListEntry.SETTINGS_URI)).getPreferenceScreen(), "29").performClick();
        idle();
        // Passes only if the code that read the cursor closed it.
        assertTrue(DictionaryApp.list.isClosed());
    }

    /** The provider of an installed dictionary app that lists its dictionaries. */
    public static class DictionaryApp extends android.content.ContentProvider {
        /**
         * Static, so the test fills it and later checks isClosed on the same instance the provider
         * hands out; query returns this one cursor whatever its arguments.
         */
        static final android.database.MatrixCursor list = new android.database.MatrixCursor(new String[] {"id", "name", "package"});

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            return list;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
