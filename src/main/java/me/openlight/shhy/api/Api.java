/*
 * Builds and sends the three calls to the remote API: a config lookup and the two steps of a
 * billing purchase, which report the payment and then its completion. Each method packs its
 * arguments into a JSON object and joins the endpoint path onto the server base URL from
 * BuildConfig. It hands both to an HttpRequest that sends the JSON as an encrypted body with no
 * access token. The request goes onto the shared Volley queue, and the caller's listener later
 * receives an HttpResponse holding either decrypted data or an error object.
 */
package me.openlight.shhy.api;

import com.android.volley.Request;

import me.openlight.shhy.App;
import me.openlight.shhy.BuildConfig;
import me.openlight.shhy.common.util.AndroidUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Api {

    /**
     * timeout is in milliseconds and replaces the 30 second default before execute; the app
     * version and store type come from the running app and the build settings.
     */
    public static void config(int timeout, String android_id, String advertising_id, HttpResponseListener listener) {
        String path = "/common/config";
        String url = buildUrl(path);

        JSONObject json = new JSONObject();
        try {
            json.put("version", AndroidUtil.getAppVersion(App.get()));
            json.put("android_id", android_id);
            json.put("advertising_id", advertising_id);
            json.put("store_type", BuildConfig.STORE_TYPE);
        } catch(Exception e) {

        }

        // RequestType.body alone turns on the encrypted body and leaves the header flag off.
        HttpRequest request = new HttpRequest(Request.Method.POST, url, json, null,
                BaseHttpRequest.RequestType.body, listener);
        request.setTimeout(timeout);
        request.execute();
    }

    /**
     * JSON keys match the parameter names one to one; org.json drops a key whose value is null, so
     * null strings are simply absent from the body. Uses the default 30 second timeout.
     */
    public static void payment(String payment_request_data, String pg_goods_key, int pg_goods_type, String pg_goods_name,
                               long payment_amount, String currency_code, String device_info, String android_id,
                               String advertising_id, HttpResponseListener listener) {
        String path = "/billing/payment";
        String url = buildUrl(path);

        JSONObject json = new JSONObject();
        try {
            json.put("payment_request_data", payment_request_data);
            json.put("pg_goods_key", pg_goods_key);
            json.put("pg_goods_type", pg_goods_type);
            json.put("pg_goods_name", pg_goods_name);
            json.put("payment_amount", payment_amount);
            json.put("currency_code", currency_code);
            json.put("device_info", device_info);
            json.put("android_id", android_id);
            json.put("advertising_id", advertising_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequest request = new HttpRequest(Request.Method.POST, url, json, null,
                BaseHttpRequest.RequestType.body, listener);
        request.execute();
    }

    /**
     * Sent once the store purchase has finished; same transport as payment, with no timeout
     * override.
     */
    public static void paymentComplete(String package_name, String payment_id, String order_id, String purchase_token,
                                       long purchase_time, int purchase_state, String pg_goods_key, String device_info,
                                       String android_id, String advertising_id, HttpResponseListener listener) {
        String path = "/billing/payment/complete";
        String url = buildUrl(path);

        JSONObject json = new JSONObject();
        try {
            json.put("package_name", package_name);
            json.put("payment_id", payment_id);
            json.put("order_id", order_id);
            json.put("purchase_token", purchase_token);
            json.put("purchase_time", purchase_time);
            json.put("purchase_state", purchase_state);
            json.put("pg_goods_key", pg_goods_key);
            json.put("device_info", device_info);
            json.put("android_id", android_id);
            json.put("advertising_id", advertising_id);
        } catch (JSONException e) {

        }

        HttpRequest request = new HttpRequest(Request.Method.POST, url, json, null,
                BaseHttpRequest.RequestType.body, listener);
        request.execute();
    }

    /**
     * Plain concatenation, so every path must start with a slash.
     */
    private static String buildUrl(String path) {
        return BuildConfig.API_SERVER_URL + path;
    }
}
