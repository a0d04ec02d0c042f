/*
 * Runs a Millennial Media InlineAd banner for mediation through one shared provider object.
 * getInstance checks that the SDK class is present, then creates or re-initialises that object
 * under the monitor. initializePartnerAd initialises the SDK on the main looper if the context is
 * an Activity. loadPartnerAd reads the placement and site IDs and the optional size and
 * orientation settings, creates the InlineAd inside viewGroup, and issues a single request. The
 * listener sets hasAdLoaded or hasAdFailedToLoad and forwards click, expand, collapse and
 * left-application events. terminatePartnerAd aborts the ad and drops it.
 */
package com.aerserv.sdk.adapter.asmillennial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.aerserv.sdk.AerServEvent;
import com.millennialmedia.AppInfo;
import com.millennialmedia.InlineAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;

import java.util.Properties;

import org.json.JSONException;

import unnamed.AerServLog;
import unnamed.AerServPartnerProvider;
import unnamed.BannerAdProvider;

public class ASMillennialBannerProvider extends AerServPartnerProvider {

	private static final String LOG_TAG = ASMillennialBannerProvider.class.getSimpleName();
	
	private static ASMillennialBannerProvider instance = null;
	
	/**
	 * Guards creation and re-initialisation of the shared instance.
	 */
	private static final Object monitor = new Object();
	
	/**
	 * Set by the listener or by loadPartnerAd's early exits, and cleared by configureRequest.
	 */
	private boolean hasAdLoaded;
	private boolean hasAdFailedToLoad;
	
	private InlineAd inlineAd;
	
	private ASMillennialBannerProvider() {
		// The timeout passed to the base provider is 1000 * 6, which is 6000.
		super("Millennial", 1000 * 6);
		
		this.hasAdLoaded = false;
		this.hasAdFailedToLoad = false;
		
		this.inlineAd = null;
	}
	
	public static BannerAdProvider getInstance(Properties mediationProperties) throws JSONException {
		// The dependency check runs before the monitor is taken and before any instance exists.
		checkDependency("com.millennialmedia.InlineAd");
		
		synchronized (ASMillennialBannerProvider.monitor) {
			if (ASMillennialBannerProvider.instance == null) {				
				ASMillennialBannerProvider.instance = new ASMillennialBannerProvider();
				ASMillennialBannerProvider.instance.initNewInstance(mediationProperties);
			} else {
				ASMillennialBannerProvider.instance.initExistingInstance(mediationProperties);
			}
		}
		
		return ASMillennialBannerProvider.instance;
	}
	
	@Override
	public void configureRequest(Properties mediationProperties) {
		super.configureRequest(mediationProperties);
		
		// Only the flags are reset here; inlineAd is cleared only by cleanup.
		this.hasAdLoaded = false;
		this.hasAdFailedToLoad = false;
	}

