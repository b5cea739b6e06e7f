/*
 * Stand-in for the ch.boye httpclientandroidlib library, which no package registry serves: only
 * the members the app calls, doing real HTTP over java.net.HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.message;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.StatusLine;

import java.util.List;
import java.util.Map;

/** A response: status line, headers and body. */
public class BasicHttpResponse {

    private final StatusLine statusLine;
    private final Map<String, List<String>> headers;
    private HttpEntity entity;

    public BasicHttpResponse(StatusLine statusLine, Map<String, List<String>> headers, HttpEntity entity) {
        this.statusLine = statusLine;
        this.headers = headers;
        this.entity = entity;
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }

    public HttpEntity getEntity() {
        return entity;
    }

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    /** The first value of the named header, ignoring case, or null. */
    public String getFirstHeader(String name) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                return header.getValue().get(0);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return statusLine.toString();
    }
}
