/*
 * Adapts an AdMob banner to the partner-provider contract of its base class. getInstance keeps one
 * shared provider, loadPartnerAd builds an AdView and starts the request on a background executor,
 * and the AdMob listener callbacks record the outcome in three flags. loadPartnerAd returns before
 * the ad arrives, so the result is only visible later through hasPartnerAdLoaded,
 * hasPartnerAdFailedToLoad and hasPartnerAdLoadFailedDueToConnectionError. configureRequest and
 * loadPartnerAd both set all three flags to false, so each request starts with none of them set.
 * terminatePartnerAd destroys the view on the same executor that started the load.
 */
package com.aerserv.sdk.adapter.asadmob;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.aerserv.sdk.AerServEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Properties;

import org.json.JSONException;

import unnamed.AerServLog;
import unnamed.AerServLog.LogLevel;
import unnamed.AerServPartnerProvider;
import unnamed.BackgroundExecutor;
import unnamed.BannerAdProvider;

public class ASAdMobBannerProvider extends AerServPartnerProvider {

	private static final String LOG_TAG = ASAdMobBannerProvider.class.getSimpleName();

	/**
	 * Shared provider reused across requests; it is created or reconfigured only while holding
	 * monitor in getInstance.
	 */
	private static ASAdMobBannerProvider instance = null;

	private static final Object monitor = new Object();
	/**
	 * These flags are set by the listener callbacks, possibly after loadPartnerAd has returned,
	 * and are read back by the has... methods.
	 */
	private boolean adFailed = false;
	private boolean adLoaded = false;
	private boolean adLoadedFailedDueToConectionError = false;
	private AdView adView = null;

	private ASAdMobBannerProvider() {
		super("AdMob", 6000L);
	}

	/** Ensures that the class is actually implemented and returns the shared
	 * provider instance configured with the given properties.
	 * @param p The properties of the request
	 * @return A valid ASAdMobBannerProvider
	 * @throws JSONException if the properties do not contain all the necessary information
	 */
	public static BannerAdProvider getInstance(Properties p) throws JSONException {
		final String nameOfClassUsedFromDependency = "com.google.android.gms.ads.AdView";
		// The check runs with the AdMob view class name before any instance is created or
		// reconfigured.
		AerServPartnerProvider.checkDependency(nameOfClassUsedFromDependency);

		// The first call builds and initialises the shared instance; later calls reuse it and only
		// apply the new properties, so all callers share one AdView field and one set of flags.
		synchronized(monitor) {
			if (instance == null) {
				instance = new ASAdMobBannerProvider();
				instance.initNewInstance(p);
			} else {
				instance.initExistingInstance(p);
			}
		}
		return instance;
	}

	@Override
	public void initializePartnerAd() throws JSONException {
	}

	@Override
	public void configureRequest(Properties p) {
		super.configureRequest(p);

		adFailed = false;
		adLoaded = false;
		adLoadedFailedDueToConectionError = false;
	}

