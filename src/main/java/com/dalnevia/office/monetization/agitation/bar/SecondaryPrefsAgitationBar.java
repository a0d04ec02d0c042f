package com.dalnevia.office.monetization.agitation.bar;

import com.dalnevia.office.monetization.PreferenceStore;

/**
 * An agitation bar entry set through the banderol's preferences; this build sets none (see
 * FallbackAgitationBar).
 */
public class SecondaryPrefsAgitationBar extends FallbackAgitationBar
    {
    public SecondaryPrefsAgitationBar(PreferenceStore preferences)
        {
        super(preferences);
        }
    }
