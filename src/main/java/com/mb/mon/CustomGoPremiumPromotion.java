package com.mb.mon;

import com.fenlerel.config.RemoteConfig;
import com.dalnevia.office.monetization.agitation.bar.GoPremiumPromotionOffice;

/**
 * A Go Premium promotion switched on for a campaign by the remote config; while it is on it is
 * today's promotion instead of the regular one (GoPremiumPromotion.createTodaysPromotion). It has
 * no stored close state.
 */
public class CustomGoPremiumPromotion extends GoPremiumPromotionOffice
    {
    static final String CONFIG_ACTIVE = "custom_go_premium_promotion_active";

    public CustomGoPremiumPromotion()
        {
        super(null);
        }

    public static boolean isActive()
        {
        return RemoteConfig.getBoolean(CONFIG_ACTIVE, false);
        }
    }
