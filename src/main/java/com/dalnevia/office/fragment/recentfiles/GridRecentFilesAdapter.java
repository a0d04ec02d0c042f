/*
 * Grid version of the recent-files adapter: it inflates header and grid entry rows and binds
 * labels, thumbnails, menu visibility and a small location icon chosen from the entry's URI scheme
 * or account type. Ads and module rows go to the base class. Thumbnails load off-thread through
 * ThumbnailLoadTask into a static LruCache shared by every instance. Each image view holds a
 * ThumbnailDrawable that points weakly at its pending task, so a rebind can find and cancel a
 * stale load, and a finished task sets its bitmap only if it is still the view's current task.
 * Attaching reads the column count, adds spacing and builds the header button tint; release
 * empties the cache.
 */
package com.dalnevia.office.fragment.recentfiles;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mb.android.ads.AdHost;
import com.mb.android.ads.AdLogic;
import com.fenlerel.tasks.BackgroundTask;
import com.fenlerel.util.StorageUtils;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.android.ui.recyclerview.AdapterItem;
import com.dalnevia.android.ui.recyclerview.EntryClickListener;
import com.dalnevia.android.ui.recyclerview.EntryItem;
import com.dalnevia.android.ui.recyclerview.FileBrowserHeaderItem;
import com.dalnevia.android.ui.recyclerview.ItemsAdapter;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.onlineDocs.AccountType;
import com.dalnevia.office.util.DialogUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public final class GridRecentFilesAdapter extends BaseRecentFilesAdapter
{
    /**
     * Static, so every instance shares it; created by the first constructor and set to null by
     * release, after which the next constructor builds a new one.
     */
    static LruCache<String, Bitmap> bitmapCache = null;
    private int primaryColor;
    private ColorStateList tintColors;
    /**
     * Headers get only side margins, entries the grid offset on all four sides, and ad rows a top
     * offset.
     */
    private RecyclerView.ItemDecoration itemOffsetDecoration = new RecyclerView.ItemDecoration()
    {
        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            RecyclerView.ViewHolder vh;
            super.getItemOffsets(outRect, view, parent, state);
            vh = parent.getChildViewHolder(view);
            if (vh instanceof HeaderViewHolder) {
                int margins = parent.getResources().getDimensionPixelSize(R.dimen.fb_recent_files_grid_item_offset);
                outRect.set(margins, 0, margins, 0);
            } else if (vh instanceof EntryViewHolder) {
                outRect.right = outRect.left = outRect.bottom = outRect.top = parent.getResources().getDimensionPixelSize(R.dimen.fb_recent_files_grid_item_offset);
            } else if (vh instanceof AdViewHolder) {
                outRect.top = parent.getResources().getDimensionPixelSize(R.dimen.fb_recent_files_list_item_offset);
            }
        }
    };

    public GridRecentFilesAdapter(ItemsAdapter.Listener listener, List<AdapterItem> items, EntryMenuListener actionMenuListener, EntryClickListener entryClickListener, AdHost ad) {
        super(listener, items, actionMenuListener, entryClickListener, ad);
        if (bitmapCache == null) {
            // The budget is a sixteenth of the maximum heap in kilobytes, and sizeOf also counts
            // kilobytes so the units match. Example: 262144 KB of heap gives a 16384 KB cache.
            int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
            int cacheSize = maxMemory / 16;
            bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected final int sizeOf(String str, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
    }

    /**
     * Returns null after release as well as on a miss.
     */
    public static Bitmap getCachedBitmap(String cache_key) {
        if (bitmapCache != null) {
            return bitmapCache.get(cache_key);
        }
        return null;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = (LayoutInflater)parent.getContext().getSystemService("layout_inflater");
        // Header rows use the same layout as the base class; types other than 0 and 1 go to the
        // base.
        if (viewType == 0) {
            View view = li.inflate(R.layout.recent_adapter_header, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 1) {
            View view = li.inflate(R.layout.fb_grid_item, parent, false);
            return new EntryViewHolder(view);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        System.currentTimeMillis();
        int itemType = getItemViewType(position);
        switch (itemType) {
            case 0:
                final FileBrowserHeaderItem headerItem = (FileBrowserHeaderItem) getItem(position);
                HeaderViewHolder vh = (HeaderViewHolder) holder;
                vh.titleView.setText(getItem(position).label);
                String text = headerItem.getButtonText();
                // With no button text the header is neither focusable nor clickable.
                if (text == null || text.equals("")) {
                    vh.headerButton.setVisibility(View.GONE);
                    vh.view.setFocusable(false);
                    vh.view.setOnClickListener(null);
                } else {
                    vh.view.setFocusable(true);
                    vh.headerButton.setVisibility(View.VISIBLE);
                    vh.headerButton.setText(text);
                    ViewCompat.setBackgroundTintList(vh.headerButton, tintColors);
                    vh.headerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            // The position is looked up when clicked, since the header may have
                            // moved; -1 means it was removed, and the click is ignored.
                            int pos = items.indexOf(headerItem);
                            if (pos != -1) {
                                listener.onHeaderClicked(pos);
                            }
                        }
                    });
                    vh.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            int pos = items.indexOf(headerItem);
                            if (pos != -1) {
                                listener.onHeaderClicked(pos);
                            }
                        }
                    });
                }
                ((ViewGroup.MarginLayoutParams)vh.view.getLayoutParams()).setMargins(0, 0, 0, 0);
                return;
            case 1:
                EntryViewHolder vh2 = (EntryViewHolder) holder;
                EntryItem entryItem = (EntryItem) getItem(position);
                vh2.labelView.setText(entryItem.label);
                vh2.labelIconView.setImageResource(entryItem.iconRes);
                // A thumbnail is requested only once a size is known, from this holder or from any
                // earlier measured one; until then the icon keeps its current image, and
                // onSizeMeasured triggers a rebind.
                if (vh2.sizeKnown || lastWidth > 0 && lastHeight > 0) {
                    if (entryItem.entry.hasThumbnail()) {
                        int w = vh2.sizeKnown ? vh2.thumbWidth : lastWidth;
                        int h = vh2.sizeKnown ? vh2.thumbHeight : lastHeight;
                        // The key joins cache id, cache version, width and height, with the
                        // thumbnail URI added for favorite and recent account entries, so each
                        // size is cached separately.
                        String cache_key = entryItem.entry.getCacheId() + entryItem.entry.getCacheVersion() + w + h;
                        if (entryItem.entry instanceof FavoriteListEntry) {
                            cache_key = cache_key + ((FavoriteListEntry) entryItem.entry)._thumb_uri;
                        } else if (entryItem.entry instanceof RecentAccountFileListEntry) {
                            cache_key = cache_key + ((RecentAccountFileListEntry) entryItem.entry)._thumb_uri;
                        }
                        Bitmap cached = getCachedBitmap(cache_key);
                        if (cached != null) {
                            vh2.iconView.setImageBitmap(cached);
                        } else {
                            IListEntry file = entryItem.entry;
                            ImageView imageView = vh2.iconView;
                            boolean performLoad = true;
                            // A pending task for the same entry URI is left to finish; any other
                            // pending task is cancelled. thumbnailUri is set only when the
                            // background work starts, so a task that has not started counts as
                            // stale and is replaced.
                            ThumbnailLoadTask task = findLoaderTask(imageView);
                            if (task != null) {
                                boolean bmpInvalid = task.thumbnailUri == null || !StorageUtils.isSameUri(task.thumbnailUri, file.getUri());
                                if (bmpInvalid) {
                                    task.cancel(true);
                                } else {
                                    performLoad = false;
                                }
                            }
                            if (performLoad) {
                                ThumbnailLoadTask loadTask = new ThumbnailLoadTask(imageView, file, w, h, cache_key);
                                // The placeholder drawable replaces the old image and links the
                                // view to its task for findLoaderTask.
                                imageView.setImageDrawable(new ThumbnailDrawable(imageView.getResources(), loadTask));
                                loadTask.executeOnExecutor(DialogUtils.executor, new Void[0]);
                            }
                        }
                    } else {
                        vh2.iconView.setImageResource(entryItem.iconRes);
                    }
                }
                // A hidden menu copies the row's pressed state; a visible one keeps its own so it
                // can be pressed on its own.
                if (showEntryMenu) {
                    vh2.menuView.setVisibility(View.VISIBLE);
                    vh2.menuView.setDuplicateParentStateEnabled(false);
                } else {
                    vh2.menuView.setVisibility(View.GONE);
                    vh2.menuView.setDuplicateParentStateEnabled(true);
                }
                // The layout may lack this view. ftp and smb have fixed icons, account URIs and
                // zip or rar archives use their account type's icon, and other paths under the
                // remote shares folder get that icon. Any case left with 0 hides the view.
                if (vh2.locationIconView != null) {
                    int iconRes = 0;
                    Uri uri = entryItem.getUri();
                    String scheme = FileEntryFactory.getScheme(uri);
                    if ("ftp".equals(scheme)) {
                        iconRes = R.drawable.ic_fb_small_ftp_grid_gray;
                    } else if ("smb".equals(scheme)) {
                        iconRes = R.drawable.ic_fb_small_local_network_grid_gray;
                    } else if ("account".equals(scheme)) {
                        iconRes = getAccountIconRes(AccountType.get(uri));
                    } else if (!"zip".equals(scheme) && !"rar".equals(scheme) && VersionCompatibilityUtils.hasRemoteShares()) {
                        String localPath = new File(uri.getPath()).getPath();
                        if (localPath.startsWith(VersionCompatibilityUtils.get().getRemoteSharesPath())) {
                            iconRes = R.drawable.ic_fb_small_remote_shares_grid_gray;
                        }
                    } else if ("zip".equals(scheme) || "rar".equals(scheme)) {
                        AccountType accountType = FileEntryFactory.getArchiveAccountType(uri);
                        if (accountType != null) {
                            iconRes = getAccountIconRes(accountType);
                        }
                    }
                    if (iconRes != 0) {
                        vh2.locationIconView.setImageResource(iconRes);
                        vh2.locationIconView.setVisibility(View.VISIBLE);
                        return;
                    }
                    vh2.locationIconView.setImageResource(iconRes);
                    vh2.locationIconView.setVisibility(View.GONE);
                    return;
                }
                return;
            default:
                super.onBindViewHolder(holder, position);
                return;
        }
    }

    @Override
    protected final AdLogic.NativeAdPosition getAdPosition() {
        return AdLogic.NativeAdPosition.OS_RECENT_FILES_GRID;
    }

    /**
     * Returns 0, meaning no icon, for null or unlisted types.
     */
    private static int getAccountIconRes(AccountType type) {
        if (type == null) {
            return 0;
        }
        switch (type) {
            case BoxNet:
                return R.drawable.ic_fb_small_box_grid_gray;
            case DropBox:
                return R.drawable.ic_fb_small_dropbox_grid_gray;
            case SkyDrive:
                return R.drawable.ic_fb_small_skydrive_grid_gray;
            case Google:
                return R.drawable.ic_fb_small_googledrive_grid_gray;
            case Amazon:
                return R.drawable.ic_fb_small_amazon_grid_gray;
            case MsCloud:
                return R.drawable.ic_fb_small_osdrive_grid_gray;
            default:
                return 0;
        }
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Needs a GridLayoutManager; columnCount is set from its span count before the base attach
        // runs.
        GridLayoutManager lm = (GridLayoutManager)recyclerView.getLayoutManager();
        columnCount = lm.getSpanCount();
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addItemDecoration(itemOffsetDecoration);
        primaryColor = VersionCompatibilityUtils.get().getColor(R.color.fb_colorPrimary_light);
        int ripple = android.support.v4.graphics.ColorUtils.compositeColors(primaryColor, Color.BLACK);
        // Two state sets share the primary colour composited over black, and the empty set gives
        // the default primary colour.
        int[][] states = new int[][]{{16842913}, {16842908}, new int[0]};
        int[] colors = new int[]{ripple, ripple, primaryColor};
        tintColors = new ColorStateList(states, colors);
    }

    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Removing the decoration keeps it from being added twice on the next attach.
        recyclerView.removeItemDecoration(itemOffsetDecoration);
    }

    /**
     * Holds the image view only weakly, so a pending load does not keep a recycled view alive.
     */
    final class ThumbnailLoadTask extends BackgroundTask
    {
        private final IListEntry entry;
        private final int width;
        private final int height;
        private final String cacheKey;
        private Uri thumbnailUri = null;
        private final WeakReference<ImageView> viewRef;

        @Override
        protected final Object runInBackground() {
            // Records the URI as work starts so a rebind can tell whether this task matches the
            // bound entry.
            this.thumbnailUri = entry.getUri();
            return entry.getThumbnail(width, height);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Bitmap bitmap = (Bitmap)result;
            String cache_key = cacheKey;
            Bitmap cached = getCachedBitmap(cache_key);
            if (cached == null && bitmap != null && bitmapCache != null) {
                bitmapCache.put(cache_key, bitmap);
            }
            if (isCancelled()) {
                bitmap = null;
            }
            if (viewRef != null && bitmap != null) {
                ImageView imageView = viewRef.get();
                ThumbnailLoadTask loadTask = findLoaderTask(imageView);
                if (this == loadTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        public ThumbnailLoadTask(ImageView imageView, IListEntry file, int width, int height, String cache_key) {
            viewRef = new WeakReference<ImageView>(imageView);
            this.entry = file;
            this.width = width;
            this.height = height;
            this.cacheKey = cache_key;
        }
    }

    /**
     * An empty placeholder drawable whose only job is to point back to the task loading into its
     * view; the reference is weak.
     */
    static final class ThumbnailDrawable extends BitmapDrawable
    {
        final WeakReference<ThumbnailLoadTask> taskRef;

        public ThumbnailDrawable(Resources res, ThumbnailLoadTask thumbnailLoadTask) {
            super(res, (Bitmap)null);
            taskRef = new WeakReference<ThumbnailLoadTask>(thumbnailLoadTask);
        }
    }

    /**
     * Returns null for a null view, a view without a placeholder, or a task already collected.
     */
    static ThumbnailLoadTask findLoaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof ThumbnailDrawable) {
                ThumbnailDrawable thumbnailDrawable = (ThumbnailDrawable)drawable;
                return thumbnailDrawable.taskRef.get();
            }
        }
        return null;
    }

    @Override
    protected final int computeColumnCount() {
        return countItems(0, 0);
    }

    @Override
    protected final int getItemWidth() {
        Point rootSize = new Point();
        adController.getActivity().getWindowManager().getDefaultDisplay().getSize(rootSize);
        return rootSize.x / countItems(0, 0);
    }

    @Override
    public final void release() {
        if (bitmapCache != null) {
            bitmapCache.evictAll();
            bitmapCache = null;
        }
        super.release();
    }
}
