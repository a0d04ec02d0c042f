package com.fenlerel.pdf.ui;

/**
 * The document activity of the page views: also told of the date fields' picker.
 */
public interface DocumentHost extends DocumentActivity
{
    /** A date was picked for the field being edited; "" clears it. */
    void onDatePicked(String date);

    void onDatePickerDismissed();
}
