package com.fenlerel.util;

/**
 * How the device runs the app's activities.
 */
public final class DeviceModeUtils
{
    private static final DeviceModeUtils INSTANCE = new DeviceModeUtils();

    /**
     * True where every document has to stay in the launching task instead of a task of its own.
     * No device is recognised as such here, so each document gets its own task.
     */
    public final boolean singleTaskMode;

    private DeviceModeUtils()
    {
        singleTaskMode = false;
    }

    public static DeviceModeUtils getInstance()
    {
        return INSTANCE;
    }
}
