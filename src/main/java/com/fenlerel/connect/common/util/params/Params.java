/*
 * Read-only view of named string parameters that may each have several values. Typed getters,
 * defaults and required-value checks are built on two abstract methods, getParamValues and
 * getParamKeys. Most getters go through getString, which takes the first value and treats an empty
 * string as absent, then parse that value. The OrThrow variants pass the result to assertNotNull.
 * Static factories wrap a map, a request parameter map, a properties file or a single pair,
 * Editable is a mutable implementation filled with add, and buildQuery turns any implementation
 * back into a URL-encoded query string.
 */
package com.fenlerel.connect.common.util.params;

import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.connect.common.util.UtilLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class Params {

    /**
     * Returns every value, empty strings included. Arrays.asList gives a fixed-size list backed by
     * the array, so add on it throws.
     */
    public List<String> getStrings(String name) {
        String[] values = getParamValues(name);
        if (values == null) {
            return new ArrayList<>();
        } else {
            return Arrays.asList(values);
        }
    }

    /**
     * The caller supplies the format, and a ParseException propagates, unlike getDate(String),
     * which falls back to a default. An empty value counts as absent and gives null.
     */
    public Date getDate(DateFormat df, String name) throws ParseException {
        String date = getString(name);
        if (date == null) {
            return null;
        } else {
            return df.parse(date);
        }

    }

    /**
     * Returns the trimmed value. A whitespace-only value counts as missing, and the message names
     * the key.
     */
    public String getRequiredString(String string) {
        String value = getParam(string);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Required field '" + string + "' is missing");
        }
        return value.trim();
    }

    /**
     * A non-null first argument is returned. Otherwise a null second argument throws a bare
     * IllegalArgumentException, an ApiErrorCode throws ApiException, and anything else throws
     * IllegalArgumentException with its string value as the message.
     */
    protected static <T> T assertNotNull(T stringOrThrow,
                                         Object objectOrException) {
        if (stringOrThrow != null) {
            return stringOrThrow;
        } else if (objectOrException == null) {
            throw new IllegalArgumentException();
        } else if (objectOrException instanceof ApiErrorCode) {
            throw new ApiException((ApiErrorCode) objectOrException);
        }
        throw new IllegalArgumentException(String.valueOf(objectOrException));
    }

    /**
     * Keeps only the first value of each key, and an empty first value maps to null.
     */
    public Map<String, String> getStringValues() {
        Map<String, String> ret = new HashMap<String, String>();
        Set<String> params = getParamKeys();
        for (String p : params) {
            String prop = getParam(p);
            ret.put(p, prop);
        }
        return ret;
    }

    /**
     * Parses the parameter's value as properties text: "a=1\nb=2" gives {a=1, b=2}. A missing
     * value or a load failure gives an empty map. Loading through a UTF-8 reader keeps characters
     * outside Latin-1.
     */
    public final Map<String, String> getParamAsPropertiesMap(String param) {
        String property = getString(param, null);
        Map<String, String> ret = new HashMap<String, String>();
        if (property == null) {
            return ret;
        }
        property = property.trim();
        Properties p = new Properties();
        try {
            final InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(
                    property.getBytes("UTF-8")), "UTF-8");
            p.load(reader);
        } catch (Throwable t) {
            return ret;
        }
        Set<Object> keySet = p.keySet();
        for (Object object : keySet) {
            String key = String.valueOf(object);
            ret.put(key, p.getProperty(key));
        }

        return ret;
    }

    public final String getString(String name) {
        return getString(name, null);
    }

    /**
     * Only the first value counts, and an empty string counts as absent. Whitespace is not
     * trimmed, so " " comes back unchanged.
     */
    public final String getString(String name, String defaultValue) {
        String[] values = getParamValues(name);
        String val = values == null || values.length == 0 ? null : values[0];
        val = val == null || val.isEmpty() ? defaultValue : val;
        return val;
    }

    public final File getFile(String string) {
        return getFile(string, null);
    }

    /**
     * The path is wrapped as given, with no check that the file exists.
     */
    public final File getFile(String string, File defaultVal) {
        String string2 = getString(string);
        return string2 == null ? defaultVal : new File(string2);
    }

    public final String getStringOrThrow(String name, Object object) {
        String string = getString(name);
        return assertNotNull(string, object);
    }

    /**
     * Reads rows named prefix-0-name/prefix-0-value, then prefix-1-name/prefix-1-value and so on,
     * stopping at the first row whose trimmed name is empty. With rows 0 and 2 but no row 1, row 2
     * is never read. A missing value is stored as "".
     */
    public Map<String, String> getMapFromTable(String prefix) {
        Map<String, String> retVal = new HashMap<String, String>();
        int i = 0;

        while (true) {
            String tr = prefix + "-" + i++;

            String name = getString(tr + "-name", "");
            name = name.trim();
            String value = getString(tr + "-value", "");
            value = value.trim();
            if (name.isEmpty()) {
                break;
            } else {
                retVal.put(name, value);
            }
        }
        return retVal;
    }

    public final Long getLong(String name) {
        return getLong(name, null);
    }

    /**
     * The default is turned into a string and passed as getString's fallback, so when the key is
     * absent that string is parsed back. A malformed value throws NumberFormatException.
     * getDouble, getFloat, getBoolean and getInt follow the same pattern.
     */
    public final Long getLong(String name, Long defaultVal) {
        String string = defaultVal == null ? null : defaultVal.toString();
        string = getString(name, string);
        return string == null ? defaultVal : Long.parseLong(string);
    }

    /**
     * Unlike getLong, malformed input returns the default instead of throwing.
     */
    public static long parseLong(String param, long defaultVal) {
        if (param == null) {
            return defaultVal;
        }

        try {
            return Long.parseLong(param);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * A malformed number throws NumberFormatException before assertNotNull runs; only an absent
     * value leads to the given error.
     */
    public final Long getLongOrThrow(String name, Object object) {
        return assertNotNull(getLong(name), object);
    }


    public final Double getDouble(String name) {
        return getDouble(name, null);
    }

    public final Double getDouble(String name, Double defaultVal) {
        String string = defaultVal == null ? null : defaultVal.toString();
        string = getString(name, string);
        return string == null ? defaultVal : Double.parseDouble(string);
    }

    public final Double getDoubleOrThrow(String name, Object object) {
        return assertNotNull(getDouble(name), object);
    }

    public final Float getFloat(String name) {
        return getFloat(name, null);
    }

    public final Float getFloat(final String number, final Float defaultVal) {
        final String string = getString(number, defaultVal == null ? null : defaultVal.toString());
        return string == null ? defaultVal : Float.parseFloat(string);
    }

    public final Float getFloatOrThrow(String number, Object object) {
        return assertNotNull(getFloat(number), object);
    }

    public final Boolean getBoolean(String number) {
        return getBoolean(number, null);
    }

    /**
     * Boolean.parseBoolean makes anything other than a case-insensitive "true" false, so "yes"
     * gives false rather than the default.
     */
    public final Boolean getBoolean(String number, Boolean defaultVal) {
        String string = getString(number, defaultVal == null ? null : defaultVal.toString());
        return string == null ? defaultVal : Boolean.parseBoolean(string);
    }

    public final Boolean getBooleanOrThrow(String number, Object object) {
        return assertNotNull(getBoolean(number), object);
    }


    public final Integer getInt(String intVal) {
        return getInt(intVal, null);
    }

    public final Integer getInt(String intVal, Integer defaultVal) {
        String string = getString(intVal, defaultVal == null ? null : defaultVal.toString());
        return string == null ? defaultVal : Integer.parseInt(string);
    }

    public final Integer getIntOrThrow(String intVal, Object object) {
        return assertNotNull(getInt(intVal), object);
    }

    public final <T extends Enum> T getEnum(Class<T> enumClass, String key) {
        return getEnum(enumClass, key, null);
    }

    @SuppressWarnings("rawtypes")
    public final <T extends Enum> T getEnum(Class<T> enumClass, String key, T defaultValue) {
        try {
            String valueOfEnum = getString(key, defaultValue == null ? null : defaultValue.name());
            if (valueOfEnum == null) {
                return defaultValue;
            }
            Method values = enumClass.getDeclaredMethod("values");
            Object[] invoke = (Object[]) values.invoke(null);
            for (Object o : invoke) {
                Enum v = (Enum) o;
                if (v.name().equals(valueOfEnum)) {
                    return (T) v;
                }
            }
            return defaultValue;
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /**
     * Uses getEnum without a default, so an unknown name counts as missing and raises the given
     * error.
     */
    public final <T extends Enum> T getEnumOrThrow(Class<T> enumClass, String key,
                                                   Object objectOrException) {
        T enumValue = getEnum(enumClass, key);
        assertNotNull(enumValue, objectOrException);
        return enumValue;
    }

    public final Date getDate(String key) {
        return getDate(key, null);
    }

    /**
     * The pattern with time comes first because SimpleDateFormat.parse ignores trailing text: with
     * "yyyy-MM-dd" first, a value that includes a time would parse with the time dropped. A value
     * that neither pattern parses returns defaultDate.
     */
    public final Date getDate(String key, Date defaultDate) {
        String[] formats = new String[]{"yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        String value = getString(key, null);
        if (value == null) {
            return defaultDate;
        }
        for (String format : formats) {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            try {
                return sdf.parse(value);
            } catch (ParseException e) {
            }
        }
        return defaultDate;
    }

    /**
     * Includes every value of each key, unlike getStringValues, which keeps only the first.
     */
    public String buildQuery() {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        for (String p : getParamKeys()) {
            String[] string = getParamValues(p);
            map.put(p, Arrays.asList(string));
        }
        return buildQuery(map);
    }

    /**
     * Null values are skipped. A key with several values repeats, so {a=[1, 2]} gives "a=1&a=2".
     * Keys are not encoded, and order follows map iteration.
     */
    public static String buildQuery(Map<String, List<String>> paramsMap) {
        try {
            String currEnc = "UTF-8";
            StringBuilder retVal = new StringBuilder();

            for (String key : paramsMap.keySet()) {
                List<String> list = paramsMap.get(key);
                for (String value : list) {
                    if (value == null) {
                        continue;
                    }
                    retVal.append(retVal.length() == 0 ? "" : "&");
                    retVal.append(key).append("=").append(URLEncoder.encode(value, currEnc));
                }
            }


            return retVal.toString();

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public abstract String[] getParamValues(String param);

    public abstract Set<String> getParamKeys();

    public final String getParam(String param) {
        return getString(param);
    }

    /**
     * True only when the first value is non-empty, so a parameter sent as "" counts as absent.
     */
    public final boolean hasParam(String param) {
        String result = getString(param, null);
        return result == null ? false : true;
    }

    /**
     * A plain startsWith with no separator: prefix "row" also matches "rows".
     */
    public final List<String> getParamNamesWithPreffix(String prefix) {
        List<String> list = new ArrayList<String>();
        Set<String> paramKeys = getParamKeys();
        for (String string : paramKeys) {
            if (string.startsWith(prefix)) {
                list.add(string);
            }
        }
        return list;
    }

    public final List<String> getParamValuesFromList(String list, String delimiter,
                                                     boolean trim) {
        return getParamValuesFromList(list, delimiter, trim, false);
    }

    /**
     * The delimiter is a regular expression for String.split. Parts left empty after the optional
     * trim are dropped, so "a,,b" split on "," gives [a, b]. An absent parameter gives null only
     * when errorIfNoParams is set, and an empty list otherwise.
     */
    public final List<String> getParamValuesFromList(String list, String delimiter,
                                                     boolean trim, boolean errorIfNoParams) {
        String string = getString(list, null);
        if (string == null) {
            return errorIfNoParams ? null : new ArrayList<String>();
        }

        String[] values = string.split(delimiter);
        List<String> retVal = new ArrayList<String>();
        for (String value : values) {
            value = trim ? value.trim() : value;
            if (value.length() != 0) {
                retVal.add(value);
            }
        }
        return retVal;
    }

    /**
     * The base version gives only the class name, so no parameter values reach the log;
     * fromRequest overrides it to list them.
     */
    public String toLoggableString() {
        return getClass().getSimpleName();
    }

    /**
     * Reads the file as UTF-8, and try-with-resources closes the stream. Any failure, including a
     * missing file, is logged and returns null.
     */
    public static Params fromProperties(File file) {
        try (InputStream fr = new FileInputStream(file)) {
            Properties p = new Properties();
            p.load(new InputStreamReader(fr, "UTF-8"));
            return fromProperties(p);
        } catch (Throwable e) {
            UtilLogger.log("could not load properties file ", file.getName());
            return null;
        }
    }

    /**
     * Each property becomes a single-value list.
     */
    public static Params fromProperties(Properties props) {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        Enumeration<Object> keys = props.keys();
        while (keys.hasMoreElements()) {
            Object o = keys.nextElement();
            String key = String.valueOf(o);
            map.put(key, Arrays.asList(new String[]{props.getProperty(key)}));
        }
        return simple(map);
    }

    /**
     * Wraps the map without copying it, so later changes to the map show through. An unknown name
     * gives null.
     */
    public static Params simple(final Map<String, List<String>> map) {
        return new Params() {

            @Override
            public final String[] getParamValues(String param) {
                List<String> list = map.get(param);
                return list == null ? null : list.toArray(new String[list.size()]);
            }

            @Override
            public final Set<String> getParamKeys() {
                return map.keySet();
            }
        };
    }

    /**
     * Reads straight from the request map and returns its arrays as stored.
     */
    public static Params fromRequest(final Map<String, String[]> map) {
        return new Params() {

            @Override
            public final String[] getParamValues(String param) {
                return map.get(param);
            }

            @Override
            public final Set<String> getParamKeys() {
                return map.keySet();
            }

            // Writes one "key = [values]" line per parameter.
            @Override
            public final String toLoggableString() {
                StringBuilder b = new StringBuilder();
                for (String key : map.keySet()) {
                    b.append(key).append(" = ").append(Arrays.asList(map.get(key))).append("\n");
                }
                return b.toString();
            }
        };
    }

    public static Params empty() {
        return simple(new HashMap<String, List<String>>());
    }

    public static Editable editable() {
        return new Editable();
    }

    public static Editable editable(Map<String, String[]> parameterMap) {
        Editable editable = editable();
        for (String key : parameterMap.keySet()) {
            String[] values = parameterMap.get(key);
            for (String string : values) {
                editable.add(key, string);
            }
        }
        return editable;
    }

    /**
     * Any other name gets an empty array, which getString treats as absent.
     */
    public static Params keyValue(final String key, final String value) {
        return new Params() {

            @Override
            public final String[] getParamValues(String param) {
                return param.equals(key) ? new String[]{value} : new String[]{};
            }

            @Override
            public final Set<String> getParamKeys() {
                return new HashSet<String>(Arrays.asList(new String[]{key}));
            }
        };
    }

    /**
     * Keeps every value added under a name, in the order added.
     */
    public static class Editable extends Params {

        private Map<String, List<String>> params = new HashMap<String, List<String>>();

        /**
         * Returns the live backing map, not a copy.
         */
        public Map<String, List<String>> getMap() {
            return params;
        }

        public void clear() {
            params.clear();
        }

        /**
         * A null value is ignored. Other values are stored through String.valueOf, so add("n", 5)
         * stores "5", and repeated adds append rather than replace.
         */
        public Editable add(String name, Object value) {
            if (value == null) {
                return this;
            }
            List<String> list = params.get(name);
            list = list == null ? new ArrayList<String>() : list;
            list.add(String.valueOf(value));
            params.put(name, list);

            return this;
        }

        /**
         * Drops all earlier values first, so a null value leaves the name absent.
         */
        public Editable replaceValue(String name, String value) {
            params.remove(name);
            return add(name, value);
        }

        /**
         * An unknown name gives an empty array, which getString treats as absent.
         */
        @Override
        public String[] getParamValues(String param) {
            return params.containsKey(param) ? params.get(param).toArray(
                    new String[params.get(param).size()]) : new String[]{};
        }

        @Override
        public Set<String> getParamKeys() {
            return params.keySet();
        }

    }
}
