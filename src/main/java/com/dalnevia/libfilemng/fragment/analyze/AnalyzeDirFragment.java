/*
 * Shows a local folder as a storage analyzer: a list sorted by size, plus a ring chart of the
 * folder against the volume's used and free space, and per-category slices in category modes. The
 * mode comes from the fragment arguments. No "catMode" means a plain folder view, ALL lists
 * category rows, and ONE and FLT narrow the view to the category named by "cat". onCreate builds
 * two loaders, one keyed by "dscRoot" and one by the folder. Each listing then arrives through
 * setChangeListener, which fills the chart and labels, and later selection changes adjust
 * chart.usedSize. Folder clicks open a new instance whose arguments follow from the current mode,
 * and onStart checks a static set of marked folder paths to switch modes.
 */
package com.dalnevia.libfilemng.fragment.analyze;

import android.Manifest;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.PermissionResultCallback;
import com.fenlerel.RequestPermissionActivity;
import com.fenlerel.android.AppContext;
import com.fenlerel.threads.FragmentRefresher;
import com.fenlerel.util.FileUtils;
import com.fenlerel.util.StorageStatsProvider;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.libfilemng.FileBrowserActivity;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.entry.AnalyzeCategoryEntry;
import com.dalnevia.libfilemng.entry.AnalyzeListEntry;
import com.dalnevia.libfilemng.filters.FileExtFilter;
import com.dalnevia.libfilemng.fragment.IFilesController;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.BaseFileProvider;
import com.dalnevia.libfilemng.fragment.base.BasicDirFragment;
import com.dalnevia.libfilemng.fragment.base.DirListing;
import com.dalnevia.libfilemng.fragment.base.DirSort;
import com.dalnevia.libfilemng.fragment.base.DirViewMode;
import com.dalnevia.libfilemng.fragment.base.LongPressMode;
import com.dalnevia.libfilemng.fragment.local.LocalDirFragment;
import com.dalnevia.office.filesList.IListEntry;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnalyzeDirFragment extends LocalDirFragment {
	private Chart chart;
	private TextView chartPercentView;
	private TextView chartSizeView;
	private TextView totalSpaceView;
	private TextView freeSpaceView;
	private TextView dirSizeView;
	private TextView dirNameView;
	private String dirName;
	private ColorStateList dirNameDefaultColors;
	private TextView categoryView;
	private long totalBytes = 0;
	private long dirBytes = 0;
	/**
	 * Volatile, so a value written on another thread is seen here; setChangeListener starts the
	 * folder total from it before adding the listed entries' sizes.
	 */
	volatile long cachedDirSize;
	/**
	 * Restored in onCreate from the saved state and copied into the controller built by
	 * createLoader; only a true value is ever saved.
	 */
	boolean showHiddenFiles = false;
	/**
	 * Static and set by the first onCreate of any instance; onFragmentSwitched does nothing until
	 * then.
	 */
	private static boolean analyzeTracking;
	
	@Override
	protected final boolean isSelectionEnabled() {
		// Selection is off only in ALL mode, where the rows are categories; the plain folder view
		// (null mode) still allows it.
		return getCategoryMode()!=CategoryMode.ALL;
	}
	
	public static enum CategoryMode { ALL, ONE, FLT }
	
	@Override public final boolean shouldSkipLastLocation() {
		return getCategoryMode()==CategoryMode.ONE;
	}


	public final CategoryMode getCategoryMode() {
		// The mode is stored as the enum name; a missing key gives null, meaning the plain folder
		// view, and an unknown name makes valueOf throw.
		final String name = getArguments().getString("catMode");
		return name==null ? null : CategoryMode.valueOf(name);
	}
	
	/**
	 * Applicable only for categoryMode == FLT && ONE
	 */
	public final Category getCategory() {
		// Returns null for the plain view and for ALL even if "cat" is set, so callers can treat
		// null as no single category.
		if (getCategoryMode()==null || getCategoryMode()==CategoryMode.ALL)
			return null;
		final String name = getArguments().getString("cat");
		return name==null ? null : Category.valueOf(name);
	}
	
	public final File getDscRoot() {
		String path = getArguments().getString("dscRoot");
		// When no root was passed, the folder's own path is written back, so later calls and child
		// fragments built in onEntryClicked reuse the same root.
		if (path==null)
			getArguments().putString("dscRoot",	path = getUri().getPath());
		return new File(path);
	}
	
	@Override protected final void reload(boolean changed) {
		AnalyzeCache.INSTANCE.invalidate(getUri());
		super.reload(changed);
	}

	@Override
    public final boolean onHomeItemSelected(MenuItem item) {
		// Refresh empties the shown entries, schedules missingFolderRunnable and invalidates every
		// AnalyzeCache entry, not only this folder's; other items go to the base class and its
		// result is returned.
		if (item.getItemId()==R.id.menu_refresh) {
	    	getListAdapter().setEntries(null,false,false);
			FragmentRefresher.refresh(missingFolderRunnable);
	    	AnalyzeCache.INSTANCE.invalidateAll();
    	} else
    		return super.onHomeItemSelected(item);
    	
    	return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These are set before super.onCreate runs: tracking on, no load on start, list view.
		analyzeTracking = true;
		loadOnStart = false;
		viewMode=DirViewMode.List;
		super.onCreate(savedInstanceState);
		
		// Only the key's presence is checked, not its value; onSaveInstanceState writes it only
		// when true.
		if(savedInstanceState != null && savedInstanceState.containsKey("showHiddenFiles"))
			this.showHiddenFiles = true;
		
        setSort(DirSort.Size, true);
		
		dirFile = DirSizeCache.normalize(new File(getUri().getPath()));
		
		// The size loader keys on the "dscRoot" folder, not this folder, so fragments opened from
		// here with the same root share one key.
		dirSizeLoader = new ResourceCache.Loader<File, DirSizeCache>() {
			private volatile DirSizeCache cache;

			@Override public DirSizeCache load() {
				final File dscRoot = getDscRoot();
				// The cache is stored in the field before load() so that cancel() on another
				// thread can reach it and set its canceled flag mid-load.
				cache = new DirSizeCache(dscRoot);
				try {
					cache.load();
					return cache;
				} catch (DirSizeCache.LoadingCanceledException e) {
					// A canceled load returns null and clears the field, so a later cancel() has
					// nothing to flag.
					return cache = null;
				}
			}
			
			@Override public void cancel() {
				// Read once into a local because the volatile field may become null between the
				// check and the write.
				final DirSizeCache t = cache;
				if(t!=null)
					t.canceled = true;
			}
			
			@Override public File getKey() {
				return getDscRoot();
			}
		};
		categoryLoader = new ResourceCache.Loader<File, Map<Category, ItemsListenerHolder>>() {
			private final CategoryScanner loader = new CategoryScanner();
			
			@Override
			public void cancel() {
				loader.canceled = true;
			}
			
			@Override public Map<Category, ItemsListenerHolder> load() {
				// Scans dirFile, the normalized folder, while the size loader uses the dscRoot.
				return loader.scan(dirFile);
			}
			
			@Override public File getKey() {
				return dirFile;
			}
		};
	}
	
	/**
	 * Removes this folder's path from the static set and reports whether it was there, under the
	 * class lock that every access to the set in this class uses.
	 */
	private boolean removePendingDir() {
		synchronized (AnalyzeDirFragment.class) {
			return pendingRemovalDirs.remove(dirFile.toString());
		}
	}
	
	final String getDirName() {
		// dirName is filled only as a side effect of getLocations, so that is called when the name
		// is still unknown.
		if (dirName==null)
			getLocations();
		return dirName;
	}
	
	@Override public void onStart() {
		
		// A folder marked for removal: a plain directory view turns to ALL, any other mode
		// reverts to the plain directory view (ONE also marks the folder again and goes back).
		if (removePendingDir()) {
			CategoryMode cm = getCategoryMode();
			if (cm==null)
				getArguments().putString("catMode", CategoryMode.ALL.toString());
			else {
				if (cm==CategoryMode.ONE) {
					synchronized (AnalyzeDirFragment.class) {
						// The path is put back so the next start that checks this folder finds the
						// mark again.
						pendingRemovalDirs.add(dirFile.toString());
					}
					getActivity().onBackPressed();
				}
				getArguments().remove("catMode");
				getArguments().remove("cat");
			}
			if (isResumed())
				FragmentRefresher.refresh(missingFolderRunnable);
		}
		
		super.onStart();
		
		chart = (Chart) getView().findViewById(R.id.analyzer_chart);
		chartPercentView = (TextView) getView().findViewById(R.id.analyzer_chart_percent);
		chartSizeView = (TextView) getView().findViewById(R.id.analyzer_chart_size);
		totalSpaceView = (TextView) getView().findViewById(R.id.analyzer_totalspace);
		freeSpaceView = (TextView) getView().findViewById(R.id.analyzer_freespace);
		dirSizeView = (TextView) getView().findViewById(R.id.analyzer_dirsize);
		dirNameView = (TextView) getView().findViewById(R.id.analyzer_dirname);
		dirNameView.setText(getDirName());
		categoryView = (TextView) getView().findViewById(R.id.analyzer_category);
	}
	

	/**
	 * Folder paths as File.toString() values, shared by all instances.
	 */
	private static Set<String> pendingRemovalDirs = new HashSet<String>();
	private static Runnable invalidateRunnable = new Runnable() { @Override public final void run() { AnalyzeCache.INSTANCE.invalidateAll(); } };
	
	/**
	 * Called with the outgoing and incoming fragments. A full cache invalidation is posted only on
	 * a move from an analyzer to a non-analyzer fragment, only on the main thread, and only once
	 * any instance has been created.
	 */
	public static void onFragmentSwitched(Fragment prev, Fragment neu) {
		if (!(prev instanceof AnalyzeDirFragment))
			return;
		if (!(neu instanceof AnalyzeDirFragment) && analyzeTracking) {
			if (!UiUtils.checkOnMainThread(Looper.getMainLooper().getThread()==Thread.currentThread()))
				return;
			AppContext.handler.post(invalidateRunnable);
		}
	}
	
	@Override
    public final void prepareMenu(Menu menu) {
        if (!isAdded()) {
            // return if the fragment is not in the activity
            return;
        }

        super.prepareMenu(menu);

        final int accessId = R.id.menu_refresh;
        final boolean visible = AnalyzeUtils.canRefresh();
        BasicDirFragment.updateMenuItem(menu, accessId, visible, visible);
        
		getActivity();
		FileBrowserActivity.isPickerMode();

        BasicDirFragment.updateMenuItem(menu, R.id.menu_refresh, true, true);
        // Find, sort and filter stay hidden; the matching handlers below are empty and the
        // supported checks return false.
        BasicDirFragment.updateMenuItem(menu, R.id.menu_find, false, false);
        BasicDirFragment.updateMenuItem(menu, R.id.menu_sort, false, false);
        BasicDirFragment.updateMenuItem(menu, R.id.menu_filter, false, false);
    }

	/**
	 * spaceId must be a format string with one slot, which receives the trimmed size text.
	 */
	private void setFormattedText(TextView view, long bytes, int spaceId) {
		view.setText(String.format(getResources().getString(spaceId),
				FileUtils.formatFileSize(bytes).trim()));
	}

	@Override
	public final void setChangeListener(DirListing dirListing) {
		super.setChangeListener(dirListing);
		// An invalid folder hides the whole analyzer panel and leaves the chart untouched.
		if (!folderInfo.isValid) {
			getActivity().findViewById(R.id.analyzer).setVisibility(View.GONE);
			return;
		}
		final Chart chart = this.chart;
		chart.segments.clear();
		chart.usedSize = 0;
		chart.currentDirSize = 0;
		List<IListEntry> files = dirListing.entries;
		StorageStatsProvider.StorageStats stats = StorageStatsProvider.getStats(dirFile.toString());
		totalBytes = stats.total;
		setFormattedText(totalSpaceView, totalBytes, R.string.analyzer_total_space);
		chart.freeSize = stats.free;
		setFormattedText(freeSpaceView, chart.freeSize, R.string.analyzer_free_space);
		// dirBytes starts from cachedDirSize and adds each entry of known size, while only
		// selected entries also add to usedSize. Example: cachedDirSize 0 and entries of 30 and 70
		// bytes with the 30 selected give dirBytes 100 and usedSize 30.
		dirBytes = cachedDirSize;
		for(IListEntry file : files)
			if (file.hasKnownSize()) {
				if (AnalyzeUtils.isSelected(file)) 
					chart.usedSize += file.getSize();
				dirBytes += file.getSize();
			}
		setFormattedText(dirSizeView, dirBytes, R.string.analyzer_dir_size);
		List<IListEntry> categories = dirListing.entries;
		// Plain view: one blue segment for the folder; the name gets back its saved default color
		// if a category screen changed it.
		if (getCategoryMode()==null) {
			categoryView.setText("");
	
			chart.currentDirSize = dirBytes;
			chart.currentDirColor = getResources().getColor(R.color.analyzer_chart_blue);
			chart.usedColor = chart.currentDirColor;
			chart.addSegment(chart.currentDirSize, R.color.analyzer_chart_cur_dir);
			
			if (dirNameDefaultColors!=null)
				dirNameView.setTextColor(dirNameDefaultColors);
		} else {
			Category category = getCategory();
			if (category==null) {
				// ALL mode: one segment per category row in that category's color; currentDirSize
				// stays 0, so no folder ring is drawn.
				for(IListEntry categoryListing : categories)
					if (categoryListing instanceof AnalyzeCategoryEntry) {
						AnalyzeCategoryEntry item = (AnalyzeCategoryEntry) categoryListing;
		
						chart.addSegment(categoryListing.getSize(), item.category.colorId);
					}
			} else {
				categoryView.setText(category.getDisplayName());
				categoryView.setTextColor(getResources().getColor(category.colorId));
				// The default name colors are captured once, before the first recolor, so the
				// plain view can restore them.
				if (dirNameDefaultColors==null)
					dirNameDefaultColors = dirNameView.getTextColors();
				dirNameView.setTextColor(getResources().getColor(category.colorId));
	
				chart.currentDirSize = dirBytes;
				chart.currentDirColor = getResources().getColor(category.colorId);
				chart.usedColor = chart.currentDirColor;
				chart.addSegment(chart.currentDirSize, R.color.analyzer_chart_cur_dir);
			}
		}

		// The last segment is the space used outside this folder: total minus free minus folder,
		// floored at 0. Example: total 100, free 40 and folder 25 give 35; with a total of 0 it
		// stays 0 and addSegment drops it.
		long free = 0;
		if(totalBytes > 0)
			free = totalBytes - chart.freeSize - dirBytes;
		if (free <= 0)
			free = 0;
		chart.addSegment(free, R.color.analyzer_chart_used_space);

		chart.postInvalidate();

		// With anything selected the labels show the selection in the used color, otherwise the
		// folder total in the current-dir color.
		if (chart.usedSize > 0)
			updateChartLabels(chart.usedSize, true);
		else
			updateChartLabels(dirBytes, false);
		
		getActivity().findViewById(R.id.analyzer).setVisibility(View.VISIBLE);
	}

    public static String formatPercent(long total, long used) {
		if (total<0)
			return "";
		// Shares of 1 % and up are rounded; nonzero smaller ones read "< 1 %". Example: 15 of 1000
		// is 1.5, which gives "2 %", and 5 of 1000 is 0.5, which gives "< 1 %".
		final float ratio = used/(float)total*100;
		if(ratio >= 1)
			return Math.round(ratio) + " %";
		else if(ratio == 0)
			return "0 %";
		else
			return "< 1 %";
	}

	private void updateChartLabels(long size, boolean used) {
		if (used) {
			chartPercentView.setTextColor(chart.usedColor);
			chartSizeView.setTextColor(chart.usedColor);
		} else {
			chartPercentView.setTextColor(
					getResources().getColor(R.color.analyzer_chart_cur_dir));
			chartSizeView.setTextColor(
					getResources().getColor(R.color.analyzer_chart_cur_dir));
		}
		// Without a known total the percent label is blanked rather than computed.
		if(totalBytes > 0)
			chartPercentView.setText(formatPercent(totalBytes, size).trim());
		else
			chartPercentView.setText("");
		chartSizeView.setText(FileUtils.formatFileSize(size));
	}

	@Override
	protected final void createShortcutNow(IListEntry i) {
		if (!(i instanceof AnalyzeListEntry || i instanceof AnalyzeCategoryEntry))
			return;
		// For analyzer rows, usedSize is moved by the row's size before the base call: subtracted
		// if AnalyzeUtils reports it selected, added otherwise.
		chart.usedSize += i.getSize() * (AnalyzeUtils.isSelected(i) ? -1 : 1); 
		chart.postInvalidate();
		updateChartLabels(chart.usedSize, true);
		super.createShortcutNow(i);
	}

	@Override
	public final void selectAll() {
		super.selectAll();
		if (!isAdded())
			return;
		// Select-all uses the folder total, which includes cachedDirSize, not only the summed
		// rows.
		chart.usedSize = dirBytes;
		chart.postInvalidate();
		updateChartLabels(chart.usedSize, true);
	}
	
	@Override
	public final void deselectAll() {
		super.deselectAll();
		// usedSize is cleared even when detached; the redraw and labels happen only while added.
		chart.usedSize = 0;
		if (!isAdded())
			return;
		chart.postInvalidate();
		updateChartLabels(dirBytes, false);
	}

	@Override
    public void onDestroy() {
		// Only fragments without a single category release dirFile from AnalyzeCache.
		if (getCategory()==null)
			AnalyzeCache.INSTANCE.release(dirFile);
		super.onDestroy();
    }

	@Override
	protected final BaseFileProvider createLoader() {
		// On API 23+ without storage permission or legacy storage, a callback is registered before
		// asking: a grant schedules a refresh, a denial shows a toast. The controller is still
		// created at once either way.
		if (!AppContext.hasStoragePermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppContext.isLegacyStorage()) {
			((FileBrowserActivity)getActivity()).
				addOnRequestPermissionResultRunnable(
					RequestPermissionActivity.WRITE_EXTERNAL_STORAGE_REQUEST_CODE, new PermissionResultCallback() {
						@Override
						public final void onResult(boolean result) {
							if (result)
								FragmentRefresher.refresh(missingFolderRunnable);
							else
								Toast.makeText(getActivity(), getActivity().
										getString(R.string.permission_not_granted_msg), Toast.LENGTH_LONG).show();
						}
				  });
			VersionCompatibilityUtils.get().requestPermissions(getActivity(), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					                        RequestPermissionActivity.WRITE_EXTERNAL_STORAGE_REQUEST_CODE.intValue());
		}
		
		// The hidden-files flag is copied at creation; later changes to showHiddenFiles do not
		// reach this controller.
		analyzerProvider = new AnalyzeFilesController(this);
		if(showHiddenFiles)
			analyzerProvider.showHiddenFiles = true;
		return analyzerProvider;
	}
	
	AnalyzeFilesController analyzerProvider;

	@Override protected final LongPressMode getLongPressMode() {
		if (getCategoryMode() == CategoryMode.ALL)
			return LongPressMode.Nothing;
        
       	return super.getLongPressMode();
	}
	
	@Override
	public final IFilesController.IFilesContainer.AnalyzerMode getAnalyzerMode() {
		// Any category mode, ALL included, counts as Category; only the plain view is Dir.
		return getCategoryMode()!=null ? IFilesController.IFilesContainer.AnalyzerMode.Category : IFilesController.IFilesContainer.AnalyzerMode.Dir;
	}
	
	@Override public final void onFilterSelected(FileExtFilter flt) { }

	@Override public final void onSortSelected(DirSort sort, boolean sortDir) { }
	@Override public final void onViewModeChanged(List<IListEntry> files, DirViewMode mode) { }

	/* Loaders */

	ResourceCache.Loader<File, DirSizeCache> dirSizeLoader;
	ResourceCache.Loader<File, Map<Category, ItemsListenerHolder>> categoryLoader;

	File dirFile;

	@Override public final boolean isAnalyzerView() { return true; }

	@Override
	protected final void onEntryClicked(IListEntry entry) {
		// A folder click opens a new analyzer with this one's dscRoot. ALL moves to ONE with the
		// clicked category, ONE moves to FLT with the row's category, and FLT or the plain view
		// pass no mode. The casts require ALL rows to be AnalyzeCategoryEntry and ONE rows to be
		// AnalyzeListEntry.
		if(entry.isDirectory()) {
			Fragment f = new AnalyzeDirFragment();
			f.setArguments(new Bundle());
			f.getArguments().putParcelable("folder_uri", entry.getUri());
			f.getArguments().putString("dscRoot", getDscRoot().toString());
			
			if (getCategoryMode() == CategoryMode.ALL) {
				f.getArguments().putString("catMode", CategoryMode.ONE.toString());
				f.getArguments().putString("cat", ((AnalyzeCategoryEntry)entry).category.toString());
			} else if (getCategoryMode() == CategoryMode.ONE) {
				f.getArguments().putString("catMode", CategoryMode.FLT.toString());
				f.getArguments().putString("cat", ((AnalyzeListEntry)entry).cat.toString());
			} 
										
			filesController.openFragment(f);
		} else
			super.onEntryClicked(entry);
	}
	
	@Override protected final boolean isSortSupported() { return false; }
	@Override protected final boolean isFilterSupported() { return false; }
	
	
	@Override public final List<LocationInfo> getLocations() {
		List<LocationInfo> locations = super.getLocations();
		// Takes the last location's title as the folder name; the list must hold at least one
		// entry.
		dirName = locations.get(locations.size()-1).title;
		return locations;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(showHiddenFiles)
			outState.putBoolean("showHiddenFiles", true);
	}

}
