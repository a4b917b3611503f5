/*
 * Reads a string from the application's Configuration, and returns the caller's default when no
 * configuration is loaded.
 */
package com.alnovan.droid.timesfree.v2;

import com.alnovan.droid.timesfree.Configuration;

public class VerveAppConfig {

    public static String getString(String key, String defaultValue) {
        Configuration configuration = VerveApplication.getInstance().getConfiguration();
        return configuration == null ? defaultValue : configuration.getString(key, defaultValue);
    }
}
