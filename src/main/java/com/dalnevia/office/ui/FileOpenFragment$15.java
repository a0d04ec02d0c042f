package com.dalnevia.office.ui;

import android.widget.FrameLayout;

import com.mb.android.ads.AdContainer;
import com.mb.android.ads.AdLogicFactory;
import com.dalnevia.office.officeCommon.R;

/**
 * Resumes ads for the fragment. It does nothing once the fragment has no activity.
 */
final class FileOpenFragment$15
        implements
        Runnable
{
    final FileOpenFragment this$0;

    @Override
    public final void run()
    {
        if (this$0.activity == null)
            return;

        if (!AdLogicFactory.isBannerEnabled() || this$0.adView == null)
        {
            AdContainer.resumeAds(this$0.activity);
        }
        else
        {
            // The banner is attached only once, and adView must be a FrameLayout for this cast. A
            // missing container still leaves it initialised and resumed.
            if (!this$0.adView.isBannerAttached()) {
                FrameLayout layout = (FrameLayout) this$0.activity.findViewById(R.id.ad_banner_container);
                if (layout != null)
                    layout.addView((FrameLayout)this$0.adView);
            }
            this$0.adView.initIfNotInit();
            this$0.adView.resume(this$0.activity);
        }
    }

    FileOpenFragment$15(FileOpenFragment fragment)
    {
        this$0 = fragment;
    }
}
