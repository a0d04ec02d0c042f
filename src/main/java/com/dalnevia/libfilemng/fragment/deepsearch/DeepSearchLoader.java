/*
 * Base for deep-search loaders: a background task from a subclass fills a concurrent Uri-to-entry
 * map, and buildListing turns that map into a DirListing for each request. create picks the
 * account loader when the account supports recursive search, otherwise the local one. setQuery
 * either refilters existing results or calls scheduleSearch, which debounces by 500 ms on the app
 * handler. startSearch then cancels the previous task, clears results and searchPath, and runs a
 * new task on the single-thread EXECUTOR. Task errors pass through an AtomicReference and are
 * reported by the next listing build only.
 */
package com.dalnevia.libfilemng.fragment.deepsearch;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenlerel.android.AppContext;
import com.fenlerel.tasks.VoidAsyncTask;
import com.fenlerel.util.StorageUtils;
import com.dalnevia.libfilemng.cryptography.CryptoSettings;
import com.dalnevia.libfilemng.fragment.base.BaseFileProvider;
import com.dalnevia.libfilemng.fragment.base.DirListing;
import com.dalnevia.libfilemng.fragment.base.ListingRequest;
import com.dalnevia.libfilemng.library.LibraryLoader2;
import com.dalnevia.office.CollaborationSettings;
import com.dalnevia.office.AppSettings;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.logging.AppLogger;
import com.dalnevia.office.onlineDocs.accounts.BaseAccount;
import com.dalnevia.office.util.ValueFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public abstract class DeepSearchLoader extends BaseFileProvider {

	/**
	 * One thread, so search tasks run strictly in turn; a new task waits until a cancelled one's
	 * doInBackground returns.
	 */
	public static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

	protected final DeepSearchFragment fragment;
	protected final Uri                uri;
	protected final BaseAccount        account;
	protected final boolean            recursive;
	/**
	 * Read once per loader; changing the setting afterwards does not affect this loader.
	 */
	protected final boolean            includeHidden = AppSettings.isShowHiddenFiles();
	/**
	 * The background task writes while the UI thread reads in buildListing. Keyed by Uri, so a
	 * repeated Uri replaces the earlier entry.
	 */
	protected final ConcurrentMap<Uri, IListEntry> results = new ConcurrentHashMap<>();
	/**
	 * A single Runnable instance, so removeCallbacks in scheduleSearch can drop the pending start.
	 */
	private final Runnable startRunnable = this::startSearch;
	/**
	 * Volatile because buildListing reads it without holding the lock.
	 */
	protected volatile VoidAsyncTask task;
	/**
	 * Query of the last fully completed search, or null while a search is running.
	 */
	protected String searchPath;

	@Override
	public final ListingRequest getListingRequest() {
		return getState();
	}

	/**
	 * A null collection is ignored. A file Uri is dropped only if the file no longer exists on
	 * disk; any other Uri is always dropped. Afterwards the listing reloads.
	 */
	public final void removeUris(Collection<Uri> uris) {
		if (uris == null)
			return;

		for (Uri uri : uris) {
			if (uri.getScheme().equals("file")) {
				File file = new File(uri.getPath());
				if (!file.exists())
					results.remove(uri);
			}
			else
				results.remove(uri);
		}

		onContentChanged();
	}

	protected DeepSearchLoader(
			final Uri uri, final DeepSearchFragment fragment,
			final boolean recursive, BaseAccount account) {
		this.fragment = fragment;
		this.uri = uri;
		this.account = (account != null ? account : CollaborationSettings.getAccount(this.uri));
		this.recursive = recursive;

		if (this.recursive)
			LibraryLoader2.registerLoader(this);
		// Every loader schedules a first search on creation, about 500 ms later, even before any
		// setQuery.
		scheduleSearch();
	}

	public static DeepSearchLoader create(Uri uri, DeepSearchFragment fragment,
										  boolean recursive) {
		BaseAccount account = CollaborationSettings.getAccount(uri);
		if ((account != null) && (account.isRecursiveSearchSupported()))
			return new AccountDeepSearchLoader(uri, fragment, recursive, account);
		return new LocalDeepSearchLoader(uri, fragment, recursive);
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		startListing();
	}

	@Override
	public void onContentChanged() {
		invalidateListing();
		reloadListing();
	}

	public final synchronized void setQuery(String query) {
		final DeepSearchState state = (DeepSearchState) this.state;
		// An unchanged query neither refilters nor restarts the search.
		if (ValueFormatter.compare(state.query, query) == 0)
			return;

		state.query = query;

		// A query that extends a completed search only needs the existing results filtered
		if (!TextUtils.isEmpty(this.searchPath) && !TextUtils.isEmpty(query) &&
				query.startsWith(this.searchPath))
			refilterListing();
		else
			scheduleSearch();
	}

	public final synchronized DeepSearchState getState() {
		return (DeepSearchState) super.getListingRequest();
	}

	public final void scheduleSearch() {
		AppContext.handler.removeCallbacks(this.startRunnable);
		// Debounce example: typing "a", "ab", "abc" less than 500 ms apart runs only one search,
		// for "abc".
		AppContext.handler.postDelayed(this.startRunnable, 500);
	}

	/**
	 * Synchronized with setQuery and setSearchPath, so the state query and searchPath are read
	 * consistently with their writers.
	 */
	final synchronized void startSearch() {
		if (this.task != null)
			this.task.cancel(true);
		this.results.clear();
		setSearchPath(null);

		this.task = createTask(((DeepSearchState) state).query);
		AppLogger.log(4, "RecursiveSearch", "executeOnExecutor new");
		this.task.executeOnExecutor(EXECUTOR);
	}

	protected final synchronized void setSearchPath(String path) {
		this.searchPath = path;
	}

	protected final boolean isSkipped(IListEntry e) {
		// Directories count as skipped only in recursive mode, and "lib"-scheme directories are
		// never skipped.
		return (this.recursive) && (e.isDirectory()) && (!e.getUri().getScheme().equals("lib"));
	}

	@Override
	protected void onReset() {
		if (this.task != null) {
			this.task.cancel(true);
			this.task = null;
		}
	}

	protected abstract VoidAsyncTask createTask(String paramString);

	private void addEntry(List<IListEntry> list, IListEntry e) {
		// In recursive mode directories are never shown; only files appear.
		if ((this.recursive) && (e.isDirectory()))
			return;
		list.add(e);
	}

	/**
	 * The cast requires an ArrayList, which is what buildListing passes in.
	 */
	private void addEntries(List<IListEntry> list, Collection<IListEntry> entries) {
		((ArrayList<IListEntry>) list).ensureCapacity(list.size() + entries.size());

		for (IListEntry e : entries)
			addEntry(list, e);
	}

	private final AtomicReference<Throwable> ex = new AtomicReference<>();

	protected final void setError(Throwable e) {
	    this.ex.set(e);
		this.results.clear();
	}

	@Override
	public DirListing buildListing(ListingRequest state) {
		// getAndSet clears the error, so it is reported once and the following build lists results
		// again.
		Throwable e = this.ex.getAndSet(null);
		if (e != null)
			return new DirListing(e);

		List<IListEntry> list;
		if (this.results.size() <= 0) {
			// With no results, null is returned while the task is absent, still running or
			// cancelled. Only a task that finished normally yields an empty listing marked
			// complete.
			VoidAsyncTask task = this.task;
			if ((task == null) || (task.getStatus() != AsyncTask.Status.FINISHED)
					|| (task.isCancelled()))
				return null;

			DirListing dl = new DirListing();
			dl.complete = true;

			return dl;
		}

		list = new ArrayList<>(0);

		final String query = ((DeepSearchState) state).query;
		if (TextUtils.isEmpty(query)) {
			// Without a query only the direct children of the current folder are listed
			Set<Map.Entry<Uri, IListEntry>> set = this.results.entrySet();

			String currentDir = StorageUtils.uriToPath(this.uri);

			// For FTP the part from '?' onward is cut, then a trailing slash. Example:
			// "/pub/docs/?a=1" becomes "/pub/docs/" and then "/pub/docs".
			if (uri.getScheme().equals("ftp")) {
				int pos = currentDir.indexOf('?');
				if (pos >= 0) {
					currentDir = currentDir.substring(0, pos);
					if (currentDir.endsWith("/"))
						currentDir = currentDir
								.substring(0, currentDir.lastIndexOf("/"));
				}
			}

			for (Map.Entry<Uri, IListEntry> entry : set) {
				Uri key = entry.getKey();
				String resultDir = StorageUtils.uriToPath(key);
				// Parent folder of each result, e.g. "/sdcard/Docs/a.txt" gives "/sdcard/Docs"; a
				// path without '/' is never listed.
				int lastDirPosition = resultDir.lastIndexOf('/');
				if (lastDirPosition >= 0) {
					resultDir = resultDir.substring(0, lastDirPosition);
					if (resultDir.equals(currentDir))
						addEntry(list, entry.getValue());
					else if ((CryptoSettings.isEnabled())
							&& (resultDir.contains(currentDir))) {
						resultDir = resultDir.substring(currentDir.length() + 1,
								resultDir.length());
						if (resultDir.toLowerCase(Locale.ENGLISH).startsWith(".file_commander_files_do_not_delete")) {
							addEntry(list, entry.getValue());
						}
					}
				}
			}
		} else {
			// With a query, every result is listed, minus directories in recursive mode.
			addEntries(list, this.results.values());
		}

		return new DirListing(list);
	}

	@Override
	public final ListingRequest createListingRequest() {
		return new DeepSearchState();
	}
}
