/*
 * Fetches a friend's games list as raw text with a single browser-like GET that sends cookies
 * gathered through CookieFilter, and returns the response body. A timer posts a warning if the
 * reply takes more than 30 seconds. When the download is manual, progress broadcasts bracket the
 * request. Failures are not thrown directly: they set flags, and after the attempt a non-200 reply
 * becomes a ServiceException while any other error becomes an AuthException.
 */
package com.fentavik.xboxlivefriends.download;

import android.content.Context;
import android.net.Uri;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.conn.params.ConnManagerParams;
import ch.boye.httpclientandroidlib.impl.client.DecompressingHttpClient;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicHttpResponse;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.CookieFilter;
import com.fentavik.xboxlivefriends.d.AuthException;
import com.fentavik.xboxlivefriends.d.ServiceException;
import com.fentavik.xboxlivefriends.progress.ProgressInfo;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;

public class FriendsGamesDownloader {

	public String downloadFriendsGames(Context context, String url, boolean allowMobile, String locale, String friendsId, String nicknameId, boolean isManual) throws ServiceException, AuthException {
		
		AppUtils.appendLog(context, "Get getFriendsGames via HTTPClient " + url);

		boolean authReqd = false;
		boolean serviceReqd = false;
		String reqGamertag = "";
		
		// The gamertag is everything after "gamertag=" and is percent-encoded before it is put
		// back; for example "...gamertag=Big Fish" becomes "...gamertag=Big%20Fish". The test is >
		// 0, so a URL that begins with "gamertag=" is left unchanged.
		if (url.indexOf("gamertag=") > 0) {
			reqGamertag = url.substring(url.indexOf("gamertag=") + "gamertag=".length());
			reqGamertag = Uri.encode(reqGamertag);
			url = url.substring(0, url.indexOf("gamertag=") + "gamertag=".length()) + reqGamertag;
		}
		
		// The body runs exactly once. A return inside try ends the method, and a caught failure
		// leaves the loop for the flag checks below.
		for (int i=0; i<1; i++) {
			
			DefaultHttpClient httpClient = null;
			HttpEntity entity = null;
			HttpGet httpGet = null;
			Timer timer = null;
			 
			try {
				
				if (!AppUtils.canRefreshOnConnection(context, allowMobile))
					throw new Exception("No data connection");

				// The label uses only the last two characters of nicknameId, so nicknameId needs
				// at least two characters here.
				if (isManual)
					AppUtils.broadcastProgress(context, ProgressInfo.ProgressType.PROGRESS_INDETERMINATE, url, "Downloading " + nicknameId.substring(nicknameId.length()-2) + " Games", 0, 0, false);
				
				httpGet = new HttpGet(url);

				httpGet.setHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.1.3) Gecko/20090824 Firefox/3.5.3");
				httpGet.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				httpGet.setHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
				httpGet.setHeader("Accept-Language", locale);
				httpGet.setHeader("Referer", "https://account.xbox.com/" + locale + "/Profile?xr=socialtwistnav");
				httpGet.setHeader("Connection", "keep-alive");
				// The Cookie header joins three filtered sets: the locale's Friends page, then
				// .xbox.com, then live.xbox.com. Each later filter call is also passed the cookie
				// string built so far.
				String cookie = CookieFilter.filter("https://account.xbox.com/{0}/Friends".replace("{0}", AppUtils.getLocaleCode()),"");
				cookie += ";" + CookieFilter.filter(".xbox.com",cookie);
				cookie += ";" + CookieFilter.filter("live.xbox.com",cookie);
				httpGet.setHeader("Cookie", cookie);

				BasicHttpParams httpParams = new BasicHttpParams();

				// All three waits are 300000 ms, which is five minutes.
				HttpConnectionParams.setConnectionTimeout(httpParams, 300000); // HTTP Connection Timeout
				HttpConnectionParams.setSoTimeout(httpParams, 300000); // HTTP Socket Timeout
				
				ConnManagerParams.setTimeout(httpParams, 300000);

				httpClient = new DefaultHttpClient(httpParams);
				HttpClient httpclient = new DecompressingHttpClient(httpClient);

				timer = new Timer(); 
				// If the request is still running after 30 seconds, SlowConnectionTask posts the
				// warning. Every exit path cancels the timer so the warning cannot fire after the
				// request ends.
				timer.schedule(new SlowConnectionTask(context, ProgressInfo.ProgressType.WARNING, url, "Xbox Live is currently experiencing performance problems retrieving this games list - Please wait", false),30000);				
				
				BasicHttpResponse httpResponse = (BasicHttpResponse) httpclient.execute(httpGet);
								
				// serviceReqd is set before the throw because the catch below always sets
				// authReqd. The later checks look at serviceReqd first, so a non-200 reply still
				// ends as a ServiceException.
				if (httpResponse.getStatusLine().getStatusCode() != 200) {
					if (timer != null)
						timer.cancel();
					AppUtils.appendLog(context, url);
					AppUtils.appendLog(context, new Date().toLocaleString() + "Response not OK " + httpResponse.getStatusLine().getStatusCode());
					serviceReqd = true;
					throw new Exception("Not valid response");
				} 
				
				AppUtils.appendLog(context, "Response OK ");
				entity = httpResponse.getEntity();
				return EntityUtils.toString(entity);

			} catch (Exception e) {
				if (timer != null)
					timer.cancel();
				AppUtils.appendLog(context, "Exception " + e.getMessage());
				e.printStackTrace();
				authReqd = true;
				
			} finally {
				// Runs after success as well as failure. It sends the closing progress update with
				// the friend and nickname, then cancels the timer, consumes the entity and shuts
				// down the connection manager.
				if (isManual)
					AppUtils.broadcastProgress(context, ProgressInfo.ProgressType.PROGRESS_INDETERMINATE, url, friendsId + " (" + nicknameId + ")", 0, 0, true);
				if (timer != null)
					timer.cancel();
				if (entity != null)
					try {
						EntityUtils.consume(entity);
					} catch (IOException e1) {
					}
				if (httpClient != null && httpClient.getConnectionManager() != null)
					httpClient.getConnectionManager().shutdown();
			}
		}
		
		// The order matters: a non-200 reply sets both flags, so checking serviceReqd first
		// reports it as a service problem.
		if (serviceReqd)
			throw new ServiceException();
		if (authReqd)
			throw new AuthException();
		
		return "";
	}
}
