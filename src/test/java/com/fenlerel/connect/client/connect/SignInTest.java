/*
 * Signs in from the home screen. Selecting the first bottom-navigation item raises a dialog, and
 * its positive button starts the sign-in activity for a result. The test fills in the name and
 * email, clicks sign-in, hands the result back to the home screen and waits until LoginManager2
 * reports a login. startServer first clears the static self-typed fields of LoginManager2 and
 * LocalBroadcastManager and then points the preferences at a fresh CloudServer. The drawer test
 * finds the account row by its text and confirms the sign-out.
 */
package com.fenlerel.connect.client.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.dalnevia.office.PdfExportListener;
import com.dalnevia.office.files.HomeBrowserActivity;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.server.CloudServer;
import com.mb.login.LoginManager2;
import com.mb4.googlesignin.GoogleSignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Signing in to the maker's cloud from the Cloud root, against the local stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CloudServer server;

    @Before
    public void startServer() throws Exception
    {
        // The screens of earlier test classes in this JVM are never destroyed, so their account
        // listeners and sync receivers stay with these two singletons; a sign-out would reach them
        // all, each refreshing every drawer and recents list again. This test starts with fresh ones.
        for (Class<?> singleton : new Class<?>[] { LoginManager2.class, LocalBroadcastManager.class })
            for (java.lang.reflect.Field field : singleton.getDeclaredFields())
                if (field.getType() == singleton && java.lang.reflect.Modifier.isStatic(field.getModifiers()))
                {
                    field.setAccessible(true);
                    field.set(null, null);
                }
        // Port 0 lets the server take any free port, and commit writes its URL synchronously
        // before sign-in reads it.
        server = CloudServer.start(0, folder.newFolder("cloud"));
        AppContext.get().getPreferences().edit().putString(ConnectEndpoints.SERVER_URL_KEY, server.getUrl()).commit();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** Runs the main looper until the condition holds (the sign-in calls the server in the background). */
    public static void idleUntil(java.util.function.BooleanSupplier condition)
    {
        // Runs up to 100 rounds of 100 ms looper time and a 20 ms real sleep. It returns even if
        // the condition never holds, leaving the caller's asserts to fail.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                // BooleanSupplier-based waiting declares no checked exception, so the interrupt is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
        // A last idle runs anything that the completed work posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in from the Cloud root through the sign-in stand-in; gives the home screen. */
    public static HomeBrowserActivity signIn(String name, String email)
    {
        PdfExportListener.EulaSettings.setEulaAccepted();
        HomeBrowserActivity home = Robolectric.buildActivity(HomeBrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        AHBottomNavigation bar = (AHBottomNavigation) home.findViewById(com.dalnevia.libfilemng.R.id.bottom_navigation);
        // Item 0 is the Cloud root; when nobody is signed in it shows the dialog whose positive
        // button is clicked next.
        bar.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The sign-in screen is started for a result, so that result is handed back later through
        // receiveResult.
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(GoogleSignInActivity.class.getName(), picker.intent.getComponent().getClassName());
        Activity signIn = Robolectric.buildActivity(GoogleSignInActivity.class, picker.intent).setup().get();
        ((EditText) signIn.findViewById(R.id.sign_in_name)).setText(name);
        ((EditText) signIn.findViewById(R.id.sign_in_email)).setText(email);
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertTrue(signIn.isFinishing());
        shadowOf(home).receiveResult(picker.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // The result leads to a server call in the background, so the test waits until the login
        // state changes.
        idleUntil(() -> LoginManager2.get(AppContext.get()).isLoggedIn());
        return home;
    }

    @Test
    public void signInFromCloudRootAndOutFromTheDrawer()
    {
        HomeBrowserActivity home = signIn("Ada Lovelace", "ada@example.com");
        LoginManager2 login = LoginManager2.get(AppContext.get());
        assertTrue(login.isLoggedIn());
        assertEquals("Ada Lovelace", login.getUserName());
        assertEquals("ada@example.com", login.getAccountName());

        // the drawer's header shows the account; it signs out
        DrawerLayout drawer = (DrawerLayout) home.findViewById(com.dalnevia.libfilemng.R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView items = (RecyclerView) home.findViewById(com.dalnevia.libfilemng.R.id.navigation_drawer_list);
        // The RecyclerView creates child rows only after a measure and layout; the bounds are 600
        // by 1200.
        items.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 600, 1200);
        View header = null;
        // Takes the first row containing a TextView with the account's name; if there is none,
        // header stays null and performClick throws.
        for (int i = 0; i < items.getChildCount() && header == null; i++)
            if (textIn(items.getChildAt(i), "Ada Lovelace"))
                header = items.getChildAt(i);
        header.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.isLoggedIn());

        // the Cloud root asks to sign in again
        ((AHBottomNavigation) home.findViewById(com.dalnevia.libfilemng.R.id.bottom_navigation)).setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(home.getString(com.dalnevia.libfilemng.R.string.sign_in),
                prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    /** A sign-in through the picker after an earlier one through Google's web flow uses the picker's id token. */
    @Test
    public void pickerSignInAfterAWebSignIn()
    {
        // Sets the "is_web" flag in the "GoogleAlt" preferences first, so this sign-in follows an
        // earlier one through the web flow.
        com.fenlerel.prefs.PreferenceFactory.get("GoogleAlt").edit().putBoolean("is_web", true).commit();
        signIn("Ada Lovelace", "ada@example.com");
        assertTrue(LoginManager2.get(AppContext.get()).isLoggedIn());
        assertEquals("ada@example.com", LoginManager2.get(AppContext.get()).getAccountName());
    }

    /** Other clouds' sign-in can't be had here: their sign-in screen says so and closes. */
    @Test
    public void otherCloudSignInIsRefused()
    {
        // Starts the auth screen for a BoxAccount; it is expected to finish at once, cancelled,
        // and show the refusal toast.
        com.dalnevia.office.AccountAuthActivity.startBoxAuth(new com.dalnevia.office.onlineDocs.accounts.BoxAccount("bo@example.com"));
        Intent started = shadowOf(AppContext.get()).getNextStartedActivity();
        Activity auth = Robolectric.buildActivity(com.dalnevia.office.AccountAuthActivity.class, started).setup().get();
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("can't be signed in to here"));
    }

    /**
     * Searches depth-first; returns true when the view, or any view below it, is a TextView whose
     * text equals the given text exactly.
     */
    private static boolean textIn(View view, String text)
    {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (textIn(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
