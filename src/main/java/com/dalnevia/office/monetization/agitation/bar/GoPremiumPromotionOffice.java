package com.dalnevia.office.monetization.agitation.bar;

import android.app.Activity;
import android.content.ComponentName;

import com.dalnevia.office.GoPremium.GoPremium;
import com.dalnevia.office.monetization.GoPremiumPromotion;
import com.dalnevia.office.monetization.PreferenceStore;

/**
 * The office app's Go Premium promotion (GoPremiumPromotion.createInstance loads it by name): its
 * settings come from the remote config, and a click opens the Go Premium screen on the promotion's
 * page.
 */
public class GoPremiumPromotionOffice extends GoPremiumPromotion
    {
    public GoPremiumPromotionOffice(PreferenceStore preferenceStore)
        {
        super(preferenceStore);
        }

    @Override
    protected ComponentName getGoPremiumComponent()
        {
        return GoPremium.getGoPremiumComponent(null);
        }

    @Override
    public void startGoPremiumActivity(String from)
        {
        Activity a = activity;
        if (a != null)
            GoPremium.start(a, null, getPage(), from);
        }
    }
