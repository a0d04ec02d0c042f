package unnamed;

import android.content.Context;
import android.provider.Settings;
import android.view.ViewGroup;

import com.aerserv.sdk.AerServEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.Properties;

/**
 * Stand-in of the ad mediation SDK (its package name is scrambled in the code that calls it, and
 * the SDK is not part of this build): only the members the adapters call. A request's Properties carry the "context", the "viewGroup" the banner goes into, the
 * "providerListener", the partner's settings ("partnerProperties", JSON) and "debug". No mediation
 * runs here, so nothing creates a provider.
 */
public abstract class AerServPartnerProvider implements BannerAdProvider {

    /** Told what the partner's banner does. */
    public interface ProviderListener {
        void onAdImpression();

        void onAdClicked();

        void onAdExpanded();

        void onAdCollapsed();

        void onExpanded();

        void onCollapsed();

        void onUserLeftApplication();
    }

    private final String name;
    private final long timeout;
    private Context context;
    private JSONObject partnerProperties;
    private boolean debug;
    protected ViewGroup viewGroup;
    protected ProviderListener providerListener;

    protected AerServPartnerProvider(String name, long timeout) {
        this.name = name;
        this.timeout = timeout;
    }

    /** Fails when the partner SDK's class is not in the app. */
    public static void checkDependency(String className) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(className + " is missing", e);
        }
    }

    public void initNewInstance(Properties p) {
        configureRequest(p);
        try {
            initializePartnerAd();
        } catch (JSONException e) {
            AerServLog.log(AerServLog.LogLevel.ERROR, name, "cannot initialize", e);
        }
    }

    public void initExistingInstance(Properties p) {
        configureRequest(p);
    }

    public void configureRequest(Properties p) {
        context = (Context) p.get("context");
        viewGroup = (ViewGroup) p.get("viewGroup");
        providerListener = (ProviderListener) p.get("providerListener");
        partnerProperties = (JSONObject) p.get("partnerProperties");
        debug = Boolean.TRUE.equals(p.get("debug"));
    }

    /** The partner's setting; a required one that is missing fails. */
    protected String getProperty(String key, boolean required) throws JSONException {
        if (partnerProperties == null || !partnerProperties.has(key)) {
            if (required) {
                throw new JSONException(key + " is missing");
            }
            return null;
        }
        return partnerProperties.getString(key);
    }

    protected Context getContext() {
        return context;
    }

    protected boolean isDebug() {
        return debug;
    }

    protected void onAerServEvent(AerServEvent event, Object data) {
        AerServLog.log(AerServLog.LogLevel.DEBUG, name, event.toString());
    }

    /** The device's Android id, MD5-hashed in upper-case hex (how ad SDKs name test devices). */
    protected String makeUpperCaseMD5AndroidId() {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(String.valueOf(id).getBytes("UTF-8"))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public abstract void initializePartnerAd() throws JSONException;

    /** Whether the partner tells of impressions itself. */
    public boolean supportAdImpressionCallBack() {
        return false;
    }

    public abstract boolean hasPartnerAdLoadFailedDueToConnectionError();
}
