/*
 * Home-screen widget provider that redraws every widget instance from the local friends database
 * whenever the system enables, updates or sends a broadcast to it. When a preference asks for it,
 * the same pass also mirrors the online count into an ongoing notification. Enabling schedules two
 * alarms through AppUtils, and disabling cancels them. Every path ends in updateWidget, which
 * reads totals and popular games from the FriendsDatasource singleton and then builds a
 * custom-view notification, builds an inbox-style one with a tiled picture, or cancels
 * notification 1. It then pushes one shared RemoteViews to all instances and a per-instance
 * RemoteViews bound to the list service, reusing the same click intents in both.
 */
package com.fentavik.xboxlivefriends.providers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.NetworkOnMainThreadException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RemoteViews;

import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.notifications.NotificationHelper;
import com.fentavik.xboxlivefriends.activity.FriendsListActivity;
import com.fentavik.xboxlivefriends.activity.GamertagDetailActivity;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;
import com.fentavik.xboxlivefriends.database.Friend;
import com.fentavik.xboxlivefriends.database.IdNamePair;
import com.fentavik.xboxlivefriends.database.ScoreCounts;
import com.fentavik.xboxlivefriends.SharedPrefs;
import com.fentavik.xboxlivefriends.ThreadedBitmapLoader;
import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.services.ManualRefreshService;
import com.fentavik.xboxlivefriends.services.UpdateFriendsWidgetService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class FriendsWidgetProvider extends AppWidgetProvider {
	public static String XBOX_LIVE_NAME_EXTRA = "com.fentavik.xboxlivefriends.XBOX_LIVE_NAME";
	public static String FROM_WIDGET_EXTRA = "com.fentavik.xboxlivefriends.FROM_WIDGET";
	public static String SETTINGS_ACTION = "com.fentavik.xboxlivefriends.SETTINGS";

	@Override
	public void onEnabled(Context context) {
		AppUtils.appendLog(context, "FriendsWidgetProvider.onEnabled ");
		super.onEnabled(context);
		// The system calls onEnabled only when the first instance is placed, so the alarms start
		// then and stop in onDisabled when the last instance goes.
		AppUtils.scheduleNextAlarm(context);
		AppUtils.schedulePeakAlarm(context);

		// Passing null makes updateWidget look up every instance id itself.
		updateWidget(context, AppWidgetManager.getInstance(context), null);
	}

	@Override
	public void onDisabled(Context context) {
		// Called when the last instance is removed, undoing both alarms set in onEnabled.
		AppUtils.cancelAlarm(context);
		AppUtils.cancelPeakAlarm(context);

		super.onDisabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AppUtils.appendLog(context, "FriendsWidgetProvider.onReceive " + intent.getAction());

		// super dispatches the broadcast to onEnabled, onUpdate or onDisabled as its action calls
		// for, and updateWidget then runs again for every broadcast. An update broadcast therefore
		// reaches updateWidget twice, and a disable broadcast redraws with no instances left.
		super.onReceive(context, intent);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		updateWidget(context, appWidgetManager, null);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		AppUtils.appendLog(context, "FriendsWidgetProvider.onUpdate");

		// Uses the ids the system supplied, so only those instances get per-instance views and
		// list refreshes.
		updateWidget(context, appWidgetManager, appWidgetIds);

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	private void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		AppUtils.appendLog(context, "FriendsWidgetProvider.updateWidget");

		// A null argument means all instances of this provider.
		if (appWidgetIds == null) {
			appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, FriendsWidgetProvider.class));
		}

		// This single RemoteViews is later applied to every instance at once by component name.
		RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

		ThreadedBitmapLoader bitmapLoader = new ThreadedBitmapLoader();
		FriendsDatasource datasource = FriendsDatasource.getInstance(context);

		// Count online totals for button.
		ScoreCounts counts = datasource.getTotals();

		// The three labels are cleared first so that a shorter list than last time leaves no stale
		// names.
		widget.setTextViewText(R.id.popularGame1, "");
		widget.setTextViewText(R.id.popularGame2, "");
		widget.setTextViewText(R.id.popularGame3, "");
		// Each of up to three entries shows as "code - label"; a list of two leaves popularGame3
		// blank.
		List<IdNamePair> comparisonResult = datasource.getPopularGames();
		for (int i = 0; i < comparisonResult.size(); i++) {
			// Only the top three games are shown.
			if ( i >= 3 )
				break;
			if ( i == 0 )
				widget.setTextViewText(R.id.popularGame1, comparisonResult.get(i).getCode() + " - " +  comparisonResult.get(i).getLabel() );
			if ( i == 1 )
				widget.setTextViewText(R.id.popularGame2, comparisonResult.get(i).getCode() + " - " +  comparisonResult.get(i).getLabel() );
			if ( i == 2 )
				widget.setTextViewText(R.id.popularGame3, comparisonResult.get(i).getCode() + " - " +  comparisonResult.get(i).getLabel() );
		}

		// The online figure is getTotal() plus getPercentage(), for example 3 and 2 show 5; the
		// same sum picks the notification icon below.
		widget.setTextViewText(R.id.totalOnline, "" + (counts.getTotal() + counts.getPercentage()));
		widget.setTextViewText(R.id.totalFriends, counts.getEarned() + " Friends");

		// The preference defaults to false; when off, notification 1 is cancelled instead.
		if (SharedPrefs.get(context, context.getResources().getString(R.string.pref_persistent_online_count_notification), false)) {// persistent online total Enabled

			int onlineTotal = counts.getPercentage() + counts.getTotal();
			int iconToUse = R.drawable.onlinenotification0;

			// Totals 0 to 20 map to matching drawables; 21 or more, and any negative total, fall
			// to the default onlinenotification21.
			switch (onlineTotal) {
				case 0: iconToUse = R.drawable.onlinenotification0; break;
				case 1: iconToUse = R.drawable.onlinenotification1; break;
				case 2: iconToUse = R.drawable.onlinenotification2; break;
				case 3: iconToUse = R.drawable.onlinenotification3; break;
				case 4: iconToUse = R.drawable.onlinenotification4; break;
				case 5: iconToUse = R.drawable.onlinenotification5; break;
				case 6: iconToUse = R.drawable.onlinenotification6; break;
				case 7: iconToUse = R.drawable.onlinenotification7; break;
				case 8: iconToUse = R.drawable.onlinenotification8; break;
				case 9: iconToUse = R.drawable.onlinenotification9; break;
				case 10: iconToUse = R.drawable.onlinenotification10; break;
				case 11: iconToUse = R.drawable.onlinenotification11; break;
				case 12: iconToUse = R.drawable.onlinenotification12; break;
				case 13: iconToUse = R.drawable.onlinenotification13; break;
				case 14: iconToUse = R.drawable.onlinenotification14; break;
				case 15: iconToUse = R.drawable.onlinenotification15; break;
				case 16: iconToUse = R.drawable.onlinenotification16; break;
				case 17: iconToUse = R.drawable.onlinenotification17; break;
				case 18: iconToUse = R.drawable.onlinenotification18; break;
				case 19: iconToUse = R.drawable.onlinenotification19; break;
				case 20: iconToUse = R.drawable.onlinenotification20; break;
				default: iconToUse = R.drawable.onlinenotification21; break;
			}

			// The second preference, also off by default, chooses the custom layout over the
			// inbox-style notification.
			if (SharedPrefs.get(context, context.getResources().getString(R.string.pref_persistent_online_count_custom_notification), false)) {

				RemoteViews customNotificationView = new RemoteViews(context.getPackageName(), R.layout.custom_online_notification);
				customNotificationView.setTextViewText(R.id.title, onlineTotal + " " + context.getResources().getString(R.string.showPersistentOnlineCountNotificationText));
				// "hh" gives a 12-hour clock with no am/pm marker, so 14:05 shows as 02:05.
				customNotificationView.setTextViewText(R.id.time, DateFormat.format("hh:mm", System.currentTimeMillis()));

				List<String> gamertagList = datasource.getGamertagNames(true, false, true, true, "");
				List<Friend> friendList = new ArrayList<Friend>();

				Bitmap bitmap = null;
				// All 15 slots are cleared first so fewer names than last time leave no old
				// pictures. Slot ids gamerpic1..15 and gamertag1..15 are found by name in R.id, so
				// the layout must define all of them.
				for (int i = 0; i < 15; i++) {
					customNotificationView.setImageViewBitmap(AppUtils.getStaticIntField("gamerpic" + (i + 1), R.id.class), null);
					customNotificationView.setTextViewText(AppUtils.getStaticIntField("gamertag" + (i + 1), R.id.class), "");
				}

				if (null != gamertagList) {
					// Only the first 15 names get slots; the rest are dropped from this view.
					for (int i = 0; i < gamertagList.size(); i++) {
						if (i >= 15)
							break;

						// A name with no stored friend still gets its slot, showing the refresh
						// icon as its picture.
						Friend friend = datasource.getGamertagByName(gamertagList.get(i));

						if (friend != null) {
							// Only NetworkOnMainThreadException is caught here; any other
							// exception from loadBitmap propagates out of updateWidget.
							try {
								// If loading fails here, the slot gets no picture.
								bitmap = bitmapLoader.loadBitmap(context, friend.getGamerpicUrl(), false, 3, null, null, null, null, false, false, 50, 50);
							} catch (NetworkOnMainThreadException e) {
								bitmap = null;
							}

						} else
							bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.refreshnotificationicon);

						customNotificationView.setImageViewBitmap(AppUtils.getStaticIntField("gamerpic" + (i + 1), R.id.class), bitmap);
						customNotificationView.setTextViewText(AppUtils.getStaticIntField("gamertag" + (i + 1), R.id.class), gamertagList.get(i));
					}// loop
				}// null check

				// Both branches post under id 1, the same id the disabled path cancels, so each
				// update replaces one notification.
				NotificationHelper.showNotificationWithViews(
						1,
						context,
						onlineTotal + " " + context.getResources().getString(R.string.showPersistentOnlineCountNotificationText),
						"",
						iconToUse,
						BitmapFactory.decodeResource(context.getResources(), R.drawable.refreshnotificationicon),
						customNotificationView);
			} else {

				// The canvas is sized to the platform large-icon dimensions, and gamer pictures
				// are tiled into it as a square grid.
				Bitmap mainnnotificationiconWidth = Bitmap.createBitmap(
						(int) context.getResources().getDimension(android.R.dimen.notification_large_icon_width),
						(int) context.getResources().getDimension(android.R.dimen.notification_large_icon_height),
						Bitmap.Config.ARGB_8888
				);
				Canvas canvas = new Canvas(mainnnotificationiconWidth);

				// The four inbox lines fill in reverse: lineColumn4 first, then 3, 2 and 1.
				String lineColumn1 = "";
				String lineColumn2 = "";
				String lineColumn3 = "";
				String lineColumn4 = "";

				String playerList = "";
				boolean hasOnlineFriends = false;
				List<String> gamertagList = datasource.getGamertagNames(true, false, true, true, "");
				List<Friend> friendList = new ArrayList<Friend>();
				Bitmap bitmap = null;
				if (null != gamertagList) {
					// Tiles per row is sqrt(min(n, 25)) rounded up: 10 names give 3.16, so 4 per
					// row, and 25 or more give 5. No names give 0, which the divisor below turns
					// into 1.
					BigDecimal tilesPerRow = new BigDecimal(Math.sqrt(gamertagList.size() > 25 ? 25 : gamertagList.size()));
					tilesPerRow = tilesPerRow.setScale(0, RoundingMode.UP);// Round up to a whole number of tiles per row

					int imageWidth = (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_width);
					// Tile side is the icon width divided by the tiles per row; for example, a
					// width of 256 with 4 per row gives 64.
					int imageRowHeight = imageWidth / (tilesPerRow.intValue() == 0 ? 1 : tilesPerRow.intValue());
					int startRow = 0;
					int startColumn = 0;
					for (int i = 0; i < gamertagList.size(); i++) {
						// The text list holds every name, while tiles and inbox lines cover only
						// the first 25.
						playerList += (i == 0 ? "" : ", ") + gamertagList.get(i);

						if (i < 25) {
							Friend friend = datasource.getGamertagByName(gamertagList.get(i));

							if (friend != null) {
								// A name goes to lineColumn4 until that line passes 26 characters,
								// then to 3, then 2, and lineColumn1 takes all the rest without
								// limit. With 10-character names, lineColumn4 reaches 34
								// characters after three names, so the fourth name opens
								// lineColumn3.
								if (lineColumn2.length() > 26) {
									lineColumn1 += (TextUtils.isEmpty(lineColumn1) ? "" : ", ") + gamertagList.get(i);
								} else if (lineColumn3.length() > 26) {
									lineColumn2 += (TextUtils.isEmpty(lineColumn2) ? "" : ", ") + gamertagList.get(i);
								} else if (lineColumn4.length() > 26) {
									lineColumn3 += (TextUtils.isEmpty(lineColumn3) ? "" : ", ") + gamertagList.get(i);
								} else {
									lineColumn4 += (TextUtils.isEmpty(lineColumn4) ? "" : ", ") + gamertagList.get(i);
								}

								// Unlike the custom branch, every Exception from the load is
								// caught here.
								try {
									// On any failure the tile is left blank.
									bitmap = bitmapLoader.loadBitmap(context, friend.getGamerpicUrl(), false, 9999999, null, null, null, null, true, false, imageRowHeight, imageRowHeight);
								} catch (Exception er) {
									bitmap = null;
								}

							} else {
								// A name with no stored friend gets the refresh icon as its tile.
								bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.refreshnotificationicon);
							}

							// Tile i sits at column times side, row times side: with 3 per row,
							// the sixth name lands at row 1, column 2.
							if (null != bitmap)
								canvas.drawBitmap(
										Bitmap.createScaledBitmap(bitmap, imageRowHeight, imageRowHeight, false),
										startColumn * imageRowHeight,
										startRow * imageRowHeight,
										null
								);

							// The column advances even when nothing was drawn, so a failed load
							// leaves a gap instead of shifting the later tiles.
							startColumn++;

							// Moves to the next row once a row holds tilesPerRow tiles, so tiles fill the
							// square row by row.
							if (startColumn >= tilesPerRow.intValue()) {
								startRow++;
								startColumn = 0;
							}
						}// 25 loop

						// Set for any listed name, found or not, so only an empty or null name
						// list switches to the zero-friends image.
						hasOnlineFriends = true;
					}// loop

				}// null check

				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

				// Lines are added only when lineColumn4 has text; adding 4, 3, 2, 1 in that order
				// lists names in the order they were filled.
				if (!TextUtils.isEmpty(lineColumn4) && !TextUtils.isEmpty(lineColumn4)) {
					if (!TextUtils.isEmpty(lineColumn4))
						inboxStyle.addLine(lineColumn4);
					if (!TextUtils.isEmpty(lineColumn3))
						inboxStyle.addLine(lineColumn3);
					if (!TextUtils.isEmpty(lineColumn2))
						inboxStyle.addLine(lineColumn2);
					if (!TextUtils.isEmpty(lineColumn1))
						inboxStyle.addLine(lineColumn1);
				}

				// The summary under the lines is the primary gamertag from AppUtils.
				inboxStyle.setSummaryText(AppUtils.getPrimaryGamertag(context, true));

				// With no names, the blank canvas is swapped for the ic_zero_friends image.
				Bitmap largeImageToDisplay = mainnnotificationiconWidth;
				if (!hasOnlineFriends)
					largeImageToDisplay = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.ic_zero_friends);

				// The collapsed text is the comma-joined list of all names, beyond the first 25
				// too.
				NotificationHelper.showNotificationWithAction(
						1,
						context,
						onlineTotal + " " + context.getResources().getString(R.string.showPersistentOnlineCountNotificationText),
						playerList,
						iconToUse,
						largeImageToDisplay,
						inboxStyle);
			}
		}// Enabled check
		else {// persistent online total disabled- Hide notification
			// Removes any notification left from an earlier update with the preference on.
			NotificationHelper.cancelNotification(context, 1);
		}

		// When user clicks manual refresh button to get latest info.
		Intent manualRefresh = new Intent(context, ManualRefreshService.class);
		// The manual-refresh service intent is bound to the buttonSettings view.
		manualRefresh.putExtra("INTENT_REFRESH_MANUAL", true);

		// FLAG_UPDATE_CURRENT keeps one pending intent for the service and refreshes its extras on
		// each update.
		PendingIntent manaualPending = PendingIntent.getService(context, 0, manualRefresh, PendingIntent.FLAG_UPDATE_CURRENT);
		widget.setOnClickPendingIntent(R.id.buttonSettings, manaualPending);

		// button to open FriendListActivity
		Intent friendsListActivityIntent = new Intent(context, FriendsListActivity.class);
		friendsListActivityIntent.putExtra("FROM_WIDGET", true);

		// FLAG_CANCEL_CURRENT voids the previous pending intent, so both the shared views and
		// every per-instance view below are given this new one.
		PendingIntent friendsListPendingIntent = PendingIntent.getActivity(context, 0, friendsListActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		widget.setOnClickPendingIntent(R.id.xboxlogo, friendsListPendingIntent);

		// This shared view has no list adapter; each instance is then given full views in the
		// loop.
		appWidgetManager.updateAppWidget(new ComponentName(context, FriendsWidgetProvider.class), widget);

		// Each widget refresh friends list and adapter.
		for (int widgetIndex = 0; widgetIndex < appWidgetIds.length; widgetIndex++) {
			int appWidgetId = appWidgetIds[widgetIndex];
			Intent serviceIntent = new Intent(context, UpdateFriendsWidgetService.class);
			// Extras do not make intents distinct to the system, so the intent is copied into its
			// own data URI; each widget id then gets its own list factory instead of sharing one.
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

			// lookup data
			serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

			// A RemoteViews passed to updateAppWidget replaces the instance's views rather than
			// merging, so labels, counts and click intents are set again here.
			RemoteViews remoteViews = new RemoteViews(
					context.getPackageName(), R.layout.widget_layout);

			remoteViews.setOnClickPendingIntent(R.id.buttonSettings, manaualPending);
			remoteViews.setOnClickPendingIntent(R.id.xboxlogo, friendsListPendingIntent);

			remoteViews.setTextViewText(R.id.popularGame1, "");
			remoteViews.setTextViewText(R.id.popularGame2, "");
			remoteViews.setTextViewText(R.id.popularGame3, "");
			for (int i = 0; i < comparisonResult.size(); i++) {
				// Only the top three games are shown.
				if ( i >= 3 )
					break;
				if ( i == 0 )
					remoteViews.setTextViewText(R.id.popularGame1, comparisonResult.get(i).getCode() + " - " +  comparisonResult.get(i).getLabel() );
				if ( i == 1 )
					remoteViews.setTextViewText(R.id.popularGame2, comparisonResult.get(i).getCode() + " - " +  comparisonResult.get(i).getLabel() );
				if ( i == 2 )
					remoteViews.setTextViewText(R.id.popularGame3, comparisonResult.get(i).getCode() + " - " +  comparisonResult.get(i).getLabel() );
			}

			remoteViews.setTextViewText(R.id.totalOnline, "" + (counts.getTotal() + counts.getPercentage()));
			remoteViews.setTextViewText(R.id.totalFriends, counts.getEarned() + " Friends");

			// List rows come from UpdateFriendsWidgetService, and list_empty shows whenever the
			// adapter has no items.
			remoteViews.setRemoteAdapter(R.id.widgetList, serviceIntent);

			remoteViews.setEmptyView(R.id.widgetList, R.id.list_empty);

			// Clicks on list rows start GamertagDetailActivity, with any fill-in intent a row sets
			// merged into this template.
			Intent clickIntent = new Intent(context, GamertagDetailActivity.class);
			PendingIntent clickPI = PendingIntent
					.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setPendingIntentTemplate(R.id.widgetList, clickPI);

			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

			// Makes the list factory reload its data even when the adapter binding itself did not
			// change.
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widgetList);
			Log.d("FriendsWidgetProvider",
					"UpdateAppWidget " + widgetIndex);
		}

		AppUtils.appendLog(context, "FriendsWidgetProvider.updateWidget - Completed");
	}
}
