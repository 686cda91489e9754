/*
 * Holds the seven string values of one offer as it is shown in a list row. CustomUser copies each
 * value into its own view, and nothing here checks or converts them.
 */
package com.norvivel.rewards;

/**
 * Plain data holder for one offer row.
 */
public class Movie {

    /**
     * Fields start as null; a row built from an item whose setter was never called shows no text
     * in that view.
     */
    private String title;
    private String thumbnailUrl;
    private String rating;
    private String link;
    /**
     * Package name of the offered app, shown in the row's donloadPackage view.
     */
    private String mPackage;
    private String network;
    private String networkId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String name) {
        this.title = name;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPackage() {
        return mPackage;
    }

    public void setPackage(String aPackage) {
        this.mPackage = aPackage;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }
}
