/*
 * Builds a bottom sheet that lets the user share a text message through an email entry, an SMS
 * entry, or any installed app that accepts a plain-text send. onCreate reads the message parts
 * from the launching intent, queries the package manager, and builds a list of ShareItem objects.
 * Email comes first, then SMS when some app can take it, then the preferred packages in fixed
 * order, then every other allowed activity not already covered. ShareAdapter shows the list in a
 * grid whose column count follows screen width. A tap either launches the item and closes the
 * sheet or, for email with several apps, swaps in a chooser that the back key undoes; the tracked
 * item types send an analytics event with the trackingID after each launch.
 */
package com.dalnevia.office.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenlerel.android.AppContext;
import com.fenlerel.office.common.R;
import com.dalnevia.android.ui.CoordinatorShowHideLayout;
import com.dalnevia.office.analytics.Analytics;
import com.dalnevia.office.util.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Reads the extras title, message_text, message_subject, message_body, trackingID and
 * use_only_portrait_on_phones; a missing string extra arrives as null and is passed along as such.
 */
public class GenericShareSheet extends BottomPickerAbstractActivity {
    /**
     * Maps a package name, or one of the keys email, sms and other, to the short share-method
     * label sent with analytics. It is filled once in the static block and only read afterwards.
     */
    private static HashMap<String, String> labelByPackage = new HashMap<>();

    static {
        labelByPackage.put("email", "Email");
        labelByPackage.put("sms", "SMS");
        labelByPackage.put("other", "Other");
        // Facebook services
        labelByPackage.put("com.facebook.katana", "Facebook");
        labelByPackage.put("com.facebook.orca", "Messenger");
        labelByPackage.put("jp.naver.line.android", "Line");
        labelByPackage.put("com.whatsapp", "Whatsapp");
        labelByPackage.put("com.tencent.mm", "We Chat");
        labelByPackage.put("com.tencent.mobileqq", "QQ Mobile");
        // Others
        labelByPackage.put("com.twitter.android", "Twitter");
        labelByPackage.put("com.skype.raider", "Skype");
        labelByPackage.put("com.viber.voip", "Viber");
        labelByPackage.put("com.google.android.apps.plus", "Google+");
        labelByPackage.put("com.linkedin.android", "LinkedIn");
    }

    private GridLayoutManager gridLayoutManager = null;
    /**
     * The order of this list sets the order of the preferred entries in the grid, right after
     * email and SMS.
     */
    private ArrayList<String> preferredPackages = new ArrayList<String>();
    /**
     * Activities that already have a grid entry; the second pass checks it so an activity added as
     * preferred is not added again.
     */
    private ArrayList<ActivityInfo> chosenActivities = new ArrayList<ActivityInfo>();
    private RecyclerView itemsView;
    private Intent shareIntent;
    private String trackingId;
    /**
     * Non-null only while the email chooser is showing; it holds the main grid adapter so
     * onBackPressed can restore it.
     */
    private RecyclerView.Adapter previousAdapter = null;
    public GenericShareSheet() {
        addPreferredPackages(preferredPackages);
    }

