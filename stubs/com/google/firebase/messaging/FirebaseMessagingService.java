// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service a pushed message is handed to.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A push reaches the app's subclass as onMessageReceived(new RemoteMessage(from, data)) on the created service
 * (under Robolectric: Robolectric.buildService(TheService.class).create().get().onMessageReceived(...)).
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
