/*
 * Small static helpers for HTTP requests: one keep-alive property switch for old platforms and a
 * builder that turns a string map into an application/x-www-form-urlencoded query string.
 */
package com.elvalio.itelmobiledialer.util;

import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class HTTPUtil {
    private static final char PARAMETER_DELIMITER = '&';
    private static final char PARAMETER_EQUALS_CHAR = '=';

    /**
     * Disables HTTP keep-alive on releases before 2.2 Froyo.
     */
    public static void disableConnectionReuseIfNecessary() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    public static void acceptSelfSignedCertificate() {
    }

    /**
     * Joins key=value pairs with '&' in the map's iteration order, URL-encoding only the values as
     * UTF-8; {"a": "x y"} gives "a=x+y". A null map gives "", and each pair is logged under tag,
     * or "URLParameters" when tag is null.
     */
    public static String createQueryStringForParameters(Map<String, String> parameters, String tag)
            throws UnsupportedEncodingException {
        StringBuilder parametersAsQueryString = new StringBuilder();
        if (parameters != null) {
            boolean firstParameter = true;

            for (String parameterName : parameters.keySet()) {
                Log.d(tag != null ? tag : "URLParameters", "key: " + parameterName + " value: " + parameters.get(parameterName));
                if (!firstParameter) {
                    parametersAsQueryString.append(PARAMETER_DELIMITER);
                }

                parametersAsQueryString.append(parameterName)
                        .append(PARAMETER_EQUALS_CHAR)
                        .append(URLEncoder.encode(parameters.get(parameterName), "UTF-8"));

                firstParameter = false;
            }
        }
        return parametersAsQueryString.toString();
    }
}
