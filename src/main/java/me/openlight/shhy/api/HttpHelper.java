/*
 * Small static helpers for request headers: a Bearer prefix, URL-safe Base64 with no padding or
 * line breaks, and the User-Agent string sent with every API call.
 */
package me.openlight.shhy.api;

import android.os.Build;
import android.util.Base64;

import java.security.PrivateKey;
import java.util.Locale;

import me.openlight.shhy.App;
import me.openlight.shhy.common.util.AndroidUtil;

class HttpHelper {
    private static final String TAG = HttpHelper.class.getSimpleName();

    private static PrivateKey sPrivateKey;

    static String buildBearerHeader(String token) {
        return "Bearer " + token;
    }

    static String base64UrlEncode(String src) {
        return base64UrlEncode(src.getBytes());
    }

    static String base64UrlEncode(byte[] data) {
        // Android's Base64 ends its output with a newline unless NO_WRAP is set; the regex removes
        // it along with the = padding, so "a" becomes "YQ".
        return Base64.encodeToString(data, Base64.URL_SAFE).replaceAll("(\\r?\\n|=)", "");
    }

    /**
     * Produces VoiceApp/<version> (<model>; <locale>), with the locale in a form such as en_US.
     */
    public static String buildUserAgent() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("VoiceApp").append("/"); // appName
        buffer.append(AndroidUtil.getAppVersion(App.get())); // appVersion
        buffer.append(" (");
        buffer.append(Build.MODEL).append("; "); // Build model
        buffer.append(Locale.getDefault().toString()); // Locale info
        buffer.append(")");
        return buffer.toString();
    }
}
