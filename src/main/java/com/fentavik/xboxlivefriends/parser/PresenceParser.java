/*
 * Applies a presence JSON response to one stored friend record. applyPresence reads IsOnline,
 * PrimaryText and SecondaryText from the presence object and derives a short status and an Xbox
 * One flag from the primary text. It writes them through a FriendsDatasource, inserting the
 * gamertag first if it is unknown. Any exception is printed and swallowed, so callers get no
 * signal of failure, and a missing field after the insert leaves the new record without status.
 */
package com.fentavik.xboxlivefriends.parser;

import android.content.Context;
import android.text.TextUtils;

import com.fentavik.xboxlivefriends.database.FriendsDatasource;
import com.fentavik.xboxlivefriends.database.Friend;

import java.util.Locale;

import org.json.JSONObject;

public class PresenceParser {
    public void applyPresence(Context context,
            String presenceServiceXhrResult,
            String gamertag
    ) {

        try {
            JSONObject js = new JSONObject(presenceServiceXhrResult);
            js = js.getJSONObject("presence");

            if (js != null) {

                FriendsDatasource store = new FriendsDatasource(context);
                Friend profile = store.getGamertagByName(gamertag);
                boolean isNew = false;

                if (profile == null) {

                    profile = store.insertGamertag(gamertag);
                    isNew = true;
                }

                boolean isOnline = js
                        .getString("IsOnline")
                        .equalsIgnoreCase("true");
                String primaryText = js.getString("PrimaryText");
                String secondaryText = js.getString("SecondaryText");

                profile.setXboxOne("N");

                // shortened status: text before the first dash plus any "(Xbox ...)" suffix
                String shortStatus = primaryText;

                try {
                    if (!TextUtils.isEmpty(primaryText)) {
                        int dash = primaryText.indexOf("-");
                        int hyphen = primaryText.indexOf("-");

                        if (hyphen > 0) {
                            if (hyphen < dash || dash < 0) {
                                dash = hyphen;
                            }
                        }

                        if (dash > 0) {
                            int altXboxDash = primaryText.lastIndexOf("(Xbox");

                            if (altXboxDash > 0) {
                                shortStatus = primaryText.substring(0, dash).trim()
                                        + " "
                                        + primaryText.substring(altXboxDash).trim();
                            }
                            else {
                                shortStatus = primaryText.substring(0, dash).trim();
                            }
                        }

                        // Any occurrence of XBOX ONE, in any case, sets the flag; otherwise it
                        // stays at the "N" set above.
                        if (primaryText
                                .toUpperCase(Locale.ENGLISH)
                                .indexOf("XBOX ONE") >= 0) {
                            profile.setXboxOne("Y");
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // The old online value is copied before it is overwritten, so the previous status
                // reflects the state before this response.
                profile.setPreviousStatus(profile.getOnline());
                profile.setOnline(isOnline ? "Y" : "N");
                profile.setStatus(primaryText);
                profile.setShortStatus(shortStatus);
                profile.setSecondaryInfo(secondaryText);

                profile.setStatusTimestamp(System.currentTimeMillis());

                store.updateGamertag(profile);

                // New records created here are always selected and favourite, unlike the
                // lite-version rule used for the friends list.
                if (isNew) {
                    profile.setSelected("Y");
                    profile.setFavourite("Y");

                    store.updateGamertagSettings(profile);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
