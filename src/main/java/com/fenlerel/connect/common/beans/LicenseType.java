/*
 * Three license levels; their ordinals follow the declared order free, pro, premium.
 */
package com.fenlerel.connect.common.beans;

public enum LicenseType {
    free, pro, premium
}
