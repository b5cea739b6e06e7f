/*
 * Builds and posts status-bar notifications with NotificationCompat, in three variants: with a
 * custom sound, with a Refresh action, or with custom RemoteViews. Each one uses the passed app
 * widget id as the notification id, so posting again with the same id replaces the earlier
 * notification and cancelNotification removes it. The three show methods are synchronized on the
 * class, so only one builds at a time. Any exception while building or posting is logged through
 * AppUtils.appendLog and not rethrown.
 */
package com.fentavik.xboxlivefriends.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.activity.FriendsListActivity;
import com.fentavik.xboxlivefriends.services.ManualRefreshService;

public class NotificationHelper {
	
	/**
	 * Tapping opens FriendsListActivity and clears the notification. It becomes sticky only when
	 * ongoing is true.
	 */
	public static synchronized void showNotificationWithUri(int appwidgetid, Context context, String title, String description, Bitmap largeicon, Uri customsound, boolean ongoing){
		AppUtils.appendLog(context, "ShowNotification "+title);
		try{
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// The builder for the notification object
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			Intent notificationIntent = new Intent(context, FriendsListActivity.class);
			// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent that
			// matches this one before creating a new one.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			AppUtils.appendLog(context, "Building Notification Builder");
			// Set required fields, including the small icon, the
			// notification title, and text.
			builder.setContentIntent(contentIntent).setSmallIcon(R.drawable.xboxonlinenotificationlicon)
				   .setLargeIcon(largeicon)
			       .setTicker(title)
			       .setWhen(System.currentTimeMillis())
			       .setAutoCancel(true)
			       .setContentTitle(title)
			       .setContentText(description)
			       .setSound(customsound)
			       .setColor(context.getResources().getColor(R.color.appcolor));

			AppUtils.appendLog(context, "Builder Build");
			Notification notification = builder.build();
			AppUtils.appendLog(context, "Notify");
			// Post the notification
			
			if (ongoing){
				// The flags are applied after build. FLAG_NO_CLEAR keeps the notification through
				// "clear all", and FLAG_ONGOING_EVENT files it under ongoing notifications.
				notification.flags |= Notification.FLAG_NO_CLEAR;
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
			}
			nm.notify(appwidgetid, notification);
		}catch(Exception ex){
			AppUtils.appendLog(context, "Exception showNotification "+ex.getMessage());
		}
	}
	
	/**
	 * Always posts a sticky notification that is not auto-cancelled. A tap opens
	 * FriendsListActivity, and the Refresh button starts ManualRefreshService.
	 */
	@SuppressLint("NewApi")
	public static synchronized void showNotificationWithAction(int appwidgetid, Context context, String title, String description, int smallicon, Bitmap largeicon, NotificationCompat.InboxStyle notificationStyle){
		AppUtils.appendLog(context, "ShowNotification "+title);
		try{
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// The builder for the notification object
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			
			Intent contentIntent = new Intent(context, FriendsListActivity.class);
			// The request code comes from the current time cast to int, so successive calls
			// usually produce distinct pending intents instead of reusing an earlier one.
			PendingIntent pendingContentIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), contentIntent, 0);
			
			Intent resultIntent = new Intent(context, ManualRefreshService.class);
			PendingIntent pendingResultIntent = PendingIntent.getService(context, 0, resultIntent, 0);
			// The action starts the service directly through getService, with request code 0 and
			// no flags.
			NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_action_refresh, "Refresh", pendingResultIntent);
			
			AppUtils.appendLog(context, "Building Notification Builder");
			// Set required fields, including the small icon, the
			// notification title, and text.
			builder.setSmallIcon(smallicon)
				   .setLargeIcon(largeicon)
			       .setTicker(title)
			       .setWhen(System.currentTimeMillis())
			       .setAutoCancel(false)
			       .setContentTitle(title)
			       .setContentText(description)
			       .setColor(context.getResources().getColor(R.color.appcolor))
			       .setStyle(notificationStyle)
			       .addAction(action)
			       .setContentIntent(pendingContentIntent);

			AppUtils.appendLog(context, "Builder Build");
			Notification notification = builder.build();
			AppUtils.appendLog(context, "Notify");
			// Post the notification
			
			notification.flags |= Notification.FLAG_NO_CLEAR;
			// Unlike showNotificationWithUri, this variant is always ongoing and cannot be cleared
			// by the user.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			nm.notify(appwidgetid, notification);
		}catch(Exception ex){
			AppUtils.appendLog(context, "Exception showNotification "+ex.getMessage());
		}
	}
	
	/**
	 * Uses contentview as the notification's layout. No content intent is attached, and the
	 * notification is always sticky.
	 */
	public static synchronized void showNotificationWithViews(int appwidgetid, Context context, String title, String description, int smallicon, Bitmap largeicon, RemoteViews contentview){
		AppUtils.appendLog(context, "ShowNotification "+title);
		try{
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// The builder for the notification object
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			Intent notificationIntent = new Intent(context, NotificationHelper.class);
			AppUtils.appendLog(context, "Building Notification Builder");
			// Set required fields, including the small icon, the
			// notification title, and text.
			builder.setSmallIcon(smallicon)
				   .setLargeIcon(largeicon)
			       .setTicker(title)
			       .setWhen(System.currentTimeMillis())
			       .setAutoCancel(true)
			       .setContentTitle(title)
			       .setContentText(description)
			       .setContent(contentview);

			AppUtils.appendLog(context, "Builder Build");
			Notification notification = builder.build();
			AppUtils.appendLog(context, "Notify");
			// Post the notification
			
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			nm.notify(appwidgetid, notification);
		}catch(Exception ex){
			AppUtils.appendLog(context, "Exception showNotification "+ex.getMessage());
		}
	}
	
	/**
	 * Removes whatever notification was posted under this app widget id by any of the show
	 * methods.
	 */
	public static void cancelNotification(Context context, int appwidgetid){
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(appwidgetid);
	}
}
