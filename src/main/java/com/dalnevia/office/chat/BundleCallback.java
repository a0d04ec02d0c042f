package com.dalnevia.office.chat;

import android.net.Uri;
import android.text.TextUtils;

import com.fenlerel.connect.common.beans.GroupProfile;
import com.fenlerel.connect.common.io.ApiException;
import com.mb.login.ApiCallback;
import com.dalnevia.office.analytics.Analytics;

/**
 * The answer to sharing a bundle's files: once the chat has the files, the text that came with
 * them is sent as a message to the same chat and the send is logged; then the caller's callback
 * hears the answer.
 */
final class BundleCallback implements ApiCallback<GroupProfile> {

    private final Uri localFileUrl;
    private final String text;
    private final int participantCount;
    private final String flurrySource;
    private final boolean isHttp;
    private final ApiCallback<GroupProfile> callback;

    BundleCallback(Uri localFileUrl, String text, int participantCount, String flurrySource, boolean isHttp, ApiCallback<GroupProfile> callback) {
        this.localFileUrl = localFileUrl;
        this.text = text;
        this.participantCount = participantCount;
        this.flurrySource = flurrySource;
        this.isHttp = isHttp;
        this.callback = callback;
    }

    @Override
    public void onSuccess(GroupProfile result) {
        if (result != null && !TextUtils.isEmpty(text)) {
            ChatActions.sendTextNotice(result.getId(), text);
        }
        Analytics.event("send_file_to_chat")
                .param("source", flurrySource)
                .param("http", String.valueOf(isHttp))
                .param("participants", String.valueOf(participantCount))
                .param("local", String.valueOf(localFileUrl != null && "file".equals(localFileUrl.getScheme())))
                .send();
        if (callback != null)
            callback.onSuccess(result);
    }

    @Override
    public void onError(ApiException exception) {
        if (callback != null)
            callback.onError(exception);
    }
}
