/*
 * Requests native ads through an AdLoader and turns each loaded content or app-install ad into a
 * view inside a FrameLayout container, which can reload the ad on a timer. loadNativeAd returns a
 * handle that wraps a listener. The listener queues every ad event until a NativeAdViewBinder
 * attaches as its forward target. The binder then inflates the ad with one of five cached view
 * factories and places it in a NativeAdContainer. After each successful load the container
 * schedules a reload on the shared AppContext handler; the reload fetches a fresh ad, swaps the
 * new listener into the handle it already holds and attaches a new binder, while a failure stops
 * the timer.
 */
package com.mb.android.ads;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.fenlerel.android.AppContext;
import com.fenlerel.office.common.R;
import com.fenlerel.registration2.RegistrationState;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.office.logging.AppLogger;
import com.dalnevia.office.util.DialogUtils;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

public final class NativeAdFactory {
    /**
     * Lazily created factories, one per layout style; each getter below builds its instance on
     * first call and returns that same instance afterwards. The two recent-files fields share one
     * class and differ only in the largeText flag.
     */
    private static BannerAdViewFactory bannerFactory;
    private static RecentFilesAdViewFactory recentFilesFactory;
    private static RecentFilesAdViewFactory recentFilesLargeFactory;
    private static DialogAdViewFactory dialogFactory;
    private static NotificationAdViewFactory notificationFactory;

    /**
     * Starts an asynchronous native ad request for config's ad unit id and returns at once;
     * results arrive later through the listener, which also reports to callback when callback is
     * not null. The listener's constructor already schedules its timeout, so a request that
     * neither loads nor fails within 3000 ms is marked failed. The returned NativeAdListenerRef is
     * the handle type that NativeAdContainer accepts.
     */
    public static AdLogic.NativeAdHandle loadNativeAd(final AdLogic.AdResult config, final AdLoadCallback callback) {
        final NativeAdListener listener = new NativeAdListener(config, callback);
        NativeAdOptions options = new NativeAdOptions.Builder().build();

        // One listener object serves as the content-ad callback, the general AdListener and, when
        // allowed below, the app-install callback, so every event for this request lands in the
        // same queue.
        AdLoader.Builder loaderBuilder = new AdLoader.Builder(AppContext.get(), config.getAdId());
        loaderBuilder.forContentAd(listener)
                .withAdListener(listener)
                .withNativeAdOptions(options);

        // app install ads are requested only when allowed
        if (com.dalnevia.office.util.DialogUtils.isAppInstallAdAllowed() && !RegistrationState.isRegistered()) {
            loaderBuilder.forAppInstallAd(listener);
        }

        // Loading is asynchronous, so the handle is returned before any ad exists.
        AdLoader adLoader = loaderBuilder.build();
        adLoader.loadAd(AdLogicImpl.createAdRequest());
        // Wrapping the listener lets a container later swap in a fresh listener while callers keep
        // this same handle object.
        return new NativeAdListenerRef(listener);
    }

    /**
     * Returns the cached banner factory, creating it on the first call.
     */
    public static NativeAdViewFactory getBannerFactory() {
        if (bannerFactory == null) {
            bannerFactory = new BannerAdViewFactory();
        }
        return bannerFactory;
    }

    /**
     * Normal-size recent-files factory; it is a separate cached instance from the large-text one
     * below.
     */
    public static NativeAdViewFactory getRecentFilesFactory() {
        if (recentFilesFactory == null) {
            recentFilesFactory = new RecentFilesAdViewFactory(false);
        }
        return recentFilesFactory;
    }

    /**
     * Large-text recent-files factory, which enlarges the ad texts after binding.
     */
    public static NativeAdViewFactory getRecentFilesLargeFactory() {
        if (recentFilesLargeFactory == null) {
            recentFilesLargeFactory = new RecentFilesAdViewFactory(true);
        }
        return recentFilesLargeFactory;
    }

    /**
     * Returns the cached dialog factory, creating it on the first call.
     */
    public static NativeAdViewFactory getDialogFactory() {
        if (dialogFactory == null) {
            dialogFactory = new DialogAdViewFactory();
        }
        return dialogFactory;
    }

    /**
     * Returns the cached notification factory, creating it on the first call.
     */
    public static NativeAdViewFactory getNotificationFactory() {
        if (notificationFactory == null) {
            notificationFactory = new NotificationAdViewFactory();
        }
        return notificationFactory;
    }

