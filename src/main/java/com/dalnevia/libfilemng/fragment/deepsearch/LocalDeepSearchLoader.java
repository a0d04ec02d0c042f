/*
 * Walks the local tree under the loader's uri depth-first and puts every entry it reaches into the
 * shared results map. The task ignores the query and collects entries regardless of it. A
 * "content" Uri ends the task at once with nothing collected. After the first level is listed, one
 * delayed reload shows partial results while the walk continues. onPostExecute or onCancelled
 * removes that reload if it has not yet run.
 */
package com.dalnevia.libfilemng.fragment.deepsearch;

import android.annotation.SuppressLint;
import android.net.Uri;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.android.AppContext;
import com.fenlerel.tasks.VoidAsyncTask;
import com.dalnevia.libfilemng.cryptography.listing.StreamDecryptor;
import com.dalnevia.office.filesList.IListEntry;

public final class LocalDeepSearchLoader extends DeepSearchLoader {
		public LocalDeepSearchLoader(Uri uri, DeepSearchFragment fragment, boolean recursive) {
				super(uri, fragment, recursive, null);
		}

		@Override
		protected final VoidAsyncTask createTask(String query) {
				// The query is ignored; every task walks the same tree.
				return new LocalSearchTask();
		}

		@SuppressLint("StaticFieldLeak")
		final class LocalSearchTask extends VoidAsyncTask {

				private final Runnable postRunnable = new Runnable() {
						@Override
						public void run() {
								LocalDeepSearchLoader.this.onContentChanged();
						}
				};

				private LocalSearchTask() {
				}

				@Override
				protected final void onPreExecute() {
						LocalDeepSearchLoader.this.fragment.setSearching(true);
				}

				@Override
				protected final void doInBackground() {
						if (LocalDeepSearchLoader.this.uri.getScheme().equals("content"))
								return;

						try {
								LocalDeepSearchLoader.this.results.clear();

								IListEntry[] subEntries = StreamDecryptor.listEntries(LocalDeepSearchLoader.this.uri, LocalDeepSearchLoader.this.includeHidden);
								// A one-shot refresh 500 ms after the first level is in; this task
								// never calls publishProgress.
								AppContext.handler.postDelayed(this.postRunnable, 500);

								if (subEntries == null)
										return;

								// All top-level entries go in before any descent, so they show up
								// in the early refresh. The second loop passes root=true so they
								// are not put twice.
								for (IListEntry e : subEntries)
										if (!isSkipped(e))
												LocalDeepSearchLoader.this.results.put(e.getUri(), e);
								for (IListEntry e : subEntries)
										if (!isSkipped(e))
												addWithChildren(e, true);
						} catch (InterruptedException e) {
						} catch (Throwable e) {
								LocalDeepSearchLoader.this.setError(e);
						}
				}

				/**
				 * Recursion depth follows folder depth. Children are not filtered by isSkipped, so
				 * nested directories enter results and addEntry hides them later in recursive
				 * mode.
				 */
				private void addWithChildren(IListEntry e, boolean root) {
						if (!root)
								LocalDeepSearchLoader.this.results.put(e.getUri(), e);

						if ((!e.isDirectory()) || (isCancelled()))
								return;

						// If one folder fails to list, the failure is printed and that folder is
						// skipped while the rest of the walk continues.
						IListEntry[] children = new IListEntry[0];
						try {
								children = StreamDecryptor.listEntries(e.getUri(), LocalDeepSearchLoader.this.includeHidden);
						}
						catch (Exception ee) {
								ThrowableExtension.printStackTrace(ee);
						}

						if (children == null)
								return;

						for (IListEntry child : children)
								addWithChildren(child, false);
				}

				@Override
				protected final void onProgressUpdate(Object[] values) {
						LocalDeepSearchLoader.this.onContentChanged();
				}

				@Override
				protected final void onPostExecute() {
						// Final reload, covering entries added after the delayed refresh.
						LocalDeepSearchLoader.this.onContentChanged();

						AppContext.handler.removeCallbacks(this.postRunnable);
						LocalDeepSearchLoader.this.fragment.setSearching(false);
				}

				@Override
				protected final void onCancelled() {
						AppContext.handler.removeCallbacks(this.postRunnable);
						LocalDeepSearchLoader.this.fragment.setSearching(false);
				}
		}
}
