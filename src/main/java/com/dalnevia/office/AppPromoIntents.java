package com.dalnevia.office;

import android.content.Intent;
import android.net.Uri;

/**
 * Intents that offer another app of the maker: a VIEW of its store page, with the product's name
 * and icon for the offer screen.
 */
public final class AppPromoIntents {

    private AppPromoIntents() {
    }

    public static Intent createInstallIntent(Uri storeUri, String fallbackUrl, String appName, int iconResId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, storeUri);
        intent.putExtra("app_name", appName);
        intent.putExtra("com.fenlerel.producticon", iconResId);
        if (fallbackUrl != null)
            intent.putExtra("fallbackUri", fallbackUrl);
        return intent;
    }
}
