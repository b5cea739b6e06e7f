/*
 * Downloads one game's achievements for a player and replaces that game's stored rows with them,
 * posting progress and error text to an optional Handler. The constructor builds a
 * language-country tag and an API client. load checks connectivity, fetches the list with
 * progress, optionally merges in the basic list, then deletes and re-inserts rows through the
 * shared datasource. Failures are both posted to the handler and thrown, so callers must catch the
 * exception even when they listen for the error message.
 */
package com.fentavik.xboxlivefriends;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.fentavik.xboxlivefriends.api.XboxLiveApi;
import com.fentavik.xboxlivefriends.database.FriendDetails;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;

import java.util.List;
import java.util.Locale;

public class AchievementLoader {
	private Context context;
	private FriendsDatasource store;
	private String locale;
	private XboxLiveApi sync;

	public AchievementLoader(Context context) {
		this.context = context;
		this.store = FriendsDatasource.getInstance(context);

		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		// Each part falls back on its own, so language fr with an empty country gives fr-US, and a
		// fully empty default locale gives en-US.
		locale = (language.isEmpty() ? "en" : language) + "-" + (country.isEmpty() ? "US" : country);
		locale = AppUtils.normalizeLocale(locale);

		sync = new XboxLiveApi(context, true);
	}

	/**
	 * Progress text travels under the data key P and errors under key E, so a receiver tells them
	 * apart by which key is present. A null handler or null text sends nothing.
	 */
	private void sendProgress(Handler handler, String progressMessage) {
		if(handler != null && progressMessage != null){
			Message msg = new Message();
			Bundle bun = new Bundle();
			bun.putString("P", progressMessage);
			msg.setData(bun);
			handler.sendMessage(msg);
		}
	}

	private void sendError(Handler handler, String errorMessage){
		if(handler != null && errorMessage != null){
			Message msg = new Message();
			Bundle bun = new Bundle();
			bun.putString("E", errorMessage);
			msg.setData(bun);
			handler.sendMessage(msg);
		}
	}

	public boolean load(int gamesConsoleId, int gameId, String xuid, String titleId, Handler handler, String newCookies, boolean updateProgressOnly) throws Exception {
		if(!AppUtils.canRefreshOnConnection(context, true)) {
			sendError(handler, "No data connection");
			throw new Exception("No data connection");
		}

		if (TextUtils.isEmpty(newCookies)) {
		}

		Locale thisLocale = context.getResources().getConfiguration().locale;

		sendProgress(handler, context.getResources().getString(R.string.downloadingAchievements));

		List<FriendDetails> achievements = null;

		try {
			achievements = sync.getAchievementsWithProgress(gamesConsoleId, gameId, xuid, titleId, !updateProgressOnly);

			if (!updateProgressOnly) {
				List<FriendDetails> basicAchievements = sync.getAchievements(gamesConsoleId, gameId, xuid, titleId);

				// add any missing achievements
				for (FriendDetails basicAchievement : basicAchievements) {
					// IDs are compared case-insensitively, and the comparison also sees items
					// appended in earlier iterations, so a basic achievement repeated in its own
					// list is added only once.
					boolean found = false;

					for (FriendDetails achievement : achievements) {
						found = achievement.getAchievementId().equalsIgnoreCase(basicAchievement.getAchievementId()) || found;
					}

					if (!found)
						achievements.add(basicAchievement);
				}
			}
		} catch (Exception e) {
			// Any failure in fetching or merging, including a null achievement ID, is posted as
			// Achievements and rethrown as a generic connection error without the original
			// exception attached.
			sendError(handler, "Achievements");
			throw new Exception("Data connection error");
		}

		// An empty result leaves the stored achievements untouched instead of clearing the game.
		// Exceptions from the store below are outside the try, so they propagate as thrown.
		if (achievements.size() > 0)
			store.deleteGameAchievements(gamesConsoleId, gameId);

		for (FriendDetails friendDetails : achievements) {
			store.insertAchievement(friendDetails);
		}

		return true;
	}

}
