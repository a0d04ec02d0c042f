/*
 * Declares the "contacts" commands: uploading contact changes as a list of sync actions, tracking
 * that upload as a job, and searching contacts by prefix. sync-with-id returns a job id, which
 * get-progress takes to report a SyncProgress. The three search variants share one signature, and
 * they and total-accounts are marked @Transactionless.
 */
package com.fenlerel.connect.common.api;

import com.fenlerel.connect.common.beans.ContactSearchResult;
import com.fenlerel.connect.common.beans.ContactSyncAction;
import com.fenlerel.connect.common.beans.PaginatedResults;
import com.fenlerel.connect.common.files.ListOptions;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Result;
import com.fenlerel.connect.common.io.Transactionless;

import java.util.Date;
import java.util.List;

@Path("contacts")
public interface Contacts {

	@Command("sync")
	Void sync(@Param("contacts") List<ContactSyncAction> actions);

	/**
	 * Same input as sync, but returns the Long job id to pass to get-progress.
	 */
	@Command("sync-with-id")
	@Description("Same as sync but returns job ID")
	@Example("2")
	@Result("The newly created job ID.")
	Long syncWithId(@Description("List of action items, with contacts to be removed and contacts to be added.") @Example("test1,test2") @Param("contacts") List<ContactSyncAction> actions);

	/**
	 * The key is spelled "preffix" in the request, so changing this literal changes the key
	 * clients must send. include-groups is a Boolean object and so can arrive as null.
	 */
	@Command("search")
	@Transactionless
	PaginatedResults<ContactSearchResult> search(@Param("preffix") String preffix, @Param("include-groups") Boolean includeGroups, @Param("options") ListOptions options);

	@Command("search-with-natives")
	@Transactionless
	PaginatedResults<ContactSearchResult> searchWithNatives(@Param("preffix") String preffix, @Param("include-groups") Boolean includeGroups, @Param("options") ListOptions options);

	@Command("search-with-natives-quick")
	@Transactionless
	PaginatedResults<ContactSearchResult> searchWithNativesQuick(@Param("preffix") String preffix, @Param("include-groups") Boolean includeGroups, @Param("options") ListOptions options);

	/**
	 * Takes the job id returned by sync-with-id under the key "id".
	 */
	@Command("get-progress")
	@Description("Returns the progress and completion date. for sync contacts operation.")
	@Example("50")
	@Result("A number indicating the percentage of work completed and the finish time of the task (if the task is completed)")
	SyncProgress getProgress(@Param("id") @Description("Sync Operation Job ID") @Example("3") Long id);

	@Command("total-accounts")
	@Transactionless
	public Integer getTotalAccountsInDatastore();

	/**
	 * Progress record returned by get-progress. It holds only an error text and a finish date;
	 * either stays null until set.
	 */
	@Example("50")
	static public class SyncProgress {
		private String error;
		private Date finished;

		public SyncProgress() {
		}

		public SyncProgress(Date finished) {
			this.finished = finished;
		}

		public SyncProgress(String value) {
			this.finished = new Date();
		}

		public String getError() {
			return error;
		}

		/**
		 * Returns this, so an error can be set inline, e.g. new SyncProgress().setError(msg).
		 * setFinished returns void and cannot be chained.
		 */
		public SyncProgress setError(String error) {
			this.error = error;
			return this;
		}

		public Date getFinished() {
			return finished;
		}

		public void setFinished(Date finished) {
			this.finished = finished;
		}
	}

}
