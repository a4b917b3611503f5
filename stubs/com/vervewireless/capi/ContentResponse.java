// Stand-in for the content API SDK's answer to a content request.
package com.vervewireless.capi;

import java.util.Date;
import java.util.List;

public class ContentResponse {
    private final DisplayBlock displayBlock;
    private final List<ContentItem> items;
    private final Date lastUpdate;
    private int pageNum;

    public ContentResponse(DisplayBlock displayBlock, List<ContentItem> items, Date lastUpdate) {
        this.displayBlock = displayBlock;
        this.items = items;
        this.lastUpdate = lastUpdate;
    }

    public DisplayBlock getDisplayBlock() {
        return displayBlock;
    }

    public List<ContentItem> getItems() {
        return items;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }
}
