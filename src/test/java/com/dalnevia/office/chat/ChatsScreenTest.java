/*
 * Runs a local cloud server for each test and drives the home screen's Chats tab end to end. A
 * contact account is signed in and out first. The test then signs in as the sharing user, uploads
 * a small text file and shares it with the contact through the chat API, which gives the tab a
 * chat to list. It switches to the tab, clicks the contact's row and works in the fragment tagged
 * "chat": it checks the share event, sends a text, mutes, then leaves, and verifies mute and leave
 * against the server's group list. The viewWithText and layout helpers let the test find views in
 * an offscreen window.
 */
package com.dalnevia.office.chat;

import static com.fenlerel.connect.client.connect.SignInTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.fragment.chats.ChatsFragment;
import com.dalnevia.office.files.HomeBrowserActivity;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.CloudAccountUtils;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.client.connect.ConnectEndpoints;
import com.fenlerel.connect.client.connect.SignInTest;
import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.server.CloudServer;
import com.mb.login.LoginManager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;

/** The Chats tab: the chat with a contact is listed, opens with its shared file, takes a text, is muted and left. */
@RunWith(RobolectricTestRunner.class)
public class ChatsScreenTest
{
    /**
     * The rule gives each test a fresh directory for the server's storage.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set in startServer and stopped in stopServer, so each test gets its own server.
     */
    private CloudServer server;

    @Before
    public void startServer() throws Exception
    {
        // The URL is read back with getUrl rather than assumed, so the port passed here need not
        // be known to the rest of the test.
        server = CloudServer.start(0, folder.newFolder("cloud"));
        // Client calls go to whatever URL is stored under this key; commit writes synchronously,
        // so the value is in place before the first sign-in below.
        AppContext.get().getPreferences().edit().putString(ConnectEndpoints.SERVER_URL_KEY, server.getUrl()).commit();
    }

    @After
    public void stopServer()
    {
        // Stops the server after every test, pass or fail, so servers do not pile up across tests.
        server.stop();
    }

    /** The shown view whose text is the text, or null. */
    static View viewWithText(View view, String text)
    {
        // The search is depth first, and the first match in child order wins. A match needs a
        // TextView that isShown (itself and every ancestor visible) whose text equals the given
        // string; contentEquals compares any CharSequence, spanned text included.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()))
            return view;
        // A view that is neither a match nor a group falls through to null.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        // Null means no shown TextView in this subtree has exactly this text; callers poll until
        // it stops being null.
        return null;
    }

    /**
     * Measures the whole decor view at exactly 720 by 1280 pixels and lays it out, because list
     * rows are only created by a layout pass and the search would otherwise find nothing.
     */
    private static void layout(HomeBrowserActivity home)
    {
        View root = home.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    @Test
    public void chatListedOpenedTextMutedLeft() throws Exception
    {
        // Signing in as the contact and then out leaves the next sign-in as the active user while
        // the contact's account already exists for the share.
        SignInTest.signIn("Bob Builder", "bob@example.com");
        LoginManager2.get(AppContext.get()).signOut();
        // signIn returns the home activity, which the rest of the test drives.
        final HomeBrowserActivity home = SignInTest.signIn("Ada Lovelace", "ada@example.com");
        // Uploads eight UTF-8 bytes as plan.txt into the signed-in account's cloud root.
        IListEntry file = FileEntryFactory.uploadFile(CloudAccountUtils.getAccountUri("ada@example.com"), "plan.txt",
                new ByteArrayInputStream("the plan".getBytes(StandardCharsets.UTF_8)), null, null, null);
        // One contact and one file id, each wrapped in a HashSet; execute runs the call right
        // away, so the chat exists before the tab is opened.
        LoginManager2.get(AppContext.get()).getChatApi().shareFilesWithAccounts(
                new HashSet<>(Collections.singletonList(new AccountProfile("bob@example.com", null, null))),
                new HashSet<>(Collections.singletonList(CloudAccountUtils.toFileId(CloudAccountUtils.getCloudPath(file.getUri()), "ada@example.com"))),
                null).execute();

        ((AHBottomNavigation) home.findViewById(R.id.bottom_navigation)).setCurrentItem(2);
        // The tab at index 2 was just selected. Each round lays the window out again until the
        // current fragment is a ChatsFragment showing the contact's name.
        idleUntil(() -> {
            layout(home);
            return home.getCurrentFragment() instanceof ChatsFragment && viewWithText(home.getCurrentFragment().getView(), "Bob Builder") != null;
        });
        // The match is the name's TextView, but clicks are handled by an ancestor, so the loop
        // climbs parents until one has a click listener.
        View row = viewWithText(home.getCurrentFragment().getView(), "Bob Builder");
        while (!row.hasOnClickListeners())
            row = (View) row.getParent();
        row.performClick();

        // The chat opens and loads asynchronously, so the test waits for the fragment tagged
        // "chat" to have a view and at least one message.
        idleUntil(() -> {
            Fragment chat = home.getSupportFragmentManager().findFragmentByTag("chat");
            return chat != null && chat.getView() != null
                    && ((ListView) chat.getView().findViewById(R.id.chat_messages)).getCount() > 0;
        });
        final View chat = home.getSupportFragmentManager().findFragmentByTag("chat").getView();
        final ListView messages = (ListView) chat.findViewById(R.id.chat_messages);
        // The last item is the newest one; with only the share so far it reads "<sharer> shared
        // plan.txt".
        assertEquals("Ada Lovelace shared plan.txt", messages.getItemAtPosition(messages.getCount() - 1));
        // The chat's title is the other member's name, not the signed-in user's.
        assertEquals("Bob Builder", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());

        ((EditText) chat.findViewById(R.id.chat_message_text)).setText("Here is the plan");
        // Sending is asynchronous; the new last item has the form "sender: text".
        chat.findViewById(R.id.chat_send).performClick();
        idleUntil(() -> "Ada Lovelace: Here is the plan".equals(messages.getItemAtPosition(messages.getCount() - 1)));

        // The button's label turns to "Unmute" once muting is done; the server must then report a
        // non-null muted value for the only group.
        chat.findViewById(R.id.chat_mute).performClick();
        idleUntil(() -> "Unmute".contentEquals(((TextView) chat.findViewById(R.id.chat_mute)).getText()));
        assertNotNull(LoginManager2.get(AppContext.get()).getChatApi().listGroups().execute().getItems().get(0).getMuted());

        // Leaving removes the "chat" fragment, and afterwards the signed-in account has no groups
        // on the server.
        chat.findViewById(R.id.chat_leave).performClick();
        idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("chat") == null);
        assertTrue(LoginManager2.get(AppContext.get()).getChatApi().listGroups().execute().getItems().isEmpty());
    }
}
