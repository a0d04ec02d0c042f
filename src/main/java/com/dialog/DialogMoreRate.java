/*
 * Chooses between the more-app and rate dialogs and fills the shared list of promoted apps that
 * the more-app dialog draws on. initMoreApp starts Flurry, fetches its remote config and, once
 * that is activated, parses the apps JSON into arrAppPro, leaving out installed packages. show
 * builds a DialogMoreApp, which reads that list in its constructor, then shows it or hands off to
 * DialogRateApp.showRate depending on the stored rate flag and a random parity.
 */
package com.dialog;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryConfig;
import com.flurry.android.FlurryConfigListener;
import com.utils.SharedPreferencesUtil;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogMoreRate {
    /**
     * Replaced wholesale by initMoreApp; DialogMoreApp reads it in its constructor and again in
     * show.
     */
    public static ArrayList<AppPro> arrAppPro = new ArrayList<>();

    public static void show(Activity context) {
        // The more-app dialog picks its app now, so the list must already be filled for it to have
        // anything to show.
        DialogMoreApp dialogMoreApp = new DialogMoreApp(context);
        new DialogRateApp(context);
        Random random = new Random();
        // The same key DialogRateApp.openRate sets once the user went to rate; from then on only
        // the more-app dialog is offered.
        boolean isRate = SharedPreferencesUtil.isTagEnable(context, "TAG_SHOW_RATE", false);

        if (isRate) {
            dialogMoreApp.show();
        } else {
            // nextInt() may be negative, and an odd negative gives -1 from %, so it still takes
            // the rate branch, e.g. -3 % 2 = -1.
            int x = random.nextInt();
            if (x % 2 == 0) {
                dialogMoreApp.show();
            } else {
                DialogRateApp.showRate(context);
            }
        }
    }

    public static void initMoreApp(final Activity context) {

        // Entries arrive only later, from the config listener, so dialogs built before then see an
        // empty list.
        arrAppPro = new ArrayList<>();
        new FlurryAgent.Builder().build(context, "YOUR_FLURRY_API_KEY");
        final FlurryConfig mFlurryConfig = FlurryConfig.getInstance();
        FlurryConfigListener mFlurryConfigListener = new FlurryConfigListener() {

            public void onFetchSuccess() {
                // Fetching only downloads values; activating them triggers onActivateComplete,
                // where the list is filled.
                mFlurryConfig.activateConfig();
                Log.e("Office15", "onFetchSuccess moreapp");
            }

			public void onActivateComplete(boolean isCache) {
                Log.e("Office15", "onActivateComplete moreapp");
                // The default "-1" is not a JSON object, so a missing key makes the parse throw
                // JSONException and nothing is added.
                String more_app_free2 = mFlurryConfig.getString("more_app_dialog", "-1");
                try {
                    JSONArray jSONArray = new JSONObject(more_app_free2).getJSONArray("apps");
                    Log.e("Office15", "size moreapp_free : " + jSONArray.length());
                    for (int i = 0; i < jSONArray.length(); i++) {
                        // A missing or mistyped field throws and ends the loop, keeping the
                        // entries added before it.
                        JSONObject jSONExplrObject = jSONArray.getJSONObject(i);
                        String title = jSONExplrObject.getString("title");
                        String icon = jSONExplrObject.getString("icon");
                        String des = jSONExplrObject.getString("des");
                        String pkm = jSONExplrObject.getString("pkm");
                        Log.e("Office15", "pkm = " + pkm);
                        String dev = jSONExplrObject.getString("dev");
                        String cover = jSONExplrObject.getString("cover");
                        int idcamp = jSONExplrObject.getInt("idcamp");
                        // Apps already installed on the device are skipped; idcamp becomes the
                        // AppPro priority.
                        if (!Utils.checkInstalled(pkm, context)) {
                            DialogMoreRate.arrAppPro.add(new AppPro(pkm, cover, icon, des, title, idcamp, dev));
                        }
                    }
                    Log.e("Office15", "size arrAppPro done : " + DialogMoreRate.arrAppPro.size());
                } catch (JSONException e) {
                    Log.e("Office15", "moreapp free JSONException");
                }
            }

            public void onFetchError(boolean isRetrying) {
                Log.e("Office15", "onFetchError moreapp");
            }

            public void onFetchNoChange() {
            }
        };
        mFlurryConfig.registerListener(mFlurryConfigListener);
        mFlurryConfig.fetchConfig();
    }
}
