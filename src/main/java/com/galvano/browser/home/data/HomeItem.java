package com.galvano.browser.home.data;

/**
 * A "through" suggestion row: a title with a picture and an action that opens the primary url,
 * or the secondary url when it has one.
 */
public class HomeItem {

    public enum Category {
        Movie,
        Novel
    }

    private String title;
    private Category category;
    private String imageUrl;
    private String subtitle;
    private String actionText;
    private String actionIconUrl;
    private String primaryUrl;
    private String secondaryUrl;

    public String getTitle() {
        return title;
    }

    public Category getCategory() {
        return category;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getActionText() {
        return actionText;
    }

    public String getActionIconUrl() {
        return actionIconUrl;
    }

    public String getPrimaryUrl() {
        return primaryUrl;
    }

    public String getSecondaryUrl() {
        return secondaryUrl;
    }
}
