/*
 * Declares the service's file operations as an annotated contract with no logic of its own. Every
 * method carries a Command string and a user-level Authorisation marker, and every argument is
 * named with Param; most methods also add Description, Result, Example and Tag metadata. Files and
 * directories are addressed by FileId values. Listing and search methods take ListOptions and
 * return a Pager with a cursor. Copy-style operations either finish within the call or return a
 * Long operation ID that progress accepts. Streamed uploads take ordered calls: streamCreate
 * returns an upload URL, the client sends data there, then streamCommit finalises the temporary
 * file.
 */
package com.fenlerel.connect.common.api;

import com.fenlerel.connect.common.files.DataType;
import com.fenlerel.connect.common.files.Details;
import com.fenlerel.connect.common.files.FileFilter;
import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.files.FileOpProgress;
import com.fenlerel.connect.common.files.FileResult;
import com.fenlerel.connect.common.files.FilesStorage;
import com.fenlerel.connect.common.files.ListOptions;
import com.fenlerel.connect.common.files.Pager;
import com.fenlerel.connect.common.files.ResolveConflicts;
import com.fenlerel.connect.common.files.Revision;
import com.fenlerel.connect.common.files.StreamCreateRequest;
import com.fenlerel.connect.common.files.StreamCreateResponse;
import com.fenlerel.connect.common.files.StreamStatus;
import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;
import com.fenlerel.connect.common.io.Result;
import com.fenlerel.connect.common.io.Tag;
import com.fenlerel.connect.common.io.Transactionless;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The whole interface is annotated with the path value files. No two methods share a Command
 * string, so each method can be told apart by its command even where Java method names repeat.
 */
@Path("files")
public interface Files {

    /**
     * Unlike the stream-create and stream-commit pair, the whole content travels inside this call
     * as one base64 string, so the payload is about four thirds of the raw byte count. Unlike most
     * commands here, this one has no Tag.
     */
    @Result({"Information about the newly created file, ",
            "like ID and others."})
    @Description({
            "Creates a file in Google Cloud Storage. ",
            "Contents are provided directly ",
            "to the API and are not streamed."
    })
    @Command("quick-file")
    @Authorisation(Authorisation.Type.user)
    FileResult quickFile(@Param("parent")
                         @Description({
                                 "Parent directory ID. If this parameter is null, ",
                                 "the root directory of the requester's account will be used."
                         }) FileId parent,
                         @Param("name") @Description("Name of the file") String name,
                         @Param("content-type")
                         @Description("Content type of the newly created file") String contentType,
                         @Param("content")
                         @Description("File content's bytes, encoded in base64") String content);

    /**
     * The trailing slash is part of the name contract, as the dir1/ example shows. With parent
     * test and name dir1/, the returned FileResult holds the key of the new directory.
     */
    @Example("test")
    @Result("Returns FileResult object containing the key of the new directory.")
    @Description({
            "Create new directory inside 'parent' directory",
            "Parent id is represented by the account ID and parent directory key",
            "Parent id might be 'root' - root is represented by the account ID and null (or empty) parent directory key",
            "Name of the directory should end with '/', otherwise an error will be thrown",
            "Returns FileResult object containing the key of the new directory",
    })
    @Command("mkdir")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    FileResult mkdir(@Param("parent") @Description("Parent ID. ID consists of owner ID and directory key.") @Example("test") FileId parent,
                     @Param("name") @Description("Name of the directory.") @Example("dir1/") String name);

    /**
     * Takes only a source and a destination, so a name clash simply fails. The move-to-adv
     * overload adds a DeduplicateStrategy to choose between failing, overriding or duplicating
     * instead.
     */
    @Description({
            "Moves a file to another directory. ",
            "This action, does not create a new revision for the file. ",
            "Throws error if: ",
            "1. The user does not have read access to the source. ",
            "2. The user does not have write access to the destination. ",
            "3. The source and destination do not belong to the same account. ",
            "4. File already exists. ",
            "5. Destination is not a directory."
    })
    @Result("Information about the moved file")
    @Example("")
    @Command("move-to")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    FileResult moveTo(@Param("src") @Description("The ID of the file which to copy.") FileId src,
                      @Param("dst") @Description("ID of the destination folder.") FileId dst);

    /**
     * Returns the copied file's FileResult within the same call. The files-copy and files-copy-adv
     * commands instead return a Long operation ID to poll through progress. Name conflicts are
     * settled by the DeduplicateStrategy argument.
     */
    @Authorisation(Authorisation.Type.user) @Tag("4")
    @Command("files-copy-now")
    @Example("")
    FileResult copyNow(@Param("src") FileId src,
                       @Param("dst") FileId dst,
                       @Param("strategy") DeduplicateStrategy strategy);

