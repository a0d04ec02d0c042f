/*
 * Drives the app's cloud drive end to end under Robolectric, against a CloudServer that each test
 * starts over a new folder inside a temporary folder. The server's URL is stored in the app's
 * preferences before every test signs in. Tests act through UI objects: the home activity's modal
 * task manager, the drive fragment, the bottom navigation bar and the editor's menu. They then
 * check the server's state through a separate MSCloudClient for the same account. Asynchronous
 * work is awaited with idleUntil, and paste results arrive through the pasted field, which a test
 * clears before each new paste.
 */
package com.fenlerel.mscloud;

import static com.fenlerel.connect.client.connect.SignInTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.entry.FileListEntry;
import com.dalnevia.libfilemng.fragment.dialog.NameDialogFragment;
import com.dalnevia.libfilemng.fragment.versions.VersionsFragment;
import com.dalnevia.office.EditorLauncher;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.save.writer.ClipboardWriter;
import com.dalnevia.office.files.HomeBrowserActivity;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.AccountFilesFragment;
import com.dalnevia.office.fragment.recentfiles.RecentFilesListLoader;
import com.dalnevia.office.onlineDocs.CloudAccountUtils;
import com.dalnevia.office.recentFiles.RecentFilesService;
import com.dalnevia.office.recentFiles.RecentFilesSync;
import com.dalnevia.office.ui.FileOpenActivity;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.client.connect.ConnectEndpoints;
import com.fenlerel.connect.client.connect.SignInTest;
import com.fenlerel.connect.server.CloudServer;
import com.fenlerel.tempFiles.TempFileFactory;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The maker's cloud in the file lists: after signing in, its folder is listed, a folder made, a file uploaded, read back and deleted. */
@RunWith(RobolectricTestRunner.class)
public class CloudDriveTest
{
    /**
     * A fresh temporary folder for each test holds the server's storage and any local files the
     * test makes, such as the zip or the workbook files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The server this test talks to; it is started before every test and stopped after it.
     */
    private CloudServer server;

    @Before
    public void startServer() throws Exception
    {
        // Each test gets its own server over a new, empty subfolder named cloud, so no files carry
        // over from another test.
        server = CloudServer.start(0, folder.newFolder("cloud"));
        // Points the app at this server by storing its URL under the connect endpoints' server
        // key; commit writes it synchronously, so it is in place before sign-in.
        AppContext.get().getPreferences().edit().putString(ConnectEndpoints.SERVER_URL_KEY, server.getUrl()).commit();
    }

    @After
    public void stopServer()
    {
        // JUnit runs @After methods even when the test failed, so the server is always stopped.
        server.stop();
    }

