/*
 * Turns the HTML of a friends page into stored friend records and classifies the page's sync
 * outcome. parseFriends parses the page with Jsoup and takes every element carrying a
 * data-gamertag attribute. From each one it reads the presence flags, picture, status and name
 * text, then writes the gamertag through the FriendsDatasource built in the constructor from the
 * same Context. When a primary gamertag is passed, only that entry is handled and it is forced to
 * favourite and notification. checkSyncStatus scans the raw HTML for marker strings and can store
 * the resulting message and code in SharedPrefs.
 */
package com.fentavik.xboxlivefriends.parser;

import android.content.Context;
import android.text.TextUtils;

import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.SharedPrefs;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;
import com.fentavik.xboxlivefriends.database.Friend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FriendsParser {
    private FriendsDatasource store;
    private Context context;

    public FriendsParser(Context context) {
        this.context = context;
        store = new FriendsDatasource(this.context);
    }

    /**
     * Parses the friends page and stores each friend found in it.
     * When primary is given, only that gamertag is processed; returns false
     * if it does not appear in the page.
     */
    public boolean parseFriends(String friendsHtml, String primary) {
        boolean hasError = false;

        AppUtils.appendLog(context,"parseFriends specificGamertag " + primary);

        // This case-insensitive substring test runs on the raw HTML before any parsing, so a
        // primary gamertag missing from the page returns false without touching the store or the
        // progress text.
        if (!TextUtils.isEmpty(primary)
                && friendsHtml.toUpperCase().indexOf(primary.toUpperCase()) < 0) {

            AppUtils.appendLog(context,primary + " is not friends with primary gamertag");
            return false;
        }
        SharedPrefs.put(context,"refreshProgressText", "Processing friends list");

        Document xblSocialDoc = Jsoup.parse(friendsHtml);

        Elements allFriends = xblSocialDoc.getElementsByAttribute("data-gamertag");

        AppUtils.appendLog(context,"data-gamertag count " + allFriends.size());

        // Gamertags already written in this call, so a gamertag repeated in a later element is
        // skipped; the match uses equals, so it is case-sensitive.
        List<String> processed = new ArrayList<String>();

        for (Element eachFriend : allFriends) {
            Friend profile;
            boolean isOnline;
            boolean isMuted;
            String tmpGamertag = null;
            String fullStatus = null;
            String realName = null;
            String userName = null;
            String imageSource = null;
            String locale = null;

            tmpGamertag = eachFriend.attr("data-gamertag");
            isOnline = eachFriend.attr("data-isonline").equalsIgnoreCase("True");
            // isMuted comes from data-isfavorite and later sets both the favourite and the
            // notification flags.
            isMuted = eachFriend.attr("data-isfavorite").equalsIgnoreCase("True");
            eachFriend.attr("data-isfriend").equalsIgnoreCase("True");

            // The picture URL comes from the first gamerpic image, and its 64 or 100 pixel size
            // parameters are rewritten to 200x200; with no image the result is an empty string.
            imageSource = eachFriend
                    .select("img.gamerpic")
                    .attr("src")
                    .replace("&h=64&w=64", "&h=200&w=200")
                    .replace("&h=100&w=100", "&h=200&w=200");

            // primaryInfo is used when present, else presence, else an empty status.
            if (!eachFriend.select("div.primaryInfo").isEmpty()) {
                fullStatus = eachFriend.select("div.primaryInfo").text();
            }
            else {
                if (!eachFriend.select("div.presence").isEmpty()) {
                    fullStatus = eachFriend.select("div.presence").text();
                }
                else {
                    fullStatus = "";
                }
            }

            // realName holds the secondaryInfo text and is stored as secondary info, while
            // userName below holds the realName div text and is stored as the real name.
            if (eachFriend.select("div.secondaryInfo") != null) {
                realName = eachFriend.select("div.secondaryInfo").text();
            }
            else {
                realName = "";
            }

            userName = eachFriend.select("div.realName")
                                 .text();

            // With a primary gamertag, every other entry is skipped here, after its fields have
            // already been read.
            if (!TextUtils.isEmpty(primary)
                    && !tmpGamertag.equalsIgnoreCase(primary)) {

                continue;
            }

            if (processed.contains(tmpGamertag)) {
                continue;
            }

            // skip suggestions and pending requests when syncing the whole list
            if (TextUtils.isEmpty(primary)) {
                boolean ignore = false;

                // parents() walks every ancestor up to the document root, so a suggestion or
                // pending-request container at any depth excludes the entry.
                Elements check = eachFriend.parents();

                for (Element checkEl : check) {
                    // Any ancestor with one of these classes excludes the entry.
                    if (checkEl.hasClass("suggestionContainer") || checkEl.hasClass("pendingRequestsContent")) {

                        ignore = true;
                    }
                }

                if (ignore) {
                    continue;
                }
            }

            // Unknown gamertags are inserted and flagged as new, so the selection setting below is
            // written only once for them.
            profile = store.getGamertagByName(tmpGamertag);
            boolean isNew = false;

            if (profile == null) {
                profile = store.insertGamertag(tmpGamertag);
                isNew = true;
            }

            profile.setXboxOne("N");

            // The short status starts as the full status and keeps that value when the status is
            // empty or has no usable dash.
            locale = fullStatus;

            try {
                if (!TextUtils.isEmpty(fullStatus)) {
                    // The earlier of en dash and hyphen is used, and position 0 never counts; for
                    // "Halo 5 – Playing (Xbox One)" the dash is at 7, giving "Halo 5 (Xbox One)".
                    int dash = fullStatus.indexOf("\u2013");
                    int hyphen = fullStatus.indexOf("-");

                    if (hyphen > 0) {
                        if (hyphen < dash || dash < 0) {
                            dash = hyphen;
                        }
                    }

                    if (dash > 0) {
                        int altXboxDash = fullStatus.lastIndexOf("(Xbox");

                        if (altXboxDash > 0) {
                            locale = fullStatus.substring(0, dash).trim()
                                    + " "
                                    + fullStatus.substring(altXboxDash).trim();
                        }
                        else {
                            locale = fullStatus.substring(0, dash).trim();
                        }
                    }
                    else {
                        locale = fullStatus;
                    }

                    // The Xbox One flag depends only on the text appearing anywhere in the status,
                    // not on the dash split.
                    if (fullStatus
                            .toUpperCase(Locale.ENGLISH)
                            .indexOf("XBOX ONE") >= 0) {
                        profile.setXboxOne("Y");
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // The old online value must be copied before setOnline overwrites it, or the previous
            // status would always match the new one.
            profile.setPreviousStatus(profile.getOnline());
            profile.setOnline(isOnline ? "Y" : "N");
            profile.setStatus(fullStatus);
            profile.setShortStatus(locale);
            // Passing a primary gamertag always makes the record favourite and notified, whatever
            // data-isfavorite says.
            profile.setFavourite(
                    (isMuted || !TextUtils.isEmpty(primary)) ? "Y" : "N");
            profile.setNotification(
                    (isMuted || !TextUtils.isEmpty(primary)) ? "Y" : "N");

            profile.setStatusTimestamp(System.currentTimeMillis());
            profile.setGamerpicUrl(imageSource);
            profile.setRealName(userName);
            profile.setSecondaryInfo(realName);

            // The last-online time only moves forward while online, so an offline friend keeps the
            // time they were last seen online.
            if (isOnline) {
                profile.setLastOnlineTimestamp(System.currentTimeMillis());
            }

            store.updateGamertag(profile);

            // New records are left unselected only in the lite version during a full-list sync;
            // every other new record is selected.
            if (isNew) {
                profile.setSelected(
                        (AppUtils.isLiteVersion(
                                context) && TextUtils.isEmpty(
                                primary))
                                ? "N"
                                : "Y");

                store.updateGamertagSettings(profile);
            }

            if (!processed.contains(tmpGamertag)) {
                processed.add(tmpGamertag);
            }
        }

        // Reaching this point yields true; the only false result is the early return when the
        // primary gamertag is absent from the page.
        return (!hasError);
    }

    /**
     * Checks the friends page for known error markers.
     *
     * @param friendsHtml HTML of the friends page
     * @param processForDisplay whether to store the resulting status message
     * @return 1 on success, a negative error code otherwise
     */
    public int checkSyncStatus(String friendsHtml,
            boolean processForDisplay
    ) {
        String error;
        int returnCode = 1;

        // The markers are checked in priority order, and indexOf > 0 means a marker at position 0
        // is not counted; a page with neither marker passes only if it contains data-gamertag.
        if (friendsHtml.indexOf("jsDisabled.srf") > 0) {
            error = "Problem authenticating with Xbox Live";
            returnCode = -1;
        }
        else {
            if (friendsHtml.indexOf("customErrorTitle") > 0) {
                error = "Xbox Live is currently unavailable or your Gamertag is incorrect!!";
                returnCode = -2;
            }
            else {
                int start = friendsHtml.indexOf("data-gamertag");

                if (start < 0) {
                    error = "Unknown Error";
                    returnCode = -3;
                }
                else {
                    error = "Successfully Synced";
                    returnCode = 1;
                }
            }
        }

        // The message and code are stored together, and the hide flag is reset to false so the
        // latest status is shown again.
        if (processForDisplay) {
            SharedPrefs.put(context, "systemXboxLiveStatusError", error);
            SharedPrefs.put(context, "systemXboxLiveStatusLastReturnCode",
                            returnCode
            );
            SharedPrefs.put(context,
                            "systemXboxLiveStatusErrorHide",
                            false
            );
        }

        return returnCode;
    }
}
