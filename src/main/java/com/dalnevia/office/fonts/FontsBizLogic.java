package com.dalnevia.office.fonts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.services.FileDownloadService;
import com.fenlerel.android.AppContext;
import com.fenlerel.registration2.FeaturesCheck;
import com.fenlerel.registration2.PremiumManager;

import java.io.File;

/**
 * Which fonts the license lets the editors use: the fonts bundled with the app always, the
 * user's own fonts only with the USER_FONTS feature. The fonts package that documents may need is
 * downloaded from the app's server.
 */
public final class FontsBizLogic {

    /**
     * Where a fonts download was started from.
     */
    public enum Origins {
        PREFERENCES,
        MISSING_FONTS
    }

    public interface FontsCallback {
        void onFontsLoaded(FontSelection selection);
    }

    /**
     * The state of the fonts package: whether it can be downloaded now (fonts are missing and a
     * server is set).
     */
    public static final class FontSelection {
        private final boolean downloadable;
        private final boolean extraMissing;

        FontSelection(boolean downloadable, boolean extraMissing) {
            this.downloadable = downloadable;
            this.extraMissing = extraMissing;
        }

        /** The office fonts (the free package) are not all on the device. */
        public boolean hasMissingBasicFonts() {
            return downloadable;
        }

        /** The premium fonts are not all on the device. */
        public boolean hasMissingExtraFonts() {
            return extraMissing;
        }

        public boolean isAvailable() {
            return downloadable;
        }

        /**
         * Downloads the package in the download service, which unpacks it into the fonts folder.
         */
        public void startDownload(Origins origin) {
            startFontsDownload(AppContext.get());
        }
    }

    private FontsBizLogic() {
    }

    public static boolean isUserFontsEnabled() {
        return FeaturesCheck.canRun(FeaturesCheck.USER_FONTS);
    }

    public static boolean isBuiltInFontsEnabled() {
        return true;
    }

    /**
     * Whether the user's own fonts may be used; when not, the user is told that the feature needs
     * an upgrade.
     */
    public static boolean isUserFontsAllowed(Activity activity) {
        return FeaturesCheck.run(activity, FeaturesCheck.USER_FONTS, false);
    }

    /**
     * Checks the fonts in the background and answers on the main thread.
     */
    public static void loadFonts(Activity activity, final FontsCallback callback) {
        DialogUtils.executor.execute(new Runnable() {
            @Override
            public void run() {
                final FontSelection selection = new FontSelection(FontsManager.isFontsSupported() && FontsManager.needsDownload(),
                        FontsManager.isFontsSupported() && !FontsManager.checkPremiumFonts());
                AppContext.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFontsLoaded(selection);
                    }
                });
            }
        });
    }

    static void startFontsDownload(Context context) {
        boolean isSubscription = PremiumManager.get().isPremium();
        File zipFile = FontsManager.getFontsZipFile();
        Intent downloadService = new Intent(context, FileDownloadService.class);
        downloadService.putExtra("actionMode", 2);
        downloadService.putExtra("fileSize", FontsManager.getDownloadSize(isSubscription));
        downloadService.putExtra("fileUrl", FontsManager.getDownloadUrl(isSubscription));
        if (zipFile != null) {
            downloadService.putExtra("zipFile", zipFile);
        }
        ContextCompat.startForegroundService(context, downloadService);
    }
}
