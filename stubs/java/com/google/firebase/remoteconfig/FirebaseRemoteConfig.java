// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (it needs Google's servers, which
// these machines lack): fetch() takes the values the project's console holds, here the package's
// consoleValues map, which is empty unless a test's own call fills it; activate() makes the
// fetched values the ones read. Keys with no value read as 0, false or "".
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    static final Map<String, String> consoleValues = new HashMap<>();

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> fetchedValues = new HashMap<>();
    private final Map<String, String> activeValues = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        // The interval is ignored, so every call copies consoleValues, where the real fetch skips
        // a server call made within it.
        fetchedValues.clear();
        fetchedValues.putAll(consoleValues);
        return Tasks.forResult(null);
    }

    /** Completes with whether the values read have changed. */
    public Task<Boolean> activate() {
        boolean changed = !activeValues.equals(fetchedValues);
        activeValues.clear();
        activeValues.putAll(fetchedValues);
        return Tasks.forResult(changed);
    }

    public String getString(String key) {
        String value = activeValues.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(activeValues.get(key));
    }

    public long getLong(String key) {
        String value = activeValues.get(key);
        return value == null ? 0 : Long.parseLong(value);
    }
}
