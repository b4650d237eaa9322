/*
 * Stand-in for Firebase Cloud Messaging's client (push messaging can't be had here): it hands the
 * app a device token, made once per process, as the real client's token task would.
 * Only the members the app calls: getInstance() and getToken().
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = "stand-in-" + UUID.randomUUID();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The device's messaging token, already available. */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
