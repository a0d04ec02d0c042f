package com.dalnevia.office.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.BasicDirFragment;
import com.dalnevia.office.files.INewFileListener;
import com.dalnevia.office.files.NewFileType;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of buttons, one per kind of new document; a choice goes to the activity's
 * INewFileListener. It lists nothing, and Back returns to the screen it was opened from.
 */
public abstract class NewFileButtonsFragment extends BasicDirFragment {

    /** Adds the screen's buttons (addButton) to the layout. */
    protected abstract void addButtons(LinearLayout layout);

    /** The title of the screen's one location. */
    protected abstract int getLocationTitleRes();

    protected abstract Uri getLocationUri();

    /** The source passed to onNewFileRequested. */
    protected abstract String getNewFileSource();

    /** The extras passed to onNewFileRequested; none by default. */
    protected Bundle getNewFileExtras() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        addButtons(layout);
        return layout;
    }

    protected final void addButton(LinearLayout layout, int titleRes, final NewFileType type) {
        Button button = new Button(layout.getContext());
        button.setText(titleRes);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof INewFileListener)
                    ((INewFileListener) getActivity()).onNewFileRequested(type, getNewFileSource(), getNewFileExtras());
            }
        });
        layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public List<LocationInfo> getLocations() {
        List<LocationInfo> list = new ArrayList<>();
        list.add(new LocationInfo(getString(getLocationTitleRes()), getLocationUri()));
        return list;
    }

    /**
     * Back returns to the screen this one was opened from.
     */
    @Override
    public boolean handleBackPressed() {
        return getFragmentManager() != null && getFragmentManager().popBackStackImmediate();
    }

    @Override
    public void loadEntries() {
    }

    @Override
    public void refresh() {
    }
}
