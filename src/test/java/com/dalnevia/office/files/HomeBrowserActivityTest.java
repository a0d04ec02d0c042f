/*
 * Builds the home activity once and checks its three surfaces in turn: the fragment in the content
 * container, the drawer list, then the bottom bar. For the bar, roots other than the home list are
 * selected while signed out; the test expects a dialog each time, dismisses it with its negative
 * button and checks that the content container still holds the home list. The idle helper runs the
 * main looper between steps so posted and delayed work settles.
 */
package com.dalnevia.office.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.dalnevia.office.PdfExportListener;
import com.dalnevia.office.fragment.recentfiles.OsHomeFragment;
import com.dalnevia.office.officeCommon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The home screen: Home list in the content area, the drawer, and the Cloud/Home/Chats bar. */
@RunWith(RobolectricTestRunner.class)
public class HomeBrowserActivityTest
{
    private static void idle()
    {
        // Advances the main looper's clock by one second, running the tasks due in that span,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void homeShowsListDrawerAndRootsAskSignInWhenSignedOut()
    {
        PdfExportListener.EulaSettings.setEulaAccepted();
        HomeBrowserActivity home = Robolectric.buildActivity(HomeBrowserActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();

        Fragment content = home.getSupportFragmentManager().findFragmentById(R.id.content_container);
        // String.valueOf supplies the fragment found, or null, as the failure message.
        assertTrue(String.valueOf(content), content instanceof OsHomeFragment);

        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so its open state can be checked right
        // after idling.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        RecyclerView items = (RecyclerView) home.findViewById(R.id.navigation_drawer_list);
        assertTrue(items.getAdapter().getItemCount() > 0);
        drawer.closeDrawer(GravityCompat.START, false);

        AHBottomNavigation bar = (AHBottomNavigation) home.findViewById(R.id.bottom_navigation);
        assertEquals(3, bar.getItemsCount());

        // Indices 0 and 2 are the outer items of the bar's three; index 1 is the home list already
        // shown.
        for (int root : new int[] { 0, 2 })
        {
            bar.setCurrentItem(root);
            idle();
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertNotNull(prompt);
            assertTrue(prompt.isShowing());
            ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof OsHomeFragment);
        }
    }
}
