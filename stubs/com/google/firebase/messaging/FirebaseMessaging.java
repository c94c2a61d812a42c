package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's entry point (not served by the registry): getToken answers with
 * this installation's token, made once per process. Pushes reach the app as MESSAGING_EVENT intents to its
 * FirebaseMessagingService.
 */
public class FirebaseMessaging {
    public static final String INTENT_ACTION = "com.google.firebase.MESSAGING_EVENT";
    private static FirebaseMessaging instance;
    /**
     * A Firebase token lasts across restarts; this one changes with each process.
     */
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
