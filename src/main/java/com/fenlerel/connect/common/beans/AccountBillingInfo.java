/*
 * Holds an account's billing state in three maps: premium subscriptions, product subscriptions and
 * devices, each keyed by a string. A subscription refers to devices only by the token strings in
 * its own device set, so it is linked to a Device entry by a matching token, not by reference. The
 * constructor that takes a string builds a sample account in which both subscriptions list exactly
 * the account's three generated device tokens. The nested types are plain beans, and the outer
 * getters return the live maps, so callers edit this account's state in place.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Example;
import com.fenlerel.connect.common.io.ResultBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@Example("")
public class AccountBillingInfo {
  /**
   * Keyed by plan name; the sample constructor uses the key FILECOMMANDER_PREMIUM.
   */
  private Map<String, PremiumSubscription> premiums = new HashMap<>();
  private Map<String, ProductSubscription> products = new HashMap<>();
  /**
   * Keyed by device token, the same string held in Device.token, so a token from a subscription's
   * device set matches a key here.
   */
  private Map<String, Device> devices = new HashMap<>();

  public AccountBillingInfo() {
  }

  public AccountBillingInfo(String testSpec) {
    for (int i = 0; i < 3; i++) {
      String deviceToken = "msc://" + UUID.randomUUID().toString();
      devices.put(deviceToken, new Device(deviceToken));
    }
    String[] mPremiums = new String[]{"FILECOMMANDER_PREMIUM"};
    for (int i = 0; i <= 0; i++) {
      String premium = mPremiums[0];
      premiums.put(premium, new PremiumSubscription(premium));
      // The subscription constructor adds its own random tokens. Clearing them first leaves the
      // device set equal to the account's three device tokens, so the subscription and the device
      // map agree.
      premiums.get(premium).getDevices().clear();
      premiums.get(premium).getDevices().addAll(devices.keySet());
    }
    // The product is stored under a single-space key with the pricing plan "business". Its device
    // set is reset to the account's device tokens, the same way as the premium's.
    products.put(" ", new ProductSubscription("business"));
    products.get(" ").getDevices().clear();
    products.get(" ").getDevices().clear();
    products.get(" ").getDevices().addAll(devices.keySet());
  }

  public Map<String, Device> getDevices() {
    // Returns the backing map itself, so changes made by the caller alter this account.
    return devices;
  }

  public void setDevices(Map<String, Device> devices) {
    // Replaces the map reference, so the caller's map becomes this account's state.
    this.devices = devices;
  }

  public Map<String, PremiumSubscription> getPremiums() {
    return premiums;
  }

  public void setPremiums(Map<String, PremiumSubscription> premiums) {
    this.premiums = premiums;
  }

  public Map<String, ProductSubscription> getProducts() {
    return products;
  }

  public void setProducts(Map<String, ProductSubscription> products) {
    this.products = products;
  }

  @Override
  public String toString() {
    // Prints only the size of each map, e.g. premiums=1, products=1, devices=3 for the sample
    // account.
    return "AccountBillingInfo{" +
        "premiums=" + premiums.size() +
        ", products=" + products.size() +
        ", devices=" + devices.size() +
        '}';
  }

  public static class BlockableBuider extends ResultBuilder.AbstractResultBuilder {
  }

  /**
   * A purchased plan with a validity window and the tokens of the devices it covers.
   */
  @Example("")
  public static class ProductSubscription {
    private String pricingPlan;
    private Date validFrom;
    private Date validTo;
    private Set<String> devices = new HashSet<>();

    public ProductSubscription() {
    }

    public ProductSubscription(String pricingPlan) {
      this.pricingPlan = pricingPlan;
      // The sample window is centred on the time of construction: it began 30 days earlier and
      // ends 30 days later, so it is active when built.
      validFrom = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30));
      validTo = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
      devices.add("msc://" + UUID.randomUUID().toString());
      devices.add("msc://" + UUID.randomUUID().toString());
    }

    public String getPricingPlan() {
      return pricingPlan;
    }

    public void setPricingPlan(String pricingPlan) {
      this.pricingPlan = pricingPlan;
    }

    public Date getValidFrom() {
      return validFrom;
    }

    public void setValidFrom(Date validFrom) {
      this.validFrom = validFrom;
    }

    public Date getValidTo() {
      return validTo;
    }

    public void setValidTo(Date validTo) {
      this.validTo = validTo;
    }

    public Set<String> getDevices() {
      return devices;
    }

    public void setDevices(Set<String> devices) {
      this.devices = devices;
    }
  }

  /**
   * Same shape as ProductSubscription, but without a pricing plan field.
   */
  @Example("")
  public static class PremiumSubscription {
    private Date validFrom;
    private Date validTo;
    private Set<String> devices = new HashSet<>();

    public PremiumSubscription() {
    }

    public PremiumSubscription(String planName) {
      // Uses the same window as ProductSubscription, from 30 days back to 30 days ahead, but adds
      // three random device tokens instead of two.
      validFrom = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30));
      validTo = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
      devices.add("msc://" + UUID.randomUUID().toString());
      devices.add("msc://" + UUID.randomUUID().toString());
      devices.add("msc://" + UUID.randomUUID().toString());
    }

    public Date getValidFrom() {
      return validFrom;
    }

    public void setValidFrom(Date validFrom) {
      this.validFrom = validFrom;
    }

    public Date getValidTo() {
      return validTo;
    }

    public void setValidTo(Date validTo) {
      this.validTo = validTo;
    }

    public Set<String> getDevices() {
      return devices;
    }

    public void setDevices(Set<String> devices) {
      this.devices = devices;
    }
  }

  /**
   * A device identified by its token, with a display name and a DeviceType.
   */
  @Example("token")
  public static class Device {
    private String token;
    private String name;
    private DeviceType type;

    public Device() {
    }

    /**
     * When only the token is given, fills in a placeholder name and the mobile type.
     */
    public Device(String token) {
      this.token = token;
      this.name = "User friendly name of the device";
      this.type = DeviceType.mobile;
    }

    public Device(String token, String name, DeviceType type) {
      this.token = token;
      this.name = name;
      this.type = type;
    }

    public String getToken() {
      return token;
    }

    public void setToken(String token) {
      this.token = token;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public DeviceType getType() {
      return type;
    }

    public void setType(DeviceType type) {
      this.type = type;
    }
  }
}
