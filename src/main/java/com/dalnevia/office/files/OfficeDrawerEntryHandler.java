/*
 * Handles drawer clicks on entries whose uri marks an action, testing the entry's uri against
 * fixed IListEntry uris in turn; true means the click was taken. Most actions first close the
 * drawer through the controller's listener, then start the file browser, open the templates, start
 * the home browser in a new task, or show the account. The exchange toggle instead flips the
 * NavigationDrawer's expanded flag and refreshes the list, leaving the drawer open.
 */
package com.dalnevia.office.files;

import android.content.Intent;
import android.net.Uri;

import com.dalnevia.libfilemng.FileBrowserActivity;
import com.dalnevia.libfilemng.drawer.DrawerController;
import com.dalnevia.libfilemng.drawer.DrawerEntryHandler;
import com.dalnevia.office.filesList.IListEntry;

/**
 * Drawer entries that are actions rather than locations: Open starts the file picker, Create
 * document opens the templates, the account header shows the signed-in account (and signs out),
 * and the "more/less" toggles expand their lists. The rest goes to
 * the next handler.
 */
public class OfficeDrawerEntryHandler implements DrawerEntryHandler {

    @Override
    public boolean onEntryClicked(DrawerController controller, IListEntry entry) {
        Uri uri = entry.getUri();
        // An entry without a uri is never an action, so it is left to other handling.
        if (uri == null)
            return false;
        if (IListEntry.OPEN_URI.equals(uri)) {
            closeDrawer(controller);
            HomeBrowserActivity.browseFiles(controller.activity);
            return true;
        }
        // Opening the templates needs a FileBrowserActivity; from any other activity the click
        // falls through unhandled.
        if (IListEntry.CREATE_DOCUMENT_URI.equals(uri) && controller.activity instanceof FileBrowserActivity) {
            closeDrawer(controller);
            ((FileBrowserActivity) controller.activity).navigateTo(IListEntry.TEMPLATES_NEW_URI, null, null);
            return true;
        }
        // Skipped inside the home browser itself, so the click doesn't start a second one there.
        if (IListEntry.HOME_BROWSER_URI.equals(uri) && !(controller.activity instanceof HomeBrowserActivity)) {
            closeDrawer(controller);
            controller.activity.startActivity(HomeBrowserActivity.createBrowseIntent(IListEntry.HOME_URI, null)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        }
        if (IListEntry.ACCOUNT_URI.equals(uri)) {
            closeDrawer(controller);
            com.mb.login.LoginManager2.get(controller.activity).showAccount(controller.activity);
            return true;
        }
        if (IListEntry.EXCHANGE_URI.equals(uri) && controller instanceof NavigationDrawer) {
            NavigationDrawer drawer = (NavigationDrawer) controller;
            // Refresh rebuilds the list so the flipped state shows at once.
            drawer.exchangeExpanded = !drawer.exchangeExpanded;
            drawer.refresh();
            return true;
        }
        return false;
    }

    private static void closeDrawer(DrawerController controller) {
        // With no listener the drawer stays open, but the action still runs.
        if (controller.drawerListener != null)
            controller.drawerListener.closeDrawer();
    }
}
