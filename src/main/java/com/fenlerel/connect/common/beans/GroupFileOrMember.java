/*
 * One dated entry in a group that holds either a file or a member account, together with the
 * account that added it. Each typed constructor fills only one of file and member and leaves the
 * other null, so readers tell the two kinds apart by which field is set.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.files.FileInfo;

import java.util.Date;

public class GroupFileOrMember {
  private Date date;

  private FileInfo file;

  private AccountProfile member;

  private AccountProfile addedBy;

  public GroupFileOrMember() {
  }

  /**
   * Sample entry: a file and an adder both built from the same spec, dated now, with member left
   * null.
   */
  public GroupFileOrMember(String testSpec) {
    this.date = new Date();
    this.file = new FileInfo(testSpec);
    this.addedBy = new AccountProfile(testSpec);
  }

  public GroupFileOrMember(AccountProfile member, Date date, AccountProfile addedBy) {
    this.member = member;
    this.date = date;
    this.addedBy = addedBy;
  }

  public GroupFileOrMember(FileInfo file, Date date, AccountProfile addedBy) {
    this.file = file;
    this.date = date;
    this.addedBy = addedBy;
  }

  public FileInfo getFile() {
    return file;
  }

  public void setFile(FileInfo file) {
    this.file = file;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public AccountProfile getAddedBy() {
    return addedBy;
  }

  public void setAddedBy(AccountProfile addedBy) {
    this.addedBy = addedBy;
  }

  public AccountProfile getMember() {
    return member;
  }

  public void setMember(AccountProfile member) {
    this.member = member;
  }

  @Override
  public String toString() {
    // Prints both file and member; whichever one is unset prints as null.
    return "GroupFileOrMember{" +
        "date=" + date +
        ", file=" + file +
        ", member=" + member +
        ", addedBy=" + addedBy +
        '}';
  }
}
