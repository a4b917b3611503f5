// Stand-in for the content API SDK's photo or video of an item.
package com.vervewireless.capi;

import java.io.Serializable;

public class MediaItem implements Serializable {
    private final String url;
    private final String thumbUrl;
    private final int width;
    private final int height;
    private final String caption;
    private final String mediaType;

    public MediaItem(String url, String thumbUrl, int width, int height, String caption, String mediaType) {
        this.url = url;
        this.thumbUrl = thumbUrl;
        this.width = width;
        this.height = height;
        this.caption = caption;
        this.mediaType = mediaType;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getCaption() {
        return caption;
    }

    public String getMediaType() {
        return mediaType;
    }
}
