/*
 * Describes a chat group: its id, name, members, creator, event counters and several optional
 * dates. Almost all of it is plain getters and setters with no checks, so members and totalMembers
 * stay in step only if whoever sets them keeps them so. The constructor that takes a spec builds a
 * sample group from a short comma-separated description parsed by getTestInfo. Because the class
 * is Serializable, any field added later also takes part in serialization unless it is marked
 * transient.
 */
package com.fenlerel.connect.common.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupProfile implements Serializable {
  private long id;
  private String name;
  private AccountProfile addedByUnknown;
  /**
   * Both constructors start this as an empty list rather than null.
   */
  private List<AccountProfile> members;
  private String creator;
  private boolean personal;
  private boolean dirty;
  private int numNewEvents;
  private Date newestEvent;
  private Date created;
  private GroupEventInfo lastEvent;
  private int totalMembers;
  private String photoUrl;
  private Date lastActive;
  private boolean firstTimeOpen;
  /**
   * These four dates stay null until they are set.
   */
  private Date muted;
  private Date clearedContent;
  private Date hidden;
  private Date deleted;

  public GroupProfile() {
    members = new ArrayList<AccountProfile>();
  }

  /**
   * Example: spec "user,true,3" gives members user1, user2 and user3, personal true, totalMembers
   * 3 and creator user1. Spec "user" alone gives five members, user1 to user5, in a non-personal
   * group. The id 12345, the count of two new events and the name are fixed values.
   */
  public GroupProfile(String spec) {
    members = new ArrayList<AccountProfile>();
    id = 12345;
    created = new Date();

    TestInfo info = getTestInfo(spec);
    // Member suffixes start at 1, so the creator, which is the prefix plus 1, is the first member
    // whenever the count is at least one.
    for (int i = 1; i <= info.accountCount; i++) {
      members.add(new AccountProfile(info.accountPrefix + i));
    }
    personal = info.isPersonal;
    lastActive = new Date();
    newestEvent = new Date();
    totalMembers = info.accountCount;
    creator = info.accountPrefix + 1;
    numNewEvents = 2;
    lastEvent = new GroupEventInfo(spec);
    name = "Test name";
  }

  private TestInfo getTestInfo(String spec) {
    // Fields come in the order prefix, personal flag, member count; missing trailing fields
    // default to false and 5.
    String[] split = spec.split(",");
    String accountPrefix = split[0];
    // Only the exact lowercase text "true" makes the group personal.
    boolean isPersonal = split.length >= 2 ? split[1].equals("true") : false;
    // A count that is not numeric throws NumberFormatException.
    int accountCount = split.length >= 3 ? Integer.valueOf(split[2]) : 5;
    return new TestInfo(accountPrefix, accountCount, isPersonal);
  }

  public Date getLastActive() {
    return lastActive;
  }

  public void setLastActive(Date lastActive) {
    this.lastActive = lastActive;
  }

  public String getCreator() {
    return creator;
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }

  public boolean isPersonal() {
    return personal;
  }

  public void setPersonal(boolean personal) {
    this.personal = personal;
  }

  public boolean isDirty() {
    return dirty;
  }

  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date created) {
    this.created = created;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public AccountProfile getAddedByUnknown() {
    return addedByUnknown;
  }

  public void setAddedByUnknown(AccountProfile addedByUnknown) {
    this.addedByUnknown = addedByUnknown;
  }

  public List<AccountProfile> getMembers() {
    return members;
  }

  public void setMembers(List<AccountProfile> members) {
    this.members = members;
  }

  public int getNumNewEvents() {
    return numNewEvents;
  }

  public void setNumNewEvents(int numNewEvents) {
    this.numNewEvents = numNewEvents;
  }

  public Date getNewestEvent() {
    return newestEvent;
  }

  public void setNewestEvent(Date newestEvent) {
    this.newestEvent = newestEvent;
  }

  public GroupEventInfo getLastEvent() {
    return lastEvent;
  }

  public void setLastEvent(GroupEventInfo lastEvent) {
    this.lastEvent = lastEvent;
  }

  public int getTotalMembers() {
    return totalMembers;
  }

  public void setTotalMembers(int totalMembers) {
    this.totalMembers = totalMembers;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getPhotoUrl() {
    return photoUrl;
  }

  public void setPhotoUrl(String photoUrl) {
    this.photoUrl = photoUrl;
  }

  public Date getMuted() {
    return muted;
  }

  public void setMuted(Date muted) {
    this.muted = muted;
  }

  public Date getClearedContent() {
    return clearedContent;
  }

  public void setClearedContent(Date clearedContent) {
    this.clearedContent = clearedContent;
  }

  public Date getDeleted() {
    return deleted;
  }

  public void setDeleted(Date deleted) {
    this.deleted = deleted;
  }

  public Date getHidden() {
    return hidden;
  }

  public void setHidden(Date hidden) {
    this.hidden = hidden;
  }

  public boolean isFirstTimeOpen() {
    return firstTimeOpen;
  }

  public void setFirstTimeOpen(boolean firstTimeOpen) {
    this.firstTimeOpen = firstTimeOpen;
  }

  @Override
  public String toString() {
    // Shows the id, a personal marker when personal is set, and the member list.
    return getId() + (personal ? " (personal) " : "") + " " + getMembers();
  }

  /**
   * Holds the three values parsed from a spec so the constructor can read them by name.
   */
  private class TestInfo {
    public final String accountPrefix;
    public final int accountCount;
    public final boolean isPersonal;

    public TestInfo(String accountPrefix, int accountCount, boolean isPersonal) {
      this.accountPrefix = accountPrefix;
      this.accountCount = accountCount;
      this.isPersonal = isPersonal;
    }
  }
}
