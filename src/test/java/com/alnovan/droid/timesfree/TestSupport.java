package com.alnovan.droid.timesfree;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import contentserver.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the content server stand-in on this machine and points the configuration's content_url at it. */
public class TestSupport {

    private static ContentServer server;

    public static void startContentServer() {
        if (server == null) {
            server = new ContentServer(new File("stubs/content"));
            server.start(0);
        }
        System.setProperty("content_url", server.getUrl());
    }

    /** Runs the main looper until the condition holds (background fetches post their answers there). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until no content, image or stylesheet load has run or waited to answer for three rounds. */
    public static void waitForLoads() throws Exception {
        int[] quiet = {0};
        waitFor(() -> (quiet[0] = loading() ? 0 : quiet[0] + 1) > 2);
    }

    private static boolean loading() {
        return !shadowOf(Looper.getMainLooper()).isIdle() || Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().matches(".*\\.(capi\\.Verve|ImageLoader|FlexibleUiHandler)\\b.*"));
    }

    public static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