    /**
     * The only copy variant that lets the caller choose the destination name. It settles clashes
     * with ResolveConflicts rather than DeduplicateStrategy. The returned Long is the value to
     * pass as the operation argument of progress.
     */
    @Description({
            "Creates a scheduled task, for copying a file."
    })
    @Command("files-copy")
    @Example("")
    @Result({"File operation ID, ", "which can be used to get progress of the operation"})
    @Authorisation(Authorisation.Type.user) @Tag("4")
    Long copy(@Param("src") @Description("The ID of the file which to copy.") FileId src,
              @Param("dst") @Description("ID of the destination folder.") FileId dst,
              @Param("name") @Description("Destination File Name") String newName,
              @Param("strategy") @Description("Tells the API, what to do in case of conflicts") ResolveConflicts strategy);

    /**
     * Java distinguishes this overload from the four-argument copy by its parameter list, and the
     * separate files-copy-adv command string distinguishes it by name. It takes no destination
     * name and, like the other copy, returns an operation ID for progress.
     */
    @Authorisation(Authorisation.Type.user) @Tag("4")
    @Command("files-copy-adv")
    @Example("")
    Long copy(@Param("src") FileId src,
              @Param("dst") FileId dst,
              @Param("strategy") DeduplicateStrategy strategy);

    /**
     * Takes the same pair of IDs as move-to, plus a DeduplicateStrategy. Both overloads share the
     * Java name moveTo, so only the command string separates them when commands are addressed by
     * name.
     */
    @Authorisation(Authorisation.Type.user) @Tag("4")
    @Command("move-to-adv")
    @Example("")
    FileResult moveTo(@Param("src") FileId src,
                      @Param("dst") FileId dst,
                      @Param("strategy") DeduplicateStrategy strategy);

    /**
     * Returns boxed Void, so an implementation can only return null, and success is signalled by
     * the absence of an error. The access value uses the same read, write or none vocabulary as
     * share-to-group.
     */
    @Example("")
    @Result("None")
    @Description({"Shares a file/directory with another user. ",
            "Error is thrown if the user making the request ",
            "is not owner of the file."})
    @Command("share")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    Void share(@Param("id") @Description("File/Directory ID") @Example("") FileId id,
               @Param("account") @Description({
                       "The account id of the user with which ",
                       "the resource is going to be shared with. ",
                       "This parameter can be, id of an account ",
                       "that doesn't exist yet."
               }) @Example("")
               String account,
               @Param("access") @Description({
                       "The access rights, which to be given to the other user. ",
                       "Valid values are: read, write and none."
               }) @Example("")
               String access);

    /**
     * A single command covers both directions: share true makes the file public and false reverses
     * it. The flag is a primitive boolean, so unlike the boxed parameters elsewhere it can never
     * be null.
     */
    @Description("Shares publicly a file")
    @Example("")
    @Result("None")
    @Command("share-publicly")
    @Authorisation(Authorisation.Type.user)
    Void sharePublicly(@Param("id")
                     @Description("Identifier of the file to be shared.")
                     @Example("test") FileId id,
                     @Param("share")
                     @Description("Share/unshare")
                     @Example("true") boolean share);

    /**
     * Returns every revision in one List with no cursor. The list-revisions command serves the
     * same kind of data through a Pager driven by ListOptions.
     */
    @Description("Retrieves all revisions of a file/directory")
    @Example("")
    @Result({"List of revisions. Each revision in the list contains id, ",
            "creation date, file size of the file in this revision, ",
            "file uploader and others"})
    @Command("revisions")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    List<Revision> revisions(@Param("id") @Description("File/Directory ID") @Example("") FileId id);

    /**
     * Group counterpart of share. The target is a numeric Long group ID rather than an account
     * string, and like share it returns boxed Void.
     */
    @Description("Shares a file with a group")
    @Example("")
    @Result("None")
    @Command("share-to-group")
    @Authorisation(Authorisation.Type.user)
    Void shareToGroup(@Param("id")
                      @Description("Identifier of the file to be shared.")
                      @Example("test") FileId id,
                      @Param("group")
                      @Description("Id of the group.")
                      @Example("2") Long group,
                      @Param("access")
                      @Description("Either read, write or none")
                      @Example("write") String access);

