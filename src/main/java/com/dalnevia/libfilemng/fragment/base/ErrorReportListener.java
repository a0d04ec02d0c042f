/*
 * Click handler that sends the listing's stored error as an ErrorReport from the fragment's
 * activity.
 */
package com.dalnevia.libfilemng.fragment.base;

import android.view.View;

import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.office.exceptions.ErrorReport;
import com.dalnevia.office.exceptions.ErrorReporter;

final class ErrorReportListener implements View.OnClickListener {
    final DirFragment fragment;
    final DirListing listing;

    ErrorReportListener(DirFragment fragment, DirListing listing) {
        this.fragment = fragment;
        this.listing = listing;
    }

    @Override
    public final void onClick(View view) {
        // Any Throwable is caught and logged, so a failed report never escapes the click.
        try {
            ErrorReport report = new ErrorReport(ErrorReporter.getInstance());
            report.setError(this.listing.error);
            report.send(this.fragment.getActivity());
        } catch (Throwable e) {
            UiUtils.logError(e);
        }

    }
}
