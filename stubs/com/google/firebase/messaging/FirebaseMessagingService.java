// Stand-in for Firebase Cloud Messaging's service (com.google.firebase.messaging): no push server
// here. It is a plain Service whose onNewToken a subclass overrides.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