    /**
     * Returns only a Boolean, so a caller that needs the updated file afterwards must make a
     * second call. Alternatively, rename-with-result takes the same id and new-name parameters and
     * returns a FileResult.
     */
    @Description({
            "Renames a file. Throws error ",
            "if the user making the request does not have write permissions. ",
            "Throws error if file name contains invalid characters. ",
            "Invalid characters are: / \"? * : | < > ?\\.",
            "Other filename validations are performed too."
    })
    @Command("rename")
    @Result("True if no error is thrown.")
    @Example("")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    Boolean fileRename(@Param("id") @Description("File/Directory ID") @Example("") FileId id,
                       @Param("new-name") @Description("New name of the file.") @Example("") String name);

    /**
     * Only the keys name and contentType have a described effect, and each is optional. A map
     * holding only contentType changes the type and leaves the name as it was.
     */
    @Description({
            "Renames a file and/or changes it's content type. ",
            "Throws error if the user does not have write access to file. ",
            "Throws error if a file with this name already exists. ",
            "Throws error if filename is invalid."
    })
    @Result("True if no errors are thrown.")
    @Example("")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    @Command("generic-rename")
    Boolean genericFileRename(@Param("id") @Description("File/Directory ID") FileId id,
                              @Param("map")
                              @Description({"If map contains \"name\" as key, ",
                                      "the file is renamed to the value of that key-value pair. ",
                                      "If map contains \"contentType\" as key, ",
                                      "the content type of the file is changed to the value ",
                                      "of this key-value pair."
                              })
                              @Example("") Map<String, String> map);

    /**
     * Returns the same FileResult type that most mutating commands produce. Callers can use it to
     * refresh a file's view after an operation that returned only a Boolean or Void.
     */
    @Example("")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    @Command("file-result")
    @Description("Retrieves details for a file or directory.")
    @Result({"Details about the file/directory. Details include Parent ID, ",
            "description of the head revision of the file/directory, revision count, ",
            "head revision of the file and others"})
    FileResult fileResult(@Param("id") @Description("File ID.") @Example("") FileId id);

    /**
     * The only method marked Transactionless. It returns Details, which holds owner, permissions
     * and metadata, rather than the revision-oriented FileResult that file-result gives.
     */
    @Description("Retrieves detail for a file or directory.")
    @Result("Details about the file/directory. Details include the owner, permissions and metadata.")
    @Example("")
    @Command("details")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    @Transactionless
    Details details(@Param("id") @Description("File ID. The file ID consists of owner ID and file/directory key.")
                    @Example("") FileId id);

    /**
     * Deleting a directory also removes its contents, so one call can remove a whole subtree. The
     * Boolean carries nothing beyond success, since failure is reported as an error.
     */
    @Description({
            "Delete file or directory and it's contents. ",
            "Throws error if the user does not have write access to the resource."
    })
    @Command("delete")
    @Result("Always true, if no error is thrown.")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    Boolean fileDelete(@Param("id") @Description("File/Directory ID") @Example("") FileId id,
                       @Param("revision") @Example("") @Description("This parameter is not used for now.")
                       String revision);

    /**
     * Paged, non-recursive listing: ListOptions sets the starting point, ordering and page size,
     * and the returned Pager holds the cursor for the next request. The commands list-dirs,
     * list-recursive, lss and search follow the same Pager and ListOptions pattern.
     */
    @Description({
            "Retrieves information about the requested files."
    })
    @Result({
            "Information about a set of files. ",
            "This method also returns a cursor for pagination purposes. ",
            "It will only return files that are directly in the root directory ",
            " - the method is not recursive."
    })
    @Example("")
    @Command("list")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    Pager<FileResult> list(
            @Param("root") @Example("")
            @Description("Will search only in this directory and will throw error if this directory is not found.")
            FileId parent,
            @Param("options") @Example("")
            @Description({
                    "Information about which result to start from, ",
                    "how to order the results and how much results to return."
            })
            ListOptions options);

    /**
     * Takes the same root and options parameters as list, so a ListOptions value built for list
     * can be reused here.
     */
    @Description({
            "Used the same way as the method list with the same parameters",
            "Results contain only folders; Files are skipped"
    })
    @Example("")
    @Command("list-dirs")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    Pager<FileResult> listDirs(
            @Param("root") @Example("") FileId parent, @Param("options") @Example("")
            ListOptions options);

    /**
     * Takes no directory ID because it covers everything shared with the caller. A shared
     * directory appears only once, so its children can be fetched with list using that directory's
     * FileId.
     */
    @Description({
            "Retrieves the files/directories that are shared ",
            "with the user, who is making the request. ",
            "If a directory and it's contents is shared with the user, ",
            "this call will return only the directory."
    })
    @Result("A list of the shared files/directories and cursor for pagination purposes.")
    @Example("")
    @Command("lss")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    Pager<FileResult> listShared(@Param("options")
                                 @Description("Options about order, staring result and result size.")
                                 @Example("") ListOptions options);