    /**
     * Receives every callback for one ad request, remembers the last loaded ad of each kind and
     * queues each event as an AdEvent. Nothing is forwarded until forwardListener is set;
     * dispatchPendingEvents then replays the queue in arrival order, so a binder attached after
     * the ad arrived still sees it. The class also answers load-state queries as a NativeAdHandle
     * and tells the optional AdLoadCallback about loads and failures directly, without queueing.
     */
    private static final class NativeAdListener extends AdListener
            implements NativeAppInstallAd.OnAppInstallAdLoadedListener,
            NativeContentAd.OnContentAdLoadedListener, AdLogic.NativeAdHandle
    {
        /**
         * The binder that receives forwarded events; it stays null until NativeAdViewBinder sets
         * it. It is stored as Object and cast per event to AdListener or to one of the two
         * ad-loaded listener interfaces, so whatever is assigned must implement all three.
         */
        Object forwardListener = null;
        /**
         * Plain-string copies of the ad's icon URL, headline and body, filled in by the ad-loaded
         * callbacks below.
         */
        private String iconUrl = null;
        private String headline = null;
        private String body = null;
        /**
         * The last loaded ad of each kind; when the queue is empty, dispatchPendingEvents replays
         * the app-install ad first if both are set.
         */
        private com.google.android.gms.ads.formats.NativeContentAd contentAd = null;
        private com.google.android.gms.ads.formats.NativeAppInstallAd appInstallAd = null;
        /**
         * Load state read by the timeout task and the handle methods; onAdLoaded and
         * onAdFailedToLoad always set them as a pair, so at most one is true, and both stay false
         * while the request is pending.
         */
        boolean failed = false;
        boolean loaded = false;
        /**
         * Kept so that a reload can issue a new request with the same configuration.
         */
        final AdLogic.AdResult config;

        // reports a failure if nothing has arrived when the delay expires
        private Runnable timeoutTask = new Runnable() {
            @Override
            public final void run() {
                // Runs 3000 ms after construction; if the request has already finished either way
                // it does nothing, otherwise it takes the normal failure path with error code 4,
                // which marks the listener failed and informs both the forward listener and
                // callback.
                if (!(loaded || failed)) {
                    onAdFailedToLoad(4);
                }
            }
        };

        /**
         * Optional direct observer told about loads and failures; it may be null, and
         * NativeAdContainer passes itself here when it reloads.
         */
        final AdLoadCallback callback;


        /**
         * One buffered callback: type selects which forward method to call, errorCode matters only
         * for failures, and ad matters only for the two ad-loaded types.
         */
        private static final class AdEvent {
            static final int AD_CLOSED = 1;
            static final int AD_OPENED = 2;
            static final int AD_LEFT_APPLICATION = 3;
            static final int AD_LOADED = 4;
            static final int AD_FAILED_TO_LOAD = 5;
            static final int APP_INSTALL_AD_LOADED = 6;
            static final int CONTENT_AD_LOADED = 7;

            int type;
            int errorCode;
            NativeAd ad;

            AdEvent(int type) {
                this.type = type;
                errorCode = 0;
                ad = null;
            }

            /**
             * The byte parameter is not read; it only gives this constructor a different signature
             * from AdEvent(int type), so a failure event can be built from an error code alone,
             * with the type fixed to AD_FAILED_TO_LOAD.
             */
            AdEvent(int errorCode, byte marker) {
                this.type = AD_FAILED_TO_LOAD;
                this.errorCode = errorCode;
                ad = null;
            }

            /**
             * Used for the two ad-loaded types; errorCode keeps its default of 0.
             */
            AdEvent(int type, NativeAd ad) {
                this.type = type;
                this.ad = ad;
            }
        }

        /**
         * Events waiting for a forward listener, oldest first; ArrayDeque keeps insertion order
         * and poll removes from the head.
         */
        private Queue<AdEvent> pendingEvents;

        public NativeAdListener(AdLogic.AdResult config, AdLoadCallback callback) {
            pendingEvents = new ArrayDeque<>();
            this.callback = callback;
            this.config = config;
            // The timeout is posted on AppContext's shared handler, so it runs on that handler's
            // thread 3000 ms after the listener exists, before the loader is even built.
            com.fenlerel.android.AppContext.handler.postDelayed(timeoutTask, 3000L);
        }

        /**
         * Stores the ad and copies its texts, then queues and dispatches the event before calling
         * callback, so an attached binder has already shown the ad by the time the callback runs.
         */
        @Override
        public final void onAppInstallAdLoaded(NativeAppInstallAd ad) {
            this.appInstallAd = ad;
            iconUrl = ad.getIcon().getUri().toString();
            headline = ad.getHeadline().toString();
            body = ad.getBody().toString();
            pendingEvents.add(new AdEvent(AdEvent.APP_INSTALL_AD_LOADED, ad));
            dispatchPendingEvents();
            if (callback != null) {
                callback.onAdLoaded();
            }
        }

        /**
         * Takes the icon URL from the logo when there is one, else from the first image; with no
         * logo and no images, iconUrl keeps its previous value, which is null for a fresh
         * listener. It then queues, dispatches and tells callback in the same order as the
         * app-install path.
         */
        @Override
        public final void onContentAdLoaded(NativeContentAd ad) {
            this.contentAd = ad;
            if (ad.getLogo() != null) {
                iconUrl = ad.getLogo().getUri().toString();
            } else if (ad.getImages().size() > 0) {
                    iconUrl = ad.getImages().get(0).getUri().toString();
            }
            headline = ad.getHeadline().toString();
            body = ad.getBody().toString();
            pendingEvents.add(new AdEvent(AdEvent.CONTENT_AD_LOADED, ad));
            dispatchPendingEvents();
            if (callback != null) {
                callback.onAdLoaded();
            }
        }

        /**
         * Close, open and leave-application events carry no data and are only queued and
         * forwarded; they do not change loaded or failed.
         */
        @Override
        public final void onAdClosed() {
                pendingEvents.add(new AdEvent(AdEvent.AD_CLOSED));
                dispatchPendingEvents();
        }

        @Override
        public final void onAdOpened() {
            pendingEvents.add(new AdEvent(AdEvent.AD_OPENED));
            dispatchPendingEvents();
        }

        @Override
        public final void onAdLeftApplication() {
            pendingEvents.add(new AdEvent(AdEvent.AD_LEFT_APPLICATION));
            dispatchPendingEvents();
        }

        /**
         * Marks success and clears any earlier failure; for example, a load that arrives after the
         * 3000 ms timeout flips the handle from failed back to loaded. callback is not called here
         * but from the ad-specific callbacks above.
         */
        @Override
        public final void onAdLoaded() {
            loaded = true;
            failed = false;
            pendingEvents.add(new AdEvent(AdEvent.AD_LOADED));
            dispatchPendingEvents();
        }

        /**
         * Marks failure, queues an event that carries the code and reports the same code to
         * callback; the loader and the timeout task both use this path.
         */
        @Override
        public final void onAdFailedToLoad(int errorCode) {
            loaded = false;
            failed = true;
            pendingEvents.add(new AdEvent(errorCode, (byte) 0));
            dispatchPendingEvents();
            if (callback != null) {
                callback.onAdFailedToLoad(errorCode);
            }
        }

        /**
         * Does nothing until forwardListener is set. With an empty queue it re-delivers the stored
         * ad as onAdLoaded followed by the ad-specific callback, so a listener attached after the
         * queue was drained still receives the ad. Otherwise it drains the queue in order; for
         * example, queued [CONTENT_AD_LOADED, AD_LOADED] becomes onContentAdLoaded and then
         * onAdLoaded.
         */
        final void dispatchPendingEvents(){
            if(forwardListener != null) {
                if (pendingEvents.isEmpty()) {
                    if (appInstallAd != null) {
                        ((AdListener)forwardListener).onAdLoaded();
                        ((NativeAppInstallAd.OnAppInstallAdLoadedListener)forwardListener).onAppInstallAdLoaded(appInstallAd);
                    } else if (contentAd != null) {
                        ((AdListener)forwardListener).onAdLoaded();
                        ((NativeContentAd.OnContentAdLoadedListener)forwardListener).onContentAdLoaded(contentAd);
                    }
                }

                // Events are removed as they are delivered, so each is forwarded once, and events
                // added while draining are picked up by the same loop.
                while (!pendingEvents.isEmpty()) {
                    AdEvent event = pendingEvents.poll();

                    switch (event.type) {
                        case AdEvent.AD_CLOSED:
                            ((AdListener) forwardListener).onAdClosed();
                            break;
                        case AdEvent.AD_OPENED:
                            ((AdListener) forwardListener).onAdOpened();
                            break;
                        case AdEvent.AD_LEFT_APPLICATION:
                            ((AdListener) forwardListener).onAdLeftApplication();
                            break;
                        case AdEvent.AD_LOADED:
                            ((AdListener) forwardListener).onAdLoaded();
                            break;
                        case AdEvent.AD_FAILED_TO_LOAD:
                            ((AdListener) forwardListener).onAdFailedToLoad(event.errorCode);
                            break;
                        // The stored NativeAd is cast back to the concrete type that matches the
                        // event type it was queued with.
                        case AdEvent.APP_INSTALL_AD_LOADED:
                            ((NativeAppInstallAd.OnAppInstallAdLoadedListener) forwardListener).onAppInstallAdLoaded((NativeAppInstallAd) event.ad);
                            break;
                        case AdEvent.CONTENT_AD_LOADED:
                            ((NativeContentAd.OnContentAdLoadedListener) forwardListener).onContentAdLoaded((NativeContentAd)event.ad);
                            break;
                    }
                }
            }
        }

        /**
         * True only after onAdLoaded and until a later failure.
         */
        @Override
        public final boolean isLoaded() {
            return loaded;
        }

        @Override
        public final boolean isFailed() {
            return failed;
        }

        /**
         * Back link to the handle that currently wraps this listener; NativeAdContainer clears it
         * on a listener it replaces and points the new listener at the existing handle.
         */
        NativeAdListenerRef listenerRef;
    }

