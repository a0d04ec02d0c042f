/*
 * Builds one shared Jackson ObjectMapper when the class loads. It ignores unknown properties when
 * reading and indents output when writing.
 */
package com.fenlerel.connect.common.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class ObjectMapperUtil {

    public static ObjectMapper mapper = init();

    public static ObjectMapper init(){
        System.out.println("init ObjectMapperUtil");
        ObjectMapper ret = null;
        try {
            //default serialization,with unknown props = ignore
            ret = new ObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .configure(SerializationFeature.INDENT_OUTPUT, true);
        } catch (Throwable e) {
            // On failure the error is logged and init returns null, leaving mapper null for every
            // caller.
            UtilLogger.log("couldn't init ObjectMapperUtil", e);
        }
        return ret;
    }
}
