/*
 * Shows its message as a long toast when run and swallows any exception from doing so.
 */
package com.fentavik.xboxlivefriends.notifications;

import android.content.Context;
import android.widget.Toast;

public class ToastTask implements Runnable {
	
	Context context;
	String message;
	
	public ToastTask(Context context, String message){
		this.context = context;
		this.message = message;
		
	}

	@Override
	public void run() {
		try{
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}catch(Exception e){}
		
	}

}
