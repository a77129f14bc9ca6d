// Stand-in for Firebase Cloud Messaging's service base. A message arrives as a MESSAGING_EVENT intent
// whose extras are the message ("from" and the data keys), a new token as a NEW_TOKEN intent with a
// "token" extra; each is handed to the subclass off the main thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseMessagingService extends Service {
    private static final Logger logger = LoggerFactory.getLogger(FirebaseMessagingService.class);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(() -> {
            if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            } else if ("com.google.firebase.MESSAGING_EVENT".equals(intent.getAction()) && intent.getExtras() != null) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    public void onMessageReceived(@NonNull RemoteMessage message) {
        logger.debug("Message from {} not handled", message.getFrom());
    }

    public void onNewToken(@NonNull String token) {
        logger.debug("New messaging token {}", token);
    }
}
