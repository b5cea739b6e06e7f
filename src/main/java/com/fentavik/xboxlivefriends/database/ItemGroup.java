/*
 * Holds a titled group of Entry items together with its title id, image URL, type and URL, all
 * plain fields with getters and setters that start null.
 */
package com.fentavik.xboxlivefriends.database;

import java.util.List;

public class ItemGroup {

    private String titleId;

    private String title;

    private String imageUrl;

    private String type;

    private List<Entry> items;

    private String url;

    public String getTitleId() {
        return titleId;
    }

    public void setTitleId(String titleId) {
        this.titleId = titleId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Entry> getItems() {
        return items;
    }

    public void setItems(List<Entry> items) {
        this.items = items;
    }

    /**
     * Returns 0 while no list has been set, so callers can count without a null check; otherwise
     * it returns the current size of the stored list.
     */
    public int getCount() {
        return getItems() == null ? 0 : items.size();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
