package com.fentavik.xboxlivefriends.database;

/**
 * One row of the imagecache table: a downloaded picture's url, its cache file name, when it was
 * last used and its hash.
 */
public class ImageCacheEntry {
    /**
     * resourceId names the cached file, and url is where the picture was fetched from.
     */
    private String resourceId;
    private String url;
    /**
     * A long time value, 0 until set.
     */
    private long timestamp;
    private String hash;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
