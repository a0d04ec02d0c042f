/*
 * Declares the per-account storage commands under the "storage" path, together with the data types
 * they exchange. There are two stores. Keyed AccountData items are read with load or batch-load
 * and written with store, remove, or an ActionsBatch of set and remove actions. Named blobs
 * ("bins") carry a timestamp; they are listed a page at a time through BinPagedResult cursors, and
 * writes or deletes return a BinUpdateResult code. The nested classes are mutable beans with
 * no-arg constructors and setters, and most of their single-String constructors build a populated
 * instance without using the argument.
 */
package com.fenlerel.connect.common.api;

import com.fenlerel.connect.common.beans.AccountData;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Blockable;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Result;
import com.fenlerel.connect.common.io.ResultBuilder;
import com.fenlerel.connect.common.io.Tag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Path("storage")
public interface Storage {

    /**
     * An empty keys list means all data, not none, so an accidental empty list loads every item of
     * the account.
     */
    @Authorisation(Authorisation.Type.user)
    @Blockable(ResultBuilder.EmptyList.class)
    @Tag("2")
    @Description("Load multiple items at once. If no keys passed - return all data")
    @Example({"data1", "data2"})
    @Result("List of the requested data")
    @Command("batch-load")
    List<AccountData> batchLoad(@Description("Ids to load. If empty - return all data") @Param("keys") @Example({"key1", "key2"}) List<String> keys);

    @Authorisation(Authorisation.Type.user)
    @Description("Load multiple common items at once. If no keys passed - return all data")
    @Example({"key1", "key2"})
    @Command("batch-load-common")
    List<AccountData> batchLoadCommon(@Description("Ids to load. If empty - return all data") @Param("keys") @Example({"key1", "key2"}) List<String> keys);

    /**
     * The whole batch yields a single Long timestamp; no per-action result is returned.
     */
    @Authorisation(Authorisation.Type.user)
    @Blockable(ResultBuilder.LongZero.class)
    @Tag("2")
    @Description("Update multiple items at once")
    @Example("1234567890")
    @Result("The timestamp of when the request was made.")
    @Command("batch-update")
    Long batchUpdate(@Description("Actions batch to update on server") @Example("example") @Param("actions") ActionsBatch actions);

    @Authorisation(Authorisation.Type.user)
    @Description("Update multiple common items at once")
    @Example("1234567890")
    @Command("batch-update-common")
    Long batchUpdateCommon(@Description("Actions batch to update on server") @Example("example") @Param("actions") ActionsBatch actions);

    /**
     * The boxed Long lets null type-check, but the description requires a value. The possible
     * outcomes are the two BinResultCode values, success and mismatchingTimestamp.
     */
    @Authorisation(Authorisation.Type.user)
    @Tag("2")
    @Description({
            "Delete named blob from the user account",
            "Blob is deleted only if last-known-timestamp matches current timestamp"
    })
    @Result({ "Information of whether the request was fulfilled successfully.",
              "This command also returns the timestamp of the last update of this bin." })
    @Example("example")
    @Command("bin-delete")
    BinUpdateResult binDelete(@Description("The key of the blob") @Param("key") @Example("key") String key,
                              @Description("The last known timestamp of the blob. Cannot be null") @Param("last-known-timestamp") @Example("1476255765") Long lastKnownTimestamp);

    /**
     * To detect a missing blob, inspect the returned fields rather than relying on a null result,
     * per the description.
     */
    @Authorisation(Authorisation.Type.user)
    @Tag("2")
    @Description({
            "Retrieve named blob from the user account",
            "If the blob is not found, all field values in the result will be null"
    })
    @Result("The requested bin")
    @Example("example")
    @Command("bin-get")
    BinBlob binGet(@Description("The key of the blob") @Param("key") @Example("key") String key);

    /**
     * Paging loop: pass a null cursor first, then the cursor from each BinPagedResult. The limit
     * caps a single page, so with limit 10, reading 25 matching blobs takes at least three calls.
     */
    @Authorisation(Authorisation.Type.user)
    @Tag("2")
    @Description({
            "Retrieve blobs with specified key prefix from the user account",
            "There is limit to number of returned results",
            "To retrieve the rest of the results, the cursor field need to be passed to another bin-get-all command"
    })
    @Result("List of the requested bins and a cursor for pagination purposes")
    @Example("example")
    @Command("bin-get-all")
    BinPagedResult binGetAll(@Description("Prefix for the keys of the returned blobs") @Param("key-prefix") @Example("key") String keyPrefix,
                             @Description({
                                     "Limit to the number of returned blobs",
                                     "If there are more blobs, cursor field from the result can be used to continue the search"
                             }) @Param("limit") @Example("10") Integer limit,
                             @Description("Cursor to continue the search, or null if starting a new search") @Param("cursor") @Example("CjgSMmoQbXMtY29ubmVjdC1sb2NhbHIeCxIPU3Vic2NyaXB0aW9uS2V5IglHSkRILUpSVFoMGAAgAA") String cursor);

