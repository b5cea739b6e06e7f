/*
 * Fills a Friend from a profile page, or falls back to the presence service when the page cannot
 * be parsed. parseProfile tries a Jsoup parse twice, with a one-second pause after an
 * OutOfMemoryError. If both attempts fail, it fetches presence through OnlineStatusXhrFetcher and
 * hands the result to PresenceParser, and the passed profile is returned unchanged. Otherwise it
 * copies the gamertag, gamerpic, gamerscore, motto and real name from page selectors into the same
 * Friend object and returns it.
 */
package com.fentavik.xboxlivefriends.parser;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.fentavik.xboxlivefriends.AesCrypto;
import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;
import com.fentavik.xboxlivefriends.database.Friend;
import com.fentavik.xboxlivefriends.download.OnlineStatusXhrFetcher;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ProfileParser {
    /**
     * The store is created only on the parsed-page path and is used there only for a gamertag
     * rename.
     */
    FriendsDatasource store = null;

    public Friend parseProfile(Context context, String pageHtml, Friend profile) {
        Document xblSocialDoc = null;

        try {
            xblSocialDoc = Jsoup.parse(pageHtml);
        }
        catch (OutOfMemoryError me) {
            try {
                Thread.sleep(1000);
            }
            catch (Exception e) {

            }

            try {
                xblSocialDoc = Jsoup.parse(pageHtml);
            }
            catch (OutOfMemoryError oome) {

            }
        }

        if (xblSocialDoc == null) {
            // page could not be parsed, fall back to the presence service
            try {
                OnlineStatusXhrFetcher presenceService = new OnlineStatusXhrFetcher();
                PresenceParser parser = new PresenceParser();

                // The decrypted URL template has its {locale} placeholder replaced and the
                // URL-encoded gamertag appended; true and the locale code go to the fetcher as
                // further arguments.
                String presenceServiceXhrResult = presenceService.getOnlineStatus(context, AesCrypto.decrypt(AesCrypto.secretKey,
                                                                                                             "15106EAB3BC8E832A235B0CB5FF5572E12AC2B2AF1BA7A9A3CC0EDDDD54219321FA07661780455A430F48BA156F62928405B34645133571C4CE476FEE7E4B7BB207645B71FB7DF84784EFB0C9904434D")
                                                                          .replace(
                                                                                  "{locale}",
                                                                                  AppUtils.getLocaleCode())
                        + Uri.encode(profile.getGamertag()),
                                                                                  true,
                                                                                  AppUtils.getLocaleCode()
                                                                         );

                // An empty or null response skips the update, so the stored record stays as it
                // was.
                if (!TextUtils.isEmpty(presenceServiceXhrResult)) {
                    parser.applyPresence(context,
                                         presenceServiceXhrResult,
                                         profile.getGamertag()
                    );
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            store = new FriendsDatasource(context);
            // The old gamertag is kept to detect whether the page shows a different spelling.
            String tmpGamertag = profile.getGamertag();
            Elements userNameEle = xblSocialDoc.select("#myGamerTagNewProfile");

            if (userNameEle != null && !userNameEle.isEmpty()) {
                profile.setGamertag(userNameEle.first().text());
            }

            // Only a changed gamertag is written to the store here; the other fields set below
            // reach the store only if the caller saves the returned profile.
            if (!tmpGamertag.equals(profile.getGamertag())) {
                store.updateGamertag(profile);
            }

            // An existing gamerpic URL is kept; the page image is used only when none is set,
            // resized from 640 or 100 to 200 pixels.
            if (TextUtils.isEmpty(profile.getGamerpicUrl())) {
                if (!xblSocialDoc.select("#gamerPicRawContainer").isEmpty() && xblSocialDoc
                        .select("#gamerPicRawContainer")
                        .first()
                        .select("img")
                        != null) {
                    profile.setGamerpicUrl(xblSocialDoc
                                                     .select("#gamerPicRawContainer")
                                                     .first()
                                                     .select("img")
                                                     .attr("src")
                                                     .replace(
                                                             "&h=640&w=640",
                                                             "&h=200&w=200")
                                                     .replace(
                                                             "&h=100&w=100",
                                                             "&h=200&w=200")
                    );
                }
            }

            Elements gamerscoreEle = xblSocialDoc.select("div.gamerScore");

            if (gamerscoreEle != null && !gamerscoreEle.isEmpty()) {
                profile.setGamerscore(gamerscoreEle.first().text());
            }

            Elements mottoEle = xblSocialDoc.select("p.profileBio");

            if (mottoEle != null && !mottoEle.isEmpty()) {
                profile.setMotto(mottoEle.first().text());
            }

            Elements realNameEle = xblSocialDoc.select("div.newProfileViewRealName");

            if (realNameEle != null && !realNameEle.isEmpty()) {
                profile.setRealName(realNameEle.first().text());
            }

            // A null real name becomes an empty string, so callers always get a non-null value on
            // this path.
            if (profile.getRealName() == null) {
                profile.setRealName("");
            }
        }

        return profile;
    }
}
