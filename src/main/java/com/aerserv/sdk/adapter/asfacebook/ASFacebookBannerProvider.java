/*
 * Adapts a Facebook Audience Network banner to the same partner-provider contract. getInstance
 * keeps one shared provider, and loadPartnerAd reads the placement id and size from the request
 * properties, then builds, attaches and loads the AdView on the main looper. Listener callbacks
 * record load, failure and connection-error flags that the has... methods report, and forward
 * impressions to providerListener and clicks as AD_CLICKED events. configureRequest resets the
 * flags, and terminatePartnerAd and onError both destroy the view through cleanupAd.
 */
package com.aerserv.sdk.adapter.asfacebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.aerserv.sdk.AerServEvent;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.util.Properties;

import org.json.JSONException;

import unnamed.AerServLog;
import unnamed.AerServLog.LogLevel;
import unnamed.AerServPartnerProvider;
import unnamed.BannerAdProvider;

public class ASFacebookBannerProvider extends AerServPartnerProvider {

	private static final String LOG_TAG = ASFacebookBannerProvider.class.getSimpleName();

	/**
	 * These are the accepted values of the FacebookBannerAdSize property, matched exactly and
	 * case-sensitively by convertAdPropertyToAdSize.
	 */
	private static final String BANNER_320_50_STR = "BANNER_320_50";
	private static final String INTERSTITIAL_STR = "INTERSTITIAL";
	private static final String BANNER_HEIGHT_50_STR = "BANNER_HEIGHT_50";
	private static final String BANNER_HEIGHT_90_STR = "BANNER_HEIGHT_90";
	private static final String RECTANGLE_HEIGHT_250_STR = "RECTANGLE_HEIGHT_250";
	
	private static ASFacebookBannerProvider instance = null;

	private static final Object monitor = new Object();

	/**
	 * placementId and bannerAdSize are written by loadPartnerAd before posting and read by the
	 * posted runnable when it runs.
	 */
	private String placementId = null;
	private AdView adView = null;
	private AdSize bannerAdSize = null;
	private boolean adLoaded = false;
	private boolean adFailed = false;
	private boolean adLoadedFailedDueToConectionError = false;

	private ASFacebookBannerProvider() {
		super("Facebook", 6000L);
	}

	/** Ensures that the class is actually implemented and returns the shared
	 * provider instance configured with the given properties.
	 * @param p The properties of the request
	 * @return A valid ASFacebookBannerProvider
	 */
	public static BannerAdProvider getInstance(Properties p) {
		final String nameOfClassUsedFromDependency = "com.facebook.ads.AdView";
		AerServPartnerProvider.checkDependency(nameOfClassUsedFromDependency);

		// The first call builds and initialises the shared instance; later calls reuse it with the
		// new properties.
		synchronized(monitor) {
			if (instance == null) {
				instance = new ASFacebookBannerProvider();
				instance.initNewInstance(p);
			} else {
				instance.initExistingInstance(p);
			}
		}

		return instance;
	}

	@Override
	public void initializePartnerAd() {
	}

	@Override
	public void configureRequest(Properties p) {
		super.configureRequest(p);

		adLoaded = false;
		adFailed = false;
		adLoadedFailedDueToConectionError = false;
	}

