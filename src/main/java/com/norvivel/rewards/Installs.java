/*
 * Plain data holder for one install entry: title, thumbnail URL, status, package name, balance and
 * processing, all kept as strings with no parsing or checks. Its getters and setters read and
 * write the fields directly.
 */
package com.norvivel.rewards;

public class Installs {

    private String title;
    private String thumbnailUrl;
    private String status;
    private String mPackage;
    private String balance;
    private String processing;

    /**
     * Leaves every field null until its setter runs.
     */
    public Installs() {
    }

    /**
     * Arguments go in the order name, thumbnail URL, status, package, balance, processing; name is
     * stored as the title.
     */
    public Installs(String name, String thumbnailUrl, String status, String aPackage, String bal, String pro) {
        this.title = name;
        this.thumbnailUrl = thumbnailUrl;
        this.status = status;
        this.mPackage = aPackage;
        this.balance = bal;
        this.processing = pro;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String name) {
        this.title = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setPackage(String aPackage) {
        this.mPackage = aPackage;
    }

    public String getPackage() {
        return mPackage;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String bal) {
        this.balance = bal;
    }

    public String getProcessing() {
        return processing;
    }

    public void setProcessing(String pro) {
        this.processing = pro;
    }
}