    /**
     * The search is recursive and case-insensitive. A filter word such as mydocument would
     * therefore also match MyDocument at any depth below root. The FileFilter argument carries the
     * match criteria.
     */
    @Description({
            "Searches for files/folders containing a word. ",
            "This search is not case-sensitive. ",
            "This search is recursive."
    })
    @Result("Search results and cursor for getting the next set of results.")
    @Command("search")
    @Example("Search recursively inside a directory")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    Pager<FileResult> search(@Param("root") @Example("")
                             @Description("Directory in which to search for the files")
                             FileId dir,
                             @Param("filter") @Example("mydocument") FileFilter filter,
                             @Param("options")
                             @Description("Options about order, staring result and result size.")
                             @Example("") ListOptions options);

    /**
     * Recursive counterpart of list with the same ListOptions paging. A large tree can be walked
     * page by page through the returned cursor instead of calling list once per directory.
     */
    @Description("Retrieves information about the requested files.")
    @Result({
            "Information about a set of files and a cursor string",
            " for further queries. ",
            "This method is recursive."
    })
    @Command("list-recursive")
    @Example("")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    Pager<FileResult> listRecursive(
            @Param("root")
            @Example("")
            @Description("Root directory to search in.") FileId root,
            @Param("options") @Example("") @Description({
                    "Information about which result to start from, ",
                    "how to order the results and how much results to return."
            }) ListOptions options);

    /**
     * Resolves a path relative to the given parent folder, and reports absence as an error rather
     * than as null. Callers that only test whether a file exists must handle that error.
     */
    @Description({
            "Retrieves information about a file by provided parent and path of the file.",
            "Throws an error if the file is not found."
    })
    @Example("")
    @Result("Information about the searched for file.")
    @Command("find")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    FileResult find(@Param("parent") @Example("") @Description("Parent ID") FileId folder,
                    @Param("name") @Description("Path of the searched for file.")
                    @Example("") String name);

    /**
     * Takes a bare key string with no owner part, whereas a FileId, as mkdir describes it,
     * combines an owner ID with a key.
     */
    @Description("Finds a file by it's key.")
    @Example("")
    @Result("Information about the file.")
    @Command("find-by-key")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    FileResult findByKey(@Param("key") @Description("File key") @Example("") String key);

    /**
     * Each URL is tied to one revision, one DataType and one expiry Date. Fetching both the
     * thumbnail and the binary of the same file therefore takes two calls.
     */
    @Description("Builds URL for a requested file/directory.")
    @Result("URL of the requested resource.")
    @Example("")
    @Command("url")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    String url(@Param("id") @Description("File/Directory ID") @Example("") FileId id,
               @Param("revision") @Description("Revision of requested file")
               @Example("") String revision,
               @Param("type") @Description("Either thumbnail or binary file")
               @Example("") DataType type,
               @Param("expires") @Description("The date when the URL will expire")
               @Example("") Date expires);

    /**
     * First step of a streamed upload. The response carries the temporary file's ID, upload URL,
     * chunk size, method and revision, and that ID and revision are the values stream-commit takes
     * later. Tag 1 is shared by the other stream commands.
     */
    @Command("stream-create")
    @Result({
            "Returns object containing ID and URL of the temporary resource, ",
            "chunk size. Object contains method field which is always POST for now, ",
            "and file revision"})
    @Description({
            "Creates a stream in Google Cloud Storage ",
            "and returns an URL to the user. ",
            "This URL can be used by the user, to stream data to GCS. ",
            "Creates the file or uses ",
            "the old one if allowIdxRename=false"
    })
    @Authorisation(Authorisation.Type.user) @Tag("1")
    StreamCreateResponse streamCreate(@Param("request")
                                      @Description({
                                              "The request that the user should provide. It contains ",
                                              "new file name, description, parent directory ",
                                              "in which to create the file and other fields."
                                      })
                                      @Example("") StreamCreateRequest stream);

    /**
     * Second step of a streamed upload: id and revision come from the earlier
     * StreamCreateResponse, and stream-type says whether the uploaded bytes were the thumbnail or
     * the file itself. The upload limit is checked here, after the data has been sent, so an
     * over-limit upload is removed at commit time.
     */
    @Command("stream-commit")
    @Result({"Information about the newly created file, ",
            "like ID and others."})
    @Description({
            "When user is done uploading to Google Cloud Storage, ",
            "he should call this command. ",
            "If user has exceeded it's upload limit, this call ",
            "deletes the file and throws error"
    })
    @Example("")
    @Authorisation(Authorisation.Type.user) @Tag("1")
    FileResult streamCommit(@Param("id") @Description("ID of the temporary file")
                            @Example("") FileId id,
                            @Param("revision") @Description("Revision of the temporary file")
                            @Example("") String revision,
                            @Param("stream-type") @Description("Data type of the temporary file. Either \"thumb\" or \"file\"")
                            @Example("") DataType type);

