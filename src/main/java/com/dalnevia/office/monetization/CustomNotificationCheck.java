/*
 * Persists a flag recording that the custom notification check passed. A remote-config value is
 * pushed only the first time the flag goes from unset to set.
 */
package com.dalnevia.office.monetization;

import com.fenlerel.config.RemoteConfig;

public final class CustomNotificationCheck {
  private static String checkPassedKey = "isCustomNotificationCheckPassed";
  private static PreferenceStore dataStore = new PreferenceStore("CustomNotificationDataLayerVariable");

  public static boolean isCheckPassed() {
    return dataStore.getBoolean(checkPassedKey, false);
  }

  protected static void markCheckPassed() {
    // Read before writing so the push happens once; later calls rewrite true but post nothing.
    boolean postEvent = !isCheckPassed();
    dataStore.putBoolean(checkPassedKey, true);
    if (postEvent) {
      RemoteConfig.pushValue("customNotificationCheckPassed", true);
    }
  }

  public static void reset() {
  }
}
