package com.fentavik.xboxlivefriends;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.fentavik.xboxlivefriends.database.FriendsDatasource;
import com.fentavik.xboxlivefriends.database.Friend;
import com.fentavik.xboxlivefriends.database.GamertagGame;
import com.fentavik.xboxlivefriends.database.GamertagInfo;
import com.fentavik.xboxlivefriends.database.ProfileBundle;
import com.fentavik.xboxlivefriends.download.ImageDownloader;
import com.fentavik.xboxlivefriends.download.FriendsGamesDownloader;
import com.fentavik.xboxlivefriends.download.ProfileFetcher;
import com.fentavik.xboxlivefriends.download.OnlineStatusFetcher;
import com.fentavik.xboxlivefriends.download.PlaceholderHolder;
import com.fentavik.xboxlivefriends.parser.GameListParser;
import com.fentavik.xboxlivefriends.parser.Marker;
import com.fentavik.xboxlivefriends.parser.ProfileParser;
import com.fentavik.xboxlivefriends.parser.Sentinel;
import com.fentavik.xboxlivefriends.support.SupportConstants;
import com.fentavik.xboxlivefriends.progress.ProgressInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class FriendsGamesLoader
{

  private Context context;
  private FriendsDatasource gameStore;
  private Sentinel friendListParser;
  GameListParser gamesParser;
  private ImageDownloader htmlSession;
  private OnlineStatusFetcher gameCache;
  private FriendsGamesDownloader htmlRequest;
  private ProfileFetcher htmlFetcher;
  private ProfileParser profileParser;
  private PlaceholderHolder profileCache;
  private Marker gameDetailParser;
  private SupportConstants resultHolder;
  private String locale;
  public static Object sLock = new Object();

  /** Constructor */
  public FriendsGamesLoader(Context inContext)
  {
    context = inContext;
    gameStore = FriendsDatasource.getInstance(context);
    friendListParser = new Sentinel();
    gamesParser = new GameListParser();
    htmlSession = new ImageDownloader();
    gameCache = new OnlineStatusFetcher();
    htmlRequest = new FriendsGamesDownloader();
    htmlFetcher = new ProfileFetcher();
    profileParser = new ProfileParser();
    profileCache = new PlaceholderHolder();
    gameDetailParser = new Marker();
    resultHolder = new SupportConstants();
    String lang = java.util.Locale.getDefault().getLanguage();
    String country = java.util.Locale.getDefault().getCountry();
    // Compares by reference, so an empty language or country is replaced only when getLanguage or
    // getCountry returns the interned empty literal; any other empty string passes through and
    // yields a tag such as "-US".
    lang = (lang == "" ? "en" : lang) + "-" + (country == "" ? "US" : country);
    locale = AppUtils.normalizeLocale(lang);

  } // End constructor

  private void sendProgress(Handler handler, String progress)
  {
    if (handler == null || progress == null)
      return;
    Message m = new Message();
    Bundle b = new Bundle();
    b.putString("P", progress);
    m.setData(b);
    handler.sendMessage(m);
  }
  
  private void sendError(Handler handler, String error)
  {
    if (handler == null || error == null)
      return;
    Message m = new Message();
    Bundle b = new Bundle();
    b.putString("E", error);
    m.setData(b);
    handler.sendMessage(m);
  }

  AtomicInteger requestCounter = new AtomicInteger(0);

  /** Loads friend's games */
  public ProfileBundle loadFriendsGames(String inProfileId, Friend inProfile,
      boolean updateCache, boolean fullRefresh, Handler handler) throws Exception
  {

    if (!AppUtils.canRefreshOnConnection(context, updateCache))
    {
      throw new Exception("No data connection");
    } // end if

    // Get the current locale.
    Locale currentLocale = context.getResources().getConfiguration().locale;
    String encodedId = Uri.encode(inProfileId);

    // Get the games list
    ArrayList<GamertagGame> allGames = new ArrayList<GamertagGame>();
    ArrayList<GamertagGame> gamesList = new ArrayList<GamertagGame>();
    ArrayList<GamertagGame> gamesListJP = new ArrayList<GamertagGame>();
    ArrayList<GamertagGame> cachedGames = new ArrayList<GamertagGame>();
    ArrayList<String> friendGames = new ArrayList<String>();

    {
      {
        // Load the profile image
        {
          BitmapLoader.loadBitmap(context, inProfile.getGamerpicUrl(),
              updateCache, 30, null, null, null, null, false, true, 100, 100);
        } // end

        // Set the picture note
        inProfile.setAvatarImage("http://avatar.xboxlive.com/avatar/{0}/avatar-body.png"
            .replace("{0}", encodedId));
      } // extra end

      // Download the gamer card from XboxLive.com if needed
      if (fullRefresh || System.currentTimeMillis() - inProfile.getGamercardTimestamp() > TimeUnit.MILLISECONDS
          .convert(6, TimeUnit.HOURS) || TextUtils.isEmpty(inProfile.getGamerpicUrl()))
      {
        {
          sendProgress(handler, context.getResources()
              .getString(R.string.downloadingGamercard));
          if (htmlFetcher == null)
            htmlFetcher = new ProfileFetcher();
          String fetchedProfile = htmlFetcher.getGamertagProfile(context,
              AesCrypto
                  .decrypt(AesCrypto.secretKey, "15106EAB3BC8E832A235B0CB5FF5572E12AC2B2AF1BA7A9A3CC0EDDDD54219327C3DA2D7367C2AAB7A89A047951DC3B88A6A69AFA1ADAEEFE8CB5D1C12D6C4B1")
                  .replace("{locale}", locale)
                  + encodedId, updateCache, locale);
          // Released after one use; a later call on the same loader makes a new one.
          htmlFetcher = null;
          if (TextUtils.isEmpty(fetchedProfile) == false)
          {
            // Parse the profile
            inProfile = profileParser.parseProfile(context, fetchedProfile,
                inProfile);
            // Set the profile created at time
            inProfile.setGamercardTimestamp(System.currentTimeMillis());

            // Parse the game IDs
            friendGames = gamesParser.parseGameIds(fetchedProfile);
          } // end if
        } // extra end

      } // end if

      if (fullRefresh)
      {
        sendProgress(handler, context.getResources()
            .getString(R.string.downloadingGamercard));

        // Runs at most three downloads (en-US, the default locale, ja-JP), each filling its own
        // list; only the shared exceptions list is locked by the tasks.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Exception> exceptions = new ArrayList<Exception>();

        // Get the games list
        String url;

        String buddyName = null;
        if (inProfileId.equalsIgnoreCase(AppUtils.getLoggedInGamertag(context)))
        {
          // Load the games of a fixed gamertag instead of the user's own
          buddyName = "Demo Player";
        } // end if
        String name = encodedId;
        boolean fullDetails = false;
        if (inProfileId.equalsIgnoreCase(AppUtils.getLoggedInGamertag(context)) && TextUtils.isEmpty(buddyName) == false)
        {
          name = Uri.encode(buddyName);
          fullDetails = true;
        } // end if

        {
          // Download initial games from the en-US website
          url = AesCrypto
              .decrypt(AesCrypto.secretKey, "15106EAB3BC8E832A235B0CB5FF5572E12AC2B2AF1BA7A9A3CC0EDDDD5421932A24A2B101D5622558B83B42974B90B2131C227B427239E055F0477626B030D0666FFC4F4BBC21BEDA0E175F502912B45")
              .replace("{locale}", "en-US") + name;
          // The en-US list is the base that the other locales merge into, so it is always
          // requested and an empty result aborts the load below.
          pool.execute(new GamesHtmlDownloader(context, url, updateCache,
              "en-US", allGames, exceptions, fullDetails, inProfileId));
          // Download the rest of the games from the default locale's website
          if (!this.locale.equalsIgnoreCase("en-US"))
          {
            if (inProfile.getUsaListRequired() == null)
            {
              inProfile.setUsaListRequired("N");
            }
            url = AesCrypto
                .decrypt(AesCrypto.secretKey, "15106EAB3BC8E832A235B0CB5FF5572E12AC2B2AF1BA7A9A3CC0EDDDD5421932A24A2B101D5622558B83B42974B90B2131C227B427239E055F0477626B030D0666FFC4F4BBC21BEDA0E175F502912B45")
                .replace("{locale}", locale) + name;
            pool.execute(new GamesHtmlDownloader(context, url, updateCache,
                locale, gamesList, exceptions, fullDetails, inProfileId));
          }
          // Download japanese games if they exist
          if (!this.locale.equalsIgnoreCase("ja-JP")
              && (inProfile.getJapanListRequired().equalsIgnoreCase("Y") ||
                  System.currentTimeMillis() - inProfile.getJapanListTimestamp() > TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS)))
          {
            inProfile.setJapanListTimestamp(System.currentTimeMillis());
            url = AesCrypto
                .decrypt(AesCrypto.secretKey, "15106EAB3BC8E832A235B0CB5FF5572E12AC2B2AF1BA7A9A3CC0EDDDD5421932A24A2B101D5622558B83B42974B90B2131C227B427239E055F0477626B030D0666FFC4F4BBC21BEDA0E175F502912B45")
                .replace("{locale}", "ja-JP") + name;
            pool.execute(new GamesHtmlDownloader(context, url, updateCache,
                "ja-JP", gamesListJP, exceptions, fullDetails, inProfileId));
          }
        }

        pool.shutdown();
        // The wait result is ignored, so after 10 minutes the merge runs on whatever the
        // unfinished tasks have added, and those tasks may still be writing to the lists.
        pool.awaitTermination(10, TimeUnit.MINUTES);
        if (exceptions.size() > 0)
        {
          // Only the first failure is rethrown; games already downloaded by the other tasks are
          // dropped.
          throw exceptions.get(0);
        }
        if (allGames.size() == 0)
        {
          sendError(handler, "Friends games");
          throw new Exception("No html for friends games");
        }

        // Merge the different locales list
        {
          // For a game in both lists, the default-locale name, description and details URL
          // replace the en-US values.
          for (int j = 0; j < gamesList.size(); j++)
          {
            boolean found = false;
            // Compare the lists
            for (int k = 0; k < allGames.size(); k++)
            {
              if (allGames.get(k).getTitleId()
                  .equalsIgnoreCase(gamesList.get(j).getTitleId()))
              {
                found = true;
                // Copy the language specific information
                allGames.get(k).setName(gamesList.get(j).getName());
                allGames.get(k).setDescription(gamesList.get(j).getDescription());
                allGames.get(k).setStoreUrl(gamesList.get(j).getStoreUrl());
              } // end if
            } // end for k

            if (found == false)
            {
              // A game only in the default locale is placed right after its predecessor in that
              // list, which keeps the site order; the first entry goes to the front, and one whose
              // predecessor is missing goes to the end. For example, with en-US [A, C] and local
              // [A, B, C], B lands between A and C.
              if (j != 0)
              {
                boolean inserted = false;
                for (int k = 0; k < allGames.size(); k++)
                {
                  if (allGames.get(k).getTitleId()
                      .equalsIgnoreCase(gamesList.get(j - 1).getTitleId()))
                  {
                    allGames.add(k + 1, gamesList.get(j));
                    inserted = true;
                    break;
                  } // end if
                } // end for k
                if (inserted == false)
                {
                  allGames.add(gamesList.get(j));
                }
              }
              else
              {
                allGames.add(0, gamesList.get(j));
              } // end if
            } // end if
          } // end for j

          // Merge the japanese games too:
          for (int k = 0; k < gamesListJP.size(); k++)
          {
            boolean found = false;
            for (int j = 0; j < allGames.size(); j++)
            {
              if (allGames.get(j).getTitleId()
                  .equalsIgnoreCase(gamesListJP.get(k).getTitleId()))
              {
                found = true;
              } // end if
            } // end for j

            // Mark it as having a different language
            gamesListJP.get(k).setLocale("ja-JP");
            // If it wasn't found, then add it to the all games list
            if (found == false)
            {
              if (k != 0)
              {
                boolean inserted = false;
                for (int j = 0; j < allGames.size(); j++)
                {
                  if (allGames.get(j).getTitleId()
                      .equalsIgnoreCase(gamesListJP.get(k - 1).getTitleId()))
                  {
                    allGames.add(j + 1, gamesListJP.get(k));
                    inserted = true;
                    break;
                  } // end if
                } // end for j
                if (inserted == false)
                {
                  allGames.add(gamesListJP.get(k));
                }
              }
              else
              {
                allGames.add(0, gamesListJP.get(k));
              } // end if
            } // end
          } // end for k

        } // End

        // Merge the games
        {
          int progressCounter = 0;
          boolean processAgain = false;
          for (GamertagGame game : allGames)
          {
            progressCounter = progressCounter + 1;
            AppUtils.broadcastProgress(context, ProgressInfo.ProgressType.PROGRESS_PERCENTAGE,
                inProfileId + "MERGE", "Processing", progressCounter,
                allGames.size(), false);
            // Set the game status rank
            game.setGamertagId(inProfile.getGamertagId());

            // A game with no icon URL sets processAgain so the icon can be copied from cachedGames
            // below.
            if (TextUtils.isEmpty(game.getTileImageUrl()))
              processAgain = true;
            // Check if the game is already in the database
            GamertagInfo staleInfo = gameStore.getGameByTitleId(game.getTitleId());

            // If the game already exists in the database
            if (staleInfo != null)
            {
              // Copy the stored name only where the download gave none, so localized names stay
              if (TextUtils.isEmpty(game.getName()))
                game.setName(staleInfo.getName());

              // Check if it's older than 30 days, or the stored details are
              // missing, so the details are downloaded again
              if (staleInfo.getTimestamp() < System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS)
                  || TextUtils.isEmpty(staleInfo.getStoreUrl()) && !TextUtils.isEmpty(game.getStoreUrl()))
              {
                sendProgress(
                    handler,
                    context.getResources().getString(R.string.downloadingDetails)
                        .replace("{0}", game.getName()));
                game.setGameUpdated(true);
              } // end if
            } // end if
          } // end for

          AppUtils.broadcastProgress(context, ProgressInfo.ProgressType.PROGRESS_PERCENTAGE,
              inProfileId + "MERGE", "Processing", allGames.size(),
              allGames.size(), true);

          // Copy the game icons if needed, from the games already stored for this gamertag
          if (processAgain)
            cachedGames.addAll(gameStore.getGamertagGames(inProfile.getGamertagId()));
          if (processAgain && cachedGames.size() > 0)
          {
            try
            {
              for (GamertagGame game : allGames)
              {

                Iterator<GamertagGame> iter = cachedGames.iterator();
                if (TextUtils.isEmpty(game.getTileImageUrl()))
                {
                  while (iter.hasNext())
                  {
                    GamertagGame cachedGame = iter.next();
                    if (game.getTitleId().equalsIgnoreCase(cachedGame.getTitleId()))
                    {
                      // Only the first cached entry with a matching id supplies the icon;
                      // exceptions during the copy are swallowed, leaving the remaining icons
                      // empty.
                      game.setTileImageUrl(cachedGame.getTileImageUrl());
                      break;
                    }

                  } // end while

                } // end if

              } // end for

            }
            catch (Exception x)
            {
            } // end try-catch
          } // end if
        } // end

        // Update the profile refresh time
        inProfile.setExophaseGameListTimestamp(System.currentTimeMillis());

      } // end if

      // Update the games to be in order given by the activity tracker info
      {
        // Each game gets a unique sort time; the last list entry gets the lowest. For example,
        // with three games and a start of T, the entries get T+2, T+1 and T. Games the profile
        // lists as recent then get larger times in their listed order, so they sort after the
        // rest.
        long timeMs = System.currentTimeMillis() + 0;
        for (int j = allGames.size() - 1; j >= 0; j--)
        {
          allGames.get(j).setSortColumn(timeMs);
          timeMs += 1;
        } // end

        // friendGames is filled only when the gamer card was downloaded above; otherwise only the
        // list order sets the sort times.
        for (String friendGameId : friendGames)
        {
          for (GamertagGame game : allGames)
          {
            if (game.getTitleId().equalsIgnoreCase(friendGameId))
            {
              game.setSortColumn(timeMs);
              timeMs += 1;
              break;
            } // end if
          } // end for game

        } // end for gameId

      } // Extra end

      // Extra - Update the primary gamertag preference
      {
        // Fix the case of the stored primary gamertag if it matches this profile
        String gamertag = SharedPrefs.get(context,
            "systemPrimaryGamertag", "");
        // Updates the stored primary gamertag only when it differs from the profile name by letter
        // case alone.
        if (gamertag.equalsIgnoreCase(inProfile.getGamertag())
            && !gamertag.equals(inProfile.getGamertag()))
        {
          SharedPrefs.put(context, "systemPrimaryGamertag",
              inProfile.getGamertag());
        } // end if

      } // end extra

    } // End - Update the gamertag

    ProfileBundle friendsGames = new ProfileBundle();
    friendsGames.setProfile(inProfile);
    friendsGames.setEntries(allGames);
    return friendsGames;
  } // End loadFriendsGames

  /**
   * Downloads and parses one locale's games page into the list it was given. Failures are
   * collected in the shared list and not thrown, since the pool thread would otherwise lose them.
   */
  private class GamesHtmlDownloader implements Runnable
  {
    private Context context;
    private String url;
    private boolean forceRefresh;
    private String locale;
    private ArrayList<GamertagGame> games;
    private boolean withDetails;
    private List<Exception> errors;
    private String gamertag;

    public GamesHtmlDownloader(Context context, String url,
        boolean forceRefresh, String locale, ArrayList<GamertagGame> games,
        List<Exception> errors, boolean withDetails, String gamertag)
    {
      this.context = context;
      this.url = url;
      this.forceRefresh = forceRefresh;
      this.locale = locale;
      this.games = games;
      this.withDetails = withDetails;
      this.errors = errors;
      this.gamertag = gamertag;
    }

    @Override
    public void run()
    {
      try
      {
        System.err.println("DownloadGamesHTMLThread.run - " + url);
        FriendsGamesDownloader requester = new FriendsGamesDownloader();
        GameListParser parser = new GameListParser();
        String html = requester.downloadFriendsGames(context, url, forceRefresh,
            locale, gamertag, locale, true);

        if (TextUtils.isEmpty(html) == false)
        {
          // Each task owns its target list, so addAll needs no lock; the caller reads the lists
          // only after the pool has ended.
          games.addAll(parser.parseGames(html, withDetails));
        } // end if

        System.err.println("DownloadGamesHTMLThread.run Completed- " + url);
      }
      catch (Exception e)
      {
        synchronized (errors)
        {
          errors.add(e);
        }
      } // end try-catch
    }
  } // End class GamesHtmlDownloader
}//End class
