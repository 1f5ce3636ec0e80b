/*
 * Concrete request used by Api. It adds a session read from preferences at construction and an
 * optional URL template with a format placeholder for the session. When a new session arrives,
 * setRefreshed stores it, updates a session-type token, rebuilds the URL from the template and
 * raises the base class's refreshed flag, so a later execute uses the new values.
 */
package me.openlight.shhy.api;

import android.text.TextUtils;

import me.openlight.shhy.common.util.PreferenceUtil;

import org.json.JSONObject;

class HttpRequest extends BaseHttpRequest {
    private String mSession;
    private UrlFormatWithSession mUrlFormatWithSession;

    HttpRequest(int method, String url, JSONObject params, AccessToken apiToken, HttpResponseListener listener) {
        this(method, url, params, apiToken, null, listener);
    }

    HttpRequest(int method, UrlFormatWithSession urlFormat, JSONObject params, AccessToken apiToken, HttpResponseListener listener) {
        // Needs a non-null token, whose value fills the template; "/x/%s" with the value abc gives
        // "/x/abc".
        this(method, String.format(urlFormat.urlFormat, apiToken.getValue()), params, apiToken, null, listener);

        mUrlFormatWithSession = urlFormat;
    }

    /**
     * Uses DEFAULT_TIMEOUT of 30 seconds; the five-argument constructor passes null here, which
     * yields the jwt | header flags.
     */
    HttpRequest(int method, String url, JSONObject params, AccessToken accessToken, Integer requestType, HttpResponseListener listener) {
        super(method, url, params, accessToken, requestType, DEFAULT_TIMEOUT, listener);

        mSession = PreferenceUtil.getSession();
    }

    HttpRequest(int method, String url, JSONObject params, AccessToken accessToken, Integer requestType, int timeout, HttpResponseListener listener) {
        super(method, url, params, accessToken, requestType, timeout, listener);

        mSession = PreferenceUtil.getSession();
    }

    String getSession() {
        return mSession;
    }

    void setRefreshed(String session) {
        mSession = session;

        if (mAccessToken != null && mAccessToken.getType() == AccessToken.Type.SESSION) {
            mAccessToken.setValue(session);
        }

        if (mUrlFormatWithSession != null && !TextUtils.isEmpty(mUrlFormatWithSession.urlFormat)) {
            // Only mUrl changes; the request has to be executed again for the new URL to be used.
            mUrl = String.format(mUrlFormatWithSession.urlFormat, session);
        }

        setRefreshed();
    }

    static class UrlFormatWithSession {
        String urlFormat;

        UrlFormatWithSession(String format) {
            urlFormat = format;
        }
    }
}
