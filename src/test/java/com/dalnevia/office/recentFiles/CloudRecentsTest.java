/*
 * Runs the cloud recents round trip against a local CloudServer that each test starts over its own
 * temporary folder; the server's URL goes into the app preferences so the connect client reaches
 * it. Each test signs in and writes a recent straight into RecentFilesDb. It then pushes or syncs,
 * and polls the server's "RECENTS_OS" bin through the login manager's API until the entry shows.
 * The first test then drops the local entry and expects a sync to bring it back. The second seeds
 * old-style preference recents and expects a sync to create the cloud copy.
 */
package com.dalnevia.office.recentFiles;

import static com.fenlerel.connect.client.connect.SignInTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlerel.android.AppContext;
import com.fenlerel.connect.client.connect.ConnectEndpoints;
import com.fenlerel.connect.client.connect.SignInTest;
import com.fenlerel.connect.common.api.Storage;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.connect.server.CloudServer;
import com.mb.login.LoginManager2;
import com.mb.login.ResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The recent files of a signed-in user are kept in the cloud and come back to a device that lost them. */
@RunWith(RobolectricTestRunner.class)
public class CloudRecentsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CloudServer server;

    @Before
    public void startServer() throws Exception
    {
        // A new server and folder per test, so no recents carry over from one test to the next.
        server = CloudServer.start(0, folder.newFolder("cloud"));
        // Stored under the connect endpoint key, so the client code under test talks to this
        // server.
        AppContext.get().getPreferences().edit().putString(ConnectEndpoints.SERVER_URL_KEY, server.getUrl()).commit();
    }

    @After
    public void stopServer()
    {
        // Runs after every test, even a failed one, so the next test's server starts alone.
        server.stop();
    }

    /**
     * The account URI for the signed-in address with report.docx appended; the second test derives
     * a notes.docx URI from it by replacing the word.
     */
    private static final String DRIVE_FILE = com.dalnevia.office.onlineDocs.CloudAccountUtils.getAccountUri("ada@example.com")
            .buildUpon().appendPath("report.docx").build().toString();

    /**
     * Matches by entry name only, so any recent called the same counts, whatever its URI.
     */
    private static boolean hasRecent(String name)
    {
        for (RecentFilesClient.RecentFileEntry e : RecentFilesSync.getRecentFiles(false))
            if (name.equals(e.name))
                return true;
        return false;
    }

    /** The recents the cloud holds, read until they name the file or the wait ends; null while it holds none. */
    private static String cloudRecents(String name)
    {
        // A one-element array, so the anonymous callback can hand its result to the polling
        // lambda.
        final Storage.BinBlob[] blob = new Storage.BinBlob[1];
        // Each round sends a new readBin; a reply may land in a later round, so the condition
        // reads whatever blob the latest callback stored.
        idleUntil(() -> {
            LoginManager2.get(AppContext.get()).getConnectApi().readBin("RECENTS_OS").execute(new ResultCallback()
            {
                @Override
                public void onSuccess(Object result)
                {
                    blob[0] = (Storage.BinBlob) result;
                }

                // Errors are ignored: the poll just goes on until idleUntil stops waiting.
                @Override
                public void onError(ApiException e)
                {
                }
            });
            return blob[0] != null && blob[0].getValue().contains(name);
        });
        // The last blob seen is returned even if it lacks the name, so callers assert on its text;
        // null means no read succeeded.
        return blob[0] == null ? null : blob[0].getValue();
    }

    @Test
    public void recentsArePushedAndReadBack()
    {
        SignInTest.signIn("Ada Lovelace", "ada@example.com");
        RecentFilesDb.addRecent(RecentFilesDb.getInstance().dbHelper.getWritableDatabase(), "report.docx",
                DRIVE_FILE, "docx", false, 0, 1200, false, false, false);
        // The entry sits only in the local database until this push.
        RecentFilesSync.pushRecentsToCloud();

        String recents = cloudRecents("report.docx");
        assertTrue(recents, recents.contains("report.docx"));

        // this device forgets its recents; a sync brings them back from the cloud
        RecentFilesDb.getInstance().removeRecent(DRIVE_FILE, false);
        // The removal must take effect at once, before the sync restores it.
        assertEquals(false, hasRecent("report.docx"));
        RecentFilesSync.sync(false, true);
        // The sync's result is waited for rather than assumed done on return.
        idleUntil(() -> hasRecent("report.docx"));
        assertTrue(hasRecent("report.docx"));
    }

    @Test
    public void oldVersionRecentsCreateTheCloudCopy() throws Exception
    {
        SignInTest.signIn("Ada Lovelace", "ada@example.com");
        RecentFilesDb.addRecent(RecentFilesDb.getInstance().dbHelper.getWritableDatabase(), "report.docx",
                DRIVE_FILE, "docx", false, 0, 1200, false, false, false);
        // entries the old version left in the preferences ask for a push; the cloud has no recents yet
        ArrayList<RecentFileInfoOnCloud> old = new ArrayList<>();
        old.add(new RecentFileInfoOnCloud("notes.docx", DRIVE_FILE.replace("report", "notes"), "docx", 0, 300, false));
        // Serialised as JSON under RECENTS_LIST, where the old version kept its list.
        com.mb.login.LoginPrefs.putString(AppContext.get().getPreferences(), "RECENTS_LIST",
                com.fenlerel.io.ListSerializer.toJson(old));
        RecentFilesSync.sync(false, false);

        String recents = cloudRecents("report.docx");
        // The poll looks for report.docx, the database entry, so the sync must push local recents
        // and not only the old list.
        assertTrue(recents != null && recents.contains("report.docx"));
    }
}
