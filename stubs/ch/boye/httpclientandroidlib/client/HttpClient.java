/*
 * Stand-in for the ch.boye httpclientandroidlib library, which no package registry serves: only
 * the members the app calls, doing real HTTP over java.net.HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.client;

import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.message.BasicHttpResponse;

import java.io.IOException;

/** Executes requests. */
public interface HttpClient {

    BasicHttpResponse execute(HttpRequestBase request) throws IOException;

    ConnectionManager getConnectionManager();

    /** What getConnectionManager hands back: its connections can be shut down. */
    interface ConnectionManager {
        void shutdown();
    }
}
