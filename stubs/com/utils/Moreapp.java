// Stand-in for the injected promo code's helpers (com.utils): whether a promoted app is installed.
package com.utils;

import android.content.Context;

public final class Moreapp {

    private Moreapp() {
    }

    public static boolean installed(String packageName, Context context) {
        return Utils.checkInstalled(packageName, context);
    }
}
