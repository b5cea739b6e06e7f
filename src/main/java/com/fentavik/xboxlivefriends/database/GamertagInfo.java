/*
 * Holds one game's fields as plain getters and setters with no validation. GamertagGame extends
 * it, so every field here also travels with each per-gamertag game row. Strings are stored as
 * given, null included, and the long timestamp starts at 0.
 */
package com.fentavik.xboxlivefriends.database;

/**
 * One row of the games table: a game's title id, name, description and pictures.
 */
public class GamertagInfo {
    /**
     * Row id of the game. A subclass's gameId is a separate field and is not synced with it.
     */
    private int id;
    private String name;
    /**
     * A string, not a number, so leading zeros or letters stay as given.
     */
    private String titleId;
    private String description;
    private String esrbRatingUrl;
    private String tileImageUrl;
    private String boxartImageUrl;
    /**
     * A boolean here, while Friend keeps its xboxOne as a "Y"/"N" string; code copying between the
     * two must convert.
     */
    private boolean xboxOne;
    private String exophaseId;
    /**
     * 0 on a new object until set.
     */
    private long timestamp;
    /**
     * Stored as any string; nothing here checks its form.
     */
    private String locale;
    /**
     * Separate from boxartImageUrl. Setting one never fills the other, so either may be null while
     * the other is set.
     */
    private String boxartImageUrlHiRes;
    private String storeUrl;
    private String backgroundImageUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitleId() {
        return titleId;
    }

    public void setTitleId(String titleId) {
        this.titleId = titleId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEsrbRatingUrl() {
        return esrbRatingUrl;
    }

    public void setEsrbRatingUrl(String esrbRatingUrl) {
        this.esrbRatingUrl = esrbRatingUrl;
    }

    public String getTileImageUrl() {
        return tileImageUrl;
    }

    public void setTileImageUrl(String tileImageUrl) {
        this.tileImageUrl = tileImageUrl;
    }

    public String getBoxartImageUrl() {
        return boxartImageUrl;
    }

    public void setBoxartImageUrl(String boxartImageUrl) {
        this.boxartImageUrl = boxartImageUrl;
    }

    public boolean isXboxOne() {
        return xboxOne;
    }

    public void setXboxOne(boolean xboxOne) {
        this.xboxOne = xboxOne;
    }

    public String getExophaseId() {
        return exophaseId;
    }

    public void setExophaseId(String exophaseId) {
        this.exophaseId = exophaseId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getBoxartImageUrlHiRes() {
        return boxartImageUrlHiRes;
    }

    public void setBoxartImageUrlHiRes(String boxartImageUrlHiRes) {
        this.boxartImageUrlHiRes = boxartImageUrlHiRes;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public void setBackgroundImageUrl(String backgroundImageUrl) {
        this.backgroundImageUrl = backgroundImageUrl;
    }
}
