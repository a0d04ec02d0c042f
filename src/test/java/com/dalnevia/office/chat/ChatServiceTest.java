/*
 * Exercises chat operations against a CloudServer started for each test in a temporary folder,
 * with the app preferences pointed at its URL. Tests sign accounts in and out through SignInTest
 * and make asynchronous ChatActions calls. They wait on the callbacks with the Answer helper, then
 * check server state by querying the chat API directly. The notification test uses only the
 * Robolectric NotificationManager shadow, though the server still starts for it.
 */
package com.dalnevia.office.chat;

import static com.fenlerel.connect.client.connect.SignInTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.CloudAccountUtils;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.client.connect.ConnectEndpoints;
import com.fenlerel.connect.client.connect.SignInTest;
import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.GroupEventInfo;
import com.fenlerel.connect.common.beans.GroupEventType;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.connect.server.CloudServer;
import com.mb.login.ApiCallback;
import com.mb.login.LoginManager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Chats on the stand-in server through ChatActions: a file sent to a contact, a text, mute, leave; a block; an invite link. */
@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CloudServer server;

    @Before
    public void startServer() throws Exception
    {
        server = CloudServer.start(0, folder.newFolder("cloud"));
        // commit() writes synchronously, so the server URL is stored before any sign-in or chat
        // call in the test reads it.
        AppContext.get().getPreferences().edit().putString(ConnectEndpoints.SERVER_URL_KEY, server.getUrl()).commit();
    }

    @After
    public void stopServer()
    {
        // Each test gets a new server on a new folder, so accounts, blocks and chats from one test
        // are not seen by the next.
        server.stop();
    }

    private static LoginManager2 login()
    {
        return LoginManager2.get(AppContext.get());
    }

    /** Waits for the enqueued call's answer. */
    private static final class Answer<T> implements ApiCallback<T>
    {
        /**
         * done is set after result or error in both callbacks, so once await sees it true the
         * outcome is already stored.
         */
        T result;
        ApiException error;
        boolean done;

        @Override
        public void onSuccess(T result)
        {
            this.result = result;
            done = true;
        }

        @Override
        public void onError(ApiException exception)
        {
            error = exception;
            done = true;
        }

        /**
         * idleUntil keeps running until a callback fires; asserting a null error makes a failed
         * call fail the test instead of returning a null result.
         */
        T await()
        {
            idleUntil(() -> done);
            assertNull(error);
            return result;
        }
    }

    @Test
    public void fileSentToContactIsInTheChatThenTextMuteLeave() throws Exception
    {
        // Bob signs in once so his account exists on the server, then signs out so Ada is the
        // current user for the rest of the test.
        SignInTest.signIn("Bob Builder", "bob@example.com");
        login().signOut();
        SignInTest.signIn("Ada Lovelace", "ada@example.com");

        Uri myDocuments = CloudAccountUtils.getAccountUri("ada@example.com");
        IListEntry file = FileEntryFactory.uploadFile(myDocuments, "plan.txt",
                new ByteArrayInputStream("the plan".getBytes(StandardCharsets.UTF_8)), null, null, null);

        ChatBundle bundle = ChatActions.createBundle(file.getUri(), "plan.txt", "text/plain", "Cloud", 0L);
        bundle._operation = 1;
        // The recipient is named by an AccountProfile and the file by an id built from its cloud
        // path and the owner's email.
        bundle._chatIds = new HashSet<>(Collections.singletonList(new AccountProfile("bob@example.com", "Bob Builder", null)));
        bundle._fileIds = new HashSet<>(Collections.singletonList(
                CloudAccountUtils.toFileId(CloudAccountUtils.getCloudPath(file.getUri()), "ada@example.com")));
        Answer<GroupProfile> shared = new Answer<>();
        // The boolean return of sendBundle is checked on its own; the chat it produces arrives
        // later through shared.
        assertTrue(ChatActions.sendBundle(bundle, shared));
        GroupProfile chat = shared.await();
        assertTrue(chat.isPersonal());
        // A personal chat is titled after the other member, so Ada sees Bob's name rather than her
        // own.
        assertEquals("Bob Builder", ChatActions.chatTitle(chat));

        // The first event of the new chat is expected to be the file addition carrying plan.txt.
        List<GroupEventInfo> events = login().getChatApi().listEvents(chat.getId(), null).execute().getItems();
        assertEquals(GroupEventType.filesAdded, events.get(0).getType());
        assertEquals("plan.txt", events.get(0).getFiles().get(0).getFile().getName());

        MessageItem.Builder text = new MessageItem.Builder();
        text.body = "Here is the plan";
        // Unlike the callback-based calls, sendTextMessage returns the updated chat directly, and
        // its last event holds the message body.
        GroupProfile afterText = ChatActions.sendTextMessage(chat.getId(), text.build());
        assertEquals("Here is the plan", afterText.getLastEvent().getMessage());

        Answer<GroupProfile> muted = new Answer<>();
        ChatActions.setChatMuted(chat.getId(), true, AppContext.get(), muted);
        assertNotNull(muted.await().getMuted());

        Answer<Void> left = new Answer<>();
        ChatActions.leaveChatRemote(chat.getId(), left);
        left.await();
        // This was Ada's only chat, so after leaving it her group list on the server is empty.
        assertTrue(login().getChatApi().listGroups().execute().getItems().isEmpty());
    }

    @Test
    public void aBlockedAccountCannotStartAChat()
    {
        SignInTest.signIn("Bob Builder", "bob@example.com");
        login().signOut();
        SignInTest.signIn("Ada Lovelace", "ada@example.com");
        Answer<Void> blocked = new Answer<>();
        // Ada blocks Bob while signed in as herself; Bob then signs back in and tries to reach
        // her.
        ChatActions.blockAccount(new AccountProfile("bob@example.com", "Bob Builder", null), blocked);
        blocked.await();
        login().signOut();
        SignInTest.signIn("Bob Builder", "bob@example.com");
        try {
            login().getChatApi().shareFilesWithAccounts(Collections.singleton(new AccountProfile("ada@example.com", "Ada Lovelace", null)),
                    new HashSet<>(), null).execute();
            // Reaching fail means the server accepted the share despite the block.
            fail("a blocked account started a chat");
        } catch (ApiException e) {
            assertEquals(ApiErrorCode.groupsBlockedAccount, e.getApiErrorCode());
        }
    }

    @Test
    public void inviteByLinkCarriesBothAccounts()
    {
        SignInTest.signIn("Ada Lovelace", "ada@example.com");
        Activity activity = Robolectric.setupActivity(Activity.class);
        // inviteUser starts an activity carrying the invite text, which the activity shadow
        // captures instead of launching.
        ChatActions.inviteUser(activity, "carl@example.com", null);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(server.getUrl() + "/invite?collaborationinvite="));
        // The text is cut from the server URL onward because the link may follow other words, then
        // the query parameter is read from it.
        String payload = Uri.parse(text.substring(text.indexOf(server.getUrl()))).getQueryParameter("collaborationinvite");
        // The payload decodes as inviter then invitee joined by a colon, using URL-safe Base64
        // without padding or line wraps.
        assertEquals("ada@example.com:carl@example.com",
                new String(Base64.decode(payload, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8));
    }

    @Test
    public void dismissingAChatNotificationRemovesIt() throws Exception
    {
        android.app.NotificationManager manager = (android.app.NotificationManager) AppContext.get().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // A notification built with a channel id needs that channel to exist in the manager.
        manager.createNotificationChannel(new android.app.NotificationChannel("chats", "Chats", android.app.NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(7, new android.app.Notification.Builder(AppContext.get(), "chats").setContentTitle("Bob Builder")
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setDeleteIntent(DeleteNotificationBroadcastReceiver.createDeleteIntent(AppContext.get(), 7)).build());
        assertEquals(1, shadowOf(manager).size());

        // Sending the delete intent mimics the user swiping the notification away.
        shadowOf(manager).getNotification(7).deleteIntent.send();
        // The broadcast is delivered on the main looper, so it must be idled before the receiver
        // runs and removes notification 7.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).size());
    }
}
