/*
 * Broadcasts one fixed progress update when run as a timer task, using the type, URL, message and
 * finished flag captured at construction, with both counts set to zero, after logging that it
 * fired.
 */
package com.fentavik.xboxlivefriends.download;

import android.content.Context;

import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.progress.ProgressInfo.ProgressType;

import java.util.TimerTask;

public class SlowConnectionTask extends TimerTask {

	private Context context;
	private String message;
	private String url;
	private boolean finished;
	private ProgressType progressType;
	
	public SlowConnectionTask(Context context,ProgressType progressType, String url, String message,boolean finished) {
		this.context=context;
		this.message=message;
		this.url=url;
		this.finished=finished;
		this.progressType=progressType;
	}

	@Override
	public void run() {
		AppUtils.appendLog(context, "TimerSlowConnection");
		// The fields never change after construction, so every run of an instance sends the same
		// broadcast.
		AppUtils.broadcastProgress(context, progressType, url, message, 0, 0, finished);
	}

}
