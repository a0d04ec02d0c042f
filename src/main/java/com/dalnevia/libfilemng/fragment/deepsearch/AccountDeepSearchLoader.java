/*
 * Searches an online account for entries matching a query and fills the shared results map that
 * the base loader turns into listings. The background task has two paths. With an empty query it
 * lists only the folder's own entries through StreamDecryptor.listEntries. Otherwise it pages
 * through account.searchRecursiveByName and asks for a reload after each page that has a
 * continuation token. The task sets the fragment's searching flag in onPreExecute and clears it in
 * onPostExecute or onCancelled. buildListing checks the network first, then seeds cached entries
 * for an empty query before delegating.
 */
package com.dalnevia.libfilemng.fragment.deepsearch;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.text.TextUtils;

import com.fenlerel.tasks.VoidAsyncTask;
import com.dalnevia.libfilemng.cryptography.listing.StreamDecryptor;
import com.dalnevia.office.CollaborationSettings;
import com.dalnevia.office.exceptions.NetworkNotAvailableException;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.logging.AppLogger;
import com.dalnevia.office.onlineDocs.accounts.BaseAccount;
import com.dalnevia.office.onlineDocs.accounts.SearchResultPage;
import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.libfilemng.fragment.base.DirListing;
import com.dalnevia.libfilemng.fragment.base.ListingRequest;

public final class AccountDeepSearchLoader extends DeepSearchLoader {

		public AccountDeepSearchLoader(Uri uri, DeepSearchFragment fragment,
																	 boolean recursive, BaseAccount account) {
				super(uri, fragment, recursive, account);
		}

		@Override
		protected final VoidAsyncTask createTask(String query) {
				return new AccountSearchTask(query);
		}

		/**
		 * Non-static inner task, so it reaches the loader's uri, account, results and fragment.
		 * The query is captured at construction, so a later setQuery does not change a task that
		 * is already running.
		 */
		@SuppressLint("StaticFieldLeak")
		private final class AccountSearchTask
				extends VoidAsyncTask
		{
				private final String query;

				public AccountSearchTask(String query) {
						this.query = query;

						AppLogger.log(4, "RecursiveSearch",
										" construct (" + this.query + ") onCreate:"
														+ hashCode());
				}

				@Override
				protected final void onPreExecute() {
						AppLogger.log(4, "RecursiveSearch",
										"preexecute (" + this.query + ")");
						AccountDeepSearchLoader.this.fragment.setSearching(true);
				}

				@Override
				protected final void doInBackground() {
						AppLogger.log(4, "RecursiveSearch",
										"start (" + this.query + ")");
						// Empty query: a plain one-level listing. When the loader is recursive,
						// isSkipped drops directories unless their scheme is "lib".
						if (TextUtils.isEmpty(this.query)) {
								try {
										if (isCancelled())
												return;

										IListEntry[] subEntries = StreamDecryptor.listEntries(
														AccountDeepSearchLoader.this.uri, AccountDeepSearchLoader.this.includeHidden);

										if (subEntries != null)
												for (IListEntry e : subEntries)
														if (!isSkipped(e))
																AccountDeepSearchLoader.this.results.put(
																				e.getUri(), e);
								} catch (Throwable e) {
										// setError stores the error and empties results, so the
										// next buildListing returns a DirListing that carries the
										// error.
										AccountDeepSearchLoader.this.setError(e);
								}
								return;
						}

						try {
								// Results arrive page by page until the account returns no next page token
								Object pageToken = null;
								// The loop ends on cancellation, on a null page, or when the last
								// page arrives without a token.
								for (;;) {
										if (isCancelled())
												break;

										AppLogger.log(4, "RecursiveSearch", "executing... ("
												+ this.query + ") doInBackground:"
														+ hashCode());
										SearchResultPage entries = AccountDeepSearchLoader.this.account.searchRecursiveByName(
													AccountDeepSearchLoader.this.uri, this.query,
														pageToken
										);
										// Leaving the loop here never sets searchPath, so a later
										// longer query starts a new search instead of refiltering.
										if ((entries == null) || (isCancelled()))
												break;
										for (IListEntry e : entries.entries)
												AccountDeepSearchLoader.this.results.put(e.getUri(), e);
										pageToken = entries.nextPageToken;
										// searchPath is set only after the final page. Example:
										// once "rep" has completed, setQuery("report") starts with
										// "rep" and only refilters.
										if (pageToken == null) {
												AccountDeepSearchLoader.this.setSearchPath(this.query);
												break;
										}
										// Runs onProgressUpdate on the UI thread to show the pages
										// gathered so far. The final page is not published here;
										// onPostExecute reloads for it.
										publishProgress(new Void[0]);
								}
						} catch (Throwable e) {
								AccountDeepSearchLoader.this.setError(e);
						} finally {
								AppLogger.log(4, "RecursiveSearch", "done executing... ("
												+ this.query + ") doInBackground:"
												+ hashCode());
						}
				}

				@Override
				protected final void onProgressUpdate(Object[] values) {
						AccountDeepSearchLoader.this.onContentChanged();
				}

				@Override
				protected final void onPostExecute() {
						AppLogger.log(4, "RecursiveSearch", "finished (" + this.query + ")");
						AccountDeepSearchLoader.this.onContentChanged();
						AccountDeepSearchLoader.this.fragment.setSearching(false);
				}

				@Override
				protected final void onCancelled() {
						AppLogger.log(4, "RecursiveSearch", "cancel (" + this.query + ") onCancelled:" + hashCode());
						AccountDeepSearchLoader.this.fragment.setSearching(false);
				}
		}

		@Override
		public final DirListing buildListing(ListingRequest state) {
				// Offline, no listing is built at all; the exception propagates to the caller.
				if (!DialogUtils.isNetworkAvailable())
						throw new NetworkNotAvailableException();
				if (TextUtils.isEmpty(((DeepSearchState) state).query)) {
						IListEntry[] entries = CollaborationSettings.getCachedEntries(this.uri);
						if (entries != null) {
								for (IListEntry e : entries) {
										Uri u = e.getUri();
										// putIfAbsent keeps any entry the task already stored for
										// the same Uri instead of overwriting it with the cached
										// copy.
										this.results.putIfAbsent(u, e);
								}
						}
				}

				return super.buildListing(state);
		}
}
