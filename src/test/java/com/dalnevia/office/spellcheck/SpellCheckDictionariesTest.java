/*
 * Tests the spell-check dictionaries screen against a CloudServer that is started for each test on
 * a free port. Its URL is written to the preferences under ConnectEndpoints.SERVER_URL_KEY before
 * the screen opens. openList reaches the SpellCheckDictionariesFragment through
 * DialogsFullScreenActivity and the dialog's child fragments, and names reads the fragment's
 * adapter rows. The download test runs the services by hand and in order: DictionaryStorage queues
 * SCDownloadService, whose command queues LanguageDownloadService, and the status broadcasts are
 * collected until de_DE reports FINISHED.
 */
package com.dalnevia.office.spellcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.dalnevia.office.DialogsFullScreenActivity;
import com.dalnevia.office.OfficePreferences;
import com.dalnevia.office.OfficePreferencesDialogFragment;
import com.dalnevia.office.spellcheck.ude.DictionaryListItem;
import com.dalnevia.spellchecker.DictionaryStorage;
import com.dalnevia.spellchecker.LanguageDownloadService;
import com.dalnevia.spellchecker.SCDownloadService;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.client.connect.ConnectEndpoints;
import com.fenlerel.connect.server.CloudServer;
import com.fenlerel.registration2.FeatureNotSupportedDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The spell-check dictionaries: the list offers the server's dictionaries, a tap is refused while
 * the licence is unpaid, and (behind that check) a dictionary downloads from the local server,
 * shows as installed and is removed.
 */
