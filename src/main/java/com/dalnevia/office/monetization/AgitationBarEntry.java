package com.dalnevia.office.monetization;

/**
 * An entry that may show in the agitation bar (and as a notification). Its conditions (remote
 * config, server data) become ready asynchronously; the listener hears when they are.
 */
public interface AgitationBarEntry {

    interface ConditionsReadyListener {
        void onConditionsReady(AgitationBarEntry entry);
    }

    /** Sets the listener; when the conditions are ready already, it is called at once. */
    void setOnConditionsReadyListener(ConditionsReadyListener listener);

    boolean areConditionsReady();

    boolean isRunningNow();

    boolean isValidForAgitationBar();
}
