/*
 * Serves downloaded images through content URIs whose first path segment is the Base64-encoded
 * source URL and whose second is the literal 0. openFile looks for a cache file named after that
 * segment; when it is missing, a DownloadTask on a background thread fetches the URL, decodes it
 * as a bitmap and writes it as PNG, while the caller polls until the task finishes or sixty
 * seconds pass. downloadTasks holds at most one task per URI, and failures records URIs whose
 * download hit a missing-file, handshake or unknown-host error so later opens fail at once. The
 * static helpers build these URIs and drive download, lookup and removal through the content
 * resolver.
 */
package com.dalnevia.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.fenlerel.android.AppContext;
import com.fenlerel.cache.CacheUtils;
import com.fenlerel.config.RemoteConfig;
import com.fenlerel.connect.client.utils.ConfigKeys;
import com.fenlerel.threads.BackgroundThread;
import com.fenlerel.util.StreamUtils2;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.office.exceptions.Base64DecoderException;
import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.dalnevia.office.util.base64.Base64Codec;

import org.apache.commons.compress.utils.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.net.ssl.SSLHandshakeException;

public class CachedDownloadProvider extends ContentProvider {
	public static final String AUTHORITY = AppContext.get().getPackageName() + ".cacheddownloadprovider";

	/**
	 * Milliseconds that openFile waits for a download before giving up.
	 */
	private final int timeout = 60000;