    /**
     * Stable handle given to callers and held by NativeAdContainer; the listener behind it can be
     * replaced on reload, so state queries reflect the newest request. The constructor links both
     * directions.
     */
    private static final class NativeAdListenerRef implements AdLogic.NativeAdHandle{
        NativeAdListenerRef(NativeAdListener listener) {
            this.listener = listener;
            this.listener.listenerRef = this;
        }

        NativeAdListener listener;

        /**
         * With no listener the handle reports failed and not loaded.
         */
        @Override
        public final boolean isFailed() {
            return listener != null ? listener.failed : true;
        }

        @Override
        public final boolean isLoaded() {
            return listener != null ? listener.loaded : false;
        }

        /**
         * Identifies the handle by its own hash code, whichever listener it currently wraps.
         */
        @Override
        public final String toString(){
            return "NativeAdListenerRefWrapper@" + hashCode();
        }

    }


    /**
     * Builds ad views for the recent-files list from its own two layouts; with largeText set, it
     * raises the headline to 16 dip and the other texts to 12 dip after the ad is bound.
     */
    private static final class RecentFilesAdViewFactory implements NativeAdViewFactory{

        RecentFilesAdViewFactory(boolean largeText){
            this.largeText = largeText;
        }

        private final boolean largeText;

        /**
         * Inflates the content layout with no parent, then registers and fills the headline,
         * image, body and call-to-action views. The image is set and made visible only when the ad
         * has at least one image; otherwise its visibility stays as the layout defines it.
         */
        @Override
        public final View inflateContentView(Context context, NativeContentAd nativeAd) {
            NativeContentAdView adView = (NativeContentAdView)
                    View.inflate(context, R.layout.native_ad_recent_files_content, null);
            adView.setHeadlineView(adView.findViewById(R.id.ad_content_text_headline));
            adView.setImageView(adView.findViewById(R.id.ad_content_image_primary));
            adView.setBodyView(adView.findViewById(R.id.ad_content_text_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_content_button));

            nativeAd.getHeadline().toString();
            ((TextView)adView.getHeadlineView()).setText(nativeAd.getHeadline());
            ((TextView)adView.getBodyView()).setText(nativeAd.getBody());
            ((TextView)adView.getCallToActionView()).setText(nativeAd.getCallToAction());

            List<NativeAd.Image> images = nativeAd.getImages();

            if(images.size() > 0) {
                ((ImageView)adView.getImageView()).setImageDrawable(
                        images.get(0).getDrawable());
                adView.getImageView().setVisibility(View.VISIBLE);
            }

            // Binding comes after every asset view is registered and filled.
            adView.setNativeAd(nativeAd);

            if (largeText) {
                ((TextView) adView.getHeadlineView()).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                ((TextView) adView.getBodyView()).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                ((TextView) adView.getCallToActionView()).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }
            return adView;

        }

