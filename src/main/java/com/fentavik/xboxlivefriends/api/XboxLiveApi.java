/*
 * Talks to Xbox Live web services over HTTP and turns their JSON replies into the app's Friend,
 * GamertagGame, FriendDetails and ItemGroup objects. authenticate runs two POSTs in order: the
 * first trades the stored OAuth access token for a token, and the second trades that token for a
 * new token and a user hash, all kept in SharedPrefs. Every later request builds its Authorization
 * header from those two stored values, so authenticate has to succeed first. Each endpoint URL
 * comes from decrypting a fixed hex string with AesCrypto.secretKey, after which placeholders such
 * as #{xuid} are replaced where present. The two friend methods update and extend a list owned by
 * the caller, and return that same list.
 */
package com.fentavik.xboxlivefriends.api;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.fentavik.xboxlivefriends.AesCrypto;
import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.SharedPrefs;
import com.fentavik.xboxlivefriends.database.FriendDetails;
import com.fentavik.xboxlivefriends.database.Friend;
import com.fentavik.xboxlivefriends.database.GamertagGame;
import com.fentavik.xboxlivefriends.database.ItemGroup;
import com.fentavik.xboxlivefriends.d.AuthException;
import com.fentavik.xboxlivefriends.d.ConfigException;
import com.fentavik.xboxlivefriends.d.NoConnectionException;
import com.fentavik.xboxlivefriends.d.ServiceException;
import com.fentavik.xboxlivefriends.network.HttpGetClient;
import com.fentavik.xboxlivefriends.network.HttpPostClient;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XboxLiveApi {

    /**
     * Request body template for the first auth step. ACCESS_TOKEN_GOES_HERE is swapped for the
     * stored OAuth access token, so the ticket is sent as "t=" followed by that token.
     */
    public final String rpsAuthBody = "{ \"Properties\": {       \"AuthMethod\": \"RPS\",        \"RpsTicket\": \"t=ACCESS_TOKEN_GOES_HERE\",        \"SiteName\": \"user.auth.xboxlive.com\"   },    \"RelyingParty\": \"http://auth.xboxlive.com\",    \"TokenType\": \"JWT\"}";
    /**
     * requestRpsToken passes this hex string to AesCrypto.decrypt with AesCrypto.secretKey, and
     * the decrypted text is the URL the first auth request posts to.
     */
    public final String rpsSignKey = "6B003D43B013EBF42BCAED772D8EBA7417F2FE9E179121F604338F7CE2AD9963498E6C2D5D9F9D315B872312D90717EB66FFC4F4BBC21BEDA0E175F502912B45";
    /**
     * Body template for the second auth step. RPS_TOKEN_GOES_HERE is replaced with the token saved
     * by requestRpsToken, which becomes the only entry of UserTokens.
     */
    public final String xstsAuthBody = "{\"RelyingParty\" : \"http://xboxlive.com\",\"TokenType\" : \"JWT\",\"Properties\" :{\"UserTokens\" : [\"RPS_TOKEN_GOES_HERE\"],\"SandboxId\" : \"RETAIL\",}}";
    /**
     * Decrypted the same way as rpsSignKey to give the URL that requestUserToken posts to.
     */
    public final String xstsSignKey = "2DE88F7D560B5E40BD48C9E138140553342AE93DCCDA001425D0B4352DC0CE54E83D29A6443EE992D949155B45E608C8";

    /**
     * Passed as the last argument to every HttpGetClient.fetch and HttpPostClient.post call made
     * here, so a setLogging call affects only the calls made after it.
     */
    boolean logging = false;
    /**
     * Used for every SharedPrefs read and write, for every HTTP call, and for the device date and
     * time formats.
     */
    Context context;

    /**
     * Only keeps the context and the logging flag; no request is made until a method is called.
     */
    public XboxLiveApi(Context ctx, boolean logging) {
        context = ctx;
        this.logging = logging;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    /**
     * Runs both auth steps in a fixed order, because the second step reads the token the first
     * step stores under xboxAPIOauthRPSToken. An exception in the first step stops the call before
     * the second step runs, and values stored earlier stay in place.
     */
    public void authenticate() throws ServiceException, NoConnectionException, AuthException, ConfigException, InvalidKeyException, NoSuchAlgorithmException, ParseException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        requestRpsToken();
        requestUserToken();
    }

    /**
     * Posts the access-token body to the first auth URL, then stores the returned Token and its
     * NotAfter expiry in SharedPrefs. Both fields are read before anything is stored, so a reply
     * missing either one throws JSONException and changes nothing.
     */
    private void requestRpsToken() throws ServiceException, NoConnectionException, AuthException, ConfigException, InvalidKeyException, NoSuchAlgorithmException, ParseException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        HttpPostClient http = new HttpPostClient();
        List<Pair<String, String>> headers = new ArrayList<>();
        headers.add(new Pair("content-type", "application/json"));
        String url = AesCrypto.decrypt(AesCrypto.secretKey, rpsSignKey);
        String body = rpsAuthBody.replace("ACCESS_TOKEN_GOES_HERE", SharedPrefs.get(context, "xboxAPIOauthAccessToken", null));
        String response = http.post(context, url, headers, body, logging);
        JSONObject jsonResponse = new JSONObject(response);
        String rpsToken = jsonResponse.getString("Token");
        String notAfter = jsonResponse.getString("NotAfter");
        SharedPrefs.put(context, "xboxAPIOauthRPSToken", rpsToken);
        // Only the text before the first "T" is kept, so a NotAfter of the form
        // yyyy-MM-ddTHH:mm:ssZ becomes yyyy-MM-dd. Parsed in the default time zone, the stored
        // expiry is local midnight at the start of that day, in epoch milliseconds. A value with
        // no "T" makes indexOf return -1, and substring then throws.
        String validNotAfterTime = notAfter.substring(0, notAfter.indexOf("T"));
        Date notAfterDate = new SimpleDateFormat("yyyy-MM-dd").parse(validNotAfterTime);
        SharedPrefs.put(context, "xboxAPIOauthRPSTokenExpire", notAfterDate.getTime());
        System.err.println("RPS Expire "+notAfterDate.toString());
    }

    /**
     * Posts the stored token to the second auth URL, then saves the new token, the user hash, and
     * the signed-in gamertag and xuid taken from the first entry of DisplayClaims.xui. All fields
     * are read before any write, so a reply missing one of them leaves SharedPrefs unchanged.
     */
    private void requestUserToken() throws ServiceException, NoConnectionException, AuthException, ConfigException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        HttpPostClient http = new HttpPostClient();
        List<Pair<String, String>> headers = new ArrayList<>();
        headers.add(new Pair("content-type", "application/json"));
        String url = AesCrypto.decrypt(AesCrypto.secretKey, xstsSignKey);
        String body = xstsAuthBody.replace("RPS_TOKEN_GOES_HERE", SharedPrefs.get(context, "xboxAPIOauthRPSToken", null));
        String response = http.post(context, url, headers, body, logging);
        JSONObject jsonResponse = new JSONObject(response);
        String uhsToken = jsonResponse.getString("Token");
        String gamerTag = ((JSONObject) jsonResponse.getJSONObject("DisplayClaims").getJSONArray("xui").get(0)).getString("gtg");
        String xuid = ((JSONObject) jsonResponse.getJSONObject("DisplayClaims").getJSONArray("xui").get(0)).getString("xid");
        String uhs = ((JSONObject) jsonResponse.getJSONObject("DisplayClaims").getJSONArray("xui").get(0)).getString("uhs");
        // Records a successful sign-in by clearing the refresh-required flag and setting the last
        // return code to 1.
        SharedPrefs.put(context, "systemXboxLiveCookieRefreshRequired", false);
        SharedPrefs.put(context, "systemXboxLiveStatusLastReturnCode", 1);
        SharedPrefs.put(context, "xboxAPIOauthUHSToken", uhs);
        // The new token replaces the one from requestRpsToken under the same key. buildAuthHeader
        // reads this key, so after authenticate it holds the token from this second step.
        SharedPrefs.put(context, "xboxAPIOauthRPSToken", uhsToken);
        SharedPrefs.put(context, "systemXboxLiveLoggedInGamertag", gamerTag);
        SharedPrefs.put(context, "systemXboxLiveLoggedInXuid", xuid);
        // The primary gamertag and xuid are filled in only when no primary gamertag is stored yet,
        // so this method leaves an existing one alone.
        if(TextUtils.isEmpty(SharedPrefs.get(context, "systemPrimaryGamertag", ""))) {
            SharedPrefs.put(context, "systemPrimaryGamertag", gamerTag);
            SharedPrefs.put(context, "systemPrimaryXuid", xuid);
        }
    }

    /**
     * Looks up a user by gamertag. The gamertag is URI-encoded before it replaces #{gamertag}, so
     * spaces and reserved characters survive in the URL. Returns the id of the first entry in
     * profileUsers, or null when that array is empty.
     */
    public String getXuid(String gamerTag) throws ServiceException, NoConnectionException, AuthException, ConfigException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String url = AesCrypto.decrypt(AesCrypto.secretKey, "B385D17B1A65300ED88E1FE412ED09B776B0B3619B8F72CFE4E377CF3F3AE8B2381F944A1ACF098C99042508D3D9B94C6D6B62B0A7F095305E0E366F96B25744EB6E71885476A01175AF2C888BFBAB56");
        HttpGetClient http = new HttpGetClient();
        List<Pair<String, String>> headers = new ArrayList<>();
        headers.add(new Pair("Accept", "application/json"));
        headers.add(new Pair("x-xbl-contract-version", "2"));
        headers.add(new Pair("Authorization", buildAuthHeader()));
        String response = http.fetch(context, url.replace("#{gamertag}", Uri.encode(gamerTag)), headers, logging);
        System.err.println("GetXuid response " + response);

        JSONObject jsonResponse = new JSONObject(response);
        JSONArray people = jsonResponse.getJSONArray("profileUsers");
        List<Friend> friends = new ArrayList<>();
        return 0 < people.length() ? people.getJSONObject(0).getString("id") : null;
    }

    /**
     * Fetches the people list for xuid and merges each person into friends, which is changed in
     * place and returned as the same object. Each person is first matched to an existing entry or
     * appended as a new one, and that entry then has its profile and presence fields overwritten
     * from the reply. Entries in friends that the reply does not contain are left untouched,
     * including their pendingRefresh flag.
     */
    public List<Friend> getFollowedUsers(String xuid, List<Friend> friends) throws ServiceException, NoConnectionException, AuthException, ConfigException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String url = AesCrypto.decrypt(AesCrypto.secretKey, "A24DD55866F95DE90848CA04E74A202B557DD7FE6D10B010BCE9AE1812BB8AC4F68CA7B7B12059C3611F67566F7F7BF0F5FF77A5A3782643C9E7FCA19405C7EDD4AF9B41048B3365220539B35B722C8E8F046630D82CF728932F93FE1E8BCDC7D8C3E6396AE38600688941063A73BA4D22DC2B1040D869917DB727AD0BAE086BB4E6E1C5D77747643793828991214CB2");
        HttpGetClient http = new HttpGetClient();
        List<Pair<String, String>> headers = new ArrayList<>();
        headers.add(new Pair("x-xbl-contract-version", "1"));
        headers.add(new Pair("Authorization", buildAuthHeader()));
        headers.add(new Pair("Accept-Language", AppUtils.getLocaleCode()));
        headers.add(new Pair("User-Agent", "XboxServicesAPI/2016.06.0.0"));
        // The xuid is inserted into the URL as given, with no encoding, unlike the gamertag in
        // getXuid.
        String response = http.fetch(context, url.replace("#{xuid}", xuid), headers, logging);
        System.err.println("GetFollowedUsersDetailsAndPresence response " + response);

        JSONObject jsonResponse = new JSONObject(response);
        JSONArray people = jsonResponse.getJSONArray("people");

        // Evaluated once before the loop, so it is true only when the caller passed an empty list;
        // entries appended during this call do not change it.
        boolean firstRun = (friends.size() == 0);

        for (int i = 0; i < people.length(); i++) {
            JSONObject gamercard = people.getJSONObject(i);
            String f_token = gamercard.getString("xuid");
            String f_name = gamercard.getString("gamertag");

            Friend friend = null;
            // An entry that has a stored xuid matches only on xuid, ignoring case. An entry with
            // an empty xuid falls back to matching on gamertag. The first matching entry wins.
            for (Friend existing : friends) {
                if(!TextUtils.isEmpty(existing.getXuid()) && existing.getXuid().equalsIgnoreCase(f_token)) {
                    friend = existing;
                    break;
                } else if(TextUtils.isEmpty(existing.getXuid()) && existing.getGamertag().equalsIgnoreCase(f_name)) {
                    friend = existing;
                    break;
                }
            }
            if(friend == null) {
                friend = new Friend();
                // isFavorite is read as text and compared ignoring case, so a JSON boolean true,
                // which getString returns as "true", marks the friend "Y".
                friend.setFavourite(gamercard.getString("isFavorite").equalsIgnoreCase("True") ? "Y" : "N");
                // In the lite version, a new entry is selected only on a first run and only when
                // it is the primary gamertag; new friends found on later runs start unselected.
                // Otherwise every new friend is selected. Selection is set only here, so an
                // existing entry keeps its current choice.
                if (AppUtils.isLiteVersion(context)) {
                    if(firstRun && f_name.equalsIgnoreCase(AppUtils.getPrimaryGamertag(context, true))) {
                        friend.setSelected("Y");
                    } else {
                        friend.setSelected("N");
                    }
                } else {
                    friend.setSelected("Y");
                }
                friends.add(friend);
            }

            friend.setPendingRefresh(false);
            // xuid and gamertag are written after matching, so an entry matched by gamertag gains
            // its xuid, and later refreshes match it by xuid.
            friend.setXuid(f_token);
            friend.setGamertag(f_name);
            friend.setRealName(gamercard.getString("realName"));
            friend.setGamerscore(gamercard.getString("gamerScore"));
            friend.setStatus(gamercard.getString("presenceText"));
            // The picture URL is switched to jpg by replacing the text format=png; a URL that does
            // not contain it is kept as is.
            friend.setGamerpicUrl(gamercard.getString("displayPicRaw").replace("format=png", "format=jpg"));
            friend.setStatusTimestamp(System.currentTimeMillis());
            // The short status is the text before the first hyphen, trimmed, so "Busy - Some Game"
            // gives "Busy". "Blu-ray" is kept whole because its hyphen is part of the name, and
            // text with no hyphen is copied unchanged.
            if(friend.getStatus().contains("-") && !friend.getStatus().equalsIgnoreCase("Blu-ray")) {
                friend.setShortStatus(friend.getStatus().substring(0, friend.getStatus().indexOf("-")).trim());
            } else {
                friend.setShortStatus(friend.getStatus());
            }
            if (gamercard.has("richPresence")) {
                friend.setSecondaryInfo(gamercard.getString("richPresence"));
            } else {
                friend.setSecondaryInfo("");
            }
            // The motto is updated only when detail is present, so otherwise the entry keeps its
            // previous motto.
            if(gamercard.has("detail")) {
                JSONObject detail = gamercard.getJSONObject("detail");
                friend.setMotto(detail.getString("bio"));
            }
            // Cleared before refilling, so title ids from an earlier refresh do not linger when
            // presenceTitleIds is absent or has changed.
            friend.getTitleIds().clear();
            if(gamercard.has("presenceTitleIds")) {
                JSONArray titleIds = gamercard.getJSONArray("presenceTitleIds");
                for(int j=0; j<titleIds.length(); j++) {
                    friend.getTitleIds().add(titleIds.getString(j));
                }
            }
            // The previous online flag is copied into previous_status before it is overwritten.
            // This keeps the last online state, so a change between refreshes can be detected.
            friend.setPreviousStatus(friend.getOnline());
            // Both "Online" and "Away" count as online; "Away" is also recorded separately in the
            // xboxOne column.
            if (gamercard.getString("presenceState").equalsIgnoreCase("Online")
                    || gamercard.getString("presenceState").equalsIgnoreCase("Away")) {
                friend.setOnline("Y");
            } else {
                friend.setOnline("N");
            }
            if(gamercard.getString("presenceState").equalsIgnoreCase("Away")) {
                friend.setXboxOne("Y"); //AWAY
            } else {
                friend.setXboxOne("N"); //AWAY
            }
        }
        return friends;
    }

    /**
     * Does the same match-and-merge as getFollowedUsers against a different endpoint URL, changing
     * friends in place and returning it. The differences are that new entries are always
     * favourites, their selection does not depend on a first run, and each processed person's
     * gamertag is saved as systemPrimaryGamertag.
     */
    public List<Friend> getMyPresence(String xuid, List<Friend> friends) throws ServiceException, NoConnectionException, AuthException, ConfigException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String url = AesCrypto.decrypt(AesCrypto.secretKey, "A24DD55866F9323578BE2B16AF847AB943689B8E507CB9F3E1B0A426D1866E780ECED4974BBDD11F4C43C17A6E1E9502092FB582115A5F67E04E1F1E2ED108F53C24DC475C4A7429F8F392D371466855DB6A2D3E19673D3BFA9272468A902FB6CB563FDF7DE81BE9DA80B0B8240D0E932B4F363EC9D5FA5781C993ED12DD30C5");
        HttpGetClient http = new HttpGetClient();
        List<Pair<String, String>> headers = new ArrayList<>();
        headers.add(new Pair<String, String>("x-xbl-contract-version", "1"));
        headers.add(new Pair<String, String>("Authorization", buildAuthHeader()));
        headers.add(new Pair<String, String>("Accept-Language", AppUtils.getLocaleCode()));
        String response = http.fetch(context, url.replace("#{xuid}", xuid), headers, logging);
        System.err.println("GetMyDetailsAndPresence response " + response);

        JSONObject profiles = new JSONObject(response);
        JSONArray people = profiles.getJSONArray("people");

        for (int l = 0; l < people.length(); l++) {
            JSONObject gamercard = people.getJSONObject(l);

            String f_token = gamercard.getString("xuid");
            String f_name = gamercard.getString("gamertag");

            Friend friend = null;
            for (Friend existing : friends) {
                if(!TextUtils.isEmpty(existing.getXuid()) && existing.getXuid().equalsIgnoreCase(f_token)) {
                    friend = existing;
                    break;
                } else if(TextUtils.isEmpty(existing.getXuid()) && existing.getGamertag().equalsIgnoreCase(f_name)) {
                    friend = existing;
                    break;
                }
            }
            if(friend == null) {
                friend = new Friend();
                // New entries from this reply are always marked favourite, and in the lite version
                // they start unselected.
                friend.setFavourite("Y");
                if (AppUtils.isLiteVersion(context)) {
                    friend.setSelected("N");
                } else {
                    friend.setSelected("Y");
                }
                friends.add(friend);
            }

            friend.setPendingRefresh(false);
            friend.setXuid(f_token);
            friend.setGamertag(gamercard.getString("gamertag"));
            friend.setRealName(gamercard.getString("realName"));
            friend.setGamerscore(gamercard.getString("gamerScore"));
            friend.setStatus(gamercard.getString("presenceText"));
            // Short status follows the same rule as in getFollowedUsers: "Busy - Some Game" gives
            // "Busy", and "Blu-ray" is kept whole.
            if(friend.getStatus().contains("-") && !friend.getStatus().equalsIgnoreCase("Blu-ray")) {
                friend.setShortStatus(friend.getStatus().substring(0, friend.getStatus().indexOf("-")).trim());
            } else {
                friend.setShortStatus(friend.getStatus());
            }
            friend.setGamerpicUrl(gamercard.getString("displayPicRaw").replace("format=png", "format=jpg"));
            friend.setStatusTimestamp(System.currentTimeMillis());

            if (gamercard.has("richPresence")) {
                friend.setSecondaryInfo(gamercard.getString("richPresence"));
            } else {
                friend.setSecondaryInfo("");
            }
            if(gamercard.has("detail")) {
                JSONObject detail = gamercard.getJSONObject("detail");
                friend.setMotto(detail.getString("bio"));
            }

            friend.setPreviousStatus(friend.getOnline());

            if (gamercard.getString("presenceState").equalsIgnoreCase("Online")
                    || gamercard.getString("presenceState").equalsIgnoreCase("Away")) {
                friend.setOnline("Y");
            } else {
                friend.setOnline("N");
            }
            if(gamercard.getString("presenceState").equalsIgnoreCase("Away")) {
                friend.setXboxOne("Y");
            } else {
                friend.setXboxOne("N");
            }

            friend.getTitleIds().clear();
            if(gamercard.has("presenceTitleIds")) {
                JSONArray titleIds = gamercard.getJSONArray("presenceTitleIds");
                for(int j=0; j<titleIds.length(); j++) {
                    friend.getTitleIds().add(titleIds.getString(j));
                }
            }

            // Written for every entry in the reply, so when there are several people the last
            // one's gamertag is what stays stored. Unlike requestUserToken, this overwrites an
            // existing value, and it leaves systemPrimaryXuid unchanged.
            SharedPrefs.put(context, "systemPrimaryGamertag", friend.getGamertag());
        }
        return friends;
    }

    /**
     * Fetches the title history for xuid and builds a new GamertagGame for each title; nothing is
     * merged with earlier data. The gamerScore argument is stored as each game's gamertag id.
     */
    public List<GamertagGame> getGames(int gamerScore, String xuid) throws ServiceException, NoConnectionException, AuthException, ConfigException, InvalidKeyException, NoSuchAlgorithmException, ParseException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        List<GamertagGame> games = new ArrayList<>();

        // Fractional seconds or a zone suffix after the seconds are ignored by parse.
        SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // GMT makes the parsed times count as UTC whatever the device's own time zone is.
        sdfUTC.setTimeZone(TimeZone.getTimeZone("GMT"));

        String url = AesCrypto.decrypt(AesCrypto.secretKey, "326F9A2A073477447852F18F8731B60A0DC16404144390B1C32A5346D642040CF868787D21892FDAEEC1A3015034DA722D969676A81126CAB74FB415631610553FBDC6234253C9553EDE5989F4A7627BF3256810E81FED0C19363C0E3EF63B6D126A509DD31E5272CA9D132FE440E2E3");
        HttpGetClient http = new HttpGetClient();
        List<Pair<String, String>> headers = new ArrayList<>();
        headers.add(new Pair("x-xbl-contract-version", "2"));
        headers.add(new Pair("Authorization", buildAuthHeader()));
        headers.add(new Pair("Accept-Language", AppUtils.getLocaleCode()));
        String response = http.fetch(context, url.replace("#{xuid}", xuid), headers, logging);
        System.err.println("GetGames response " + response);

        JSONObject profiles = new JSONObject(response);
        JSONArray titles = profiles.getJSONArray("titles");

        for (int l = 0; l < titles.length(); l++) {
            JSONObject title = titles.getJSONObject(l);

            GamertagGame game = new GamertagGame();
            game.setGamertagId(gamerScore);
            game.setTitleId(title.getString("titleId"));
            game.setName(title.getString("name"));
            // Default box art is displayImage with size and jpg format appended as extra query
            // parameters, at 200 by 200 and 420 by 420. A BoxArt image found below replaces both.
            game.setBoxartImageUrl(title.getString("displayImage") + "&h=200&w=200&format=jpg");
            game.setBoxartImageUrlHiRes(title.getString("displayImage") + "&h=420&w=420&format=jpg");
            // Assumed true until the devices list shows Xbox360.
            game.setXboxOne(true);

            if(title.has("achievement")) {
                JSONObject achivement = title.getJSONObject("achievement");
                game.setAvailableGamerscore(achivement.getString("totalGamerscore"));
                game.setEarnedGamerscore(achivement.getString("currentGamerscore"));
                game.setEarnedAchievements(achivement.getString("currentAchievements"));
            }
            // Every image is scanned, and when a type appears more than once the last one wins.
            if(title.has("images")) {
                JSONArray images = title.getJSONArray("images");
                for (int i = 0; i < images.length(); i++) {
                    JSONObject image = images.getJSONObject(i);
                    if(image.getString("type").equalsIgnoreCase("SuperHeroArt")) {
                        game.setBackgroundImageUrl(image.getString("url"));
                    }
                    if(image.getString("type").equalsIgnoreCase("BoxArt")) {
                        game.setBoxartImageUrl(image.getString("url") + "&h=200&w=200&format=jpg");
                        game.setBoxartImageUrlHiRes(image.getString("url") + "&h=420&w=420&format=jpg");
                    }
                }
            }
            if(title.has("titleHistory")) {
                JSONObject titleHistory = title.getJSONObject("titleHistory");
                String lastDate = titleHistory.getString("lastTimePlayed");
                // "T" is turned into a space to match the "yyyy-MM-dd HH:mm:ss" pattern; the time
                // is read as GMT.
                Date parsedTime = sdfUTC.parse(lastDate.replace("T", " "));
                // The display date uses the device's date format, while the sort column keeps
                // epoch milliseconds, so sorting does not depend on locale.
                game.setLastPlayedDate(android.text.format.DateFormat.getDateFormat(context).format(parsedTime));
                game.setSortColumn(parsedTime.getTime());
            }
            if(title.has("devices")) {
                JSONArray devices = title.getJSONArray("devices");
                for (int i = 0; i < devices.length(); i++) {
                    // One Xbox360 entry anywhere in devices is enough to mark the game as not Xbox
                    // One.
                    if(devices.getString(i).equalsIgnoreCase("Xbox360")) {
                        game.setXboxOne(false);
                    }
                }
            }
            // Demos, and titles whose available gamerscore is the text "0", are marked removed;
            // every other title is marked updated. The gamerscore checked is the value set from
            // the achievement object above.
            if (title.getString("mediaItemType").contains("Demo")
                    || game.getAvailableGamerscore().equalsIgnoreCase("0")) {
                game.setRemoved(true);
            } else {
                game.setGameUpdated(true);
            }

            games.add(game);
        }
        return games;
    }

    /**
     * Fetches every achievement of titleId for xuid, following continuation tokens until none is
     * left, and returns them in reply order. gamerScore and level are stored as each item's
     * gamertag id and game id. legacy selects contract version 3 instead of 4. Top-level
     * timeUnlocked and gamerscore fields, when present, are read last and override the values
     * taken from the nested fields.
     */
    public List<FriendDetails> getAchievementsWithProgress(int gamerScore, int level, String xuid, String titleId, boolean legacy) throws ServiceException, NoConnectionException, AuthException, ConfigException, InvalidKeyException, NoSuchAlgorithmException, ParseException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        List<FriendDetails> achievements = new ArrayList<>();

        // One GMT parser is shared by both unlock-time parses, so all times are read as UTC.
        SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdfUTC.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Empty on the first request, then set to the query text for the latest token. It is
        // reassigned on each page rather than appended to, so only one token is ever in the URL.
        String continuation = "";
        boolean more = true;
        while (more) {
            String url = AesCrypto.decrypt(AesCrypto.secretKey, "25743E9A5B1B0A2438B1688A932FE2CD41537369D4BF4E2C8BFCDCAA8EB090C4FC1B1BC82575ECB1D4708237CF848DAEF415219C7F0EB0B341BED8079E8AAEF9D72B847D9257B52E6180855F29A8187128331381D24F1F478ECE0B0B434E1AD3DD37D003AD88CAEEB2CF04C21784DE99");
            HttpGetClient http = new HttpGetClient();
            List<Pair<String, String>> headers = new ArrayList<>();
            headers.add(new Pair("x-xbl-contract-version", (legacy ? "3" : "4")));
            headers.add(new Pair("Authorization", buildAuthHeader()));
            headers.add(new Pair("Accept-Language", AppUtils.getLocaleCode()));
            // The continuation text is added before the placeholders are replaced, and then
            // #{xuid} and #{titleId} are filled in.
            String response = http.fetch(context, (url + continuation).replace("#{xuid}", xuid).replace("#{titleId}", titleId), headers, logging);

            JSONObject profiles = new JSONObject(response);
            JSONArray titles = profiles.getJSONArray("achievements");

            for (int l = 0; l < titles.length(); l++) {
                JSONObject title = titles.getJSONObject(l);

                FriendDetails achievement = new FriendDetails();
                achievement.setAchievementId(title.getString("id"));
                achievement.setGamertagId(gamerScore);
                achievement.setGameId(level);
                achievement.setTitle(title.getString("name"));
                achievement.setDescription(title.getString("lockedDescription"));
                if(title.has("mediaAssets")) {
                    JSONArray media = title.getJSONArray("mediaAssets");
                    for (int i = 0; i < media.length(); i++) {
                        JSONObject img = media.getJSONObject(i);
                        // When there is only one asset it is used whatever its type. With several
                        // assets, only Icon assets are used, and the last Icon wins.
                        if(media.length() == 1 || img.getString("type").equalsIgnoreCase("Icon")) {
                            achievement.setImageUrl(img.getString("url") + "&h=200&w=200&format=jpg");
                        }
                    }
                }
                if(title.has("rewards")) {
                    JSONArray reward = title.getJSONArray("rewards");
                    for (int i = 0; i < reward.length(); i++) {
                        JSONObject need = reward.getJSONObject(i);
                        if(need.getString("type").equalsIgnoreCase("Gamerscore")) {
                            // The reward value arrives as text and is parsed; a non-numeric value
                            // throws NumberFormatException out of the whole method.
                            achievement.setGamerscore(Integer.parseInt(need.getString("value")));
                        }
                    }
                }
                if(title.has("progressState") && title.has("progression")) {
                    // An unlocked achievement gets a display text made of the device date and time
                    // formats joined by a space, plus a timestamp in epoch milliseconds.
                    if(title.getString("progressState").equalsIgnoreCase("Achieved")) {
                        JSONObject progression = title.getJSONObject("progression");
                        String lastDate = progression.getString("timeUnlocked");
                        Date parsedTime = sdfUTC.parse(lastDate.replace("T", " "));
                        achievement.setUnlockText(android.text.format.DateFormat.getDateFormat(context).format(parsedTime) + " " + android.text.format.DateFormat.getTimeFormat(context).format(parsedTime));
                        achievement.setTimestamp(parsedTime.getTime());
                    }
                }
                if(title.has("progressState") && title.has("progression")) {
                    if(title.getString("progressState").equalsIgnoreCase("InProgress")) {
                        try {
                            JSONObject progression = title.getJSONObject("progression");
                            if (progression.has("requirements")) {
                                JSONArray requirements = progression.getJSONArray("requirements");
                                // Sums current and target across integer SUM requirements. For
                                // example, requirements of 3 of 10 and 2 of 5 give progress 5 of
                                // 15. A null current or target adds nothing, and requirements of
                                // any other kind are skipped.
                                int offset = 0, limit = 0;
                                for (int i = 0; i < requirements.length(); i++) {
                                    JSONObject require = requirements.getJSONObject(i);
                                    if (require.getString("operationType").equalsIgnoreCase("SUM") && require.getString("valueType").equalsIgnoreCase("Integer") && require.has("current") && require.has("target")) {
                                        if(!require.isNull("current")) {
                                            offset += require.getInt("current");
                                        }
                                        if(!require.isNull("target")) {
                                            limit += require.getInt("target");
                                        }
                                    }
                                }
                                achievement.setProgressCurrent(offset);
                                achievement.setProgressTarget(limit);
                            }
                        } catch (Exception e) {
                            achievement.setProgressCurrent(0);
                            achievement.setProgressTarget(0);
                        }
                    }
                }

                // Applied after the progression branch, so a top-level unlock time overrides the
                // text and timestamp set there.
                if(title.has("timeUnlocked")) {
                    String lastDate = title.getString("timeUnlocked");
                    Date parsedTime = sdfUTC.parse(lastDate.replace("T", " "));
                    achievement.setUnlockText(android.text.format.DateFormat.getDateFormat(context).format(parsedTime) + " " + android.text.format.DateFormat.getTimeFormat(context).format(parsedTime));
                    achievement.setTimestamp(parsedTime.getTime());
                }
                // A top-level gamerscore overrides the one taken from rewards, and it is parsed as
                // an integer in the same way.
                if(title.has("gamerscore")) {
                    achievement.setGamerscore(Integer.parseInt(title.getString("gamerscore")));
                }

                achievements.add(achievement);
            }

            // Paging stops when pagingInfo is absent, or when its token is empty or the text
            // "null", which getString returns for a JSON null.
            more = false;
            if(profiles.has("pagingInfo")) {
                String token = profiles.getJSONObject("pagingInfo").getString("continuationToken");
                if (!TextUtils.isEmpty(token) && !token.equalsIgnoreCase("null")) {
                    more = true;
                    continuation = "&continuationToken=" + token;
                }
            }
        }
        return achievements;
    }

    /**
     * A lighter form of getAchievementsWithProgress. It uses contract version 3 and the same
     * paging loop, and reads only the id, name, locked description and top-level gamerscore. An
     * item without gamerscore throws JSONException, and the achievements collected so far are
     * lost.
     */
    public List<FriendDetails> getAchievements(int gamerScore, int level, String xuid, String titleId) throws ServiceException, NoConnectionException, AuthException, ConfigException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        List<FriendDetails> achievements = new ArrayList<>();

        SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdfUTC.setTimeZone(TimeZone.getTimeZone("GMT"));

        String continuation = "";
        boolean more = true;
        while (more) {
            String url = AesCrypto.decrypt(AesCrypto.secretKey, "25743E9A51473F020C03D48C29DCCA0B07BE6B90F45E3A0EF6C231BD8C2F9D7E18C4BE1BA3C0982885B0561535F465B6950B0F590844740EAEDCC41DFB6338D300BF0F430F314FBDD6865CF26BFC07FD0D30E38ADDA800E35EE0D99F47BA48D2");
            HttpGetClient http = new HttpGetClient();
            List<Pair<String, String>> headers = new ArrayList<>();
            headers.add(new Pair("x-xbl-contract-version", "3"));
            headers.add(new Pair("Authorization", buildAuthHeader()));
            headers.add(new Pair("Accept-Language", AppUtils.getLocaleCode()));
            String response = http.fetch(context, (url + continuation).replace("#{xuid}", xuid).replace("#{titleId}", titleId), headers, logging);

            JSONObject profiles = new JSONObject(response);
            JSONArray titles = profiles.getJSONArray("achievements");

            for (int l = 0; l < titles.length(); l++) {
                JSONObject title = titles.getJSONObject(l);

                FriendDetails achievement = new FriendDetails();
                achievement.setAchievementId(title.getString("id"));
                achievement.setGamertagId(gamerScore);
                achievement.setGameId(level);
                achievement.setTitle(title.getString("name"));
                achievement.setDescription(title.getString("lockedDescription"));
                achievement.setGamerscore(Integer.parseInt(title.getString("gamerscore")));

                achievements.add(achievement);
            }

            more = false;
            if (profiles.has("pagingInfo")) {
                String token = profiles.getJSONObject("pagingInfo").getString("continuationToken");
                if (!TextUtils.isEmpty(token) && !token.equalsIgnoreCase("null")) {
                    more = true;
                    continuation = "&continuationToken=" + token;
                }
            }
        }
        return achievements;
    }

    /**
     * Posts the given title ids as a JSON body of the form {"titleIds":[...]} and turns each
     * returned title into an ItemGroup, in reply order. The result can be longer than the reply:
     * two titles, one of which has a differing modernTitleId, give three entries. An empty input
     * list still sends a request, with an empty array.
     */
    public List<ItemGroup> getTitles(List<String> titles) throws ServiceException, NoConnectionException, AuthException, ConfigException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        HttpPostClient http = new HttpPostClient();
        List<ItemGroup> titleDetails = new ArrayList<>();

        String url = AesCrypto.decrypt(AesCrypto.secretKey, "326F9A9B6B861A29D5457881938D8AEFA8EC83DDA7C3423884E116B54FD74497236DA34F5350CB291C8BFD4E631546017504AF643F95EC0E3BD29DF44F8803AA");
        List<Pair<String, String>> headers = new ArrayList<>();
        headers.add(new Pair("x-xbl-contract-version", "2"));
        headers.add(new Pair("Accept-Language", AppUtils.getLocaleCode()));
        headers.add(new Pair("Authorization", buildAuthHeader()));

        JSONObject body = new JSONObject();
        JSONArray data = new JSONArray();
        for (String title : titles) {
            data.put(title);
        }
        body.put("titleIds", data);
        System.err.println("Payload " + body.toString());

        String response = http.post(context, url, headers, body.toString(), logging);

        JSONObject profiles = new JSONObject(response);
        JSONArray items = profiles.getJSONArray("titles");
        for (int l = 0; l < items.length(); l++) {
            JSONObject item = items.getJSONObject(l);
            ItemGroup title = new ItemGroup();
            title.setTitleId(item.getString("titleId"));
            title.setTitle(item.getString("name"));
            title.setImageUrl(item.getString("displayImage"));
            title.setType(item.getString("type"));
            titleDetails.add(title);

            // A differing modern title id gets an entry of its own
            if(item.has("modernTitleId") && !item.isNull("modernTitleId") && !item.getString("modernTitleId").equalsIgnoreCase(item.getString("titleId"))) {
                ItemGroup modernTitle = new ItemGroup();
                modernTitle.setTitleId(item.getString("modernTitleId"));
                modernTitle.setTitle(item.getString("name"));
                modernTitle.setImageUrl(item.getString("displayImage"));
                modernTitle.setType(item.getString("type"));
                titleDetails.add(modernTitle);
            }
        }
        return titleDetails;
    }

    /**
     * Builds the header as "XBL3.0 x=", then the user hash, then ";", then the token, from the
     * values requestUserToken stored. It is called for each request, so a later authenticate takes
     * effect on the next call without creating a new XboxLiveApi.
     */
    private String buildAuthHeader() {
        String xblTokenKey = SharedPrefs.get(context, "xboxAPIOauthRPSToken", null);
        String userHash = SharedPrefs.get(context, "xboxAPIOauthUHSToken", null);
        return "XBL3.0 x=" + userHash + ";" + xblTokenKey;
    }
}