    @Authorisation(Authorisation.Type.user)
    @Tag("2")
    @Description("Retrieve named blobs from the user account")
    @Result("List of the requested bins.")
    @Example("example")
    @Command("bin-get-keys")
    List<BinBlob> binGetKeys(@Description("The keys of the blobs") @Param("keys") @Example("keys") List<String> keys);

    /**
     * Pages exactly like bin-get-all but returns keys only: each BinBlob value is null, per its
     * description.
     */
    @Authorisation(Authorisation.Type.user)
    @Tag("2")
    @Description({
            "Retrieve blob keys with specified key prefix from the user account",
            "There is limit to number of returned results",
            "To retrieve the rest of the results, the cursor field need to be passed to another bin-list command",
            "The value field in the result list is always null"
    })
    @Result("List of the requested bins and a cursor for pagination purposes")
    @Example("example")
    @Command("bin-list")
    BinPagedResult binList(@Description("Prefix for the keys of the returned blob keys") @Param("key-prefix") @Example("key") String keyPrefix,
                           @Description({
                                   "Limit to the number of returned blob keys",
                                   "If there are more blob keys, cursor field from the result can be used to continue the search"
                           }) @Param("limit") @Example("10") Integer limit,
                           @Description("Cursor to continue the search, or null if starting a new search") @Param("cursor") @Example("CjgSMmoQbXMtY29ubmVjdC1sb2NhbHIeCxIPU3Vic2NyaXB0aW9uS2V5IglHSkRILUpSVFoMGAAgAA") String cursor);

    /**
     * Conditional write: read the blob's current timestamp, for example with bin-get, and pass it
     * back. The put applies only on a match, and the returned timestamp is the one to send with
     * the next put.
     */
    @Authorisation(Authorisation.Type.user)
    @Tag("2")
    @Description({
            "Put named blob into the user account",
            "Blob is updated only if last-known-timestamp matches current timestamp",
            "If last-known-timestamp is null, the blob must not exist"
    })
    @Result({ "Information of whether the request was fulfilled successfully.",
              "This command also returns the timestamp of the last update of this bin." })
    @Example("example")
    @Command("bin-put")
    BinUpdateResult binPut(@Description("The key of the blob") @Param("key") @Example("key") String key,
                           @Description("The blob itself encoded by the client application as text") @Param("value") @Example("value") String value,
                           @Description({
                                   "The last known timestamp of the blob, or null if the blob is being created",
                                   "For new bins the lastknowntimestamp MUST be -1"
                           }) @Param("last-known-timestamp") @Example("1476255765") Long lastKnownTimestamp);

    @Authorisation(Authorisation.Type.user)
    @Command("load")
    @Description("Load data with the specified id")
    @Example("example")
    AccountData load(@Description("The id of the data item") @Param("id") @Example("remote-accounts") String id);

    @Authorisation(Authorisation.Type.user)
    @Command("remove")
    @Description("Remove data item for account with specific id")
    Void remove(@Description("The id of the data item") @Param("id") @Example("remote-accounts") String id);

    /**
     * The value goes in as one string; load returns it wrapped in an AccountData.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("store")
    @Description("Store data item. Specify id and data value.")
    Void store(@Description("The id of the data item") @Param("id") @Example("remote-accounts") String id,
               @Description("The string value of the data item") @Param("data") @Example("1234567890abcdefghi") String data);

    /**
     * Wraps the ordered Action list sent as the batch-update parameter; build one with builder()
     * or the list constructor.
     */
    @Example("")
    static class ActionsBatch {
        /**
         * Starts as a fresh ArrayList, so the no-arg and dummy constructors, and BatchBuilder, can
         * append to it straight away.
         */
        private List<Action> actions = new ArrayList<>();

        public ActionsBatch() {
        }

        /**
         * Ignores its argument and appends three Actions whose key, data and type are all null.
         */
        public ActionsBatch(final String dummy) {
            actions.add(new Action());
            actions.add(new Action());
            actions.add(new Action());
        }

        /**
         * Stores the caller's list itself, not a copy. Later appends through getActions reach that
         * list, and an unmodifiable list rejects them with UnsupportedOperationException.
         */
        public ActionsBatch(final List<Action> actions) {
            this.actions = actions;
        }

        /**
         * Returns the live list, which BatchBuilder appends to directly.
         */
        public List<Action> getActions() {
            return actions;
        }

        public void setActions(final List<Action> actions) {
            this.actions = actions;
        }

        public static BatchBuilder builder() {
            return new BatchBuilder();
        }

