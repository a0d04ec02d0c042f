package com.fenlerel.android;

import com.fenlerel.RequestPermissionActivity;

/**
 * Base of the program's own screens that run beside a document (a sign-in over the editor): the
 * permission requests and task hooks of RequestPermissionActivity.
 */
public class MultiWindowActivity extends RequestPermissionActivity {
}
