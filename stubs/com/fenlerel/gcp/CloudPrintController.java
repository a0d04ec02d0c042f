package com.fenlerel.gcp;

import android.app.Activity;

/**
 * Google Cloud Print stand-in: the service can't be had, so there is no printer to print to.
 */
public class CloudPrintController implements PrintController {
    public CloudPrintController(Activity activity) {
    }
}
