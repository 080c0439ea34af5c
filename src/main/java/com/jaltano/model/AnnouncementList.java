/*
 * Holds the announcements Gson reads from the JSON array under articles.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AnnouncementList {

    @SerializedName("articles")
    private List<Announcement> articles;

    public List<Announcement> getArticles() {
        return articles;
    }
}
