/*
 * Result passed to HttpResponseListener: the request that produced it plus either a decoded JSON
 * payload or an error object. BaseHttpRequest.onResponse fills exactly one of the two, so hasError
 * tells callers which getter to read. The setters let a listener replace any part afterwards.
 */
package me.openlight.shhy.api;

import org.json.JSONObject;

public class HttpResponse {
    private BaseHttpRequest request;
    private JSONObject data;
    private JSONObject error;

    public HttpResponse(BaseHttpRequest request, JSONObject data, JSONObject error) {
        this.request = request;
        this.data = data;
        this.error = error;
    }

    public BaseHttpRequest getRequest() {
        return request;
    }

    public void setRequest(BaseHttpRequest request) {
        this.request = request;
    }

    public JSONObject getError() {
        return error;
    }

    public void setError(JSONObject error) {
        this.error = error;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public boolean hasError() {
        return (error != null);
    }

    @Override
    public String toString() {
        return "HttpResponse{"
                + "request=" + request
                + ", data=" + data
                + ", error=" + error
                + '}';
    }
}
