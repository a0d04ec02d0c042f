package com.fenlerel.box;

import com.box.androidsdk.content.BoxApiFolder;

/**
 * Box stand-in: the paged listing of a Box folder (Box can't be reached here).
 */
public class BoxFolderListing {
    public BoxFolderListing(BoxApiFolder api, String folderId) {
    }
}
