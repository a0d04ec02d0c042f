/*
 * Represents one chat event (a text, a file share or another group event) with its sender,
 * timestamp, upload state and a lazily built file-list entry, and formats message dates for
 * display. Items are made either by the public constructor or by Builder, which copies every
 * field. Both paths assign a messageId from the hash of a random UUID string. The class is
 * Serializable so it can sit in Conversation's cached first page; listEntry is transient and is
 * rebuilt by getFileEntry after reading.
 */
package com.dalnevia.office.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;

import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.GroupEventType;
import com.fenlerel.connect.common.files.FileInfo;
import com.fenlerel.connect.common.files.StreamStatus;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.R;
import com.dalnevia.office.filesList.IListEntry;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MessageItem implements Serializable {

    /**
     * Fixed, so serialized pages stay readable by this class for as long as this value is
     * unchanged.
     */
    private static final long serialVersionUID = 480677972526536297L;
    /**
     * Fields are set directly, and build copies them as they stand, including messageId, which a
     * caller in this package may overwrite to match an existing item.
     */
    public static final class Builder {

        public String body;
        public long timestamp;
        AccountProfile sender;
        public  long eventId;
        FileInfo fileInfo;
        boolean removed;
        public GroupEventType eventType;
        List<AccountProfile> accounts;
        IListEntry listEntry;
        int messageId;
        public boolean isPending;
        int uploadProgress;
        boolean isCancelled;
        StreamStatus status;

        public Builder() {
            this.messageId = UUID.randomUUID().toString().hashCode();
        }

        public final MessageItem build() {
            return new MessageItem(this);
        }
    }

    /**
     * Leaves accounts, listEntry, status and the upload fields at their defaults; removed starts
     * false.
     */
    public MessageItem(String body, long timestamp, AccountProfile sender, long eventId, FileInfo fileInfo, GroupEventType eventType) {
        this.body = body;
        this.timestamp = timestamp;
        this.sender = sender;
        this.eventId = eventId;
        this.fileInfo = fileInfo;
        this.removed = false;
        this.eventType = eventType;
        messageId = UUID.randomUUID().toString().hashCode();
    }

    String body;
    public long timestamp;
    public AccountProfile sender;
    public long eventId;
    public FileInfo fileInfo;
    public boolean removed;
    public GroupEventType eventType;
    List<AccountProfile> accounts;
    boolean isPending;
    private boolean isCancelled;
    int uploadProgress;
    public StreamStatus status;
    /**
     * Transient, so it is null after deserialization until getFileEntry rebuilds it.
     */
    private transient IListEntry listEntry;

    /**
     * Conversation.addOrReplaceMessage uses this key to choose between replacing and inserting. It
     * is a random UUID hash, so distinct items match only by chance.
     */
    public int messageId;

    private MessageItem(MessageItem.Builder builder) {
        body = builder.body;
        timestamp = builder.timestamp;
        sender = builder.sender;
        eventId = builder.eventId;
        fileInfo = builder.fileInfo;
        removed = builder.removed;
        eventType = builder.eventType;
        accounts = builder.accounts;
        listEntry = builder.listEntry;
        messageId = builder.messageId;
        isPending = builder.isPending;
        uploadProgress = builder.uploadProgress;
        isCancelled = builder.isCancelled;
        status = builder.status;
    }


    public final boolean isUploading() {
        return status != null && (status == StreamStatus.uploading);
    }

    public final boolean isFailed() {
        return status != null && (status == StreamStatus.failed);
    }

    /**
     * Text messages map to the sending string and file additions to the uploading string; a
     * failure in either maps to the failed string. Any other event type yields 0, meaning no
     * status text.
     */
    public final int getStatusTextResId() {
        final int result;
        if (eventType == GroupEventType.message) {
            if (isFailed()) {
                result = R.string.chats_uploading_failed_message;
            } else {
                result = R.string.chats_sending_message;
            }
        } else if (GroupEventType.containsAddedFiles(eventType)) {
            if (isFailed()) {
                result = R.string.chats_uploading_failed_message;
            } else {
                result = R.string.chats_uploading_message;
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Built on the first call where both fileInfo and sender exist. Until then it stays null, and
     * each later call tries again.
     */
    public final IListEntry getFileEntry() {
        if (listEntry == null && fileInfo != null && sender != null) {
            listEntry = FileEntryFactory.createEntry(sender.getId(), fileInfo);
        }
        return listEntry;
    }

    /**
     * Chooses a format by the date's age relative to now: the same calendar day shows the time,
     * yesterday shows a localized word, the last week shows a weekday name, and anything older
     * shows a date with or without the year. A null date yields an empty string.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatMessageDate(Context context, Date date) {
        if (date == null) {
            return "";
        }
        Calendar todayCalendar = Calendar.getInstance();
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(date);

        int todayYear = todayCalendar.get(Calendar.YEAR);
        int dateYear = dateCalendar.get(Calendar.YEAR);

        int todayMonth = todayCalendar.get(Calendar.MONTH);
        int dateMonth = dateCalendar.get(Calendar.MONTH);

        // These hold the day of the month (Calendar.DATE).
        int todayWeek = todayCalendar.get(Calendar.DATE);
        int dateWeek = dateCalendar.get(Calendar.DATE);

        //if the same day return the time
        final String formattedDate;
        if ((dateYear == todayYear) && (dateMonth == todayMonth) && (dateWeek == todayWeek)) {
            formattedDate = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_TIME);
        } else {
            // Yesterday is matched by year and day of year, so the check holds across month and
            // year boundaries.
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);

            if ((yesterday.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR)) && (yesterday.get(Calendar.DAY_OF_YEAR) == dateCalendar.get(Calendar.DAY_OF_YEAR))) {
                formattedDate = context.getResources().getString(R.string.conditional_formatting_dates_occurring_yesterday);
            } else { //check if it is within 7 days period
                // The window starts at midnight six days ago and ends at the current instant, so a
                // future date falls through to the date formats.
                Calendar sevenDaysBefore = Calendar.getInstance();
                sevenDaysBefore.add(Calendar.DAY_OF_YEAR, -6);
                sevenDaysBefore.set(Calendar.HOUR_OF_DAY, 0);
                sevenDaysBefore.set(Calendar.MINUTE, 0);
                sevenDaysBefore.set(Calendar.SECOND, 0);

                long timestampToCheck = dateCalendar.getTimeInMillis();
                if ((sevenDaysBefore.getTimeInMillis() < timestampToCheck)
                        && (timestampToCheck < todayCalendar.getTimeInMillis())) {
                    // The pattern EEEE gives the full weekday name in the default locale.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE");
                    formattedDate = dateFormat.format(dateCalendar.getTime());
                } else { // older than a week
                    final int lastYear = todayYear - 1;

                    // True when the date is a year or more in the past, matched on month and day.
                    // For example, if today is day 10 of month 5 in year Y, then day 10 of month 5
                    // in Y-1 shows the year, and day 11 of that month does not.
                    if ((dateYear < lastYear) || ((dateYear == lastYear) && ((dateMonth < todayMonth) || ((dateMonth == todayMonth) && (dateWeek <= todayWeek))))) {
                        formattedDate = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                    } else { // within the last year
                        formattedDate = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE);
                    }
                }

            }
        }

        return formattedDate;
    }
}
