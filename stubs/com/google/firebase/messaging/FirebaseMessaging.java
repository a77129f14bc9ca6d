// Stand-in for Firebase Cloud Messaging's client. There is no messaging host here: topic
// subscriptions are logged and complete at once. Messages reach FirebaseMessagingService as intents.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FirebaseMessaging {
    private static final Logger logger = LoggerFactory.getLogger(FirebaseMessaging.class);
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        logger.info("Subscribed to topic {}", topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        logger.info("Unsubscribed from topic {}", topic);
        return Tasks.forResult(null);
    }
}
