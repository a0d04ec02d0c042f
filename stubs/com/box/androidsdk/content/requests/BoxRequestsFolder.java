package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.models.BoxFolder;

/**
 * Box SDK stand-in: requests about folders. Box can't be reached here, so sending one fails.
 */
public final class BoxRequestsFolder {
    private BoxRequestsFolder() {
    }

    public static class CreateFolder {
        public CreateFolder setFields(String... fields) {
            return this;
        }

        public BoxFolder send() throws java.io.IOException {
            throw new java.io.IOException("Box can't be reached here");
        }
    }
}
