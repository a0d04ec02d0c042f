/*
 * Kinds of group events, plus a check for which kinds bring added files.
 */
package com.fenlerel.connect.common.beans;

public enum GroupEventType {

  accountsAdded, accountsRemoved,
  filesAdded, filesRemoved,
  groupCreated, message,
  pictureEdit, nameEdit, eventRemoved, offline_file_save;

  /**
   * groupCreated counts as well; a null argument yields false.
   */
  public static boolean containsAddedFiles(GroupEventType groupEventType) {
    return groupEventType == filesAdded || groupEventType == groupCreated;
  }
}
