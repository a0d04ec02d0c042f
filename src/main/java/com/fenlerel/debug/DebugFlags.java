package com.fenlerel.debug;

/**
 * Switches for debug logging and debug behaviour, all off in this build.
 */
public enum DebugFlags
{
    ANDROID_N_ACTIVE_WINDOW_LOGS,
    BANDEROL_LOGS,
    EDITOR_LAUNCHER_DEBUG,
    EULA_ACTIVITY_LOGS,
    GO_PREMIUM_PROMOTION_LOGS,
    LIB2_LOGS,
    LIB2_NO_CLOUDS,
    MODALTASK_MANAGER_LOGS,
    SLOW_PASTE;

    public boolean on = false;

    public static boolean isEnabled(DebugFlags flag)
    {
        return flag.on;
    }
}
