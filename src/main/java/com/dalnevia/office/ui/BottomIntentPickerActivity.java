/*
 * Shows a bottom sheet that lists other apps' activities able to handle the incoming intent, and
 * forwards that intent to the one the user picks. onCreate copies the launching intent into the
 * intent field, clears the copy's component and removes two control extras from it. It then
 * queries matching activities, keeps those passing isAllowedActivity and
 * DialogUtils.isPackageAllowed, and either shows an empty message, starts a lone match at once, or
 * fills the grid through ResolveInfoAdapter. A tap goes through launchComponent, which reuses the
 * same intent field, so onCreate must have built it first. onResume reports the stat extra read
 * from getIntent(), not from the copy.
 */
package com.dalnevia.office.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenlerel.office.common.R;
import com.fenlerel.util.ActivityUtils;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.util.DialogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BottomIntentPickerActivity extends BottomPickerAbstractActivity
{
    /**
     * Copy of the launching intent that is forwarded to the chosen activity; onCreate builds it
     * and launchComponent sends it.
     */
    protected Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        if (getIntent() == null)
        {
            intent = new Intent();
        }
        else
        {
            // A copy is edited so that getIntent() keeps its extras for onResume; clearing the
            // component lets the query match every handler instead of resolving to one explicit
            // class.
            intent = new Intent(getIntent());
            intent.setComponent(null);
        }
        // The chosen app is started with NEW_TASK so that it runs in its own task rather than on
        // top of this picker.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Read and then removed so the chosen app never sees it; it defaults to false, while the
        // sort flag below defaults to true.
        boolean startIfSingle = intent.getBooleanExtra("com.fenlerel.android.intent.start_automatically_if_only_one_item_in_the_list", false);
        intent.removeExtra("com.fenlerel.android.intent.start_automatically_if_only_one_item_in_the_list");

        boolean sort = intent.getBooleanExtra("com.fenlerel.android.intent.sort_by_name", true);
        intent.removeExtra("com.fenlerel.android.intent.sort_by_name");

        // The title view is changed only when EXTRA_TITLE is present, so the layout's own text
        // stays otherwise.
        String extra_title = intent.getStringExtra(Intent.EXTRA_TITLE);
        if (extra_title != null)
        {
            ((TextView)findViewById(R.id.title)).setText(extra_title);
        }
        
        View closeButton = findViewById(R.id.close);
        if (null != closeButton)
        {
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    BottomIntentPickerActivity.this.finish();
                }
            });
        }
        
        final PackageManager packageManager = getPackageManager();

        final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0x00000020);
        final List<ResolveInfo> acceptedList = new ArrayList<ResolveInfo>();

        for (final ResolveInfo resolveInfo : list)
        {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            String packageName = activityInfo.applicationInfo.packageName;
            // An entry is kept only if both checks pass: the overridable activity filter and the
            // package check in DialogUtils.
            if (isAllowedActivity(activityInfo) && DialogUtils.isPackageAllowed(packageName))
            {
                acceptedList.add(resolveInfo);
            }
        }

        GridView items = (GridView)findViewById(R.id.items);
        TextView noAppTv = (TextView)findViewById(R.id.noApplications);
        // Three outcomes: no match shows the message, exactly one match with startIfSingle
        // launches it directly, and anything else fills the grid; with one match and startIfSingle
        // false, the grid shows a single item.
        if (acceptedList.isEmpty())
        {
            items.setVisibility(View.GONE);
            if (null != noAppTv)
            {
                noAppTv.setVisibility(View.VISIBLE);
                noAppTv.setText(R.string.noApplications);
            }
        }
        else if (acceptedList.size() == 1 && startIfSingle)
        {
            ComponentName componentName = new ComponentName(acceptedList.get(0).activityInfo.packageName, acceptedList.get(0).activityInfo.name);
            // The stat extra is dropped from the forwarded copy only; onResume still reads it from
            // the launching intent.
            intent.removeExtra("STAT_INFO_EXTRA");
            ActivityUtils.startActivity(BottomIntentPickerActivity.this, intent.setComponent(componentName));
            setResult(RESULT_OK);
            finish();
            // Returning here skips the RESULT_CANCELED default at the end of onCreate.
            return;
        }
        else
        {
            if (sort)
            {
                Collections.sort(acceptedList, new Comparator<ResolveInfo>()
                {
                    @Override
                    public int compare(ResolveInfo resolveInfo1, ResolveInfo resolveInfo2)
                    {
                        // Labels are compared with plain String.compareTo, which is
                        // case-sensitive, so "Zeta" sorts before "alpha".
                        return resolveInfo1.loadLabel(packageManager).toString().compareTo(resolveInfo2.loadLabel(packageManager).toString());
                    }
                });
            }

            // getIconSize supplies a dimension resource id, which the adapter turns into pixels.
            items.setAdapter(new ResolveInfoAdapter(this, acceptedList, getIconSize()));
            items.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The position indexes acceptedList directly, which works because the adapter
                    // shows that same list in the same order.
                    BottomIntentPickerActivity.this.launchComponent(acceptedList.get(position).activityInfo.packageName, acceptedList.get(position).activityInfo.name);
                }
            });
        }

        // Default result for leaving without a choice; launchComponent replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    /**
     * Builds an explicit component from package p and class r, sends the shared intent to it,
     * reports RESULT_OK and closes the picker.
     */
    protected final void launchComponent(String p, String r)
    {
        ComponentName component = new ComponentName(p, r);
        intent.removeExtra("STAT_INFO_EXTRA");
        ActivityUtils.startActivity(BottomIntentPickerActivity.this, intent.setComponent(component));
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
 
        Intent intent = getIntent();
        if(intent != null)
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                // Any Throwable from reporting is caught so that a stat failure cannot break
                // resuming the screen.
                final Serializable statInfo = bundle.getSerializable("STAT_INFO_EXTRA");
                try
                {
                    StatManager.reportStatInfo(statInfo);
                } catch (Throwable e)
                {
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    protected int getLayoutId()
    {
        return R.layout.bottom_intent_picker;
    }

    /**
     * Hook that excludes this app's own activities and one further fixed package; subclasses may
     * narrow or widen it.
     */
    protected boolean isAllowedActivity(ActivityInfo ai)
    {
        return !ai.packageName.equals(getPackageName()) && !ai.packageName.equals("com.nttdocomo.android.obex");
    }

    /**
     * Returns a dimension resource id, not a pixel size.
     */
    protected int getIconSize()
    {
        return R.dimen.launcher_icon_size;
    }

    /**
     * Read-only adapter over a fixed list; it keeps no observers, so later changes to the list are
     * never announced, and each id equals its position.
     */
    final static class ResolveInfoAdapter implements ListAdapter
    {
        private Context context;
        private List<ResolveInfo> items;
        private int iconSize;
        private LayoutInflater inflater;

        ResolveInfoAdapter(Context context, List<ResolveInfo> items, int iconDimensionId)
        {
            this.items = items;
            this.context = context;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //noinspection ConstantConditions
            iconSize = context.getResources().getDimensionPixelSize(iconDimensionId);
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return true;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
            // do nothing
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
            // do nothing
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns null, so callers work with positions into the list rather than with items.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycles convertView when given; the item layout's root must be a TextView, or the
            // cast fails.
            TextView view = (TextView)(convertView != null ? convertView : inflater.inflate(R.layout.bottom_intent_picker_item, parent, false));
            PackageManager packageManager = context.getPackageManager();

            ResolveInfo resolveInfo = items.get(position);
            view.setText(resolveInfo.loadLabel(packageManager));
            Drawable drawable = resolveInfo.loadIcon(packageManager);
            // setCompoundDrawables uses the drawable's current bounds, so they are set here to an
            // iconSize square before the icon is placed above the label.
            drawable.setBounds(0, 0, iconSize, iconSize);
            view.setCompoundDrawables(null, drawable, null, null);

            return view;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public boolean isEmpty()
        {
            // Returns false even for zero items; the activity covers that case by hiding the grid
            // and never creating this adapter.
            return false;
        }
    }
}
