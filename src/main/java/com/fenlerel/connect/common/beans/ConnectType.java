/*
 * Numeric codes for kinds of account connection, with a lookup from code to name.
 */
package com.fenlerel.connect.common.beans;

public class ConnectType {
  public static final long FAKE = -1000;
  public static final long custom = 1;
  public static final long facebook = 2;
  public static final long google = 3;

  /**
   * Leaves out FAKE; getTypeAsString maps FAKE to "unknown", as it does any other unlisted code.
   */
  public static long[] values() {
    return new long[]{custom, facebook, google};
  }

  public static String getTypeAsString(long type) {
    if (type == custom) {
      return "custom";
    } else if (type == facebook) {
      return "facebook";
    } else if (type == google) {
      return "google";
    }
    return "unknown";
  }
}
