package com.dalnevia.libfilemng.fragment.imageviewer;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.dalnevia.libfilemng.fragment.FileMngContainer;
import com.dalnevia.libfilemng.fragment.LocationInfo;

import java.util.List;

/**
 * Shows an image opened from the file lists or another app (VIEW of image/*) in an ImageFragment;
 * a tap shows or hides the action bar.
 */
public class ImageViewActivity extends AppCompatActivity implements FileMngContainer {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(com.dalnevia.libfilemng.R.id.content_container);
        setContentView(content);
        Uri uri = getIntent().getData();
        if (savedInstanceState == null && uri != null) {
            getSupportFragmentManager().beginTransaction()
                    .add(com.dalnevia.libfilemng.R.id.content_container, ImageFragment.newInstance(uri)).commit();
        }
        if (uri != null && getSupportActionBar() != null)
            getSupportActionBar().setTitle(uri.getLastPathSegment());
    }

    /** A tap on the image shows or hides the action bar. */
    public void onImageTapped() {
        if (getSupportActionBar() == null)
            return;
        if (getSupportActionBar().isShowing())
            getSupportActionBar().hide();
        else
            getSupportActionBar().show();
    }

    @Override
    public void openLocation(Uri uri, Uri selection, Bundle args) {
    }

    @Override
    public void openUri(Uri uri, Uri selection, Bundle args) {
    }

    @Override
    public void onLocationChanged(List<LocationInfo> locations, Fragment fragment) {
    }

    @Override
    public void updateLocations(List<LocationInfo> locations, Fragment fragment) {
    }

    @Override
    public void setNavigationIcon(int resId) {
    }

    @Override
    public void showSnackbar(CharSequence title, CharSequence message, View.OnClickListener listener) {
    }

    @Override
    public int getAvailableHeight() {
        return getWindow().getDecorView().getHeight();
    }

    @Override
    public void setContentFits(boolean fits) {
    }
}