        /**
         * Looks up each asset view, registers all of them except the rating and fills them; the
         * rating view is registered only once its value parses. For price, null leaves the view
         * untouched, empty text shows the free label and any other text is shown as is.
         */
        @Override
        public final View inflateAppInstallView(Context context, NativeAppInstallAd appInstallAd) {
            NativeAppInstallAdView adView = (NativeAppInstallAdView)
                    View.inflate(context, R.layout.native_ad_recent_files_app, null);
            TextView headline = (TextView) adView.findViewById(R.id.ad_install_text_headline);
            TextView body = (TextView) adView.findViewById(R.id.ad_install_text_body);
            ImageView icon = (ImageView) adView.findViewById(R.id.ad_install_image_icon);
            TextView callToAction = (TextView) adView.findViewById(R.id.ad_install_button);
            TextView price = (TextView) adView.findViewById(R.id.ad_install_text_price);
            RatingBar rating = (RatingBar) adView.findViewById(R.id.ad_install_rating);
            TextView ratingText = (TextView) adView.findViewById(R.id.ad_install_rating_text);
            adView.setHeadlineView(headline);
            adView.setBodyView(body);
            adView.setIconView(icon);
            adView.setCallToActionView(callToAction);
            adView.setPriceView(price);

            List<NativeAd.Image> images = appInstallAd.getImages();
            NativeAd.Image image = null;
            if (images != null && images.size() > 0) {
                image = images.get(0);
            } else {
                image = appInstallAd.getIcon();
            }

            headline.setText(appInstallAd.getHeadline());
            body.setText(appInstallAd.getBody());
            icon.setImageDrawable(appInstallAd.getIcon().getDrawable());
            callToAction.setText(appInstallAd.getCallToAction());
            CharSequence priceText = appInstallAd.getPrice();
            if (priceText != null) {
                if (priceText.length() > 0) {
                    price.setText(priceText);
                } else {
                    // With an empty price, the free string is shown upper-cased by the default
                    // locale's rules.
                    price.setText(context.getString(R.string.free).toUpperCase());
                }
            }
            if (appInstallAd.getStarRating() != null) {
                try {
                    // The rating is parsed from its text form; if parsing or any other step in
                    // this block throws, both the stars and the rating text are hidden and the
                    // rating view stays unregistered.
                    float r = Float.valueOf(appInstallAd.getStarRating().toString());
                    rating.setRating(r);
                    rating.setVisibility(View.VISIBLE);
                    ratingText.setVisibility(View.VISIBLE);
                    // Locale.ENGLISH keeps a dot as the decimal separator, and one decimal is
                    // shown, so a rating of 4.0 becomes "4.0".
                    ratingText.setText(String.format(Locale.ENGLISH, "%.1f", appInstallAd.getStarRating()));
                    Drawable drawable = rating.getProgressDrawable();
                    // Tints the progress drawable with a fixed color; SRC_IN keeps the drawable's
                    // shape and replaces its color.
                    drawable.setColorFilter(0xFFFFD24D, PorterDuff.Mode.SRC_IN);
                    rating.setProgressDrawable(drawable);
                    adView.setStarRatingView(rating);
                } catch (Exception ignored) {
                    rating.setVisibility(View.GONE);
                    ratingText.setVisibility(View.GONE);
                }
            } else {
                // Without a rating only the stars are hidden; the rating text keeps the visibility
                // set in the layout.
                rating.setVisibility(View.GONE);
            }

            adView.setNativeAd(appInstallAd);
            // Sizes are set after binding, so they override the sizes in the layout.
            if (largeText) {
                headline.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                body.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                callToAction.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                price.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                ratingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }

            return adView;
        }
    }

