package com.dalnevia.libfilemng;

import android.view.Menu;
import android.view.MenuItem;

/**
 * The browser activity's options menu, made by FileBrowserActivity.createController.
 */
public class BrowserController {

    public BrowserController(FileBrowserActivity activity) {
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * @return true when the item was handled here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
