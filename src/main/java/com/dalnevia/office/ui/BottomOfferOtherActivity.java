/*
 * Shows a bottom sheet that offers another product, filling its title, description and icon from
 * extras. The install button opens the product's page with a view intent, and the other buttons
 * start a chooser intent carried in extras. Every click ends in finish().
 */
package com.dalnevia.office.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mb.mon.MonetizationUtils;
import com.fenlerel.office.common.R;
import com.fenlerel.util.ActivityUtils;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.office.EulaIntentFactory;
import com.dalnevia.office.util.EmailUtils;

public class BottomOfferOtherActivity extends BottomPickerAbstractActivity implements View.OnClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_picker_layout);

        final Intent intent = getIntent();
        
        TextView title = (TextView)findViewById(R.id.title);
        TextView subtitle = (TextView)findViewById(R.id.subtitle);
        ImageView productIcon = (ImageView)findViewById(R.id.icon);

        title.setText(intent.getStringExtra("com.fenlerel.producttitle"));
        subtitle.setText(intent.getStringExtra("com.fenlerel.productdescription"));
        // A missing icon extra gives resource id 0.
        productIcon.setImageResource(intent.getIntExtra("com.fenlerel.producticon", 0));

        findViewById(R.id.install).setOnClickListener(this);
        findViewById(R.id.use_different_section).setOnClickListener(this);
        findViewById(R.id.use_different).setOnClickListener(this);

        // The section is hidden only when showChooser is explicitly false; a missing extra leaves
        // it visible.
        findViewById(R.id.use_different_section).setVisibility(
                !intent.getBooleanExtra("com.fenlerel.showChooser", true) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.use_different_section || v.getId() == R.id.use_different)
        {
            Intent chooser = getIntent().getParcelableExtra("com.fenlerel.chooserIntent");
            // The chooser is started only if it resolves and passes isLaunchable; otherwise the
            // sheet just closes.
            if (null != chooser && isLaunchable(chooser))
            {
                startActivity(chooser);
            }
        }
        else if (v.getId() == R.id.install)
        {
            // The intent's data is the default target, and a non-empty playUri replaces it.
            Intent intent = new Intent(Intent.ACTION_VIEW, getIntent().getData());
            String playUri = getIntent().getStringExtra("playUri");
            if (!TextUtils.isEmpty(playUri))
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playUri));
            }
            // Any exception in this block, including one from absent extras or data, goes to
            // UiUtils.handleError, and the sheet still finishes.
            try
            {
                Uri sourceUri = getIntent().getData();
                if (getIntent().getExtras().get("com.fenlerel.chooserIntent") != null)
                {
                    sourceUri = ((Intent)getIntent().getExtras().get("com.fenlerel.chooserIntent")).getData();
                }
                String fileName = "";
                final String filenameExtra = getIntent().getStringExtra("com.dalnevia.office.OfficeIntent.FILE_NAME");
                if (null != filenameExtra)
                {
                    fileName = EmailUtils.formatFileName(filenameExtra);
                }
                ActivityUtils.startActivity(this, EulaIntentFactory.createIntent(intent, MonetizationUtils.getUtmSource(), "OpenFromOfficeSuite", sourceUri.toString() + ":" + fileName));
            } catch (Exception ex)
            {
                UiUtils.handleError(ex);
            }
        }
        else
        {
            // A click on any other view sets the cancel result before finishing.
            setCancelResult();
        }
        finish();
    }

    /**
     * An activity in another package is accepted whenever it resolves; one in this app's own
     * package is accepted only if exported.
     */
    private boolean isLaunchable(Intent target)
    {
        ActivityInfo info = target.resolveActivityInfo(getPackageManager(), 0);
        if (info == null)
            return false;
        return info.exported || !getPackageName().equals(info.packageName);
    }
}
