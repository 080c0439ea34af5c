/*
 * Adapts an Announcement to ViewFlipperPlush.NoticeItem: its title is the notice text and its link
 * is the URL.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;
import com.jaltano.view.ViewFlipperPlush;

public class AnnouncementItem implements ViewFlipperPlush.NoticeItem {

    @SerializedName("announcement")
    private Announcement announcement;

    /**
     * Must be non-null, since both getters dereference it directly.
     */
    public AnnouncementItem(Announcement announcement) {
        this.announcement = announcement;
    }

    public String getUrl() {
        return announcement.getHtmlUrl();
    }

    @Override
    public String getText() {
        return announcement.getTitle();
    }
}
