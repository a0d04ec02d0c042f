// Stand-in for injected promo code placed under a support-library package name (it is not part
// of the support library): HomeBrowserActivity and ExcelViewer call views.start(). It does nothing.
package android.support.v4.compat;

public final class views
{
    private views()
    {
    }

    public static void start()
    {
    }
}
