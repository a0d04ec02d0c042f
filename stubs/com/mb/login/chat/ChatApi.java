package com.mb.login.chat;

import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.fenlerel.connect.common.files.FileId;
import com.mb.login.ApiCall;

import java.util.Map;
import java.util.Set;

/**
 * Chat service client stand-in: the chats of the signed-in account, on the stand-in server (its
 * ChatCommands). LoginManager2 hands one out to a signed-in user.
 */
public interface ChatApi
    {
    ApiCall<GroupProfile> getChat(long chatId);

    ApiCall<GroupProfile> getGroup(long chatId);

    /** The signed-in account's chats. */
    ApiCall<com.fenlerel.connect.common.beans.PaginatedResults<GroupProfile>> listGroups();

    /** The chat's events between the filter's dates (null: all), newest first. */
    ApiCall<com.fenlerel.connect.common.beans.GroupEventsList> listEvents(long chatId, com.fenlerel.connect.common.beans.ListEventsFilter filter);

    ApiCall<GroupProfile> sendMessage(long chatId, String text, Map<String, String> metadata);

    ApiCall<GroupProfile> shareFilesWithAccounts(Set<AccountProfile> accounts, Set<FileId> fileIds, Map<String, String> metadata);

    ApiCall<GroupProfile> shareFilesWithGroup(String groupId, Set<FileId> fileIds, Map<String, String> metadata);

    ApiCall<GroupProfile> shareFilesInChat(Long chatId, Set<FileId> fileIds, Map<String, String> metadata);

    ApiCall<GroupProfile> removeEvents(long chatId, Set<Long> eventIds);

    ApiCall<GroupProfile> removeFiles(long chatId, Set<FileId> fileIds);

    ApiCall<GroupProfile> muteChat(long chatId);

    ApiCall<GroupProfile> unmuteChat(long chatId);

    ApiCall<Void> blockUser(String userId, boolean block);

    ApiCall<Void> cancelUpload(long chatId, long eventId);

    ApiCall<Void> leaveChat(long chatId);
    }
