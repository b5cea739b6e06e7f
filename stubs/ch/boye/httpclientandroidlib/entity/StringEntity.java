/*
 * Stand-in for the ch.boye httpclientandroidlib library, which no package registry serves: only
 * the members the app calls, doing real HTTP over java.net.HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.entity;

import java.nio.charset.StandardCharsets;

/** A text body, sent as UTF-8. */
public class StringEntity extends ByteArrayEntity {

    public StringEntity(String content) {
        // UTF-8 here; the library's default is ISO-8859-1.
        super(content.getBytes(StandardCharsets.UTF_8));
    }
}
