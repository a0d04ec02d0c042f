/*
 * Mutable bean for one account entry tied to a subscription: account id and alias, a numeric
 * subscription id, and two dates. PartnerSubscriptionKeyProfile keeps lists of these for both
 * conversions and activations. The @Description annotations attach a text label to each field, and
 * nothing here reads them. Nothing is validated: the no-arg constructor leaves the strings and
 * dates null and subscriptionId at 0.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Description;

import java.util.Date;

public class PartnerSubInfo {

    @Description("Account id")
    private String accountId;

    @Description("Account alias")
    private String accountAlias;

    /**
     * A primitive long, so "not set" cannot be told apart from 0.
     */
    @Description("Subscription id")
    private long subscriptionId;

    @Description("Date of subscription creation")
    private Date converted;

    @Description("Date of creating subscription conversion from activation")
    private Date convertedFromActivation;

    public PartnerSubInfo() {
    }

    /**
     * Assigns every field directly without checks; null dates and strings are accepted.
     */
    public PartnerSubInfo(String accountId, String accountAlias, long subscriptionId, Date converted, Date convertedFromActivation) {
        this.accountId = accountId;
        this.accountAlias = accountAlias;
        this.subscriptionId = subscriptionId;
        this.converted = converted;
        this.convertedFromActivation = convertedFromActivation;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountAlias() {
        return accountAlias;
    }

    public void setAccountAlias(String accountAlias) {
        this.accountAlias = accountAlias;
    }

    public long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public Date getConverted() {
        return converted;
    }

    public void setConverted(Date converted) {
        this.converted = converted;
    }

    public Date getConvertedFromActivation() {
        return convertedFromActivation;
    }

    public void setConvertedFromActivation(Date convertedFromActivation) {
        this.convertedFromActivation = convertedFromActivation;
    }

    @Override
    public String toString() {
        // String fields are wrapped in quotes even when null. For accountId "a1" with everything
        // else unset, this gives PartnerSubInfo{accountId='a1', accountAlias='null',
        // subscriptionId=0, converted=null, convertedFromActivation=null}.
        final StringBuilder sb = new StringBuilder("PartnerSubInfo{");
        sb.append("accountId='").append(accountId).append('\'');
        sb.append(", accountAlias='").append(accountAlias).append('\'');
        sb.append(", subscriptionId=").append(subscriptionId);
        sb.append(", converted=").append(converted);
        sb.append(", convertedFromActivation=").append(convertedFromActivation);
        sb.append('}');
        return sb.toString();
    }
}
