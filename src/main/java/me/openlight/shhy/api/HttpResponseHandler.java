/*
 * Volley success and error listener for one request. A successful body is Base64 text that is
 * decrypted and parsed as JSON, then handed to the request as data. Failures are sorted by Volley
 * error class into local codes from Error. An HTTP 500 is treated as an encrypted error payload
 * from the server and passed through as the error object. Every path that has an error ends in
 * mRequest.onResponse with either data or an error.
 */
package me.openlight.shhy.api;

import android.text.TextUtils;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;

import me.openlight.shhy.common.util.AES256Cipher;
import me.openlight.shhy.common.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponseHandler implements Response.Listener<String>, Response.ErrorListener {
    private static final String TAG = HttpResponseHandler.class.getSimpleName();

    private BaseHttpRequest mRequest;

    public HttpResponseHandler(BaseHttpRequest request) {
        mRequest = request;
    }

    @Override
    public void onResponse(String response) {
        try {
            // response is reassigned here, so if decryption succeeds but parsing fails, the error
            // text below is the decrypted string; if decryption fails, it is the raw body.
            response = AES256Cipher.get().decryptWithBase64(response);
            mRequest.log("API Success", response);

            mRequest.onResponse(new JSONObject(response), null);

        } catch (Exception e) {
            LogUtil.e(TAG, e);
            onError(Error.INVALID_JSON_DATA, response);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A null error produces no callback at all.
        if (error != null) {
            // In Volley NoConnectionError is a subclass of NetworkError, so it must be tested
            // first or it would be reported as NETWORK_ERROR.
            if(error instanceof NoConnectionError) {
                // Network connection refused error.
                onError(Error.NETWORK_NO_CONNECTION, error.getMessage());
            } else if(error instanceof TimeoutError) {
                // Network timeout error.
                onError(Error.NETWORK_TIMEOUT, error.getMessage());
            }else if(error instanceof NetworkError) {
                // Network general error.
                onError(Error.NETWORK_ERROR, error.getMessage());
            } else if(error instanceof ServerError) {
                // Response error from server.
                if(error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    // Encrypted error payload from the server.
                    String data = null;
                    JSONObject err = null;

                    // A 500 with no body makes new String(null) throw, which lands in the general
                    // catch as INVALID_JSON_DATA with that exception's message.
                    try {
                        data = new String(error.networkResponse.data);
                        data = AES256Cipher.get().decryptWithBase64(data);
                        mRequest.log("API Error", data);

                        err = new JSONObject(data);
                        mRequest.onResponse(null, err);
                    } catch (JSONException e) {
                        // Invalid JSON data from response.
                        onError(Error.INVALID_JSON_DATA, data);
                    } catch (Exception e) {
                        // General exception such as decryption.
                        onError(Error.INVALID_JSON_DATA, e.getMessage());
                    }
                } else {
                    String data = null;
                    // Any other server status is reported as UNAVAILABLE_SERVER, with the raw body
                    // as the text when there is one.
                    if(error.networkResponse != null && error.networkResponse.data != null) {
                        data = new String(error.networkResponse.data);
                    }

                    // Unavailable server.
                    onError(Error.UNAVAILABLE_SERVER, data);
                }
            } else {
                // Unknown error.
                onError(Error.UNKNOWN, error.getMessage());
            }
        }
    }

    /**
     * Builds {"error": code, "text": message}; a null or empty message is replaced by the code, so
     * a timeout with no message gives {"error":1004,"text":1004}.
     */
    private void onError(int errorCode, String err) {
        JSONObject error = new JSONObject();
        try {
            error.put("error", errorCode);
            if(TextUtils.isEmpty(err)) {
                error.put("text", errorCode);
            } else {
                error.put("text", err);
            }

        } catch(JSONException e) {

        }

        mRequest.log("API Error", error.toString());
        mRequest.onResponse(null, error);
    }
}