    /**
     * Drains the stream in 4096-byte chunks, closes it and decodes the bytes as UTF-8, so tests
     * can compare downloaded content with the text they uploaded.
     */
    private static String read(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Result of the last paste, written by the paste callbacks; tests wait for it to become
     * non-null, so it has to be reset to null before a second paste in the same test.
     */
    private com.dalnevia.libfilemng.copypaste.ModalTaskManager.OpResult pasted;

    /** Binds the file operations' service (as the manifest declares it) and signs in; gives the home screen. */
    private static HomeBrowserActivity signInWithFileOperations()
    {
        // Creates the service first so that its binder can be handed out below.
        com.dalnevia.libfilemng.copypaste.ModalTaskServiceImpl service = org.robolectric.Robolectric.setupService(com.dalnevia.libfilemng.copypaste.ModalTaskServiceImpl.class);
        // Registers that binder for the service's component, so a bindService for it made inside
        // the app receives this instance.
        org.robolectric.Shadows.shadowOf(AppContext.get()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(AppContext.get(), com.dalnevia.libfilemng.copypaste.ModalTaskServiceImpl.class),
                service.onBind(new android.content.Intent(AppContext.get(), com.dalnevia.libfilemng.copypaste.ModalTaskServiceImpl.class)));
        return SignInTest.signIn("Ada Lovelace", "ada@example.com");
    }

    /** Copy and cut and paste between the drive's folders run on the server (the bytes stay there). */
    @Test
    public void copyAndMoveBetweenCloudFolders() throws Throwable
    {
        // Copy and paste go through the home activity's modal task manager, which needs the
        // file-operations service bound.
        HomeBrowserActivity home = signInWithFileOperations();
        // A separate client for the same account checks the server's state directly, apart from
        // the UI.
        MSCloudClient client = new MSCloudClient(new com.dalnevia.office.onlineDocs.accounts.MSCloudAccount("ada@example.com"));
        Uri root = CloudAccountUtils.getAccountUri("ada@example.com");
        // Two empty folders at the drive's root: Drafts holds the file to copy, and Done is the
        // paste target.
        Uri drafts = client.createFolder(root, "Drafts").getUri(), done = client.createFolder(root, "Done").getUri();
        IListEntry notes = FileEntryFactory.uploadFile(drafts, "notes.txt",
                new ByteArrayInputStream("the notes".getBytes(StandardCharsets.UTF_8)), null, null, null);
        // The callback ignores the operation and the URIs and only records the result for the
        // waits below.
        com.dalnevia.libfilemng.copypaste.ModalTaskManager.OpCallback callback = (op, result, uris) -> pasted = result;

        // copy Drafts/notes.txt into Done
        home.getModalTaskManager().performCutOrCopy(false, com.dalnevia.libfilemng.R.plurals.number_cut_items, new Uri[] { notes.getUri() }, drafts, true);
        // Pasting into Done runs asynchronously; its result comes back only through the callback.
        home.getModalTaskManager().pasteTo(done, callback);
        idleUntil(() -> pasted != null);
                assertEquals(com.dalnevia.libfilemng.copypaste.ModalTaskManager.OpResult.Success, pasted);
        IListEntry[] inDone = client.listEntries(done);
        // Done holds exactly one entry, the copy, and its bytes read back as the original text.
        assertEquals(1, inDone.length);
        assertEquals("the notes", read(inDone[0].openInputStream()));

        // cut the folder Drafts and paste it into Done: it moves with its file
        pasted = null;
        // true marks a cut this time, and root is given as the folder the cut item comes from.
        home.getModalTaskManager().performCutOrCopy(true, com.dalnevia.libfilemng.R.plurals.number_cut_items, new Uri[] { drafts }, root, true);
        home.getModalTaskManager().pasteTo(done, callback);
        idleUntil(() -> pasted != null);
        assertEquals(com.dalnevia.libfilemng.copypaste.ModalTaskManager.OpResult.Success, pasted);
        // After the move the root holds one entry, Done, because Drafts now sits inside it.
        assertEquals(1, client.listEntries(root).length);
        // The moved file is addressed by its path under Done, Drafts/notes.txt, and its content is
        // unchanged.
        IListEntry moved = client.createEntry(Uri.withAppendedPath(done, "Drafts/notes.txt"));
        assertEquals("the notes", read(moved.openInputStream()));
    }

    /** A file copied out of a zip archive and pasted into the drive is uploaded with its content. */
    @Test
    public void copyFromAZipIntoTheDrive() throws Throwable
    {
        // The file-operations service must be bound here too, since the paste into the drive goes
        // through the modal task manager.
        HomeBrowserActivity home = signInWithFileOperations();
        File zip = folder.newFile("docs.zip");
        // The try closes the stream, which finishes the archive before it is read; it holds one
        // entry, notes.txt, with the text.
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(zip)))
        {
            out.putNextEntry(new java.util.zip.ZipEntry("notes.txt"));
            out.write("the notes".getBytes(StandardCharsets.UTF_8));
        }
        Uri root = CloudAccountUtils.getAccountUri("ada@example.com");