	@Override
	public void initializePartnerAd() {
                // A non-Activity context returns without initialising and without setting a flag;
                // loadPartnerAd then reports the failure.
                if(!(getContext() instanceof Activity)) {
                    AerServLog.log(AerServLog.LogLevel.ERROR, LOG_TAG, "Context is not of type Activity.");
                    return;
                }
                
                // Initialisation is posted to the main looper, so it runs after this method
                // returns.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public void run() {
                        // The SDK is initialised only once. An exception is logged and nothing
                        // more, so the load still goes ahead.
                        if (!MMSDK.isInitialized()) {
                            try {
                                MMSDK.initialize(((Activity) getContext()).getApplication());
                            } catch (Exception e) {
                                // Log the error
                                AerServLog.log(AerServLog.LogLevel.ERROR, LOG_TAG, "SDK failed to initialize");
                            }
                        }
                    }
                });
	}

        @Override
	public void loadPartnerAd() {
		AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, "Attempting to load Millennial banner.");

		// The failure flag is set so the caller stops waiting instead of timing out.
		if(!(getContext() instanceof Activity)) {
			AerServLog.log(AerServLog.LogLevel.ERROR, LOG_TAG,"Millennial SDK requires the Context to be a Activity. Failing Adapter.");
			this.hasAdFailedToLoad = true;
			return;
		}
		
		String placementID;
		String siteID;
		try {
			// A JSONException from either lookup fails the load before any SDK call is made.
			placementID = this.getProperty("placementId", true);
			siteID = this.getProperty("siteId", false);
		} catch (JSONException e) {
			AerServLog.log(AerServLog.LogLevel.ERROR, LOG_TAG, "Error getting Millennial Media placement ID: ", e);
			this.hasAdFailedToLoad = true;
			return;
		}

		// The site ID is applied only when it is non-empty, and a setAppInfo error fails the load.
		if (!TextUtils.isEmpty(siteID)) {
                    // Set the site ID into app info so that the SDK is configured properly
                    AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, "Setting site ID in app info for Millennial Media");

                    AppInfo appInfo = new AppInfo();
                    appInfo.setSiteId(siteID);

                    try {
                            MMSDK.setAppInfo(appInfo);
                    } catch (MMException exception) {
                            AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, "Something happen while setting Millennial Media SDK appInfo: ", exception);
                            this.hasAdFailedToLoad = true;
                            return;
                    }
		}
		
		try {
			// Any exception from creating the ad through issuing the request is caught at the end
			// and marks the load failed.
			this.inlineAd = InlineAd.createInstance(placementID, viewGroup);
			this.inlineAd.setListener(new InlineAd.InlineListener() {

				/**
				 * Called when an ad is successfully requested.
				 * @param inlineAd - InlineAd for which we received the callback 
				 */
				public void onRequestSucceeded(InlineAd inlineAd) {
					AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, "Millennial Media onRequestSucceeded().");
					
					// Success sets only hasAdLoaded; a failed request sets only hasAdFailedToLoad.
					ASMillennialBannerProvider.this.hasAdLoaded = true;
				}

				/**
				 * Called when an ad has failed to load
				 * @param inlineAd - InlineAd object. inlineAd
				 * @param status - InlineErrorStatus object.
				 */
				@Override
				public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus status) {
					AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, "Millennial Media onRequestFailed(): " + status.getDescription());
					
					ASMillennialBannerProvider.this.hasAdFailedToLoad = true;
				}

				/**
				 * Called when an ad is clicked on.
				 * @param inlineAd - InlineAd object. 
				 */
				@Override
				public void onClicked(InlineAd inlineAd) {
					AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, "Millennial Media onClicked().");
					
					// Clicks go through onAerServEvent, while expand, collapse and
					// left-application events go straight to providerListener.
					ASMillennialBannerProvider.this.onAerServEvent(AerServEvent.AD_CLICKED, null);
				}

				@Override
				public void onResize(InlineAd inlineAd, int width, int height) {
					// resizes are not tracked
					AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, "Millennial Media onResize(), but untracked.");
				}

				@Override
				public void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize) {
					// resizes are not tracked
					AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, "Millennial Media onResized(), but untracked.");
				}

				/**
				 * Called when the ad is expanded.
				 * @param inlineAd - InlineAd object.
				 */
				@Override
				public void onExpanded(InlineAd inlineAd) {
					AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, "Millennial Media onExpanded().");
					
					ASMillennialBannerProvider.this.providerListener.onAdExpanded();
				}

				/**
				 * Called when the ad is collapsed.
				 * @param inlineAd - InlineAd object. 
				 */
				@Override
				public void onCollapsed(InlineAd inlineAd) {
					AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, "Millennial Media onAdCollapsed().");
					
					ASMillennialBannerProvider.this.providerListener.onAdCollapsed();
				}

				/**
				 * Called when the user leaves the application through the ad.
				 * @param inlineAd - InlineAd object. 
				 */
				@Override
				public void onAdLeftApplication(InlineAd inlineAd) {
					AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, "Millennial Media onAdLeftApplication()");
					
					ASMillennialBannerProvider.this.providerListener.onUserLeftApplication();
				}
				
			});
			
			// SMART_BANNER is the default. The match is exact, so "LEADERBOARD" selects
			// LEADERBOARD, while "leaderboard" or an unknown value keeps SMART_BANNER.
			InlineAd.AdSize adSize = InlineAd.AdSize.SMART_BANNER;
			String adSizeStr = this.getProperty("adSize", false);
			if (adSizeStr != null) {
				if ("BANNER".equals(adSizeStr))  {
					adSize = InlineAd.AdSize.BANNER;
				} else if ("FULL_BANNER".equals(adSizeStr))  {
					adSize = InlineAd.AdSize.FULL_BANNER;
				} else if ("LARGE_BANNER".equals(adSizeStr))  {
					adSize = InlineAd.AdSize.LARGE_BANNER;
				} else if ("LEADERBOARD".equals(adSizeStr))  {
					adSize = InlineAd.AdSize.LEADERBOARD;
				} else if ("MEDIUM_RECTANGLE".equals(adSizeStr))  {
					adSize = InlineAd.AdSize.MEDIUM_RECTANGLE;
				} else if ("SMART_BANNER".equals(adSizeStr))  {
					adSize = InlineAd.AdSize.SMART_BANNER;
				}
			}
			
			String orientationStr = this.getProperty("supportedOrientations", false);
			if (orientationStr == null) {
				// Without a setting, both orientations are allowed.
				orientationStr = "portrait,landscape";
			}
			
			InlineAd.InlineAdMetadata inlineAdMetadata = new InlineAd.InlineAdMetadata();
			inlineAdMetadata.setAdSize(adSize);
			inlineAdMetadata.setSupportedOrientations(orientationStr);
			
			// The refresh interval is set to 0 before the single request is issued.
			this.inlineAd.setRefreshInterval(0);
			this.inlineAd.request(inlineAdMetadata);
		} catch (Exception e) {
			AerServLog.log(AerServLog.LogLevel.ERROR, LOG_TAG, "Error loading Millennial ad: ", e);
			this.hasAdFailedToLoad = true;
		}
	}
	
	@Override
	public boolean hasPartnerAdLoaded() {
		return this.hasAdLoaded;
	}

	@Override
	public boolean hasPartnerAdFailedToLoad() {
		return this.hasAdFailedToLoad;
	}

	@Override
	public boolean hasPartnerAdLoadFailedDueToConnectionError()
	{
		// Connection errors are never reported separately for this partner.
		return false;
	}
	
	@Override
	public void terminatePartnerAd() {
		this.cleanup();
	}
	
	/**
	 * The abort listeners only log. The reference is dropped at once, so a second terminate call
	 * does nothing.
	 */
	private void cleanup() {
		if (this.inlineAd != null) {
			this.inlineAd.abort(new InlineAd.InlineAbortListener() {
				@Override
				public void onAborted(InlineAd inlineAd) {
					AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, "Aborting Millennial inlineAd.");
				}

				@Override
				public void onAbortFailed(InlineAd inlineAd) {
					AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, "Failed to abort inlineAd.");
				}
			});
			this.inlineAd = null;
		}
	}
}
