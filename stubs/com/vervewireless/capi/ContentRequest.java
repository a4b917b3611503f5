// Stand-in for the content API SDK's request for one page of a block's items.
package com.vervewireless.capi;

public class ContentRequest {
    private final DisplayBlock displayBlock;
    private final int itemsPerPage;
    private final int page;

    public ContentRequest(DisplayBlock displayBlock, int itemsPerPage, int page) {
        this.displayBlock = displayBlock;
        this.itemsPerPage = itemsPerPage;
        this.page = page;
    }

    public DisplayBlock getDisplayBlock() {
        return displayBlock;
    }

    public int getItemsPerPage() {
        return itemsPerPage;
    }

    public int getPage() {
        return page;
    }
}
