/*
 * Enum of user roles, holding a single constant, userAdmin.
 */
package com.fenlerel.connect.common.beans;

public enum UserRole {
    userAdmin
}
