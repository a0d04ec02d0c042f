/*
 * Binds a sectioned recent-files list: section title rows, two-line file rows with optional shared
 * and location indicator icons, and a clickable collapse/expand footer at the end of each
 * non-fixed section. Any other view type is passed to the base adapter. Footers are real items in
 * `items`. Each expand or collapse takes the section's footer out, lets the base class change the
 * section, then puts the footer back at the section's new end so it stays last. A divider
 * decoration is added on attach and removed on detach. `lessLabel` and `itemDecoration` stay null
 * until the adapter is attached.
 */
package com.dalnevia.office.fragment.recentfiles;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mb.android.ads.AdHost;
import com.mb.android.ads.AdLogic;
import com.fenlerel.android.AppContext;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.android.ui.recyclerview.AdapterItem;
import com.dalnevia.android.ui.recyclerview.EntryListItem;
import com.dalnevia.android.ui.recyclerview.FileBrowserHeaderItem;
import com.dalnevia.android.ui.recyclerview.HeaderItemsAdapter;
import com.dalnevia.android.ui.recyclerview.ItemsAdapter;
import com.dalnevia.android.ui.recyclerview.ListItem;
import com.dalnevia.android.ui.recyclerview.ModeUpdateListener;
import com.dalnevia.android.ui.recyclerview.PlaceholderItem;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.CollaborationSettings;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.onlineDocs.AccountType;

import java.io.File;
import java.util.List;

public final class RecentFilesAdapter extends BaseRecentFilesAdapter {
    /**
     * Left margin in pixels for the location icon when the shared icon is already shown before it.
     * It is read once from application resources in the static block below.
     */
    private static final int indicatorMargin;
    private String            lessLabel;
    private RecyclerView.ItemDecoration itemDecoration;
    private Listener          callback;

    static {
        indicatorMargin = AppContext.get().getResources().getDimensionPixelSize(R.dimen.fb_list_item_indicator_margin);
    }

