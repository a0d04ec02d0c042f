/*
 * Mutable bean for a batch. It holds a creation date, four counters, a price, product and plan
 * strings, a billing period with a delta, a reseller, an account, a per-key activation number and
 * a reservation expiration. There are three ways to build one: empty, a String constructor that
 * fills fixed sample values, and a constructor taking eleven of the fields. The last two fields
 * are set only through setters that return this.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Example;

import java.util.Date;
import java.util.UUID;

@Example
public class PartnerBatchProfile {
    private String id;
    private Date created;
    private int count;
    private int generated;
    private int consumed;
    private int converted;
    private double price;
    private String product;
    private String plan;
    private BillingPeriod period;
    private int periodDelta;
    private PartnerResellerProfile reseller;

    private PartnerAccountId account;

    /**
     * No constructor assigns these two fields, so they stay 0 until setNumActivationsPerKey or
     * setReservationExpiration is called.
     */
    private int numActivationsPerKey;
    private long reservationExpiration;

    public PartnerBatchProfile() {
    }

    /**
     * The argument is ignored. The id is a new random UUID on every call, so two instances built
     * this way never share an id. created, reseller and account stay null, while converted,
     * periodDelta and the last two fields stay 0.
     */
    public PartnerBatchProfile(String s) {
        id = UUID.randomUUID().toString();
        count = 100;
        generated = 100;
        consumed = 42;
        price = 10.0;
        product = "OFICESUITE_NOW";
        plan = "personal";
        period = BillingPeriod.montly;
    }

    /**
     * Takes every field except numActivationsPerKey and reservationExpiration; chain the returning
     * setters to set those, e.g. new
     * PartnerBatchProfile(...).setNumActivationsPerKey(3).setReservationExpiration(t).
     */
    public PartnerBatchProfile(String id, Date created, int count, int generated, int consumed, int converted, double price, String product, String plan, BillingPeriod period, int periodDelta, PartnerResellerProfile reseller, PartnerAccountId account) {
        this.id = id;
        this.created = created;
        this.count = count;
        this.generated = generated;
        this.consumed = consumed;
        this.converted = converted;
        this.price = price;
        this.product = product;
        this.plan = plan;
        this.period = period;
        this.periodDelta = periodDelta;
        this.reseller = reseller;
        this.account = account;
    }

    public PartnerAccountId getAccount() {
        return account;
    }

    public void setAccount(PartnerAccountId account) {
        this.account = account;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getGenerated() {
        return generated;
    }

    public void setGenerated(int generated) {
        this.generated = generated;
    }

    public int getConsumed() {
        return consumed;
    }

    public void setConsumed(int consumed) {
        this.consumed = consumed;
    }

    public int getConverted() {
        return converted;
    }

    public void setConverted(int converted) {
        this.converted = converted;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public BillingPeriod getPeriod() {
        return period;
    }

    public void setPeriod(BillingPeriod period) {
        this.period = period;
    }

    public int getPeriodDelta() {
        return periodDelta;
    }

    public void setPeriodDelta(int periodDelta) {
        this.periodDelta = periodDelta;
    }

    public PartnerResellerProfile getReseller() {
        return reseller;
    }

    public void setReseller(PartnerResellerProfile reseller) {
        this.reseller = reseller;
    }

    public int getNumActivationsPerKey() {
        return numActivationsPerKey;
    }

    public long getReservationExpiration() {
        return reservationExpiration;
    }

    /**
     * Returns this for chaining, unlike the void setters above.
     */
    public PartnerBatchProfile setNumActivationsPerKey(int numActivationsPerKey) {
        this.numActivationsPerKey = numActivationsPerKey;
        return this;
    }

    /**
     * Also returns this; the two chaining setters can be called in either order.
     */
    public PartnerBatchProfile setReservationExpiration(long reservationExpiration) {
        this.reservationExpiration = reservationExpiration;
        return this;
    }

    @Override
    public String toString() {
        // Prints only id, count, generated, consumed, price, product, plan and period. created,
        // converted, periodDelta, reseller, account and the last two fields are left out.
        return "PartnerBatchProfile{" +
                "id='" + id + '\'' +
                ", count=" + count +
                ", generated=" + generated +
                ", consumed=" + consumed +
                ", price=" + price +
                ", product='" + product + '\'' +
                ", plan='" + plan + '\'' +
                ", period=" + period +
                '}';
    }
}