    /**
     * Takes the same inputs as rename but returns the renamed file's FileResult instead of a
     * Boolean, which saves a follow-up file-result call.
     */
    @Command("rename-with-result")
    @Example("")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    FileResult fileRenameWithResult(@Param("id") @Example("") FileId id,
                                    @Param("new-name") @Example("") String name);

    /**
     * Takes the revision as a String, the same form that url and stream-commit use, and returns
     * the file's FileResult.
     */
    @Authorisation(Authorisation.Type.user) @Tag("4")
    @Example("")
    @Command("restore-revision")
    FileResult restoreRevision(@Param("id") @Example("") FileId id, @Param("revision") @Example("") String revision);

    /**
     * Accepts the Long returned by either copy command. Operations submitted by other users may
     * also be queried, so the operation ID is the only input.
     */
    @Authorisation(Authorisation.Type.user)
    @Command("files-op-progress")
    @Description({
            "Retrieves progress information about a task ",
            "the current user or another user has submitted."
    })
    @Result({
            "Object containing information about file operation progress. ",
            "This information includes: ",
            "1. Transferred bytes until now. ",
            "2. Number of transferred files. ",
            "3. Error code if any occurred. ",
            "and others"
    })
    FileOpProgress progress(@Param("operation") @Description("Operation ID, provided when the operation began.")
                            Long operationId);

    /**
     * Paged form of revisions: ListOptions bounds each page, and the returned Pager carries the
     * cursor for the next one.
     */
    @Example("")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    @Command("list-revisions")
    Pager<Revision> listRevisions(@Param("id") @Example("") FileId id,
                                  @Param("options") @Example("") ListOptions options);

    /**
     * Variant of stream-create that also takes a session string. It returns the same
     * StreamCreateResponse type.
     */
    @Example("")
    @Authorisation(Authorisation.Type.user) @Tag("1")
    @Command("stream-create-version")
    StreamCreateResponse streamCreateVersion(@Param("request") @Example("") StreamCreateRequest request, @Param("session") @Example("") String session);

    /**
     * Reports a StreamStatus for an upload identified by its FileId. The return type is boxed
     * Void, so null is the only normal result.
     */
    @Example("")
    @Authorisation(Authorisation.Type.user) @Tag("1")
    @Command("stream-update-status")
    Void streamUpdateStatus(@Param("id") @Example("") FileId id, @Param("status") @Example("") StreamStatus status);

    /**
     * Takes no parameters, unlike every other method here, so the storage figures it returns in
     * FilesStorage cannot refer to a caller-chosen account.
     */
    @Authorisation(Authorisation.Type.user) @Tag("4")
    @Command("storage")
    @Description("Retrieves information about the user's storage.")
    @Result({
            "How many bytes the user have used ",
            "and what is his storage limit"
    })
    @Example("")
    FilesStorage accountStorage();

    /**
     * Returns metadata as a plain String-to-String map, the same shape that meta-set accepts, so a
     * read-modify-write cycle can pass the map straight back.
     */
    @Command("meta-get")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    @Description("Retrieves a file/folder's metadata.")
    @Result("A key-value map containing the new metadata.")
    @Example("")
    Map<String, String> metaGet(@Param("id") @Description("File/Folder ID") @Example("") FileId id);

    /**
     * Returns boxed Void, so success is shown only by the absence of an error.
     */
    @Command("meta-set")
    @Authorisation(Authorisation.Type.user) @Tag("4")
    @Description("Sets metadata for a file or folder.")
    @Result("None")
    @Example("")
    Void metaSet(@Param("id") @Description("ID of the file/folder.") @Example("") FileId id,
                 @Param("meta") @Description("A key-value map containing the new metadata.") @Example("")
                 Map<String, String> metaData);

    /**
     * Conflict policy shared by copyNow, the files-copy-adv copy and the move-to-adv moveTo. The
     * files-copy command uses ResolveConflicts instead.
     */
    enum DeduplicateStrategy {
        /**
         * The constants are lowercase, and Enum.valueOf matches names exactly, so text such as
         * Fail or OVERRIDE maps to no constant.
         */
        fail, override, duplicate
    }
}
