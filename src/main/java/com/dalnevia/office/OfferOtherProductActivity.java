/*
 * Activity that offers another product in a cancelable dialog built from intent extras: the
 * product name goes in the title, and the icon and offer text are resource ids. The install button
 * opens the intent's data URI, then playUri, then fallbackUri, each tried only if the previous
 * launch throws. Any dismissal finishes the activity.
 */
package com.dalnevia.office;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.fenlerel.office.common.R;
import com.fenlerel.util.ActivityUtils;

public class OfferOtherProductActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        AlertDialog.Builder builder = new AlertDialog.Builder(this).
            setCancelable(true).
            setTitle(this.getString(R.string.install_sth, new Object[] {
                intent.getStringExtra("com.fenlerel.productName")
            })).
            setIcon(intent.getIntExtra("com.fenlerel.producticon", 0)).
            setMessage(intent.getIntExtra("com.fenlerel.productOfferText", 0)).
            setPositiveButton(this.getString(R.string.install_button), this).
            setNegativeButton(this.getString(R.string.cancel), null);
        // The dismiss listener fires for cancel, the negative button and the install button alike,
        // so the activity finishes along with the dialog.
        builder.setOnDismissListener(this);
        builder.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The negative button has a null listener, so only the install button reaches this code in
        // practice.
        if (which != DialogInterface.BUTTON_POSITIVE)
            return;

        try
        {
            startActivity(new Intent("android.intent.action.VIEW", getIntent().getData()));
        }
        catch (Exception e2)
        {
            String playUri = getIntent().getStringExtra("playUri");
            String fallbackUri = getIntent().getStringExtra("fallbackUri");
            try
            {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(playUri)));
            } catch (Exception e1) {
                try {
                    // The last attempt goes through ActivityUtils.startSafely, and any failure is
                    // silently ignored.
                    ActivityUtils.startSafely(OfferOtherProductActivity.this, new Intent("android.intent.action.VIEW", Uri.parse(fallbackUri)));
                } catch (Exception e) {
                }
            }
        }
    }
}
