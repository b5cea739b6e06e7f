/*
 * Stand-in for the ch.boye httpclientandroidlib library, which no package registry serves: only
 * the members the app calls, doing real HTTP over java.net.HttpURLConnection.
 */
package ch.boye.httpclientandroidlib;

import java.io.IOException;
import java.io.InputStream;

/** A message body. */
public interface HttpEntity {

    InputStream getContent() throws IOException;
}
