// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which no registry here
// serves. Push messaging is not rebuilt: this is a plain Service whose onNewToken a subclass
// overrides; nothing here receives tokens or messages.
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
