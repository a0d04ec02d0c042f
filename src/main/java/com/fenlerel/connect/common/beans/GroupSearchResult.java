/*
 * A group search hit, keyed by group id, that carries either the matching group or a matching
 * file-or-member entry. The typed constructors set one of these and leave the other null.
 */
package com.fenlerel.connect.common.beans;

public class GroupSearchResult {
  private long groupId;
  private GroupProfile group;
  private GroupFileOrMember event;

  public GroupSearchResult() {
  }

  public GroupSearchResult(String testSpec) {
    // The spec must be a plain number, because the same string is also passed to GroupProfile. For
    // example, "7" gives groupId 7 and a group whose members are 71 to 75.
    this.groupId = Long.valueOf(testSpec);
    this.group = new GroupProfile(testSpec);
    this.event = new GroupFileOrMember(testSpec);
  }

  public GroupSearchResult(long groupId, GroupProfile group) {
    this.groupId = groupId;
    this.group = group;
  }

  public GroupSearchResult(long groupId, GroupFileOrMember event) {
    this.groupId = groupId;
    this.event = event;
  }

  public long getGroupId() {
    return groupId;
  }

  public void setGroupId(long groupId) {
    this.groupId = groupId;
  }

  public GroupProfile getGroup() {
    return group;
  }

  public void setGroup(GroupProfile group) {
    this.group = group;
  }

  public GroupFileOrMember getEvent() {
    return event;
  }

  public void setEvent(GroupFileOrMember event) {
    this.event = event;
  }

  @Override
  public String toString() {
    // Prints the event under the label file.
    return "GroupSearchResult{" +
        "groupId=" + groupId +
        ", group=" + group +
        ", file=" + event +
        '}';
  }
}
