package com.mb.login.api;

import com.fenlerel.connect.common.api.Profile;
import com.fenlerel.connect.common.beans.GroupProfile;
import com.fenlerel.connect.common.beans.UserProfile;
import com.mb.login.ApiCall;
import com.mb.login.RequestCall;
import com.mb.login.chat.ChatCommands;

import java.util.Set;

/**
 * Sign-in library stand-in: the signed-in account's own calls: its profile, and adding people to
 * one of its chats.
 */
public final class AccountApi
    {
    public ApiCall<UserProfile> getAccount()
        {
        return RequestCall.of(Profile.class, p -> p.loadUserProfile());
        }

    public ApiCall<GroupProfile> addMembers(final Long chatId, final Set<String> accountIds)
        {
        return RequestCall.of(ChatCommands.class, c -> c.addMembers(chatId, accountIds));
        }
    }
