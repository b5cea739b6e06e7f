/*
 * Creates and migrates the app's SQLite database of gamertags, games, per-gamertag game progress,
 * achievements, cached images, popular games and presence. getInstance hands out one shared helper
 * built on the application context. SQLiteOpenHelper calls onCreate for a new file and onUpgrade
 * when the stored version is below 76. onUpgrade walks each version after the stored one in
 * ascending order and applies that version's step, so onCreate and the chain of steps must end in
 * the same schema. addColumn lets a step add a column that an earlier rebuild already created, and
 * some steps also reset shared preferences and WebView cookies through the stored context.
 */
package com.fentavik.xboxlivefriends.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.SharedPrefs;

/**
 * Open helper for the database file, reached only through getInstance because the constructor is
 * private.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Built by the first getInstance call and returned by every later one.
     */
    private static DatabaseHelper instance = null;
    /**
     * Application context, which onUpgrade uses for string resources, SharedPrefs and the cookie
     * sync.
     */
    private Context context;

    /**
     * Lazily builds the helper on first use. Only the application context is kept, so the helper
     * does not hold on to an Activity; the context passed on later calls is ignored.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (DatabaseHelper.instance == null) {
            DatabaseHelper.instance = new DatabaseHelper(context.getApplicationContext());
        }
        return DatabaseHelper.instance;
    }

    private DatabaseHelper(Context context) {
        // Raising the version number makes SQLiteOpenHelper call onUpgrade with the stored and new
        // versions, so each bump needs a matching step in the loop there and the same change in
        // onCreate.
        super(context, "xboxlivefriends.db", null, 76);
        this.context = context;
    }

    // Database creation sql statement
    @Override
    public void onCreate(SQLiteDatabase database) {


        // A fresh install runs only these statements, and an upgrade from version 13 or lower runs
        // them at step 14 before the later steps. Every column that any step adds must therefore
        // already be listed here.
        database.execSQL("create table gamertags(gamertag_id integer primary key autoincrement, gamertag text, motto text, status text, gamerpic_url text, gamerscore text, notification text, favourite text default 'N', reputation text, online text default 'N', previous_status text, avatar_image text,gamertag_sound text,exophaseTimestamp bigint, xboxOne text, exophase_id text, status_timestamp bigint, selected text , exophase_game_list_timestamp bigint,gamercard_timestamp bigint, last_online_timestamp bigint, full_game_list text , real_name test, usa_list_required test, secondry_info text, short_status text, japan_list_required text, japan_list_timestamp bigint, xuid text )");
        database.execSQL("create table imagecache(image_resource_id integer primary key autoincrement, image_url text, image_timestamp bigint, image_hash text); ");

        // Both imagecache indexes let the cache be searched by URL or by hash without a full table
        // scan.
        database.execSQL("CREATE INDEX imagecache_idx ON imagecache(image_url);");
        database.execSQL("CREATE INDEX imagehash_idx ON imagecache(image_hash);");

        database.execSQL("CREATE INDEX gamertag_idx ON gamertags(gamertag);");

        // The composite key allows one row per gamertag, game and achievement id; inserting the
        // same triple again violates the key.
        database.execSQL("create table achievements(gamertag_id integer , game_id integer, achievement_id text, title text, description text, gamerscore integer, image_url text, timestamp bigint, unlock_text text, progress_current integer, progress_target integer, PRIMARY KEY (gamertag_id,game_id,achievement_id)); ");

        database.execSQL("create table games(id integer primary key autoincrement , name text, titleId text, description text, esrbRatingUrl text, tileImageUrl text, boxartImageUrl text, xboxOne text, exophaseId text, timestamp bigint, locale text, boxartImageUrlHiRes text, storeUrl text, backgroundImageUrl text); ");
        // Keyed by gamertag and game, so each gamertag holds at most one progress row per game.
        database.execSQL("create table gamertag_games(gamertag_id integer , game_id integer, last_played_date text, earned_gamerscore text, available_gamerscore text, earned_achievements text, available_achievements text, percentage_complete text, xbox_one_achievement_url text, sort_column bigint, PRIMARY KEY (gamertag_id,game_id)); ");
        database.execSQL("CREATE INDEX title_idx ON games(titleId);");

        // Rows are keyed by their priority value, so two rows cannot share a priority.
        database.execSQL("create table popular_games(priority integer primary key , title text, imageUrl text, totalPlaying text, gamertags text); ");

        database.execSQL("create table presence_title(title_id text primary key , title text, imageUrl text, type text); ");
        // Keyed by title and xuid, so a player appears at most once under a given title.
        database.execSQL("create table presence(title_id text ,  xuid text, gamertag text, PRIMARY KEY (title_id,xuid)); ");

    }

    /**
     * One placeholder, bound at step 19; with no WHERE clause it writes every gamertags row.
     */
    private static final String gamertagSoundUpdate = "UPDATE gamertags SET gamertag_sound = ?";

    /** Adds a column, unless an earlier step already built its table with the current schema. */
    private static void addColumn(SQLiteDatabase database, String alterSql) {
        try {
            database.execSQL(alterSql);
        } catch (SQLiteException e) {
            // String.valueOf turns a null message into "null", so an error without a message is
            // rethrown, as is any other failure such as a missing table.
            if (!String.valueOf(e.getMessage()).contains("duplicate column")) {
                throw e;
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
                          int newVersion) {

        Log.w(DatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");


        // Runs each version's step from the one after oldVersion up to newVersion; versions with
        // no branch do nothing. For example, going from 70 to 76 runs steps 71 to 76 in that
        // order.
        for(int i=oldVersion+1; i<=newVersion; i++) {
            // Drops the gamertags and image cache data, so a database that old loses every cached
            // gamertag and image.
            if(i == 14) {
                Log.d("Upgrade ","Version 14");
                database.execSQL("DROP TABLE IF EXISTS gamertags");
                database.execSQL("DROP TABLE IF EXISTS imagecache");
                database.execSQL("DROP INDEX IF EXISTS imagecache_idx");
                database.execSQL("DROP INDEX IF EXISTS gamertag_idx");
                // onCreate builds every current table here, so later steps create tables and
                // indexes only if they do not exist and add only the columns that are missing.
                onCreate(database);
            }
            // Once onCreate has run above, these indexes already exist, and IF NOT EXISTS makes
            // both statements no-ops.
            if(i == 14) {
                database.execSQL("CREATE INDEX IF NOT EXISTS imagecache_idx ON imagecache(image_url);");
                database.execSQL("CREATE INDEX IF NOT EXISTS gamertag_idx ON gamertags(gamertag);");
            }
            // IF NOT EXISTS keeps this harmless when step 14 has just built games through
            // onCreate.
            if(i == 15) {
                Log.d("Upgrade ","Version 15");
                database.execSQL("create table IF NOT EXISTS games(id integer primary key autoincrement , name text, titleId text, description text, esrbRatingUrl text, tileImageUrl text, boxartImageUrl text, xboxOne text, exophaseId text, timestamp bigint, locale text, boxartImageUrlHiRes text, storeUrl text, backgroundImageUrl text); ");
            }
            // Drops and rebuilds games, which discards every stored game row.
            if(i == 17) {
                Log.d("Upgrade ","Version 17");
                database.execSQL("DROP TABLE IF EXISTS games");
                database.execSQL("create table games(id integer primary key autoincrement , name text, titleId text, description text, esrbRatingUrl text, tileImageUrl text, boxartImageUrl text, xboxOne text, exophaseId text, timestamp bigint, locale text, boxartImageUrlHiRes text, storeUrl text, backgroundImageUrl text); ");
            }
            // Rebuilds achievements empty in its current form.
            if(i == 18) {
                database.execSQL("DROP TABLE IF EXISTS achievements");
                database.execSQL("create table achievements(gamertag_id integer , game_id integer, achievement_id text, title text, description text, gamerscore integer, image_url text, timestamp bigint, unlock_text text, progress_current integer, progress_target integer, PRIMARY KEY (gamertag_id,game_id,achievement_id)); ");
            }
            if(i == 19) {
                // The column may already exist if step 14 built gamertags through onCreate, which
                // addColumn tolerates.
                addColumn(database, "alter table gamertags ADD COLUMN gamertag_sound text;");

                // Reads the notification sound preference, with "DEFAULT_SOUND" passed as the
                // fallback, and copies it into every gamertag's sound column.
                String defT = SharedPrefs.get(context,context.getResources().getString(R.string.pref_notification_sound),"DEFAULT_SOUND");
                database.execSQL(gamertagSoundUpdate, new Object[]{defT});
            }
            // Rebuilds gamertags in its full current form while keeping existing rows, using the
            // usual SQLite pattern of rename, create, copy and drop.
            if(i == 21) {
                database.execSQL("create table IF NOT EXISTS games(id integer primary key autoincrement , name text, titleId text, description text, esrbRatingUrl text, tileImageUrl text, boxartImageUrl text, xboxOne text, exophaseId text, timestamp bigint, locale text, boxartImageUrlHiRes text, storeUrl text, backgroundImageUrl text); ");
                database.execSQL("create table IF NOT EXISTS gamertag_games(gamertag_id integer , game_id integer, last_played_date text, earned_gamerscore text, available_gamerscore text, earned_achievements text, available_achievements text, percentage_complete text, xbox_one_achievement_url text, sort_column bigint, PRIMARY KEY (gamertag_id,game_id)); ");

                // The rename frees the name gamertags for the new table. The steps must run in
                // this order or the create fails because the table exists.
                database.execSQL("ALTER TABLE gamertags RENAME TO gamertags_old;");

                database.execSQL("create table gamertags(gamertag_id integer primary key autoincrement, gamertag text, motto text, status text, gamerpic_url text, gamerscore text, notification text, favourite text default 'N', reputation text, online text default 'N', previous_status text, avatar_image text,gamertag_sound text,exophaseTimestamp bigint, xboxOne text, exophase_id text, status_timestamp bigint, selected text , exophase_game_list_timestamp bigint,gamercard_timestamp bigint, last_online_timestamp bigint, full_game_list text , real_name test, usa_list_required test, secondry_info text, short_status text, japan_list_required text, japan_list_timestamp bigint, xuid text )");

                // Only these eleven columns are copied, and every other column of the new rows
                // starts null. gamertag_id is copied unchanged, so rows in gamertag_games and
                // achievements still match their gamertag.
                database.execSQL("INSERT INTO gamertags (gamertag_id,gamertag,motto,status,previous_status,online,gamerscore,notification,favourite,reputation,gamertag_sound) SELECT gamertag_id,gamertag,motto,status,previous_status,online,gamerscore,notification,favourite,reputation,gamertag_sound FROM gamertags_old;");

                database.execSQL("DROP TABLE gamertags_old;");
            }

            // Steps 22, 23 and 25 each drop and rebuild gamertag_games empty. For example, going
            // from 21 to 25 empties it three times.
            if(i == 22) {
                database.execSQL("DROP TABLE IF EXISTS gamertag_games");
                database.execSQL("create table gamertag_games(gamertag_id integer , game_id integer, last_played_date text, earned_gamerscore text, available_gamerscore text, earned_achievements text, available_achievements text, percentage_complete text, xbox_one_achievement_url text, sort_column bigint, PRIMARY KEY (gamertag_id,game_id)); ");
            }
            if(i == 23) {
                database.execSQL("DROP TABLE IF EXISTS gamertag_games");
                database.execSQL("create table gamertag_games(gamertag_id integer , game_id integer, last_played_date text, earned_gamerscore text, available_gamerscore text, earned_achievements text, available_achievements text, percentage_complete text, xbox_one_achievement_url text, sort_column bigint, PRIMARY KEY (gamertag_id,game_id)); ");
            }
            // Rebuilds achievements empty.
            if(i == 24) {
                database.execSQL("DROP TABLE IF EXISTS achievements");
                database.execSQL("create table achievements(gamertag_id integer , game_id integer, achievement_id text, title text, description text, gamerscore integer, image_url text, timestamp bigint, unlock_text text, progress_current integer, progress_target integer, PRIMARY KEY (gamertag_id,game_id,achievement_id)); ");
            }
            if(i == 25) {
                database.execSQL("DROP TABLE IF EXISTS gamertag_games");
                database.execSQL("create table gamertag_games(gamertag_id integer , game_id integer, last_played_date text, earned_gamerscore text, available_gamerscore text, earned_achievements text, available_achievements text, percentage_complete text, xbox_one_achievement_url text, sort_column bigint, PRIMARY KEY (gamertag_id,game_id)); ");
            }
            if(i == 28) {
                // Adds the hash column and then the index on it; the index needs the column to
                // exist first.
                addColumn(database, "alter table imagecache ADD COLUMN image_hash text;");
                database.execSQL("CREATE INDEX IF NOT EXISTS imagehash_idx ON imagecache(image_hash);");
            }
            // Uses a plain ALTER inside a catch-all. When the column already exists from onCreate
            // or step 21, the duplicate-column error is printed and the upgrade continues, as it
            // does for any other error here.
            if(i == 33) {
                try {
                    database.execSQL("alter table gamertags ADD COLUMN status_timestamp bigint;");
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            // Clears every gamertag row but keeps the table; any failure is printed and skipped.
            if(i == 40) {
                try {
                    database.execSQL("DELETE FROM gamertags");
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            // Clears all game progress and achievement rows, with failures printed and skipped.
            if(i == 41) {
                try {
                    database.execSQL("DELETE FROM gamertag_games");
                    database.execSQL("DELETE FROM achievements");
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            // Rebuilds gamertags empty with every current column, so the later addColumn steps on
            // gamertags find their columns present and skip them.
            if(i == 44) {
                database.execSQL("DROP TABLE IF EXISTS gamertags");
                database.execSQL("create table gamertags(gamertag_id integer primary key autoincrement, gamertag text, motto text, status text, gamerpic_url text, gamerscore text, notification text, favourite text default 'N', reputation text, online text default 'N', previous_status text, avatar_image text,gamertag_sound text,exophaseTimestamp bigint, xboxOne text, exophase_id text, status_timestamp bigint, selected text , exophase_game_list_timestamp bigint,gamercard_timestamp bigint, last_online_timestamp bigint, full_game_list text , real_name test, usa_list_required test, secondry_info text, short_status text, japan_list_required text, japan_list_timestamp bigint, xuid text )");
            }
            if(i == 46) {
                addColumn(database, "alter table gamertags ADD COLUMN last_online_timestamp bigint;");
            }
            // Removes all WebView cookies, flushes the change and sets preferences that mark the
            // service session for refresh and logged out. The one-second sleep blocks the thread
            // running the upgrade.
            if(i == 48) {
                CookieManager.getInstance().removeAllCookie();
                CookieManager.getInstance().removeSessionCookie();
                CookieSyncManager.createInstance(context).sync();
                SharedPrefs.put(context,"systemXboxLiveCookieRefreshRequired",true);
                SharedPrefs.put(context,"systemXboxLiveLoggedIn",(long)0);
                SystemClock.sleep(1000);
            }
            // Rebuilds achievements empty and clears game progress at the same time, so no
            // progress row points at achievements that were dropped.
            if(i == 49) {
                database.execSQL("DROP TABLE IF EXISTS achievements");
                database.execSQL("create table achievements(gamertag_id integer , game_id integer, achievement_id text, title text, description text, gamerscore integer, image_url text, timestamp bigint, unlock_text text, progress_current integer, progress_target integer, PRIMARY KEY (gamertag_id,game_id,achievement_id)); ");
                database.execSQL("DELETE FROM gamertag_games");
            }
            // Resets that timestamp on every gamertag row to 0.
            if(i == 51) {
                database.execSQL("UPDATE gamertags SET exophaseTimestamp = 0");
            }
            if(i == 52) {
                addColumn(database, "alter table gamertags ADD COLUMN full_game_list text;");
            }
            // Adds two columns and fills usa_list_required with 'N' for every row. Step 56 later
            // overwrites it with 'Y', so an upgrade from 52 to 76 ends with 'Y'.
            if(i == 53) {
                addColumn(database, "alter table gamertags ADD COLUMN real_name text;");
                addColumn(database, "alter table gamertags ADD COLUMN usa_list_required text;");
                database.execSQL("UPDATE gamertags SET usa_list_required = 'N'");
            }
            if(i == 54) {
                addColumn(database, "alter table gamertags ADD COLUMN secondry_info text;");
            }
            if(i == 55) {
                addColumn(database, "alter table gamertags ADD COLUMN short_status text;");
            }
            if(i == 56) {
                database.execSQL("UPDATE gamertags SET usa_list_required = 'Y'");
            }
            if(i == 57) {
                addColumn(database, "alter table games ADD COLUMN locale text;");
            }
            // Adds both Japan-list columns and gives every existing row 0 and 'N' rather than
            // null.
            if(i == 58) {
                addColumn(database, "alter table gamertags ADD COLUMN japan_list_required text;");
                addColumn(database, "alter table gamertags ADD COLUMN japan_list_timestamp bigint;");
                database.execSQL("UPDATE gamertags SET japan_list_timestamp = 0");
                database.execSQL("UPDATE gamertags SET japan_list_required = 'N'");
            }
            // Seeds the hi-res boxart column with the current boxart URL, which steps 60 and 62
            // then rewrite.
            if(i == 59) {
                addColumn(database, "alter table games ADD COLUMN boxartImageUrlHiRes text;");
                database.execSQL("UPDATE games SET boxartImageUrlHiRes = boxartImageUrl");
            }
            // Rewrites the size part of each hi-res URL; rows without that exact substring are
            // unchanged. For example, going from 58 to 76 turns "...&h=200&w=200" into
            // "...&h=420&w=420" at step 60, and into "...&h=1080&w=1080" at step 62.
            if(i == 60) {
                database.execSQL("UPDATE games SET boxartImageUrlHiRes = REPLACE(boxartImageUrlHiRes,'&h=200&w=200','&h=420&w=420') WHERE boxartImageUrlHiRes IS NOT NULL ");
            }
            if(i == 61) {
                addColumn(database, "alter table games ADD COLUMN storeUrl text;");
                addColumn(database, "alter table games ADD COLUMN backgroundImageUrl text;");
            }
            if(i == 62) {
                database.execSQL("UPDATE games SET boxartImageUrlHiRes = REPLACE(boxartImageUrlHiRes,'&h=420&w=420','&h=1080&w=1080') WHERE boxartImageUrlHiRes IS NOT NULL ");
            }
            // Empties achievements but leaves the table in place.
            if(i == 63) {
                database.execSQL("DELETE FROM achievements");
            }
            if(i == 66) {
                String key1 = AppUtils.transformWithPrivateKey(context,SharedPrefs.get(context, "xboxLiveId1",""));
                String key2 = AppUtils.transformWithPrivateKey(context,SharedPrefs.get(context, "xboxLiveId2",""));
                if(!TextUtils.isEmpty(key1) && !TextUtils.isEmpty(key2)) {
                }
            }
            // Adds the titleId index for databases built before onCreate created it.
            if(i == 67) {
                database.execSQL("CREATE INDEX IF NOT EXISTS title_idx ON games(titleId);");
            }
            if(i == 68) {
                database.execSQL("create table IF NOT EXISTS popular_games(priority integer primary key , title text, imageUrl text, totalPlaying text, gamertags text); ");
            }
            // Step 68 creates popular_games only if missing, and step 69 then drops and rebuilds
            // it empty.
            if(i == 69) {
                database.execSQL("DROP TABLE IF EXISTS popular_games");
                database.execSQL("create table popular_games(priority integer primary key , title text, imageUrl text, totalPlaying text, gamertags text); ");
            }
            // Sets every game's timestamp to 0.
            if(i == 70) {
                database.execSQL("UPDATE games SET timestamp = 0");
            }
            if(i == 71) {
                addColumn(database, "alter table gamertags ADD COLUMN xuid text;");
            }
            // Clears all game, progress and achievement rows, while gamertags rows are kept.
            if(i == 72) {
                database.execSQL("DELETE FROM gamertag_games");
                database.execSQL("DELETE FROM games");
                database.execSQL("DELETE FROM achievements");
            }
            // Changes only a preference flag; no table is touched.
            if(i == 73) {
                SharedPrefs.put(context,"systemXboxLiveCookieRefreshRequired",true);
            }
            // Adds the two achievement progress columns; addColumn skips either one if an earlier
            // rebuild already made it.
            if(i == 74) {
                addColumn(database, "alter table achievements ADD COLUMN progress_current integer;");
                addColumn(database, "alter table achievements ADD COLUMN progress_target integer;");
            }
            // Creates both presence tables only if they are missing.
            if(i == 75) {
                database.execSQL("create table IF NOT EXISTS presence_title(title_id text primary key , title text, imageUrl text, type text); ");
                database.execSQL("create table IF NOT EXISTS presence(title_id text ,  xuid text, gamertag text, PRIMARY KEY (title_id,xuid)); ");
            }
            // Rebuilds presence_title empty, while rows in presence are kept.
            if(i == 76) {
                database.execSQL("DROP TABLE IF EXISTS presence_title");
                database.execSQL("create table presence_title(title_id text primary key , title text, imageUrl text, type text); ");
            }
        }
    }
}
