// Stand-in for the Chartbeat tracker SDK (not served): keeps what it is told in static fields
// a test can read and writes it to the log; nothing is sent.
package com.chartbeat.androidsdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Tracker {

    private static final String TAG = "ChartbeatTracker";

    public static final class View {
        public final String viewId;
        public final String title;

        View(String viewId, String title) {
            this.viewId = viewId;
            this.title = title;
        }
    }

    public static boolean started;
    public static final List<View> views = new ArrayList<>();
    public static List<String> sections = new ArrayList<>();
    public static List<String> authors = new ArrayList<>();

    private Tracker() {
    }

    /**
     * The context is unused and the account and domain are only logged, whereas the Chartbeat SDK
     * uses them to start tracking.
     */
    public static void startTrackerWithAccountId(String account, String siteDomain, Context context) {
        started = true;
        Log.i(TAG, "start account " + account + ", domain " + siteDomain);
    }

    public static void stopTracker() {
        started = false;
        Log.i(TAG, "stop");
    }

    public static void trackView(String viewId, String title) {
        views.add(new View(viewId, title));
        Log.i(TAG, "trackView " + viewId + " \"" + title + "\"");
    }

    public static void setSections(String section) {
        setSections(Collections.singletonList(section));
    }

    public static void setSections(List<String> sectionList) {
        sections = new ArrayList<>(sectionList);
        Log.i(TAG, "setSections " + sections);
    }

    public static void setAuthors(String author) {
        setAuthors(Collections.singletonList(author));
    }

    public static void setAuthors(List<String> authorList) {
        authors = new ArrayList<>(authorList);
        Log.i(TAG, "setAuthors " + authors);
    }
}
