/*
 * A HashMap of string keys to string values, with typed getters that parse entries as they are
 * read. Static helpers build one from properties text, an input stream or request parameter
 * arrays, and toString renders it as a URL-encoded query string. Null values are never stored: put
 * drops them and returns an empty string, while add ignores them and returns the map for chaining.
 * submap pulls out the keys under a dotted prefix, and merge combines several maps, with later
 * maps overriding earlier keys.
 */
package com.fenlerel.connect.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class StringMap extends HashMap<String, String> {


    public StringMap() {

    }

    /**
     * Parses the text in java.util.Properties format through readMap; null text gives an empty
     * map.
     */
    public StringMap(String text) {
        super(readMap(text));
    }

    public StringMap(Map<? extends String, ? extends String> map) {
        super(map);
    }

    /**
     * An absent or whitespace-only value returns the default. Any other value goes untrimmed to
     * Integer.parseInt, so " 5" throws NumberFormatException.
     */
    public int getInt(String key, int defaultValue) {
        String val = get(key);
        if (val == null || val.trim().length() == 0) {
            return defaultValue;
        }
        int result = Integer.parseInt(val);
        return result;
    }

    /**
     * Same rule as getInt, using Long.parseLong.
     */
    public long getLong(String key, long defaultValue) {
        String val = get(key);
        if (val == null || val.trim().length() == 0) {
            return defaultValue;
        }
        long result = Long.parseLong(val);
        return result;
    }

    /**
     * Unlike plain get, a whitespace-only value also falls back to defaultVal. A non-blank value
     * is returned untrimmed.
     */
    public String get(String key, String defaultVal) {
        String val = get(key);
        if (val == null || val.trim().length() == 0) {
            return defaultVal;
        }
        return val;
    }

    /**
     * Only the exact lowercase string "true" gives true. "TRUE", " true" and an absent key all
     * give false.
     */
    public boolean getBoolean(String key) {
        if (!containsKey(key)) {
            return false;
        }
        return get(key).equals("true");
    }

    /**
     * Patterns run from most to least specific and the first successful parse wins.
     * SimpleDateFormat.parse ignores trailing text, so if the shorter patterns came first a full
     * date-time value would parse with its time dropped. A value holding only year and month fails
     * the first two patterns and parses as midnight on the first day of that month.
     */
    public Date getDate(String key) {
        String[] formats = new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM"};
        String s = get(key);
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        Date result = null;
        for (String format : formats) {
            Date date = getDate(s, format);
            if (date != null) {
                result = date;
                break;
            }
        }
        return result;
    }

    /**
     * A new SimpleDateFormat on each call keeps threads from sharing parser state. A parse failure
     * returns null so the caller moves on to the next pattern.
     */
    public Date getDate(String val, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            return sdf.parse(val);
        } catch (ParseException e) {
        }
        return null;
    }

    /**
     * An absent key gives an empty list. An empty value gives a list holding one empty string, and
     * split drops trailing empty parts, so "a, b," gives [a, b].
     */
    public List<String> getCommaSeparatedArray(String key) {
        String v = get(key);
        if (v == null) {
            return new ArrayList<String>();
        }
        String[] parts = v.split(",");
        List<String> list = new ArrayList<String>();
        for (String part : parts) {
            list.add(part.trim());
        }
        return list;
    }

    /**
     * Calls the enum's static values() by reflection and compares each constant's name to the
     * stored value, case-sensitively. An absent key, no match and any reflection failure all
     * return null.
     */
    @SuppressWarnings("rawtypes")
    public <T extends Enum> T getEnum(Class<T> enumClass, String key) {
        try {
            String value = get(key);
            if (value == null) {
                return null;
            }
            Method values = enumClass.getDeclaredMethod("values");
            Object[] invoke = (Object[]) values.invoke(null);
            for (Object o : invoke) {
                Enum v = (Enum) o;
                if (v.name().equals(value)) {
                    return (T) v;
                }
            }
            return null;

        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A key must start with the prefix plus a dot, and that part is stripped: prefix "db" turns
     * "db.url" into "url", while "dbx" is left out.
     */
    public StringMap submap(String prefix) {
        StringMap result = new StringMap();
        for (String key : keySet()) {
            if (key.startsWith(prefix + ".")) {
                result.put(key.replaceFirst(prefix + "\\.", ""), get(key));
            }
        }
        return result;
    }

    /**
     * A null value is never stored. The call returns "" instead of the previous value and leaves
     * any existing entry as it was.
     */
    @Override
    public String put(String key, String val) {
        if (val == null) {
            return "";
        }
        return super.put(key, val);
    }

    /**
     * Uses the same pattern that getDate tries first, so a value written here reads back through
     * getDate. A null date adds nothing.
     */
    public StringMap addDate(String key, Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String val = date == null ? null : sdf.format(date);
        return add(key, val);
    }

    /**
     * A null value leaves the map untouched. Either way the map itself is returned so calls can be
     * chained.
     */
    public StringMap add(String key, String val) {
        if (val == null) {
            return this;
        }
        super.put(key, val);
        return this;
    }

    /**
     * Joins key=value pairs with '&' in HashMap iteration order. Only values go through URLEncoder
     * with UTF-8 (a space becomes '+'); keys are appended as they are. An empty map gives "".
     */
    @Override
    public String toString() {
        String currEnc = "utf-8";
        try {
            StringBuilder retVal = new StringBuilder();
            for (String key : keySet()) {
                String val = get(key);
                retVal.append(retVal.length() == 0 ? "" : "&").append(key).append("=")
                        .append(URLEncoder.encode(val, currEnc));
            }
            return retVal.toString();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * getProperty returns null for a value that is not a String, and put then drops that entry.
     */
    private static StringMap fromProperties(Properties props) {
        Set<Object> keySet = props.keySet();
        StringMap map = new StringMap();
        for (Object object : keySet) {
            String key = String.valueOf(object);
            map.put(key, props.getProperty(key));
        }
        return map;
    }

    /**
     * Null arguments are skipped, and putAll lets later maps overwrite duplicate keys.
     */
    public static StringMap merge(StringMap... maps) {
        StringMap map = new StringMap();
        for (StringMap stringMap : maps) {
            if (stringMap != null) {
                map.putAll(stringMap);
            }
        }
        return map;
    }

    /**
     * Keeps only the last value of each parameter: {a=[x, y]} gives a=y. An empty array would
     * throw ArrayIndexOutOfBoundsException.
     */
    public static StringMap fromRequest(Map<String, String[]> map) {
        StringMap result = new StringMap();
        for (String key : map.keySet()) {
            String[] values = map.get(key);
            result.put(key, values[values.length - 1]);
        }
        return result;
    }

    /**
     * Properties.load(InputStream) reads ISO 8859-1. An IOException is rethrown unchecked. The
     * stream is not closed here, so the caller still owns it.
     */
    public static StringMap fromProperties(InputStream istream) {
        try {
            Properties props = new Properties();
            props.load(istream);
            return fromProperties(props);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Static and returning a plain HashMap, so the StringMap(String) constructor can call it
     * inside super(...) before the object exists.
     */
    public static Map<String, String> readMap(String text) {
        try {
            Map<String, String> map = new HashMap<String, String>();
            if (text == null) {
                return map;
            }
            Properties props = new Properties();
            props.load(new StringReader(text));
            Enumeration<Object> keys = props.keys();
            while (keys.hasMoreElements()) {
                Object o = keys.nextElement();
                String key = o.toString();
                map.put(key, props.getProperty(key));
            }
            return map;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }

    }
}
