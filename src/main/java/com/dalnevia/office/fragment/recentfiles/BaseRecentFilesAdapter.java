/*
 * Drives a recent-files RecyclerView: it builds and binds header, ad and module-entry rows, and
 * wires clicks on entry rows to the given listeners. While items are prepared, it inserts a first
 * ad placeholder near the top and may add a second one about a screen lower. When an ad host is
 * supplied, the constructor registers the adapter as its load callback, so each ad success or
 * failure rebinds every row and the ad containers pick up the new state. Subclasses create the
 * entry rows and supply the item width, column count and ad position. Entry holders record
 * measured thumbnail sizes in lastWidth and lastHeight, which all rows share.
 */
package com.dalnevia.office.fragment.recentfiles;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mb.android.ads.AdHost;
import com.mb.android.ads.AdLoadCallback;
import com.mb.android.ads.AdLogic;
import com.mb.mon.MonetizationUtils;
import com.fenlerel.util.DensityUtils;
import com.dalnevia.android.ui.recyclerview.AdItem;
import com.dalnevia.android.ui.recyclerview.AdapterItem;
import com.dalnevia.android.ui.recyclerview.EntriesAdapter;
import com.dalnevia.android.ui.recyclerview.EntryClickListener;
import com.dalnevia.android.ui.recyclerview.EntryItem;
import com.dalnevia.android.ui.recyclerview.ItemsAdapter;
import com.dalnevia.android.ui.recyclerview.ModuleEntriesItem;
import com.dalnevia.android.ui.slowstufflist.SizeTellingImageView;
import com.dalnevia.libfilemng.entry.DummyEntry;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.ui.InputUtils;

import java.util.List;

public abstract class BaseRecentFilesAdapter extends EntriesAdapter implements AdLoadCallback
{
    /**
     * May be null; then no callback is registered and prepareItems adds no ads.
     */
    protected final AdHost adController;
    /**
     * Last thumbnail size reported by any entry holder, -1 until the first measurement, so rows
     * not yet measured can reuse it.
     */
    protected int lastWidth = -1;
    protected int lastHeight = -1;
    /**
     * Columns per row, used by prepareItems to turn item counts into rows; stays 1 until
     * setSpanCount is called.
     */
    protected int spanCount = 1;
    final EntryClickListener entryClickListener;
    final EntryMenuListener entryMenuListener;

    public interface EntryMenuListener
    {
        void onEntryMenuClick(EntryItem entryItem, View v);
    }

    public BaseRecentFilesAdapter(ItemsAdapter.Listener listener, List<AdapterItem> items, EntryMenuListener actionMenuListener, EntryClickListener entryClickListener, AdHost ad)
    {
        super(listener, items);
        this.entryMenuListener = actionMenuListener;
        this.entryClickListener = entryClickListener;
        this.adController = ad;
        if (this.adController != null) {
            this.adController.setAdLoadCallback(this);
        }
    }

    /**
     * Rebinds all rows so ad containers switch from placeholder to ad; the isSame check in
     * onBindViewHolder keeps ad views whose state did not change.
     */
    @Override
    public final void onAdLoaded() {
        notifyDataSetChanged();
    }

    @Override
    public final void onAdFailedToLoad(int reason) {
        notifyDataSetChanged();
    }

    public final void setSpanCount(int count) {
        this.spanCount = count;
    }

