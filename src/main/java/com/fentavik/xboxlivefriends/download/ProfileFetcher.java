/*
 * Downloads a gamertag profile page with browser-like headers and stored cookies, making up to
 * three attempts. Each attempt builds a new GET and client, returns the body of the first 200
 * response, and releases its resources in a finally block. Unlike the online-status fetchers, it
 * has no abort timer and no progress broadcasts, and a missing connection is treated as an
 * ordinary failure.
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
import com.fentavik.xboxlivefriends.d.ServiceException;

import java.io.IOException;
import java.util.Date;

public class ProfileFetcher {

	public String getGamertagProfile(Context context, String profileurl,
			boolean allowWifiOnly, String language) throws ServiceException,
			AuthException {
		AppUtils.appendLog(context, "Get getGamertagProfile via HTTPClient " + profileurl);
		DefaultHttpClient client = null;
		HttpEntity entity = null;
		boolean authError = false;
		boolean serviceError = false;

		String response_body = "";
		// Three tries at most; reaching the code after the loop means each try failed.
		for (int i = 0; i < 3; i++) {
			try {
				// check if data connection present
				if (!AppUtils.canRefreshOnConnection(context, allowWifiOnly)) {
					// A plain Exception is thrown here, so a missing connection is retried like
					// any failure and, after three tries, ends as an AuthException.
					throw new Exception("No data connection");
				}

				HttpGet h = new HttpGet(profileurl);
				h.setHeader("User-Agent",
						"Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.1.3) Gecko/20090824 Firefox/3.5.3");
				h.setHeader("Accept",
						"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				h.setHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
				h.setHeader("Accept-Language", language);
				h.setHeader("Referer", "https://account.xbox.com/" + language
						+ "/Profile?xr=socialtwistnav");
				h.setHeader("Connection", "keep-alive");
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

				// Without an abort timer, these 60 s connect, read and pool-wait limits are the
				// only bounds on a call.
				HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
				HttpConnectionParams.setSoTimeout(params, 60 * 1000);
				ConnManagerParams.setTimeout(params, 60 * 1000);

				client = new DefaultHttpClient(params);
				DecompressingHttpClient httpClient = new DecompressingHttpClient(
						client);

				BasicHttpResponse response = (BasicHttpResponse) httpClient
						.execute(h);

				// http 200 check
				if (response.getStatusLine().getStatusCode() != 200) {
					AppUtils.appendLog(context, profileurl);
					// The date string is joined directly to the message, with no separator, and
					// the error body is not read before the client is shut down.
					AppUtils.appendLog(context,
							new Date().toLocaleString()
									+ "Response not OK "
									+ response.getStatusLine().getStatusCode());
					serviceError = true;
					throw new Exception("Not valid response");
				}

				AppUtils.appendLog(context, "Response OK ");
				// read data
				entity = response.getEntity();
				response_body = EntityUtils.toString(entity);

			} catch (Exception e) {
				AppUtils.appendLog(context, "Exception " + e.getMessage());
				e.printStackTrace();
				// Every failure sets this, so ServiceException is thrown only when some try saw a
				// non-200 status.
				authError = true;
				continue;

			} finally {
				// Runs on success and on retry, releasing the entity if one was read and shutting
				// down this try's client.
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

			return response_body;
		}

		if (serviceError) {
			throw new ServiceException();
		}

		if (authError) {
			throw new AuthException();

		}

		return response_body;
	}

}
