package com.dalnevia.office;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import com.dalnevia.office.fonts.FontsBizLogic;
import com.dalnevia.office.officeCommon.R;

/**
 * Tells which fonts of the document are not on the device, and offers the fonts package when it
 * can be downloaded. Unless the prompt has no limit, the user can ask not to see it again.
 */
public final class MissingFontsDialog extends AlertDialog {
    private final CheckBox dontShowAgain;

    private MissingFontsDialog(Activity activity, String fontList, final FontsBizLogic.FontSelection fonts, boolean unlimited) {
        super(activity);
        setTitle(R.string.missing_fonts_title);
        setMessage(activity.getString(R.string.missing_fonts_message, fontList));
        dontShowAgain = new CheckBox(activity);
        dontShowAgain.setText(R.string.missing_fonts_dont_show_again);
        if (!unlimited) {
            setView(dontShowAgain, 48, 0, 48, 0);
        }
        if (fonts != null && fonts.isAvailable()) {
            setButton(BUTTON_POSITIVE, activity.getString(R.string.download_fonts_package), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    fonts.startDownload(FontsBizLogic.Origins.MISSING_FONTS);
                }
            });
        }
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    /**
     * The dialog for the fonts (names joined by commas); null without an activity or fonts.
     */
    public static MissingFontsDialog create(Activity activity, String fontList, FontsBizLogic.FontSelection fonts, boolean unlimited) {
        if (activity == null || fontList == null || fontList.isEmpty()) {
            return null;
        }
        return new MissingFontsDialog(activity, fontList, fonts, unlimited);
    }

    public CheckBox getDontShowAgainCheckBox() {
        return dontShowAgain;
    }
}
