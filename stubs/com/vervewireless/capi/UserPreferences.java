// Stand-in for the content API SDK's server-side app switches (preferences.json).
package com.vervewireless.capi;

import org.json.JSONObject;

public class UserPreferences {
    private final JSONObject values;

    UserPreferences(JSONObject values) {
        this.values = values;
    }

    public boolean getBoolean(String key, boolean def) {
        return values.optBoolean(key, def);
    }

    public String getString(String key, String def) {
        return values.optString(key, def);
    }

    public int getInt(String key, int def) {
        return values.optInt(key, def);
    }
}
