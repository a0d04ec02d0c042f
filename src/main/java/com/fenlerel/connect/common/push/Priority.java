/*
 * Two push message priority levels, normal and high.
 */
package com.fenlerel.connect.common.push;

public enum Priority {
    normal,
    high,
}
