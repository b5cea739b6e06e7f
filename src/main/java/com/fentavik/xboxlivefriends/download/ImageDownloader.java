/*
 * Downloads an image URL into a byte array. It returns null when the URL is empty, when no allowed
 * connection exists, or when the request fails without a retry. A 15-second timer aborts a hanging
 * request through AbortConnectionTask, and two failure cases retry by recursion with a shorter
 * URL. The connection manager is shut down after each attempt, including attempts that recurse.
 */
package com.fentavik.xboxlivefriends.download;

import android.content.Context;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.conn.params.ConnManagerParams;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicHttpResponse;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.fentavik.xboxlivefriends.AppUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Timer;

public class ImageDownloader {

	public byte[] downloadImage(Context context, String url, boolean allowMobile) {

		HttpEntity entity = null;
		DefaultHttpClient httpClient = null;
		HttpGet httpGet = null;
		Timer timer = null;
		// An empty or null URL skips everything and falls through to return null.
		if (!TextUtils.isEmpty(url)) {

			if (!url.toUpperCase().startsWith("HTTP"))
				url = "http:" + url;

			AppUtils.appendLog(context, new Date().toLocaleString()
					+ " Get Image " + url);

			try {

				if (!AppUtils.canRefreshOnConnection(context, allowMobile))
					throw new Exception("No data connection");

				httpGet = new HttpGet(url);

				httpGet.setHeader("User-Agent",
						"Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.1.3) Gecko/20090824 Firefox/3.5.3");
				httpGet.setHeader("Accept",
						"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				httpGet.setHeader("Accept-Charset",
						"ISO-8859-1,utf-8;q=0.7,*;q=0.7");

				BasicHttpParams httpParams = new BasicHttpParams();

				// Connect and read each wait 10 s, and getting a pooled connection waits 10.5 s.
				// The 15 s abort timer below therefore only acts when these limits do not end the
				// request first.
				HttpConnectionParams.setConnectionTimeout(httpParams, 10000); // HTTP Connection Timeout
				HttpConnectionParams.setSoTimeout(httpParams, 10000); // HTTP Socket Timeout
				ConnManagerParams.setTimeout(httpParams, 10500);

				httpClient = new DefaultHttpClient(httpParams);
				timer = new Timer();
				timer.schedule(
						new AbortConnectionTask(context, httpGet, "Bitmap"),
						15000);

				BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient
						.execute(httpGet);

				// Cancelled as soon as a response arrives so the abort task cannot cut off reading
				// the body.
				timer.cancel();

				if (httpResponse.getStatusLine().getStatusCode() != 200) {
					AppUtils.appendLog(context, new Date().toLocaleString()
							+ "Response not OK "
							+ httpResponse.getStatusLine().getStatusCode() + ":"
							+ url);

					// on a bad request, retry without the extra query parameters
					if (httpResponse.getStatusLine().getStatusCode() == 400) {

						// Trims at the first "&"; for example "pic.png?w=64&h=64" is retried as
						// "pic.png?w=64". The trimmed URL contains no "&", so this branch cannot
						// recurse a second time.
						if (url.contains("&")) {
							String newURL = url.substring(0, url.indexOf("&"));
							if (!newURL.equalsIgnoreCase(url))
								return downloadImage(context, newURL,
										allowMobile);
						}
					}
					throw new Exception("Not valid response");
				}
				entity = httpResponse.getEntity();
				return EntityUtils.toByteArray(entity);

			} catch (Exception e) {

				if (timer != null)
					timer.cancel();

				AppUtils.appendLog(context, new Date().toLocaleString()
						+ "Exception " + e.getMessage());
				e.printStackTrace();

				// on a timeout, retry without the format parameter
				if (e instanceof SocketTimeoutException && url.contains("&format=")) {
					// Trims from "&format=" to the end, so a URL like "pic.png?w=64&format=png" is
					// retried as "pic.png?w=64".
					String newURL = url.substring(0, url.indexOf("&format="));
					if (!newURL.equalsIgnoreCase(url))
						return downloadImage(context, newURL, allowMobile);
				}

			} finally {

				// This cleanup also runs after a recursive retry returns, so each attempt releases
				// its own entity and connection manager.
				if (entity != null)
					try {
						EntityUtils.consume(entity);
					} catch (IOException e1) {
					}

				if (httpClient != null && httpClient.getConnectionManager() != null)
					httpClient.getConnectionManager().shutdown();
			}
		}
		// Reached for an empty URL and for any failure that did not return a retry's result.
		return null;
	}
}
