/*
 * Stand-in for the ch.boye httpclientandroidlib library, which no package registry serves: only
 * the members the app calls, doing real HTTP over java.net.HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.util;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Reads a body whole. */
public final class EntityUtils {

    private EntityUtils() {
    }

    public static byte[] toByteArray(HttpEntity entity) throws IOException {
        try (InputStream in = entity.getContent()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    public static String toString(HttpEntity entity) throws IOException {
        // Always ISO-8859-1 here; the library first uses the charset named in the entity's
        // Content-Type.
        return toString(entity, "ISO-8859-1");
    }

    public static String toString(HttpEntity entity, String charset) throws IOException {
        return new String(toByteArray(entity), Charset.forName(charset == null ? StandardCharsets.ISO_8859_1.name() : charset));
    }

    /** Reads what is left of the body, so the connection is done with. */
    public static void consume(HttpEntity entity) throws IOException {
        if (entity != null) {
            entity.getContent().close();
        }
    }
}
