// Stand-in for the Flurry analytics SDK (no served version has these calls): keeps what it is
// told in static fields a test can read and writes it to the log; nothing is sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static final class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }
    }

    public static final List<Event> events = new ArrayList<>();
    public static int pageViews;
    public static String apiKey;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        Log.d(TAG, "setLogEnabled " + enabled);
    }

    public static void setLogLevel(int level) {
        Log.d(TAG, "setLogLevel " + level);
    }

    public static void setLogEvents(boolean enabled) {
        Log.d(TAG, "setLogEvents " + enabled);
    }

    public static void init(Context context, String key) {
        apiKey = key;
        Log.i(TAG, "init " + key);
    }

    public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        events.add(new Event(eventName, parameters));
        Log.i(TAG, "logEvent " + eventName + " " + parameters + (timed ? " (timed)" : ""));
    }

    public static void onPageView() {
        pageViews++;
        Log.i(TAG, "onPageView " + pageViews);
    }
}
