/*
 * Shows one image, given as a Uri, in a zoomable PhotoView. newInstance stores the Uri in the
 * fragment arguments and onCreate reads it back. onCreateView builds the view, then runs a
 * background task that looks up the entry's timestamp; when it finishes, Glide loads the Uri using
 * that timestamp as its cache signature. Glide's listener hides the progress bar and hides or
 * shows the error text. Taps go to the host activity if it is an ImageViewActivity, and the
 * directory methods inherited from BasicDirFragment do no work.
 */
package com.dalnevia.libfilemng.fragment.imageviewer;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.fenlerel.tasks.BackgroundTask;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.BasicDirFragment;

import java.net.UnknownHostException;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageFragment extends BasicDirFragment {

    /**
     * Key that newInstance writes the Uri under and onCreate reads it from, so both must use this
     * same key.
     */
    private static String uriKey = "uri";
    static String logTag = "ImageFragment";

    private PhotoView photoView;
    private Uri uri;
    private RelativeLayout relativeLayout;
    TextView noImageText;
    ProgressBar progressBar;

    /**
     * Passing the Uri through the arguments bundle lets Android rebuild the fragment with the same
     * Uri when it recreates it.
     */
    public static ImageFragment newInstance(Uri uri) {
        ImageFragment imageFragment = new ImageFragment();

        Bundle args = new Bundle();
        args.putParcelable(uriKey, uri);
        imageFragment.setArguments(args);

        return imageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read with no null check, so the fragment must be created through
        // newInstance.
        uri = getArguments().getParcelable(uriKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_viewer_fragment, container, false);
        relativeLayout = (RelativeLayout) v.findViewById(R.id.image_viewer_fragment_relative);
        photoView = (PhotoView) v.findViewById(R.id.image_fragment_view);
        // zoom levels 1x, 4x and 16x
        photoView.setScaleLevels(1.0f, 4.0f, 16.0f);

        noImageText = (TextView) v.findViewById(R.id.text_view_no_image_fragment);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar_image_view);

        new BackgroundTask() {
            // -1 means no timestamp was found, and it stays -1 if the entry lookup throws.
            private long timestamp = -1;

            @Override
            protected final void doInBackground() {
                // Any Throwable from the lookup is caught here, leaving timestamp at -1 so the
                // image still loads with the fallback signature.
                try {
                    timestamp = FileEntryFactory.createEntry(uri, null).getTimestamp();
                } catch (Throwable e) {
                }
            }

            @Override
            protected final void onPostExecute() {
                // The task can finish after the fragment has been detached, and Glide.with must
                // not be given a fragment that is no longer attached.
                if (!isAdded())
                    return;
                // With the current time as signature, every open without a known timestamp gets a
                // new cache key and never reuses an earlier cached copy.
                if (timestamp == -1)
                    timestamp = System.currentTimeMillis();
                // The memory cache is skipped and the disk cache keeps only the source data.
                // Because the signature is the entry's timestamp, a changed file with a new
                // timestamp gets a new cache key rather than the old image.
                Glide.with(ImageFragment.this).load(new UriModel(uri)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .dontAnimate()
                        .signature(new StringSignature(String.valueOf(timestamp)))
                        .listener(new RequestListener<UriModel, GlideDrawable>() {
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, UriModel model, Target<GlideDrawable> target,
                                                           boolean isFromMemoryCache, boolean isFirstResource) {
                                // Returning false lets Glide go on to put the drawable into
                                // photoView itself.
                                progressBar.setVisibility(View.GONE);
                                noImageText.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, UriModel model, Target<GlideDrawable> target, boolean isFirstResource) {
                                progressBar.setVisibility(View.GONE);
                                noImageText.setVisibility(View.VISIBLE);
                                // An UnknownHostException means the host name could not be
                                // resolved, so the network message is shown. Any other failure
                                // shows the generic text and logs the exception message if there
                                // is one.
                                if (e instanceof UnknownHostException) {
                                    noImageText.setText(R.string.error_no_network);
                                } else {
                                    noImageText.setText(R.string.image_not_loaded_text);
                                    if (e != null) {
                                        String errorMsg = e.getMessage();
                                        if (errorMsg != null)
                                            Log.e(logTag, errorMsg);
                                    }
                                }
                                // Returning false leaves the target's own failure handling to
                                // Glide.
                                return false;
                            }
                        }).into(photoView);
            }
        }.executeOnExecutor(MyModule.DISK_CACHE_SERVICE);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // While the error text is visible, taps on the layout or the text are ignored. The
                // photo view's tap listener below does not make this check.
                if (noImageText.getVisibility() != View.VISIBLE) {
                    if (getActivity() instanceof ImageViewActivity) {
                        ((ImageViewActivity) getActivity()).onImageTapped();
                    }
                }
            }
        };

        relativeLayout.setOnClickListener(clickListener);
        noImageText.setOnClickListener(clickListener);

        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public final void onViewTap(View view, float x, float y) {
                if (getActivity() instanceof ImageViewActivity) {
                    ((ImageViewActivity) getActivity()).onImageTapped();
                }
            }
        });

        return v;
    }

    /**
     * A single image has no directory content, so no location list is returned and refresh and
     * loadEntries do nothing.
     */
    @Override
    public final List<LocationInfo> getLocations() {
        return null;
    }

    @Override
    public final void refresh() {

    }

    @Override
    public final void loadEntries() {

    }
}
