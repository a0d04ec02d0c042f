/*
 * Builds a settings screen from preference rows supplied by a subclass and styles every row with
 * colors and padding taken from the activity theme. onCreate resolves the theme values into
 * fields, then populatePreferences asks createPreferences for the rows and installs them under a
 * new root screen. The inner preference classes read those fields when they are bound. The
 * category row also stores its own left and right padding, which the theme row reuses later. The
 * fragment hides its menu, and it calls updateState on every resume and every license change so
 * the subclass can refresh its rows.
 */
package com.dalnevia.libfilemng;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlerel.android.AppContext;
import com.fenlerel.registration2.LicenseReceiver;
import com.fenlerel.util.DensityUtils;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.libfilemng.fragment.FileMngContainer;
import com.dalnevia.libfilemng.fragment.MenuHost;
import com.dalnevia.office.util.DialogUtils;

import java.util.List;

public abstract class PreferencesFragment
    extends PreferenceFragmentCompat
    implements MenuHost.Listener, LicenseReceiver.Listener
{
    /**
     * Mutable record describing one row; type and enabled are fixed at construction, while key,
     * order, count, the attached Preference and the visible/selected flags may be changed
     * afterwards.
     */
    public static final class PreferenceItem {
        public String key;
        public final int type;
        public int order;
        public int count;
        public Preference preference;
        public boolean visible = true;
        public boolean selected = false;
        public final boolean enabled;

        public PreferenceItem(int type, int order, int count, boolean enabled) {
            this.type = type;
            this.order = order;
            this.count = count;
            this.enabled = enabled;
        }
    }
    
    /**
     * Host activity cast in onAttach; stays null when requiresContainer returns false.
     */
    protected FileMngContainer container;

    /**
     * itemBackground holds a drawable resource id, titleColor and summaryColor hold resolved color
     * ints, and the two paddings are filled in only when a MyCustomPreferenceCategory row is bound
     * (0 until then).
     */
    protected int itemBackground, titleColor, summaryColor, paddingLeft, paddingRight;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A separate TypedValue is kept for the summary color because tv is reused and overwritten
        // by the next two lookups.
        TypedValue prefSummaryColor = new TypedValue();
        TypedValue tv = new TypedValue();
        
        getActivity().getTheme().resolveAttribute(R.attr.preferenceSummaryColor, prefSummaryColor, true);
        getActivity().getTheme().resolveAttribute(R.attr.fb_list_item_bg, tv, true);
        itemBackground = tv.resourceId;
        getActivity().getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);
        // tv.resourceId now refers to the textColorPrimary lookup, since the background id was
        // already copied out on the line above.
        titleColor = ContextCompat.getColor(getActivity(), tv.resourceId);
        summaryColor = ContextCompat.getColor(getActivity(), prefSummaryColor.resourceId);
        // The screen is built only after the colors are resolved, so rows that bind later find the
        // style fields already set.
        populatePreferences();
    }

    public void populatePreferences() {
        PreferenceManager preferenceManager = getPreferenceManager();
        // Without a PreferenceManager or an attached activity there is nothing to build on, so the
        // call is silently skipped.
        if (preferenceManager == null || getActivity() == null) { return; }
        
        // A fresh root is created on each call, so calling this again replaces the whole screen
        // instead of appending to it.
        PreferenceScreen root = preferenceManager.createPreferenceScreen(getActivity());
        
        List<Preference> preferences = createPreferences();
        
        for (Preference preference: preferences) {
            root.addPreference(preference);
        }
        
        setPreferenceScreen(root);
    }
    
    protected abstract List<Preference> createPreferences();

    public interface Highlightable {
    }
    
    /**
     * Switch row that can flash a pressed ripple once, when the activity was opened with the
     * started_from_notification extra.
     */
    public class HighlightableSwitchButtonPreference extends MySwitchButtonPreference implements Highlightable
    {    
        boolean firstDraw;
        public int highlightColor;
    
        public HighlightableSwitchButtonPreference(Context context) {
            super(context);
            firstDraw = true;
            // highlightColor is only stored here and is not read anywhere in this class.
            highlightColor = 31;
        }
    
        @Override
        public final void onBindViewHolder(PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);
            // firstDraw is per instance and is cleared after the first bind whatever the outcome,
            // so later rebinds of the same preference never replay the flash.
            if (firstDraw) {
                boolean startedFromNotification = false;
                Activity myActivity = getActivity();
                if (myActivity != null) {
                    Bundle bundle = myActivity.getIntent().getExtras();
                    // getBoolean returns false when the key is absent, so only an explicit true
                    // extra triggers the highlight.
                    if (bundle != null && (startedFromNotification = bundle.getBoolean("started_from_notification"))) {
                        final View itemView = holder.itemView;
                        Drawable itemBkg = itemView.getBackground();
                        if (itemBkg instanceof LayerDrawable) {
                            LayerDrawable ld = (LayerDrawable)itemBkg;
                            // The ripple is expected as the second layer (index 1) of a
                            // LayerDrawable background; any other background shape skips the
                            // effect.
                            boolean hasSecondLayer = ld.getNumberOfLayers() > 1;
                            if (hasSecondLayer) {
                                Drawable rippleCandidate = ld.getDrawable(1);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && rippleCandidate instanceof RippleDrawable) {
                                    final Drawable ripple = (RippleDrawable)rippleCandidate;
                                    Runnable pressed = new Runnable() {
                                        @TargetApi (Build.VERSION_CODES.LOLLIPOP)
                                        @Override
                                        public void run() {
                                            ripple.setState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled});
                                        }
                                    };
                                    Runnable cancelled = new Runnable() {
                                        @TargetApi (Build.VERSION_CODES.LOLLIPOP)
                                        @Override
                                        public void run() {
                                            ripple.setState(new int[] {});
                                        }
                                    };
                                    
                                    // The pressed state is applied 500 ms after binding and
                                    // cleared at 1000 ms, giving a half-second press flash on the
                                    // shared handler.
                                    AppContext.handler.postDelayed(pressed, 500);
                                    AppContext.handler.postDelayed(cancelled, 1000);
                                }
                            }
                        }
                    }
                }
                firstDraw = false;
            }
        }

    }
    
    public class MySwitchButtonPreference extends SwitchPreferenceCompat {
        public MySwitchButtonPreference(Context context) {
            super(context);
        }
    
        @Override
        public void onBindViewHolder(PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);
            // Switch rows take the fragment's resolved background and text colors; applyRowPadding
            // only changes anything on Jelly Bean and older.
            applyRowStyle(
                itemBackground,
                titleColor,
                summaryColor,
                holder);
            applyRowPadding(holder);
        }
    }
    
    protected class MyCustomPreferenceCategory extends PreferenceCategory {
        public MyCustomPreferenceCategory(Context context) {
            super(context);
        }

        @Override
        public final void onBindViewHolder(PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);
            // The category's own horizontal padding is saved into the fragment so that
            // ChangeThemePreference can align its row with the category header.
            paddingLeft = holder.itemView.getPaddingLeft();
            paddingRight = holder.itemView.getPaddingRight();
            TypedValue col = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.preferenceCategoryBackgroundColor, col, true);
            int backgroundID = col.resourceId;
            getActivity().getTheme().resolveAttribute(R.attr.preferenceCategoryTitle, col, true);
            TextView title = (TextView) holder.findViewById(android.R.id.title);
            // The title color depends only on whether the activity theme is light, not on the
            // category attributes resolved just above.
            boolean lightTheme = ContextUtils.isLightTheme(getActivity());
            if (lightTheme) {
                title.setTextColor(getResources().getColor(R.color.color_title_preference_category_light));
            } else {
                title.setTextColor(getResources().getColor(R.color.color_title_preference_category_dark));
            }

            // add some padding to the top and bottom of this ViewHolder
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                int topAndBottomMargins = DensityUtils.dpToPx(10.0f);
                int l = holder.itemView.getPaddingLeft();
                int r = holder.itemView.getPaddingRight();
                // Left and right padding are kept and only top and bottom become 10dp. On Jelly
                // Bean and older, applyRowPadding runs next and resets top and bottom to 0.
                holder.itemView.setPadding(l, topAndBottomMargins, r, topAndBottomMargins);
            }
            applyRowPadding(holder);      
        }
        
    }
    
    protected class MyCheckBoxPreference extends CheckBoxPreference {
        PreferencesFragment fragment;
        
        protected MyCheckBoxPreference() {
            // Built from the fragment's activity with no attributes, so it must be created while
            // the fragment is attached.
            super(PreferencesFragment.this.getActivity(), null);
        }
        
        @Override
        public final void onBindViewHolder(PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);
            // Colors are read through the fragment field, so that field must point to a
            // PreferencesFragment before the row is bound.
            applyRowStyle(
                fragment.itemBackground,
                fragment.titleColor,
                fragment.summaryColor,
                holder);
            // The first child of the row is hidden whenever it exists, which removes that slot for
            // checkbox rows.
            if (holder.itemView instanceof ViewGroup && ((ViewGroup)holder.itemView).getChildAt(0) != null) {
                ViewUtils.hide( ((ViewGroup)holder.itemView).getChildAt(0) );
            }
            applyRowPadding(holder);      
        }
    }
    
    /**
     * Row that shows which theme is active. Its layout must contain the change_theme_title and the
     * three indicator views looked up below, or the casts and calls will fail.
     */
    protected class ChangeThemePreference extends Preference {
        PreferencesFragment fragment;
        
        protected ChangeThemePreference() {
            super(PreferencesFragment.this.getActivity());
        }
        
        @Override
        public final void onBindViewHolder( PreferenceViewHolder holder ) {
            super.onBindViewHolder(holder);
            setRowBackground(fragment.itemBackground, holder);

            TextView title = (TextView) holder.findViewById(R.id.change_theme_title);
            title.setTextColor(fragment.titleColor);
            
            View small_light = holder.findViewById(R.id.small_theme_indicator_layout_light);
            View small_dark = holder.findViewById(R.id.small_theme_indicator_layout_dark);
            View current = holder.findViewById(R.id.current_theme_indicator_layout);
      
            // show current theme properly
            boolean light = ContextUtils.isLightTheme(fragment.getActivity());
            // In a light theme the light mini indicator is hidden and the dark one is shown and
            // tinted; the dark branch mirrors this, so exactly one small indicator is visible.
            if (light) {
                small_light.setVisibility(View.GONE);
                current.setBackground(fragment.getResources().getDrawable(R.drawable.current_theme_light));
                small_dark.setVisibility(View.VISIBLE);
                small_dark.getBackground().setColorFilter(
                    fragment.getResources().getColor(R.color.color_title_switch_theme_preference),
                    PorterDuff.Mode.SRC_IN);
            } else {
                small_dark.setVisibility(View.GONE);
                current.setBackground(fragment.getResources().getDrawable(R.drawable.current_theme_dark));
                small_light.setVisibility(View.VISIBLE);
                small_light.getBackground().setColorFilter(
                    fragment.getResources().getColor(R.color.chat_progress_background),
                    PorterDuff.Mode.SRC_IN);
            }
            
            // Reuses the category padding captured earlier, so the row lines up only after a
            // category row has been bound; before that both values are 0.
            holder.itemView.setPadding(fragment.paddingLeft,
                                    holder.itemView.getPaddingTop(),
                                    fragment.paddingRight,
                                    holder.itemView.getPaddingBottom());
        }
    }    
    
    /**
     * Dialog row whose click is routed to onPreferenceClicked with its index instead of opening a
     * dialog, and which can show an optional 32dp icon in its third child.
     */
    public class MyDialogPreference extends DialogPreference {
        final int index;
        int extraFlag = 0;
        Drawable icon = null;
        int endPadding;
        
        public MyDialogPreference(Context context, int a_index) {
            super(context);
            index = a_index;
        }
        
        @Override
        protected final void onClick() {
            // index is the value passed at construction, so a subclass can tell rows apart in one
            // handler.
            onPreferenceClicked(index);
        }

        @Override
        public final void onBindViewHolder(PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);

            applyRowStyle(
                itemBackground,
                titleColor,
                summaryColor,
                holder);
            
            // As in the checkbox row, the first child is hidden when it exists.
            if (holder.itemView instanceof ViewGroup && ((ViewGroup)holder.itemView).getChildAt(0) != null) {
                ViewUtils.hide( ((ViewGroup)holder.itemView).getChildAt(0) );
            }
            
            // The third child, if present and a ViewGroup, is treated as the widget container;
            // with two or fewer children nothing below runs except padding.
            View vw = holder.itemView instanceof ViewGroup && ((ViewGroup)holder.itemView).getChildCount() > 2 ? ((ViewGroup)holder.itemView).getChildAt(2) : null;
            if (vw instanceof ViewGroup) {
                // The container is emptied before each add, so repeated binds of a recycled row
                // never stack several icon views.
                if (icon != null) {
                    ((ViewGroup)vw).removeAllViews();
                    
                    AppCompatImageView view = new AppCompatImageView(vw.getContext());
                    
                    int paddingSmall = DensityUtils.dpToPx(4.0f);
                    view.setImageDrawable(icon);
                    
                    ViewUtils.show(vw);
                    
                    
                    // For example, at density 2.0 the icon view is 64x64 px, with 4dp (8 px) of
                    // padding on each side inside it.
                    final int PIX = DensityUtils.dpToPx(32.0f);
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(PIX, PIX);                    
                    ((ViewGroup) vw).addView(view, lp);
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // endPadding is passed as a raw pixel count, so the end padding is 12 px
                        // at every density; the relative form puts it on the left in RTL layouts.
                        holder.itemView.setPaddingRelative(holder.itemView.getPaddingStart(),
                                                       holder.itemView.getPaddingTop(),
                                                       endPadding,
                                                       holder.itemView.getPaddingBottom());
                    } else {
                        holder.itemView.setPadding(holder.itemView.getPaddingLeft(),
                                                   holder.itemView.getPaddingTop(),
                                                   endPadding,
                                                   holder.itemView.getPaddingBottom());
                    }

                    view.setPadding(paddingSmall, paddingSmall, paddingSmall, paddingSmall);
                    
                } else {
                    ((ViewGroup)vw).removeAllViews();
                    // Without an icon the container is emptied and hidden, so a row that had an
                    // icon loses it on the next bind.
                    ViewUtils.hide(vw);
                }
            }
            
            applyRowPadding(holder);
        }
        
        /**
         * Sets the icon for the next bind only; an already visible row keeps its old look until it
         * is bound again.
         */
        public final void setWidgetIcon(Drawable aicon) {
            icon = aicon;
            endPadding = 12;
        }
    }
    
    @Override
    public final boolean onMenuItemSelected(MenuItem item)
    {
        // Only the home (up) item is handled; all other ids fall through.
        final int id = item.getItemId();
        
        Activity activity = getActivity();
        switch (id)
        {
        case android.R.id.home:
            // An open dialog gets the back action first; the fragment is popped only when
            // DialogUtils reports nothing handled it.
            if (!DialogUtils.handleBackPressed(activity, false)) {
                getFragmentManager().popBackStack();
            }
            break;
        }
        // Always returns false, including for the home item, so callers still see the selection as
        // unconsumed.
        return false;
    }
    
    @Override
    public final void onPrepareMenu(Menu menu) {
    }
    
    @Override
    public final void setMenuHost(MenuHost fab) {
    }
    
    /**
     * This fragment has no menu: both menu resources are 0, shouldShowMenu is false, and the other
     * menu callbacks do nothing.
     */
    @Override
    public final int getMenuResource() {
        return 0;
    }
    
    @Override
    public final void invalidateMenu() {
    }
    
    @Override
    public final int getSecondaryMenuResource() {
        return 0;
    }
    
    @Override
    public final boolean shouldShowMenu() {
        return false;
    }
    
    /**
     * The row layout must contain TextViews with android.R.id.title and android.R.id.summary,
     * since both are cast and used without null checks.
     */
    public static void applyRowStyle(int itemBackground, int titleColor, int summaryColor, RecyclerView.ViewHolder holder)
    {
        setRowBackground(itemBackground, holder);
        TextView title = (TextView) holder.itemView.findViewById(android.R.id.title);
        title.setTextColor(titleColor);
        TextView summary = (TextView) holder.itemView.findViewById(android.R.id.summary);
        summary.setTextColor(summaryColor);
    }
    
    public static void setRowBackground(int itemBackground, RecyclerView.ViewHolder holder)
    {
        holder.itemView.setBackgroundResource(itemBackground);
    }

    /**
     * Does nothing above Jelly Bean. At or below it, top and bottom padding are also forced to 0
     * along with the fixed left and right values.
     */
    public static void applyRowPadding(RecyclerView.ViewHolder holder) {
        // Jelly Bean and older get a fixed 18dp padding on the left and right
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            int sevenDp = DensityUtils.dpToPx(18.0f);
            holder.itemView.setPadding(sevenDp, 0, sevenDp, 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Subclasses return false from requiresContainer to attach to any activity, and container
        // then stays null.
        if (!requiresContainer()) {
            return;
        }        
        
        try {
            container = (FileMngContainer) activity;
        } catch (ClassCastException e) {
            // The failed cast is rethrown with a message naming the activity, so a wrong host
            // fails at attach time instead of at first use.
            throw new ClassCastException(activity.toString() + " must implement FileMngContainer");
        }
    }

    @Override
    public void onLicenseChanged(boolean premium, int flags) {
        // A license change refreshes the rows through the same updateState path as onResume.
        updateState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so rows reflect state changed while the fragment was in the
        // background.
        updateState();
    }

    public abstract void onPreferenceClicked(int index);

    protected boolean requiresContainer() {
        return true;
    }

    public abstract void updateState();
}
