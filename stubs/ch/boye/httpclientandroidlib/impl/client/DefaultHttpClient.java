/*
 * Stand-in for the ch.boye httpclientandroidlib library, which no package registry serves: only
 * the members the app calls, doing real HTTP over java.net.HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.entity.ByteArrayEntity;
import ch.boye.httpclientandroidlib.message.BasicHttpResponse;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Sends each request over its own HttpURLConnection and reads the whole response. */
public class DefaultHttpClient implements HttpClient {

    private final HttpParams params;
    private final List<HttpURLConnection> open = new ArrayList<>();

    public DefaultHttpClient() {
        this(new BasicHttpParams());
    }

    public DefaultHttpClient(HttpParams params) {
        this.params = params;
    }

    @Override
    public BasicHttpResponse execute(HttpRequestBase request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getURI()).openConnection();
        synchronized (open) {
            open.add(connection);
        }
        request.setConnection(connection);
        connection.setRequestMethod(request.getMethod());
        connection.setConnectTimeout(params.getIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 0));
        connection.setReadTimeout(params.getIntParameter(HttpConnectionParams.SO_TIMEOUT, 0));
        connection.setInstanceFollowRedirects(true);
        for (String[] header : request.getHeaders()) {
            connection.addRequestProperty(header[0], header[1]);
        }
        if (request.getEntity() != null) {
            byte[] body = EntityUtils.toByteArray(request.getEntity());
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // The whole body is read into memory before this returns, unlike the library, whose
        // response entity streams from the open connection until it is consumed.
        byte[] body = in == null ? new byte[0] : EntityUtils.toByteArray(() -> in);
        return new BasicHttpResponse(new StatusLine(status, connection.getResponseMessage()),
                connection.getHeaderFields(), new ByteArrayEntity(body));
    }

    @Override
    public ConnectionManager getConnectionManager() {
        return () -> {
            synchronized (open) {
                for (HttpURLConnection connection : open) {
                    connection.disconnect();
                }
                open.clear();
            }
        };
    }
}
