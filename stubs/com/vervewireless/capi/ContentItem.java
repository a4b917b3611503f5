// Stand-in for the content API SDK's story item.
package com.vervewireless.capi;

import android.text.Html;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ContentItem implements Serializable {
    private String externalId;
    private String title;
    private String body;
    private String link;
    private String creator;
    private Date pubDate;
    private List<MediaItem> mediaItems = new ArrayList<MediaItem>();
    private boolean gallery;
    private Map<String, String> adCelAnnotateObject;

    public ContentItem() {
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public List<MediaItem> getMediaItems() {
        return mediaItems;
    }

    public void setMediaItems(List<MediaItem> mediaItems) {
        this.mediaItems = mediaItems == null ? new ArrayList<MediaItem>() : mediaItems;
    }

    public boolean isGallery() {
        return gallery;
    }

    public void setGallery(boolean gallery) {
        this.gallery = gallery;
    }

    public String getPlainBody() {
        return body == null ? "" : Html.fromHtml(body).toString().trim();
    }

    public Map<String, String> getAdCelAnnotateObject() {
        return adCelAnnotateObject;
    }

    public void setAdCelAnnotateObject(Map<String, String> adCelAnnotateObject) {
        this.adCelAnnotateObject = adCelAnnotateObject;
    }
}