    public RecentFilesAdapter(final ItemsAdapter.ItemDataProvider iTemDataProvider, final List<AdapterItem> list, final EntryMenuListener ListEntryMenuListener, final ModeUpdateListener modeUpdateListener, final Listener callback, AdHost adHost) {
        super(iTemDataProvider, list, ListEntryMenuListener, modeUpdateListener, adHost);
        this.callback = callback;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        // "layout_inflater" is the system service name behind Context.LAYOUT_INFLATER_SERVICE.
        final LayoutInflater layoutInflater = (LayoutInflater) viewGroup.getContext().getSystemService("layout_inflater");
        View view;
        // View type 4 is the collapse/expand footer. Its holder forwards clicks to
        // `entryClickListener` as header clicks.
        if (viewType == 4) {
            view = layoutInflater.inflate(R.layout.fb_list_collapseexpand_item, viewGroup, false);
            return new HeaderViewHolder(view, this.entryClickListener);
        }
        // View type 1 is a two-line file row. It is made focusable so the focus listener set in
        // bind can react to it.
        if (viewType == 1) {
            view = layoutInflater.inflate(R.layout.file_list_item_two_rows, viewGroup, false);
            view.setFocusable(true);
            return new TwoLineViewHolder(view);
        }
        // Section titles (type 0), plain entries, ads and any other types are created by the base
        // class.
        return super.onCreateViewHolder(viewGroup, viewType);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final int itemViewType = this.getItemViewType(position);
        String text = null;
        if (itemViewType == 4) {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // Maps the footer's position to the index of its section header. A negative index is
            // reported and the bind is skipped.
            final int headerIndex = this.getHeaderIndex(position);
            if (UiUtils.reportIf(headerIndex < 0)) {
                return;
            }
            final FileBrowserHeaderItem headerItem = (FileBrowserHeaderItem) this.getItem(headerIndex);
            // Fixed sections are never expanded or collapsed, so the footer views are left as they
            // are.
            if (headerItem.state == FileBrowserHeaderItem.State.fixed) {
                return;
            }
            int iconRes = R.drawable.ic_expand_more_grey600_24dp;
            // A collapsed footer shows "N more". N is the size of the child list stored under the
            // section title, minus placeholder items. For example, 5 children with 1 placeholder
            // gives quantity 4.
            if (headerItem.state == FileBrowserHeaderItem.State.collapsed) {
                final FileBrowserHeaderItem sectionHeader = (FileBrowserHeaderItem) this.items.get(headerIndex);
                final List<ListItem> children = this.headerChildren.get(sectionHeader.title);
                int hiddenCount;
                if (children != null) {
                    final int size = children.size();
                    int placeholderCount = 0;
                    // Placeholders are not counted as hidden entries
                    for (final ListItem child : children) {
                        if (child instanceof PlaceholderItem) {
                            placeholderCount++;
                        }
                    }
                    hiddenCount = size - placeholderCount;
                } else {
                    // If no child list is stored for the title, the plural string is built with
                    // quantity 0.
                    hiddenCount = 0;
                }
                text = holder.itemView.getResources().getQuantityString(R.plurals.x_more, hiddenCount, new Object[]{hiddenCount});
            } else if (headerItem.state == FileBrowserHeaderItem.State.expanded) {
                // An expanded footer shows the "less" label cached on attach and the expand-less
                // icon.
                text = this.lessLabel;
                iconRes = R.drawable.ic_expand_less_grey600_24dp;
            }
            headerViewHolder.label.setText((CharSequence) text);
            headerViewHolder.icon.setImageResource(iconRes);
            return;
        } else if (itemViewType == 1) {
            final TwoLineViewHolder twoLineViewHolder = (TwoLineViewHolder) holder;
            final EntryListItem entryItem = (EntryListItem) this.getItem(position);
            twoLineViewHolder.itemView.setOnFocusChangeListener(this.focusListener);
            twoLineViewHolder.labelView.setText(entryItem.title);
            twoLineViewHolder.iconView.setImageResource(entryItem.iconResId);
            if (this.showIndicators) {
                // A visible menu keeps its own pressed/focused state instead of copying the row's state.
                twoLineViewHolder.menuView.setVisibility(View.VISIBLE);
                twoLineViewHolder.menuView.setDuplicateParentStateEnabled(false);
            } else {
                // When the menu is hidden, it copies the row's pressed and focused state.
                twoLineViewHolder.menuView.setVisibility(View.GONE);
                twoLineViewHolder.menuView.setDuplicateParentStateEnabled(true);
            }
            final String description = entryItem.description;
            // A null description both clears the text and hides the view, so a recycled row never
            // shows an older description.
            if (description == null) {
                twoLineViewHolder.description.setText((CharSequence) "");
                twoLineViewHolder.description.setVisibility(View.GONE);
            } else {
                twoLineViewHolder.description.setText((CharSequence) description);
                twoLineViewHolder.description.setVisibility(View.VISIBLE);
            }
            // The indicator container is optional in the layout. `hasIndicator` records whether
            // any icon was shown, so the container can be hidden when it would be empty.
            if (twoLineViewHolder.indicatorsLayout != null) {
                final IListEntry entry = entryItem.entry;
                boolean hasIndicator = false;
                // The shared icon is touched only when sharing is enabled. Otherwise its
                // visibility is left as the layout or an earlier bind set it.
                if (CollaborationSettings.isSharingEnabled() && twoLineViewHolder.sharedIconView != null) {
                    if (entry.isShared()) {
                        twoLineViewHolder.sharedIconView.setVisibility(View.VISIBLE);
                        twoLineViewHolder.sharedIconView.setImageResource(R.drawable.ic_group_small);
                        hasIndicator = true;
                    } else {
                        twoLineViewHolder.sharedIconView.setVisibility(View.GONE);
                    }
                }
                if (twoLineViewHolder.locationIconView != null) {
                    final Uri uri = entryItem.getUri();
                    // The URI scheme selects the location icon. ftp and smb map to fixed icons.
                    // account maps to its account type's icon. zip and rar map to the account type
                    // of the archive's location. Any other scheme gets the remote-shares icon only
                    // when remote shares exist and the path lies under their root. For example, a
                    // "file" URI on a device without remote shares gets 0, and the icon is hidden.
                    final String scheme = FileEntryFactory.getScheme(uri);
                    int locationIconRes = 0;
                    if ("ftp".equals(scheme)) {
                        locationIconRes = R.drawable.ic_fb_small_ftp_gray;
                    } else if ("smb".equals(scheme)) {
                        locationIconRes = R.drawable.ic_fb_small_localnetwork_gray;
                    } else if ("account".equals(scheme)) {
                        locationIconRes = getAccountIconRes(AccountType.get(uri));
                    } else if (!"zip".equals(scheme) && !"rar".equals(scheme) && VersionCompatibilityUtils.hasRemoteShares()) {
                        // This is a plain string prefix test of the entry path against the
                        // remote-shares root path.
                        if (new File(uri.getPath()).getPath().startsWith(VersionCompatibilityUtils.getInstance().getRemoteSharesPath())) {
                            locationIconRes = R.drawable.ic_fb_small_remoteshares_gray;
                        }
                    } else if ("zip".equals(scheme) || "rar".equals(scheme)) {
                        final AccountType accountType = FileEntryFactory.getArchiveAccountType(uri);
                        if (accountType != null) {
                            locationIconRes = getAccountIconRes(accountType);
                        }
                    }
                    if (locationIconRes != 0) {
                        // The margin separates the location icon from the shared icon only when
                        // the shared icon is visible.
                        final int leftMargin = hasIndicator ? RecentFilesAdapter.indicatorMargin : 0;
                        ((LinearLayout.LayoutParams) twoLineViewHolder.locationIconView.getLayoutParams()).setMargins(leftMargin, 0, 0, 0);
                        twoLineViewHolder.locationIconView.setVisibility(View.VISIBLE);
                        twoLineViewHolder.locationIconView.setImageResource(locationIconRes);
                        hasIndicator = true;
                    } else {
                        twoLineViewHolder.locationIconView.setVisibility(View.GONE);
                    }
                }
                // The whole indicator strip is hidden when neither icon was shown.
                twoLineViewHolder.indicatorsLayout.setVisibility(hasIndicator ? View.VISIBLE : View.GONE);
            }
        } else {
            // View type 0 is a section title row. Here it is inert: its button is hidden, its
            // margins are zeroed, it cannot take focus, and any click listener is cleared.
            if (itemViewType == 0) {
                final BaseRecentFilesAdapter.HeaderViewHolder headerViewHolder2 = (BaseRecentFilesAdapter.HeaderViewHolder) holder;
                headerViewHolder2.titleView.setText((CharSequence) this.getItem(position).title);
                headerViewHolder2.headerButton.setVisibility(View.GONE);
                ((ViewGroup.MarginLayoutParams) headerViewHolder2.view.getLayoutParams()).setMargins(0, 0, 0, 0);
                headerViewHolder2.view.setFocusable(false);
                headerViewHolder2.view.setOnClickListener((View.OnClickListener) null);
                return;
            }
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    protected final AdLogic.NativeAdPosition getAdPosition() {
        // Identifies this list as the ad placement for the recent files screen.
        return AdLogic.NativeAdPosition.OS_RECENT_FILES_LIST;
    }

    /**
     * Maps an account type to its small grey icon. A null type or any type not listed returns 0,
     * which callers treat as "no icon".
     */
    private static int getAccountIconRes(final AccountType accountType) {
        if (accountType == null) {
            return 0;
        }
        switch (accountType) {
            default: {
                return 0;
            }
            case Amazon: {
                return R.drawable.ic_fb_small_amazon_gray;
            }
            case Google: {
                return R.drawable.ic_fb_small_googledrive_gray;
            }
            case SkyDrive: {
                return R.drawable.ic_fb_small_skydrive_gray;
            }
            case DropBox: {
                return R.drawable.ic_fb_small_dropbox_gray;
            }
            case BoxNet: {
                return R.drawable.ic_fb_small_box_gray;
            }
            case MsCloud: {
                return R.drawable.ic_fb_small_osdrive_gray;
            }
        }
    }

    @Override
    public final void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        // The span count is assigned before calling super, so it is already 3 when the base attach
        // logic runs.
        this.spanCount = 3;
        super.onAttachedToRecyclerView(recyclerView);
        this.lessLabel = recyclerView.getContext().getString(R.string.fb_templates_header_less);
        // The decoration instance is kept in a field so that detach removes this same object from
        // the RecyclerView.
        this.itemDecoration = new DividerItemDecoration(recyclerView.getContext());
        recyclerView.addItemDecoration(this.itemDecoration);
    }

    @Override
    public final void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeItemDecoration(this.itemDecoration);
    }

