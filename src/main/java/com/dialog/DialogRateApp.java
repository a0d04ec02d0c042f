/*
 * Shows a five-star rating dialog inflated by resource name, and decides through persisted
 * preferences whether it appears at all. Choosing one to three stars opens an email chooser for
 * feedback, while four or five open this app's store page and record TAG_SHOW_RATE; either way the
 * dialog closes and the host activity finishes. showRate is the entry point, and it finishes the
 * activity instead of showing when rating already happened or the show counter says to skip.
 */
package com.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.ModUtils;
import com.utils.SharedPreferencesUtil;
import com.utils.Utils;

public class DialogRateApp extends Dialog {
    /**
     * Preference key of the counter that each isShowRate call increments.
     */
    private static String TAG_COUNT_SHOW_RATE = "TAG_COUNT_SHOW_RATE";
    /**
     * Preference key set true by openRate; DialogMoreRate.show reads the same literal string.
     */
    private static String TAG_SHOW_RATE = "TAG_SHOW_RATE";
    private boolean isBack = false;
    private LinearLayout llListStar;
    private Activity mActivity;
    private ImageView star1;
    private ImageView star2;
    private ImageView star3;
    private ImageView star4;
    private ImageView star5;
    private TextView txvContentText;

    /**
     * Views are found by name through ModUtils, so the dialog_5_star layout must define star_1 to
     * star_5.
     */
    public DialogRateApp(Activity context) {
        super(context);
        this.mActivity = context;
        setContentView(ModUtils.getIdLayout(context, "dialog_5_star"));
        findViews();
    }

    /**
     * Each star handler first runs its exit action, which already dismisses the dialog and
     * finishes the activity, and then marks every star up to the clicked one as selected and the
     * rest unselected, e.g. star 3 selects stars 1 to 3.
     */
    private void findViews() {
        this.star1 = (ImageView) findViewById(ModUtils.findViewId(this.mActivity, "star_1"));
        this.star2 = (ImageView) findViewById(ModUtils.findViewId(this.mActivity, "star_2"));
        this.star3 = (ImageView) findViewById(ModUtils.findViewId(this.mActivity, "star_3"));
        this.star4 = (ImageView) findViewById(ModUtils.findViewId(this.mActivity, "star_4"));
        this.star5 = (ImageView) findViewById(ModUtils.findViewId(this.mActivity, "star_5"));
        // Stars one to three take the feedback path through exitRate.
        this.star1.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                DialogRateApp.this.exitRate();
                DialogRateApp.this.star1.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_select"));
                DialogRateApp.this.star2.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_unselect"));
                DialogRateApp.this.star3.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_unselect"));
                DialogRateApp.this.star4.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_unselect"));
                DialogRateApp.this.star5.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_unselect"));
            }
        });

        this.star2.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                DialogRateApp.this.exitRate();
                DialogRateApp.this.star1.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_select"));
                DialogRateApp.this.star2.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_select"));
                DialogRateApp.this.star3.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_unselect"));
                DialogRateApp.this.star4.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_unselect"));
                DialogRateApp.this.star5.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_unselect"));
            }
        });

        this.star3.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                DialogRateApp.this.exitRate();
                DialogRateApp.this.star1.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_select"));
                DialogRateApp.this.star2.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_select"));
                DialogRateApp.this.star3.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_select"));
                DialogRateApp.this.star4.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_unselect"));
                DialogRateApp.this.star5.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_unselect"));
            }
        });

        // Stars four and five send the user to the store through openRate instead.
        this.star4.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                DialogRateApp.this.openRate();
                DialogRateApp.this.star1.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_select"));
                DialogRateApp.this.star2.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_select"));
                DialogRateApp.this.star3.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_select"));
                DialogRateApp.this.star4.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_select"));
                DialogRateApp.this.star5.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_unselect"));
            }
        });

        this.star5.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                DialogRateApp.this.openRate();
                DialogRateApp.this.star1.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_select"));
                DialogRateApp.this.star2.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_select"));
                DialogRateApp.this.star3.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_select"));
                DialogRateApp.this.star4.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_select"));
                DialogRateApp.this.star5.setImageResource(ModUtils.getIdDrawable(DialogRateApp.this.mActivity, "ic_star_select"));
            }
        });
    }

    /**
     * Builds a SENDTO mailto intent with the subject Review and offers it in a chooser, then
     * closes the dialog and finishes the host activity.
     */
    public void exitRate() {
        Intent emailIntent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", "feedback@mail.example", null));
        emailIntent.putExtra("android.intent.extra.SUBJECT", "Review");
        this.mActivity.startActivity(Intent.createChooser(emailIntent, null));
        dismiss();
        this.mActivity.finish();
    }

    /**
     * Opens the store listing for this app's own package through Utils.launcherMarket.
     */
    public void openRate() {
        Utils.launcherMarket(getContext(), getContext().getPackageName());
        // Once set, this flag makes showRate finish the activity without showing the dialog and
        // makes DialogMoreRate.show always pick the more-app dialog.
        SharedPreferencesUtil.setTagEnable(getContext(), TAG_SHOW_RATE, true);
        dismiss();
        this.mActivity.finish();
    }

    public static void showRate(Activity context) {
        // The order of the checks matters: isShowRate, which increments the persisted counter,
        // runs only while the rate flag is unset.
        if (SharedPreferencesUtil.isTagEnable(context, TAG_SHOW_RATE, false) || !isShowRate(context)) {
            context.finish();
        } else {
            new DialogRateApp(context).show();
        }
    }

    /**
     * Increments and stores the counter before deciding, so every call counts, then shows on the
     * first call and on each even count: 1 yes, 2 yes, 3 no, 4 yes, 5 no.
     */
    private static boolean isShowRate(Context context) {
        int count = SharedPreferencesUtil.getTagValueInt(context, TAG_COUNT_SHOW_RATE, 0) + 1;
        SharedPreferencesUtil.setTagValueInt(context, TAG_COUNT_SHOW_RATE, count);
        Log.e("RATE", "isShowRate: " + SharedPreferencesUtil.getTagValueInt(context, TAG_COUNT_SHOW_RATE, 0));
        if (count == 1) {
            return true;
        }
        return count % 2 == 0;
    }
}
