/*
 * Stand-in for the ch.boye httpclientandroidlib library, which no package registry serves: only
 * the members the app calls, doing real HTTP over java.net.HttpURLConnection.
 */
package ch.boye.httpclientandroidlib;

/** The status code and reason phrase of a response. */
public class StatusLine {

    private final int statusCode;
    private final String reasonPhrase;

    public StatusLine(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        // This always reports HTTP/1.1, whatever protocol the response used.
        return "HTTP/1.1 " + statusCode + (reasonPhrase == null ? "" : " " + reasonPhrase);
    }
}
