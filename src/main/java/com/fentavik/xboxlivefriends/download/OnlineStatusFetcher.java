/*
 * Downloads the online-status page over HTTP with browser-like headers and stored cookies, making
 * up to three attempts. Each attempt builds a fresh GET and client, arms an AbortConnectionTask on
 * a Timer as a hard deadline, and returns the body of the first 200 response. Progress is
 * broadcast as started before each attempt and as finished after it. When all attempts fail, flags
 * gathered across them decide which exception the caller gets.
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
import com.fentavik.xboxlivefriends.progress.ProgressInfo.ProgressType;

import java.io.IOException;
import java.util.Timer;

public class OnlineStatusFetcher {

	/**
	 * magickey and updateCookie are not read here. A NoConnectionException is passed straight to the
	 * caller with no retry, while other failures are retried.
	 */
	public String getOnlineStatus(Context context, String url, String magickey,
			boolean allowWifiOnly, String language, String updateCookie)
			throws ServiceException, NoConnectionException, AuthException {
		AppUtils.appendLog(context, "Get OnlineStatus via HTTPClient " + url);
		DefaultHttpClient client = null;
		HttpEntity entity = null;
		boolean authError = false;
		boolean serviceError = false;
		// A success returns from inside the loop, so leaving the loop means all three attempts
		// failed.
		for (int i = 0; i < 3; i++) {

			String dataStatus = "";
			Timer timer = null;

			try {

				// progress updates
				AppUtils.broadcastProgress(context, ProgressType.PROGRESS_INDETERMINATE, url,
						"Refreshing Online Status", 0, 0, false);
				// check if data connection present
				if (!AppUtils.canRefreshOnConnection(
						context, allowWifiOnly)) {
					// NoConnectionException skips the retry loop through the catch below, so a missing
					// connection fails at once, unlike in the profile fetcher.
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
				h.setHeader("Referer",
						"https://account.xbox.com/en-GB/Profile?xr=socialtwistnav");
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

				// Connecting and each socket read may wait up to 60 s, and getting a connection
				// from the manager may also wait up to 60 s.
				HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
				HttpConnectionParams.setSoTimeout(params, 60 * 1000);
				ConnManagerParams.setTimeout(params, 60 * 1000);

				// http timer
				client = new DefaultHttpClient(params);
				DecompressingHttpClient httpClient = new DecompressingHttpClient(
						client);
				// The abort fires at 90 s, so it ends a call that runs long without any single 60
				// s limit tripping. It is cancelled after execute returns and again in the catch,
				// so no timer is left pending after an attempt ends.
				timer = new Timer();
				timer.schedule(
						new AbortConnectionTask(context, h, "Online"),
						90000);
				BasicHttpResponse response = (BasicHttpResponse) httpClient
						.execute(h);
				timer.cancel();

				// http 200 check
				if (response.getStatusLine().getStatusCode() != 200) {
					// The body is read fully and dropped before the client is shut down in the
					// finally block.
					EntityUtils.toString(response.getEntity());

					AppUtils.appendLog(context,
							"Response not OK "
									+ response.getStatusLine().getStatusCode());
					// serviceError stays set for all later attempts, and the thrown Exception is
					// handled by the retry catch below.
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
				// Every failed attempt sets this flag, non-200 ones included, so after three
				// failures a ServiceException is thrown if any attempt set serviceError, and an
				// AuthException otherwise.
				authError = true;

				continue;

			} finally {
				// Runs after every attempt, whether it succeeds, retries or rethrows: it marks
				// progress finished, releases the entity and shuts the client down.
				AppUtils.broadcastProgress(context, ProgressType.PROGRESS_INDETERMINATE, url,
						"Refreshing Online Status", 0, 0, true);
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
