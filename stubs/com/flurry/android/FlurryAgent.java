// Stand-in for the Flurry analytics SDK (com.flurry.android): starting a session does nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static final class Builder {
        public void build(Context context, String apiKey) {
        }
    }
}
