/*
 * Records the outcome of processing one account for a subscription: the account id, the account
 * string, a display name, a result kind and the time it was processed. SubscriptionAccountsStatus
 * keeps a list of these and splits them by result kind.
 */
package com.fenlerel.connect.common.beans;

import java.util.Date;

public class SubscriptionAccountStatus {

    /**
     * SubscriptionAccountsStatus treats only added as success. loadErrors reports every other
     * value, and loadAdded collects only added entries.
     */
    public enum StatusType {added, tooManyAccounts, alreadyPartOfThisSub, alreadyPartOfOtherSub}

    private String accountId;
    private String account;
    private String accountName;
    private StatusType statusType;
    private Date processed;

    public SubscriptionAccountStatus() {
    }

    /**
     * Stamps processed with the current time. The no-argument constructor leaves processed null,
     * so code that builds an instance that way must call setProcessed itself.
     */
    public SubscriptionAccountStatus(String accountId, String account, String accountName, StatusType statusType) {
        this.accountId = accountId;
        this.account = account;
        this.accountName = accountName;
        this.statusType = statusType;
        this.processed = new Date();
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public StatusType getStatusType() {
        return statusType;
    }

    public void setStatusType(StatusType statusType) {
        this.statusType = statusType;
    }

    public Date getProcessed() {
        return processed;
    }

    public void setProcessed(Date processed) {
        this.processed = processed;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
