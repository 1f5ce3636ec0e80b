/*
 * Client-side error codes placed in the "error" field of the error objects that
 * HttpResponseHandler builds.
 */
package me.openlight.shhy.api;

public class Error {
    public static final int UNKNOWN = 1001;
    public static final int INVALID_JSON_DATA = 1002;
    public static final int NETWORK_NO_CONNECTION = 1003;
    public static final int NETWORK_TIMEOUT = 1004;
    public static final int NETWORK_ERROR = 1005;
    public static final int UNAVAILABLE_SERVER = 1006;
}
