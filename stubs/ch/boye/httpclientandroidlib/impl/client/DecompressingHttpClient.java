/*
 * Stand-in for the ch.boye httpclientandroidlib library, which no package registry serves: only
 * the members the app calls, doing real HTTP over java.net.HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.entity.ByteArrayEntity;
import ch.boye.httpclientandroidlib.message.BasicHttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/** Wraps a client: asks for gzip or deflate bodies and hands them on decoded. */
public class DecompressingHttpClient implements HttpClient {

    private final HttpClient backend;

    public DecompressingHttpClient(HttpClient backend) {
        this.backend = backend;
    }

    @Override
    public BasicHttpResponse execute(HttpRequestBase request) throws IOException {
        request.setHeader("Accept-Encoding", "gzip,deflate");
        BasicHttpResponse response = backend.execute(request);
        String encoding = response.getFirstHeader("Content-Encoding");
        if (encoding != null && response.getEntity() != null) {
            InputStream raw = response.getEntity().getContent();
            InputStream decoded = encoding.equalsIgnoreCase("gzip") ? new GZIPInputStream(raw)
                    : encoding.equalsIgnoreCase("deflate") ? new InflaterInputStream(raw) : raw;
            // Reads the whole decoded body into memory; the library wraps the entity and decodes
            // it as it is read.
            response.setEntity(new ByteArrayEntity(EntityUtils.toByteArray(() -> decoded)));
        }
        return response;
    }

    @Override
    public ConnectionManager getConnectionManager() {
        return backend.getConnectionManager();
    }
}
