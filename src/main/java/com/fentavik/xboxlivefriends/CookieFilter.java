/*
 * Builds a cookie string for a URI from the WebView cookie store, dropping pieces found in the
 * filter text and pieces already added. It returns an empty string when there is no manager or no
 * cookies.
 */
package com.fentavik.xboxlivefriends;

import android.text.TextUtils;
import android.webkit.CookieManager;

public class CookieFilter
{
	public static String filter(String uri, String filter) {
		CookieManager cookieManager = CookieManager.getInstance();
		String filteredCookies = "";

		if (cookieManager == null) {
			return filteredCookies;
		} else {
			try {
				String rawCookies =  cookieManager.getCookie(uri);

				if (rawCookies == null) {
					return filteredCookies;
				}

				String[] rawCookieList = rawCookies.split(";");
				for (int i = 0; i < rawCookieList.length; i++) {
					// Pieces keep any leading space and match as substrings. With filter b=2, raw
					// a=1;b=2 gives a=1;. If an error occurs, the partial result is returned.
					if (TextUtils.indexOf(filter, rawCookieList[i]) < 0 &&  TextUtils.indexOf(filteredCookies, rawCookieList[i]) < 0)
						filteredCookies += rawCookieList[i] + ";";
				}
			} catch(Exception ex){
				 ex.printStackTrace();
			}

			return filteredCookies;
		}
	}
}
