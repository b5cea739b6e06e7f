/*
 * Stand-in for the ch.boye httpclientandroidlib library, which no package registry serves: only
 * the members the app calls, doing real HTTP over java.net.HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.params;

/** The connect and read timeouts, in milliseconds. */
public final class HttpConnectionParams {

    public static final String CONNECTION_TIMEOUT = "http.connection.timeout";
    public static final String SO_TIMEOUT = "http.socket.timeout";

    private HttpConnectionParams() {
    }

    public static void setConnectionTimeout(HttpParams params, int timeout) {
        params.setIntParameter(CONNECTION_TIMEOUT, timeout);
    }

    public static void setSoTimeout(HttpParams params, int timeout) {
        params.setIntParameter(SO_TIMEOUT, timeout);
    }
}
