/*
 * Sends an HTTP GET with caller-supplied headers plus fixed client headers and returns the
 * response body as a UTF-8 string, making up to three attempts. A missing data connection or a 401
 * status ends the call at once with an exception, while transport errors and other non-200
 * statuses are retried. When every attempt fails, the exception thrown shows whether any attempt
 * saw a bad status or only transport failures.
 */
package com.fentavik.xboxlivefriends.network;

import android.content.Context;
import android.support.v4.util.Pair;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.impl.client.DecompressingHttpClient;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicHttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.download.AbortConnectionTask;
import com.fentavik.xboxlivefriends.d.AuthException;
import com.fentavik.xboxlivefriends.d.ConfigException;
import com.fentavik.xboxlivefriends.d.NoConnectionException;
import com.fentavik.xboxlivefriends.d.ServiceException;

import java.io.IOException;
import java.util.List;
import java.util.Timer;

public class HttpGetClient {

    /**
     * Each attempt builds a fresh client and request, so headers never pile up across retries. For
     * example, a 503 followed by two IOExceptions ends in ServiceException, while three
     * IOExceptions end in AuthException.
     */
    public String fetch(Context context, String url, List<Pair<String, String>> nameValuePairs, boolean useMobile) throws ServiceException, NoConnectionException, AuthException, ConfigException {

        HttpEntity entity = null;
        // Neither flag is ever reset, so together they record whether any attempt failed and
        // whether any failed with a status other than 200 or 401.
        boolean retryNeeded = false;
        boolean unknownServiceIssue = false;

        int MAX_RETRIES = 3;
        HttpClient client;
        for (int i = 0; i < MAX_RETRIES; i++) {
            client = new DefaultHttpClient();
            HttpGet request = new HttpGet(url);
            Timer abortTimer = null;
            try {

                // Connectivity is checked on every attempt, and the NoConnectionException thrown
                // here is rethrown below with no further retries.
                if (!AppUtils.canRefreshOnConnection(context, useMobile)) {
                    throw new NoConnectionException("No data connection");
                }

                AppUtils.appendLog(context, url);
                if (nameValuePairs != null) {
                    for (Pair<String, String> nameValuePair : nameValuePairs) {
                        request.addHeader(nameValuePair.first, nameValuePair.second);
                        AppUtils.appendLog(context, nameValuePair.first + ":" + nameValuePair.second);
                    }

                }

                request.addHeader("User-Agent", "XboxServicesAPI/2016.06.0.0");
                request.addHeader("X-UserAgent", "Android.AndroidPhone");
                request.addHeader("Content-Type", "application/json");


                // The wrapper adds transparent response decompression, and client now points to
                // it, so finally shuts down the wrapper's connection manager.
                client = new DecompressingHttpClient(client);
                abortTimer = new Timer();
                // The task receives the request and runs after 30000 ms, or 30 s, unless it is
                // cancelled first.
                abortTimer.schedule(new AbortConnectionTask(context, request, "GetHTTP"), 30000L);

                BasicHttpResponse httpResponse = (BasicHttpResponse) client.execute(request);

                abortTimer.cancel();

                // A 401 becomes a ConfigException that escapes the loop; any other non-200 sets
                // unknownServiceIssue and throws a plain Exception just to reach the retry catch.
                if (httpResponse.getStatusLine().getStatusCode() != 200) {
                    System.err.println(httpResponse.toString());
                    if (httpResponse.getStatusLine().getStatusCode() == 401) {
                        throw new ConfigException(httpResponse.toString());
                    } else {
                        unknownServiceIssue = true;
                        throw new Exception("Not valid response");
                    }

                }

                entity = httpResponse.getEntity();

                // finally still runs after this return, so the body is consumed and the
                // connections are shut down before the string reaches the caller.
                String response = EntityUtils.toString(entity, "UTF-8");
                return response;

            } catch (ConfigException c) {
                throw c;

            } catch (NoConnectionException p) {
                throw p;

            } catch (Exception e) {
                // Failures thrown from execute itself skip the cancel on the success path, so the
                // timer is stopped here instead.
                if (abortTimer != null) {
                    abortTimer.cancel();
                }
                e.printStackTrace();
                retryNeeded = true;
            } finally {
                if (entity != null) {
                    try {
                        EntityUtils.consume(entity);
                    } catch (IOException e2) {
                    }
                }
                // Runs after every attempt, successful or not, because each attempt creates its
                // own client.
                if (client != null && client.getConnectionManager() != null) {
                    client.getConnectionManager().shutdown();
                }
            }
        }

        // ServiceException takes precedence, so one bad status in any attempt outweighs transport
        // failures in the others.
        if (unknownServiceIssue) {
            throw new ServiceException();
        }

        if (retryNeeded) {
            throw new AuthException();
        }

        return "";

    }
}
