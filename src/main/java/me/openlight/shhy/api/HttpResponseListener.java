/*
 * Callback that receives each request's single HttpResponse, success or error.
 */
package me.openlight.shhy.api;

public interface HttpResponseListener {
    void onResponse(HttpResponse response);
}
