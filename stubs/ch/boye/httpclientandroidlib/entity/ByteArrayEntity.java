/*
 * Stand-in for the ch.boye httpclientandroidlib library, which no package registry serves: only
 * the members the app calls, doing real HTTP over java.net.HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.entity;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A body held in memory. */
public class ByteArrayEntity implements HttpEntity {

    private final byte[] content;

    /**
     * Null is not rejected here, unlike the library.
     */
    public ByteArrayEntity(byte[] content) {
        this.content = content;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(content);
    }
}
