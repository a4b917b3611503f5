// Stand-in for the content API SDK's hierarchy callback.
package com.vervewireless.capi;

public interface HierarchyListener {
    void onHierarchyRecieved(DisplayBlock root);

    void onHierarchyFailed(VerveError e);
}
