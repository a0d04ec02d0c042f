package com.dalnevia.office.monetization.agitation.bar;

import com.dalnevia.office.monetization.PreferenceStore;

/**
 * The last of the agitation bar's entries, taken when no earlier one is valid. This build has no
 * message for it (nor for the entries set through the banderol's preferences, which extend it): it
 * is ready at once and never valid, so the bar stays hidden.
 */
public class FallbackAgitationBar implements AgitationBar
    {
    protected final PreferenceStore preferences;

    public FallbackAgitationBar(PreferenceStore preferences)
        {
        this.preferences = preferences;
        }

    @Override
    public void init()
        {
        }

    @Override
    public void setOnConditionsReadyListener(ConditionsReadyListener listener)
        {
        listener.onConditionsReady(this);
        }

    @Override
    public boolean areConditionsReady()
        {
        return true;
        }

    @Override
    public boolean isRunningNow()
        {
        return false;
        }

    @Override
    public boolean isValidForAgitationBar()
        {
        return false;
        }

    @Override
    public CharSequence getMessage()
        {
        return null;
        }

    @Override
    public void onShow()
        {
        }

    @Override
    public void onClick()
        {
        }

    @Override
    public void onDismiss()
        {
        }

    @Override
    public void setAgitationBarController(AgitationBarController controller)
        {
        }

    @Override
    public void clean()
        {
        }
    }
