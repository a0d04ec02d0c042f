package com.dalnevia.office.googleAnaliticsTracker;

/**
 * Analytics stand-in: statistics events. Nothing is sent.
 */
public final class StatManager
    {
    private StatManager()
        {
        }

    /** An event of the program (a module opened, ...), by its number. */
    public static void onEvent(int event)
        {
        }

    public static void trackEvent(StatArg.Category.ModuleType type, String action, String label)
        {
        }

    public static void track(StatArg.Category.ModuleType type, String action, String label)
        {
        }

    /** A document opened in an editor, with its file extension when known. */
    public static void trackOpen(android.app.Activity activity, String extension)
        {
        }

    public static void trackOpen(android.app.Activity activity)
        {
        }

    public static void setStatus(int status)
        {
        }

    public static void send(String category, String action, String label)
        {
        }

    public static void trackNotification(int count)
        {
        }

    public static void reportEvent(int count)
        {
        }

    /** The module that statistics are kept for: none here. */
    public static String getModuleName()
        {
        return null;
        }

    /** The statistics state to carry to another screen: none. */
    public static java.io.Serializable getStatInfo()
        {
        return null;
        }

    public static void restore(java.io.Serializable statInfo)
        {
        }
    
    public static void reportStatInfo(java.io.Serializable statInfo)
        {
        }
    
    /** The store referrer tag of store links: none. */
    public static String getReferrer()
        {
        return null;
        }
}
