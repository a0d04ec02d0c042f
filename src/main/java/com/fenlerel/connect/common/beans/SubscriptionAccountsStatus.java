/*
 * Collects the per-account results of one subscription batch: a list of SubscriptionAccountStatus
 * entries, a list of account strings still pending, and start, update and finish times. loadErrors
 * and loadAdded both walk the same statuses list and split it by status type. Entries whose type
 * is added give their account strings, and every other entry gives its type. The String
 * constructor fills fixed sample data and does not read its argument.
 */
package com.fenlerel.connect.common.beans;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class SubscriptionAccountsStatus {

    /**
     * Both lists start empty in every constructor, so the loops in loadErrors and loadAdded work
     * on a new instance without any setup.
     */
    private List<SubscriptionAccountStatus> statuses = new ArrayList<>();
    private List<String> pending = new ArrayList<>();
    private Date started;
    private Date updated;
    private Date finished;

    public SubscriptionAccountsStatus() {
    }

    /**
     * Sample data: two added entries, then one each of alreadyPartOfThisSub, alreadyPartOfOtherSub
     * and tooManyAccounts, each with a random UUID id, plus two pending accounts. The accountId
     * argument is not read, and finished stays null.
     */
    public SubscriptionAccountsStatus(String accountId) {
        started = new Date();
        updated = new Date();
        statuses.add(new SubscriptionAccountStatus(UUID.randomUUID().toString(),
                "user1@tst.com", "user1", SubscriptionAccountStatus.StatusType.added));
        statuses.add(new SubscriptionAccountStatus(UUID.randomUUID().toString(),
                "user2@tst.com", "user2", SubscriptionAccountStatus.StatusType.added));
        statuses.add(new SubscriptionAccountStatus(UUID.randomUUID().toString(),
                "user3@tst.com", "user3", SubscriptionAccountStatus.StatusType.alreadyPartOfThisSub));
        statuses.add(new SubscriptionAccountStatus(UUID.randomUUID().toString(),
                "user4@tst.com", "user4", SubscriptionAccountStatus.StatusType.alreadyPartOfOtherSub));
        statuses.add(new SubscriptionAccountStatus(UUID.randomUUID().toString(),
                "user5@tst.com", "user5", SubscriptionAccountStatus.StatusType.tooManyAccounts));
        pending.add("user6@tst.com");
        pending.add("user7@tst.com");
    }

    /**
     * Sets only the three timestamps. The statuses and pending lists stay empty from their
     * initializers.
     */
    public SubscriptionAccountsStatus(Date started, Date updated, Date finished) {
        this.started = started;
        this.updated = updated;
        this.finished = finished;
    }

    public List<String> getPending() {
        return pending;
    }

    public void setPending(List<String> pending) {
        this.pending = pending;
    }

    public Date getStarted() {
        return started;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    public Date getFinished() {
        return finished;
    }

    public void setFinished(Date finished) {
        this.finished = finished;
    }

    public List<SubscriptionAccountStatus> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<SubscriptionAccountStatus> statuses) {
        this.statuses = statuses;
    }

    /**
     * Returns the type of each entry that is not added, in list order, with duplicates kept. For
     * the sample instance the result is [alreadyPartOfThisSub, alreadyPartOfOtherSub,
     * tooManyAccounts]. An entry with a null type also counts, because null != added, so null is
     * added to the result.
     */
    public List<SubscriptionAccountStatus.StatusType> loadErrors() {
        List<SubscriptionAccountStatus.StatusType> errors = new ArrayList<>();
        for (SubscriptionAccountStatus status : statuses) {
            SubscriptionAccountStatus.StatusType entry = status.getStatusType();
            if (entry != SubscriptionAccountStatus.StatusType.added) {
                errors.add(entry);
            }
        }
        return errors;
    }

    public List<String> loadAdded() {
        List<String> accounts = new ArrayList<>();
        for (SubscriptionAccountStatus status : statuses) {
            if (status.getStatusType() == SubscriptionAccountStatus.StatusType.added) {
                accounts.add(status.getAccount());
            }
        }
        return accounts;
    }
}
