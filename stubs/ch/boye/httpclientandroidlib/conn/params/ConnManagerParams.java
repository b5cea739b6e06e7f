/*
 * Stand-in for the ch.boye httpclientandroidlib library, which no package registry serves: only
 * the members the app calls, doing real HTTP over java.net.HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.conn.params;

import ch.boye.httpclientandroidlib.params.HttpParams;

/**
 * How long to wait for a pooled connection. Each request here opens its own connection, so there
 * is no pool to wait for: the value is kept with the other settings.
 */
public final class ConnManagerParams {

    public static final String TIMEOUT = "http.conn-manager.timeout";

    private ConnManagerParams() {
    }

    public static void setTimeout(HttpParams params, long timeout) {
        // This cast can truncate; the library stores the timeout as a long.
        params.setIntParameter(TIMEOUT, (int) timeout);
    }
}
