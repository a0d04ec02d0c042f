/*
 * A single contact search hit, holding an account profile, a group profile and the section it
 * belongs to.
 */
package com.fenlerel.connect.common.beans;

public class ContactSearchResult {
  private ContactSearchSection section;
  private AccountProfile account;
  private GroupProfile group;

  public ContactSearchResult() {
  }

  /**
   * Leaves section null; set it afterwards with setSection.
   */
  public ContactSearchResult(AccountProfile account, GroupProfile group) {
    this.account = account;
    this.group = group;
  }

  public AccountProfile getAccount() {
    return account;
  }

  public void setAccount(AccountProfile account) {
    this.account = account;
  }

  public GroupProfile getGroup() {
    return group;
  }

  public void setGroup(GroupProfile group) {
    this.group = group;
  }

  public ContactSearchSection getSection() {
    return section;
  }

  /**
   * Returns this so the call can be chained, e.g. new ContactSearchResult(a,
   * g).setSection(ContactSearchSection.groups).
   */
  public ContactSearchResult setSection(ContactSearchSection section) {
    this.section = section;
    return this;
  }

  @Override
  public String toString() {
    // The section is not included in this text.
    return "ContactSearchResult{" +
        "account=" + account +
        ", group=" + group +
        '}';
  }
}
