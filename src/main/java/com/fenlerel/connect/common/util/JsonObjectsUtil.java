/*
 * Re-indents JSON text by four spaces when it starts and ends with matching braces or brackets.
 * Other text is returned unchanged, and malformed JSON throws JSONException.
 */
package com.fenlerel.connect.common.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectsUtil {


    public static String prettify(String str) throws JSONException {
        if(str.startsWith("{") && str.endsWith("}")){
            JSONObject jobj = new JSONObject(str);
            str = jobj.toString(4);
        } else if(str.startsWith("[") && str.endsWith("]")){
            JSONArray jobj = new JSONArray(str);
            str = jobj.toString(4);
        }

        return str;
    }


}
