/*
 * Fetches the online-status data as an XMLHttpRequest-style GET with browser-like headers and
 * stored cookies, making up to three attempts. Each attempt creates its own request and client,
 * and a 90 s AbortConnectionTask acts as a hard deadline. Unlike the page fetcher, it broadcasts
 * no progress. Flags collected over failed attempts select the exception thrown at the end.
 */
package com.fentavik.xboxlivefriends.download;

import android.content.Context;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.conn.params.ConnManagerParams;
import ch.boye.httpclientandroidlib.impl.client.DecompressingHttpClient;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicHttpResponse;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.fentavik.xboxlivefriends.CookieFilter;
import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.d.AuthException;
import com.fentavik.xboxlivefriends.d.NoConnectionException;
import com.fentavik.xboxlivefriends.d.ServiceException;

import java.io.IOException;
import java.util.Timer;

public class OnlineStatusXhrFetcher {

	/**
	 * Returns the body of the first 200 response. A missing connection throws NoConnectionException at
	 * once; otherwise ServiceException or AuthException is thrown after three failures.
	 */
	public String getOnlineStatus(Context context, String url,
			boolean allowWifiOnly, String language) throws ServiceException,
			NoConnectionException, AuthException {
		AppUtils.appendLog(context, "Get OnlineStatus via HTTPClient " + url);
		DefaultHttpClient client = null;
		HttpEntity entity = null;
		boolean authError = false;
		boolean serviceError = false;
		// Leaving this loop normally means three attempts failed, because a success returns from
		// inside it.
		for (int i = 0; i < 3; i++) {

			String dataStatus = "";
			Timer timer = null;
			try {

				// check if data connection present
				if (!AppUtils.canRefreshOnConnection(
						context, allowWifiOnly)) {
					// NoConnectionException is rethrown by the first catch, so this check is never
					// retried.
					throw new NoConnectionException("No data connection");
				}

				HttpGet h = new HttpGet(url);

				h.setHeader(
						"User-Agent",
						"Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.1.3) Gecko/20090824 Firefox/3.5.3");
				h.setHeader("Accept",
						"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				h.setHeader("Accept-Charset",
						"ISO-8859-1,utf-8;q=0.7,*;q=0.7");
				h.setHeader("Accept-Language", language);
				// This header is the only one not also sent by the other online-status fetcher.
				h.setHeader("X-Requested-With", "XMLHttpRequest");
				h.setHeader("Referer",
						"https://account.xbox.com/en-GB/Profile?xr=socialtwistnav");
				h.setHeader("Connection", "keep-alive");

				// set cookie
				String cookie = "https://account.xbox.com/{0}/Friends";
				String iso = AppUtils.getLocaleCode();
				cookie = cookie.replace("{0}", iso);
				String val = CookieFilter.filter(cookie, "");
				String xboxCookies = CookieFilter.filter(".xbox.com", val);
				String liveCookies = CookieFilter.filter("live.xbox.com", val + ";"
						+ xboxCookies);
				h.setHeader("Cookie", val + ";" + xboxCookies + ";" + liveCookies);

				// http params
				HttpParams params = new BasicHttpParams();

				// These 60 s limits apply to connecting, to each read and to waiting for a pooled
				// connection.
				HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
				HttpConnectionParams.setSoTimeout(params, 60 * 1000);
				ConnManagerParams.setTimeout(params, 60 * 1000);

				// http timer
				client = new DefaultHttpClient(params);
				DecompressingHttpClient httpClient = new DecompressingHttpClient(
						client);
				// The timer fires 30 s after the socket limits, catching a slow call that never
				// exceeds one 60 s limit. It is cancelled both after execute and in the catch.
				timer = new Timer();
				timer.schedule(
						new AbortConnectionTask(context, h, "Online"),
						90000);
				BasicHttpResponse response = (BasicHttpResponse) httpClient
						.execute(h);
				timer.cancel();

				// http 200 check
				if (response.getStatusLine().getStatusCode() != 200) {
					// The error body is drained before the finally block shuts down the connection
					// manager.
					EntityUtils.toString(response.getEntity());
					AppUtils.appendLog(context,
							"Response not OK "
									+ response.getStatusLine().getStatusCode());
					// Once set, this flag persists, so one non-200 attempt makes the final failure
					// a ServiceException even if later attempts fail otherwise.
					serviceError = true;
					throw new Exception("Not valid response");
				}

				AppUtils.appendLog(context, "Response OK ");
				// read data
				entity = response.getEntity();
				dataStatus = EntityUtils.toString(entity);

			} catch (NoConnectionException e) {

				throw e;

			} catch (Exception e) {
				if (timer != null) {
					timer.cancel();
				}
				AppUtils.appendLog(context, "Exception " + e.getMessage());
				e.printStackTrace();
				// Set on every failure, non-200 included, so it decides the outcome only when no
				// attempt set serviceError.
				authError = true;

				continue;

			} finally {
				// The entity is non-null only after a successful read, so most failed attempts
				// just shut the client down here.
				if (entity != null) {
					try {
						EntityUtils.consume(entity);
					} catch (IOException e) {
					}
				}
				if (client != null && client.getConnectionManager() != null) {
					client.getConnectionManager().shutdown();
				}
			}

			return dataStatus;

		}

		if (serviceError) {
			throw new ServiceException();
		}

		if (authError) {
			throw new AuthException();

		}

		return "";
	}

}