        /**
         * Creates one batch at construction. build() hands out that same instance, so calling set
         * or remove after build still changes the batch already returned.
         */
        public static class BatchBuilder {
            private ActionsBatch batch;

            public BatchBuilder() {
                batch = new ActionsBatch();
            }

            /**
             * Appends in call order: set("a","x").remove("b") yields set(a) followed by remove(b).
             * Repeated keys are kept as separate actions.
             */
            public BatchBuilder set(String key, String data) {
                batch.getActions().add(new Action(key, data, Storage.ActionType.set));
                return this;
            }

            /**
             * Removal actions carry null data.
             */
            public BatchBuilder remove(String key) {
                batch.getActions().add(new Action(key, null, Storage.ActionType.remove));
                return this;
            }

            public ActionsBatch build() {
                return batch;
            }
        }
    }

    /**
     * Outcome of bin-put or bin-delete: a result code plus the bin's last-update timestamp.
     */
    @Example("example")
    public static class BinUpdateResult {
        public enum BinResultCode {
            success,
            mismatchingTimestamp
        }

        private BinResultCode resultCode;
        private long timestamp;

        /**
         * Leaves resultCode null and timestamp at 0 until the setters run.
         */
        public BinUpdateResult() {
        }

        /**
         * Ignores its argument and reports success, stamped with the current time in epoch
         * milliseconds from Date.getTime().
         */
        public BinUpdateResult(String unused) {
            resultCode = BinResultCode.success;
            timestamp = new Date().getTime();
        }

        public BinUpdateResult(final BinResultCode resultCode, final long timestamp) {
            this.resultCode = resultCode;
            this.timestamp = timestamp;
        }

        public BinResultCode getResultCode() {
            return resultCode;
        }

        public void setResultCode(final BinResultCode resultCode) {
            this.resultCode = resultCode;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(final long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * One named blob. The timestamp is a primitive long, so it defaults to 0 and can never be
     * null.
     */
    @Example("example")
    public static class BinBlob {
        private String key;
        private String value;
        private long timestamp;

        public BinBlob() {
        }

        /**
         * Reuses the key as the value and stamps the current time; new BinBlob("k") gives key "k"
         * and value "k".
         */
        public BinBlob(final String key) {
            this.key = key;
            this.value = key;
            this.timestamp = new Date().getTime();
        }

        public BinBlob(final String key, final String value, final long timestamp) {
            this.key = key;
            this.value = value;
            this.timestamp = timestamp;
        }

        public String getKey() {
            return key;
        }

        public void setKey(final String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(final String value) {
            this.value = value;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(final long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * One page of blobs plus the cursor to pass to the next bin-get-all or bin-list call.
     */
    @Example("example")
    public static class BinPagedResult {
        private List<BinBlob> blobs;
        private String cursor;

        /**
         * Leaves blobs null, unlike the String constructor, so check for null before iterating.
         */
        public BinPagedResult() {
        }

        /**
         * Ignores its argument and gives an empty page with a null cursor.
         */
        public BinPagedResult(String unused) {
            this.blobs = new ArrayList<>();
            this.cursor = null;
        }

        /**
         * Keeps the given list reference as is, without copying it.
         */
        public BinPagedResult(final List<BinBlob> blobs, final String cursor) {
            this.blobs = blobs;
            this.cursor = cursor;
        }

        public List<BinBlob> getBlobs() {
            return blobs;
        }

        public void setBlobs(final List<BinBlob> blobs) {
            this.blobs = blobs;
        }

        public String getCursor() {
            return cursor;
        }

        public void setCursor(final String cursor) {
            this.cursor = cursor;
        }
    }

    /**
     * One batch step made of a key, data and type. Removals built by BatchBuilder carry null data.
     */
    @Example("key")
    public static class Action {
        private String key;
        private String data;
        private ActionType type;

        public Action() {
        }

        /**
         * Sets only the key; data and type stay null.
         */
        public Action(final String key) {
            this.key = key;
        }

        public Action(final String key, final String data, final ActionType type) {
            this.key = key;
            this.data = data;
            this.type = type;
        }

        public String getData() {
            return data;
        }

        public void setData(final String data) {
            this.data = data;
        }

        public String getKey() {
            return key;
        }

        public void setKey(final String key) {
            this.key = key;
        }

        public ActionType getType() {
            return type;
        }

        public void setType(ActionType type) {
            this.type = type;
        }

        /**
         * Prints type and key but omits data: a set on key "a" prints "set(a)", and a no-arg
         * Action prints "null(null)".
         */
        @Override
        public String toString() {
            return type + "(" + key + ")";
        }
    }

    /**
     * As a member of an interface it is implicitly public and static. Its two constants match
     * BatchBuilder's set and remove methods.
     */
    enum ActionType {
        set, remove
    }
}
