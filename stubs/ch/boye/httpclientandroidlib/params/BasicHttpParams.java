/*
 * Stand-in for the ch.boye httpclientandroidlib library, which no package registry serves: only
 * the members the app calls, doing real HTTP over java.net.HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.params;

import java.util.HashMap;
import java.util.Map;

/** Settings held in a map. */
public class BasicHttpParams implements HttpParams {

    private final Map<String, Integer> values = new HashMap<>();

    @Override
    public HttpParams setIntParameter(String name, int value) {
        values.put(name, value);
        return this;
    }

    @Override
    public int getIntParameter(String name, int defaultValue) {
        Integer value = values.get(name);
        return value == null ? defaultValue : value;
    }
}
