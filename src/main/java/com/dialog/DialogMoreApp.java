/*
 * Shows a dialog promoting one app picked at random from the shared list DialogMoreRate.arrAppPro,
 * with its title, description and developer, and its icon and cover loaded by Picasso. The
 * constructor inflates the layout by name, wires the views through initEvent, then stretches the
 * window to full width. show() then decides: an app that is already installed finishes the host
 * activity, and a persisted counter lets the dialog appear only on every other call. Install opens
 * the store page, and the close icon only dismisses.
 */
package com.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.utils.ModUtils;
import com.utils.Moreapp;
import com.utils.SharedPreferencesUtil;

import java.util.Random;

public class DialogMoreApp extends Dialog {
    private AppPro appPro;
    private Activity activity;
    ImageView imv_cover;
    ImageView imv_icon;
    private Button btnInstall;
    private boolean canShow;
    private Activity mContext;
    private ImageView imv_cancle;
    TextView txv_title_app;
    TextView txvDes;
    TextView txvDev;

    public class CancelClickListener implements View.OnClickListener {
        CancelClickListener() {
        }

        public void onClick(View v) {
            DialogMoreApp.this.dismiss();
        }
    }

	/**
	 * Layout and view ids are looked up by name through ModUtils, so the layout must define
	 * btn_install and imv_cancle before initEvent runs.
	 */
	public DialogMoreApp(@NonNull Activity context) {
        super(context);
        this.activity = context;
        setContentView(ModUtils.getIdLayout(context, "dialog_more_app2"));
        this.mContext = context;
        this.btnInstall = (Button) findViewById(ModUtils.findViewId(context, "btn_install"));
        this.imv_cancle = (ImageView) findViewById(ModUtils.findViewId(context, "imv_cancle"));
        initEvent();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starts from the window's current attributes so that only the width and height change.
        lp.copyFrom(getWindow().getAttributes());
        // The dialog spans the full width and fits its content in height.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
    }

    @Override
    public void show() {
        // With an empty list the activity is finished here, but execution goes on: appPro was
        // never set, so the installed check below throws and the catch dismisses.
        if (DialogMoreRate.arrAppPro.size() == 0) {
            dismiss();
            this.activity.finish();
        }
        Log.e("DialogMoreApp", "onShow");
        try {
            // A promoted app that is already on the device is not offered; the dialog closes and
            // the host activity ends.
            if (Moreapp.installed(this.appPro.getPkm(), this.mContext)) {
                Log.e("DialogMoreApp", "installed");
                dismiss();
                this.mContext.finish();
                return;
            }
            Log.e("DialogMoreApp", "not install");
            // COUNTER_MORE_APP persists across launches and is incremented on every call that
            // reaches here, so showing alternates: counter 0 shows and becomes 1, counter 1
            // finishes the activity and becomes 2, counter 2 shows again.
            if (SharedPreferencesUtil.getTagValueInt(this.mContext, "COUNTER_MORE_APP", 0) % 2 == 0) {
                Log.e("DialogMoreApp", "show now");
                super.show();
                SharedPreferencesUtil.setTagValueInt(this.mContext, "COUNTER_MORE_APP", SharedPreferencesUtil.getTagValueInt(this.mContext, "COUNTER_MORE_APP", 0) + 1);
                return;
            }
            Log.e("DialogMoreApp", "not enough condition");
            SharedPreferencesUtil.setTagValueInt(this.mContext, "COUNTER_MORE_APP", SharedPreferencesUtil.getTagValueInt(this.mContext, "COUNTER_MORE_APP", 0) + 1);
            this.mContext.finish();
        } catch (Exception e) {
            dismiss();
        }
    }

	/**
	 * Picks the app and binds its views only when the shared list has entries; otherwise the text
	 * and image views stay unbound and appPro stays null.
	 */
	public void initEvent() {
        if (DialogMoreRate.arrAppPro.size() != 0) {
            this.canShow = true;
            Random random = new Random();
            // nextInt(size) yields 0 to size-1, so each entry is equally likely, and the choice
            // stays fixed for this dialog's life.
            int x = random.nextInt(DialogMoreRate.arrAppPro.size());
            Log.e("Office15", "x = " + x);
            this.appPro = DialogMoreRate.arrAppPro.get(x);
            this.btnInstall.setOnClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Tries the store app's market scheme first; if no activity handles it,
                        // opens the web details page, whose referrer also gets this app's package
                        // name appended.
                        DialogMoreApp.this.mContext.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + DialogMoreApp.this.appPro.getPkm() + "&referrer=utm_source%of15_more_inst")));
                    } catch (ActivityNotFoundException anfe) {
                        DialogMoreApp.this.mContext.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + DialogMoreApp.this.appPro.getPkm() + "&referrer=utm_source%of15_more_inst" + DialogMoreApp.this.mContext.getPackageName())));
                    }
                    DialogMoreApp.this.dismiss();
                }
            }
            );
            this.txv_title_app = (TextView) findViewById(ModUtils.findViewId(this.activity, "txv_title_app"));
            this.txvDes = (TextView) findViewById(ModUtils.findViewId(this.activity, "txv_des"));
            this.txvDev = (TextView) findViewById(ModUtils.findViewId(this.activity, "txv_dev"));
            this.imv_cover = (ImageView) findViewById(ModUtils.findViewId(this.activity, "imv_cover"));
            this.imv_icon = (ImageView) findViewById(ModUtils.findViewId(this.activity, "imv_icon"));
            this.txv_title_app.setText(this.appPro.getTitle());
            this.txvDes.setText(this.appPro.getDes());
            this.txvDev.setText(this.appPro.getDev());
            Picasso.with(this.activity).load(this.appPro.getIcon()).into(this.imv_icon);
            Picasso.with(this.activity).load(this.appPro.getCover()).into(this.imv_cover);
        } else {
            this.canShow = false;
        }

        // The close icon is wired whether or not an app was chosen.
        this.imv_cancle.setOnClickListener(new CancelClickListener());
    }
}