    /**
     * Appends the preferred package names in display order; it is static so other code can fill
     * its own list with the same names.
     */
    public static void addPreferredPackages(ArrayList<String> preferred) {
        preferred.add("com.facebook.katana");
        preferred.add("com.facebook.orca");
        preferred.add("jp.naver.line.android");
        preferred.add("com.whatsapp");
        preferred.add("com.tencent.mm");
        preferred.add("com.tencent.mobileqq");
        preferred.add("com.twitter.android");
        preferred.add("com.skype.raider");
        preferred.add("com.viber.voip");
        preferred.add("com.google.android.apps.plus");
        preferred.add("com.linkedin.android");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        // No dimming
        View container=findViewById(R.id.fab_bottom_popup_container);
        // The layout params object is changed in place, so the full width applies on the
        // container's next layout pass.
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        container.setBackgroundColor(ContextCompat.getColor(this, R.color.mstrt_transparent));

        setContentView(R.layout.generic_share_sheet);

        View topTransparent = findViewById(R.id.transparentContainer);
        // Taps on the transparent area above the sheet go to the inherited cancelListener.
        topTransparent.setOnClickListener(cancelListener);

        boolean allowOnlyPortrait = getIntent().getBooleanExtra("use_only_portrait_on_phones", false);
        String popupTitle = getIntent().getStringExtra("title");
        String messageText = getIntent().getStringExtra("message_text");
        String messageSubject = getIntent().getStringExtra("message_subject");
        String messageBody = getIntent().getStringExtra("message_body");
        trackingId = getIntent().getStringExtra("trackingID");

        // Locks to sensor portrait only on non-tablets and only when the caller asked for it;
        // tablets always keep free rotation.
        if((!DialogUtils.isTablet(this, false)) && allowOnlyPortrait)
            DialogUtils.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        CoordinatorShowHideLayout coordinator= (CoordinatorShowHideLayout) findViewById(R.id.coordinator);
        ToggleButton hider = (ToggleButton) findViewById(R.id.hider);
        // The same title for both toggle states keeps the text unchanged whatever the hider's
        // state.
        hider.setTextOff(popupTitle);
        hider.setTextOn(popupTitle);
        coordinator.setHiderButton(hider);
        ((CollapsingToolbarLayout) findViewById(R.id.transparentContainer)).setScrimVisibleHeightTrigger(0);

        itemsView = (RecyclerView) findViewById(R.id.items);
        // Starts at 3 columns; updateColumnCount adjusts this to the current width before the
        // manager is attached.
        gridLayoutManager = new GridLayoutManager(this, 3);
        updateColumnCount(getResources().getConfiguration());
        itemsView.setLayoutManager(gridLayoutManager);

        PackageManager packageManager = getPackageManager();

        // This plain-text ACTION_SEND intent is both the query used to find share targets and the
        // template each ActivityItem copies.
        shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
        shareIntent.setType("text/plain");

        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(shareIntent, PackageManager.GET_INTENT_FILTERS);

        ArrayList<ShareItem> items = new ArrayList<ShareItem>();
        ArrayList<ResolveInfo> activitiesToItemize = new ArrayList<ResolveInfo>();
        HashSet<ActivityInfo> directRespondPool = new HashSet<ActivityInfo>();

        // The email entry is always added, even when no email app resolves; tapping it then starts
        // nothing but still closes the sheet.
        EmailItem emailItem = new MultiEmailItem(this, messageSubject, messageBody);
        items.add(emailItem);

        SmsItem smsItem = new TrackedSmsItem(this, messageText);
        // The SMS entry appears only when the SMS intent resolves to at least one activity.
        if (smsItem.hasSmsApps())
            items.add(smsItem);

        // Keep only activities from allowed packages
        for (ResolveInfo resolveInfo : resInfo) {
            // Packages rejected here are dropped before both passes, so they get no entry at all.
            if(DialogUtils.isPackageAllowed(resolveInfo.activityInfo.packageName))
                activitiesToItemize.add(resolveInfo);
        }

        // Add preferred apps first
        for(String preferredPackage : preferredPackages) {
            for(ResolveInfo resolveInfo : activitiesToItemize) {
                if(resolveInfo.activityInfo.packageName.equals(preferredPackage)) {
                    ActivityInfo currActivityInfo = resolveInfo.activityInfo;
                    items.add(new TrackedActivityItem(packageManager, resolveInfo, shareIntent));
                    chosenActivities.add(currActivityInfo);
                    directRespondPool.add(currActivityInfo);
                    break; // Only need to add one.
                }
            }
        }

        // Add the remaining apps that are not already covered by the email and SMS items
        for(ResolveInfo resolveInfo : activitiesToItemize){
            ActivityInfo currActivityInfo = resolveInfo.activityInfo;
            // Also skips any activity whose class name matches an email or SMS activity, so those
            // apps are reached only through the email or SMS entries. The match is on class name
            // alone, not package.
            if (chosenActivities.contains(currActivityInfo) || emailItem.containsActivity(resolveInfo) || smsItem.containsActivity(resolveInfo))
                continue;
            items.add(new TrackedActivityItem(packageManager, resolveInfo, shareIntent));
            chosenActivities.add(currActivityInfo);
            directRespondPool.add(currActivityInfo);
        }
        ShareAdapter adapter = new ShareAdapter(items, new ShareAdapter.ItemClickListener() {
            @Override
            public void onItemClick(ShareItem item) {
                // Only the emailItem built above is an EmailItem here, and it is a MultiEmailItem.
                // With two or more email apps the grid is swapped for a chooser and the sheet
                // stays open; any other item launches and the sheet closes.
                if ((item instanceof EmailItem) && ((MultiEmailItem) item).hasMultiple()) {
                    // Saved so the back key can return from the chooser to the full grid.
                    previousAdapter = itemsView.getAdapter();
                    itemsView.setAdapter(((MultiEmailItem)item).buildChooserAdapter());
                }
                else {
                    item.launch(GenericShareSheet.this);
                    // finish runs even if the launch failed, because each launch catches its own
                    // errors.
                    finish();
                }
            }
        });
        itemsView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the email chooser if it is open; only a second back closes the sheet.
        if (previousAdapter!=null) {
            itemsView.setAdapter(previousAdapter);
            previousAdapter = null;
        }
        else
            super.onBackPressed();
    }