	/**
	 * Static, so recorded failures are shared by every instance of the provider.
	 */
	private static ConcurrentMap<Uri, Exception> failures = new ConcurrentHashMap<Uri, Exception>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
	                    String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Removes the cached file and cancels any running task for the URI; returns 1 only if a
		// file was actually deleted, whatever the task state.
		String name = toCacheName(uri);
		if (name == null)
			return 0;
		File f = getCacheFile(name);
		int ret = (f.exists() && f.delete()) ? 1 : 0;
		DownloadTask task = downloadTasks.get(uri);
		if (task != null) {
			// The running task checks this flag after connecting, after decoding and after saving,
			// and deletes the saved file if the flag is set by then.
			task.cancelled = true;
			downloadTasks.remove(uri);
		}
		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
	                  String[] selectionArgs) {
		return 0;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode,
	                                     CancellationSignal signal) throws FileNotFoundException {
		return openFile(uri, mode);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		// Only read mode is served; every other mode fails as if the file did not exist.
		if (!"r".equals(mode))
			throw new FileNotFoundException("not read mode");

		// A recorded failure ends the call before any new download is tried.
		Exception ex = failures.get(uri);
		if (ex != null)
			throw new FileNotFoundException(ex.getMessage());

		String name = toCacheName(uri);
		if (name == null) {
			throw new FileNotFoundException("wrong url format");
		}

		File file = getCacheFile(name);

		if (!file.exists()) {
			DownloadTask task;
			// Locking the map makes the lookup and the insert one step, so two callers for the
			// same URI share one task; a finished task is replaced so a missing file can be
			// fetched again.
			synchronized (downloadTasks) {
				task = downloadTasks.get(uri);
				if (task == null || task.finished) {
					task = new DownloadTask(uri);
					downloadTasks.put(uri, task);
					new BackgroundThread(task).start();
				}
			}
			int waited = 0;
			// Polls every 100 ms, up to 600 times; an interrupted sleep does not advance waited,
			// so interrupts lengthen the wait.
			while (!task.finished && waited < timeout) {
				try {
					Thread.sleep(100);
					waited += 100;
					new StringBuilder("waiting ").append(getOriginalUri(uri)).append(" for ").append(waited);
				} catch (InterruptedException e) {
					// keep waiting
				}
			}
			// Errors that download rethrows arrive here wrapped by run; the failures-map cases set
			// no error and reach the final throw below when no file was written.
			if (task.error != null) {
				throw new FileNotFoundException(task.error.getMessage());
			}
		}

		try {
			// The file can still be absent after a download that decoded no image or was
			// cancelled.
			if (file.exists()) {
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Throwable e) {
			UiUtils.reportError(e);
			throw new FileNotFoundException(e.getMessage());
		}
		throw new FileNotFoundException();
	}

	/**
	 * openFile reads finished and error from another thread, which is why they are volatile.
	 */
	private final class DownloadTask implements Runnable {
		volatile boolean cancelled = false;
		private Uri uri;
		public volatile Exception error;
		public volatile boolean finished;

		public DownloadTask(Uri uri) {
			this.uri = uri;
		}

		@Override
		public final void run() {
			try {
				download(uri);
			} catch (Throwable e) {
				error = new Exception(e);
			} finally {
				// Set in finally so the waiting openFile loop stops even when download throws.
				finished = true;
			}

		}

		private synchronized boolean download(Uri uri) throws Exception {
			InputStream inputStream = null;
			Exception error = null;
			try {
				final Uri browserUri = getOriginalUri(uri);
				String url = browserUri.toString();
				// The check looks anywhere in the lowercased URL, not only at the extension; such
				// URLs are read fully into memory before decoding.
				boolean webpImage = url.toLowerCase(Locale.ENGLISH).contains("webp");
				File cached = getCacheFile(toCacheName(uri));
				// The PNG is written to this side file and renamed onto the cache name, so
				// openFile's exists check does not see a half-written file.
				final File tmpFile = new File(cached.getParent(), cached.getName() + ".tmp_");
				cached.getParentFile().mkdirs();

				URL website = new URL(url);
				URLConnection connection = website.openConnection();
				// Only the connect timeout is set, at one second.
				connection.setConnectTimeout(1000);
				inputStream = connection.getInputStream();

				if (cancelled) {
					return false;
				}

				new StringBuilder("downloading ").append(browserUri);

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap image;
				if (webpImage) {
					byte[] imageBytes = IOUtils.toByteArray(inputStream);
					image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, opts);
				} else {
					image = BitmapFactory.decodeStream(inputStream, null, opts);
				}

				if (cancelled) {
					return false;
				}

				// A stream that does not decode as a bitmap leaves no cache file, and the task
				// still finishes with no error.
				if (image != null) {
					FileOutputStream out = new FileOutputStream(tmpFile);
					image.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					tmpFile.renameTo(cached);
				}
				if (cancelled && cached.exists()) {
					cached.delete();
				}
			} catch (java.io.FileNotFoundException e) {
				// These three kinds are recorded in failures and not rethrown, so error stays null
				// and no tracking event is sent.
				Log.e("WebImageUtil", "warning loading drawable", e);
				failures.put(uri, e);
				return false;
			} catch (javax.net.ssl.SSLHandshakeException e) {
				Log.e("WebImageUtil", "warning loading drawable", e);
				failures.put(uri, e);
				return false;
			} catch (UnknownHostException e) {
				Log.e("WebImageUtil", "warning loading drawable", e);
				failures.put(uri, e);
				return false;
			} catch (UnsupportedEncodingException e) {
				// These are rethrown from finally after the stream is closed, and tracked as an
				// event when the remote flag allows it.
				error = e;
				Log.e("WebImageUtil", "error loading drawable", e);
				return false;
			} catch (MalformedURLException e) {
				error = e;
				Log.e("WebImageUtil", "error loading drawable", e);
				return false;
			} catch (IOException e) {
				error = e;
				Log.e("WebImageUtil", "error loading drawable", e);
				return false;
			} finally {
				StreamUtils2.closeQuietly(inputStream);
				if (error != null) {
					if (RemoteConfig.getBoolean(ConfigKeys.TRACK_ERRORS, false)) {
						AnalyticsTracker.trackEvent("error", "WebImageUtil", error.getMessage());
					}
					throw error;
				}
			}
			return true;
		}
	}

	final static ConcurrentHashMap<Uri, DownloadTask> downloadTasks = new ConcurrentHashMap<Uri, DownloadTask>();

	private static File getCacheFile(String path) {
		File dir = getCacheDirectory();
		return new File(dir, path);
	}

	/**
	 * Returns null unless the URI is this provider's with exactly two segments, the second being
	 * 0; the name is the decimal String hash of the encoded segment, so a segment abc maps to file
	 * 96354.
	 */
	public static String toCacheName(Uri uri) {
		if ("content".equals(uri.getScheme())
		    && AUTHORITY.equals(uri.getAuthority())) {
			List<String> parts = uri.getPathSegments();
			if (parts.size() != 2)
				return null;

			if (!"0".equals(parts.get(1)))
				return null;

			return String.format("%d", parts.get(0).hashCode());

		}
		return null;
	}

	/**
	 * Applies the same shape checks as toCacheName, then Base64-decodes the first segment back
	 * into the source URI; a bad encoding is reported and gives null.
	 */
	private static Uri getOriginalUri(Uri uri) {
		if ("content".equals(uri.getScheme())
		    && AUTHORITY.equals(uri.getAuthority())) {
			List<String> parts = uri.getPathSegments();
			if (parts.size() != 2)
				return null;

			if (!"0".equals(parts.get(1)))
				return null;

			try {
				return Uri.parse(Base64Codec.decode(parts.get(0)));
			} catch (Base64DecoderException exc) {
				UiUtils.reportError(exc);
				return null;
			}

		}
		return null;
	}

	/**
	 * Inverse of getOriginalUri: encodes the whole source URI as one path segment and appends the
	 * 0 segment.
	 */
	public static Uri buildCacheUri(Uri original) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("content");
		builder.authority(AUTHORITY);

		builder.appendPath(Base64Codec.encode(original.toString()));
		builder.appendPath("0");

		return builder.build();
	}

	/**
	 * Opening a stream through the content resolver runs openFile, so this blocks until the file
	 * is cached or throws FileNotFoundException when the download fails.
	 */
	public static File getCachedFile(String original) throws FileNotFoundException {
		final Uri uri = buildCacheUri(Uri.parse(original));
		// force download
		StreamUtils2.closeQuietly(AppContext.get().getContentResolver().openInputStream(uri));
		final String cacheName = toCacheName(uri);
		return getCacheFile(cacheName);
	}

	/**
	 * Computes the cache path without downloading; the returned file may not exist.
	 */
	public static File lookupCachedFile(String original) {
		final Uri uri = buildCacheUri(Uri.parse(original));
		final String cacheName = toCacheName(uri);
		return getCacheFile(cacheName);
	}

	public static File getCacheDirectory() {
		return new File(CacheUtils.getCacheDir(), "downloadCache");
	}


	/**
	 * Goes through the resolver to this provider's delete, so a running download is cancelled too;
	 * true means a cache file was removed.
	 */
	public static boolean removeCachedFile(String original) {
		int numDeleted = AppContext.get().getContentResolver().delete(buildCacheUri(Uri.parse(original)), null, null);
		return numDeleted != 0;
	}

}
