/*
 * Stand-in for the ch.boye httpclientandroidlib library, which no package registry serves: only
 * the members the app calls, doing real HTTP over java.net.HttpURLConnection.
 */
package ch.boye.httpclientandroidlib.params;

/** Named settings of a client. */
public interface HttpParams {

    HttpParams setIntParameter(String name, int value);

    int getIntParameter(String name, int defaultValue);
}
