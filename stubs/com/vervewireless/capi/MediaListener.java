// Stand-in for the content API SDK's saved media callback.
package com.vervewireless.capi;

import java.util.List;

public interface MediaListener {
    void onMediaRecieved(List<MediaItem> items);

    void onMediaFailed(VerveError e);

    void onFullImagePathRecieved(String path);

    void onFullImagePathFailed(Exception e);
}
