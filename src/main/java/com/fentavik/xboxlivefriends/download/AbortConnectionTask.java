/*
 * Aborts a pending HTTP request when run as a timer task, so a fetcher can cap how long a call may
 * block. It holds the GET or the POST given to whichever constructor was used, and logs the abort
 * under the caller's tag.
 */
package com.fentavik.xboxlivefriends.download;

import android.content.Context;

import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;

import com.fentavik.xboxlivefriends.AppUtils;

import java.util.TimerTask;

public class AbortConnectionTask extends TimerTask  {

	private HttpGet request;
	private HttpPost postRequest;
	private Context context;
	private String tag; 
	
	public AbortConnectionTask(Context context, HttpGet get, String tag) {
		
		request=get;
		this.context = context;
		this.tag = tag;
		
	}
	public AbortConnectionTask(Context context, HttpPost get, String tag) {
		
		postRequest=get;
		this.context = context;
		this.tag = tag;
		
	}

	
	@Override
	public void run() {
		AppUtils.appendLog(context, tag+" Timertask Aborting connection");
		if (request != null) {
				request.abort();
		}
		if (postRequest != null) {
				postRequest.abort();
		}
		// Clearing both references means a second run still logs but aborts nothing.
		request = null;
		postRequest = null;

	}

}
