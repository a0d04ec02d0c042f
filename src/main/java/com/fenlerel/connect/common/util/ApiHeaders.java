/*
 * Constant header names for requests and responses. Each request header field carries
 * RequestHeader and an Example value. RequestHeader is kept at runtime, so these fields can be
 * found by scanning annotations reflectively.
 */
package com.fenlerel.connect.common.util;

import com.fenlerel.connect.common.io.Authorisation;
import com.fenlerel.connect.common.io.Example;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface ApiHeaders {

    /**
     * Its value lists Authorisation types and defaults to empty. Every use in this interface
     * leaves it empty.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface RequestHeader{
        Authorisation.Type[] value() default {};
    }

    @RequestHeader
    @Example("11dbd9cc-8f95-471a-a673-57f4d9e24f66")
    String ACCESS_TOKEN = "tkn";

    @RequestHeader
    @Example("...signature...")
    String ACCESS_SIGN = "sign";

    @RequestHeader
    @Example("0123456789")
    String ACCESS_TS="ts";

    @Example("msc://f51fa8fd-973c-40ba-ab25-337c68f8cb0d")
    @RequestHeader
    String PUSH_TOKEN="pushtkn";

    @Example("true")
    @RequestHeader
    String GDPR = "gdpr";

    @Example("5.0.12")
    @RequestHeader
    String CLIENT_VERSION = "clv";

    @Example("en_US")
    @RequestHeader
    String LANG = "lang";

    @Example("com.fenlerel.office")
    @RequestHeader
    String APPLICATION_ID = "app";

    @Example("user@test.com")
    @RequestHeader
    String ACCOUNT_ID="account";

    //ISO 3166-1 alpha-2
    @Example("US")
    @RequestHeader
    String MS_CONNECT_COUNTRY = "ms_connect_country";

    /**
     * RESPONSE_COUNTRY and RESPONSE_LANG_NORM carry no RequestHeader annotation, unlike the fields
     * above.
     */
    String RESPONSE_COUNTRY = "country";

    String RESPONSE_LANG_NORM = "lang_norm";

    /**
     * ALL lists five of the request headers. The signature, timestamp, GDPR, client version and
     * country headers are not in it.
     */
    String[] ALL = new String[]{APPLICATION_ID, LANG, PUSH_TOKEN, ACCOUNT_ID, ACCESS_TOKEN};
}
