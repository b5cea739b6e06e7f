/*
 * Stand-in for the ch.boye httpclientandroidlib library, which no package registry serves: only
 * the members the app calls, doing real HTTP over java.net.HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.client.methods;

/** An HTTP GET request. */
public class HttpGet extends HttpRequestBase {

    /**
     * The uri is not parsed here; the library's constructor throws on a malformed one.
     */
    public HttpGet(String uri) {
        super("GET", uri);
    }
}