    /**
     * Follows the same binding steps as the recent-files factory but with the banner layouts, no
     * text-size changes and no separate rating text.
     */
    private static final class BannerAdViewFactory implements NativeAdViewFactory {
        @Override
        public final View inflateContentView(Context context, NativeContentAd nativeAd) {
            NativeContentAdView adView = (NativeContentAdView)
                    View.inflate(context, R.layout.native_ad_content_banner, null);
            adView.setHeadlineView(adView.findViewById(R.id.ad_content_text_headline));
            adView.setImageView(adView.findViewById(R.id.ad_content_image_primary));
            adView.setBodyView(adView.findViewById(R.id.ad_content_text_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_content_button));

            nativeAd.getHeadline().toString();
            ((TextView)adView.getHeadlineView()).setText(nativeAd.getHeadline());
            ((TextView)adView.getBodyView()).setText(nativeAd.getBody());
            ((TextView)adView.getCallToActionView()).setText(nativeAd.getCallToAction());

            List<NativeAd.Image> images = nativeAd.getImages();

            if(images.size() > 0) {
                ((ImageView)adView.getImageView()).setImageDrawable(
                        images.get(0).getDrawable());
                adView.getImageView().setVisibility(View.VISIBLE);
            }

            adView.setNativeAd(nativeAd);

            return adView;
        }

        @Override
        public final View inflateAppInstallView(Context context, NativeAppInstallAd appInstallAd) {
            // The rating view is registered only after its value parses; a parse failure hides the
            // stars.
            NativeAppInstallAdView adView = (NativeAppInstallAdView)
                    View.inflate(context, R.layout.native_ad_app_banner, null);
            TextView headline = (TextView) adView.findViewById(R.id.ad_install_text_headline);
            TextView body = (TextView) adView.findViewById(R.id.ad_install_text_body);
            ImageView icon = (ImageView) adView.findViewById(R.id.ad_install_image_icon);
            TextView callToAction = (TextView) adView.findViewById(R.id.ad_install_button);
            TextView price = (TextView) adView.findViewById(R.id.ad_install_text_price);
            RatingBar rating = (RatingBar) adView.findViewById(R.id.ad_install_rating);

            adView.setHeadlineView(headline);
            adView.setBodyView(body);
            adView.setIconView(icon);
            adView.setCallToActionView(callToAction);
            adView.setPriceView(price);

            List<NativeAd.Image> images = appInstallAd.getImages();
            NativeAd.Image image = null;
            if (images != null && images.size() > 0) {
                image = images.get(0);
            } else {
                image = appInstallAd.getIcon();
            }

            headline.setText(appInstallAd.getHeadline());
            body.setText(appInstallAd.getBody());
            icon.setImageDrawable(appInstallAd.getIcon().getDrawable());
            callToAction.setText(appInstallAd.getCallToAction());
            CharSequence priceText = appInstallAd.getPrice();
            if (priceText != null) {
                if (priceText.length() > 0) {
                    price.setText(priceText);
                } else {
                    price.setText(context.getString(R.string.free).toUpperCase());
                }
            }
            if (appInstallAd.getStarRating() != null) {
                try {
                    float r = Float.valueOf(appInstallAd.getStarRating().toString());
                    rating.setRating(r);
                    rating.setVisibility(View.VISIBLE);
                    adView.setStarRatingView(rating);
                } catch (Exception ignored) {
                    rating.setVisibility(View.GONE);
                }
            } else {
                rating.setVisibility(View.GONE);
            }

            adView.setNativeAd(appInstallAd);
            return adView;
        }

    }

    /**
     * Here the native ad view sits inside the inflated layout, so each method finds it by the
     * native_ad_layout id, binds it and returns the outer inflated view.
     */
    private static final class DialogAdViewFactory implements NativeAdViewFactory{


