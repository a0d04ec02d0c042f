/*
 * Runs a bound service that keeps the recent-files list in a SQLite store and handles each request
 * as a Message on a single Handler, so requests are processed one at a time in arrival order.
 * Clients bind, get the Messenger's binder and send a message whose what code picks the action and
 * whose data Bundle carries the arguments. Query and get-state requests answer through
 * msg.replyTo. Several actions share the static RecentFilesDb.selectionArgs array, filling slot 0
 * just before each call. Writes can also push recents to the cloud or notify listeners when a
 * boolean in the request asks for it.
 */
package com.dalnevia.office.recentFiles;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.BaseService;
import com.fenlerel.util.StreamUtils2;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.offline.OfflineFilesStore;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the Messenger that clients bind to and the RecentFilesDb that the handler reaches through
 * service.store.
 */
public final class RecentFilesService extends BaseService
{
   /**
    * Decodes each request by msg.what and runs it against the owning service's store. It holds the
    * service only weakly, so a pending message never keeps a destroyed service alive.
    */
   static final class ServiceHandler extends Handler
   {
      WeakReference<RecentFilesService> serviceRef;

      public ServiceHandler(RecentFilesService recentFilesService)
      {
         this.serviceRef = new WeakReference<>(recentFilesService);
      }

      @Override
      public final void handleMessage(Message msg)
      {
         try
         {
            RecentFilesService service = serviceRef.get();
            // A cleared reference means the service was collected, so the message is dropped
            // without any reply and a waiting query caller gets nothing.
            if (service == null)
               return;
            switch (msg.what)
            {
               case MSG_ADD:
               {
                  // peekData does not create a bundle, so a message sent with no data fails on the
                  // next read and ends in the outer catch.
                  final Bundle data = msg.peekData();
                  final RecentFilesDb db = service.store;
                  final String name = data.getString("n");
                  final String uri = data.getString("u");
                  final String ext = data.getString("e");
                  final long size = data.getLong("sz");
                  final boolean shared = data.getBoolean("sh");
                  if (TextUtils.isEmpty(uri) || !uri.startsWith("assets://samples/"))
                     RecentFilesDb.addRecent(db.dbHelper.getWritableDatabase(), name, uri, ext, false, 0L, size, shared, true, false);
                  // The cloud push runs whenever the request sets this flag, whether or not a row
                  // was written above.
                  boolean firePushToCloud = data.getBoolean("cl");
                  if (firePushToCloud)
                  {
                     RecentFilesSync.pushRecentsToCloud();
                  }
                  break;
               }
               case MSG_QUERY:
               {
                  // arg1 selects the query mode and arg2 is the number of leading rows the caller
                  // already has. Only rows after that count are returned.
                  final boolean prevOnly = (msg.arg1 != 0);
                  final int pageSize = msg.arg2;
                  Cursor cur = null;
                  String watermarkedUri = null;
                  int totalSize = 0;
                  Bundle bundle = null;
                  try
                  {
                     cur = service.store.queryRecents(prevOnly);
                     totalSize = cur.getCount();
                     List<String> uris = null;
                     List<String> names = null;
                     List<String> exts = null;
                     List<Long> accessTimes = null;
                     List<Long> sizes = null;
                     int[] deleteds = null;
                     long[] thumbTimes = null;
                     int cbytemax = 0;
                     boolean[] shareds = null;
                     // When the cursor holds no more than pageSize rows there is nothing new to
                     // send, so the bundle stays null and the reply carries no data.
                     if (totalSize > pageSize)
                     {
                        int capacity = 4;
                        if (prevOnly)
                        {
                           // Each returned row in this mode can add up to three thumbnail keys,
                           // plus one for the count key. For example, totalSize 10 and pageSize 4
                           // give 6*3+1 = 19 reserved keys and a capacity of 23.
                           int reserved = (totalSize - pageSize) * 3 + 1;
                           capacity += reserved;
                        }
                        bundle = new Bundle(capacity);
                        uris = new ArrayList<String>(totalSize);
                        names = new ArrayList<String>(totalSize);
                        exts = new ArrayList<String>(totalSize);
                        accessTimes = new ArrayList<Long>(totalSize);
                        sizes = new ArrayList<Long>(totalSize);
                        deleteds = new int[totalSize];
                        thumbTimes = new long[totalSize];
                        shareds = new boolean[totalSize];
                        int idx = 0;
                        // Positioning at pageSize - 1 makes the first moveToNext land on row
                        // pageSize, which skips the page the caller already has. With pageSize 0
                        // this is position -1, before the first row.
                        cur.moveToPosition(pageSize - 1);
                        int accessedIdx = cur.getColumnIndex("accessed");
                        int sizeIdx = cur.getColumnIndex("size");
                        int deletedIdx = cur.getColumnIndex("is_user_deleted");
                        int sharedIdx = cur.getColumnIndex("is_shared");
                        while (cur.moveToNext())
                        {
                           String t;
                           String cols[];
                           boolean isIn;
                           if (prevOnly)
                           {
                              try
                              {
                                 t = "thumb_file";
                                 // The thumb_file column is looked up by name on every row because
                                 // the projection may lack it. When it is missing or empty, the
                                 // inline blob at columns 3 to 5 is used instead.
                                 cols = cur.getColumnNames();
                                 List<String> list = Arrays.asList(cols);
                                 isIn = list.contains(t);
                                 if (isIn)
                                 {
                                    int n = cur.getColumnIndex(t);
                                    watermarkedUri = (cur.getString(n));
                                 }
                                 else
                                 {
                                    watermarkedUri = null;
                                 }
                                 if (TextUtils.isEmpty(watermarkedUri))
                                 {
                                    byte[] byteArray = cur.getBlob(3);
                                    int w = cur.getInt(4);
                                    int h = cur.getInt(5);
                                    // Inline bytes are sent only with a positive width and height;
                                    // otherwise the row carries no thumbnail keys.
                                    if (byteArray != null && w > 0 && h > 0)
                                    {
                                       // inline thumbnails are limited to 400 KB per reply
                                       if (cbytemax + byteArray.length > 400 * 1024)
                                       {
                                          // Hitting the cap ends the whole row loop, not just this
                                          // row, so the current row and all later ones are left
                                          // out of the reply. The m flag below then tells the
                                          // caller that more rows remain.
                                          break;
                                       }
                                       else
                                       {
                                          cbytemax += byteArray.length;
                                          // Thumbnail keys carry the row's index in the reply, so
                                          // t_2, w_2 and h_2 belong to the third returned entry.
                                          bundle.putByteArray("t_" + idx, byteArray);
                                          bundle.putInt("w_" + idx, w);
                                          bundle.putInt("h_" + idx, h);
                                       }
                                    }
                                 }
                                 else
                                 {
                                    File f = new File(watermarkedUri);
                                    // A stored thumbnail file is sent as a File path instead of
                                    // its bytes, so it does not count toward the size cap.
                                    bundle.putSerializable("tf_" + idx, f);
                                 }
                                 thumbTimes[idx] = cur.getLong(cur.getColumnIndex("thumb_file_modified_date"));
                              }
                              catch (Throwable err)
                              {
                                 // A failure while reading thumbnail data is logged, and the row
                                 // is still listed below without a thumbnail.
                                 ThrowableExtension.printStackTrace(err);
                              }
                           }
                           // Columns 0 to 2 are read by position as name, URI and extension, so
                           // the store's query projection must keep that order.
                           uris.add(cur.getString(1));
                           names.add(cur.getString(0));
                           exts.add(cur.getString(2));
                           accessTimes.add(cur.getLong(accessedIdx));
                           sizes.add(cur.getLong(sizeIdx));
                           deleteds[idx] = cur.getInt(deletedIdx);
                           shareds[idx] = cur.getInt(sharedIdx) == 1;
                           idx++;
                        }
                        // Only this mode reports the returned count explicitly.
                        if (prevOnly)
                           bundle.putInt("c", idx);
                        // m is true when rows remain past those returned. For example, totalSize
                        // 10, pageSize 4 and 2 rows returned give 6 < 10, which is true, while 6
                        // rows returned give 10 < 10, which is false.
                        bundle.putBoolean("m", pageSize + idx < totalSize);
                        bundle.putStringArray("n", names.toArray(new String[idx]));
                        bundle.putStringArray("u", uris.toArray(new String[idx]));
                        bundle.putStringArray("e", exts.toArray(new String[idx]));
                        bundle.putIntArray("du", deleteds);
                        long[] accessTimesArray = new long[idx];
                        long[] sizesArray = new long[idx];
                        // The boxed lists hold exactly idx entries, so copying them into arrays
                        // sized idx fills those arrays completely.
                        for (int i = 0; i < accessTimes.size(); ++i)
                        {
                           accessTimesArray[i] = accessTimes.get(i);
                           sizesArray[i] = sizes.get(i);
                        }
                        bundle.putLongArray("d", accessTimesArray);
                        bundle.putLongArray("sz", sizesArray);
                        bundle.putBooleanArray("sh", shareds);
                     }
                  }
                  catch (AssertionError err)
                  {
                     // An assertion error is passed on to the outer catch, but only after the
                     // finally block has closed the cursor and sent the reply.
                     throw err;
                  }
                  catch (Throwable err)
                  {
                     ThrowableExtension.printStackTrace(err);
                  }
                  finally
                  {
                     // The cursor is closed before replying, on success or failure.
                     if (cur != null)
                     {
                        cur.close();
                     }
                     try
                     {
                        final Message reply = Message.obtain();
                        reply.setData(bundle);
                        // The reply is always attempted, so the client waiting on replyTo gets an
                        // answer even when the query threw. A missing replyTo fails here and is
                        // only logged.
                        msg.replyTo.send(reply);
                     }
                     catch (Throwable err)
                     {
                        ThrowableExtension.printStackTrace(err);
                     }
                  }
                  break;
               }
               case RecentFilesService.MSG_DELETE:
               {
                  final Bundle data = msg.peekData();
                  final String uri = data.getString("u");
                  // Asset URIs are hidden by flagging the row as user-deleted directly; every
                  // other URI goes through markDeleted.
                  if (uri.startsWith("assets://"))
                  {
                     SQLiteDatabase db = service.store.dbHelper.getWritableDatabase();
                     RecentFilesDb.selectionArgs[0] = uri;
                     final ContentValues cvs = new ContentValues(1);
                     cvs.put("is_user_deleted", 1);
                     RecentFilesDb.notifyRecentsChanged();
                     db.update("recent_files", cvs, "uri = ?", RecentFilesDb.selectionArgs);
                  }
                  else
                  {
                     service.store.markDeleted(uri, true);
                  }
                  boolean firePushToCloud = data.getBoolean("cl");
                  if (firePushToCloud)
                  {
                     RecentFilesSync.pushRecentsToCloud();
                  }
                  break;
               }
               case RecentFilesService.MSG_ADD_THUMB:
               {
                  final Bundle data = msg.peekData();
                  // file.getPath() below needs a non-null file. If it is null, the handler stops
                  // there and the offline_files update is skipped.
                  final File file = (File) data.getSerializable("tf");
                  final String uri = data.getString("u");
                  final RecentFilesDb db = service.store;
                  final long crt = data.getLong("tft");
                  final boolean firePushToCloud = data.getBoolean("cl");
                  RecentFilesDb.addThumb(db.dbHelper.getWritableDatabase(), uri, file, crt);
                  // Here the flag only triggers a change notification, not a cloud push as in the
                  // other cases.
                  if (firePushToCloud)
                     RecentFilesDb.notifyRecentsChanged();
                  final String sessionId = data.getString("si");
                  OfflineFilesStore offStore = OfflineFilesStore.getInstance();
                  final String thumbFileLocalUri = file.getPath();
                  final SQLiteDatabase db2 = offStore.dbHelper.getWritableDatabase();
                  final ContentValues cvs2 = new ContentValues(1);
                  cvs2.put("thumb_local_uri", thumbFileLocalUri);
                  // The same thumbnail path is also stored on the offline copy row that matches
                  // both the cloud URI and the session id from the request.
                  db2.update("offline_files", cvs2, "cloud_uri = ? AND session_id = ?", new String[]{uri, sessionId});
                  break;
               }
               case RecentFilesService.MSG_SET_STATE:
               {
                  final Bundle data = msg.peekData();
                  // Content URIs are resolved first, so state saved here and state read in the
                  // get-state case are keyed by the same string.
                  final String uri = resolveUri(data.getString("u"));
                  final RecentFilesDb db = service.store;
                  final byte[] state = data.getByteArray("s");
                  try
                  {
                     ContentValues cvs = new ContentValues(1);
                     cvs.put("state", state);
                     // Slot 0 of the shared static array is overwritten for each request just
                     // before the statement that uses it.
                     RecentFilesDb.selectionArgs[0] = uri;
                     db.dbHelper.getWritableDatabase().update("recent_files", cvs, "uri = ?", RecentFilesDb.selectionArgs);
                  }
                  catch (Throwable t)
                  {
                     ThrowableExtension.printStackTrace(t);
                  }
                  break;
               }
               case RecentFilesService.MSG_GET_STATE:
               {
                  final RecentFilesDb db = service.store;
                  Cursor c = null;
                  byte[] state = null;
                  Bundle out = null;
                  try
                  {
                     final Bundle data = msg.peekData();
                     final String uri = resolveUri(data.getString("u"));
                     SQLiteDatabase rd = db.dbHelper.getReadableDatabase();
                     RecentFilesDb.selectionArgs[0] = uri;
                     c = rd.query("recent_files", RecentFilesDb.detailColumns, "uri = ?", RecentFilesDb.selectionArgs, null, null, null);
                     int count = c.getCount();
                     // State is returned only when exactly one row matches. Zero or several rows
                     // leave out null, so the reply has no data.
                     if (count == 1)
                     {
                        out = new Bundle(1);
                        boolean moved = c.moveToNext();
                        if (!moved && !RecentFilesService.assertionsOff)
                           throw new AssertionError();
                        // Column 0 of detailColumns is read as the saved state blob. A row with
                        // null state yields an empty bundle rather than no bundle.
                        state = c.getBlob(0);
                        if (state != null)
                           out.putByteArray("s", state);
                     }
                  }
                  catch (AssertionError e)
                  {
                     throw e;
                  }
                  catch (Throwable t)
                  {
                     ThrowableExtension.printStackTrace(t);
                  }
                  finally
                  {
                     if (c != null)
                        c.close();
                     try
                     {
                        final Message reply = Message.obtain();
                        reply.setData(out);
                        msg.replyTo.send(reply);
                     }
                     catch (Throwable t)
                     {
                        ThrowableExtension.printStackTrace(t);
                     }
                  }
                  break;
               }
               case RecentFilesService.MSG_RENAME:
               {
                  final Bundle data = msg.peekData();
                  final String uri = data.getString("u");
                  final String newUri = data.getString("nu");
                  final String ext = data.getString("e");
                  final RecentFilesDb db = service.store;
                  // Child rows are renamed only when renameRecent reports that the entry itself
                  // was renamed.
                  final boolean renamedFile = db.renameRecent(uri, newUri, ext);
                  if (renamedFile)
                  {
                     SQLiteDatabase rd = db.dbHelper.getWritableDatabase();
                     // Escaping keeps any %, _ or backslash in the old URI literal, so only the
                     // trailing % is a wildcard and the pattern matches entries under uri followed
                     // by a slash.
                     RecentFilesDb.selectionArgs[0] = escapeLike(uri) + '/' + '%';
                     Cursor c = null;
                     try
                     {
                        c = rd.query("recent_files", RecentFilesDb.listColumns, "uri LIKE ? ESCAPE '\\' ", RecentFilesDb.selectionArgs, null, null, null);
                        if (c != null && c.moveToFirst())
                        {
                           do
                           {
                              String oldUri = c.getString(1);

                              // The old prefix is swapped for the new one. For example, uri a/b_c,
                              // newUri a/d and child a/b_c/x.doc give the suffix /x.doc and the
                              // result a/d/x.doc.
                              String nextUri = oldUri.substring(uri.length());
                              nextUri = newUri + nextUri;
                              db.renameRecent(oldUri, nextUri, null);
                           }
                           while (c.moveToNext());
                        }
                     }
                     finally
                     {
                        StreamUtils2.closeQuietly(c);
                     }
                     // The cloud push here happens only after a successful rename.
                     boolean firePushToCloud = data.getBoolean("cl");
                     if (firePushToCloud)
                     {
                        RecentFilesSync.pushRecentsToCloud();
                     }
                  }
                  break;
               }
               case RecentFilesService.MSG_REMOVE_ALL:
               {
                  // Rows whose URI begins with any of these four prefixes are removed; all other
                  // rows are kept.
                  final String[] cloudSchemes = new String[]{"account", "ftp", "smb", "webdav"};
                  SQLiteDatabase db2 = service.store.dbHelper.getWritableDatabase();
                  for (int i = 0; i < cloudSchemes.length; i++)
                  {
                     String scheme = cloudSchemes[i];
                     // For each prefix a count query runs first and its cursor is handed to
                     // consumeCursor, then the matching rows are deleted.
                     Cursor cursor = db2.query("recent_files", RecentFilesDb.countColumns, "uri LIKE ?", new String[]{scheme + '%'}, null, null, null);
                     RecentFilesDb.consumeCursor(cursor);
                     db2.delete("recent_files", "uri LIKE \"" + scheme + '%' + '"', null);
                  }
                  break;
               }
               case RecentFilesService.MSG_ADD_SHARE:
               {
                  final Bundle data = msg.peekData();
                  final RecentFilesDb db = service.store;
                  final String uri = data.getString("u");

                  // The request's shared flag is passed to setShared for this URI, and the
                  // optional cloud push follows.
                  db.setShared(uri, data.getBoolean("sh"));

                  boolean firePushToCloud = data.getBoolean("cl");
                  if (firePushToCloud)
                  {
                     RecentFilesSync.pushRecentsToCloud();
                  }
                  break;
               }
               case MSG_ADD_THUMB_TIME:
               {
                  final Bundle data = msg.peekData();

                  final String uri = data.getString("u");
                  final long tft = data.getLong("tft");

                  final RecentFilesDb db = service.store;
                  SQLiteDatabase writableDb = db.dbHelper.getWritableDatabase();

                  try
                  {
                     ContentValues cvs = new ContentValues(2);
                     cvs.put("thumb_file_modified_date", tft);

                     RecentFilesDb.selectionArgs[0] = uri;
                     // An update failure is logged, and listeners are still notified afterward.
                     writableDb.update("recent_files", cvs, "uri = ?", RecentFilesDb.selectionArgs);
                  }
                  catch (Throwable t)
                  {
                     ThrowableExtension.printStackTrace(t);
                  }
                  RecentFilesDb.notifyRecentsChanged();
                  break;
               }
               case RecentFilesService.MSG_DELETE_ALL:
               {
                  final Bundle data = msg.peekData();
                  final String path = data.getString("u");
                  SQLiteDatabase db = service.store.dbHelper.getWritableDatabase();
                  RecentFilesDb.selectionArgs[0] = path;
                  // the built string is not used; the selection matches the path as given
                  if (!path.endsWith("/"))
                     new StringBuilder().append(path).append("/");
                  // A path without wildcard characters is a plain LIKE comparison, which SQLite
                  // applies case-insensitively for ASCII letters.
                  db.delete("recent_files", "uri LIKE ?", RecentFilesDb.selectionArgs);
                  boolean firePushToCloud = data.getBoolean("cl");
                  if (firePushToCloud)
                  {
                     RecentFilesSync.pushRecentsToCloud();
                  }
                  break;
               }
            }
         }
         catch (Throwable t)
         {
            // Any failure inside a case is logged here, so the handler keeps serving later
            // messages.
            ThrowableExtension.printStackTrace(t);
         }
      }
   }

