// Stand-in for Firebase Cloud Messaging's RemoteMessage (FCM needs Play services and Google's
// servers, which these machines lack): a push message made from the Bundle of its data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        // Every string-valued key is kept in this stub; the real getData drops FCM's reserved keys
        // such as from and collapse_key.
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            if (value != null) {
                data.put(key, value);
            }
        }
        return data;
    }
}
