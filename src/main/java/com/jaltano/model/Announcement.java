/*
 * Holds one announcement from Gson-parsed JSON: its title and the web link to its full page.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class Announcement {

    @SerializedName("title")
    private String title;

    @SerializedName("html_url")
    private String htmlUrl;

    public String getTitle() {
        return title;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }
}
