/*
 * Mutable bean for a partner. It holds an id, name, creation date, master name and email, balance,
 * currency, and three maps: string metadata, products by key, and boolean access flags. Products
 * form a tree: each ProductProfile maps plan keys to a PlanProfile, and each PlanProfile holds a
 * type and a price per BillingPeriod. All three top-level maps start as empty HashMaps.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Example;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@Example
public class PartnerProfile {
    private long id;
    private String name;
    private Date created;
    private String masterName;
    private String masterEmail;
    private double balance;
    private String currency;
    private Map<String, String> meta = new HashMap<String, String>();
    private Map<String, ProductProfile> products = new HashMap<String, ProductProfile>();
    private Map<String, Boolean> access = new HashMap<String, Boolean>();

    public PartnerProfile() {
    }

    /**
     * The argument is ignored. The id is Math.random() times Long.MAX_VALUE, cast to long, so it
     * is never negative; a draw of 0.5 gives about 4.6e18. currency stays null, and products and
     * access stay empty. meta gets the three sample keys address, vat and country.
     */
    public PartnerProfile(String s) {
        id = (long) (Math.random() * Long.MAX_VALUE);
        name = "Partner 1";
        created = new Date();
        masterName = "Master Of Partners";
        masterEmail = "master@partner.example";
        balance = 100;
        meta.put("address", "address");
        meta.put("vat", "vat");
        meta.put("country", "country");
    }

    /**
     * There is no products or currency parameter, so products keeps its empty initial map and
     * currency stays null. meta and access are stored as passed and may be null.
     */
    public PartnerProfile(long id, String name, Date created, String masterName, String masterEmail, double balance, Map<String, String> meta, Map<String, Boolean> access) {
        this.id = id;
        this.name = name;
        this.created = created;
        this.masterName = masterName;
        this.masterEmail = masterEmail;
        this.balance = balance;
        this.meta = meta;
        this.access = access;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public String getMasterEmail() {
        return masterEmail;
    }

    public void setMasterEmail(String masterEmail) {
        this.masterEmail = masterEmail;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public Map<String, String> getMeta() {
        return meta;
    }

    public void setMeta(Map<String, String> meta) {
        this.meta = meta;
    }

    public Map<String, ProductProfile> getProducts() {
        return products;
    }

    public void setProducts(Map<String, ProductProfile> products) {
        this.products = products;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Map<String, Boolean> getAccess() {
        return access;
    }

    public void setAccess(Map<String, Boolean> access) {
        this.access = access;
    }

    @Override
    public String toString() {
        // Maps print through their own toString, and each ProductProfile prints only its plans
        // map. currency is not included.
        return "PartnerProfile{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", created=" + created +
                ", masterName='" + masterName + '\'' +
                ", masterEmail='" + masterEmail + '\'' +
                ", balance=" + balance +
                ", meta=" + meta +
                ", products=" + products +
                ", access=" + access +
                '}';
    }

    /**
     * The two kinds a PlanProfile can be tagged with.
     */
    public enum PlanProfileType {
        key, manual
    }

    /**
     * Prices are kept per BillingPeriod in a HashMap, so the order of entries in iteration and
     * toString is not defined.
     */
    public static class PlanProfile {
        private PlanProfileType type;
        private Map<BillingPeriod, Double> prices = new HashMap<BillingPeriod, Double>();

        public PlanProfileType getType() {
            return type;
        }

        public void setType(PlanProfileType type) {
            this.type = type;
        }

        public Map<BillingPeriod, Double> getPrices() {
            return prices;
        }

        public void setPrices(Map<BillingPeriod, Double> prices) {
            this.prices = prices;
        }

        @Override
        public String toString() {
            return "PlanProfile{" +
                    "type=" + type +
                    ", prices=" + prices +
                    '}';
        }
    }

    /**
     * Maps plan keys to PlanProfile; its toString is just the map's text.
     */
    public static class ProductProfile {
        private Map<String, PlanProfile> plans = new HashMap<String, PlanProfile>();

        public Map<String, PlanProfile> getPlans() {
            return plans;
        }

        public void setPlans(Map<String, PlanProfile> plans) {
            this.plans = plans;
        }

        @Override
        public String toString() {
            return plans.toString();
        }
    }
}
