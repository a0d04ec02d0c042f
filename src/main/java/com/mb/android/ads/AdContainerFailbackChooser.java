/*
 * Fills itself with one of two fallback layouts named by XML attributes, once remote config is
 * ready. The config string bannerNoFillContent is split on '|' into entries; one entry is picked
 * at random when there are several, and it becomes failbackType. AdContainer reads failbackType on
 * click to choose the link to open. The windows layout is inflated only for one specific type with
 * monetization enabled, and its texts are filled in code; otherwise the website layout is inflated
 * whenever its id is set.
 */
package com.mb.android.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mb.mon.MonetizationUtils;
import com.fenlerel.android.AppContext;
import com.fenlerel.config.RemoteConfig;
import com.fenlerel.office.common.R;
import com.dalnevia.android.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AdContainerFailbackChooser extends FrameLayout {

    /**
     * Keeps its initial value until the config callback runs, so a click before that passes the
     * initial value to AdContainer.
     */
    private String failbackType = "";

    public AdContainerFailbackChooser(Context context) {
        super(context);
        loadFailbackLayouts(context, null);
    }

    public AdContainerFailbackChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadFailbackLayouts(context, attrs);
    }

    public AdContainerFailbackChooser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadFailbackLayouts(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdContainerFailbackChooser(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadFailbackLayouts(context, attrs);
    }
    private void loadFailbackLayouts(Context context, AttributeSet attrs) {
        // Each layout attribute reads as 0 when it is absent, and 0 later disables that branch;
        // the TypedArray is recycled straight after reading.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AdContainerFailbackChooser);
        final int windowsLayoutId = array.getResourceId(R.styleable.AdContainerFailbackChooser_windows_layout, 0);
        final int websiteLayoutId = array.getResourceId(R.styleable.AdContainerFailbackChooser_website_layout, 0);
        array.recycle();

        final AdContainerFailbackChooser chooser = this;

        RemoteConfig.runWhenReady(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = LayoutInflater.from(context);
                //choose which fallback type you want to load

                List<String> nativeFailbacks = getDecomposeNativeFailbacks();
                // Example: a config value of "a | b" gives ["a","b"], so nextInt(2) picks either
                // one with equal chance; an empty list selects the default type.
                if (nativeFailbacks != null) {
                    int len = nativeFailbacks.size();
                    if (len > 1) {
                        failbackType = nativeFailbacks.get(new Random().nextInt(len));
                    } else if (len == 1) {
                        failbackType = nativeFailbacks.get(0);
                    } else if (len == 0) {
                        failbackType = "FenlerelApps";
                    }
                }

                // The windows layout needs its id set, the matching type and monetization enabled
                // for that type; it is attached straight to this view.
                if ((windowsLayoutId != 0) &&(" ".equals(failbackType)) && MonetizationUtils.isEnabled(" ")) {
                    View view = inflater.inflate(windowsLayoutId, chooser, true);

                    // initialize views which are not constants and not make sense in xml
                    setWindowsBannerContent(view);
                } else if((websiteLayoutId != 0) && ("FenlerelApps".equals(failbackType))) {
                    inflater.inflate(websiteLayoutId, chooser, true);
                } else if (websiteLayoutId != 0) {
                    inflater.inflate(websiteLayoutId, chooser, true);
                }
            }
        }, getContext());
    }

    /**
     * Splits on a literal '|' (escaped because split takes a regex) and trims each piece; empty
     * pieces, as in "a||b", stay in the list as empty strings. If anything throws, the error is
     * logged and the entries gathered so far are returned.
     */
    private List<String> getDecomposeNativeFailbacks() {
        List<String> result = new ArrayList<>();
        String failbackList = RemoteConfig.getString("bannerNoFillContent", "FenlerelApps");
        if (!TextUtils.isEmpty(failbackList)) {
            try {
                String[] arr = failbackList.split("\\|");
                for (String string : arr) {
                    String s = string.trim();
                    if (" ".equalsIgnoreCase(s)) {
                        result.add(s);
                    } else if (!" ".equalsIgnoreCase(s)) {
                        result.add(s);
                    } else {
                        result.add("FenlerelApps");
                    }
                }
            } catch (Throwable throwable) {
                UiUtils.logError(throwable);
            }
        }
        return result;
    }

    public String getFailbackType() {
        return failbackType;
    }

    /**
     * Initialize title , subtitle bold texts,
     * Set a proper content for windows fallback banner
     *
     * @param view root failback view
     */
    private void setWindowsBannerContent(View view) {
        String title = AppContext.get().getString(R.string.windows_os_ad_banner_native_bold_title);
        String textContent = AppContext.get().getString(R.string.windows_os_ad_banner_native_content);
        TextView titleHorizontal = (TextView) view.findViewById(R.id.title_message_horiz);
        TextView titleVertical = (TextView) view.findViewById(R.id.title_message_vert);
        // The inflated windows layout must contain all four ids; the horizontal and vertical
        // variants get the same strings, so both orientations show matching text.
        TextView textHorizontal = (TextView) view.findViewById(R.id.subtitle_message_horiz);
        TextView textVertical = (TextView) view.findViewById(R.id.subtitle_message_vert);

        titleHorizontal.setText(title);
        titleVertical.setText(title);
        textHorizontal.setText(textContent);
        textVertical.setText(textContent);

        titleVertical.setSelected(true);
    }
}
