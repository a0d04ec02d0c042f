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

import com.bumptech.glide.g;
import com.bumptech.glide.load.b.l;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenlerel.tasks.BackgroundTask;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.BasicDirFragment;

import java.net.UnknownHostException;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ImageFragment extends BasicDirFragment {

    private static String uriKey = "uri";
    static String logTag = "ImageFragment";

    private PhotoView photoView;
    private Uri uri;
    private RelativeLayout relativeLayout;
    TextView noImageText;
    ProgressBar progressBar;

    /**
     * The Uri goes into the arguments so that it is restored when the fragment is recreated.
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
        // Needs arguments set by newInstance; otherwise getArguments() is null here.
        uri = getArguments().getParcelable(uriKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_viewer_fragment, container, false);
        relativeLayout = (RelativeLayout) v.findViewById(R.id.image_viewer_fragment_relative);
        photoView = (PhotoView) v.findViewById(R.id.image_fragment_view);
        // zoom levels 1x, 4x and 16x
        uk.co.senab.photoview.d attacher = photoView.a;
        uk.co.senab.photoview.d.a(1.0f, 4.0f, 16.0f);
        attacher.d_3 = 1.0f;
        attacher.e = 4.0f;
        attacher.f = 16.0f;

        noImageText = (TextView) v.findViewById(R.id.text_view_no_image_fragment);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar_image_view);

        // Looks up the entry off the main thread; the image load starts only in onPostExecute.
        new BackgroundTask() {
            // -1 means no timestamp was found.
            private long timestamp = -1;

            @Override
            protected final void doInBackground() {
                try {
                    // Any failure, including a missing entry, is swallowed and leaves timestamp at
                    // -1.
                    timestamp = FileEntryFactory.createEntry(uri, null).getTimestamp();
                } catch (Throwable e) {
                }
            }

            @Override
            protected final void onPostExecute() {
                // The view may be gone by the time the lookup finishes, so a detached fragment
                // skips the load and does not touch its views.
                if (!isAdded())
                    return;
                // With no known timestamp, the current time is used, so the value passed along
                // below differs on every load.
                if (timestamp == -1)
                    timestamp = System.currentTimeMillis();
                g glide = com.bumptech.glide.e.a(ImageFragment.this);
                UriModel uriModel = new UriModel(uri);
                Class modelClass = g.a(uriModel);
                l modelLoader = com.bumptech.glide.e.a(modelClass, glide.a);
                l modelLoader2 = com.bumptech.glide.e.b(modelClass, glide.a);
                // Throws only when a model class was found but neither loader exists. A null class
                // does not throw.
                if (modelClass != null && modelLoader == null && modelLoader2 == null) {
                    throw new IllegalArgumentException("Unknown type " + modelClass
                            + ". You must provide a Model of a type for which there is a registered ModelLoader, if you are using a custom model, you must first call Glide#register with a ModelLoaderFactory for your custom model class");
                }
                com.bumptech.glide.b
                        bumpTechObj =
                        new com.bumptech.glide.b(modelClass, modelLoader, modelLoader2, glide.a, glide.d,
                                glide.c, glide.b, glide.e);
                ((com.bumptech.glide.b) bumpTechObj.a(uriModel)).a(true).a(DiskCacheStrategy.SOURCE)
                        .a()
                        .a(new com.bumptech.glide.f.b(String.valueOf(timestamp)))
                        .a(new com.bumptech.glide.request.c<UriModel,
                                com.bumptech.glide.load.resource.a.b>() {
                            @Override
                            public boolean a() {
                                // On success, both the spinner and the error text are hidden.
                                progressBar.setVisibility(View.GONE);
                                noImageText.setVisibility(View.GONE);
                                return false;
                            }

                            // A missing host gets its own message. Other errors log their message
                            // only when both the exception and its message are non-null.
                            @Override
                            public boolean a(Exception e) {
                                progressBar.setVisibility(View.GONE);
                                noImageText.setVisibility(View.VISIBLE);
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
                                return false;
                            }
                        }).a(photoView);
            }
        }.executeOnExecutor(MyModule.DISK_CACHE_SERVICE);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Taps on the background or the error text are not forwarded while the error text
                // is showing.
                if (noImageText.getVisibility() != View.VISIBLE) {
                    // Fails when the host is another activity or the fragment is detached, since
                    // getActivity() is then null.
                    if (getActivity() instanceof ImageViewActivity) {
                        ((ImageViewActivity) getActivity()).onImageTapped();
                    }
                }
            }
        };

        relativeLayout.setOnClickListener(clickListener);
        noImageText.setOnClickListener(clickListener);

        // Taps on the photo itself are always forwarded, whatever the error text shows.
        photoView.setOnViewTapListener(new uk.co.senab.photoview.d.g() {
            @Override
            public final void a() {
                if (getActivity() instanceof ImageViewActivity) {
                    ((ImageViewActivity) getActivity()).onImageTapped();
                }
            }
        });

        return v;
    }

    @Override
    protected final List<LocationInfo> getLocations() {
        return null;
    }

    @Override
    protected final void refresh() {

    }

    @Override
    protected final void loadEntries() {

    }
}
