/*
 * Replaces the parent banner's fallback view with a layout whose root and inner button both start
 * the go-premium activity.
 */
package com.mb.android.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.fenlerel.office.common.R;
import com.dalnevia.office.GoPremium.BaseGoPremiumActivity;

public class SmartAdBannerFC extends SmartAdBanner {

    public SmartAdBannerFC(Context context) {
        super(context);
    }

    @Override
    protected View createMsAdView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View msAd = inflater.inflate(R.layout.ad_layout_failback_gopro, null);

        msAd.setOnClickListener(view -> openGoPremium());
        // The inner button gets the same action as the root, so a tap on either starts the
        // activity with the "Remove Ads banner" source string.
        msAd.findViewById(R.id.failback_gopro_btn).setOnClickListener(view -> openGoPremium());

        msAd.setVisibility(View.GONE);
        return msAd;
    }

    private void openGoPremium() {
        BaseGoPremiumActivity.startGoPremiumFCActivity(getContext(), "Remove Ads banner");
    }
}
