/*
 * Bottom intent picker used for the email invite. Before the base picker starts, it turns
 * exclusion lists passed as extras into sets, removes those extras and adds its own flag and
 * extra. isAllowedActivity then rejects any listed package or exact package and class pair, and
 * finishing also removes the task.
 */
package com.dalnevia.office.fragment.invites;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.fenlerel.util.Pair;
import com.dalnevia.office.ui.BottomIntentPickerActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class InvitesPickerActivity
        extends BottomIntentPickerActivity
{
    private Set<Pair<String, String>> excludedActivities = new HashSet<>();
    private Set<String> excludedPackages = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // When the task hack handles creation, everything below, including super.onCreate, is
        // skipped.
        if (kitKatTaskHackOnCreate())
            return;

        Intent intent = getIntent();
        Serializable obj = intent.getSerializableExtra("com.fenlerel.android.intent.exclude.activityInfo");
        // A missing or non-list extra is ignored; each activity is stored as a package and class
        // name pair for exact matching.
        if (obj instanceof ArrayList<?>)
        {
            ArrayList<ActivityInfo> exclu = (ArrayList<ActivityInfo>)obj;
            if (exclu != null)
            {
                for (ActivityInfo info : exclu)
                    excludedActivities.add(new Pair<>(info.packageName, info.name));
            }
        }
        // Both exclusion extras are removed from the intent before super.onCreate runs.
        intent.removeExtra("com.fenlerel.android.intent.exclude.activityInfo");

        obj = intent.getSerializableExtra("com.fenlerel.android.intent.exclude.packageNAmes");
        if (obj instanceof ArrayList<?>)
        {
            ArrayList<String> exclu = (ArrayList<String>)obj;
            if (exclu != null)
            {
                for (String name : exclu)
                    excludedPackages.add(name);
            }
        }
        intent.removeExtra("com.fenlerel.android.intent.exclude.packageNAmes");

        // The flag and the sorting extra are set before super.onCreate, which runs last.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // disable sorting of the picker entries by name
        intent.putExtra("com.fenlerel.android.intent.sort_by_name", false);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected final boolean isAllowedActivity(ActivityInfo info)
    {
        if (excludedPackages.contains(info.packageName))
            return false;

        // Package exclusion is checked first; otherwise only an exact package and class match is
        // rejected.
        return !excludedActivities.contains(new Pair<>(info.packageName, info.name));
    }

    @Override
    public void finish()
    {
        // Finishing takes the activity's task with it.
        super.finishAndRemoveTask();
    }

    @Override
    protected void onDestroy()
    {
        // Same pattern as onCreate: a true result skips super.onDestroy.
        if (kitKatTaskHackOnDestroy())
            return;

        super.onDestroy();
    }
}
