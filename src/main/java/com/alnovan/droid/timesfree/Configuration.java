/*
 * Holds key/value settings read from a properties file in the app's assets; load must run before
 * getString can see file values, and a JVM system property with the same key overrides both.
 */
package com.alnovan.droid.timesfree;

import com.alnovan.droid.timesfree.v2.VerveApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Configuration {

    private static final String FILE_NAME = "configuration.properties";

    private final Properties values = new Properties();

    public void load() throws IOException {
        InputStream in = VerveApplication.getInstance().getAssets().open(FILE_NAME);
        try {
            values.load(in);
        } finally {
            in.close();
        }
    }

    public String getString(String key, String defaultValue) {
        // Lookup order is system property, then loaded file, then defaultValue; with neither set,
        // defaultValue comes back.
        return System.getProperty(key, values.getProperty(key, defaultValue));
    }
}
