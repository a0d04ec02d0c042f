// Stand-in for the injected promo code's helpers (com.utils): resources looked up by name in the
// app's package (0 when there is none).
package com.utils;

import android.content.Context;

public final class ModUtils {

    private ModUtils() {
    }

    public static int getIdLayout(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int findViewId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getIdDrawable(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
