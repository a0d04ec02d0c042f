/*
 * Mutable bean linking an amount, creation date, admin string and PartnerAccountId to a
 * PartnerBatchProfile. created defaults to the time the object is built unless the full
 * constructor or a setter replaces it.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Example;

import java.util.Date;

@Example
public class PartnerTransactionProfile {
    private PartnerBatchProfile batch;
    private double amount;
    /**
     * Field initializers run before constructor bodies, so the full constructor overwrites this
     * value, with null if null is passed.
     */
    private Date created = new Date();
    private String admin;
    private PartnerAccountId accountId;

    public PartnerTransactionProfile() {
    }

    public PartnerTransactionProfile(PartnerBatchProfile batch, double amount, Date created, String admin, PartnerAccountId accountId) {
        this.batch = batch;
        this.amount = amount;
        this.created = created;
        this.admin = admin;
        this.accountId = accountId;
    }

    /**
     * The argument is ignored. batch is a sample built by PartnerBatchProfile's String constructor
     * (random id, fixed counts). amount stays 0, and admin and accountId stay null.
     */
    public PartnerTransactionProfile(String s) {
        batch = new PartnerBatchProfile("");
    }

    public PartnerBatchProfile getBatch() {
        return batch;
    }

    public void setBatch(PartnerBatchProfile batch) {
        this.batch = batch;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getAdmin() {
        return admin;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public PartnerAccountId getAccountId() {
        return accountId;
    }

    public void setAccountId(PartnerAccountId accountId) {
        this.accountId = accountId;
    }

    @Override
    public String toString() {
        // Embeds the batch's own toString, so only the batch fields that PartnerBatchProfile
        // prints appear.
        return "PartnerTransactionProfile{" +
                "batch=" + batch +
                ", amount=" + amount +
                ", created=" + created +
                ", admin='" + admin + '\'' +
                ", accountId=" + accountId +
                '}';
    }
}
