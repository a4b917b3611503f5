/*
 * Loads bitmaps from URLs into ImageViews through a process-wide singleton. displayImage shows a
 * cached bitmap at once, or else queues a download on a three-thread pool; the result is cached
 * and posted back to the main thread. Each view is tagged with its latest URL, so a late download
 * for a reused view is dropped. suspendOnScroll holds new downloads in a pending list while a
 * RecyclerView scrolls and submits them when it goes idle.
 */
package com.alnovan.droid.timesfree.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.widget.ImageView;

import com.alnovan.droid.timesfree.common.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    private static ImageLoader instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> cache;
    // work waiting while a list scrolls; touched on the main thread only
    private final List<Runnable> pending = new ArrayList<Runnable>();
    private boolean suspended;

    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    private ImageLoader() {
        // The cache budget is one eighth of the maximum heap, in kilobytes; for example, a 256 MB
        // heap gives 262144 KB / 8 = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are in KB to match the budget's unit, so maxSize and sizeOf must stay in
                // the same unit.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public void displayImage(final String url, final ImageView view) {
        // The tag records the URL this view last asked for; delivery compares against it.
        view.setTag(url);
        Bitmap cached = url == null ? null : cache.get(url);
        // Clears any old bitmap, or shows the cached one, before a download starts, so a reused
        // view does not keep showing its previous image.
        view.setImageBitmap(cached);
        if (url == null || cached != null) {
            return;
        }

        Runnable load = new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                if (bitmap == null) {
                    return;
                }
                cache.put(url, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the result if the view has since been given another URL.
                        if (url.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        };
        // While a list is scrolling, the load waits in pending instead of starting.
        if (suspended) {
            pending.add(load);
        } else {
            executor.execute(load);
        }
    }

    private Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A failed fetch returns null, so nothing is cached and the view keeps the image it
            // was cleared to.
            Logger.logWarning("Image not loaded: " + url + " (" + e + ")");
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public void suspendOnScroll(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    suspended = false;
                    for (Runnable load : pending) {
                        executor.execute(load);
                    }
                    pending.clear();
                } else {
                    suspended = true;
                }
            }
        });
    }
}
