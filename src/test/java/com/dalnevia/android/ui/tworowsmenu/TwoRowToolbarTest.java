/*
 * Drives an editor's two-row toolbar under Robolectric. A helper opens a text file in an editor
 * activity, hooks a listener that records the titles of tapped items, and fills the ribbon's menu
 * with two tabs. Each test then looks up item views by id. The default configuration checks the
 * phone layout, and the tests with the large-landscape qualifiers check the tablet layout. Every
 * step that changes the toolbar is followed by idle() so posted work runs before the assertions.
 */
package com.dalnevia.android.ui.tworowsmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.dalnevia.office.EditorLauncherTest;
import com.dalnevia.office.slots.WordSlotActivity0;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.TwoRowFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * An editor's menu in the host's two-row toolbar: its tabs show as a spinner on phones and as a
 * row of tabs on tablets; the selected tab's items show in the row under them and a tap on one
 * reaches the editor's listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EditorLauncherTest.App.class)
public class TwoRowToolbarTest
{
    /**
     * Ids of the two tabs and two of their items, used both to build the menu and to find the
     * views; the Italic item's id is written inline.
     */
    private static final int HOME = 1001, INSERT = 1002, BOLD = 2001, PICTURE = 2003;

    /**
     * Titles of tapped items in order; JUnit makes a new test instance for each test, so each test
     * starts with it empty.
     */
    private final List<String> heard = new ArrayList<String>();

    private static void idle()
    {
        // Runs the main-looper tasks due within the next two seconds of looper time, so posted
        // layout work is done before views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** An editor (the Word slot's) with a two-tab menu in its ribbon. */
    private ToolbarMenu openEditorWithMenu() throws Exception
    {
        // The activity needs a document in its launch intent, so a tiny file is written to the
        // app's files folder first.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("Hi".getBytes("UTF-8"));
        out.close();
        FileOpenActivity host = Robolectric.buildActivity(WordSlotActivity0.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        idle();
        MenuToolbar ribbon = ((TwoRowFragment<?>) host.getContentFragment()).getTwoRowToolbar().getRibbon();
        ribbon.setListener(new ToolbarMenu.MenuListener()
        {
            public void onItemSelected(MenuItem item, View view) { heard.add(item.getTitle().toString()); }
            public void onMenuCreated(Menu menu, int rowIdx) { }
            public void onMenuPrepared(Menu menu) { }
            public void onMenuClosed(Menu menu) { }
            public void onShown() { }
            public void onHidden() { }
            public void onMenuUpdated(Menu menu) { }
        });
        ToolbarMenu menu = ribbon.getTwoRowMenuHelper().menu;
        SubMenu home = menu.addSubMenu(0, HOME, 0, "Home");
        home.add(0, BOLD, 0, "Bold");
        home.add(0, 2002, 1, "Italic");
        menu.addSubMenu(0, INSERT, 1, "Insert").add(0, PICTURE, 0, "Picture");
        ribbon.onRowChanged(1, null);
        idle();
        return menu;
    }

    @Test
    public void phoneShowsTabsInASpinnerOverTheSelectedRow() throws Exception
    {
        ToolbarMenu menu = openEditorWithMenu();
        // On a phone the tab has no view of its own, because the tabs live in a spinner; only the
        // selected tab's items have views.
        assertTrue(menu.findItemView(HOME) == null);
        assertTrue(menu.findItemView(BOLD).isShown());
        menu.findItemView(BOLD).performClick();
        assertEquals("[Bold]", heard.toString());

        menu.selectTab(INSERT);
        idle();
        assertTrue(menu.findItemView(PICTURE).isShown());
        assertFalse(menu.findItemView(BOLD).isShown());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-xlarge-land-mdpi")
    public void tabletShowsARowOfTabs() throws Exception
    {
        ToolbarMenu menu = openEditorWithMenu();
        View insert = menu.findItemView(INSERT);
        assertTrue(insert.isShown() && menu.findItemView(HOME).isShown());

        insert.performClick();
        idle();
        assertTrue(menu.findItemView(PICTURE).isShown());
        menu.findItemView(PICTURE).performClick();
        assertEquals("[Picture]", heard.toString());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-xlarge-land-mdpi")
    public void tabsAreLaidOutAgainAfterATabAskedForWhileTheToolbarWasDisabled() throws Exception
    {
        ToolbarMenu menu = openEditorWithMenu();
        // The tab is asked for while the toolbar is disabled, then hidden, then the toolbar is
        // enabled again; Insert at left 0 shows the row was laid out afresh without the hidden
        // Home tab.
        MenuToolbar ribbon = menu.helper.toolbar;
        ribbon.setAllItemsEnabled(false);
        menu.selectTab(HOME);
        idle();
        menu.findItem(HOME).setVisible(false);
        ribbon.setAllItemsEnabled(true);
        idle();
        assertEquals(0, menu.findItemView(INSERT).getLeft());
    }
}
