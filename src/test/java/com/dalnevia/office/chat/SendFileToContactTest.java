/*
 * Runs a local cloud server per test and follows "send to chat" for a cloud file from launch to
 * result. After the contact exists and the sender is signed in, a file is uploaded and
 * ChatActions.sendToChat is called from a bare activity. The test then builds
 * ContactPickerActivity from the intent that call started for a result. In the picker it types a
 * search, clicks the contact's row, answers the dialog that appears with its negative button, and
 * presses send. The chat id in the picker's result is then looked up on the server to check the
 * chat's title and its first event's file.
 */
package com.dalnevia.office.chat;

import static com.fenlerel.connect.client.connect.SignInTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.R;
import com.dalnevia.office.files.FileTypeUtils;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.CloudAccountUtils;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.client.connect.ConnectEndpoints;
import com.fenlerel.connect.client.connect.SignInTest;
import com.fenlerel.connect.common.beans.GroupEventInfo;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.fenlerel.connect.server.CloudServer;
import com.mb.login.LoginManager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** "Send to chat" of a cloud file: the contact is found by search in the picker, and the file is in the chat with them. */
@RunWith(RobolectricTestRunner.class)
public class SendFileToContactTest
{
    /**
     * Gives each test its own folder for the server's storage.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Shared by startServer and stopServer so the same server is stopped that was started.
     */
    private CloudServer server;

    @Before
    public void startServer() throws Exception
    {
        // The server's real URL is taken from getUrl, not from the port passed in.
        server = CloudServer.start(0, folder.newFolder("cloud"));
        // Points the app's client at this server; commit is synchronous, so sign-in below already
        // uses it.
        AppContext.get().getPreferences().edit().putString(ConnectEndpoints.SERVER_URL_KEY, server.getUrl()).commit();
    }

    @After
    public void stopServer()
    {
        // Stopped after every test so servers do not outlive it.
        server.stop();
    }

    /**
     * Looks only at the RecyclerView's current children, so it finds rows that have been laid out
     * and bound. It matches the contact_name view's exact text and skips children that lack that
     * view.
     */
    private static View rowNamed(RecyclerView list, String name)
    {
        for (int i = 0; i < list.getChildCount(); i++)
        {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.contact_name);
            if (text != null && name.contentEquals(text.getText()))
                return list.getChildAt(i);
        }
        // Null means no bound row shows the name yet; the caller keeps polling.
        return null;
    }

    @Test
    public void fileSentToContactFoundBySearchIsInTheirChat() throws Exception
    {
        // The contact signs in and out first, so the account exists when the sender searches for
        // it.
        SignInTest.signIn("Bob Builder", "bob@example.com");
        LoginManager2.get(AppContext.get()).signOut();
        SignInTest.signIn("Ada Lovelace", "ada@example.com");
        IListEntry file = FileEntryFactory.uploadFile(CloudAccountUtils.getAccountUri("ada@example.com"), "plan.txt",
                new ByteArrayInputStream("the plan".getBytes(StandardCharsets.UTF_8)), null, null, null);

        // A bare Activity is enough to launch from: the test only reads, through its shadow, what
        // it started for a result.
        Activity home = Robolectric.setupActivity(Activity.class);
        // Request code 200, the source label "Cloud" and the chat file types go in; the call only
        // starts the picker, nothing is sent yet.
        ChatActions.sendToChat(home, file.getUri(), 200, "Cloud", "plan.txt", FileTypeUtils.getChatFileTypes());
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // setup runs create, start and resume with the captured intent, so the picker gets the
        // same chat bundle sendToChat put in it.
        ActivityController<ContactPickerActivity> controller = Robolectric.buildActivity(ContactPickerActivity.class, started.intent).setup();
        final ContactPickerActivity picker = controller.get();

        ((EditText) picker.findViewById(R.id.search_view)).setText("bob");
        final RecyclerView contacts = (RecyclerView) picker.findViewById(R.id.contacts);
        idleUntil(() -> {
            contacts.measure(0, 0);
            contacts.layout(0, 0, 1000, 2000);
            return rowNamed(contacts, "Bob Builder") != null;
        });
        rowNamed(contacts, "Bob Builder").performClick();
        // Clicking the row opens a dialog; its negative button is used to decline it before
        // sending.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(offer);
        ((AlertDialog) offer).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        picker.findViewById(R.id.send_btn).performClick();
        // Send ends with the picker finishing itself, which is what the test waits for.
        idleUntil(picker::isFinishing);

        // The result intent carries the bundle under "chatBundle"; _chatIds is cast to Long here,
        // so with one contact it holds a single id.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        ChatBundle bundle = (ChatBundle) result.getSerializableExtra("chatBundle");
        long chatId = (Long) bundle._chatIds;
        // Both the chat and its events are read from the server, so the checks do not depend on
        // any screen; the first event's first file must be the upload.
        GroupProfile chat = LoginManager2.get(AppContext.get()).getChatApi().getGroup(chatId).execute();
        assertEquals("Bob Builder", ChatActions.chatTitle(chat));
        List<GroupEventInfo> events = LoginManager2.get(AppContext.get()).getChatApi().listEvents(chatId, null).execute().getItems();
        assertEquals("plan.txt", events.get(0).getFiles().get(0).getFile().getName());
    }
}
