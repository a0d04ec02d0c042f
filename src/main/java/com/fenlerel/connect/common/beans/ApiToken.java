package com.fenlerel.connect.common.beans;

/**
 * The sign-in token (with the profile) the cloud API hands back.
 */
public class ApiToken {
}
