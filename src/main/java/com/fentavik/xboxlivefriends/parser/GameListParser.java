/*
 * Pulls game entries from a games page into GamertagGame objects, and title ids from an
 * achievements page. parseGames picks one of two layouts: compareItems blocks, read together with
 * achievement progress, or otherwise titleTile blocks, read with score and achievement counts.
 * Both paths rewrite box art URLs to 200 and 420 pixel sizes, drop a placeholder image, and stamp
 * the current time. parseGameIds retries parsing once after a one-second pause on OutOfMemoryError
 * and collects titleid query values in reverse document order.
 */
package com.fentavik.xboxlivefriends.parser;

import android.text.TextUtils;
import android.util.Log;

import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.database.GamertagGame;

import java.util.ArrayList;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GameListParser {

    public ArrayList<GamertagGame> parseGames(String gameListHtml, boolean fullParse) {

        ArrayList<GamertagGame> games = new ArrayList<GamertagGame>();

        Document gameListDoc;

        // get the games list
        gameListDoc = Jsoup.parse(gameListHtml);
        // The presence of any compareItems element decides which layout is read; with none,
        // titleTile elements are used instead.
        Elements recentGameList = gameListDoc.getElementsByClass("compareItems");

        if (recentGameList.isEmpty()) {
            Elements allGames = gameListDoc.getElementsByClass("titleTile");

            for (Element eachGame : allGames) {
                GamertagGame game = new GamertagGame();

                if (eachGame.select("a[title]") != null) {
                    // A tile with no titled link makes first() return null, so the call throws and
                    // ends the whole parse.
                    game.setName(eachGame.select("a[title]").first().attr("title"));
                    Log.d("Game", game.getName());

                    String gamerscoreUrl = eachGame.select("a[href]").first().attr("href");

                    // The title id is the text after the last slash, so "a/b/123" gives "123";
                    // with no slash the whole link is used.
                    game.setTitleId(gamerscoreUrl.substring(gamerscoreUrl.lastIndexOf("/") + 1));

                    // Any occurrence of XboxOne in the link marks the game as Xbox One.
                    if (gamerscoreUrl.contains("XboxOne")) {
                        game.setXboxOne(true);
                    }

                    if (eachGame.select("img") != null) {
                        // Both URLs come from the same image source, switched from png to jpg,
                        // with the thumbnail at 200 and the high-resolution copy at 420 pixels.
                        game.setBoxartImageUrl(eachGame
                                                 .select("img")
                                                 .first()
                                                 .attr("src")
                                                 .replace("format=png", "format=jpg")
                                                 .replace("&h=294&w=215", "&h=200&w=200")
                                                 .replace("&h=640&w=640", "&h=200&w=200"));
                        game.setBoxartImageUrlHiRes(eachGame
                                                      .select("img")
                                                      .first()
                                                      .attr("src")
                                                      .replace("format=png", "format=jpg")
                                                      .replace("&h=294&w=215", "&h=420&w=420")
                                                      .replace("&h=640&w=640", "&h=420&w=420"));
                    }

                    GamertagGame g = game;

                    // The earned values come from the first span of the first score and
                    // achievements divs.
                    g.setEarnedGamerscore(eachGame.select("div.score").first().select("span").first().text());
                    g.setEarnedAchievements(eachGame.select("div.achievements").first().select("span").first().text());
                    g.setTimestamp(System.currentTimeMillis());
                    g.setStoreUrl(gamerscoreUrl);

                    // don't store the default placeholder icon
                    if (!TextUtils.isEmpty(g.getBoxartImageUrl()) && g.getBoxartImageUrl().contains("games_apps_default")) {
                        g.setBoxartImageUrl(null);
                    }

                    games.add(g);
                }
            }
        }
        else {

            for (Element game : recentGameList) {
                GamertagGame g = new GamertagGame();

                if (game.select("a[title]") != null) {
                    g.setName(game.select("a[title]").first().attr("title"));
                    Log.d("Game", g.getName());

                    String gamerscoreUrl = game.select("a[href]").first().attr("href");

                    g.setStoreUrl(gamerscoreUrl);

                    int paramsLocation = gamerscoreUrl.indexOf("?");

                    // The id sits between the last slash and the first question mark, so
                    // "x/123?a=1" gives "123"; a link without a question mark after that slash
                    // makes substring throw.
                    g.setTitleId(gamerscoreUrl.substring(gamerscoreUrl.lastIndexOf("/") + 1, paramsLocation));

                    if (gamerscoreUrl.contains("XboxOne")) {
                        g.setXboxOne(true);
                    }

                    if (game.select("img") != null) {
                        g.setBoxartImageUrl(game
                                              .select("img")
                                              .first()
                                              .attr("src")
                                              .replace("format=png", "format=jpg")
                                              .replace("&h=294&w=215", "&h=200&w=200")
                                              .replace("&h=640&w=640", "&h=200&w=200")
                                              .replace("&h=100&w=100", "&h=200&w=200"));
                        g.setBoxartImageUrlHiRes(game
                                                   .select("img")
                                                   .first()
                                                   .attr("src")
                                                   .replace("format=png", "format=jpg")
                                                   .replace("&h=294&w=215", "&h=420&w=420")
                                                   .replace("&h=640&w=640", "&h=420&w=420")
                                                   .replace("&h=100&w=100", "&h=420&w=420"));
                    }

                    // only the first gameAchievement block is read, or the second
                    // one when fullParse is set
                    boolean noProgress = false;
                    // The gameAchievement blocks are counted, and only block 0 is read in a normal
                    // parse or block 1 in a full parse.
                    int achievementIndex = 0;

                    for (Element eachRecent : game.getElementsByClass("gameAchievement")) {

                        if ((achievementIndex == 0 && !fullParse) || (achievementIndex == 1 && fullParse)) {
                            // In a normal parse, a noAchievement marker drops the game entirely;
                            // in a full parse it only leaves the percentage unset.
                            if (!eachRecent.select("div.noAchievement").isEmpty()) {
                                if (!fullParse) {
                                    // no progress in game found, so skip it
                                    noProgress = true;
                                    break;
                                }
                            }
                            else {
                                if (eachRecent.select("span.percentage") != null) {
                                    g.setPercentageComplete(eachRecent.select("span.percentage").first().text());
                                }

                                if (eachRecent.select("div.achievement") != null) {
                                    String tmp;

                                    for (Element eachRecentA : eachRecent.getElementsByClass("achievement")) {

                                        if (eachRecentA.select("span") != null) {
                                            // text() joins the text of all spans in the
                                            // achievement element, so the slash test applies to
                                            // the combined string.
                                            tmp = eachRecentA.select("span").text();

                                            // "120/400" sets earned gamerscore "120" and available
                                            // "400"; text without a slash is taken as the earned
                                            // achievement count.
                                            if (tmp.contains("/")) {
                                                int delim = tmp.indexOf("/");

                                                g.setEarnedGamerscore(tmp.substring(0, delim));
                                                g.setAvailableGamerscore(tmp.substring(delim + 1));
                                            }
                                            else {
                                                g.setEarnedAchievements(tmp);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        achievementIndex++;
                    }

                    if (noProgress) {
                        continue;
                    }

                    g.setTimestamp(System.currentTimeMillis());

                    // don't store the default placeholder icon
                    if (!TextUtils.isEmpty(g.getBoxartImageUrl()) && g.getBoxartImageUrl().contains("games_apps_default")) {
                        g.setBoxartImageUrl(null);
                    }

                    // In a full parse, a game whose chosen block gave no percentage is kept but
                    // flagged as removed rather than dropped.
                    if (fullParse && g.getPercentageComplete() == null) {
                        g.setRemoved(true);
                    }

                    games.add(g);
                }
            }
        }

        return games;
    }

    public ArrayList<String> parseGameIds(String gameListHtml) {

        Map<String, String> map;
        ArrayList<String> ids = new ArrayList<String>();

        Document gameListDoc = null;

        try {
            // get the games list
            gameListDoc = Jsoup.parse(gameListHtml);
        }
        catch (OutOfMemoryError me) {

            // After a one-second pause the parse is tried once more; a second failure leaves the
            // document null and the method returns an empty list.
            try {
                Thread.sleep(1000);
            }
            catch (Exception e) {

            }

            try {
                gameListDoc = Jsoup.parse(gameListHtml);
            }
            catch (OutOfMemoryError oome) {

            }
        }

        if (gameListDoc != null) {
            Elements allGames = gameListDoc.select("div.achievementTitles");

            if (!allGames.isEmpty()) {
                // Only detail links inside achievementTitles blocks are read for ids.
                Elements allGamesList = allGames.select("a.detailButton");

                for (Element eachGame : allGamesList) {
                    if (eachGame.attr("href") != null) {
                        map = AppUtils.parseQueryString(eachGame.attr("href"));

                        if (map.containsKey("titleid")) {
                            // Each id is inserted at the front, so links A, B, C yield [C, B, A];
                            // duplicate ids are kept.
                            ids.add(0, map.get("titleid"));
                            System.err.println("Game ID Order "
                                                       + map.get("titleid"));
                        }
                    }
                }
            }
        }

        return ids;
    }
}
