// Stand-in for the content API SDK's content callback.
package com.vervewireless.capi;

public interface ContentListener {
    void onContentRecieved(ContentResponse r);

    void onContentFailed(VerveError e);
}