    /**
     * A section's footer, if present, is its last row, one before the section end position. For
     * example, a section ending at 7 has its row 6 checked. Returns the removed item, or null when
     * that row is not a footer. notifyItemRemoved keeps the RecyclerView in step with `items`.
     */
    private CollapseHeaderItem removeCollapseHeader(final int headerIndex) {
        CollapseHeaderItem collapseHeaderItem = null;
        final int footerPosition = this.getSectionEndPosition(headerIndex) - 1;
        if (this.getItemViewType(footerPosition) == 4) {
            collapseHeaderItem = (CollapseHeaderItem) this.items.remove(footerPosition);
            this.notifyItemRemoved(footerPosition);
        }
        return collapseHeaderItem;
    }

    /**
     * Inserts at the section end, right after its last row. It reuses the removed footer when one
     * is given; otherwise it creates a new one with an empty title and the expand-more icon.
     */
    private void insertCollapseHeader(final int headerIndex, final CollapseHeaderItem collapseHeaderItem) {
        final int insertPosition = this.getSectionEndPosition(headerIndex);
        CollapseHeaderItem collapseHeaderItem2 = collapseHeaderItem;
        if (collapseHeaderItem == null) {
            collapseHeaderItem2 = new CollapseHeaderItem("", R.drawable.ic_expand_more_grey600_24dp);
        }
        this.items.add(insertPosition, collapseHeaderItem2);
        this.notifyItemInserted(insertPosition);
    }

