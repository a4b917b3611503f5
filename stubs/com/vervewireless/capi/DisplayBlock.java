// Stand-in for the content API SDK's section of the content hierarchy.
package com.vervewireless.capi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DisplayBlock implements Serializable {
    private final int id;
    private final int parentId;
    private final String name;
    private final String type;
    private final String xmlUrl;
    private final int partnerModuleId;
    private final List<DisplayBlock> displayBlocks = new ArrayList<DisplayBlock>();

    public DisplayBlock(int id, int parentId, String name, String type, String xmlUrl, int partnerModuleId) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.type = type;
        this.xmlUrl = xmlUrl;
        this.partnerModuleId = partnerModuleId;
    }

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getXmlUrl() {
        return xmlUrl;
    }

    public int getPartnerModuleId() {
        return partnerModuleId;
    }

    public List<DisplayBlock> getDisplayBlocks() {
        return displayBlocks;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DisplayBlock && ((DisplayBlock) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
