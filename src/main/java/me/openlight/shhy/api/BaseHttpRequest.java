/*
 * Wraps one HTTP call on a Volley queue shared by all requests. The constructor stores method,
 * URL, JSON params, token, request-type flags, timeout and listener, and binds a new
 * HttpResponseHandler to this request. execute builds a StringRequest whose body is the params,
 * encrypted and Base64 encoded when the body flag is set, adds fixed headers and queues it. Volley
 * calls the handler, which decrypts or classifies the outcome and calls back onResponse here; that
 * wraps the result in an HttpResponse for the listener. Each instance gets a transaction id that
 * tags its log lines.
 */
package me.openlight.shhy.api;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import me.openlight.shhy.App;
import me.openlight.shhy.common.util.AES256Cipher;
import me.openlight.shhy.common.util.LogUtil;

import org.json.JSONObject;

public class BaseHttpRequest {
    private static final String TAG = BaseHttpRequest.class.getSimpleName();

    private static final boolean DEBUG = true;

    private static final String DEFAULT_ENCODING = "UTF-8";

    public static final int MAX_RETRY_COUNT = 2;
    public static final int DEFAULT_TIMEOUT = 30 * 1000;

    /**
     * Static counter shared by all instances; getAndIncrement gives the first request id 0, the
     * next 1 and so on, also across threads.
     */
    private static AtomicLong mMaxTransactionId = new AtomicLong(0);

    /**
     * Passed to the retry policy as the maximum retry count; it stays 0, meaning a single attempt,
     * unless setRetry is called before execute.
     */
    private int mRetryCount = 0;
    private AtomicBoolean refreshed = new AtomicBoolean(false);

    private long mTxId = mMaxTransactionId.getAndIncrement();
    /**
     * Created lazily on the first execute from App.get(), so the application must already exist;
     * every later request reuses it.
     */
    private static RequestQueue mRequestQueue;

    private HttpResponseListener mListener;
    private HttpResponseHandler mResponseHandler;

    private JSONObject mParams;
    private int mRequestType;

    private int mTimeout;
    private int mMethod;
    protected String mUrl;
    protected AccessToken mAccessToken;

    public static final int FLAG_NULL = 0;

    public BaseHttpRequest(int method, String url, JSONObject params, AccessToken accessToken,
                           Integer requestType, int timeout, HttpResponseListener listener) {
        mMethod = method;
        mUrl = url;
        mParams = params;
        // A null requestType selects jwt | header, that is 1 | 16 = 17; that value has no body
        // bit, so getBody sends nothing.
        if(requestType == null) mRequestType = (RequestType.jwt | RequestType.header);
        else mRequestType = requestType;
        mAccessToken = accessToken;
        mListener = listener;
        mTimeout = timeout;
        mResponseHandler = new HttpResponseHandler(this);
    }

    /**
     * Bit flags combined with |; each is a distinct power of two, so hasFlagBit can test each one
     * on its own.
     */
    public class RequestType {
        public static final int jwt = 1;
        public static final int bearer = 2;
        public static final int header = 16;
        public static final int body = 32;
    }

    /**
     * Timeout and retry count are read when the StringRequest is built, so they must be set before
     * execute to take effect.
     */
    public void setRetry(int count) {
        mRetryCount = count;
    }

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public void setRefreshed() {
        refreshed.set(true);
    }

    public boolean isRefreshed() {
        return refreshed.get();
    }

    public HttpResponseListener getListener() {
        return mListener;
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(App.get());
        }

        return mRequestQueue;
    }

    public void execute() {
        RequestQueue requestQueue = getRequestQueue();
        executeRequestInternal(requestQueue);
    }

    private void executeRequestInternal(RequestQueue requestQueue) {
        doApiRequest(requestQueue, mMethod, mUrl, mParams, mAccessToken);
    }

    private StringRequest doApiRequest(RequestQueue requestQueue, int method, String url,
                                       final JSONObject params, final AccessToken apiToken) {
        // The handler is both the success and the error listener, so every outcome of this request
        // flows through it.
        StringRequest stringRequest = new StringRequest(method, url, mResponseHandler, mResponseHandler) {
            @Override
            public byte[] getBody() throws AuthFailureError {

                byte[] data = null;
                // With the body flag and non-null params, the JSON text is UTF-8 encoded,
                // encrypted, Base64 encoded and sent as that string's bytes; otherwise null is
                // returned and no body is written.
                if(hasFlagBit(RequestType.body)) {
                    try {
                        if(params != null) {
                            data = AES256Cipher.get().encryptWithBase64(params.toString().getBytes(DEFAULT_ENCODING)).getBytes();
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                return data;
            }

            @Override
            public String getBodyContentType() {
                return "application/json;charset=" + DEFAULT_ENCODING;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                String sessionKey = null;

                if(hasFlagBit(RequestType.header)) {
                    if (params != null) {

                    }
                }

                // Rebuilt on every header call from the app version, device model and current
                // locale.
                String userAgent = HttpHelper.buildUserAgent();

                headers.put("Authorization", sessionKey);
                headers.put("charset", DEFAULT_ENCODING);
                headers.put("User-Agent", userAgent);
                // identity asks the server not to compress the response.
                headers.put("Accept-Encoding", "identity");

                log("API Authorization", sessionKey);
                log("API User-Agent", userAgent);

                return headers;
            }
        };

        log("API URL", url);
        log("API Method", String.valueOf(method));
        log("API Params", (params == null) ? "" : params.toString());

        // Caching is off, so every call reaches the server.
        stringRequest.setShouldCache(false);
        // A multiplier of 0 keeps the same timeout for each retry instead of growing it.
        stringRequest.setRetryPolicy(buildRetryPolicy(mTimeout, mRetryCount, 0));

        requestQueue.add(stringRequest);
        return stringRequest;
    }

    /**
     * An error object takes precedence over data, so the HttpResponse carries exactly one of them;
     * with no listener the response is only returned.
     */
    public HttpResponse onResponse(JSONObject data, JSONObject error) {
        HttpResponse response = null;
        if(error != null) {
            response = new HttpResponse(this, null, error);
        } else {
            response = new HttpResponse(this, data, null);
        }

        if(mListener != null) {
            mListener.onResponse(response);
        }

        return response;
    }

    private boolean hasFlagBit(int flagBit) {
        // True only when every bit of flagBit is set; with mRequestType 32, hasFlagBit(32) is true
        // and hasFlagBit(16) is false.
        return ((mRequestType & flagBit) == flagBit);
    }

    private long getTxId() {
        return mTxId;
    }

    public void log(String category, String msg) {
        // For example, the fourth request created logs "API URL[3]: " followed by its URL.
        if(DEBUG) LogUtil.d(TAG, String.format("%s[%d]: %s", category, getTxId(), msg));
    }

    /**
     * retry is overridden only to log the attempt number after the base policy has raised the
     * timeout or thrown because retries are used up.
     */
    private DefaultRetryPolicy buildRetryPolicy(int timeout, int retryCount, float multiplier) {
        return new DefaultRetryPolicy(timeout, retryCount, multiplier) {
            @Override
            public void retry(VolleyError error) throws VolleyError {
                super.retry(error);

                if(DEBUG) LogUtil.d(TAG, "DefaultRetryPolicy Retry = " + getCurrentRetryCount());
            }
        };
    }
}
