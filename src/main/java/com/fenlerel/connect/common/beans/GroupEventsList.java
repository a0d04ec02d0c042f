/*
 * A page of group events that adds one account profile, addedByUnknown, to the cursor and resource
 * list of PaginatedResults.
 */
package com.fenlerel.connect.common.beans;

import java.util.List;

public class GroupEventsList extends PaginatedResults<GroupEventInfo> {
  private AccountProfile addedByUnknown;

  public GroupEventsList() {
  }

  public GroupEventsList(String cursor, List<GroupEventInfo> resources, AccountProfile addedByUnknown) {
    // The cursor and resources go to the parent class; the extra profile is set through its
    // setter.
    super(cursor, resources);
    setAddedByUnknown(addedByUnknown);
  }

  public AccountProfile getAddedByUnknown() {
    return addedByUnknown;
  }

  public void setAddedByUnknown(AccountProfile addedByUnknown) {
    this.addedByUnknown = addedByUnknown;
  }
}