    /**
     * Module-entry rows (type 5) fill the whole row in a grid.
     */
    @Override
    protected final boolean isFullSpanViewType(int itemType) {
        return itemType == 5 || super.isFullSpanViewType(itemType);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = (LayoutInflater)parent.getContext().getSystemService("layout_inflater");
        View view = null;
        // Handles header (0), ad container (2), empty ad placeholder (-1) and module row (5);
        // subclasses create entry rows themselves and pass other types here.
        if (viewType == 0) {
            view = li.inflate(R.layout.recent_adapter_header, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 2) {
            FrameLayout frameLayout = new FrameLayout(parent.getContext());
            // Full parent width and wrapped height, with a 100dp minimum so the row keeps its
            // space before an ad arrives.
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
            frameLayout.setMinimumHeight(DensityUtils.dpToPx(100.0f));
            frameLayout.setBackgroundColor(-526345);
            return new AdViewHolder(frameLayout);
        } else if (viewType == -1) {
            return new AdViewHolder(new View(parent.getContext()));
        } else if (viewType == 5) {
            return new ModuleViewHolder(parent.getContext());
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemType = getItemViewType(position);
        if (itemType == 2) {
            AdViewHolder vh = (AdViewHolder) holder;
            FrameLayout frameLayout = (FrameLayout) vh.itemView;
            AdItem adItem = (AdItem) getItem(position);
            AdLogic.NativeAdHandle ad = null;
            // The secondary flag on the item picks which of the host's two ads this container
            // shows.
            if (adItem.secondary) {
                ad = adController.getSecondAd();
            } else {
                ad = adController.getFirstAd();
            }
            // The container is up to date when its child is tagged with this same ad handle and,
            // for a non-null handle, the loaded and failed flags stored on the child match the
            // handle's current ones. Example: the child was tagged loaded=false and the ad has now
            // loaded, so the flags differ and the view is rebuilt.
            boolean isSame = frameLayout.getChildCount() > 0 && frameLayout.getChildAt(0).getTag(R.id.recent_files_ad_tag) == ad && (ad == null || (((Boolean)frameLayout.getChildAt(0).getTag(R.id.recent_files_ad_loaded_tag)).booleanValue() == ad.isLoaded() && ((Boolean)frameLayout.getChildAt(0).getTag(R.id.recent_files_ad_failed_tag)).booleanValue() == ad.isFailed()));
            if (!isSame) {
                View view = null;
                // A failed ad replaces content only in an empty container, so a view already shown
                // stays when the ad later fails; a loaded ad clears and replaces whatever is
                // there.
                boolean removeOldViews = true;
                if (frameLayout.getChildCount() > 0) {
                    removeOldViews = false;
                }
                if (adController != null && adController.isAdEnabled(false) && ad != null) {
                    if (ad.isLoaded()) {
                        frameLayout.removeAllViews();
                        view = adController.getAdLogic().showNativeAdViewAdvanced(frameLayout.getContext(), ad, getAdPosition());
                    } else if (ad.isFailed() && removeOldViews) {
                        frameLayout.removeAllViews();
                        view = adController.getFailedAdView();
                    }
                    if (view != null) {
                        // These tags are what the isSame check compares on the next bind.
                        view.setTag(R.id.recent_files_ad_tag, ad);
                        view.setTag(R.id.recent_files_ad_loaded_tag, Boolean.valueOf(ad.isLoaded()));
                        view.setTag(R.id.recent_files_ad_failed_tag, Boolean.valueOf(ad.isFailed()));
                        frameLayout.addView(view, new ViewGroup.LayoutParams(-1, -2));
                    }
                }
            }
        } else if (itemType == 5) {
            ModuleEntriesItem moduleItem = (ModuleEntriesItem) getItem(position);
            // Without a mail module id, OsHomeFragment.layoutModuleEntries adjusts the row and the
            // mail entry is left unbound below.
            if (TextUtils.isEmpty(MonetizationUtils.getMailModuleId())) {
                OsHomeFragment.layoutModuleEntries(holder.itemView);
            }
            ModuleViewHolder moduleHolder = (ModuleViewHolder) holder;
            // Each entry view in the module layout is bound to the same module item.
            moduleItem.bindEntry(moduleHolder.itemView.findViewById(R.id.document_entry));
            moduleItem.bindEntry(moduleHolder.itemView.findViewById(R.id.spreadsheet_entry));
            moduleItem.bindEntry(moduleHolder.itemView.findViewById(R.id.presentation_entry));
            moduleItem.bindEntry(moduleHolder.itemView.findViewById(R.id.pdf_entry));
            if (!TextUtils.isEmpty(MonetizationUtils.getMailModuleId())) {
                moduleItem.bindEntry(moduleHolder.itemView.findViewById(R.id.mail_entry));
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    protected static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView titleView;
        public final AppCompatButton headerButton;
        public final ImageView headerIconView;

        public HeaderViewHolder(View v) {
            super(v);
            this.view = v;
            titleView = (TextView) v.findViewById(R.id.list_item_label);
            headerButton = (AppCompatButton) v.findViewById(R.id.header_button);
            headerIconView = (ImageView) v.findViewById(R.id.header_icon);
            // The header icon starts hidden; nothing in this adapter shows it again.
            headerIconView.setVisibility(View.GONE);
        }
    }

    /**
     * Entry rows resolve the item at click time through getAdapterPosition rather than the bound
     * position, so after inserts or removals the current item is used. They also act as the size
     * listener for a SizeTellingImageView icon.
     */
    protected class EntryViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, SizeTellingImageView.SizeListener
    {
        public boolean sizeKnown = false;
        public ImageView iconView;
        public TextView labelView;
        View indicatorsLayout;
        public ImageView labelIconView;
        public ImageView menuView;
        ImageView sharedIconView;
        public ImageView locationIconView;
        public int thumbWidth;
        public int thumbHeight;

        public EntryViewHolder(View v) {
            super(v);
            iconView = (ImageView)v.findViewById(R.id.list_item_icon);
            labelView = (TextView)v.findViewById(R.id.list_item_label);
            labelIconView = (ImageView)v.findViewById(R.id.label_icon);
            menuView = (ImageView)v.findViewById(R.id.entry_item_menu);
            indicatorsLayout = v.findViewById(R.id.indicators_layout);
            sharedIconView = (ImageView)v.findViewById(R.id.is_shared_imageview);
            locationIconView = (ImageView)v.findViewById(R.id.file_location_imageview);
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public final void onClick(View v2) {
                    // NO_POSITION means the holder is being removed or rebound. Such clicks are
                    // dropped.
                    int pos = EntryViewHolder.this.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        BaseRecentFilesAdapter.this.entryClickListener.onEntryClicked(BaseRecentFilesAdapter.this.getItem(pos));
                    }
                }
            });
            v.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public final boolean onLongClick(View v2) {
                    int pos = EntryViewHolder.this.getAdapterPosition();
                    // -1 is NO_POSITION; returning false leaves the long click unconsumed.
                    if (pos != -1) {
                        return BaseRecentFilesAdapter.this.entryClickListener.onEntryLongClicked((EntryItem) BaseRecentFilesAdapter.this.getItem(pos), v2);
                    }
                    return false;
                }
            });
            menuView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public final void onClick(View v2) {
                    int pos = EntryViewHolder.this.getAdapterPosition();
                    if (pos != -1) {
                        BaseRecentFilesAdapter.this.entryMenuListener.onEntryMenuClick((EntryItem) BaseRecentFilesAdapter.this.getItem(pos), v2);
                    }
                }
            });
            // The size listener is set only when the icon view is a SizeTellingImageView, so other
            // layouts never report sizes.
            v.setOnTouchListener(this);
            if (iconView instanceof SizeTellingImageView) {
                ((SizeTellingImageView)iconView).setImageViewSizeListener(this);
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // A secondary click, as judged by InputUtils, is turned into a long click, so it opens
            // the same action as a long press; returning true consumes the event.
            if (InputUtils.isSecondaryClick(event)) {
                view.performLongClick();
                return true;
            }
            return false;
        }

        @Override
        public final void onSizeMeasured(int width, int height, SizeTellingImageView v) {
            sizeKnown = true;
            thumbWidth = width;
            thumbHeight = height;
            lastWidth = width;
            lastHeight = height;
            v.post(new Runnable() {
                @Override
                public void run() {
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        BaseRecentFilesAdapter.this.notifyItemChanged(pos);
                    }
                }
            });
        }
    }

    protected final class AdViewHolder extends RecyclerView.ViewHolder {
        public AdViewHolder(View view) {
            super(view);
        }
    }

    protected static final class ModuleViewHolder extends RecyclerView.ViewHolder {
        /**
         * Wraps the inflated module layout in a full-width, wrap-height FrameLayout.
         */
        public ModuleViewHolder(Context context) {
            super(new FrameLayout(context));
            itemView.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
            LayoutInflater.from(context).inflate(R.layout.home_fragment_module_entries, (ViewGroup)itemView, true);
        }
    }

    @Override
    protected final int countItems(int startPos, int endPos) {
        int itemOffset = super.countItems(startPos, endPos);
        if (adController != null && adController.isAdEnabled(false)) {
            int numItems = Math.min(startPos + itemOffset + 2, items.size());
            int i = startPos;
            while (true) {
                if (i >= endPos || i >= numItems) {
                    break;
                }
                if (items.get(i) instanceof AdItem) {
                    return itemOffset + 1;
                }
                i++;
            }
        }
        return itemOffset;
    }

    @Override
    protected final void prepareItems(List<AdapterItem> items) {
        super.prepareItems(items);
        if (items.size() > 0 && adController != null && adController.isAdEnabled(true) && adController.getFirstAd() != null) {
            int firstItemPos = computeColumnCount() + 1;
            int firstAdPos = nextHeaderPosition(0);
            if (firstAdPos != -1 && firstItemPos > firstAdPos) {
                firstItemPos = firstAdPos;
            }
            int sz = items.size();
            int firstItemPos2 = Math.min(firstItemPos, sz);
            items.add(firstItemPos2, new AdItem(new DummyEntry(), false));
            final int spanSize = spanCount;
            // List size after the first ad was inserted.
            final int sz2 = sz + 1;
            int firstItemPos3 = firstItemPos2;
            // The walk goes header to header from the first ad's index, subtracting the height of
            // sections that fit into one screen height. In the section that overflows, the second
            // ad goes after enough rows to fill the rest. Example: screen height 1800, cell 300,
            // span 3, first ad at 4, no later header, 31 items: 26 items make 9 rows of 2700, so
            // the ad goes at 4 + min(6*3, 26) + 1 = 23 and space becomes -900.
            if (adController.getSecondAd() != null) {
                // Place the second ad about one screen below the first one
                Point rootSize = new Point();
                adController.getActivity().getWindowManager().getDefaultDisplay().getSize(rootSize);
                final int cellHeight = getItemWidth();
                int freeVertSpace = rootSize.y;
                int i = firstItemPos2;
                int next = nextHeaderPosition(i);
                if (next == -1) {
                    next = sz2;
                }
                while (true) {
                    // The walk ends once i reaches the list end, since a missing next header maps
                    // to sz2.
                    if (i == next || next < 0) {
                        break;
                    }
                    int newItemCnt = (next - i) - 1;
                    int rowCnt = (int) Math.ceil((double)newItemCnt / (double)spanSize);
                    int rowsHeight = rowCnt * cellHeight;
                    if (rowsHeight < freeVertSpace) {
                        // The section holding the first ad subtracts nothing; later sections
                        // subtract countItems rows times the cell height.
                        if (firstItemPos2 != i) {
                            int occupiedCnt = countItems(i, next);
                            freeVertSpace -= (occupiedCnt / spanSize) * cellHeight;
                        }
                        int j = next;
                        next = nextHeaderPosition(j);
                        if (next == -1) {
                            next = sz2;
                        }
                        i = j;
                    } else {
                        firstItemPos3 = i + Math.min(((int) Math.ceil((double)freeVertSpace / (double)cellHeight)) * spanSize, newItemCnt) + 1;
                        freeVertSpace -= rowsHeight;
                        break;
                    }
                }
                // Only a list taller than one screen gets a second ad, and never at the first ad's
                // index.
                if (freeVertSpace < 0) {
                    firstItemPos3 = Math.min(firstItemPos3, sz2);
                    if (firstItemPos3 != firstItemPos2) {
                        items.add(firstItemPos3, new AdItem(new DummyEntry(), true));
                    }
                }
            }
        }
    }

    /**
     * Its value is used as the height of one row when placing the second ad.
     */
    protected abstract int getItemWidth();

    /**
     * The first ad is placed after this many items plus one.
     */
    protected abstract int computeColumnCount();

    /**
     * Passed to the ad logic when a loaded native ad view is built.
     */
    protected abstract AdLogic.NativeAdPosition getAdPosition();
}
