/*
 * Holds one gamertag row as plain fields with getters and setters and no checks, so any value,
 * null included, is stored as given. Counts such as gamerscore are strings, and the long
 * timestamps start at 0 on a new object. The gamertag id links a friend to its per-game rows: the
 * test helpers copy it into GamertagGame.setGamertagId. A new object starts with an empty title id
 * list and the pending flag false.
 */
package com.fentavik.xboxlivefriends.database;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the gamertags table: a friend, or the user's own gamertag. Flag columns keep
 * the stored "Y"/"N" strings. The title ids and the pending flag live only while a refresh runs.
 */
public class Friend {
    /**
     * Row id that per-game rows carry as their own gamertagId, as AppData.game copies it; 0 until
     * something sets it.
     */
    private int gamertagId;
    private String gamertag;
    private String gamerpicUrl;
    private String motto;
    private String status;
    private String previousStatus;
    /**
     * Kept as "Y" or "N": the test helper writes "Y" for an online friend and "N" otherwise, so
     * compare it with equals rather than treating it as a boolean.
     */
    private String online;
    /**
     * A string such as "1000". Callers that add or compare scores must parse it, and null or
     * non-numeric text is not rejected here.
     */
    private String gamerscore;
    private String notification;
    private String favourite;
    private String reputation;
    private String avatarImage;
    private String gamertagSound;
    /**
     * Like the other long timestamps below, it starts at 0 on a new object.
     */
    private long exophaseTimestamp;
    private String xboxOne;
    private String exophaseId;
    /**
     * Epoch milliseconds in the test helper, which sets it with System.currentTimeMillis() when it
     * writes a status.
     */
    private long statusTimestamp;
    /**
     * A "Y"/"N" flag like the others; the test helper stores "Y" for every friend it creates.
     */
    private String selected;
    private long exophaseGameListTimestamp;
    private long gamercardTimestamp;
    private long lastOnlineTimestamp;
    private String fullGameList;
    private String realName;
    private String usaListRequired;
    private String secondaryInfo;
    /**
     * The test helper sets this to the same text as status. The class keeps the two independent,
     * so one can change without the other.
     */
    private String shortStatus;
    private String japanListRequired;
    private long japanListTimestamp;
    /**
     * String id of the gamertag; the test helper reads it after the insert to key the friend's
     * presence entry.
     */
    private String xuid;
    /**
     * Created once with the object and never replaced, since there is no setter; callers add ids
     * through the list that getTitleIds returns.
     */
    private List<String> titleIds = new ArrayList<String>();
    private boolean pendingRefresh;

    public int getGamertagId() {
        return gamertagId;
    }

    public void setGamertagId(int gamertagId) {
        this.gamertagId = gamertagId;
    }

    public String getGamertag() {
        return gamertag;
    }

    public void setGamertag(String gamertag) {
        this.gamertag = gamertag;
    }

    public String getGamerpicUrl() {
        return gamerpicUrl;
    }

    public void setGamerpicUrl(String gamerpicUrl) {
        this.gamerpicUrl = gamerpicUrl;
    }

    public String getMotto() {
        return motto;
    }

    public void setMotto(String motto) {
        this.motto = motto;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Leaves previousStatus alone; a caller that wants to keep the old text must copy it there
     * before calling this.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getPreviousStatus() {
        return previousStatus;
    }

    public void setPreviousStatus(String previousStatus) {
        this.previousStatus = previousStatus;
    }

    public String getOnline() {
        return online;
    }

    public void setOnline(String online) {
        this.online = online;
    }

    public String getGamerscore() {
        return gamerscore;
    }

    public void setGamerscore(String gamerscore) {
        this.gamerscore = gamerscore;
    }

    public String getNotification() {
        return notification;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    public String getFavourite() {
        return favourite;
    }

    public void setFavourite(String favourite) {
        this.favourite = favourite;
    }

    public String getReputation() {
        return reputation;
    }

    public void setReputation(String reputation) {
        this.reputation = reputation;
    }

    public String getAvatarImage() {
        return avatarImage;
    }

    public void setAvatarImage(String avatarImage) {
        this.avatarImage = avatarImage;
    }

    public String getGamertagSound() {
        return gamertagSound;
    }

    public void setGamertagSound(String gamertagSound) {
        this.gamertagSound = gamertagSound;
    }

    public long getExophaseTimestamp() {
        return exophaseTimestamp;
    }

    public void setExophaseTimestamp(long exophaseTimestamp) {
        this.exophaseTimestamp = exophaseTimestamp;
    }

    public String getXboxOne() {
        return xboxOne;
    }

    public void setXboxOne(String xboxOne) {
        this.xboxOne = xboxOne;
    }

    public String getExophaseId() {
        return exophaseId;
    }

    public void setExophaseId(String exophaseId) {
        this.exophaseId = exophaseId;
    }

    public long getStatusTimestamp() {
        return statusTimestamp;
    }

    public void setStatusTimestamp(long statusTimestamp) {
        this.statusTimestamp = statusTimestamp;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public long getExophaseGameListTimestamp() {
        return exophaseGameListTimestamp;
    }

    public void setExophaseGameListTimestamp(long exophaseGameListTimestamp) {
        this.exophaseGameListTimestamp = exophaseGameListTimestamp;
    }

    public long getGamercardTimestamp() {
        return gamercardTimestamp;
    }

    public void setGamercardTimestamp(long gamercardTimestamp) {
        this.gamercardTimestamp = gamercardTimestamp;
    }

    public long getLastOnlineTimestamp() {
        return lastOnlineTimestamp;
    }

    public void setLastOnlineTimestamp(long lastOnlineTimestamp) {
        this.lastOnlineTimestamp = lastOnlineTimestamp;
    }

    public String getFullGameList() {
        return fullGameList;
    }

    public void setFullGameList(String fullGameList) {
        this.fullGameList = fullGameList;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getUsaListRequired() {
        return usaListRequired;
    }

    public void setUsaListRequired(String usaListRequired) {
        this.usaListRequired = usaListRequired;
    }

    public String getSecondaryInfo() {
        return secondaryInfo;
    }

    public void setSecondaryInfo(String secondaryInfo) {
        this.secondaryInfo = secondaryInfo;
    }

    public String getShortStatus() {
        return shortStatus;
    }

    public void setShortStatus(String shortStatus) {
        this.shortStatus = shortStatus;
    }

    public String getJapanListRequired() {
        return japanListRequired;
    }

    public void setJapanListRequired(String japanListRequired) {
        this.japanListRequired = japanListRequired;
    }

    public long getJapanListTimestamp() {
        return japanListTimestamp;
    }

    public void setJapanListTimestamp(long japanListTimestamp) {
        this.japanListTimestamp = japanListTimestamp;
    }

    public String getXuid() {
        return xuid;
    }

    public void setXuid(String xuid) {
        this.xuid = xuid;
    }

    /**
     * Returns the field itself, not a copy, so changes the caller makes to the list show up on
     * this Friend.
     */
    public List<String> getTitleIds() {
        return titleIds;
    }

    public boolean isPendingRefresh() {
        return pendingRefresh;
    }

    /**
     * Only this field changes; nothing else in the object depends on it.
     */
    public void setPendingRefresh(boolean pendingRefresh) {
        this.pendingRefresh = pendingRefresh;
    }
}
