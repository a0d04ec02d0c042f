package com.dalnevia.office.chat;

import android.net.Uri;

import com.fenlerel.connect.common.api.Files;
import com.fenlerel.connect.common.files.FileId;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

/**
 * What is to be sent to a chat: the file (its uri, name and type) or text, the chats it goes to
 * and how. _operation says what _chatIds holds: 1 a Set of accounts (a new chat with them), 2 a
 * String group id, 3 a Long chat id. It travels in intents and pending events, so uris are kept as
 * strings.
 */
public class ChatBundle implements Serializable {

    private static final long serialVersionUID = 1L;

    public Serializable _chatIds;
    public int _operation;
    public int _participantsInNewChat;
    public HashSet<FileId> _fileIds;
    public HashMap<String, String> _metaData;
    public String _message;
    public String _fileName;
    public String _mimeType;
    public String _flurrySource;
    public boolean _isHttp;
    public String _displayNameForOpen;
    /** The cloud location the file is uploaded to, or null for the default upload folder. */
    public String _destinationUri;
    public boolean _resetSharing;
    public boolean _checkThumbUri;
    public String _sessionId;
    public String _headRevision;
    public Files.DeduplicateStrategy _strategy;

    private String _uri;
    private String _targetUri;

    public Uri getUri() {
        return _uri != null ? Uri.parse(_uri) : null;
    }

    public void setUri(Uri uri) {
        _uri = uri != null ? uri.toString() : null;
    }

    /** The uri the document was saved as, when it differs from the one sent. */
    public void setTargetUri(Uri uri) {
        _targetUri = uri != null ? uri.toString() : null;
    }

    /** The chat this bundle goes to when it names one (operation 3), otherwise -1. */
    public long getGroupId() {
        return (_operation == 3 && _chatIds instanceof Long) ? (Long) _chatIds : -1;
    }
}
