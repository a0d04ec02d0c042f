package com.dalnevia.office;

import android.content.Intent;
import android.net.Uri;

/**
 * Intents that offer another app of the maker: the offer screen (BottomOfferOtherActivity) with
 * the product's name and icon, whose install button opens the store page.
 */
public final class AppPromoIntents {

    private AppPromoIntents() {
    }

    public static Intent createInstallIntent(Uri storeUri, String fallbackUrl, String appName, int iconResId) {
        Intent intent = new Intent(com.fenlerel.android.AppContext.get(), com.dalnevia.office.ui.BottomOfferOtherActivity.class);
        intent.setData(storeUri);
        // no other app to choose: the offer shows only its install button
        intent.putExtra("com.fenlerel.showChooser", false);
        intent.putExtra("app_name", appName);
        intent.putExtra("com.fenlerel.producticon", iconResId);
        if (fallbackUrl != null)
            intent.putExtra("fallbackUri", fallbackUrl);
        return intent;
    }
}
