package com.mb.login.chat;

import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.GroupEventsList;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.fenlerel.connect.common.beans.ListEventsFilter;
import com.fenlerel.connect.common.beans.PaginatedResults;
import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.Param;
import com.fenlerel.connect.common.io.Path;

import java.util.Map;
import java.util.Set;

/**
 * Chat service stand-in: the chat commands ("groups") that the stand-in ChatApi sends and the
 * stand-in server answers; the maker's own names for them can't be had. A chat (group) has
 * members and events (messages, shared files, members added, events removed), newest last.
 */
@Path("groups")
public interface ChatCommands {
    @Command("get")
    GroupProfile getGroup(@Param("id") Long chatId);

    @Command("list")
    PaginatedResults<GroupProfile> listGroups();

    /** The chat's events between the filter's dates, newest first. */
    @Command("events")
    GroupEventsList listEvents(@Param("id") Long chatId, @Param("filter") ListEventsFilter filter);

    @Command("send-message")
    GroupProfile sendMessage(@Param("id") Long chatId, @Param("text") String text, @Param("metadata") Map<String, String> metadata);

    /** Shares the files in the personal chat with one account, or a new group chat with several. */
    @Command("share-with-accounts")
    GroupProfile shareFilesWithAccounts(@Param("accounts") Set<AccountProfile> accounts, @Param("files") Set<FileId> fileIds,
                                        @Param("metadata") Map<String, String> metadata);

    @Command("share-in-chat")
    GroupProfile shareFilesInChat(@Param("id") Long chatId, @Param("files") Set<FileId> fileIds, @Param("metadata") Map<String, String> metadata);

    @Command("add-members")
    GroupProfile addMembers(@Param("id") Long chatId, @Param("accounts") Set<String> accountIds);

    @Command("remove-events")
    GroupProfile removeEvents(@Param("id") Long chatId, @Param("events") Set<Long> eventIds);

    @Command("remove-files")
    GroupProfile removeFiles(@Param("id") Long chatId, @Param("files") Set<FileId> fileIds);

    @Command("mute")
    GroupProfile mute(@Param("id") Long chatId, @Param("mute") Boolean mute);

    @Command("block")
    Void blockUser(@Param("account") String accountId, @Param("block") Boolean block);

    @Command("cancel-upload")
    Void cancelUpload(@Param("id") Long chatId, @Param("event") Long eventId);

    @Command("leave")
    Void leave(@Param("id") Long chatId);
}
