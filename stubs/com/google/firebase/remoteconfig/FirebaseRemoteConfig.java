// Stand-in for Firebase Remote Config's FirebaseRemoteConfig: in-app defaults, values fetched from the console, activation; its input is setServerValue (a value published on the console).
package com.google.firebase.remoteconfig;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

/**
 * The console's published values are set with setServerValue (the stand-in's server side, e.g. a test publishing
 * "app_version"); fetch() copies them unless the last fetch is younger than the cache expiration, activateFetched()
 * makes the fetched copy the one get* reads, and a key missing there falls back to the defaults.
 */
public class FirebaseRemoteConfig {

    private final Map<String, String> serverValues = new HashMap<>();
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> activeValues = new HashMap<>();
    private Map<String, String> fetchedValues;
    private boolean fetchedActivated;
    private long fetchedAt;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return FirebaseApp.getInstance().get(FirebaseRemoteConfig.class, FirebaseRemoteConfig::new);
    }

    /** Publishes a value on the console: what fetch() gets from now on. */
    public static void setServerValue(String key, String value) {
        FirebaseRemoteConfig config = getInstance();
        synchronized (config) {
            config.serverValues.put(key, value);
        }
    }

    public synchronized void setDefaults(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(settings);
    }

    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        long now = SystemClock.elapsedRealtime();
        if (fetchedValues == null || now - fetchedAt >= cacheExpirationSeconds * 1000) {
            fetchedValues = new HashMap<>(serverValues);
            fetchedAt = now;
            fetchedActivated = false;
        }
        return Tasks.forResult(null);
    }

    /** false when there were no fetched values, or they were already activated. */
    public synchronized boolean activateFetched() {
        if (fetchedValues == null || fetchedActivated) {
            return false;
        }
        activeValues = new HashMap<>(fetchedValues);
        fetchedActivated = true;
        return true;
    }

    /** The active value, else the default; 0 when neither is there or it is not a number. */
    public synchronized long getLong(String key) {
        Long value = parseLong(activeValues.get(key));
        if (value == null) {
            value = parseLong(defaults.get(key));
        }
        return value == null ? 0 : value;
    }

    private static Long parseLong(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
