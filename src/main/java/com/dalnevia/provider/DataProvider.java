/*
 * Exposes small app lists through a content provider: a one-segment query returns the recent
 * files, bookmarks, servers or cloud entry URIs named by that segment, serialized as JSON into a
 * single cell. A two-segment delete removes a recent file or bookmark whose path is the
 * URL-encoded second segment. In debug builds a one-segment insert to logtofile appends
 * timestamped lines to a log file. URI shapes are told apart by the uriMatcher codes, and
 * unmatched URIs are only logged.
 */
package com.dalnevia.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.android.AppContext;
import com.fenlerel.io.ListSerializer;
import com.fenlerel.util.StreamUtils2;
import com.dalnevia.libfilemng.bookmarks.BookmarkManager;
import com.dalnevia.libfilemng.servers.ServersManager;
import com.dalnevia.office.CollaborationSettings;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.recentFiles.RecentFileInfoOnCloud;
import com.dalnevia.office.recentFiles.RecentFilesDb;
import com.dalnevia.android.ui.UiUtils;

import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class DataProvider extends BaseProvider {
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Stays null when building the result throws or the URI is unmatched.
		Cursor cursor = null;
		ArrayList<Object> data = new ArrayList<Object>();
		switch (uriMatcher.match(uri)) {
			// one path segment
			case 65536:
				String category = uri.getPathSegments().get(0);
				try {
					// Category names match case-insensitively; an unknown one still returns a
					// cursor holding an empty JSON list.
					if (category.equalsIgnoreCase("recents")) {
						Cursor cur = null;
						try {
							cur = RecentFilesDb.getInstance().queryRecents(false);
							while (cur.moveToNext()) {
								// Reads columns 0 to 4 and 6 of each recents row; the last flag is
								// true only when column 6 is 1.
								RecentFileInfoOnCloud item = new RecentFileInfoOnCloud(cur.getString(0), cur.getString(1), cur.getString(2), cur.getLong(3), cur.getLong(4), cur.getInt(6) == 1);
								data.add(item);
							}
						} catch (Exception ignored) {
							// A failure partway keeps the items read so far, and the query still
							// returns them.
							ThrowableExtension.printStackTrace(ignored);
						} finally {
							StreamUtils2.closeQuietly(cur);
						}
					} else if (category.equalsIgnoreCase("bookmarks")) {
						data.addAll(BookmarkManager.loadBookmarks(false));
					} else if (category.equalsIgnoreCase("servers")) {
						data.addAll(ServersManager.getInstance().getServers());
					} else if (category.equalsIgnoreCase("clouds")) {
						// When cloud support is off the list stays empty rather than failing.
						if (CollaborationSettings.isCloudEnabled()) {
							for (IListEntry cloud : CollaborationSettings.getCloudEntries(false)) {
								data.add(cloud.getUri().toString());
							}
						}
					}
					// One column named value holding one row.
					cursor = new MatrixCursor(new String[]{"value"});
					((MatrixCursor) cursor).addRow(new Object[]{ListSerializer.toJson(data)});

				} catch (Throwable e) {
					UiUtils.reportError(e);
				}
				break;
			// three path segments
			case 196608:
				String recentsPath = uri.getPathSegments().get(0);
				String recentsItemName = uri.getPathSegments().get(1);
				String recentsFileName = uri.getPathSegments().get(2);

				// Returns an empty cursor whose only column is named after the second segment.
				cursor = new MatrixCursor(new String[]{recentsItemName});
				break;
			// two path segments
			case 131072:
				String bookmarksPath = uri.getPathSegments().get(0);
				String bookmarkItemName = uri.getPathSegments().get(1);

				cursor = new MatrixCursor(new String[]{bookmarkItemName});
				break;
			default:
				Log.e(TAG, "Unsupported uri " + uri);
				break;
		}

		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		boolean status = true;
		switch (uriMatcher.match(uri)) {
			// two path segments
			case 131072:
				String category = uri.getPathSegments().get(0);
				String tmpPath = uri.getPathSegments().get(1);
				// The second segment carries the path URL-encoded, so it is decoded before lookup.
				String path = Uri.decode(tmpPath);
				new StringBuilder("deleting ").append(category).append(", ").append(tmpPath).append(",").append(path);
				try {
					// Only recents and bookmarks remove anything; servers, unknown categories and
					// an exception caught below leave status true.
					if (category.equalsIgnoreCase("recents")) {
						try {
							RecentFilesDb.getInstance().removeRecent(path, true);
						} catch (Exception e) {
							status = false;
							ThrowableExtension.printStackTrace(e);
						}
					} else if (category.equalsIgnoreCase("bookmarks")) {
						status = BookmarkManager.removeBookmark(path, false);
					} else if (category.equalsIgnoreCase("servers")) {
					}
				} catch (Exception error) {
					UiUtils.reportError(error);
				}
				break;
			default:
				Log.e(TAG, "Unsupported uri " + uri);
				break;
		}
		// Returns 0 when status stays true, unmatched URIs included, and 1 when a removal failed.
		return status ? 0 : 1;
	}

	/**
	 * Created lazily under lock, since SimpleDateFormat is not safe to share between threads
	 * without it.
	 */
	private static SimpleDateFormat dateFormat;
	private static final Object lock = new Object();

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (uriMatcher.match(uri)) {
			// one path segment
			case 65536:
				// Outside debug builds a matched insert does nothing but return null.
				if (AppContext.isDebug()) {
					String category = uri.getPathSegments().get(0);
					if ("logtofile".equals(category)) {
						for (Map.Entry<String, Object> entry : values.valueSet()) {
							Object value = entry.getValue();
							String key = entry.getKey();
							// Non-string values are logged and skipped; other entries in the same
							// insert are still written.
							if (!(value instanceof String)) {
								Log.e(TAG, "Unsupported mapping " + key + " : " + value);
							} else {
								// The lock also keeps lines from concurrent inserts from
								// interleaving in the file.
								synchronized (lock) {
									if (dateFormat == null)
										dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
									RandomAccessFile out = null;
									// Any open or write error is dropped, so logging never fails
									// the insert.
									try {
										out = new RandomAccessFile("/sdcard/mslog.log", "rw");
										// Seeking to the end appends; writeChars stores each
										// character as two bytes, high byte first.
										out.seek(out.length());
										out.writeChars(dateFormat.format(new Date()));
										out.writeChars(" ");
										out.writeChars((String) value);
										out.writeChars("\n");
									} catch (Throwable ignored) {
									} finally {
										StreamUtils2.closeQuietly(out);
									}
								}
							}
						}
					} else {
						Log.e(TAG, "Unsupported uri " + uri);
					}
				}
				break;
			default:
				Log.e(TAG, "Unsupported uri " + uri);
				break;
		}
		return null;
	}
}
