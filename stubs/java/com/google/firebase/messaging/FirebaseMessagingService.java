// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (FCM needs Play services and
// Google's servers, which these machines lack): the service an app extends; whoever delivers a
// push calls onMessageReceived, and onNewToken when a token is made.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    }

    public void onNewToken(@NonNull String token) {
    }
}
