package com.dalnevia.office.fragment.cloudstorage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalnevia.libfilemng.FileBrowserActivity;
import com.mb.login.LoginManager2;

/**
 * The Cloud tab: holds the drive's folder fragments with a back stack of its own, so that
 * switching tabs keeps the place in the drive.
 */
public class DriveFragmentsContainer extends Fragment {
    private static final int CONTAINER_ID = 0x7e0d0001;
    public FragmentManager childManager;
    /**
     * The account whose drive this shows.
     */
    public String accountId = LoginManager2.get(null).getAccountId();
    /**
     * A fragment pushed before this container was attached; shown once its view exists.
     */
    private Fragment pending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        childManager = getChildFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        layout.setId(CONTAINER_ID);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pending != null) {
            Fragment fragment = pending;
            pending = null;
            push(fragment, false, FileBrowserActivity.PushMode.Replace, null);
        }
    }

    /**
     * After the activity was recreated, the child manager is taken up again.
     */
    public void onRestored() {
        if (isAdded())
            childManager = getChildFragmentManager();
    }

    public Fragment getCurrentFragment() {
        if (!isAdded())
            return null;
        return getChildFragmentManager().findFragmentById(CONTAINER_ID);
    }

    /**
     * Shows the fragment in the drive; with addToStack (and a fragment already shown) back returns
     * to the previous one. Returns the fragment now on top.
     */
    public Fragment push(Fragment fragment, boolean addToStack, FileBrowserActivity.PushMode mode, Fragment top) {
        if (!isAdded() || getView() == null) {
            pending = fragment;
            return fragment;
        }
        FragmentManager manager = getChildFragmentManager();
        childManager = manager;
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(CONTAINER_ID, fragment);
        if (addToStack && top != null && mode == FileBrowserActivity.PushMode.AddToStack)
            transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        return fragment;
    }
}
