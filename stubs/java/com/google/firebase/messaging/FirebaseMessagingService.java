// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging): NOT
// the real library, which no registry serves here. Firebase delivery is not rebuilt: a message
// arrives as the extras of the Intent that starts the service, is handed to onMessageReceived,
// and the service then stops itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
