/*
 * Builds the library views, which list files of one type either grouped by storage root and cloud
 * account or, for a single root or account, as a flat list. Results live in two static caches: one
 * keyed by the full library URI and one holding each account's broad search results. A generation
 * counter and an open/closed flag, both guarded by a read/write lock, decide which background
 * loads may still write: openCache, closeCache and a root-wide invalidate each bump the
 * generation, so older loads drop their results. The root listing reads only from the cache and
 * starts background loads for missing entries. When a load stores something, every other
 * registered loader is asked to reload on the main thread.
 */
package com.dalnevia.libfilemng.library;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.fenlerel.android.AppContext;
import com.fenlerel.debug.DebugFlags;
import com.fenlerel.threads.ThreadUtils;
import com.fenlerel.threads.BackgroundThread;
import com.fenlerel.util.StreamUtils2;
import com.dalnevia.android.ui.Debug;
import com.dalnevia.libfilemng.FileMngUtils;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.StorageRoots;
import com.dalnevia.libfilemng.entry.FileListEntry;
import com.dalnevia.libfilemng.filters.FileExtFilter;
import com.dalnevia.libfilemng.fragment.base.BaseFileProvider;
import com.dalnevia.libfilemng.fragment.base.DirListing;
import com.dalnevia.libfilemng.fragment.base.ListingRequest;
import com.dalnevia.libfilemng.visibility.VisibilityChecker;
import com.dalnevia.office.AccountsList;
import com.dalnevia.office.AppSettings;
import com.dalnevia.office.filesList.IAccountEntry;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.AccountType;
import com.dalnevia.office.onlineDocs.accounts.BaseAccount;
import com.dalnevia.office.util.ConnectionState;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class LibraryLoader2 extends BaseFileProvider {

	/**
	 * Library URI this loader lists; its last path segment selects the root listing or one root or
	 * account.
	 */
	private final Uri baseUri;
	private final LibraryType libraryType;
	
	/**
	 * Null for the library root; otherwise a key that starts with "local:" or "cloud:".
	 */
	private final String lastSegment;
	/**
	 * When true the root listing leaves out cloud accounts and shows only local roots.
	 */
	private final boolean skipRoots;

	/**
	 * Bumped whenever cached data must be discarded; loads record it at start and may only write
	 * while it is unchanged.
	 */
	private static int generation;
	/**
	 * Starts true, so nothing is cached and listings come back empty until openCache runs.
	 */
	private static boolean closed = true;
	private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock ();
	
	/**
	 * Posts to the main thread so that reloads never run on the loading thread; a null self, as
	 * openCache passes, reloads every loader.
	 */
	private static void notifyOthers (final LibraryLoader2 self) {
		AppContext.handler.post (new Runnable () {
			public void run () {
				synchronized (loaders) {
					for (BaseFileProvider other : loaders) {
						if (other != self) {
							other.reload ();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Weak keys let a loader that is no longer referenced drop out without being unregistered.
	 */
	private static final Set<BaseFileProvider> loaders = Collections.synchronizedSet (
		Collections.newSetFromMap (new WeakHashMap<BaseFileProvider, Boolean> ()));

	public static void registerLoader (BaseFileProvider loader) {
		loaders.add (loader);
	}

	/**
	 * Holds either an error marker or a list, never both; the error constructor is what CacheErr
	 * uses to build its shared markers.
	 */
	private static final class CacheResult<T> {
		public final CacheErr error;
		public final T value;
		
		public CacheResult (CacheErr error) {
			this.error = error;
			this.value = null;
		}
		
		private CacheResult (T value) {
			this.error = null;
			this.value = value;
		}
	}
	
	/**
	 * Maps a URI to the generation of the load now running for it, so the same URI is not loaded
	 * twice at once.
	 */
	private static final ConcurrentMap<Uri, Integer> loadGenerations =
		new ConcurrentHashMap<Uri, Integer> ();
		
	/**
	 * Takes only the read lock: many loads may write at once, but none while invalidate, openCache
	 * or closeCache hold the write lock.
	 */
	private static <K, V extends CacheResult<?>> boolean putIfCurrent (
		int generation, Map<K, V> map, K key, V value)
	{
		lock.readLock ().lock ();
		try {
			// A generation change means the data was read before an invalidation, so storing it
			// would bring old results back.
			if (generation != LibraryLoader2.generation) {
				log ("cacheWrite", "old-gen", key + "");
				return false;
			}
			if (closed) {
				log ("cacheWrite", "closed", key + "");
				return false;
			}
			CacheResult<?> currentValue = map.get (key);
			// A Flushed marker here was put by invalidate after this load had cleared the old one,
			// so this result is already out of date.
			if (currentValue != null && currentValue.error == CacheErr.Flushed) {
				log ("cacheWrite", "flushed", key + "");
				return false;
			}
			map.put (key, value);
			log ("cacheWrite", "good", key + "");
			return true;
		}
		finally {
			lock.readLock ().unlock ();
		}
	}
	
	/**
	 * Dropping IoError entries makes the next root listing see them as not cached and retry the
	 * load.
	 */
	public static void removeFailedCaches () {
		for (Iterator<Map.Entry<Uri, CacheResult<List<IListEntry>>>> iterator =
			cache.entrySet ().iterator (); iterator.hasNext ();) 
		{
			Map.Entry<?, CacheResult<List<IListEntry>>> entry = iterator.next ();
			if (entry.getValue ().error == CacheErr.IoError) {
				iterator.remove ();
			}
		}
	}
	
	/**
	 * Only URIs with the "lib" scheme are accepted; the check's result decides whether to go on.
	 */
	public static void invalidate (Uri uri) {
		if (!Debug.check (uri.getScheme ().equals ("lib"))) {
			return;
		}
		String cacheKey = uri.getLastPathSegment ();
		lock.writeLock ().lock ();
		try {
			if (!Debug.check (!closed)) {
				return;
			}
			// No last segment means the library root: the generation is bumped so running loads
			// cannot write, and both caches are emptied.
			if (cacheKey == null) {
				++generation;
				searchCache.clear ();
				cache.clear ();
			}
			else {
				// Marks rather than removes, so that putIfCurrent can reject a load that was
				// already running.
				cache.put (uri, CacheErr.Flushed.result);
				
				// Search results are shared by every library type of one account, so dropping them
				// flushes each cached URI with the same key, such as the list for every file type
				// on that account.
				if (searchCache.remove (cacheKey) != null) {
					for (Uri key : cache.keySet ()) {
						if (cacheKey.equals (key.getLastPathSegment ())) {
							cache.put (key, CacheErr.Flushed.result);
						}
					}
				}
			}
		}
		finally {
			lock.writeLock ().unlock ();
		}
	}
	
	/**
	 * The flag and generation change under the write lock, so no putIfCurrent can write between
	 * them and the clearing below.
	 */
	public static void closeCache (String reason) {
		log ("closeCache", reason);
		lock.writeLock ().lock ();
		try {
			closed = true;
			++generation;
		}
		finally {
			lock.writeLock ().unlock ();
		}
		searchCache.clear ();
		cache.clear ();
	}
	
	// negative while the cache is closed
	private static int currentGeneration () {
		lock.readLock ().lock ();
		int closedGeneration;
		try {
			if (!closed) {
				return generation;
			}
			closedGeneration = generation;
		}
		finally {
			lock.readLock ().unlock ();
		}
		// For example, a closed cache at generation 5 gives -6 and one at 0 gives -1, so callers
		// can test for a negative value.
		return -closedGeneration - 1;
	}
	
	/**
	 * Returns false when the cache is already open; the caches are expected to be empty, since
	 * closeCache cleared them.
	 */
	public static boolean openCache (String reason) {
		lock.writeLock ().lock ();
		try {
			if (!closed) {
				return false;
			}
			Debug.check (searchCache.isEmpty ());
			Debug.check (cache.isEmpty ());
			closed = false;
			++generation;
			// Keeps the open generation non-negative, so currentGeneration can tell an open cache
			// from a closed one by sign.
			if (generation < 0) {
				generation = 0;
			}
			// Lets every loader, including ones that showed empty listings while closed, fill in
			// now that the cache is open.
			notifyOthers (null);
			log ("openCache", reason, "new-gen:" + generation);
		}
		finally {
			lock.writeLock ().unlock ();
		}
		return true;
	}
	
	private static boolean isClosed () {
		lock.readLock ().lock ();
		try {
			return closed;
		}
		finally {
			lock.readLock ().unlock ();
		}
	}
	
	/**
	 * Runs under the class monitor, which buildListing also holds while copying a cached list, so
	 * the copy never sees a list half changed.
	 */
	public static synchronized void removeEntry (IListEntry entry) {
		if (isClosed ()) {
			return;
		}
		String cacheKey = cacheKey (entry);
		if (cacheKey == null) {
			return;
		}
		CacheResult<List<IListEntry>> searchResult = searchCache.get (cacheKey);
		if (searchResult != null && searchResult.value != null) {
			searchResult.value.remove (entry);
		}
		// Each library URI whose last segment equals the entry's root key holds a filtered list
		// that may contain the entry.
		for (Map.Entry<Uri, CacheResult<List<IListEntry>>> cacheResultEntry :
			cache.entrySet ())
		{
			CacheResult<List<IListEntry>> countResult = cacheResultEntry.getValue ();
			if (countResult.value == null) {
				continue;
			}
			if (cacheResultEntry.getKey ().getLastPathSegment ().equals (cacheKey)) {
				countResult.value.remove (entry);
			}
		}
	}
	
	/**
	 * Accounts map to "cloud:" plus the account URI and files to their root's "local:" prefix; a
	 * file outside any known root, or any other entry type, gives null.
	 */
	private static String cacheKey (IListEntry entry) {
		if (entry instanceof IAccountEntry) {
			return "cloud:" + ((IAccountEntry)entry).getAccount ().toUri ();
		}
		if (entry instanceof FileListEntry) {
			RootInfo root = findRoot (((FileListEntry)entry)._file.getAbsolutePath ());
			return root == null ? null : root.uriPrefix;
		}
		return null;
	}
	
	/**
	 * Skips starting a thread when a load at the same or a newer generation is already running for
	 * this URI.
	 */
	private static void loadAsync (final int generation1, 
		final Uri uri) 
	{
		Integer currentLoadGen = loadGenerations.get (uri);
		// This only checks; loadCached itself records the generation and catches the case where
		// two threads race past here.
		if (currentLoadGen != null && currentLoadGen >= generation1) {
			return;
		}
		new BackgroundThread (new Runnable () {
			public void run () {
				try {
					loadCached (uri, false, null);
				}
				catch (Throwable e) {
					Debug.report (e);
				}
			}
		}).start ();
	}
	
	/**
	 * RootUnsupported means the root or account cannot be searched, NotCached answers a cache-only
	 * read, Flushed marks stale data, and IoError marks a failed load.
	 */
	enum CacheErr {
		RootUnsupported,
		NotCached,
		Flushed,
		IoError;
		
		/**
		 * One shared object per constant, so markers are compared by identity and
		 * ConcurrentMap.remove(key, marker) matches only that marker.
		 */
		public final CacheResult<List<IListEntry>> result = new CacheResult<List<IListEntry>> (this);
	}
	
	/**
	 * Keyed by the root key alone, such as "cloud:" plus an account URI, since one account search
	 * serves every library type.
	 */
	private static final ConcurrentMap<String, CacheResult<List<IListEntry>>> searchCache =
		new ConcurrentHashMap<String, CacheResult<List<IListEntry>>> ();
	
	/**
	 * Keyed by the full library URI, which joins the library type and the root key, and holds the
	 * list already filtered by type.
	 */
	private static final ConcurrentMap<Uri, CacheResult<List<IListEntry>>> cache =
		new ConcurrentHashMap<Uri, CacheResult<List<IListEntry>>> ();
	
	private static final boolean logEnabled = 
		DebugFlags.LIB2_LOGS.on || com.fenlerel.config.app.AppFeatures.isDebugLogging ();
	
	/**
	 * With fromCache true it only reads the cache, giving NotCached on a miss; otherwise it loads
	 * on the calling thread. Null means the account is unknown, the cache is closed, the result is
	 * stale or another load is running.
	 */
	private static CacheResult<List<IListEntry>> loadCached (Uri uri, 
		boolean fromCache,
		LibraryLoader2 self ) 
	{
		String cacheKey = uri.getLastPathSegment ();
		
		BaseAccount cloudAccount = null;
		{
			// The six characters of "cloud:" are dropped, leaving the account URI used to find the
			// account.
			if (cacheKey.startsWith ("cloud:")) {
				cloudAccount = AccountsList.findAccount (Uri.parse (cacheKey.substring (6)));
				if (cloudAccount == null) {
					return null;
				}
			}
		}
		if (cloudAccount != null && !cloudAccount.isSearchSupported ()) {
			return CacheErr.RootUnsupported.result;
		}
		{
			// A Flushed entry counts as a miss, so stale data is loaded again rather than shown.
			CacheResult<List<IListEntry>> cachedCountResult = cache.get (uri);
			if (cachedCountResult != null && 
				cachedCountResult.error != CacheErr.Flushed) 
			{
				return cachedCountResult;
			}
		}
		if (fromCache) {
			return CacheErr.NotCached.result;
		}
		// Loading does network or MediaStore work, so it is expected to run on a background
		// thread.
		Debug.check ( !ThreadUtils.isMainThread ());
		
		LibraryType libraryType = LibraryType.getByUri (uri);
		FileExtFilter filter =  libraryType.filter;
		int generation = currentGeneration ();
		if (generation < 0) {
			return null;
		}
		// Put returns the earlier value; a lower one belongs to a load from an older generation,
		// and that load will not be able to write.
		Integer currentLoadGen = loadGenerations.put (uri, generation);
		if (currentLoadGen != null) {
			if (currentLoadGen == generation) {
				return null; // already loading, don't queue
			}
			Debug.check (currentLoadGen < generation);
		}
		boolean dirty = false;
		CacheResult<List<IListEntry>> result = null;
		try {
			// Two-argument remove clears only the Flushed markers, so invalidate can still mark
			// these keys during the load and stop the write.
			searchCache.remove (cacheKey, CacheErr.Flushed.result);
			cache.remove (uri, CacheErr.Flushed.result);
			
			// The broad search over every allowed extension is made once per account and shared;
			// when it gives nothing, a search for this type's extensions is tried instead.
			if (cloudAccount != null) {
				FileExtFilter libraryFilter = libraryType.filter;
				// trigger search cache
				result = searchCache.get (cacheKey);
				if (result == null) {
					List<IListEntry> searchResult = cloudAccount.initSearchCache (
						null, LibraryType.ALL_ALLOWED_EXTS);
					result = searchResult == null ? 
						CacheErr.RootUnsupported.result : new CacheResult<List<IListEntry>> (searchResult);
					if (!putIfCurrent (generation, searchCache, cacheKey, result)) {
						return null;
					}
				}
				if (result.value == null) {
					List<IListEntry> searchResult = cloudAccount.searchByType (
						libraryFilter.getExtensions (), libraryType.plausibleExtensions);
					result = searchResult == null ? 
						CacheErr.RootUnsupported.result : new CacheResult<List<IListEntry>> (searchResult);
				}
			}
			else if (cacheKey.startsWith ("local:")) {
				// For example "local:/storage/emulated/0/" yields the path prefix
				// "/storage/emulated/0/".
				String prefix = cacheKey.substring (6);
				if (FileMngUtils.isScannable (prefix)) {	
					result = scanLocal (libraryType, prefix);
				}
				else {
					result = CacheErr.RootUnsupported.result;
				}
			}
			else {
				Debug.check (false, uri.toString ());
				return null;
			}
			
			if (result == null) {
				return null;
			}
			
			// Filtering is done again here with directories kept, so the cached list holds only
			// entries of this library type that pass the hidden-path rule.
			if (result.value != null) {
				List<IListEntry> fileList = result.value;
				ArrayList<IListEntry> count = new ArrayList<IListEntry> (fileList.size ());
				for (IListEntry fileListEntry : fileList) {
					if (!matchesFilter (fileListEntry, filter, false))
						continue;
					count.add (fileListEntry);
				}
				result = new CacheResult<List<IListEntry>> (count);
			}
			
			// The result is returned even when it was not stored, so the caller still gets a
			// listing.
			dirty |= putIfCurrent (generation, cache, uri, result);
			return result;
		}
		catch (IOException e) {
			// The failure is cached so listings show an error state until removeFailedCaches or an
			// invalidation clears it.
			dirty |= putIfCurrent (generation, cache, uri, CacheErr.IoError.result);
			result = CacheErr.IoError.result;
			return result;
		}
		finally {
			// Two-argument remove leaves a newer load's marker in place; others are told only when
			// a write succeeded.
			loadGenerations.remove (uri, generation);
			if (dirty) {
				notifyOthers (self);
			}
		}
	}
	
	/**
	 * Any failure, including one while opening the MediaStore query, turns into the shared IoError
	 * marker.
	 */
	private static CacheResult<List<IListEntry>> scanLocal (LibraryType libraryType,
		String idv)
	{
		CacheResult<List<IListEntry>> result = new CacheResult<List<IListEntry>> (new ArrayList<IListEntry> ());

		MediaCursorIterator nomedia = null;
		try {
			nomedia = openMediaCursor (idv);
			// nextPath gives null once the cursor is done, which ends the loop.
			for (String path; (path = nomedia.nextPath ()) != null;) {
				IListEntry entry = FileMngUtils.createEntry (path);
				if (matchesFilter (entry, libraryType.filter, true)) {
					result.value.add (entry);
				}
			}
			return result;
		}
		catch (Throwable e) {
			return CacheErr.IoError.result;
		}
		finally {
			StreamUtils2.closeQuietly (nomedia);
		}
	}
	
	/**
	 * The internal flag drops directories; this is used for MediaStore rows, while lists from
	 * cloud searches keep them.
	 */
	private static boolean matchesFilter (IListEntry entry, FileExtFilter filter,
		boolean internal) {
		if (entry == null) {
			return false;
		}
		if (internal && entry.isDirectory ()) {
			return false;
		}
		if (VisibilityChecker.isEntryMatchingFilter (entry, filter)) {
			Uri uri = entry.getUri ();
			boolean hasInvalidPathSegment = false;
			// With hidden files off, any path segment starting with a dot hides the entry, except
			// segments starting with the one folder name tested below.
			if (!AppSettings.isShowHiddenFiles ()) {
				for (String segment : uri.getPathSegments ()) {
					if (segment.startsWith (".") && 
						!segment.startsWith (".file_commander_files_do_not_delete"))
					{
						hasInvalidPathSegment = true;
						break;
					}
				}
			}
			if (!hasInvalidPathSegment) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Registration is what lets loads started by other loaders make this one reload.
	 */
	public LibraryLoader2 (Uri baseUri, boolean skipRoots) {
		this.baseUri = baseUri;
		this.libraryType = LibraryType.getByUri (baseUri);
		this.lastSegment = baseUri.getLastPathSegment ();
		this.skipRoots = skipRoots;
		registerLoader (this);
	}
	
	/**
	 * Adds one entry per account to the root listing, chosen from its cache state; only cache
	 * reads happen here, and loads run in the background.
	 */
	private void addCloudRoots (final int generation1, 
		List<IListEntry> fileList) 
	{
		// Offline, each account shows as a disabled entry with a no-internet text, and no cache
		// lookup or load is tried.
		if (!ConnectionState.isAvailable ()) {
			for (IAccountEntry entry : AccountsList.getAccountEntries (true)) {
				Uri baseUri = this.baseUri.buildUpon ().appendPath (
					cacheKey (entry)).build ();
				AccountType accountType = FileMngUtils.getAccountType (entry.getAccount ().toUri ());
				IListEntry item = new LibraryEntry (baseUri, 
					getContext ().getString (R.string.go_premium_no_internet), 
					accountType.getIcon (), entry.getName ());
				item.setEnabled2 (false);
				fileList.add (item);
			}
			return;
		}

		ConnectivityManager conMgr = (ConnectivityManager)AppContext.get ().getSystemService (
			Context.CONNECTIVITY_SERVICE);
		boolean metered;
		// On older platforms, meteredness is derived from the type of the active network, and no
		// network counts as metered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			metered = conMgr.isActiveNetworkMetered ();
		}
		else { 
			NetworkInfo networkInfo = conMgr.getActiveNetworkInfo ();
			// wifi, bluetooth and ethernet count as unmetered
			if (networkInfo != null) {
				switch (networkInfo.getType ()) {
					case ConnectivityManager.TYPE_WIFI:
					case ConnectivityManager.TYPE_BLUETOOTH:
					case ConnectivityManager.TYPE_ETHERNET:
						metered = false;
						break;
					default:
						metered = true;
				}
			}
			else {
				metered = true;
			}
		}
		
		// The same account list is read again here; each account is keyed by "cloud:" plus its URI
		// under this library's base URI.
		for (IAccountEntry entry : AccountsList.getAccountEntries (true)) {
			if (DebugFlags.LIB2_NO_CLOUDS.on && !FileMngUtils.isNonCloud (entry.getUri ())) {
				continue;
			}
			
			Uri baseUri = this.baseUri.buildUpon ().appendPath (
				cacheKey (entry)).build ();
			// A null result is only logged, so that account gets no entry in this listing.
			CacheResult<List<IListEntry>> cacheResult = loadCached (baseUri, true, null);
			if (cacheResult == null) {
				log ("enumCloudRoots", "closed load?", baseUri + "");
			}
			else if (cacheResult.error == CacheErr.RootUnsupported) {
				entry.setLayoutResId (R.layout.icon_two_list_item);
				fileList.add (entry);
			}
			else if (cacheResult.error == CacheErr.NotCached) {
				// On a metered network nothing loads by itself; the entry is labelled so the user
				// can start the load.
				if (metered) {
					AccountType accountType = FileMngUtils.getAccountType (entry.getAccount ().toUri ());
					String title = accountType.getName () + " (" + 
						AppContext.get ().getString (R.string.tap_to_load) + ")";
					fileList.add (new LibraryEntry (baseUri, title, 
						accountType.getIcon (), entry.getName ()));
				}
				else {
					// On an unmetered network the load starts at once and a disabled entry with a
					// progress layout stands in until it is done.
					loadAsync (generation1, baseUri);
					AccountType accountType = FileMngUtils.getAccountType (entry.getAccount ().toUri ());
					String title = "" + accountType.getName ();
					IListEntry item = new LibraryEntry (baseUri, title, 
						accountType.getIcon (), entry.getName ());
					item.setLayoutResId (R.layout.progress_two_list_item);
					item.setGridDirectoryLayoutResId (R.layout.progress_one_list_item_grid);
					item.setEnabled2 (false);
					fileList.add (item);
				}
			}
			else if (cacheResult.error == CacheErr.IoError) {
				AccountType accountType = FileMngUtils.getAccountType (entry.getAccount ().toUri ());
				IListEntry item = new LibraryEntry (baseUri, 
					getContext ().getString (R.string.network_exception), 
					accountType.getIcon (), entry.getName ());
				item.setEnabled2 (false);
				fileList.add (item);
			}
			else {
				AccountType accountType = FileMngUtils.getAccountType (entry.getAccount ().toUri ());
				String title = accountType.getName () + " (" + 
					cacheResult.value.size () + ")";
				IListEntry item = new LibraryEntry (baseUri, title, 
					accountType.getIcon (), entry.getName ());
				if (cacheResult.value.isEmpty ()) {
					item.setEnabled2 (false);
				}
				fileList.add (item);
			}
		}
	}
	
	/**
	 * Reads the data column of a MediaStore cursor, always holding the next path that is not under
	 * an excluded folder.
	 */
	private static final class MediaCursorIterator implements Closeable, Iterator<String> {
		private Cursor cursor;
		private List<String> excludedPrefixes;
		/**
		 * The path nextPath will return next; null once the cursor has no rows left.
		 */
		private String nextPath;
		private int dataColumn;
		
		@Override
		public String next () {
			return nextPath ();
		}

		@Override
		public boolean hasNext () {
			return nextPath != null;
		}
		
		public MediaCursorIterator (List<String> excludedPrefixes , Cursor cursor) {
			this.cursor = cursor;
			this.dataColumn = cursor.getColumnIndex (
				MediaStore.Files.FileColumns.DATA);
			this.excludedPrefixes = excludedPrefixes;
			advance ();
		}
		
		// skips paths that lie under a folder containing .nomedia
		private void advance () {
			// The labelled loop lets an excluded row skip straight to the next cursor row.
			nextPath = null;
mediaCursor:
			while (cursor.moveToNext ()) {
				final String data = cursor.getString (dataColumn);
				for (String nomedia : excludedPrefixes) {
					if (data.startsWith (nomedia)) {
						continue mediaCursor;
					}
				}
				nextPath = data;
				break;
			}
		}
		
		/**
		 * Returns the path fetched earlier and moves on, so hasNext stays true only while a later
		 * path is ready.
		 */
		public String nextPath () {
			String result = nextPath;
			advance ();
			return result;
		}
		
		@Override
		public void close () {
			cursor.close ();
		}
	}

	/**
	 * Every folder holding a .nomedia file becomes an excluded prefix, then the MediaStore files
	 * table is queried for the data column, all rows or only those under idv.
	 */
	private static MediaCursorIterator openMediaCursor (String idv) {
		List<String> nomedia = FileMngUtils.findFilesBySuffix ("/.nomedia");
		for (int i  = 0; i < nomedia.size (); ++i) {
			String dir = nomedia.get (i);
			// Cuts the 8 characters of ".nomedia" and keeps the slash: "/sdcard/Music/.nomedia"
			// becomes "/sdcard/Music/", which matches only paths inside that folder.
			dir = dir.substring (0, dir.length () - 8);
			nomedia.set (i, dir);
		}
		// The trailing slash makes "/sdcard/A" match "/sdcard/A/..." but not "/sdcard/AB/...".
		if (idv != null && !idv.endsWith ("/")) {
			idv += "/";
		}
		return new MediaCursorIterator (nomedia, 
			idv == null ? 
				AppContext.get ().getContentResolver ().query (FileMngUtils.FILES_URI, 
					new String[] { MediaStore.Files.FileColumns.DATA }, 
					null, null, null) :
				AppContext.get ().getContentResolver ().query (FileMngUtils.FILES_URI, 
					new String[] { MediaStore.Files.FileColumns.DATA }, 
					MediaStore.Files.FileColumns.DATA + " like ?", new String[] { idv + "%" }, null));
	}
	
	/**
	 * With scanLocation true, roots that cannot be scanned are left out; false returns them all,
	 * in the order of StorageRoots.
	 */
	public static List<RootInfo>listRoots (boolean scanLocation) {

		List<RootInfo> roots = new ArrayList<RootInfo> ();
		for (IListEntry entry : StorageRoots.getRoots ()) {
			RootInfo rootInfo = new RootInfo (entry);
			if (!scanLocation || FileMngUtils.isScannable (rootInfo.pathPrefix)) {
				roots.add (rootInfo);
			}
		}
		return roots;
	}

	/**
	 * Holds the data one storage root needs in the library: its path prefix, title, icon and the
	 * "local:" key used as a URI segment.
	 */
	public static final class RootInfo {
		public final String pathPrefix;
		public final String title;
		public final int iconId;
		public final String uriPrefix;
		
		public RootInfo (IListEntry entry) {
			String path = FileMngUtils.getPath (entry);
			if (!path.endsWith ("/")) {
				path += "/";
			}
			// The trailing slash is what keeps findRoot's prefix test to whole folder names.
			this.pathPrefix = path;
			this.title = entry.getName ();
			this.iconId = entry.getIcon ();
			this.uriPrefix = "local:" + pathPrefix;
		}
		
		/**
		 * The prefix, slashes included, becomes a single path segment, so getLastPathSegment later
		 * gives back the whole "local:" key.
		 */
		public Uri resolveUri (Uri libraryBase) {
			return libraryBase.buildUpon ().appendPath (uriPrefix).build ();
		}
	}
	
	/**
	 * Gives the URI of the only storage root, so a view can skip the root list; with more than one
	 * root it returns null.
	 */
	public static Uri resolveRoot (Uri libraryBase) {
		IListEntry[] roots = StorageRoots.getRoots ();
		if (roots.length > 1) {
			return null;
		}
		
		return new RootInfo (roots[0]).resolveUri (libraryBase);
	}
	
	/**
	 * Gives the first root whose path prefix begins the given path, or null when none does.
	 */
	private static RootInfo findRoot (String prefix) {
		for (RootInfo root : listRoots (false)) {
			if (prefix.startsWith (root.pathPrefix)) {
				return root;
			}
		}
		return null;
	}
	
	/**
	 * Roots that report RootUnsupported get no entry; a cache miss starts a background load and
	 * shows a disabled progress entry.
	 */
	private void addLocalRoots (final int generation1, 
		List<IListEntry> list) 
	{
		for (RootInfo root : listRoots (false)) {
			Uri uri = root.resolveUri (libraryType.uri);
			CacheResult<List<IListEntry>> cacheResult = loadCached (uri, true, null);
			if (cacheResult == null) {
				log ("enumLocalRoots", "closed load?", uri + "");
			}
			else {
				// The title shows the count, for example "Internal storage (12)"; a root with no
				// files is shown disabled.
				if (cacheResult.error == null) {
					String title = root.title + " (" + 
						cacheResult.value.size () + ")";
					IListEntry item = new LibraryEntry (uri, title, 
						root.iconId, null);
					if (cacheResult.value.isEmpty ()) {
						item.setEnabled2 (false);
					}
					list.add (item);
				}
				else if (cacheResult.error == CacheErr.NotCached) {
					loadAsync (generation1, uri);
					IListEntry item = new LibraryEntry (uri, root.title, 
						root.iconId, null);
					item.setLayoutResId (R.layout.progress_two_list_item);
					item.setGridDirectoryLayoutResId (R.layout.progress_one_list_item_grid);
					item.setEnabled2 (false);
					list.add (item);
				}
				else {
					Debug.check (cacheResult.error == CacheErr.RootUnsupported);
				}
			}
		}
	}
	
	/**
	 * Makes sure the segment is a "local:" key for a known root before loading; a failed check
	 * yields null, so the listing is empty.
	 */
	private CacheResult<List<IListEntry>> loadLocal () {
		if (!Debug.check (lastSegment.startsWith ("local:"))) {
			return null;
		}
		String sub = lastSegment.substring (6);
		RootInfo rootInfo = findRoot (sub);
		if (!Debug.check (rootInfo != null)) {
			return null;
		}
		// Passing this loader keeps it from being told to reload by its own load.
		return loadCached (baseUri, false, this);
	}
	
	/**
	 * Gives the root listing or one root's files, sorted; any error result, an unknown segment or
	 * a closed cache gives an empty listing.
	 */
	@Override
	public final DirListing buildListing (ListingRequest request) 
	{
		log ("loadData()");
		
		// Root entries started here use this generation, so their background loads stop once it
		// moves on.
		int generation1 = currentGeneration ();
		if (generation1 < 0) {
			return new DirListing ();
		}
		
		CacheResult<List<IListEntry>> cacheResult = null;
		if (lastSegment == null) {
			// library root: root categories
			cacheResult = new CacheResult<List<IListEntry>> (new ArrayList<IListEntry> ());
			if (!skipRoots) {
				addCloudRoots (generation1, cacheResult.value);
			}
			addLocalRoots (generation1, cacheResult.value);
		}
		else if (lastSegment.startsWith ("cloud:")) {
			cacheResult = loadCached (baseUri, false, this);
		}
		else if (lastSegment.startsWith ("local:")) {
			cacheResult = loadLocal ();
		}
		else {
			Debug.check (false);
		}
		// IoError is nulled here, so the check below fails for any other error kind and that
		// result becomes null too.
		if (cacheResult != null && cacheResult.error == CacheErr.IoError) {
			log ("IO_ERROR", baseUri + "");
			cacheResult = null;
		}
		if (cacheResult != null && cacheResult.error != null) {
			if (!Debug.check (cacheResult.error == CacheErr.IoError, cacheResult.error.toString ())) {
				cacheResult = null;
			}
		}
		
		if (cacheResult == null || cacheResult.value == null) {
			return new DirListing ();
		}
		
		// Sorts a copy, so the list object held in the cache is not changed here.
		List<IListEntry> sorted;
		synchronized (LibraryLoader2.class) {
			sorted = new ArrayList<IListEntry> (cacheResult.value);
		}
		// For example local:/a/ and cloud:x sort as local:/a/ then cloud:x, and names of the same
		// kind fall back to plain string order.
		Collections.sort (sorted, entryOrder);
		return new DirListing (sorted);
	}
	
	// local roots first, the external storage root before the other local ones
	private static final Comparator<IListEntry> entryOrder = 
		new Comparator<IListEntry> () {
			public int compare (IListEntry h1, IListEntry h2) {
				
				String t1 = h1.getUri ().getLastPathSegment ();
				String t2 = h2.getUri ().getLastPathSegment ();
				boolean t1local = t1.startsWith ("local:");
				boolean t2local = t2.startsWith ("local:");
				if (t1local && !t2local) {
					return -1;
				}
				if (!t1local && t2local) {
					return 1;
				}
				// The external storage key equals localPrefix, with the trailing slash that
				// RootInfo adds, so it can match a root's key exactly.
				if (t1local && t2local) {
					if (t1.equals (localPrefix)) {
						return -1;
					}
					if (t2.equals (localPrefix)) {
						return 1;
					}
				}
				return t1.compareTo (t2);
			}
		};
	
	private static final String localPrefix = 
		"local:" + Environment.getExternalStorageDirectory ().getPath () + "/";

	@Override
	protected final void onStartLoading () {
		log ("onStartLoading()");
		
		super.onStartLoading ();
	};
	
	/**
	 * Joins the parts with spaces and prints them to standard output only when library logging is
	 * on.
	 */
	public static void log (String... msg) {
		if (!logEnabled)
			return;
		String str = "";
		for (String msgp : msg)
			str += msgp + " ";
		System.out.println ("LIB2 " +  str);
	}
	
	/**
	 * Turns a "local:" or "cloud:" key back into a file or account URI; any other text gives null.
	 */
	public static Uri toUri2 (String uri)
	{
		if (uri.startsWith ("local:")) {
			// The text after the first slash becomes the encoded path of a file URI with an empty
			// authority.
			String path = uri.substring (uri.indexOf ('/') + 1);
			return new Uri.Builder ().scheme ("file").authority ("").encodedPath (path).build ();
		}
		if (uri.startsWith ("cloud:")) {
			// For "cloud:" the part after "//" is split at the next slash into the authority and
			// the encoded path of an "account" URI.
			String path = uri.substring (uri.indexOf ("//") + 2);
			int index = path.indexOf ('/');
			String authority = path.substring (0, index);
			String encodedPath = path.substring (index + 1);
			return new Uri.Builder ().scheme ("account").authority (authority).encodedPath (encodedPath).build ();
		}
		Debug.check (false);
		return null;
	}

}
