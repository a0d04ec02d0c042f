/*
 * A variant of AdContainer whose provider result depends on the remote flag
 * admobFBUseNativeAdvanced: the native-advanced result when it is set, the default banner result
 * otherwise. getAdProviderResult stores the flag in useNativeAdvanced and showBanner reads it, so
 * each showBanner call follows the most recent lookup. In native mode the banner is built by
 * createNativeAdViewAdvanced at the BANNER position with no network check; otherwise the base
 * showBanner runs.
 */
package com.mb.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;

import com.fenlerel.config.RemoteConfig;
import com.dalnevia.office.logging.AppLogger;

public class AdContainerFB extends AdContainer {

    /**
     * Written by getAdProviderResult and read by showBanner; false until the first lookup.
     */
    boolean useNativeAdvanced = false;
    private String page = null;

    public AdContainerFB(Context context) {
        super(context);
    }

    public AdContainerFB(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdContainerFB(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AdLogic.AdResult getAdProviderResult() {
        useNativeAdvanced = RemoteConfig.getBoolean("admobFBUseNativeAdvanced", false);
        return (useNativeAdvanced) ? AdLogicFactory.getNativeAdvancedResult() : AdLogicFactory.getDefaultBannerResult();
    }

    @Override
    protected final synchronized void showBanner(AdLogic.AdResult res) {
        // Type 6 results are rewrapped with the same type and id plus the page; page stays null
        // unless setPage runs before the banner loads.
        if (res.getAdType() == 6) {
            res = new AdLogicFactory.FailbackResult(res.getAdType(), res.getAdId(), page);
        }
        if (useNativeAdvanced) {
            if (adLogic == null) {
                AppLogger.log(Log.DEBUG, AdLogicFactory.LOG_TAG,
                        "Cannot create adLogic");
            } else {
                if (res.isValid()) {
                    if (bannerView != null) {
                        return;
                    }
                    listener = new BannerListener();
                    bannerView = adLogic.createNativeAdViewAdvanced(getContext(), res, listener, AdLogic.NativeAdPosition.BANNER);
                    if (bannerView != null) {
                        AppLogger.log(Log.DEBUG, AdLogicFactory.LOG_TAG,
                                "Show banner");
                        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                        // Index 0 keeps the banner below the fallback child in drawing order, as
                        // in the base class.
                        addView(bannerView, 0, lp);
                    } else {
                        AppLogger.log(Log.DEBUG, AdLogicFactory.LOG_TAG, "Cannot show banner");
                    }

                } else {
                    AppLogger.log(Log.DEBUG, AdLogicFactory.LOG_TAG, "Skip banner");
                }
            }
        } else {
            super.showBanner(res);
        }
    }

    public void setPage(String page) {
        this.page = page;
    }

    @Override
    protected String getBannerPlace() {
        return "ad_banner_fb";
    }
}
