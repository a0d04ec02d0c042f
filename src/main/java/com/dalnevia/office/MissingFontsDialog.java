package com.dalnevia.office;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevia.office.fonts.FontsBizLogic;
import com.dalnevia.office.officeCommon.R;

/**
 * Tells which fonts of the document the device lacks and offers the fonts package when it can be
 * downloaded. When the prompt may come back without limit, the user can ask not to see it again.
 */
public class MissingFontsDialog extends AlertDialog
{
    private final CheckBox dontShowAgain;

    private MissingFontsDialog(Activity activity, String fontList, final FontsBizLogic.FontSelection fonts, boolean unlimited)
    {
        super(activity);
        setTitle(R.string.missing_fonts_dialog_title);
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding / 2, padding, 0);
        TextView message = new TextView(activity);
        message.setText(activity.getString(R.string.missing_fonts_message) + "\n" + fontList);
        content.addView(message);
        dontShowAgain = new CheckBox(activity);
        dontShowAgain.setText(R.string.dont_show_again);
        if (unlimited)
            content.addView(dontShowAgain);
        setView(content);
        if (fonts != null && fonts.isAvailable()) {
            setButton(BUTTON_POSITIVE, activity.getString(R.string.download_fonts_package), new OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    fonts.startDownload(FontsBizLogic.Origins.MISSING_FONTS);
                }
            });
        }
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.close), (OnClickListener) null);
    }

    /** The dialog for these fonts, or null when there is no screen to show it on or no font to name. */
    public static MissingFontsDialog create(Activity activity, String fontList, FontsBizLogic.FontSelection fonts, boolean unlimited)
    {
        if (activity == null || activity.isFinishing() || TextUtils.isEmpty(fontList))
            return null;
        return new MissingFontsDialog(activity, fontList, fonts, unlimited);
    }

    public CheckBox getDontShowAgainCheckBox()
    {
        return dontShowAgain;
    }
}