        @Override
        public final View inflateContentView(Context context, NativeContentAd nativeAd) {
            View view = View.inflate(context, R.layout.native_ad_dialog_type_content, null);

            // The cast requires the view with this id to be a NativeContentAdView; the method
            // returns its enclosing root, not the ad view itself.
            NativeContentAdView adView = (NativeContentAdView)view.findViewById(R.id.native_ad_layout);

            adView.setHeadlineView(adView.findViewById(R.id.ad_content_text_headline));
            adView.setImageView(adView.findViewById(R.id.ad_content_image_primary));
            adView.setBodyView(adView.findViewById(R.id.ad_content_text_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_content_button));

            nativeAd.getHeadline().toString();
            ((TextView)adView.getHeadlineView()).setText(nativeAd.getHeadline());
            ((TextView)adView.getBodyView()).setText(nativeAd.getBody());
            ((TextView)adView.getCallToActionView()).setText(nativeAd.getCallToAction());

            List<NativeAd.Image> images = nativeAd.getImages();

            if (images.size() > 0) {
                ((ImageView)adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
                adView.getImageView().setVisibility(View.VISIBLE);
            }

            adView.setNativeAd(nativeAd);

            return view;
        }

        @Override
        public final View inflateAppInstallView(Context context, NativeAppInstallAd appInstallAd) {

            View view = View.inflate(context, R.layout.native_ad_dialog_type_app, null);

            NativeAppInstallAdView adView = (NativeAppInstallAdView)view.findViewById(R.id.native_ad_layout);
            TextView headline = (TextView) adView.findViewById(R.id.ad_install_text_headline);
            TextView body = (TextView) adView.findViewById(R.id.ad_install_text_body);
            ImageView icon = (ImageView) adView.findViewById(R.id.ad_install_image_icon);
            TextView callToAction = (TextView) adView.findViewById(R.id.ad_install_button);
            TextView price = (TextView) adView.findViewById(R.id.ad_install_text_price);
            RatingBar rating = (RatingBar) adView.findViewById(R.id.ad_install_rating);

            adView.setHeadlineView(headline);
            adView.setBodyView(body);
            adView.setIconView(icon);
            adView.setCallToActionView(callToAction);
            adView.setPriceView(price);

            headline.setText(appInstallAd.getHeadline());
            body.setText(appInstallAd.getBody());
            icon.setImageDrawable(appInstallAd.getIcon().getDrawable());
            callToAction.setText(appInstallAd.getCallToAction());
            CharSequence priceText = appInstallAd.getPrice();
            if (priceText != null) {
                if (priceText.length() > 0) {
                    price.setText(priceText);
                } else {
                    price.setText(context.getString(R.string.free).toUpperCase());
                }
            }
            if (appInstallAd.getStarRating() != null) {
                try {
                    float r = Float.valueOf(appInstallAd.getStarRating().toString());
                    rating.setRating(r);
                    rating.setVisibility(View.VISIBLE);
                    adView.setStarRatingView(rating);
                } catch (Exception ignored) {
                    rating.setVisibility(View.GONE);
                }
            } else {
                rating.setVisibility(View.GONE);
            }

            adView.setNativeAd(appInstallAd);
            return view;
        }
    }

    /**
     * Builds ad views for the notification activity layouts with a LayoutInflater and no parent.
     * The content view also registers and fills an advertiser view, and the app-install view also
     * shows a large primary image.
     */
    private static final class NotificationAdViewFactory implements NativeAdViewFactory{

        @Override
        public final View inflateContentView(Context context, NativeContentAd nativeAd) {
            NativeContentAdView adView = (NativeContentAdView)
                    LayoutInflater.from(context).inflate(R.layout.content_ad_in_notification_activity, null);
            ImageView imageView = (ImageView)adView.findViewById(R.id.ad_content_image_primary);
            adView.setHeadlineView(adView.findViewById(R.id.ad_content_text_headline));
            adView.setImageView(imageView);
            adView.setBodyView(adView.findViewById(R.id.ad_content_text_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_content_button));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_content_text_advertiser));

            String headline = nativeAd.getHeadline().toString();
            ((TextView)adView.getHeadlineView()).setText(nativeAd.getHeadline());
            ((TextView)adView.getBodyView()).setText(nativeAd.getBody());
            ((TextView)adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            ((TextView)adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());

            List<NativeAd.Image> images = nativeAd.getImages();

            if(images.size() > 0) {
                NativeAd.Image image = images.get(0);
                imageView.setImageDrawable(image.getDrawable());
                imageView.setVisibility(View.VISIBLE);
            }

            adView.setNativeAd(nativeAd);

            return adView;
        }

        @Override
        public final View inflateAppInstallView(Context context, NativeAppInstallAd appInstallAd) {
            NativeAppInstallAdView adView = (NativeAppInstallAdView)
                    LayoutInflater.from(context).inflate(R.layout.install_ad_in_notification_activity, null);

            TextView headline = (TextView) adView.findViewById(R.id.ad_install_text_headline);
            ImageView imageView = (ImageView) adView.findViewById(R.id.ad_install_image_primary);
            TextView body = (TextView) adView.findViewById(R.id.ad_install_text_body);
            ImageView icon = (ImageView) adView.findViewById(R.id.ad_install_image_icon);
            Button callToAction = (Button) adView.findViewById(R.id.ad_install_button);
            TextView price = (TextView) adView.findViewById(R.id.ad_install_text_price);
            RatingBar rating = (RatingBar) adView.findViewById(R.id.ad_install_rating);

            // The primary image is the ad's first image, with a fallback to the icon when the list
            // is null or empty.
            List<NativeAd.Image> images = appInstallAd.getImages();
            NativeAd.Image image = null;
            if (images != null && images.size() > 0) {
                image = images.get(0);
            } else {
                image = appInstallAd.getIcon();
            }

            headline.setText(appInstallAd.getHeadline());
            imageView.setImageDrawable(image.getDrawable());
            body.setText(appInstallAd.getBody());
            icon.setImageDrawable(appInstallAd.getIcon().getDrawable());
            callToAction.setText(appInstallAd.getCallToAction());
            CharSequence priceText = appInstallAd.getPrice();
            if (priceText != null) {
                if (priceText.length() > 0) {
                    price.setText(priceText);
                } else {
                    price.setText(context.getString(R.string.free).toUpperCase());
                }
            }
            // With a rating, the stars are shown and set from its text form; without one they are
            // made INVISIBLE, which keeps their space in the layout, where the other factories use
            // GONE.
            if (appInstallAd.getStarRating() != null) {
                rating.setVisibility(View.VISIBLE);
                rating.setRating(Float.valueOf(appInstallAd.getStarRating().toString()));
            } else {
                rating.setVisibility(View.INVISIBLE);
            }

            // Here the views are registered after they are filled, and the rating view is
            // registered even when hidden.
            adView.setHeadlineView(headline);
            adView.setImageView(imageView);
            adView.setBodyView(body);
            adView.setIconView(icon);
            adView.setCallToActionView(callToAction);
            adView.setPriceView(price);
            adView.setStarRatingView(rating);

            adView.setNativeAd(appInstallAd);
            return adView;
        }
    }

