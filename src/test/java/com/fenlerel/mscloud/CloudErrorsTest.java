/*
 * Checks how the cloud and chat clients report failures against a CloudServer run for each test in
 * a temporary folder. The app is pointed at that server and signed in before every test. One test
 * overwrites the saved token, one points the app at a path the server does not serve, and one
 * uploads from a stream that throws partway. Each then checks the error that comes back, and
 * afterwards the sign-in state or the drive's contents.
 */
package com.fenlerel.mscloud;

import static com.fenlerel.connect.client.connect.SignInTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.chat.ChatActions;
import com.dalnevia.office.chat.ChatBundle;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.CloudAccountUtils;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.client.connect.ConnectEndpoints;
import com.fenlerel.connect.client.connect.SignInTest;
import com.fenlerel.connect.common.beans.AccountProfile;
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
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;

/** What the cloud client does when the server refuses the token, answers with an error, or an upload breaks off. */
@RunWith(RobolectricTestRunner.class)
public class CloudErrorsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CloudServer server;

    @Before
    public void startServerAndSignIn() throws Exception
    {
        server = CloudServer.start(0, folder.newFolder("cloud"));
        AppContext.get().getPreferences().edit().putString(ConnectEndpoints.SERVER_URL_KEY, server.getUrl()).commit();
        // Every test starts signed in, so failures come from the server's replies and not from a
        // missing session.
        SignInTest.signIn("Ada Lovelace", "ada@example.com");
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /**
     * The signed-in account's root in the drive, where the tests list and upload.
     */
    private static Uri drive()
    {
        return CloudAccountUtils.getAccountUri("ada@example.com");
    }

    @Test
    public void aTokenTheServerNoLongerKnowsSignsOutAndAsksToSignInAgain()
    {
        // the server forgets the session (as when it expires)
        AppContext.get().getSharedPreferences("login_account", Context.MODE_PRIVATE).edit().putString("token", "expired").commit();
        // fail() throws an AssertionError, which the catch below does not take, so a listing that
        // succeeds fails the test.
        try
        {
            FileEntryFactory.getAccountOperations().enumAccountImpl(drive(), false);
            fail();
        }
        catch (ApiException e)
        {
            assertEquals(ApiErrorCode.invalidToken, e.getApiErrorCode());
        }
        // A refused token signs the user out and marks the account as needing sign-in again, and
        // the chat API is gone too.
        LoginManager2 login = LoginManager2.get(AppContext.get());
        assertFalse(login.isLoggedIn());
        assertTrue(login.needsReauthentication());
        assertEquals(null, login.getChatApi());
    }

    @Test
    public void aServerErrorReplyReachesTheCallback()
    {
        // Points the app at a path under the server that serves nothing, so calls get an error
        // reply rather than no connection at all.
        AppContext.get().getPreferences().edit().putString(ConnectEndpoints.SERVER_URL_KEY, server.getUrl() + "/no-such-service").commit();
        ChatBundle bundle = new ChatBundle();
        bundle._operation = 1;
        // One recipient in the bundle.
        bundle._chatIds = new HashSet<>(Collections.singletonList(new AccountProfile("bob@example.com", "Bob", null)));
        // A one-element array, so the anonymous callback can hand the error back to the test.
        final ApiException[] error = new ApiException[1];
        // sendBundle returning true only means the request was accepted; the error arrives later
        // through onError.
        assertTrue(ChatActions.sendBundle(bundle, new ApiCallback<GroupProfile>()
        {
            @Override
            public void onSuccess(GroupProfile result)
            {
                fail();
            }

            @Override
            public void onError(ApiException exception)
            {
                error[0] = exception;
            }
        }));
        idleUntil(() -> error[0] != null);
        // A server error reaches the callback as serverError, and unlike a refused token it leaves
        // the user signed in.
        assertEquals(ApiErrorCode.serverError, error[0].getApiErrorCode());
        assertTrue(LoginManager2.get(AppContext.get()).isLoggedIn());
    }

    @Test
    public void anUploadThatBreaksOffLeavesNoFile() throws Exception
    {
        // Returns 'x' for the first 300 * 1024 = 307200 reads and throws on the next one, so the
        // upload fails after part of its body is sent.
        InputStream breaking = new InputStream()
        {
            int sent;

            @Override
            public int read() throws IOException
            {
                if (sent++ >= 300 * 1024)
                    throw new IOException("the disk went away");
                return 'x';
            }
        };
        try
        {
            FileEntryFactory.uploadFile(drive(), "big.bin", breaking, null, null, null);
            fail();
        }
        catch (IOException e)
        {
            // The stream's own exception comes out of uploadFile with its message unchanged.
            assertEquals("the disk went away", e.getMessage());
        }
        // Nothing is left in the drive's root after the break.
        assertEquals(0, ((Object[]) FileEntryFactory.getAccountOperations().enumAccountImpl(drive(), false)).length);

        // The same name can be uploaded again afterwards; the listing then shows 9 bytes, the
        // length of small now.
        IListEntry again = FileEntryFactory.uploadFile(drive(), "big.bin",
                new ByteArrayInputStream("small now".getBytes(StandardCharsets.UTF_8)), null, null, null);
        assertNotNull(again);
        assertEquals(9, ((IListEntry[]) FileEntryFactory.getAccountOperations().enumAccountImpl(drive(), false))[0].getSize());
    }
}