    @Override
    protected final void expandSection(final int headerIndex) {
        // Removing the footer before the base class changes the section means the reinsertion
        // lands at the section's new end, whatever number of rows were added or removed.
        final CollapseHeaderItem removeCollapseHeader = this.removeCollapseHeader(headerIndex);
        super.expandSection(headerIndex);
        this.insertCollapseHeader(headerIndex, removeCollapseHeader);
    }

    @Override
    protected final void collapseSection(final int headerIndex) {
        // Same remove, change, reinsert order as expandSection, so the footer stays last after
        // collapsing.
        final CollapseHeaderItem removeCollapseHeader = this.removeCollapseHeader(headerIndex);
        super.collapseSection(headerIndex);
        this.insertCollapseHeader(headerIndex, removeCollapseHeader);
    }

    @Override
    protected final void setSectionState(final int headerIndex, final FileBrowserHeaderItem.State state) {
        // After the base class sets the state, each non-fixed section gets a new footer at its
        // end. Fixed sections get none.
        super.setSectionState(headerIndex, state);
        if (state != FileBrowserHeaderItem.State.fixed) {
            this.insertCollapseHeader(headerIndex, null);
        }
    }

    @Override
    protected final int getItemWidth() {
        // The two-line row height dimension is used as the item width.
        return this.host.getContext().getResources().getDimensionPixelSize(R.dimen.fb_list_item_height_two_line);
    }

    @Override
    protected final int getCollapsedRowCount() {
        // Reported to the base class as the row count for a collapsed section.
        return 2;
    }

    @Override
    protected final int computeColumnCount() {
        return 2;
    }

    public interface Listener {
    }

    /**
     * Draws the theme's list divider right above each collapse/expand footer, and sets per-type
     * spacing for footers, section titles, entries and ads.
     */
    public final class DividerItemDecoration extends RecyclerView.ItemDecoration
    {
        private final Drawable divider;

        public DividerItemDecoration(final Context context) {
            // Reads the theme's android listDivider drawable. The TypedArray is recycled
            // immediately after, as TypedArray requires.
            final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
            this.divider = obtainStyledAttributes.getDrawable(0);
            obtainStyledAttributes.recycle();
        }