@RunWith(RobolectricTestRunner.class)
public class SpellCheckDictionariesTest {
    /**
     * JUnit deletes this folder after each test, and the server keeps its files under it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CloudServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port, and getUrl reports the one it actually bound.
        server = CloudServer.start(0, folder.newFolder("cloud"));
        // commit writes synchronously, so the URL is in place before the screen or the services
        // read it.
        AppContext.get().getPreferences().edit().putString(ConnectEndpoints.SERVER_URL_KEY, server.getUrl()).commit();
        // The folder is kept for the process; each test has an app of its own.
        DictionaryStorage.initialize(SpellCheckPreferences.getDictionarySetting(), AppContext.get());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper's queued and delayed work across the given seconds of simulated time.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The "dialog_to_open" extra picks the office preferences dialog, and
     * PreferencesMode.Spell_dicts picks its dictionaries page.
     */
    private static SpellCheckDictionariesFragment openList() {
        Intent intent = new Intent(AppContext.get(), DialogsFullScreenActivity.class)
                .putExtra("dialog_to_open", "office_preferences")
                .putExtra("PreferencesMode", OfficePreferences.PreferencesMode.Spell_dicts);
        DialogsFullScreenActivity screen = Robolectric.buildActivity(DialogsFullScreenActivity.class, intent).setup().get();
        // The dialog fragment is attached through the main looper, so the tag lookup finds it only
        // after idling.
        idle(1);
        OfficePreferencesDialogFragment dialog = (OfficePreferencesDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("office_preferences");
        // The page sits in the dialog's child fragment manager under the office_preferences_dialog
        // id, not in the activity's manager.
        return (SpellCheckDictionariesFragment) dialog.getChildFragmentManager().findFragmentById(com.dalnevia.office.officeCommon.R.id.office_preferences_dialog);
    }

    /**
     * Returns every row's name in adapter order, headers included, e.g. ["Installed", "Available",
     * "de_DE", ...] when nothing is installed.
     */
    private static List<String> names(SpellCheckDictionariesFragment fragment) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fragment.adapter.getCount(); i++)
            names.add(fragment.adapter.getItem(i).name);
        return names;
    }

    @Test
    public void listOffersServerDictionariesAndRefusesATapWithTheLicenceUnpaid() {
        SpellCheckDictionariesFragment fragment = openList();
        List<String> names = names(fragment);
        assertEquals("Installed", names.get(0));
        assertEquals("Available", names.get(1));
        assertTrue(names.contains("de_DE"));

        ListView list = (ListView) fragment.getView().findViewById(com.dalnevia.office.officeCommon.R.id.spellcheck_dicts);
        // getView builds de_DE's row and performClick runs its handler directly, so the ListView
        // never needs a layout.
        fragment.adapter.getView(names.indexOf("de_DE"), null, list).performClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof FeatureNotSupportedDialog);
        assertTrue(shown.isShowing());
    }

    @Test
    public void dictionaryDownloadsFromTheServerAndIsRemoved() throws Exception {
        // The file's path matches the URL path the download requests, getDictR.php/de_DE; 4096
        // zero bytes give it content.
        File offered = new File(server.getDownloadsDir(), "getDictR.php/de_DE");
        offered.getParentFile().mkdirs();
        Files.write(offered.toPath(), new byte[4096]);
        // Gives StatFs for "/" large block counts, so free-space queries report plenty of room.
        ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
        Context context = AppContext.get();
        final List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SCDownloadService.ACTION_STATUS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each broadcast is recorded as "dictionary:state", e.g. "de_DE:FINISHED", which is the
        // string the wait loop looks for.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent.getStringExtra("dictionary") + ":" + intent.getStringExtra("state"));
            }
        }, filter);

        DictionaryStorage storage = new DictionaryStorage(context);
        storage.downloadDictionary("de_DE");
        Intent command = shadowOf(AppContext.get()).getNextStartedService();
        ServiceController<LanguageDownloadService> downloader = Robolectric.buildService(LanguageDownloadService.class).create();
        // SCDownloadService binds to this same created LanguageDownloadService instance, which
        // later receives the start command.
        shadowOf(AppContext.get()).setComponentNameAndServiceForBindService(
                new ComponentName(context, LanguageDownloadService.class), downloader.get().onBind(null));
        // The command runs without idling, so the download is known before its state is asked for.
        Robolectric.buildService(SCDownloadService.class, command).create().get().onStartCommand(command, 0, 1);
        Intent download;
        // Skips queued service starts that lack "downloadDictName"; if none has it, the queue runs
        // out and the loop fails with a NullPointerException.
        do {
            download = shadowOf(AppContext.get()).getNextStartedService();
        } while (download.getStringExtra("downloadDictName") == null);
        downloader.get().onStartCommand(download, 0, 1);

        // The download runs off the main thread, so each round sleeps 100 ms of real time and then
        // idles the looper, for up to 50 rounds.
        for (int i = 0; i < 50 && !states.contains("de_DE:FINISHED"); i++) {
            Thread.sleep(100);
            idle(1);
        }
        // The message lists every state received, showing how far the download got.
        assertTrue(String.valueOf(states), states.contains("de_DE:FINISHED"));
        File installed = new File(storage.getDictionaryFolder(), "main_de_DE.jet");
        assertTrue(installed.exists());

        SpellCheckDictionariesFragment fragment = openList();
        // Once installed, de_DE sits directly under the "Installed" header, at index 1.
        assertEquals("de_DE", names(fragment).get(1));
        // Runs the removal listener as a button click would, passing null for the dialog and 0 for
        // the button.
        new SpellCheckDictionariesFragment.RemoveDictionaryListener(fragment, storage, new DictionaryListItem("de_DE")).onClick(null, 0);
        assertFalse(installed.exists());
        assertEquals("Available", names(fragment).get(1));
    }

    @Test
    public void restoringTheBuiltInDictionaryEndsItsRequestAndStopsTheDownloader() throws Exception {
        // A download request for en_US is expected to end with the downloader stopping itself.
        LanguageDownloadService downloader = Robolectric.buildService(LanguageDownloadService.class).create().get();
        downloader.onStartCommand(new Intent().putExtra("downloadDictName", "en_US"), 0, 1);
        for (int i = 0; i < 50 && !shadowOf(downloader).isStoppedBySelf(); i++) {
            Thread.sleep(100);
            idle(1);
        }
        assertTrue(shadowOf(downloader).isStoppedBySelf());
    }
}