	@Override
	public void loadPartnerAd() {

		AerServLog.log(LogLevel.DEBUG, LOG_TAG, "Attempting to load Facebook banner.");

		try {
			placementId = getProperty("FacebookPlacementId", true);
			
			//
			// The default banner size for Facebook is 50 DP!
			//
			bannerAdSize = AdSize.BANNER_HEIGHT_50;
			
			// A null or unrecognised size value keeps the 50 dp default; for example
			// "banner_height_90" fails the case-sensitive match and is ignored.
			String bannerAdSizeString = getProperty("FacebookBannerAdSize", false);
			if (bannerAdSizeString != null && convertAdPropertyToAdSize(bannerAdSizeString) != null) {
				bannerAdSize = convertAdPropertyToAdSize(bannerAdSizeString);
			}
		} catch (JSONException e) {
			// A missing placement id marks the load as failed and returns.
			AerServLog.log(LogLevel.WARNING, LOG_TAG, "Error getting Facebook Placement Id: ", e);
			adFailed = true;
			return;
		}

		// Creating, attaching and loading the view are posted to the main looper, so they run on
		// the UI thread after loadPartnerAd has returned.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				adView = new AdView(getContext(), placementId, bannerAdSize);
				adView.setAdListener(new AdListener() {

					@Override
					public void onLoggingImpression(Ad ad) {
						AerServLog.log(LogLevel.DEBUG, LOG_TAG, "Facebook onLoggingImpression()");
						providerListener.onAdImpression();
					}

					@Override
					public void onError(Ad ad, AdError error) {
						AerServLog.log(LogLevel.DEBUG, LOG_TAG, "Facebook onError(): " + error.getErrorMessage());
						// Any error marks a failure, only NETWORK_ERROR_CODE also flags a
						// connection error, and the view is destroyed at once.
						adFailed = true;

						if (error.getErrorCode() == AdError.NETWORK_ERROR_CODE) {
							adLoadedFailedDueToConectionError = true;
						}

						cleanupAd();
					}

					@Override
					public void onAdLoaded(Ad ad) {
						AerServLog.log(LogLevel.DEBUG, LOG_TAG, "Facebook onAdLoaded()");
						adLoaded = true;
					}

					@Override
					public void onAdClicked(Ad ad) {
						AerServLog.log(LogLevel.DEBUG, LOG_TAG, "Facebook onAdClicked()");
						onAerServEvent(AerServEvent.AD_CLICKED, null);
					}
				});

				// Debug mode reads a device hash from the FBAdPrefs shared preferences and
				// registers it as a test device if present; otherwise the global test-device list
				// is cleared, so an earlier debug request does not carry over.
				if (isDebug()) {
					SharedPreferences preferences = getContext().getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE);
					final String testDevice = preferences.getString("deviceIdHash", null);
					AerServLog.log(LogLevel.DEBUG, LOG_TAG, "Debug is enabled, adding the deviceId" + testDevice + " as a test device.");
					if (testDevice != null) {
						AdSettings.addTestDevice(testDevice);
					}
				} else {
					AdSettings.clearTestDevices();
				}

				// The view is attached to the container before loading starts, unlike the AdMob
				// adapter, which attaches only once the ad has loaded.
				viewGroup.addView(adView);
				adView.loadAd();
			}
		});
	}
	
	@Override
	public boolean supportAdImpressionCallBack() {
		// Impressions are reported through the partner's impression callback
		return true;
	}

	@Override
	public boolean hasPartnerAdLoaded() {
		return adLoaded;
	}

	@Override
	public boolean hasPartnerAdFailedToLoad() {
		return adFailed;
	}

	@Override
	public boolean hasPartnerAdLoadFailedDueToConnectionError() {
		return adLoadedFailedDueToConectionError;
	}

	@Override
	public void terminatePartnerAd() {
		// Posted to the main looper like the load, so it runs after any pending load.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				cleanupAd();
			}
		});
	}

	/**
	 * The null check makes a second call, after an error or an earlier termination, do nothing.
	 */
	private void cleanupAd() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}
	
	/**
	 * Returns null for any value outside the five constants, and the caller then keeps its default
	 * size.
	 */
	private AdSize convertAdPropertyToAdSize(String adSizeString) {
		if (adSizeString.equals(BANNER_320_50_STR)) {
			return AdSize.BANNER_320_50;
		} else if (adSizeString.equals(INTERSTITIAL_STR)) {
			return AdSize.INTERSTITIAL;
		} else if (adSizeString.equals(BANNER_HEIGHT_50_STR)) {
			return AdSize.BANNER_HEIGHT_50;
		} else if (adSizeString.equals(BANNER_HEIGHT_90_STR)) {
			return AdSize.BANNER_HEIGHT_90;
		} else if (adSizeString.equals(RECTANGLE_HEIGHT_250_STR)) {
			return AdSize.RECTANGLE_HEIGHT_250;
		}
		
		return null;
	}
}
