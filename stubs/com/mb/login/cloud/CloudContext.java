package com.mb.login.cloud;

/**
 * Stand-in for the sign-in library's cloud session as an upload sees it (an ApiErrorHandler is one:
 * the API errors of the upload go to it). Signing in is not possible in this build, so it carries
 * nothing.
 */
public interface CloudContext {
}