    /**
     * Turns a loaded ad of either kind into a fresh view tree with its asset views registered and
     * the ad bound; NativeAdViewBinder adds the returned view to the container.
     */
    interface NativeAdViewFactory {
        View inflateContentView(Context context, NativeContentAd nativeAd);

        View inflateAppInstallView(Context context, NativeAppInstallAd appInstallAd);
    }

    /**
     * Frame that shows the current ad and reloads it on a timer while attached to a window. It
     * keeps one NativeAdListenerRef whose listener is replaced on each reload, and it acts as the
     * AdLoadCallback for the requests it starts, using those calls to clear its in-flight flag.
     */
    static final class NativeAdContainer extends FrameLayout implements AdLoadCallback {

        private NativeAdListenerRef adListenerRef;
        /**
         * True while a reload request is in flight; loadAd2 sets it before a reload, and
         * onAdLoaded, onAdFailedToLoad or stopReloading clear it, and while it is set further
         * reload attempts return at once.
         */
        private boolean attached;

        private NativeAdViewFactory factory;
        private AdLogic.NativeAdPosition position;
        /**
         * Set by startReloading(false), which runs when attached to a window, and cleared by
         * stopReloading(false) on detach; calls with accidental set to true leave it alone.
         */
        private boolean loadEnabled = false;

        /**
         * Only a handle from loadNativeAd is accepted; it is bound at once without a new request,
         * so an ad that has already arrived is shown immediately. A handle of any other type
         * leaves the fields unset and the container empty.
         */
        public NativeAdContainer(Context context, AdLogic.NativeAdHandle nadh, NativeAdViewFactory factory, AdLogic.NativeAdPosition position) {
            super(context);

            if (nadh instanceof NativeAdFactory.NativeAdListenerRef) {
                this.adListenerRef = (NativeAdFactory.NativeAdListenerRef) nadh;
                this.factory = factory;
                this.position = position;
                loadAd2(false);
            }
        }

        /**
         * Posted on AppContext's handler with the position's reload delay, and asks loadAd2 for a
         * real reload.
         */
        private Runnable reloadTask = new Runnable() {
            @Override
            public final void run() {
                loadAd2(true);
            }
        };

        /**
         * With isReloadingNow false it only attaches a binder to the current listener. With true
         * it returns early when a reload is in flight, reloading is disabled, the view is not
         * shown or it lies outside its container view; otherwise it starts a new request with
         * itself as callback, moves the new listener into the existing handle and binds it. A
         * skipped reload posts nothing, so the next attempt waits for another startReloading.
         */
        private synchronized void loadAd2(boolean isReloadingNow) {
            if(isReloadingNow){
                if(attached){
                    //omit if someone is loading already
                    return;
                }
                if(!loadEnabled){
                    //disabled loading
                    return;
                }
                if(!ViewUtils.isViewShown(this)) {
                    //not shown, so skip loading
                    return;
                }
                else{
                    View root = ViewUtils.findContainerView(this);
                    if(root != null && !ViewUtils.isViewWithinBounds(this, root)){
                        //we are out of screen, so skip loading:
                        return;
                    }
                }
                attached = true;
                // Drops any other pending reload so that only this request runs.
                com.fenlerel.android.AppContext.handler.removeCallbacks(reloadTask);
                // The config comes from the listener being replaced, so every reload reuses the
                // settings of the first request.
                AdLogic.NativeAdHandle nadh = loadNativeAd(adListenerRef.listener.config, this);

                NativeAdListenerRef oldRef = this.adListenerRef;
                NativeAdListenerRef newRef = (NativeAdFactory.NativeAdListenerRef ) nadh;
                NativeAdListener oldListener = oldRef.listener;
                NativeAdListener newListener = newRef.listener;

                // move the new listener under the existing reference
                if (oldListener != null) {
                    oldListener.listenerRef = null;
                }
                // The old handle keeps its identity for the container and for outside holders but
                // now reports the new listener's state, and the replaced listener loses its back
                // link.
                oldRef.listener = newListener;
                oldRef.listener.listenerRef = oldRef;
            }
            // If the request has not delivered anything yet, the binder has nothing to show now
            // and receives the events as they arrive; the previous ad view stays in the container
            // until a new ad replaces it.
            new NativeAdViewBinder(this, adListenerRef.listener, factory);
        }


        /**
         * Cancels a pending reload and clears the in-flight flag, but only when the position
         * reloads at all, meaning its delay is nonzero. With accidental false it also disables
         * reloading until startReloading(false); with true, as after a load failure, reloading
         * stays enabled so a later startReloading can resume it.
         */
        public final synchronized void stopReloading(boolean accidental) {
            if(!accidental){
                loadEnabled = false;
            }

            if(position.getReloadDelayInMS() != 0){
                com.fenlerel.android.AppContext.handler.removeCallbacks(reloadTask);
                attached = false;
            }
        }

