package com.dalnevia.libfilemng.fragment.imageviewer;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.bumptech.glide.module.GlideModule;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.filesList.IListEntry;
import com.fenlerel.android.AppContext;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sets up the image loader (named in the manifest): an image (UriModel) is read as the file lists
 * read its entry, so images on network places show too. DISK_CACHE_SERVICE runs the viewer's
 * lookups of the image's entry.
 */
public class MyModule implements GlideModule {
    public static final ExecutorService DISK_CACHE_SERVICE = Executors.newSingleThreadExecutor();

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(UriModel.class, InputStream.class, new ModelLoaderFactory<UriModel, InputStream>() {
            @Override
            public ModelLoader<UriModel, InputStream> build(Context context, GenericLoaderFactory factories) {
                return new UriModelLoader();
            }

            @Override
            public void teardown() {
            }
        });
    }

    static final class UriModelLoader implements StreamModelLoader<UriModel> {
        @Override
        public DataFetcher<InputStream> getResourceFetcher(final UriModel model, int width, int height) {
            return new DataFetcher<InputStream>() {
                private InputStream stream;

                @Override
                public InputStream loadData(Priority priority) throws Exception {
                    if ("content".equals(model.uri.getScheme()) || "file".equals(model.uri.getScheme()))
                        stream = AppContext.get().getContentResolver().openInputStream(model.uri);
                    else {
                        IListEntry entry = FileEntryFactory.createEntry(model.uri, null);
                        if (entry == null)
                            throw new FileNotFoundException(model.uri.toString());
                        stream = entry.openInputStream();
                    }
                    return stream;
                }

                @Override
                public void cleanup() {
                    try {
                        if (stream != null)
                            stream.close();
                    } catch (java.io.IOException ignored) {
                    }
                }

                @Override
                public String getId() {
                    return model.uri.toString();
                }

                @Override
                public void cancel() {
                }
            };
        }
    }
}