    /**
     * Picks the column count from the width in dp: under 480 gives 3, 480 to 599 gives 4, 600 to
     * 719 gives 5, and 720 or more gives 6. For example, 540dp gives 4. setSpanCount is skipped
     * when the count is unchanged.
     */
    private void updateColumnCount(Configuration configuration) {
        int spanCount;
        
        if (configuration.screenWidthDp < 480) {
            spanCount = 3;
        }
        else if (configuration.screenWidthDp < 600) {
            spanCount = 4;
        }
        else if (configuration.screenWidthDp < 720) {
            spanCount = 5;
        }
        else {
            spanCount = 6;
        }
        
        if (gridLayoutManager.getSpanCount() != spanCount)
            gridLayoutManager.setSpanCount(spanCount);
    }
    
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Keeps the grid in step with the new width when the activity handles the configuration
        // change itself instead of being recreated.
        updateColumnCount(configuration);
    }

    /**
     * Returns the mapped label, or the key itself when it is unmapped, so an unlisted package is
     * reported by its package name.
     */
    public static String labelFor(String packageName) {
        String label = labelByPackage.get(packageName);
        return label != null ? label : packageName;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent on every start, so returning to the sheet from another screen counts as another
        // open.
        Analytics.event("generic_share_sheet_opened")
            .param("trackingID", trackingId)
            .send();
    }

    /**
     * An email entry that can serve several email apps: launch uses the first match, and
     * buildChooserAdapter lists all of them. It is an inner class so it can call the sheet's
     * finish.
     */
    private final class MultiEmailItem extends EmailItem {
        public MultiEmailItem(Activity activity, CharSequence subject, CharSequence body) {
            super(activity, subject, body);
        }

        @Override
        public final void launch(Activity context) {
            // With no match nothing starts; otherwise the first activity the package manager
            // returned is launched through a tracked item reported under the email label.
            if (matches.size()>0) {
                new TrackedActivityItem(packageManager, matches.get(0), intent, labelFor("email")).launch(context);
            }
        }

        public final ShareAdapter buildChooserAdapter() {
            ArrayList<ShareItem> items = new ArrayList<>(matches.size());
            for (ResolveInfo info: matches)
                items.add(new TrackedActivityItem(packageManager, info, intent, labelFor("email")));
            return new ShareAdapter(items, new ShareAdapter.ItemClickListener() {
                @Override
                public void onItemClick(ShareItem item) {
                    // activity is the sheet that created this item, so finish closes that same
                    // sheet after the launch.
                    item.launch(activity);
                    finish();
                }
            });
        }

        /**
         * True at two or more matches; with exactly one, a tap launches it directly.
         */
        public final boolean hasMultiple() {
            return matches.size()>1;
        }
    }

    /**
     * Finds activities that accept a mailto SENDTO, leaving out two specific packages, and keeps
     * them in matches for launching and for filtering the general list.
     */
    public static abstract class EmailItem extends ShareItem {
        protected final Activity activity;
        protected final PackageManager packageManager;
        protected final Intent intent;
        protected List<ResolveInfo> matches = new ArrayList<ResolveInfo>();
        protected CharSequence subject;
        protected CharSequence body;

        /**
         * subject and body must be assigned before configureIntent runs, because it copies them
         * into the intent extras.
         */
        public EmailItem(Activity activity, CharSequence subject, CharSequence body) {
            super(DialogUtils.getDrawable(R.drawable.mail),
                    AppContext.get().getString(R.string.invites_email_button));
            this.subject = subject;
            this.body = body;

            this.activity = activity;

            // Create a new email Intent and populate it
            intent = new Intent();
            configureIntent(intent);

            // Queried once at construction, so apps installed later are not seen until a new item
            // is built.
            packageManager = activity.getPackageManager();

            // Identify real email apps
            List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
            for (ResolveInfo info: infos) {
                // The two excluded packages are not in matches, so containsActivity never filters
                // them out of the general grid.
                if (!info.activityInfo.packageName.equals("com.paypal.android.p2pmobile") &&
                !info.activityInfo.packageName.equals("com.sonyericsson.conversations")) {
                    matches.add(info);
                }
            }
        }

        protected final void configureIntent(Intent intent) {
            // setData is called after setType and clears the type, so the intent resolves on the
            // empty mailto URI alone; the subject and body travel as extras.
            intent.setAction(Intent.ACTION_SENDTO);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.setType("text/html");
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }

        /**
         * Compares by activity class name only.
         */
        public final boolean containsActivity(ResolveInfo info) {
            for (ResolveInfo existingInfo : matches) {
                if(existingInfo.activityInfo.name.equals(info.activityInfo.name))
                    return true;
            }
            return false;
        }
    }

    /**
     * Builds one SMS intent, preferring the default SMS app through ACTION_SEND on KitKat and
     * later, and otherwise an ACTION_VIEW on the mms-sms type with an sms_body extra.
     */
    public static class SmsItem extends ShareItem {
        private Intent smsIntent = null;
        private final List<ResolveInfo> smsApps;

        public SmsItem(Activity activity, String messageText) {
            super(DialogUtils.loadDrawable(activity, R.drawable.sms), activity.getString(R.string.invites_sms_button));

            // Spec compliant SMS sharing for KitKat+
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // This returns null when no default SMS app is set, which leads to the fallback
                // below.
                String defaultApp = Telephony.Sms.getDefaultSmsPackage(activity);
                if(defaultApp != null) {
                    smsIntent = new Intent(android.content.Intent.ACTION_SEND);
                    smsIntent.setType("text/plain");
                    smsIntent.setPackage(defaultApp);
                    smsIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                }
            }

            // Fallback when the device isn't running KitKat or there is no default SMS app
            if(smsIntent == null) {
                smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setType("vnd.android-dir/mms-sms");
                smsIntent.putExtra("sms_body", messageText);
            }

            // NEW_TASK makes the SMS app open in its own task.
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PackageManager packageManager = activity.getPackageManager();

            // Set accessible application references for differentiation from email activities
            smsApps = packageManager.queryIntentActivities(smsIntent, PackageManager.GET_INTENT_FILTERS);
        }
        
        @Override
        public void launch(Activity activity) {
            // A failure to start, for example when no activity matches, is printed and swallowed
            // so the caller can still close the sheet.
            try {
                activity.startActivity(smsIntent);
            } catch (Throwable t) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(t);
            }
        }

        public final boolean hasSmsApps() {
            return smsApps.size()>0;
        }

        public final boolean containsActivity(ResolveInfo info) {
            for (ResolveInfo existingInfo : smsApps) {
                if(existingInfo.activityInfo.name.equals(info.activityInfo.name))
                    return true;
            }
            return false;
        }
    }

    /**
     * An inner class so it can read the sheet's trackingId. The event is sent after the launch
     * attempt, whether or not that attempt succeeded.
     */
    public final class TrackedSmsItem extends SmsItem {
        public TrackedSmsItem(Activity activity, String messageText) {
            super(activity, messageText);
        }

        @Override
        public final void launch(Activity activity) {
            super.launch(activity);
            Analytics.event("generic_share_sheet_action")
                    .param("share_method", labelFor("sms"))
                    .param("trackingID", trackingId)
                    .send();
        }
    }

    /**
     * Reports the given share method, or when it is null, the label for the target package.
     */
    private final class TrackedActivityItem extends ActivityItem {
        private String shareMethod = null;

        public TrackedActivityItem(PackageManager packageManager, ResolveInfo resolveInfo, Intent baseShareIntent, String shareMethod) {
            super(packageManager, resolveInfo, baseShareIntent);
            this.shareMethod = shareMethod;
            // launchIntent already carries the component set by ActivityItem, so the target
            // package is read from it.
            if (this.shareMethod == null)
                this.shareMethod = labelFor(launchIntent.getComponent().getPackageName());
        }

        public TrackedActivityItem(PackageManager packageManager, ResolveInfo resolveInfo, Intent baseShareIntent) {
            this(packageManager, resolveInfo, baseShareIntent, null);
        }

        @Override
        public final void launch(Activity activity) {
            super.launch(activity);
            Analytics.event("generic_share_sheet_action")
                    .param("share_method", shareMethod)
                    .param("trackingID", trackingId)
                    .send();
        }
    }

    /**
     * A grid entry for one resolved activity, with its icon and label loaded from the package
     * manager.
     */
    public static abstract class ActivityItem extends ShareItem {
        protected Intent launchIntent;

        /**
         * Each item works on its own copy of the base intent, so setting a component here leaves
         * the shared shareIntent untouched for the other items.
         */
        public ActivityItem(PackageManager packageManager, ResolveInfo resolveInfo, Intent baseShareIntent) {
            super(resolveInfo.loadIcon(packageManager), resolveInfo.loadLabel(packageManager));

            // Copy the intent for this specific item
            launchIntent = new Intent(baseShareIntent);

            // Change it so that it responds directly to the target activity
            launchIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            // NEW_TASK makes the target app open in its own task.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        @Override
        public void launch(Activity activity) {
            try {
                activity.startActivity(launchIntent);
            } catch (Throwable t) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(t);
            }
        }
    }

    /**
     * Shows each ShareItem as a TextView with its icon above its title and passes taps to the
     * listener. The list is held, not copied.
     */
    public static final class ShareAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ItemClickListener listener;
        private List<ShareItem> items;

        public ShareAdapter(List<ShareItem> items, ItemClickListener listener) {
            this.items = items;
            this.listener = listener;
        }

        public interface ItemClickListener {
            void onItemClick(ShareItem item);
        }

        public final class ViewHolder extends RecyclerView.ViewHolder {
            public TextView label;

            public ViewHolder(TextView label) {
                super(label);
                this.label = label;
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The root of the item layout must be a TextView, because it is cast directly.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.invites_picker_item, parent, false);
            return new ViewHolder((TextView) v);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder h = (ViewHolder) holder;

            final TextView label = h.label;
            final ShareItem item = items.get(position);
            label.setText(item.title);
            label.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
            // The listener is set on every bind because a recycled holder may now show a different
            // item.
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }
    }

    /**
     * Holds an icon and title; the constructor wraps the icon so it is centred in a 48dp box.
     */
    public static abstract class ShareItem {
        Drawable icon;
        CharSequence title;

        public ShareItem(Drawable curIcon, CharSequence title) {
            LayerDrawable layered = new LayerDrawable(
                    new Drawable[] { curIcon });
            // 48dp in pixels; for example, a density of 2.0 gives 96.
            final int dimen = Math.round( AppContext.get().getResources().getDisplayMetrics().density * 48.0f);
            // setLayerSize exists only from API 23; older versions rely on the insets alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                layered.setLayerSize(0, dimen, dimen);
            // Half the spare space goes on each side. A 64px-high icon in a 96px box gets 16px at
            // top and bottom, and an icon larger than the box gets zero inset.
            final int vInset = Math.max(0, (dimen - curIcon.getIntrinsicHeight()) / 2);
            final int hInset = Math.max(0, (dimen - curIcon.getIntrinsicWidth()) / 2);
            layered.setLayerInset(0,  hInset, vInset, hInset, vInset);
            this.icon = layered;
            this.title = title;
        }

        public abstract void launch(Activity activity);
    }
}
