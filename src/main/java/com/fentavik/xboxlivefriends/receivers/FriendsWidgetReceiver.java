/*
 * Reacts to the widget refresh action by showing a long toast and ignores every other action.
 */
package com.fentavik.xboxlivefriends.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class FriendsWidgetReceiver extends BroadcastReceiver {

	private static int requestCount = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// The intent's action is compared directly, so it must be non-null.
		if (action.equals("com.fentavik.xboxlivefriends.intent.action.REFRESH")) {
			Toast.makeText(context, "Receiver", Toast.LENGTH_LONG).show();
		}
	}
}