        @Override
        public final void onDraw(final Canvas canvas, final RecyclerView recyclerView, final RecyclerView.State state) {
            super.onDraw(canvas, recyclerView, state);
            // The divider spans from the left padding plus the footer offset to the right padding
            // edge.
            final int left = recyclerView.getPaddingLeft() + recyclerView.getContext().getResources().getDimensionPixelSize(R.dimen.fb_collapseexpand_footer_offset);
            final int right = recyclerView.getWidth() - recyclerView.getPaddingRight();
            for (int i = 0; i < recyclerView.getChildCount(); ++i) {
                final View child = recyclerView.getChildAt(i);
                final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Draw the divider right above each collapse/expand footer
                if (recyclerView.getChildViewHolder(child) instanceof HeaderViewHolder) {
                    // The divider's bottom sits at the footer's top, including its top margin. Its
                    // height is the drawable's intrinsic height, so it fills the gap that
                    // getItemOffsets reserves.
                    final int bottom = child.getTop() + layoutParams.topMargin;
                    final int top = bottom - this.divider.getIntrinsicHeight();
                    this.divider.setBounds(left, top, right, bottom);
                    this.divider.draw(canvas);
                }
            }
        }

        @Override
        public final void getItemOffsets(final Rect rect, final View view, final RecyclerView recyclerView, final RecyclerView.State state) {
            final RecyclerView.ViewHolder childViewHolder = recyclerView.getChildViewHolder(view);
            if (childViewHolder instanceof HeaderViewHolder) {
                // Footers get top space equal to one divider height.
                rect.set(0, this.divider.getIntrinsicHeight(), 0, 0);
            }
            else if (childViewHolder instanceof BaseRecentFilesAdapter.HeaderViewHolder) {
                // Section title rows get the same horizontal inset on both sides and no vertical
                // space.
                final int dimensionPixelSize = recyclerView.getResources().getDimensionPixelSize(R.dimen.fb_recent_files_grid_item_offset);
                rect.set(dimensionPixelSize, 0, dimensionPixelSize, 0);
            }
            else if (childViewHolder instanceof EntryViewHolder || childViewHolder instanceof AdViewHolder) {
                // Entry and ad rows get only a top gap. Other types get no offset.
                rect.top = recyclerView.getResources().getDimensionPixelSize(R.dimen.fb_recent_files_list_item_offset);
            }
        }
    }

    /**
     * Holder for the collapse/expand footer. A click maps the holder's adapter position to its
     * section header index and passes that index to the header click listener.
     */
    private final class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private final HeaderItemsAdapter.HeaderClickListener clickListener;
        public ImageView           icon;
        public TextView            label;

        public HeaderViewHolder(final View view, final HeaderItemsAdapter.HeaderClickListener clickListener) {
            super(view);
            this.label = (TextView) view.findViewById(R.id.list_item_label);
            this.icon = (ImageView) view.findViewById(R.id.list_item_collapseexpand);
            this.clickListener = clickListener;
            view.setOnClickListener((View.OnClickListener)this);
        }

        @Override
        public final void onClick(final View view) {
            final int adapterPosition = getAdapterPosition();
            // The holder is being removed or has not been laid out: the click is ignored.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                int headerIndex = RecentFilesAdapter.this.getHeaderIndex(adapterPosition);
                // A footer with no owning section is reported and the click is dropped.
                if (UiUtils.reportIf(headerIndex < 0)) {
                    return;
                }
                this.clickListener.onHeaderClick(headerIndex);
            }
        }
    }

    private final class TwoLineViewHolder extends EntryViewHolder
    {
        public View    rootView;
        public final TextView description;

        /**
         * Two-line row holder that adds the description line and hides the file size view whenever
         * the layout has one.
         */
        public TwoLineViewHolder(final View rootView) {
            super(rootView);
            this.rootView = rootView;
            this.description = (TextView) rootView.findViewById(R.id.list_item_description);
            final TextView textView = (TextView) rootView.findViewById(R.id.file_size);
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }
}
