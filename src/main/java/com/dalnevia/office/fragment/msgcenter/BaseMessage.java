/*
 * Holds the state every message-center message shares and sets how messages are mapped to JSON
 * with Jackson. Fields are detected directly, getters and setters are ignored, and the existing
 * "type" property picks one of five subclasses when a message is read back. Subclasses supply the
 * type, icon, title, subtitle and tracking key. The defaults here make a message count toward the
 * unread counter but show in neither the popup nor the agitation bar, whose text falls back to the
 * subtitle.
 */
package com.dalnevia.office.fragment.msgcenter;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fenlerel.android.AppContext;

/**
 * The stored state every message-center message shares. Messages are kept as JSON: all fields
 * that are not transient are written, and "type" (IMessageCenterType.Type) picks the class when
 * read back.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
        // Maps each "type" name to its class. A new subclass needs an entry here before a stored
        // message of that kind can be read back.
        @JsonSubTypes.Type(value = IntroMessage.class, name = "intro"),
        @JsonSubTypes.Type(value = UpdateMessage.class, name = "update"),
        @JsonSubTypes.Type(value = WhatIsNewMessage.class, name = "what_is_new"),
        @JsonSubTypes.Type(value = DidYouKnowMessage.class, name = "did_you_know"),
        @JsonSubTypes.Type(value = CustomMessage.class, name = "custom")})
public abstract class BaseMessage implements IMessageCenterType {

    private static final long serialVersionUID = 1L;

    private long timestamp;
    private boolean read;
    private boolean closedInAgitationBar;
    private boolean shownInMessagePopup;
    // Not stored. It is null after a message is read back until setFormattedDay fills it again.
    private transient String formattedDate;

    /** The remote-config key that switches tracking of this kind of message on. */
    protected abstract String getTrackTagManagerKey();

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void markAsRead(boolean read) {
        this.read = read;
    }

    @Override
    public boolean isRead() {
        return read;
    }

    // Every message adds to the unread counter unless a subclass overrides this.
    @Override
    public boolean incrementsCounter() {
        return true;
    }

    @Override
    public boolean isClosedInAgitationBar() {
        return closedInAgitationBar;
    }

    @Override
    public void setClosedInAgitationBar(boolean value) {
        closedInAgitationBar = value;
    }

    @Override
    public boolean shouldShowInPopup() {
        return false;
    }

    @Override
    public void setShownInMessagePopup(boolean value) {
        shownInMessagePopup = value;
    }

    @Override
    public boolean shouldShowInAgitationBar() {
        return false;
    }

    // Messages without their own agitation-bar text reuse the subtitle.
    @Override
    public String getAgitationBarMessage() {
        return getSubtitle();
    }

    /** Conditions checked each time the message is about to show. */
    @JsonIgnore
    public boolean isValidInRuntime() {
        return true;
    }

    @Override
    public String getFormattedDate() {
        return formattedDate;
    }

    @Override
    public void setFormattedDay(String date) {
        formattedDate = date;
    }

    @Override
    public Drawable getIcon() {
        // Resolved on each call from getIconResource through the application context; this class
        // caches nothing.
        return ContextCompat.getDrawable(AppContext.get(), getIconResource());
    }

    @Override
    public String toString() {
        // Shows only the type, timestamp and read flag; the other stored flags are left out.
        return getClass().getSimpleName() + "(type:" + getType() + " timestamp:" + timestamp + " read:" + read + ")";
    }
}