   /**
    * Created in onCreate and cleared in onDestroy; onBind hands out its binder.
    */
   private Messenger messenger;

   /**
    * Set before the messenger is created, so the store is already in place before any message can
    * be handled.
    */
   RecentFilesDb store;

   @Override
   public final IBinder onBind(Intent intent)
   {
      // Every bound client gets the binder of this one messenger, so all requests reach the same
      // handler.
      return messenger.getBinder();
   }

   @Override
   public final void onCreate()
   {
      store = RecentFilesDb.getInstance();
      messenger = new Messenger(new ServiceHandler(this));
      super.onCreate();
   }

   @Override
   public final void onDestroy()
   {
      messenger = null;
      super.onDestroy();
   }

   /**
    * Only content-scheme URIs are rewritten, through FileEntryFactory. When that returns null, or
    * for any other scheme, the input string comes back unchanged.
    */
   private static String resolveUri(String uri)
   {
      Uri parsed = Uri.parse(uri);
      String scheme = parsed.getScheme();
      if (ContentResolver.SCHEME_CONTENT.equals(scheme))
      {
         Uri resolved = FileEntryFactory.resolveContentUri(parsed, false);
         return resolved != null ? resolved.toString() : uri;
      }
      return uri;
   }

   /**
    * Backslash is doubled first so that the escapes added for % and _ are not escaped a second
    * time. For example, a%b_c becomes a\%b\_c.
    */
   private static String escapeLike(String s)
   {
      return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
   }

   /**
    * Because this is true, the guard in the get-state case never raises AssertionError.
    */
   private static final boolean assertionsOff = true;

   /**
    * Request codes read from msg.what. Clients must send these same values, and an unknown code
    * matches no case and is ignored.
    */
   private static final int MSG_ADD = 0;
   private static final int MSG_QUERY = 1;
   private static final int MSG_DELETE = 2;
   private static final int MSG_ADD_THUMB = 3;
   private static final int MSG_SET_STATE = 4;
   private static final int MSG_GET_STATE = 5;
   private static final int MSG_RENAME = 6;
   private static final int MSG_REMOVE_ALL = 7;
   private static final int MSG_ADD_THUMB_TIME = 8;
   private static final int MSG_ADD_SHARE = 9;
   private static final int MSG_DELETE_ALL = 10;
}
