package com.mb.mon.dormant;

/**
 * Promo stand-in: reminders sent to users who have not opened the app for a while. None is
 * scheduled here.
 */
public final class DormantUserNotification
    {
    private static final DormantUserNotification INSTANCE = new DormantUserNotification();

    private DormantUserNotification()
        {
        }

    public static DormantUserNotification getInstance()
        {
        return INSTANCE;
        }
    }
