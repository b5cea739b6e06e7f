/*
 * Stand-in for the ch.boye httpclientandroidlib library, which no package registry serves: only
 * the members the app calls, doing real HTTP over java.net.HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/** A request: its method, address, headers and body; abort() closes its open connection. */
public abstract class HttpRequestBase {

    private final String method;
    private final String uri;
    private final List<String[]> headers = new ArrayList<>();
    private HttpEntity entity;
    private HttpURLConnection connection;
    private boolean aborted;

    protected HttpRequestBase(String method, String uri) {
        this.method = method;
        this.uri = uri;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Returns a String here; the library's getURI returns a java.net.URI.
     */
    public String getURI() {
        return uri;
    }

    public void addHeader(String name, String value) {
        headers.add(new String[] { name, value });
    }

    public void setHeader(String name, String value) {
        headers.removeIf(h -> h[0].equalsIgnoreCase(name));
        addHeader(name, value);
    }

    public List<String[]> getHeaders() {
        return headers;
    }

    public HttpEntity getEntity() {
        return entity;
    }

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    /** Remembers the connection that executes this request, so abort() can close it. */
    public synchronized void setConnection(HttpURLConnection connection) {
        this.connection = connection;
        if (aborted) {
            connection.disconnect();
        }
    }

    public synchronized void abort() {
        aborted = true;
        if (connection != null) {
            connection.disconnect();
        }
    }
}