        /**
         * Enables reloading unless accidental, then replaces any pending reload with one due after
         * the position's delay; for example, a delay of 30000 ms runs reloadTask 30 s later. A
         * delay of 0 schedules nothing, and a context that is an AdHost reporting isPaused only
         * cancels the pending reload without posting a new one.
         */
        public final void startReloading(boolean accidental) {
            if(!accidental){
                loadEnabled = true;
            }

            boolean reloadPaused = false;
            Context context = getContext();
            if(context instanceof AdHost){
                reloadPaused = ((AdHost)context).isPaused();
            }
            long delay = position.getReloadDelayInMS();
            if(delay != 0){
                com.fenlerel.android.AppContext.handler.removeCallbacks(reloadTask);
                if(!reloadPaused) {
                    com.fenlerel.android.AppContext.handler.postDelayed(reloadTask, delay);
                }
            }
        }

        @Override
        protected final void onAttachedToWindow() {
            // Attaching enables reloading and schedules the first reload; loadAd2 rechecks
            // visibility and bounds when that reload fires.
            startReloading(false);
            super.onAttachedToWindow();
        }

        @Override
        protected final void onDetachedFromWindow() {
            // Detaching disables reloading and cancels the pending reload, so a removed container
            // starts no new requests.
            stopReloading(false);
            super.onDetachedFromWindow();
        }

        @Override
        protected final void onLayout(boolean changed, int l, int t, int r, int b) {
            // stretches the third child of the ad view to the full width
            try {
                ((ViewGroup)getChildAt(0)).getChildAt(2).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            } catch (Throwable th){
                //do nothing
            }
            // Any failure in the width change above, such as too few children or a first child
            // that is not a ViewGroup, is swallowed, so layout always proceeds.
            super.onLayout(changed, l, t, r, b);
        }

        @Override
        public final String toString(){
            return "NativeAdContainer@" + hashCode();
        }

        /**
         * Called by the listeners this container creates on reload; it clears the in-flight flag
         * so the next reload may run. It forwards to the current listener's callback only when
         * that callback is not this container, which keeps it from calling itself; for a reloaded
         * listener the callback is this container, so nothing is forwarded. Any exception from the
         * forwarded call is ignored.
         */
        @Override
        public final synchronized void onAdLoaded() {
            attached = false;
            try{
                if (adListenerRef.listener.callback != this) {
                    adListenerRef.listener.callback.onAdLoaded();
                }
            }catch (Throwable th){
                //do nothing
            }
        }

        /**
         * Same as onAdLoaded for failures: it clears the flag and forwards the code unless the
         * callback is this container.
         */
        @Override
        public final synchronized void onAdFailedToLoad(int error) {
            attached = false;
            try{
                if (adListenerRef.listener.callback != this) {
                    adListenerRef.listener.callback.onAdFailedToLoad(error);
                }
            } catch (Throwable th){
                //do nothing
            }
        }
    }

    /**
     * Connects one listener to a container. Registering as forwardListener makes the listener
     * replay its queued events into this binder at once. Ad-loaded events replace the container's
     * content with a view from the factory, and load or failure events start or pause the reload
     * timer before reaching the ForwardingAdListener base, which is constructed with null.
     */
    private static final class NativeAdViewBinder
            extends AdLogicImpl.ForwardingAdListener
            implements NativeAppInstallAd.OnAppInstallAdLoadedListener,
            NativeContentAd.OnContentAdLoadedListener
    {
        private NativeAdContainer container;
        private NativeAdViewFactory factory;

        public NativeAdViewBinder(NativeAdContainer container, NativeAdListener listener, NativeAdViewFactory factory){
            super(null);
            this.container = container;
            this.factory = factory;
            // The fields are set before forwardListener and the dispatch, because dispatching can
            // call onContentAdLoaded or onAppInstallAdLoaded right away, and both use container
            // and factory.
            listener.forwardListener = this;
            listener.dispatchPendingEvents();
        }

        @Override
        public final void onContentAdLoaded(NativeContentAd nativeContentAd) {
            // Clearing first makes a reload replace the old ad view instead of stacking a second
            // one.
            container.removeAllViews();

            View view = factory.inflateContentView(container.getContext(), nativeContentAd);
            // Logs the headline under AdLogicFactory's log tag.
            AppLogger.log(4, AdLogicFactory.LOG_TAG, "createContentAdView:" + nativeContentAd.getHeadline());

            // Full width, height wrapped to the ad view's content, no gravity.
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.NO_GRAVITY);

            container.addView(view, params);
        }

        @Override
        public final void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
            container.removeAllViews();
            View view = factory.inflateAppInstallView(container.getContext(), appInstallAd);
            AppLogger.log(4, AdLogicFactory.LOG_TAG, "onAppInstallAdLoaded:" + appInstallAd.getHeadline());

            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.NO_GRAVITY);

            container.addView(view, params);
        }


        @Override
        public final void onAdFailedToLoad(int errorCode) {
            // accidental set to true pauses the timer but keeps loadEnabled, so a failed request
            // does not disable reloading.
            container.stopReloading(true);
            super.onAdFailedToLoad(errorCode);
        }

        @Override
        public final void onAdLoaded() {
            // Each successful load schedules the next reload after the position's delay, so
            // reloads repeat while the container stays attached and enabled.
            container.startReloading(true);
            super.onAdLoaded();
        }
    }
}