        // A copy (false) of the entry's URI inside the archive; the archive's own root, with an
        // empty inner path, is given as the folder the item comes from.
        home.getModalTaskManager().performCutOrCopy(false, com.dalnevia.libfilemng.R.plurals.number_cut_items,
                new Uri[] { com.dalnevia.libfilemng.entry.ZipFileEntry.toUri(zip, "notes.txt") }, com.dalnevia.libfilemng.entry.ZipFileEntry.toUri(zip, ""), true);
        home.getModalTaskManager().pasteTo(root, (op, result, uris) -> pasted = result);
        idleUntil(() -> pasted != null);
        assertEquals(com.dalnevia.libfilemng.copypaste.ModalTaskManager.OpResult.Success, pasted);
        // Reads the root through a separate client: the one file there must carry the archive
        // entry's content.
        IListEntry[] inRoot = new MSCloudClient(new com.dalnevia.office.onlineDocs.accounts.MSCloudAccount("ada@example.com")).listEntries(root);
        assertEquals(1, inRoot.length);
        assertEquals("the notes", read(inRoot[0].openInputStream()));
    }

    /**
     * The Cloud tab shows the drive again after Home, a folder opened over Home (titled by its
     * name), and Chats; back from a drive's folder titles the drive again.
     */
    @Test
    public void cloudTabComesBackAfterOtherRoots() throws Throwable
    {
        // A plain sign-in is enough here, because no file operations are performed.
        HomeBrowserActivity home = SignInTest.signIn("Ada Lovelace", "ada@example.com");
        // The drive fragment showing is where the Cloud tab starts.
        idleUntil(() -> home.getCurrentFragment() instanceof AccountFilesFragment);
        // The folder is made directly on the server, so that opening it only has to navigate.
        Uri plans = new MSCloudClient(new com.dalnevia.office.onlineDocs.accounts.MSCloudAccount("ada@example.com"))
                .createFolder(CloudAccountUtils.getAccountUri("ada@example.com"), "Plans").getUri();
        // Opening the folder titles the activity with the folder's name.
        home.navigateTo(plans, null, null);
        idleUntil(() -> "Plans".equals(home.getTitle().toString()));
        // Back from the drive's folder returns to the drive's root, which is titled with the cloud
        // title string.
        home.onBackPressed();
        idleUntil(() -> false);
        assertEquals(home.getString(com.dalnevia.libfilemng.R.string.fenlerel_cloud_title_fc), home.getTitle().toString());
        com.aurelhubert.ahbottomnavigation.AHBottomNavigation bar =
                (com.aurelhubert.ahbottomnavigation.AHBottomNavigation) home.findViewById(com.dalnevia.libfilemng.R.id.bottom_navigation);
        // Switches to the second tab and opens a local folder, the temp folder's root, over it;
        // the title becomes that folder's name.
        bar.setCurrentItem(1);
        home.navigateTo(Uri.fromFile(folder.getRoot()), null, null);
        idleUntil(() -> false);
        assertEquals(folder.getRoot().getName(), home.getTitle().toString());
        // Back on the first tab, the drive fragment shows again at the account's root URI, titled
        // as the cloud.
        bar.setCurrentItem(0);
        idleUntil(() -> false);
        assertEquals(CloudAccountUtils.getAccountUri("ada@example.com"), ((AccountFilesFragment) home.getCurrentFragment()).getUri());
        assertEquals(home.getString(com.dalnevia.libfilemng.R.string.fenlerel_cloud_title_fc), home.getTitle().toString());
        // Switching to the third tab and straight back must again land on the drive fragment with
        // the cloud title.
        bar.setCurrentItem(2);
        bar.setCurrentItem(0);
        idleUntil(() -> false);
        assertTrue(home.getCurrentFragment() instanceof AccountFilesFragment);
        assertEquals(home.getString(com.dalnevia.libfilemng.R.string.fenlerel_cloud_title_fc), home.getTitle().toString());
    }

    /** A workbook (.xls) with the number in A1. */
    private byte[] workbook(double a1) throws Exception
    {
        // The workbook's temp files live in a new folder of their own.
        TempFileFactory temp = new TempFileFactory(folder.newFolder());
        HSSFWorkbook book = new HSSFWorkbook(temp, false);
        book.b("Sheet").c(0).a(0, HSSFCell.NUMERIC).a(a1);
        book.x();
        // The workbook is written through ClipboardWriter into a fresh empty file, and that file's
        // bytes are returned so tests can upload them as a .xls.
        File file = folder.newFile();
        new ClipboardWriter(null, book, null, -1, temp).write(file);
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    /**
     * A cloud file tapped in the Cloud tab opens (from a copy) in its editor, which knows the cloud file:
     * so does its recent entry, and the editor's Versions lists its revisions (newest first); a tap opens the older.
     */
    @Test
    public void cloudFileOpenedFromTheCloudTabOffersItsVersions() throws Throwable
    {
        // Registers the recent-files service's binder the same way as the file operations, so the
        // app's binding to it works under Robolectric.
        android.app.Service recents = org.robolectric.Robolectric.setupService(RecentFilesService.class);
        Intent bind = new Intent(AppContext.get(), RecentFilesService.class);
        org.robolectric.Shadows.shadowOf(AppContext.get()).setComponentNameAndServiceForBindService(bind.getComponent(), recents.onBind(bind));
        HomeBrowserActivity home = SignInTest.signIn("Ada Lovelace", "ada@example.com");
        idleUntil(() -> home.getCurrentFragment() instanceof AccountFilesFragment);
        AccountFilesFragment drive = (AccountFilesFragment) home.getCurrentFragment();
        // Keeps the first version's bytes to compare later with the older revision opened at the
        // end.
        byte[] first = workbook(1);
        Uri root = CloudAccountUtils.getAccountUri("ada@example.com");
        // Uploading the same name twice gives one file with two revisions; file is the entry from
        // the second upload, which has 2 in A1.
        FileEntryFactory.uploadFile(root, "book.xls", new ByteArrayInputStream(first), null, null, null);
        IListEntry file = FileEntryFactory.uploadFile(root, "book.xls", new ByteArrayInputStream(workbook(2)), null, null, null);
        // Reloads the listing and then waits until book.xls appears in it.
        drive.refresh();
        idleUntil(() -> drive.findEntry("book.xls") != null);
        // Clears earlier started intents, so the next one is the intent that comes from the tap.
        org.robolectric.Shadows.shadowOf(home).clearNextStartedActivities();
        ((android.support.v7.widget.RecyclerView) drive.getView()).getChildAt(0).performClick();
        // The tap on the first row, the only file, starts an activity whose intent is read next.
        idleUntil(() -> org.robolectric.Shadows.shadowOf(home).peekNextStartedActivity() != null);

        // Runs the launcher with that intent; the launcher in turn starts another activity.
        Activity launcher = org.robolectric.Robolectric.buildActivity(EditorLauncher.class, org.robolectric.Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        idleUntil(() -> org.robolectric.Shadows.shadowOf(launcher).peekNextStartedActivity() != null);
        // The second intent names the activity class to run; it is built from that name and
        // expected to be a FileOpenActivity that holds an ExcelViewer.
        Intent toSlot = org.robolectric.Shadows.shadowOf(launcher).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        FileOpenActivity slot = (FileOpenActivity) org.robolectric.Robolectric.buildActivity((Class<? extends Activity>) Class.forName(toSlot.getComponent().getClassName()), toSlot).setup().get();
        ExcelViewer viewer = (ExcelViewer) slot.getContentFragment();
        idleUntil(() -> viewer.isLoaded());
        // The editor works on a copy, but its document info keeps the cloud file's URI as the
        // original.
        assertEquals(file.getUri(), viewer.documentInfo._original.uri);
        // The newest recent entry points at the same cloud file, and the versions screen accepts
        // it.
        IListEntry[] recent = RecentFilesListLoader.buildEntries(false, RecentFilesSync.getRecentFiles(false));
        assertEquals(file.getUri(), recent[0].getUri());
        assertTrue(VersionsFragment.isSupported(recent[0]));

        // Builds the viewer's options menu by hand, as the activity would, so the Versions item's
        // visibility can be checked and the item selected.
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(slot);
        viewer.onCreateOptionsMenu(menu, new android.view.MenuInflater(slot));
        viewer.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(com.dalnevia.libfilemng.R.id.versions).isVisible());
        viewer.onOptionsItemSelected(menu.findItem(com.dalnevia.libfilemng.R.id.versions));
        // The versions dialog counts as ready once its list has both revisions.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount() == 2);
        // Only one dialog is showing, so the versions list did not open twice.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(android.app.Dialog::isShowing).count());
        org.robolectric.Shadows.shadowOf(slot).clearNextStartedActivities();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Position 1 is the older revision, since the list runs newest first; the started intent's
        // data URI, read through the client, must give the first upload's bytes.
        Uri opened = org.robolectric.Shadows.shadowOf(slot).getNextStartedActivity().getData();
        assertTrue(java.util.Arrays.equals(first, new MSCloudClient(new com.dalnevia.office.onlineDocs.accounts.MSCloudAccount("ada@example.com"))
                .createEntry(opened).openInputStream().readAllBytes()));
    }

    /** A recent file of the drive (its entry on the home list) reads the cloud file's content. */
    @Test
    public void recentCloudFileReadsItsContent() throws Throwable
    {
        // The recent entry is built directly from the uploaded file's URI, name and extension,
        // without going through the recent-files list.
        SignInTest.signIn("Ada Lovelace", "ada@example.com");
        IListEntry file = FileEntryFactory.uploadFile(CloudAccountUtils.getAccountUri("ada@example.com"), "notes.txt",
                new ByteArrayInputStream("the notes".getBytes(StandardCharsets.UTF_8)), null, null, null);
        IListEntry recent = new com.dalnevia.office.fragment.recentfiles.RecentAccountFileListEntry(
                file.getUri().toString(), "notes.txt", "txt", 0, 9, null, false);
        assertEquals("the notes", read(recent.openInputStream()));
    }

    @Test
    public void signInListMakeFolderUploadReadDelete() throws Throwable
    {
        // The drive fragment must open at the account's root URI.
        HomeBrowserActivity home = SignInTest.signIn("Ada Lovelace", "ada@example.com");
        idleUntil(() -> home.getCurrentFragment() instanceof AccountFilesFragment);
        final AccountFilesFragment drive = (AccountFilesFragment) home.getCurrentFragment();
        Uri root = CloudAccountUtils.getAccountUri("ada@example.com");
        assertEquals(root, drive.getUri());

        // Calls the name dialog's callback directly, as if the user had typed Reports for a new
        // folder; the folder appears in the listing asynchronously.
        drive.onNameEntered(NameDialogFragment.NameDlgType.NewFolder, "Reports");
        idleUntil(() -> drive.findEntry("Reports") != null);
        IListEntry reports = drive.findEntry("Reports");
        assertTrue(reports.isDirectory());

        // A real local file in the app's files folder, uploaded from a stream with a FileListEntry
        // for it as a further argument.
        File local = new File(AppContext.get().getFilesDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(local))
        {
            out.write("first draft".getBytes(StandardCharsets.UTF_8));
        }
        IListEntry uploaded = FileEntryFactory.uploadFile(reports.getUri(), "notes.txt",
                new java.io.FileInputStream(local), null, new FileListEntry(local), null);
        // The new entry's URI is the folder's URI with the file name appended.
        assertEquals(Uri.withAppendedPath(reports.getUri(), "notes.txt"), uploaded.getUri());
        // A second upload to the same name replaces the content and adds a revision rather than a
        // second entry.
        FileEntryFactory.uploadFile(reports.getUri(), "notes.txt",
                new ByteArrayInputStream("second draft".getBytes(StandardCharsets.UTF_8)), null, null, null);

        // Listed through the account operations rather than the fragment: one entry of 12 bytes,
        // the UTF-8 length of second draft.
        IListEntry[] listed = (IListEntry[]) FileEntryFactory.getAccountOperations().enumAccountImpl(reports.getUri(), false);
        assertEquals(1, listed.length);
        assertEquals("notes.txt", listed[0].getName());
        assertEquals(12, listed[0].getSize());
        assertEquals("second draft", read(listed[0].openInputStream()));
        MSCloudListEntry file = (MSCloudListEntry) listed[0];
        // The server keeps both uploads as revisions; index 1 is the older one, first draft, so
        // the list runs newest first.
        java.util.List<com.fenlerel.connect.common.files.Revision> revisions =
                new MSCloudClient(new com.dalnevia.office.onlineDocs.accounts.MSCloudAccount("ada@example.com")).revisions(file.file);
        assertEquals(2, revisions.size());
        IListEntry first = (IListEntry) FileEntryFactory.getAccountOperations().createMSCloudVersionEntry(file, revisions.get(1));
        assertEquals("first draft", read(first.openInputStream()));

        // Deleting synchronously empties the folder, while the folder itself stays listed at the
        // root.
        file.deleteSync();
        assertEquals(0, ((Object[]) FileEntryFactory.getAccountOperations().enumAccountImpl(reports.getUri(), false)).length);
        drive.refresh();
        idleUntil(() -> drive.findEntry("Reports") != null);
        assertNotNull(drive.findEntry("Reports"));
        assertNull(drive.findEntry("notes.txt"));
    }
}
