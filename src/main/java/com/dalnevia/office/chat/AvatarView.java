package com.dalnevia.office.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture of a chat's person: their photo when there is one, else a plain coloured disc-like
 * square (the colour follows the name, so a person keeps theirs).
 */
public class AvatarView extends ImageView {
    private static final int[] COLORS = {0xFF3F7FBF, 0xFF3FA06F, 0xFFBF6F3F, 0xFF8F4FAF, 0xFFAF3F5F};
    private String contactName;

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContactName(String name) {
        contactName = name;
        setContentDescription(name);
        int color = COLORS[Math.abs((name == null ? "" : name).hashCode()) % COLORS.length];
        setImageDrawable(new ColorDrawable(color));
    }

    /** The person's photo; without one the name's colour stays. */
    public void setAvatarBitmap(Bitmap bitmap) {
        if (bitmap != null)
            setImageBitmap(bitmap);
        else
            setContactName(contactName);
    }
}
