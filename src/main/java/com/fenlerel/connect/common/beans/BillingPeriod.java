/*
 * Defines monthly and yearly billing periods as fixed spans of 30 and 365 days, with static
 * helpers that work on millisecond spans. getLeftPercentage chains these helpers: computeLastTrack
 * picks the latest moment, not after now, that has validTo's clock time, and the distance from
 * that moment to validTo is expressed as a percentage of the span from validFrom to validTo.
 */
package com.fenlerel.connect.common.beans;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public enum BillingPeriod {
  montly, yearly;

  public final long ms() {
    switch (this) {
      case montly:
        return TimeUnit.DAYS.toMillis(30);
      case yearly:
        return TimeUnit.DAYS.toMillis(365);
    }
    // Unreachable, because the switch covers both constants.
    return -1;
  }

  public static BillingPeriod valueOf(Long total) {
    for (BillingPeriod billingPeriod : BillingPeriod.values()) {
      // Matches exact lengths only: 2,592,000,000 ms gives montly, and any other total gives null.
      if (Math.abs(total - billingPeriod.ms()) == 0) {
        return billingPeriod;
      }
    }
    return null;
  }

  public static float getLeftPercentage(Date validFrom, Date validTo) {
    float onePercent = computeOnePercentInMs(validFrom, validTo);
    // Example: a 30-day span makes one percent equal to 25,920,000 ms. A last track 11 days before
    // validTo then gives 36.67, which is rounded to 36.7.
    return normalizePercentage(getMsInBetween(computeLastTrack(validTo), validTo) / onePercent);
  }

  public static long getMsInBetween(Date modified, Date created) {
    return Math.abs(modified.getTime() - created.getTime());
  }

  public static float normalizePercentage(float percentage) {
    if (percentage > 100) {
      return 100;
    } else {
      DecimalFormat df = new DecimalFormat("0.0");
      return Float.valueOf(df.format(percentage));
    }
  }

  public static float computeOnePercentInMs(Date validFrom, Date validTo) {
    return getMsInBetween(validFrom, validTo) / 100.0f;
  }

  /**
   * Puts validTo's hour, minute and second on today's date, and steps back one day if that moment
   * is still ahead of now.
   */
  public static Date computeLastTrack(Date validTo) {
    Calendar created = Calendar.getInstance();
    created.setTime(validTo);

    int h = created.get(Calendar.HOUR_OF_DAY);
    int m = created.get(Calendar.MINUTE);
    int s = created.get(Calendar.SECOND);

    created.setTime(new Date());
    created.set(created.get(Calendar.YEAR), created.get(Calendar.MONTH),
        created.get(Calendar.DAY_OF_MONTH), h, m, s);

    Calendar now = Calendar.getInstance();
    now.setTime(new Date());
    if (now.before(created)) {
      created.add(Calendar.DATE, -1);
    }
    return created.getTime();
  }

  public static BillingPeriod findLargest(Long total) {
    for (BillingPeriod billingPeriod : new BillingPeriod[]{yearly, montly}) {
      // Tries yearly first, so 730 days gives yearly; 45 days divides neither span and falls back
      // to montly.
      if (total % billingPeriod.ms() == 0) {
        return billingPeriod;
      }
    }
    return montly;
  }

  public final Integer getDelta(long deltaMs) {
    return (int) (deltaMs / ms());
  }
}
