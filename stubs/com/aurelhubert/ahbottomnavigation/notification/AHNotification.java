// Stand-in for the AHBottomNavigation library (com.aurelhubert:ahbottomnavigation), which Maven
// Central does not serve: the badge shown on a tab.
package com.aurelhubert.ahbottomnavigation.notification;

import android.text.TextUtils;

public class AHNotification {
    private String text;
    /**
     * The builder keeps this colour, but nothing here reads it back or uses it for the badge text,
     * unlike the library.
     */
    private int textColor;

    public boolean isEmpty() {
        return TextUtils.isEmpty(text);
    }

    public String getText() {
        return text;
    }

    public static class Builder {
        private String text;
        private int textColor;

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public AHNotification build() {
            AHNotification notification = new AHNotification();
            notification.text = text;
            notification.textColor = textColor;
            return notification;
        }
    }
}
