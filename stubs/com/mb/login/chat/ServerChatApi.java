package com.mb.login.chat;

import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.GroupEventsList;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.fenlerel.connect.common.beans.ListEventsFilter;
import com.fenlerel.connect.common.beans.PaginatedResults;
import com.fenlerel.connect.common.files.FileId;
import com.mb.login.ApiCall;
import com.mb.login.RequestCall;

import java.util.Map;
import java.util.Set;

/**
 * Chat service client stand-in: ChatApi as commands (ChatCommands) to the stand-in server.
 */
public final class ServerChatApi implements ChatApi
    {
    @Override
    public ApiCall<GroupProfile> getChat(final long chatId)
        {
        return getGroup(chatId);
        }

    @Override
    public ApiCall<GroupProfile> getGroup(final long chatId)
        {
        return RequestCall.of(ChatCommands.class, c -> c.getGroup(chatId));
        }

    @Override
    public ApiCall<PaginatedResults<GroupProfile>> listGroups()
        {
        return RequestCall.of(ChatCommands.class, c -> c.listGroups());
        }

    @Override
    public ApiCall<GroupEventsList> listEvents(final long chatId, final ListEventsFilter filter)
        {
        return RequestCall.of(ChatCommands.class, c -> c.listEvents(chatId, filter));
        }

    @Override
    public ApiCall<GroupProfile> sendMessage(final long chatId, final String text, final Map<String, String> metadata)
        {
        return RequestCall.of(ChatCommands.class, c -> c.sendMessage(chatId, text, metadata));
        }

    @Override
    public ApiCall<GroupProfile> shareFilesWithAccounts(final Set<AccountProfile> accounts, final Set<FileId> fileIds, final Map<String, String> metadata)
        {
        return RequestCall.of(ChatCommands.class, c -> c.shareFilesWithAccounts(accounts, fileIds, metadata));
        }

    /** The "group" of one account (its id): the personal chat with it. */
    @Override
    public ApiCall<GroupProfile> shareFilesWithGroup(final String accountId, final Set<FileId> fileIds, final Map<String, String> metadata)
        {
        final Set<AccountProfile> accounts = java.util.Collections.singleton(new AccountProfile(accountId, null, null));
        return RequestCall.of(ChatCommands.class, c -> c.shareFilesWithAccounts(accounts, fileIds, metadata));
        }

    @Override
    public ApiCall<GroupProfile> shareFilesInChat(final Long chatId, final Set<FileId> fileIds, final Map<String, String> metadata)
        {
        return RequestCall.of(ChatCommands.class, c -> c.shareFilesInChat(chatId, fileIds, metadata));
        }

    @Override
    public ApiCall<GroupProfile> removeEvents(final long chatId, final Set<Long> eventIds)
        {
        return RequestCall.of(ChatCommands.class, c -> c.removeEvents(chatId, eventIds));
        }

    @Override
    public ApiCall<GroupProfile> removeFiles(final long chatId, final Set<FileId> fileIds)
        {
        return RequestCall.of(ChatCommands.class, c -> c.removeFiles(chatId, fileIds));
        }

    @Override
    public ApiCall<GroupProfile> muteChat(final long chatId)
        {
        return RequestCall.of(ChatCommands.class, c -> c.mute(chatId, true));
        }

    @Override
    public ApiCall<GroupProfile> unmuteChat(final long chatId)
        {
        return RequestCall.of(ChatCommands.class, c -> c.mute(chatId, false));
        }

    @Override
    public ApiCall<Void> blockUser(final String userId, final boolean block)
        {
        return RequestCall.of(ChatCommands.class, c -> c.blockUser(userId, block));
        }

    @Override
    public ApiCall<Void> cancelUpload(final long chatId, final long eventId)
        {
        return RequestCall.of(ChatCommands.class, c -> c.cancelUpload(chatId, eventId));
        }

    @Override
    public ApiCall<Void> leaveChat(final long chatId)
        {
        return RequestCall.of(ChatCommands.class, c -> c.leave(chatId));
        }
    }
