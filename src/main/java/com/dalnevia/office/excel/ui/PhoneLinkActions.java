/*
 * Holds a dialog click listener that dials one of several phone numbers: the clicked item index
 * picks a number, which is sent as a tel: URI in a VIEW intent through the viewer's activity.
 */
package com.dalnevia.office.excel.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fenlerel.util.ActivityUtils;
import com.dalnevia.office.excel.ExcelViewer;

import java.lang.ref.WeakReference;

public final class PhoneLinkActions {
    static final class DialPhoneClickListener implements DialogInterface.OnClickListener {
        private String[] phoneNumbers;
        /**
         * Weak, so the listener does not keep the viewer alive after the dialog outlives it.
         */
        private WeakReference<ExcelViewer> viewerRef;

        public DialPhoneClickListener(ExcelViewer excel_viewer, String[] phones) {
            this.viewerRef = new WeakReference(excel_viewer);
            this.phoneNumbers = phones;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            // Does nothing once the viewer is gone; otherwise which indexes phoneNumbers, e.g.
            // which 1 selects the second number and yields tel: followed by it.
            if ((this.viewerRef != null) && (this.viewerRef.get() != null)) {
                Intent inte = new Intent("android.intent.action.VIEW");
                inte.setData(Uri.parse("tel:" + this.phoneNumbers[which]));
                ActivityUtils.startActivity(this.viewerRef.get().activity, inte);
            }
        }
    }
}
