package com.dalnevia.office.files;

import com.dalnevia.libfilemng.BrowserController;
import com.dalnevia.libfilemng.FileBrowserActivity;

/**
 * The office browser's options menu; the location fragments add their own items.
 */
public class OfficeBrowserController extends BrowserController {

    public OfficeBrowserController(FileBrowserActivity activity) {
        super(activity);
    }
}
