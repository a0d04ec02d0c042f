/*
 * Contract shared by message-center entries, covering type, timestamp, display text and icon, read
 * state, whether the entry counts toward the counter, and popup and agitation-bar visibility and
 * dismissal. As Serializable types, entries are also annotated for Jackson: the type is written
 * under "type", while the icon and text getters are excluded.
 */
package com.dalnevia.office.fragment.msgcenter;

import android.graphics.drawable.Drawable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public interface IMessageCenterType extends Serializable {

	/**
	 * Each entry class returns one fixed value; IntroMessage uses intro, DidYouKnowMessage uses
	 * did_you_know and CustomMessage uses custom.
	 */
	public static enum Type {
		intro, update, what_is_new, did_you_know, custom
	}

	@JsonProperty("type")
	public abstract Type getType();

	public abstract long getTimestamp();

	@JsonIgnore
	public abstract int getIconResource();

	@JsonIgnore
	public abstract String getTitle();

	@JsonIgnore
	public abstract String getSubtitle();

	public abstract void markAsRead(boolean read);

	public abstract boolean isRead();

	public abstract boolean incrementsCounter();

	public boolean isClosedInAgitationBar();

	public void setClosedInAgitationBar(boolean value);

	public boolean shouldShowInPopup();

	public void setShownInMessagePopup(boolean value);

	public boolean shouldShowInAgitationBar();

	@JsonIgnore
	public String getAgitationBarMessage();

	public String getFormattedDate();

	public void setFormattedDay(String date);

	@JsonIgnore
	Drawable getIcon();
}
