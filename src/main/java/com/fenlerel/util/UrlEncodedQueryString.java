/*
 * Parses and rebuilds URL query strings, decoding and encoding names and values as UTF-8. Names
 * keep their first-seen order, each with a list of values; a name without '=' keeps a null value
 * and is written back without '='. equals and hashCode compare the '&'-joined serialized text, so
 * objects parsed from "a=1;b=2" and "a=1&b=2" are equal.
 */
package com.fenlerel.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public final class UrlEncodedQueryString {

  public static enum Separator {
    AMPERSAND(
      "&"
    ),
    SEMICOLON(
      ";"
    )
    ;

    @Override
    public final String toString() {
      return this.value;
    }

    private Separator(final String value) {
      this.value = value;
    }

    private final String value;
  }

  /**
   * The tokenizer splits on either character and skips empty pieces, so "a=1&&b" yields two
   * parameters.
   */
  private static final String SEPARATORS = "" + Separator.AMPERSAND + Separator.SEMICOLON;

  public static UrlEncodedQueryString parse(CharSequence source) {
    final UrlEncodedQueryString result = new UrlEncodedQueryString();
    if (source != null) {
      final StringTokenizer tokenizer = new StringTokenizer(source.toString(), SEPARATORS);
      String name, value;
      int i;
      while (tokenizer.hasMoreTokens()) {
        name = tokenizer.nextToken();
        // Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c".
        i = name.indexOf('=');
        if (i == -1) {
          value = null;
        } else {
          value = name.substring(i + 1);
          name = name.substring(0, i);
        }
        try {
          // URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed
          // '%' escape; passing true appends to any earlier values of the same name.
          result.putValue(
            URLDecoder.decode(name, "UTF-8"),
            value != null ? URLDecoder.decode(value, "UTF-8") : null,
            true
          );
        } catch (final UnsupportedEncodingException uee) {
          throw new RuntimeException(uee);
        }
      }
    }
    return result;
  }

  public final boolean equals(Object object) {
    if (object == this) {
      return true;
    } else if (!(object instanceof UrlEncodedQueryString)) {
      return false;
    } else {
      return this.toString().equals(((UrlEncodedQueryString) object).toString());
    }
  }

  /**
   * Adds a value-less entry; calling it twice with "x" serializes as "x&x".
   */
  public final UrlEncodedQueryString addParameter(final String name) {
    this.putValue(name, null, true);
    return this;
  }

  public final int hashCode() {
    return this.toString().hashCode();
  }

  public final String toString() {
    return this.serialize(Separator.AMPERSAND);
  }

  private UrlEncodedQueryString() {
    this.parameters = new LinkedHashMap<String, List<String>>();
  }

  private final String serialize(final Separator separator) {
    final StringBuilder result = new StringBuilder();
    String name, value;
    List<String> values;
    // Each value of a name gets its own pair, so a name with values 1 and 2 writes "a=1&a=2".
    for (final String key : this.parameters.keySet()) {
      values = this.parameters.get(key);
      for (final String element : values) {
        if (result.length() != 0) {
          result.append(separator);
        }
        name = key;
        value = element;
        try {
          result.append(URLEncoder.encode(name, "UTF-8"));
          if (value != null) {
            result.append('=');
            result.append(URLEncoder.encode(value, "UTF-8"));
          }
        } catch (final UnsupportedEncodingException uee) {
          throw new RuntimeException(uee);
        }
      }
    }
    return result.toString();
  }

  /**
   * With addition, appends to the name's list or starts one; without it, a null value removes the
   * name and any other value replaces the list. A null name throws.
   */
  private final void putValue(final String name, final String value, final boolean addition) {
    if (name == null) {
      throw new NullPointerException("name");
    } else {
      if (addition) {
        List<String> values = this.parameters.get(name);
        if (values != null) {
          values.add(value);
          return;
        }
      } else if (value == null) {
        this.parameters.remove(name);
        return;
      }
      final List<String> values = new ArrayList<String>();
      values.add(value);
      this.parameters.put(name, values);
    }
  }

  private final Map<String, List<String>> parameters;
}
