/*
 * Builds SMS text from a template by filling in code and hash placeholders and adding a marker
 * prefix. It can also pull the code back out of such a message.
 */
package com.fenlerel.connect.common.util;

public class SmsContentUtil {

    public static final String SMS_PREFFIX = "<#>";
    public static final String CODE_KEY = "code";
    public static final String HASH_KEY = "hash";

    public static String constructContent(String contentTemplate, String code, String appClientHash) {
        StringBuilder ret = new StringBuilder();
        // The placeholders are literally ${code} and ${hash}. A null hash becomes empty, but a
        // null code throws NullPointerException.
        contentTemplate = contentTemplate.replace("$"+"{"+CODE_KEY+"}", code);
        contentTemplate = contentTemplate.replace("$"+"{"+HASH_KEY+"}", appClientHash == null ? "" : appClientHash);
        ret.append(SMS_PREFFIX).append(" ").append(contentTemplate);
        return ret.toString();
    }

    public static String extractSecretFromContent(String textContent){

        if(textContent == null || textContent.equals("")){
            return null;
        }

        textContent = textContent.replace(SMS_PREFFIX, "");
        textContent = textContent.trim();

        //remove hash and all non alphabet characters
        String[] split = textContent.split("\\W+");

        // Returns the first run of word characters after the marker, so <#> 1234 is your code
        // yields 1234. Text that starts with a non-word character yields an empty string.
        return split[0];
    }
}
