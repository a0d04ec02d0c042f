/*
 * Describes one alias of an account, either a phone number or an email address, together with a
 * type string, a removable flag and a verification status. It is a plain bean with no checks, so
 * type accepts any string.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Description;

public class Alias {
  @Description("Alias - phone or email")
  private String alias;

  @Description("Alias type - can be 'email' or 'phone'")
  private String type;

  @Description("Can edit the alias or not")
  private boolean removable;

  /**
   * Stays null until it is set, because the no-argument constructor leaves it unassigned.
   */
  @Description("Verification flag")
  private Verified status;

  public Alias() {
  }

  public Alias(String alias, String type, boolean removable, Verified verified) {
    this.alias = alias;
    this.type = type;
    this.removable = removable;
    this.status = verified;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public boolean isRemovable() {
    return removable;
  }

  public void setRemovable(boolean removable) {
    this.removable = removable;
  }

  public Verified getStatus() {
    return status;
  }

  public void setStatus(Verified status) {
    this.status = status;
  }

  @Override
  public String toString() {
    // Prints the status field under the label verified, which is the constructor's parameter name.
    return "Alias{" +
        "alias='" + alias + '\'' +
        ", type='" + type + '\'' +
        ", removable=" + removable +
        ", verified=" + status +
        '}';
  }

  /**
   * Three verification states, whose exact names are what name() and toString() return.
   */
  public enum Verified {
    yes, no, noButCanLogin;
  }
}
