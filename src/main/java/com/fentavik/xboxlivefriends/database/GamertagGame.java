/*
 * Extends the game record with one gamertag's progress. A single object carries both the inherited
 * game fields (id, name, title id, pictures) and the per-gamertag counts. The counts and the
 * percentage are all strings, and nothing here derives one from another. The removed and updated
 * flags start false on a new object.
 */
package com.fentavik.xboxlivefriends.database;

/**
 * One row of the gamertag_games table joined to its game: one gamertag's progress in one game.
 * The removed and updated flags live only while a refresh writes the row.
 */
public class GamertagGame extends GamertagInfo {
    private int gamertagId;
    /**
     * A separate field from the inherited id: setting one leaves the other as it was. The test
     * helper sets neither, only gamertagId, title id and name.
     */
    private int gameId;
    private String lastPlayedDate;
    /**
     * A string count such as "250" in the tests, beside availableGamerscore "1000". The ratio, 25%
     * here, is not computed anywhere in this class.
     */
    private String earnedGamerscore;
    private String availableGamerscore;
    private String earnedAchievements;
    private String availableAchievements;
    /**
     * Held as given; it is not kept in step with the earned and available counts.
     */
    private String percentageComplete;
    private String xboxOneAchievementUrl;
    /**
     * A long; the test helper fills it with the current time in milliseconds.
     */
    private long sortColumn;
    private boolean removed;
    private boolean gameUpdated;

    public int getGamertagId() {
        return gamertagId;
    }

    public void setGamertagId(int gamertagId) {
        this.gamertagId = gamertagId;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public String getLastPlayedDate() {
        return lastPlayedDate;
    }

    public void setLastPlayedDate(String lastPlayedDate) {
        this.lastPlayedDate = lastPlayedDate;
    }

    public String getEarnedGamerscore() {
        return earnedGamerscore;
    }

    public void setEarnedGamerscore(String earnedGamerscore) {
        this.earnedGamerscore = earnedGamerscore;
    }

    public String getAvailableGamerscore() {
        return availableGamerscore;
    }

    public void setAvailableGamerscore(String availableGamerscore) {
        this.availableGamerscore = availableGamerscore;
    }

    public String getEarnedAchievements() {
        return earnedAchievements;
    }

    public void setEarnedAchievements(String earnedAchievements) {
        this.earnedAchievements = earnedAchievements;
    }

    public String getAvailableAchievements() {
        return availableAchievements;
    }

    public void setAvailableAchievements(String availableAchievements) {
        this.availableAchievements = availableAchievements;
    }

    public String getPercentageComplete() {
        return percentageComplete;
    }

    public void setPercentageComplete(String percentageComplete) {
        this.percentageComplete = percentageComplete;
    }

    public String getXboxOneAchievementUrl() {
        return xboxOneAchievementUrl;
    }

    public void setXboxOneAchievementUrl(String xboxOneAchievementUrl) {
        this.xboxOneAchievementUrl = xboxOneAchievementUrl;
    }

    public long getSortColumn() {
        return sortColumn;
    }

    public void setSortColumn(long sortColumn) {
        this.sortColumn = sortColumn;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public boolean isGameUpdated() {
        return gameUpdated;
    }

    public void setGameUpdated(boolean gameUpdated) {
        this.gameUpdated = gameUpdated;
    }
}
