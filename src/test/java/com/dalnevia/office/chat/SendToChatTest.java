/*
 * Runs with an App subclass whose initApp does nothing and with no server, so no one is signed in.
 * The first test checks that sendToChat starts ContactPickerActivity for a result with the given
 * request code and a bundle carrying the uri and source label. It then checks that the picker,
 * once only created, is already finishing as cancelled and shows the sign-in toast. The second
 * test builds a bundle directly and checks that sendBundle and uploadToCloud both return false and
 * that the callback never runs.
 */
package com.dalnevia.office.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import com.dalnevia.libfilemng.R;
import com.dalnevia.office.files.FileTypeUtils;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.fenlerel.connect.common.io.ApiException;
import com.mb.login.ApiCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * "Send to chat" from a recent file on the home screen: the contact picker opens with the file,
 * and with no one signed in it asks to sign in and closes without a result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SendToChatTest.App.class)
public class SendToChatTest
{
    public static class App extends AppContext
    {
        @Override protected void initApp() { }
    }

    @Test
    public void sendToChatWhenNotSignedInAsksToSignIn()
    {
        Activity home = Robolectric.setupActivity(Activity.class);
        // The uri is only parsed; no file has to exist, since the test only checks that it is
        // passed through.
        Uri uri = Uri.parse("file:///sdcard/Documents/report.docx");

        ChatActions.sendToChat(home, uri, 200, "Recent files", "report.docx", FileTypeUtils.getChatFileTypes());

        // The shadow records the started intent and its request code instead of launching
        // anything.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ContactPickerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(200, started.requestCode);
        // The bundle travels as a Serializable extra under "chatBundle"; its uri and _flurrySource
        // must equal what was given to sendToChat.
        ChatBundle bundle = (ChatBundle) started.intent.getSerializableExtra("chatBundle");
        assertEquals(uri, bundle.getUri());
        assertEquals("Recent files", bundle._flurrySource);

        // Only onCreate runs, so finishing already here shows the sign-in check happens during
        // creation.
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, started.intent).create().get();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertEquals(picker.getString(R.string.chats_sign_in_needed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingWithoutChatServiceIsRefusedAndNoAnswerComes()
    {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals but may still write into the array.
        final boolean[] answered = new boolean[1];
        ChatBundle bundle = ChatActions.createBundle(Uri.parse("file:///sdcard/a.pdf"), "a.pdf", "application/pdf", "Recent files", 7L);

        boolean sent = ChatActions.sendBundle(bundle, new ApiCallback<GroupProfile>()
        {
            @Override
            public void onSuccess(GroupProfile result)
            {
                answered[0] = true;
            }

            @Override
            public void onError(ApiException exception)
            {
                answered[0] = true;
            }
        });

        // Both callback methods set the same flag, so false means neither ran by the time
        // sendBundle returned.
        assertFalse(sent);
        assertFalse(answered[0]);
        // uploadToCloud, given null for its first and last arguments, also refuses.
        assertFalse(ChatActions.uploadToCloud(null, bundle, null));
    }
}
