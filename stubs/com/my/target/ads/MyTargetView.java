package com.my.target.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in of the myTarget SDK (the ad SDK is not part of this build): only the members the app calls; there
 * is no ad network, so nothing loads and nothing is shown.
 */
public class MyTargetView extends FrameLayout {
    public interface MyTargetViewListener {
        void onLoad(MyTargetView view);

        void onNoAd(String reason, MyTargetView view);

        void onClick(MyTargetView view);
    }

    public MyTargetView(Context context) {
        super(context);
    }

    public void init(int slotId, int adSize, boolean refresh) {
    }

    public void setListener(MyTargetViewListener listener) {
    }

    public void load() {
    }

    public void destroy() {
    }
}