	@Override
	public void loadPartnerAd() {

		AerServLog.log(LogLevel.DEBUG, LOG_TAG, "Attempting to load AdMob banner.");
		adFailed = false;
		adLoaded = false;
		adLoadedFailedDueToConectionError = false;
		
		AdSize bannerAdSize = getBannerSize();

		// Smart banners span the display width, so only this size is checked against the container
		// before loading; fixed sizes skip the check.
		if (bannerAdSize.equals(AdSize.SMART_BANNER)) {
			//
			// Check that there is sufficient space to display the smart banner.
			//
			if (!checkBannerSize()) {
				AerServLog.log(LogLevel.WARNING, LOG_TAG, "There is not enough space to display AdMob SmartBanner.");
				adFailed = true;
				return;
			}
		}

		String realId;
		String hashedDeviceId;
		// Any exception from hashing the device id or reading the ad unit id marks the load failed
		// before a view is created.
		try {
			hashedDeviceId = makeUpperCaseMD5AndroidId();
			realId = getProperty("AdMobAdUnitID", true);
		} catch (Exception e) {
			adFailed = true;
			return;
		}

		adView = new AdView(getContext());
		adView.setAdSize(bannerAdSize);
		adView.setAdUnitId(realId);
		adView.setAdListener(new AdListener() {

			@Override
			public void onAdFailedToLoad(int errorCode) {

				String errorMessage;

				// Internal, invalid-request and network errors also set the connection-error flag;
				// no fill and unknown codes mark only a plain failure.
				switch (errorCode) {
				case AdRequest.ERROR_CODE_INTERNAL_ERROR:
					errorMessage = "Internal error";
					adLoadedFailedDueToConectionError = true;
					break;
				case AdRequest.ERROR_CODE_INVALID_REQUEST:
					errorMessage = "Invalid request";
					adLoadedFailedDueToConectionError = true;
					break;
				case AdRequest.ERROR_CODE_NETWORK_ERROR:
					errorMessage = "Network error";
					adLoadedFailedDueToConectionError = true;
					break;
				case AdRequest.ERROR_CODE_NO_FILL:
					errorMessage = "No fill";
					break;
				default:
					errorMessage = "Unknown errorCode ( " + errorCode + " ) caught in onAdFailedToLoad()";
				}

				AerServLog.log(LogLevel.DEBUG, LOG_TAG, "AdMob onAdFailedToLoad(): " + errorMessage);
				adFailed = true;

			}

			@Override
			public void onAdLoaded() {
				AerServLog.log(LogLevel.DEBUG, LOG_TAG, "AdMob onAdLoaded()");

				try {
					// Removing before adding means a second onAdLoaded for the same view does not
					// add it twice, which Android rejects when a view already has a parent; an
					// exception here turns the load into a failure.
					viewGroup.removeView(adView);
					viewGroup.addView(adView);
					adLoaded = true;
				} catch(Exception e) {
					adFailed = true;
				}
			}

			@Override
			public void onAdLeftApplication() {
				AerServLog.log(LogLevel.DEBUG, LOG_TAG, "AdMob onAdLeftApplication()");
				// Leaving the application is the only callback reported as a click; opened and
				// closed are logged but not forwarded.
				onAerServEvent(AerServEvent.AD_CLICKED, null);
			}

			@Override
			public void onAdOpened() {
				AerServLog.log(LogLevel.DEBUG, LOG_TAG, "AdMob onAdOpened() fired, but untracked");
			}

			@Override
			public void onAdClosed() {
				AerServLog.log(LogLevel.DEBUG, LOG_TAG, "AdMob onAdClosed(), but untracked.");
			}
		});

		BackgroundExecutor.getInstance().execute(new Runnable() {

			@Override
			public void run() {

				AdRequest adRequest;
				// In debug mode the hashed Android id marks this device as a test device for the
				// request.
				if (isDebug()) {
					adRequest = new AdRequest.Builder().addTestDevice(hashedDeviceId).build();
				} else {
					adRequest = new AdRequest.Builder().build();
				}
				adView.loadAd(adRequest);

			}
		});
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
		// Destruction runs on the background executor rather than the caller's thread; the null
		// check covers termination when no view was created or after an earlier termination.
		BackgroundExecutor.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				if (adView != null) {
					adView.destroy();
					adView = null;
				}

			}
		});
	}

	/**
	 * Returns whether the container can hold a smart banner: its width must reach the full display
	 * width, and its height must reach 32, 50 or 90 dp depending on display height. Example: with
	 * density 2.0 and a display 1280 pixels high, 1280 is above 800 (400 * 2) and at most 1440
	 * (720 * 2), so 100 pixels (50 * 2) are required.
	 */
	private boolean checkBannerSize(){
		final float density = getContext().getResources().getDisplayMetrics().density;

		final int width = viewGroup.getWidth();
		final int height = viewGroup.getHeight();

		final Display display = ((WindowManager)getContext().getSystemService( Context.WINDOW_SERVICE)).getDefaultDisplay();
		final DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		final int requiredWidth = dm.widthPixels;
		int requiredHeight;			

		if (dm.heightPixels <= 400 * density) {
			requiredHeight = Math.round(32 * density);
		} else if (dm.heightPixels <= 720 * density) {
			requiredHeight = Math.round(50 * density);
		} else {
			requiredHeight = Math.round(90 * density);
		}

		if (width < requiredWidth || height < requiredHeight) {
			final String message = String.format(
					"Size checked failed:  banner view size is %dx%d, ad size is %dx%d",
					width, height, requiredWidth, requiredHeight);
			AerServLog.log(LogLevel.DEBUG, LOG_TAG, message);
			return false;
		}

		return true;
	}
	
	/**
	 * Maps the AdMobBannerSize property to an AdSize; an unrecognised value, or an exception while
	 * reading it, falls back to SMART_BANNER, which then triggers the space check in
	 * loadPartnerAd.
	 */
	private AdSize getBannerSize() {

			try {
				final String bannerSize = getProperty("AdMobBannerSize", true);
				if ("BANNER".equals(bannerSize)){
					return AdSize.BANNER;
				} else if ("LARGE_BANNER".equals(bannerSize)) {
					return AdSize.LARGE_BANNER;
				} else if ("MEDIUM_RECTANGLE".equals(bannerSize)) {
					return AdSize.MEDIUM_RECTANGLE;
				} else if ("FULL_BANNER".equals(bannerSize)) {
					return AdSize.FULL_BANNER;
				} else if ("LEADERBOARD".equals(bannerSize)) {
					return AdSize.LEADERBOARD;
				} else {
					return AdSize.SMART_BANNER;
				}
			}
			catch (final Exception  ex){
			}
			
			return AdSize.SMART_BANNER;
	}
	

}
