/*
 * Shows an invite dialog whose grid of share targets sends an invite link taken from RemoteConfig.
 * onCreateDialog builds and sizes the window. onCreateView formats the message, subject and linked
 * body from the subclass's string resources, then builds the grid: an email picker item, an SMS
 * item when SMS apps exist, and one item per allowed ACTION_SEND text/plain activity, preferred
 * packages first. Tapping any item sets invitesSent, which survives configuration changes through
 * saved state. When the fragment is destroyed for good, that flag becomes a stored success or
 * failure record. Static helpers create the concrete subclass by reflection and show it.
 */
package com.dalnevia.office.fragment.invites;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.android.AppContext;
import com.fenlerel.config.RemoteConfig;
import com.fenlerel.util.DensityUtils;
import com.dalnevia.android.ui.CoordinatorShowHideLayout;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.fragment.dialog.BaseDialogFragment;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.logging.AppLogger;
import com.dalnevia.office.monetization.PreferenceStore;
import com.dalnevia.office.analytics.Analytics;
import com.dalnevia.office.ui.FullscreenDialog;
import com.dalnevia.office.ui.GenericShareSheet;
import com.dalnevia.office.util.DialogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class AbsInvitesFragment extends BaseDialogFragment
{
    /**
     * Subclasses supply these resources; the message and body strings take the invite link as
     * their format argument.
     */
    protected abstract int getArtworkResId();
    protected abstract int getMessageResId();
    protected abstract int getSubjectResId();
    protected abstract int getBodyResId();

    /**
     * Filled in onCreateView; the message, subject and body must be set before the share targets
     * are built, since their constructors read them.
     */
    private String inviteLink;
    private String inviteMessage;
    private String inviteSubject;
    private CharSequence inviteBody;
    private Intent shareIntent;

    /**
     * Package names whose activities are moved to the front of the grid, in this list's order.
     */
    ArrayList<String> preferredPackages = new ArrayList<>();
    /**
     * Activities already given a grid item, so the second pass in onCreateView doesn't add them
     * again.
     */
    ArrayList<ActivityInfo> resolvedActivities = new ArrayList<>();

    /**
     * Set when any grid item is tapped; saved across configuration changes and read in onDestroy.
     */
    private boolean invitesSent = false;

    /**
     * Created in onCreateDialog and used afterwards by onCreateView, which the dialog fragment
     * lifecycle calls later.
     */
    private FullscreenDialog dialog;

    {
        // Runs for every instance before any constructor body, so the list is ready when
        // onCreateView reads it.
        GenericShareSheet.addPreferredPackages(preferredPackages);
    }

    /**
     * ClassNotFoundException goes to Log.e; any other Throwable, such as a failing constructor or
     * a failed cast, is only printed.
     */
    private static AbsInvitesFragment createFragmentInstance(){
        try {
            // instantiated by name; returns null if the class cannot be created
            Class<?> clazz = Class.forName("com.dalnevia.office.fragment.invites.InvitesFragment");
            return (AbsInvitesFragment)clazz.newInstance();
        }
        catch (ClassNotFoundException e)
        {
            Log.e("AbsInvitesFragment", "Cannot init InvitesFragment", e);
        }
        catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * Shows the reflected subclass in the activity's support fragment manager under the tag
     * invitefriends.
     */
    public static void showInvitesDialog(FragmentActivity activity) {
        DialogFragment fragment = createFragmentInstance();
        if (fragment != null) {
            // log event only if the fragment could be created
            Analytics.createEvent("invite_friends_opened_manual").send();
            fragment.show(activity.getSupportFragmentManager(), "invitefriends");
        }
    }

    /**
     * Callback invoked once a fragment view of the host activity is destroyed.
     */
    public interface DismissCallback
    {
        void onDismissed();
    }

    /**
     * Same as showInvitesDialog, plus a one-shot lifecycle listener on direct fragments of this
     * manager (recursive flag false). The first onFragmentViewDestroyed it sees calls the
     * callback, which may be null, and then unregisters the listener, so it fires once.
     */
    public static void showInvitesDialogWithCallback(
            final FragmentActivity activity, final DismissCallback callback)
    {
        DialogFragment fragment = createFragmentInstance();
        if (fragment != null) {
            Analytics.createEvent("invite_friends_opened_manual").send();
            final FragmentManager fragmentManager = activity.getSupportFragmentManager();
            fragment.show(fragmentManager, "invitefriends");
            fragmentManager.registerFragmentLifecycleCallbacks(
                    new FragmentManager.FragmentLifecycleCallbacks()
            {
                @Override
                public void onFragmentViewDestroyed(
                        FragmentManager fm, Fragment f)
                {
                    super.onFragmentViewDestroyed(fm, f);
                    if (callback != null)
                        callback.onDismissed();
                    fragmentManager.unregisterFragmentLifecycleCallbacks(this);
                }
            }, false);
        }
    }

    /**
     * Null until onCreateView creates it; updateGridSpanCount does nothing before then.
     */
    private GridLayoutManager layoutManager;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreateDialog, so a tap made before a rotation still counts as sent.
        outState.putBoolean("invitesSent", invitesSent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The saved value wins; the current field is only the default if the key is absent.
        if (savedInstanceState != null)
            invitesSent = savedInstanceState.getBoolean("invitesSent", invitesSent);
        dialog = new FullscreenDialog(getActivity())
        {
            @Override
            public void layoutWindow(ViewGroup decor)
            {
                Context ctx = getContext();
                Resources r = ctx.getResources();
                Configuration config = r.getConfiguration();

                final float density = ctx.getResources().getDisplayMetrics().density;
                // Width depends on screen width in dp: over 440 gives 440 dp, over 300 gives 300
                // dp, otherwise full width. For example, a 360 dp screen at density 3.0 gets
                // round(300 × 3.0) = 900 px.
                int width = config.screenWidthDp > 440 ?
                        Math.round(440 * density) :
                        config.screenWidthDp > 300 ?
                                Math.round(300 * density) : WindowManager.LayoutParams.MATCH_PARENT;
                // Full height unless the screen is taller than 566 dp, where it is capped; for
                // example, 800 dp at density 2.0 gives round(2.0 × 566) = 1132 px.
                int height = WindowManager.LayoutParams.MATCH_PARENT;
                if (config.screenHeightDp > 566)
                    height = Math.round(density * 566);

                getWindow().setLayout(width, height);
                getWindow().setDimAmount(dimAmount);

                // Runs on each relayout, so the column count follows configuration changes using
                // the same 440 dp threshold as the width.
                updateGridSpanCount();
            }
        };
        dialog.setTitle(R.string.friends_invite_title);
        dialog.setToolbarBackground(Color.WHITE);
        int textColor = ContextCompat.getColor(getContext(), R.color.invite_friends_text_color);
        dialog.setTitleColor(textColor);
        dialog.setNavigationIconTinted(R.drawable.ic_close_grey600_24dp, textColor);
        return dialog;
    }

    /**
     * Four columns above 440 dp screen width, three otherwise, matching the wider dialog; no-op
     * while the layout manager is still null.
     */
    private void updateGridSpanCount() {
        Configuration config = getContext().getResources().getConfiguration();
        if (layoutManager != null) {
            if (config.screenWidthDp > 440)
                layoutManager.setSpanCount(4);
            else
                layoutManager.setSpanCount(3);
        }
    }

    /**
     * Runs when the fragment is destroyed, except during a configuration change of the host
     * activity. If an item was tapped, status becomes 1 and the
     * failure count resets to 0. Otherwise status becomes 2 and the failure count goes up by one.
     * shouldAutoShow reads both back.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Activity hostActivity = getActivity();
        // Skipped on a configuration change; the recreated instance gets invitesSent back from
        // saved state and records the outcome when it is destroyed for good.
        if (hostActivity != null && hostActivity.isChangingConfigurations())
            return;
        boolean valueToSet = true ? invitesSent : false;
        PreferenceStore inviteFriendsDialogPrefStore = new PreferenceStore("inviteFriendsDialog");
        inviteFriendsDialogPrefStore.putInt("inviteFriendsStatus", valueToSet ? 1 : 2);
        if (valueToSet) {
            AppLogger.log(Log.DEBUG, "AbsInvitesFragment", "inviteFriendsStatus set to 1 - Succes");
            inviteFriendsDialogPrefStore.putInt("inviteFriendsNumFailures", 0);
            AppLogger.log(Log.DEBUG, "AbsInvitesFragment", "inviteFriendsNumFailures set to 0");
        } else {
            AppLogger.log(Log.DEBUG, "AbsInvitesFragment", "inviteFriendsStatus set to 2 - Failure");
            // For example, a stored count of 2 becomes 3, and an absent key reads as 0 and becomes
            // 1.
            int numFailures = inviteFriendsDialogPrefStore.getInt("inviteFriendsNumFailures", 0);
            inviteFriendsDialogPrefStore.putInt("inviteFriendsNumFailures", ++numFailures);
            AppLogger.log(Log.DEBUG, "AbsInvitesFragment", "inviteFriendsNumFailures set to " + numFailures);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.invites_layout, container, false);
        // Relies on dialog having been set by onCreateDialog; a tap outside the window then
        // cancels it.
        dialog.setCanceledOnTouchOutside(true);
        Window w = dialog.getWindow();
        if (w != null) {
            // use a framed dialog background
            w.setBackgroundDrawableResource(android.R.drawable.dialog_holo_light_frame);
        }
        final Context context = getContext();

        CoordinatorShowHideLayout coordinator =
                v.findViewById(R.id.coordinator);
        coordinator.setHiderButton(
                (CompoundButton)v.findViewById(R.id.hider));

        CollapsingToolbarLayout toolbarLayout =
                v.findViewById(R.id.imageContainer);
        toolbarLayout.setScrimVisibleHeightTrigger(0);

        // The link is read once per view creation and formatted into the message here and into the
        // body below.
        inviteLink = getInviteLink();
        inviteMessage = context.getString(getMessageResId(), inviteLink);
        inviteSubject = context.getString(getSubjectResId());

        ImageView artwork = v.findViewById(R.id.artwork_invite);
        Drawable artworkDrawable = DialogUtils.getDrawable(getArtworkResId());
        // Each scale fraction is 1 minus the target size over the intrinsic size, with targets of
        // 280 dp by 180 dp. For example, an intrinsic width of 800 px and a target of 560 px give
        // 1 − 0.7 = 0.3.
        ScaleDrawable sd = new ScaleDrawable(
                artworkDrawable,
                Gravity.CENTER,
                1 - ((float)DensityUtils.dpToPx(280)/artworkDrawable.getIntrinsicWidth()),
                1 - ((float)DensityUtils.dpToPx(180)/artworkDrawable.getIntrinsicHeight())
                );
        sd.getDrawable().setLevel(1);
        artwork.setImageDrawable(sd);

        String inviteBodyStr = context.getString(getBodyResId(), inviteLink);
        // Finds the first occurrence of the link in the formatted body; when it is absent (index
        // −1), the body stays plain text without a span.
        int linkIdx = inviteBodyStr.indexOf(inviteLink);
        SpannableStringBuilder sb = new SpannableStringBuilder(inviteBodyStr);
        if(linkIdx >= 0)
            sb.setSpan(new URLSpan(inviteLink), linkIdx, linkIdx + inviteLink.length(), 0);
        // The copy keeps the URLSpan over the link for the email item's body.
        inviteBody = sb.subSequence(0, sb.length());

        RecyclerView grid = v.findViewById(R.id.items);

        // Starts at three columns and is corrected at once for wide screens.
        layoutManager = new GridLayoutManager(context, 3);
        updateGridSpanCount();
        grid.setLayoutManager(layoutManager);

        // One ACTION_SEND text/plain intent carrying the message is both the query for installed
        // targets and the base intent of every ActivityShareTarget; emailIntent is just another
        // name for it.
        shareIntent = new Intent();
        Intent emailIntent = shareIntent;
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TEXT, inviteMessage);
        emailIntent.setType("text/plain");

        ArrayList<GenericShareSheet.ShareItem> items = new ArrayList<>();

        // The email picker item always comes first; the SMS item follows only when SMS apps exist.
        PickerShareTarget emailTarget = new PickerShareTarget(
                inviteSubject, inviteBody);
        items.add(emailTarget);

        SmsShareTarget smsTarget = new SmsShareTarget();
        if (smsTarget.hasSmsApps()) {
            items.add(smsTarget);
        }

        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(shareIntent, 32);
        ArrayList<ResolveInfo> allowedActivities = new ArrayList<ResolveInfo>();
        HashSet<ActivityInfo> added = new HashSet<ActivityInfo>();

        // Keeps only activities whose package passes DialogUtils.isPackageAllowed, in the order
        // the package manager returned them.
        for(ResolveInfo info: activities) {
            if(DialogUtils.isPackageAllowed(info.activityInfo.packageName))
            {
                allowedActivities.add(info);
            }
        }

        // First pass: for each preferred package in order, the first allowed activity of that
        // package is added, then the inner loop breaks, so a package gets at most one item here.
        // One hard-coded package is never taken in this pass and can only appear in the second.
        for(String packageName: preferredPackages) {
            for(ResolveInfo info: allowedActivities) {
                if(info.activityInfo.packageName.equals(packageName)) {
                    if(!"com.facebook.katana".equals(packageName))
                    {
                        final ActivityInfo ai = info.activityInfo;
                        items.add(new ActivityShareTarget(pm, info, shareIntent));
                        resolvedActivities.add(ai);
                        added.add(ai);
                        break;
                    }
                }
            }
        }

        // Second pass adds the remaining allowed activities in resolver order. It skips those
        // already added, since contains compares the same ActivityInfo objects, and those the
        // email or SMS item reports as its own.
        for(ResolveInfo info: allowedActivities) {
            final ActivityInfo ai = info.activityInfo;
            if(resolvedActivities.contains(ai) ||
               emailTarget.containsActivity(info) ||
               smsTarget.containsActivity(info))
                continue;

            items.add(new ActivityShareTarget(pm, info, shareIntent));
            resolvedActivities.add(ai);
            added.add(ai);
        }

        // Any tap marks the invite as sent before launching, even if the launch then fails;
        // onDestroy turns this flag into the stored status.
        grid.setAdapter(new GenericShareSheet.ShareAdapter(items,
                new GenericShareSheet.ShareAdapter.ItemClickListener() {
            @Override
            public void onItemClick(GenericShareSheet.ShareItem item) {
                invitesSent = true;
                item.launch(getActivity());
            }
        }));

        return v;
    }

    /**
     * Email item whose launch opens InvitesPickerActivity instead of calling the inherited launch;
     * the picker intent is filled by the inherited configureIntent.
     */
    private final class PickerShareTarget extends GenericShareSheet.EmailItem
    {
        private Intent pickerIntent = null;

        public PickerShareTarget(CharSequence subj, CharSequence body)
        {
            super(getActivity(), subj, body);
            pickerIntent = new Intent(AppContext.get(), InvitesPickerActivity.class);
            configureIntent(pickerIntent);
            // Extras for the picker: a chooser title, a flag to start automatically when only one
            // entry is listed, and package names to exclude, which InvitesPickerActivity reads
            // under the same key.
            pickerIntent.putExtra(
                    Intent.EXTRA_TITLE, AbsInvitesFragment.this.getString(com.fenlerel.office.common.R.string.send_via_intent_chooser_title));
            pickerIntent.putExtra(
                    "com.fenlerel.android.intent.start_automatically_if_only_one_item_in_the_list", true);
            ArrayList<String> excludePackages = new ArrayList<String>();
            excludePackages.add("com.paypal.android.p2pmobile");
            excludePackages.add("com.sonyericsson.conversations");
            pickerIntent.putExtra(
                    "com.fenlerel.android.intent.exclude.packageNAmes", excludePackages);
            pickerIntent.putExtra("STAT_INFO_EXTRA", StatManager.getStatInfo());
        }

        @Override
        public void launch(Activity act) {
            // The event is sent only if startActivity returns; any Throwable from either call is
            // printed rather than propagated.
            try {
                act.startActivity(pickerIntent);
                Analytics.createEvent("invite_friends_share_method_tapped")
                        .addParam("share_method", GenericShareSheet.labelFor("email"))
                        .send();
            } catch (Throwable e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    private static String getInviteLink()
    {
        // Falls back to an empty string, which isInviteLinkAvailable reports as unavailable.
        return RemoteConfig.getString("inviteFriendsDynamicLink", "");
    }

    public static boolean isInviteLinkAvailable()
    {
        return !TextUtils.isEmpty(getInviteLink());
    }

    /**
     * Constructed in onCreateView after inviteMessage is set, because the super constructor
     * receives that message.
     */
    private final class SmsShareTarget extends GenericShareSheet.SmsItem
    {
        public SmsShareTarget()
        {
            super(getActivity(), inviteMessage);
        }

        @Override
        public void launch(Activity act) {
            // The analytics event follows the inherited launch and is tagged with the label for
            // sms.
            super.launch(act);
            Analytics.createEvent("invite_friends_share_method_tapped")
                    .addParam("share_method", GenericShareSheet.labelFor("sms"))
                    .send();
        }
    }

    /**
     * Launches a resolved ACTION_SEND activity through the inherited item, then reports a label
     * for the chosen package. That package is taken from the component of the inherited
     * launchIntent.
     */
    private final class ActivityShareTarget extends GenericShareSheet.ActivityItem
    {
        public ActivityShareTarget(PackageManager pm,
                                   ResolveInfo resInfo,
                                   Intent baseIntent)
        {
            super(pm, resInfo, baseIntent);
        }

        @Override
        public void launch(Activity act) {
            super.launch(act);
            String pkgName = launchIntent.getComponent().getPackageName();
            String label = GenericShareSheet.labelFor(pkgName);
            Analytics.createEvent("invite_friends_share_method_tapped")
                    .addParam("share_method", label)
                    .send();
        }
    }

}
