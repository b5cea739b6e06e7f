package com.fentavik.xboxlivefriends.database;

/**
 * One row of the achievements table: an achievement of one game as one gamertag sees it.
 */
public class FriendDetails {
    /**
     * gamertagId and gameId tie the row to one gamertag and one game, so the same achievement can
     * have a row for each gamertag.
     */
    private int gamertagId;
    private int gameId;
    /**
     * The achievement id is text, while both the gamertag id and the game id are ints.
     */
    private String achievementId;
    private String title;
    private String description;
    /**
     * An int here, unlike the String gamerscore of Friend and GamertagGame.
     */
    private int gamerscore;
    private String imageUrl;
    private long timestamp;
    private String unlockText;
    /**
     * Both progress values are 0 until set. A ratio of the two needs a check for a zero target.
     */
    private int progressCurrent;
    private int progressTarget;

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

    public String getAchievementId() {
        return achievementId;
    }

    public void setAchievementId(String achievementId) {
        this.achievementId = achievementId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getGamerscore() {
        return gamerscore;
    }

    public void setGamerscore(int gamerscore) {
        this.gamerscore = gamerscore;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUnlockText() {
        return unlockText;
    }

    public void setUnlockText(String unlockText) {
        this.unlockText = unlockText;
    }

    public int getProgressCurrent() {
        return progressCurrent;
    }

    public void setProgressCurrent(int progressCurrent) {
        this.progressCurrent = progressCurrent;
    }

    public int getProgressTarget() {
        return progressTarget;
    }

    public void setProgressTarget(int progressTarget) {
        this.progressTarget = progressTarget;
    }

    /**
     * True for a row listed under challenges ("C") rather than achievements ("A"). The service
     * returns achievements only and no column marks a challenge, so every stored row is listed
     * under achievements.
     */
    public boolean isUnlocked() {
        return false;
    }
}
