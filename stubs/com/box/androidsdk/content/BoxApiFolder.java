package com.box.androidsdk.content;

import com.box.androidsdk.content.requests.BoxRequestsFolder;

/**
 * Box SDK stand-in: the folders api of a Box session (none can be opened here).
 */
public class BoxApiFolder {
    public BoxRequestsFolder.CreateFolder getCreateRequest(String parentId, String name) {
        return new BoxRequestsFolder.CreateFolder();
    }
}
